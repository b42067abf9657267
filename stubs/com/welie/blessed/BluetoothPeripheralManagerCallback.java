// Stand-in for the BLESSED Bluetooth LE library (com.welie.blessed, not served here).
package com.welie.blessed;

import android.bluetooth.BluetoothGattCharacteristic;

public abstract class BluetoothPeripheralManagerCallback {
    public GattStatus onCharacteristicWrite(BluetoothCentral central, BluetoothGattCharacteristic characteristic, byte[] value) { return GattStatus.SUCCESS; }
    public void onCentralConnected(BluetoothCentral central) {}
}
