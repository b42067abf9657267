/*
 * Runs the central side of a two-device game and stands for the remote server's player. It scans
 * for devices advertising the game service, connects to one, subscribes to its hole and direction
 * characteristics and turns the server's tagged notifications into this player's pending choices.
 * The local player's own moves go the other way as writes with response. A peripheral found by
 * startScanning is passed to connect, and the send methods do nothing until onConnectedPeripheral
 * has stored it. Central callbacks are delivered through a main-looper handler.
 */
package rw.nzeyi.igisoro.model;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.welie.blessed.BluetoothCentralManager;
import com.welie.blessed.BluetoothCentralManagerCallback;
import com.welie.blessed.BluetoothPeripheral;
import com.welie.blessed.BluetoothPeripheralCallback;
import com.welie.blessed.GattStatus;
import com.welie.blessed.HciStatus;
import com.welie.blessed.WriteType;

import org.jetbrains.annotations.NotNull;

import java.util.UUID;

public class RemoteBleGattServerPlayer extends GamePlayer {
    public final BluetoothCentralManager bleCentral;
    private final boolean assisted;
    private boolean requireHoleHint = true;
    private AutoGamePlayer auto = null;
    /**
     * Each event goes to whichever handler startScanning or connect stored; discovered devices are
     * reported with true because the scan is filtered by the service UUID.
     */
    final BluetoothCentralManagerCallback bluetoothCentralManagerCallback = new BluetoothCentralManagerCallback() {

        @Override
        public void onConnectedPeripheral(@NotNull BluetoothPeripheral blePeripheral) {
            Log.i("igisoro", "@onConnectedPeripheral");
            super.onConnectedPeripheral(blePeripheral);
            // The handler runs before the peripheral is stored below, so a send made from inside
            // it is dropped.
            if (connectedPeripheralHandler != null)
                connectedPeripheralHandler.handle(blePeripheral, true);
            RemoteBleGattServerPlayer.this.blePeripheral = blePeripheral;
        }

        @Override
        public void onDisconnectedPeripheral(@NotNull BluetoothPeripheral peripheral, @NotNull HciStatus status) {
            Log.i("igisoro", "@onDisconnectedPeripheral");
            super.onDisconnectedPeripheral(peripheral, status);
        }

        @Override
        public void onConnectionFailed(@NotNull BluetoothPeripheral peripheral, @NotNull HciStatus status) {
            Log.i("igisoro", "@onConnectionFailed");
            super.onConnectionFailed(peripheral, status);
            // A failed connection reaches the same handler, with false instead of true.
            if (connectedPeripheralHandler != null)
                connectedPeripheralHandler.handle(peripheral, false);
        }

        @Override
        public void onDiscoveredPeripheral(@NotNull BluetoothPeripheral peripheral, @NotNull ScanResult scanResult) {
            Log.i("igisoro", "@onDiscoveredPeripheral");
            super.onDiscoveredPeripheral(peripheral, scanResult);
            if (discoveredPeripheralHandler != null)
                discoveredPeripheralHandler.handle(peripheral, true);
        }
    };
    final BluetoothPeripheralCallback bluetoothPeripheralCallback = new BluetoothPeripheralCallback() {

        @Override
        public void onServicesDiscovered(@NotNull BluetoothPeripheral peripheral) {
            Log.i("igisoro", "@onServicesDiscovered");
            super.onServicesDiscovered(peripheral);
            // Subscribing to both characteristics after discovery is what lets the server's
            // notifications reach onCharacteristicUpdate; before this no server choice reaches
            // this player.
            peripheral.setNotify(IGattService.SERVICE_UUID, IGattService.HOLE_CHARACTERISTIC_UUID, true);
            peripheral.setNotify(IGattService.SERVICE_UUID, IGattService.DIR_CHARACTERISTIC_UUID, true);
        }

        @Override
        public void onCharacteristicWrite(@NotNull BluetoothPeripheral peripheral, @NotNull byte[] value, @NotNull BluetoothGattCharacteristic characteristic, @NotNull GattStatus status) {
            Log.i("igisoro", "@onCharacteristicWrite");
            super.onCharacteristicWrite(peripheral, value, characteristic, status);
        }

        @Override
        public void onCharacteristicUpdate(@NotNull BluetoothPeripheral peripheral, @NotNull byte[] value, @NotNull BluetoothGattCharacteristic characteristic, @NotNull GattStatus status) {
            Log.i("igisoro", "@onCharacteristicUpdate");
            super.onCharacteristicUpdate(peripheral, value, characteristic, status);
            // Only values of two or more bytes tagged SERVER_TYPE are taken, e.g. {SERVER_TYPE, 4}
            // on the hole characteristic makes hole 4 pending.
            if (characteristic.getUuid().equals(IGattService.HOLE_CHARACTERISTIC_UUID)) {
                if (value.length > 1 && value[0] == IGattService.SERVER_TYPE) {
                    setManualHole(value[1]);
                }
            } else if (characteristic.getUuid().equals(IGattService.DIR_CHARACTERISTIC_UUID)) {
                if (value.length > 1 && value[0] == IGattService.SERVER_TYPE) {
                    setManualDirection(value[1]);
                }
            }
        }
    };
    BluetoothPeripheral blePeripheral = null;
    private BluetoothPeripheralHandler discoveredPeripheralHandler = null;
    private BluetoothPeripheralHandler connectedPeripheralHandler = null;
    // Written by Bluetooth callbacks and read by the game loop.
    private volatile byte dir = -1;
    private volatile boolean dirAvailable = false;
    private volatile byte hole = -1;
    private volatile boolean holeAvailable = false;

