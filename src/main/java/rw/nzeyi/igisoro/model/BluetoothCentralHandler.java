/*
 * Callback reporting that a BLE central connected or disconnected.
 */
package rw.nzeyi.igisoro.model;

import com.welie.blessed.BluetoothCentral;

public interface BluetoothCentralHandler {
    void handle(BluetoothCentral central, boolean connected);
}
