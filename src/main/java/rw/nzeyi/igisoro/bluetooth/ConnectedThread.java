/*
 * Pumps a connected Bluetooth socket: run() polls the input stream and, whenever bytes are
 * available, reads up to CONN_BUFFER_SIZE of them into one reused buffer. It hands that buffer to
 * every subscriber while holding the object's lock. write() and addSubscriber() take the same
 * lock, so a send never interleaves with a dispatch and the subscriber set is not changed
 * mid-iteration. The loop ends when running is cleared, the socket disconnects or a read fails,
 * and the socket is then closed.
 */
package rw.nzeyi.igisoro.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

public class ConnectedThread extends Thread implements ConnectionConstants {
    static final String TAG = "igisoro-ConnectedThread";

    final BluetoothSocket connection;
    final Set<InputReceiver> subscribers = new HashSet<>();
    boolean running = true;

    public ConnectedThread(BluetoothSocket connection) {
        super("ConnectedThread");
        this.connection = connection;
    }

    public synchronized void addSubscriber(InputReceiver subscriber){
        this.subscribers.add(subscriber);
    }

    @Override
    public void run() {
        int bytesCount;
        // Shared across reads: a subscriber that keeps data past receiveData must copy it, because
        // the next read overwrites it.
        byte[] buffer = new byte[CONN_BUFFER_SIZE];

        try {
            Log.e(TAG, "Connection started!");
            while (running && connection.isConnected()){
                final InputStream inputStream = connection.getInputStream();
                // With nothing available the loop rechecks at once instead of blocking in read().
                final int availableBytes = inputStream.available();
                if (availableBytes > 0) {
                    bytesCount = inputStream.read(buffer, 0, CONN_BUFFER_SIZE);
                    synchronized (this) {
                        for (InputReceiver subscriber : subscribers) {
                            subscriber.receiveData(buffer, bytesCount);
                        }
                    }
                    Log.e(TAG, "Data received: "+bytesCount+" >> subscribers: "+subscribers.size());
                }
            }
        } catch (IOException ioe) {
            Log.e(TAG, "Error during reading loop", ioe);
        }
        finally {
            running = false;
            try {
                if (null != connection) connection.close();
            } catch (Exception e){
                Log.e(TAG, "COMM ERR", e);
            }
        }
    }

    /**
     * Closing the socket makes a read in progress fail with IOException, so run() leaves its loop
     * even while blocked.
     */
    public void end(){
        running = false;
        try {
            if (null != connection) connection.close();
        } catch (Exception e){
            Log.e(TAG, "COMM ERR", e);
        }
        try {
            this.interrupt();
        } catch (Exception e){
            Log.e(TAG, "COMM ERR", e);
        }


    }

    /**
     * Returns false when stopped, when disconnected or on any write error. The lock is reentrant,
     * so a subscriber may reply from inside receiveData.
     */
    public synchronized boolean write(byte[] bytes){
        if (!running || !connection.isConnected()) return false;
        try {
            connection.getOutputStream().write(bytes);
            Log.e(TAG, "Data sent: "+bytes.length);

            return true;
        } catch (Exception e) {
            Log.e(TAG, "Error during output writing", e);
            return false;
        }

    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public boolean isRunning() {
        return running;
    }

    public interface ConnectionCallBack {
        void connected(BluetoothSocket connection);
    }

    public interface InputReceiver {
        void receiveData(byte[] data, int size);
    }
}
