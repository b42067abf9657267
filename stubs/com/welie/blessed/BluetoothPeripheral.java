// Stand-in for the BLESSED Bluetooth LE library (com.welie.blessed, not served here).
package com.welie.blessed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.UUID;

/**
 * A remote GATT server seen from this device, over one BluetoothGatt. GATT allows one operation
 * in flight at a time, so descriptor and characteristic writes wait in a queue for the previous
 * one's callback. Callbacks are posted on the central manager's handler.
 */
public class BluetoothPeripheral {
    private static final UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    final BluetoothDevice device;
    private BluetoothCentralManager manager;
    private BluetoothPeripheralCallback callback;
    private BluetoothGatt gatt;
    private final Queue<Runnable> commands = new ArrayDeque<>();
    private boolean busy = false;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                g.close();
                synchronized (BluetoothPeripheral.this) { commands.clear(); busy = false; }
                manager.disconnected(BluetoothPeripheral.this, HciStatus.of(status));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                g.disconnect();
                return;
            }
            manager.connected(BluetoothPeripheral.this, callback);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            next();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            manager.handler.post(() -> callback.onCharacteristicWrite(BluetoothPeripheral.this, value, characteristic, GattStatus.of(status)));
            next();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            manager.handler.post(() -> callback.onCharacteristicUpdate(BluetoothPeripheral.this, value, characteristic, GattStatus.SUCCESS));
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // Below API 33 only this form is called, with the value stored in the characteristic.
            onCharacteristicChanged(g, characteristic, characteristic.getValue());
        }
    };

    BluetoothPeripheral(BluetoothDevice device) {
        this.device = device;
    }

    /** Connects for the given manager, which then reports the connection and its loss. */
    void connect(BluetoothCentralManager manager, Context context, BluetoothPeripheralCallback callback) {
        this.manager = manager;
        this.callback = callback;
        gatt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
                : device.connectGatt(context, false, gattCallback);
    }

    void disconnect() {
        if (gatt != null) gatt.disconnect();
    }

    void close() {
        if (gatt != null) gatt.close();
    }

    public String getAddress() { return device.getAddress(); }

    /** The device name, or "" when it has none. */
    public String getName() {
        String name = device.getName();
        return name == null ? "" : name;
    }

    public BluetoothGattService getService(UUID uuid) {
        return gatt == null ? null : gatt.getService(uuid);
    }

    /** Turns notifications on or off locally, then writes the 0x2902 descriptor on the peripheral. */
    @SuppressWarnings("deprecation")
    public boolean setNotify(UUID service, UUID characteristic, boolean enable) {
        BluetoothGattCharacteristic c = characteristic(service, characteristic);
        BluetoothGattDescriptor d = c == null ? null : c.getDescriptor(CCC_DESCRIPTOR);
        if (d == null || !gatt.setCharacteristicNotification(c, enable)) return false;
        enqueue(() -> {
            d.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            if (!gatt.writeDescriptor(d)) next();
        });
        return true;
    }

    /** Queues the write; onCharacteristicWrite reports its outcome. */
    @SuppressWarnings("deprecation")
    public boolean writeCharacteristic(UUID service, UUID characteristic, byte[] value, WriteType writeType) {
        BluetoothGattCharacteristic c = characteristic(service, characteristic);
        if (c == null) return false;
        byte[] copy = value.clone();
        enqueue(() -> {
            c.setValue(copy);
            c.setWriteType(writeType.value);
            if (!gatt.writeCharacteristic(c)) next();
        });
        return true;
    }

    private BluetoothGattCharacteristic characteristic(UUID service, UUID characteristic) {
        BluetoothGattService s = getService(service);
        return s == null ? null : s.getCharacteristic(characteristic);
    }

    private synchronized void enqueue(Runnable command) {
        commands.add(command);
        if (!busy) next();
    }

    /** Starts the next queued operation, if any; called when the previous one has completed. */
    private synchronized void next() {
        Runnable command = commands.poll();
        busy = command != null;
        if (command != null) command.run();
    }
}
