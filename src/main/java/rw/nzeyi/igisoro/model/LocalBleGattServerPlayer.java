/*
 * Acts as the GATT server in a two-device game. It advertises a primary service with a hole
 * characteristic and a direction characteristic. The local player's choices go to the connected
 * central as notifications, and the central's writes are passed to the RemoteBleGattClientPlayer
 * given at construction. Every message is two bytes, a sender tag and the value. Local choices
 * stay pending until the game loop polls them with isHoleAvailable/getHole and
 * isDirectionAvailable/pullDirection, and an AutoGamePlayer supplies hints when assisted.
 */
package rw.nzeyi.igisoro.model;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.annotation.NonNull;

import com.welie.blessed.BluetoothCentral;
import com.welie.blessed.BluetoothPeripheralManager;
import com.welie.blessed.BluetoothPeripheralManagerCallback;
import com.welie.blessed.GattStatus;

import org.jetbrains.annotations.NotNull;

import java.util.Arrays;

public class LocalBleGattServerPlayer extends GamePlayer {
    public final BluetoothPeripheralManager blePeripheral;
    final RemoteBleGattClientPlayer remoteClient;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic holeCharacteristic, directionCharacteristic;
    private final boolean assisted;
    private boolean requireHoleHint = true;
    private AutoGamePlayer auto = null;
    /**
     * Built by a field initializer, so it already exists when the constructor hands it to
     * BluetoothPeripheralManager; it reads connectedCentralHandler only when a callback fires,
     * which is after startAdvertising has set it.
     */
    final BluetoothPeripheralManagerCallback bluetoothPeripheralManagerCallback = new BluetoothPeripheralManagerCallback() {
        @NotNull
        @Override
        public GattStatus onCharacteristicWrite(@NotNull BluetoothCentral bluetoothCentral, @NotNull BluetoothGattCharacteristic characteristic, @NotNull byte[] value) {
            Log.i("igisoro", "@onCharacteristicWrite: " + characteristic.getUuid().toString() + " >> " + Arrays.toString(value));
            // The library's default status is taken first and returned whatever the payload holds,
            // so a malformed or foreign write is still answered, just not acted on.
            GattStatus gattStatus = super.onCharacteristicWrite(bluetoothCentral, characteristic, value);
            if (characteristic.getUuid().equals(IGattService.HOLE_CHARACTERISTIC_UUID)) {
                // Only payloads of at least two bytes tagged CLIENT_TYPE count as the central's
                // move, e.g. {CLIENT_TYPE, 3} makes hole 3 pending on remoteClient, while a
                // one-byte write or another tag is dropped.
                if (value.length > 1 && value[0] == IGattService.CLIENT_TYPE) {
                    remoteClient.setManualHole(value[1]);
                }
            } else if (characteristic.getUuid().equals(IGattService.DIR_CHARACTERISTIC_UUID)) {
                if (value.length > 1 && value[0] == IGattService.CLIENT_TYPE) {
                    remoteClient.setManualDirection(value[1]);
                }
            }
            return gattStatus;
        }

        @Override
        public void onCentralConnected(@NotNull BluetoothCentral bluetoothCentral) {
            Log.i("igisoro", "@onCentralConnected");
            super.onCentralConnected(bluetoothCentral);
            // Null until startAdvertising runs; the handler always gets true here because this
            // callback only reports connections that were made.
            if(connectedCentralHandler != null)
                connectedCentralHandler.handle(bluetoothCentral, true);
        }
    };
    private BluetoothCentralHandler connectedCentralHandler = null;
    private byte dir = -1;
    private boolean dirAvailable = false;
    private byte hole = -1;
    private boolean holeAvailable = false;

