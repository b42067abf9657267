/*
 * Opens an RFCOMM client socket to the device at serverAddress for SERVICE_UUID and keeps calling
 * connect() until one of three things happens: it succeeds, running is cleared, or TIMEOUT ms
 * (300000) have passed since the first try. On success the open socket goes to callBack.connected,
 * which then owns it. On failure the socket is closed and run() just returns. Another thread stops
 * the attempt through interrupt(), which is why running and connection are volatile.
 */
package rw.nzeyi.igisoro.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;

public class ClientThread extends Thread implements ConnectionConstants {
    static final String TAG = "igisoro-ClientThread";

    final BluetoothAdapter adapter;
    final String serverAddress;
    final ConnectedThread.ConnectionCallBack callBack;
    volatile boolean running = true;
    volatile BluetoothSocket connection = null;

    public ClientThread(BluetoothAdapter adapter, String serverAddress, ConnectedThread.ConnectionCallBack callBack) {
        super("ClientThread");
        this.adapter = adapter;
        this.serverAddress = serverAddress;
        this.callBack = callBack;
    }

    @Override
    public void run() {
        // Keeps the last exception from a failed attempt so the final log can show why connecting
        // failed.
        Exception e = null;
        long startTime = 0;
        long checkTime = 0;

        try {
            Log.e(TAG, "Started client, connecting... to: "+serverAddress);
            connection = adapter.getRemoteDevice(serverAddress).createRfcommSocketToServiceRecord(SERVICE_UUID);

            startTime = System.currentTimeMillis();

            // Keep retrying until connected, stopped, or the timeout elapses
            while (running) {
                checkTime = System.currentTimeMillis();
                // Checked only before each attempt, so a connect() that blocks can run past
                // TIMEOUT until it returns or throws.
                if ((checkTime-startTime) >= TIMEOUT) {
                    break;
                }
                try {
                    connection.connect();
                    if (connection.isConnected()){
                        Log.e(TAG, "Connected!");
                        break;
                    }
                    // Reached only if connect() returned without connecting; an attempt that
                    // throws skips this pause and retries at once.
                    sleep(1000);
                } catch (Exception ex) {e = ex;}
            }
            // Also reached when interrupt() cleared running or the timeout elapsed.
            if (!connection.isConnected()){
                if (e != null)
                    Log.e(TAG, "Unable to connect to server", e);
                else
                    Log.e(TAG, "Unable to connect to server");
                connection.close();
                return;
            }

            callBack.connected(connection);

        } catch (SecurityException ex){
            Log.e(TAG, "BLE ERROR", ex);
        } catch (IOException ioe) {
            Log.e(TAG, "Error during writer loop", ioe);
        }
        finally {
            running = false;
        }
    }

    /**
     * Also stops the retries and closes the socket, so a blocked connect() fails and run() ends.
     */
    @Override
    public void interrupt() {
        running = false;
        super.interrupt();
        try {
            if (connection != null) connection.close();
        } catch (IOException e) {
            Log.e(TAG, "COMM ERR", e);
        }
    }
}
