package rw.nzeyi.igisoro.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;

/**
 * Waits for a single client, stops listening once it arrives and passes the connected socket to
 * the callback.
 */
public class ServerThread extends Thread implements ConnectionConstants {
    static final String TAG = "igisoro-ServerThread";

    final BluetoothAdapter adapter;
    final ConnectedThread.ConnectionCallBack callBack;
    volatile BluetoothServerSocket server = null;

    public ServerThread(BluetoothAdapter adapter, ConnectedThread.ConnectionCallBack callBack) {
        super("ServerThread");
        this.adapter = adapter;
        this.callBack = callBack;
    }

    @Override
    public void run() {
        try {
            Log.e(TAG, "Started server");
            server = adapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SERVICE_UUID);
            // Blocks up to TIMEOUT (300000 ms); if no client arrives it throws IOException, which
            // the last catch logs before the finally closes the socket.
            BluetoothSocket connection = server.accept(TIMEOUT);
            Log.e(TAG, "Got Client["+connection.getRemoteDevice().getAddress()+"]!");
            server.close();

            if (connection.isConnected()){
                callBack.connected(connection);
            }
        } catch (SecurityException e){
            Log.e(TAG, "SEC ERR", e);
        } catch (IOException ioe) {
            Log.e(TAG, "Error during reading loop", ioe);
        } finally {
            close();
        }
    }

    /**
     * Also closes the listening socket, so a waiting accept() fails and run() ends.
     */
    @Override
    public void interrupt() {
        super.interrupt();
        close();
    }

    private void close() {
        try {
            if (server != null) server.close();
        } catch (IOException e) {
            Log.e(TAG, "COMM ERR", e);
        }
    }
}
