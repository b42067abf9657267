// Stand-in for the BLESSED Bluetooth LE library (com.welie.blessed, not served here).
package com.welie.blessed;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.content.Context;

import java.util.Collection;

public class BluetoothPeripheralManager {
    public BluetoothPeripheralManager(Context context, BluetoothManager bluetoothManager, BluetoothPeripheralManagerCallback callback) {}
    public boolean notifyCharacteristicChanged(byte[] value, BluetoothGattCharacteristic characteristic) { throw new UnsupportedOperationException(); }
    public void removeAllServices() { throw new UnsupportedOperationException(); }
    public boolean add(BluetoothGattService service) { throw new UnsupportedOperationException(); }
    public void startAdvertising(AdvertiseSettings settings, AdvertiseData advertiseData, AdvertiseData scanResponse) { throw new UnsupportedOperationException(); }
    public void stopAdvertising() { throw new UnsupportedOperationException(); }
    public Collection<BluetoothCentral> getConnectedCentrals() { throw new UnsupportedOperationException(); }
    public void cancelConnection(BluetoothCentral central) { throw new UnsupportedOperationException(); }
    public void close() { throw new UnsupportedOperationException(); }
}
