// Stand-in for the BLESSED Bluetooth LE library (com.welie.blessed, not served here).
package com.welie.blessed;

import android.bluetooth.BluetoothGattCharacteristic;

/** How a characteristic is written, as an android.bluetooth write type. */
public enum WriteType {
    WITH_RESPONSE(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

    final int value;

    WriteType(int value) { this.value = value; }
}
