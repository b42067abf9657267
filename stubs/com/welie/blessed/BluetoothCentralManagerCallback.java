// Stand-in for the BLESSED Bluetooth LE library (com.welie.blessed, not served here).
package com.welie.blessed;

import android.bluetooth.le.ScanResult;

public abstract class BluetoothCentralManagerCallback {
    public void onConnectedPeripheral(BluetoothPeripheral peripheral) {}
    public void onDisconnectedPeripheral(BluetoothPeripheral peripheral, HciStatus status) {}
    public void onConnectionFailed(BluetoothPeripheral peripheral, HciStatus status) {}
    public void onDiscoveredPeripheral(BluetoothPeripheral peripheral, ScanResult scanResult) {}
}
