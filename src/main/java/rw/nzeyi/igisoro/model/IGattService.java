/*
 * GATT link constants: server and client role codes, and UUIDs for the service, its hole and
 * direction characteristics, and the CCC descriptor.
 */
package rw.nzeyi.igisoro.model;

import java.util.UUID;

public interface IGattService {
    byte SERVER_TYPE = 1;
    byte CLIENT_TYPE = 2;

    UUID SERVICE_UUID = UUID.fromString("00001111-0000-1000-8000-00805f9b34fb");
    UUID HOLE_CHARACTERISTIC_UUID = UUID.fromString("00002222-0000-1000-8000-00805f9b34fb");
    UUID DIR_CHARACTERISTIC_UUID = UUID.fromString("00003333-0000-1000-8000-00805f9b34fb");

    UUID CCC_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