    public RemoteBleGattServerPlayer(@NonNull Context context, byte side, boolean assisted, byte difficulty) {
        super(side);
        this.assisted = assisted;
        this.bleCentral = new BluetoothCentralManager(context.getApplicationContext(), bluetoothCentralManagerCallback, new Handler(Looper.getMainLooper()));
        if (assisted)
            this.auto = new AutoGamePlayer(side, difficulty);
    }

    @Override
    public boolean handleSpecialRequests(@NonNull Context context, @NonNull GameModel gameModel) {
        return false;
    }

    /**
     * Each already connected peripheral is passed with true only when getService finds the game
     * service on it, so one whose services are not yet known reports false.
     */
    public void startScanning(@NonNull BluetoothPeripheralHandler discoveredPeripheralHandler) {
        Log.i("igisoro", "@startScanning");
        this.discoveredPeripheralHandler = discoveredPeripheralHandler;

        // Report peripherals that are already connected
        for (BluetoothPeripheral peripheral : bleCentral.getConnectedPeripherals())
            discoveredPeripheralHandler.handle(peripheral, (peripheral.getService(IGattService.SERVICE_UUID) != null));

        bleCentral.scanForPeripheralsWithServices(new UUID[]{IGattService.SERVICE_UUID});
    }

    public void stopScanning() {
        Log.i("igisoro", "@stopScanning");
        bleCentral.stopScan();
    }

    /**
     * Stores the handler that onConnectedPeripheral and onConnectionFailed call, then connects
     * with bluetoothPeripheralCallback so discovery and notifications for this link come back to
     * this object.
     */
    public void connect(@NonNull BluetoothPeripheral blePeripheral, @NonNull BluetoothPeripheralHandler connectedPeripheralHandler) {
        Log.i("igisoro", "@connect");
        this.connectedPeripheralHandler = connectedPeripheralHandler;
        bleCentral.connectPeripheral(blePeripheral, bluetoothPeripheralCallback);
    }

    /**
     * Sends {CLIENT_TYPE, hole}; the server's onCharacteristicWrite passes only CLIENT_TYPE-tagged
     * values to its RemoteBleGattClientPlayer. With no stored peripheral the choice is silently
     * dropped.
     */
    public void sendLocalClientHoleChoice(byte hole) {
        if (blePeripheral != null) {
            blePeripheral.writeCharacteristic(IGattService.SERVICE_UUID, IGattService.HOLE_CHARACTERISTIC_UUID, new byte[]{IGattService.CLIENT_TYPE, hole}, WriteType.WITH_RESPONSE);
        }
    }

    public void sendLocalClientDirectionChoice(byte direction) {
        if (blePeripheral != null) {
            blePeripheral.writeCharacteristic(IGattService.SERVICE_UUID, IGattService.DIR_CHARACTERISTIC_UUID, new byte[]{IGattService.CLIENT_TYPE, direction}, WriteType.WITH_RESPONSE);
        }
    }

    @Override
    public boolean requireHint() {
        return assisted && requireHoleHint;
    }

    @Override
    public boolean requireManualChoice() {
        // False because this player's choices arrive as notifications rather than from this
        // device's screen.
        return false;
    }

    @Override
    public boolean isDirectionAvailable(@NonNull GameModel gameModel) {
        return dirAvailable;
    }

    /**
     * Lowest bit first, then shift right, e.g. 2 gives false and leaves 1.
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
        dir = direction;
        dirAvailable = true;
    }

    @Override
    public void setManualHole(byte position) {
        // Stored before it is flagged, so the loop never reads the previous hole.
        hole = position;
        holeAvailable = true;
        requireHoleHint = true;
    }

    @Override
    public boolean isHoleAvailable(@NonNull GameModel gameModel) {
        return holeAvailable;
    }

    /**
     * Consuming read: the flag stays down until the server notifies another hole.
     */
    @Override
    public byte getHole() {
        holeAvailable = false;
        return hole;
    }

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
     * Marks the hint as sought before asking the engine, so requireHint stays false until the
     * server's next hole arrives.
     */
    @Override
    public boolean isHintedHoleAvailable(@NonNull GameModel gameModel) {
        if (!assisted || auto == null) return false;
        requireHoleHint = false;
        return auto.isHoleAvailable(gameModel);
    }
}
