// Stand-in for the BLESSED Bluetooth LE library (com.welie.blessed, not served here).
package com.welie.blessed;

/** Reason given with a disconnection: SUCCESS for a requested one, FAILURE for any error status. */
public enum HciStatus {
    SUCCESS, FAILURE;

    static HciStatus of(int status) { return status == 0 ? SUCCESS : FAILURE; }
}
