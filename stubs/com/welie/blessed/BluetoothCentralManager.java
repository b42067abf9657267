// Stand-in for the BLESSED Bluetooth LE library (com.welie.blessed, not served here).
package com.welie.blessed;

import android.content.Context;
import android.os.Handler;

import java.util.List;
import java.util.UUID;

public class BluetoothCentralManager {
    public BluetoothCentralManager(Context context, BluetoothCentralManagerCallback callback, Handler handler) {}
    public List<BluetoothPeripheral> getConnectedPeripherals() { throw new UnsupportedOperationException(); }
    public void scanForPeripheralsWithServices(UUID[] serviceUUIDs) { throw new UnsupportedOperationException(); }
    public void stopScan() { throw new UnsupportedOperationException(); }
    public void connectPeripheral(BluetoothPeripheral peripheral, BluetoothPeripheralCallback callback) { throw new UnsupportedOperationException(); }
    public void cancelConnection(BluetoothPeripheral peripheral) { throw new UnsupportedOperationException(); }
    public void close() { throw new UnsupportedOperationException(); }
}
