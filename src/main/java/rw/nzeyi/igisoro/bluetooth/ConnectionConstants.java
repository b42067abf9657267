/*
 * Shared Bluetooth settings: RFCOMM service UUID and name, 300000 ms connect timeout, read-buffer
 * bytes.
 */
package rw.nzeyi.igisoro.bluetooth;

import java.util.UUID;

public interface ConnectionConstants {
    UUID SERVICE_UUID = UUID.fromString("fa8799d0-afac-11de-8a39-0800200c9a66");
    String SERVICE_NAME = "IGISORO_BT_PLAY_SERVICE";

    int TIMEOUT = 5 * 60000;
    int CONN_BUFFER_SIZE = 1024;
}
