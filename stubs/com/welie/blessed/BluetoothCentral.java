// Stand-in for the BLESSED Bluetooth LE library (com.welie.blessed, not served here).
package com.welie.blessed;

import android.bluetooth.BluetoothDevice;

/** A remote central connected to this device's GATT server. */
public class BluetoothCentral {
    final BluetoothDevice device;

    BluetoothCentral(BluetoothDevice device) { this.device = device; }

    public String getAddress() { return device.getAddress(); }

    /** The device name, or "" when it has none. */
    public String getName() {
        String name = device.getName();
        return name == null ? "" : name;
    }
}
