// Stand-in for the BLESSED Bluetooth LE library (com.welie.blessed, not served here).
package com.welie.blessed;

import android.bluetooth.BluetoothGattService;

import java.util.UUID;

public class BluetoothPeripheral {
    public String getAddress() { throw new UnsupportedOperationException(); }
    public String getName() { throw new UnsupportedOperationException(); }
    public BluetoothGattService getService(UUID uuid) { throw new UnsupportedOperationException(); }
    public boolean setNotify(UUID service, UUID characteristic, boolean enable) { throw new UnsupportedOperationException(); }
    public boolean writeCharacteristic(UUID service, UUID characteristic, byte[] value, WriteType writeType) { throw new UnsupportedOperationException(); }
}
