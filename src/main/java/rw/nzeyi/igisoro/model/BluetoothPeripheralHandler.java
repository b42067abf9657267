/*
 * Callback reporting that a BLE peripheral connected or disconnected.
 */
package rw.nzeyi.igisoro.model;

import com.welie.blessed.BluetoothPeripheral;

public interface BluetoothPeripheralHandler {
    void handle(BluetoothPeripheral peripheral, boolean connected);
}