    public LocalBleGattServerPlayer(@NonNull Context context, @NonNull BluetoothManager bluetoothManager, byte side, boolean assisted, byte difficulty, @NonNull RemoteBleGattClientPlayer remoteClient) {
        super(side);
        this.blePeripheral = new BluetoothPeripheralManager(context.getApplicationContext(), bluetoothManager, bluetoothPeripheralManagerCallback);
        this.remoteClient = remoteClient;
        this.service = new BluetoothGattService(IGattService.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Each characteristic allows read, write with and without response, notify and indicate,
        // and carries a client configuration descriptor so the central can subscribe to the
        // notifications sent by the send methods.
        this.holeCharacteristic = new BluetoothGattCharacteristic(IGattService.HOLE_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        this.holeCharacteristic.addDescriptor(new BluetoothGattDescriptor(IGattService.CCC_DESCRIPTOR_UUID,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
        this.directionCharacteristic = new BluetoothGattCharacteristic(IGattService.DIR_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        this.directionCharacteristic.addDescriptor(new BluetoothGattDescriptor(IGattService.CCC_DESCRIPTOR_UUID,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
        this.service.addCharacteristic(this.holeCharacteristic);
        this.service.addCharacteristic(this.directionCharacteristic);
        this.assisted = assisted;
        if (assisted)
            this.auto = new AutoGamePlayer(side, difficulty);
    }

    /**
     * Frames the hole as {SERVER_TYPE, hole}, keeps it as the characteristic's stored value and
     * notifies the central, whose onCharacteristicUpdate accepts only SERVER_TYPE-tagged values;
     * setManualHole calls this for every local pick.
     */
    public void sendLocalServerHoleChoice(byte hole) {
        byte[] value = new byte[]{IGattService.SERVER_TYPE, hole};
        holeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        holeCharacteristic.setValue(value);
        blePeripheral.notifyCharacteristicChanged(value, holeCharacteristic);
    }

    public void sendLocalServerDirectionChoice(byte direction) {
        byte[] value = new byte[]{IGattService.SERVER_TYPE, direction};
        directionCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        directionCharacteristic.setValue(value);
        blePeripheral.notifyCharacteristicChanged(value, directionCharacteristic);
    }

    @Override
    public boolean handleSpecialRequests(@NonNull Context context, @NonNull GameModel gameModel) {
        return false;
    }

    /**
     * Removes every registered service before adding this one, so repeated calls do not register
     * it twice. Only API 34 and later set the discoverable flag, a builder option older releases
     * lack, and a timeout of 0 keeps advertising until stopAdvertising. The same device name and
     * service UUID data serves as advertisement and scan response.
     */
    public void startAdvertising(@NonNull BluetoothCentralHandler connectedCentralHandler) {
        Log.i("igisoro", "@startAdvertising");
        this.connectedCentralHandler = connectedCentralHandler;
        blePeripheral.removeAllServices();
        blePeripheral.add(this.service);
        AdvertiseSettings advertiseSettings = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                .setConnectable(true)
                .setDiscoverable(true)
                .setTimeout(0)
                .build() : new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                .setConnectable(true)
                .setTimeout(0)
                .build();
        AdvertiseData advertiseData = new AdvertiseData.Builder()
                .setIncludeDeviceName(true)
                .addServiceUuid(new ParcelUuid(IGattService.SERVICE_UUID))
                .build();
        blePeripheral.startAdvertising(advertiseSettings, advertiseData, advertiseData);
    }

    public void stopAdvertising() {
        Log.i("igisoro", "@stopAdvertising");
        blePeripheral.stopAdvertising();
    }

    @Override
    public boolean requireHint() {
        // True until isHintedHoleAvailable is queried, and set again by each setManualHole, so one
        // hint is sought per local hole choice; false whenever not assisted.
        return assisted && requireHoleHint;
    }

    @Override
    public boolean requireManualChoice() {
        return true;
    }

    @Override
    public boolean isDirectionAvailable(@NonNull GameModel gameModel) {
        return dirAvailable;
    }

    /**
     * Returns the lowest bit of the stored byte and shifts it right. The shift works on the
     * int-promoted value, so 5 gives true and leaves 2, while -1 gives true and stays -1 after the
     * cast back to byte.
     */
    @Override
    public boolean pullDirection() {
        dirAvailable = false;
        boolean direction = (dir & 1) == 1;
        dir = (byte) (dir >>> 1);
        return direction;
    }

    @Override
    public void setManualDirection(byte direction) {
        // Besides raising the flag for the local game loop, the direction is also notified to the
        // central so both devices see it.
        dir = direction;
        dirAvailable = true;
        sendLocalServerDirectionChoice(direction);
    }

    @Override
    public void setManualHole(byte position) {
        holeAvailable = true;
        hole = position;
        requireHoleHint = true;
        sendLocalServerHoleChoice(position);
    }

    @Override
    public boolean isHoleAvailable(@NonNull GameModel gameModel) {
        return holeAvailable;
    }

    /**
     * Reading the hole consumes it: isHoleAvailable stays false until the next setManualHole.
     */
    @Override
    public byte getHole() {
        holeAvailable = false;
        return hole;
    }

    /**
     * The hint methods delegate to the AutoGamePlayer built for this side; without assistance they
     * report no hint, false, or hole -1.
     */
    @Override
    public boolean isHintedDirectionAvailable(@NonNull GameModel gameModel) {
        if (!assisted || auto == null) return false;
        return auto.isDirectionAvailable(gameModel);
    }

    @Override
    public boolean pullHintedDirection() {
        if (!assisted || auto == null) return false;
        return auto.pullDirection();
    }

    @Override
    public byte getHintedHole() {
        if (!assisted || auto == null) return -1;
        return auto.getHole();
    }

    /**
     * Clears requireHoleHint before asking the engine, so requireHint turns false as soon as a
     * hint has been sought, whether or not one is ready.
     */
    @Override
    public boolean isHintedHoleAvailable(@NonNull GameModel gameModel) {
        if (!assisted || auto == null) return false;
        requireHoleHint = false;
        return auto.isHoleAvailable(gameModel);
    }
}
