// Stand-in for the BLESSED Bluetooth LE library (com.welie.blessed, not served here).
package com.welie.blessed;

public class BluetoothCentral {
    public String getAddress() { throw new UnsupportedOperationException(); }
    public String getName() { throw new UnsupportedOperationException(); }
}
