// Stand-in for the BLESSED Bluetooth LE library (com.welie.blessed, not served here).
package com.welie.blessed;

import android.bluetooth.BluetoothGatt;

/** Outcome of a GATT operation, carrying its android.bluetooth status value. */
public enum GattStatus {
    SUCCESS(BluetoothGatt.GATT_SUCCESS), FAILURE(BluetoothGatt.GATT_FAILURE);

    final int value;

    GattStatus(int value) { this.value = value; }

    static GattStatus of(int status) { return status == BluetoothGatt.GATT_SUCCESS ? SUCCESS : FAILURE; }
}
