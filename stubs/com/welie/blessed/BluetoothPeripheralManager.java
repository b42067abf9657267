// Stand-in for the BLESSED Bluetooth LE library (com.welie.blessed, not served here).
package com.welie.blessed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The GATT server role: a BluetoothGattServer opened at construction, advertised with
 * BluetoothLeAdvertiser. Callbacks are posted on the main looper.
 */
public class BluetoothPeripheralManager {
    private final BluetoothManager bluetoothManager;
    private final BluetoothPeripheralManagerCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, BluetoothCentral> centrals = new ConcurrentHashMap<>();
    private final BluetoothGattServer server;
    private BluetoothLeAdvertiser advertiser = null;
    private final AdvertiseCallback advertiseCallback = new AdvertiseCallback() {};

    private final BluetoothGattServerCallback serverCallback = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                BluetoothCentral central = new BluetoothCentral(device);
                centrals.put(device.getAddress(), central);
                handler.post(() -> callback.onCentralConnected(central));
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A disconnect drops the central with no callback here, unlike BLESSED, which
                // reports it.
                centrals.remove(device.getAddress());
            }
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic,
                                                 boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            BluetoothCentral known = centrals.get(device.getAddress());
            BluetoothCentral central = known != null ? known : new BluetoothCentral(device);
            handler.post(() -> {
                GattStatus status = callback.onCharacteristicWrite(central, characteristic, value);
                if (responseNeeded) server.sendResponse(device, requestId, status.value, offset, value);
            });
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor,
                                             boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            // A central subscribing through the 0x2902 descriptor.
            descriptor.setValue(value);
            // The value is stored on the shared descriptor and always acknowledged as success,
            // with no callback, unlike BLESSED, which tracks subscriptions per central and reports
            // them to the app.
            if (responseNeeded) server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
        }
    };

    public BluetoothPeripheralManager(Context context, BluetoothManager bluetoothManager, BluetoothPeripheralManagerCallback callback) {
        this.bluetoothManager = bluetoothManager;
        this.callback = callback;
        this.server = bluetoothManager.openGattServer(context, serverCallback);
    }

    /** Sends the value as a notification to every connected central. */
    @SuppressWarnings("deprecation")
    public boolean notifyCharacteristicChanged(byte[] value, BluetoothGattCharacteristic characteristic) {
        characteristic.setValue(value);
        // Every connected central is notified here, whether or not it subscribed, unlike BLESSED,
        // which sends only to centrals that enabled notifications through the 0x2902 descriptor.
        boolean sent = true;
        for (BluetoothCentral central : centrals.values())
            sent &= server.notifyCharacteristicChanged(central.device, characteristic, false);
        return sent;
    }

    public void removeAllServices() {
        server.clearServices();
    }

    public boolean add(BluetoothGattService service) {
        return server.addService(service);
    }

    public void startAdvertising(AdvertiseSettings settings, AdvertiseData advertiseData, AdvertiseData scanResponse) {
        advertiser = bluetoothManager.getAdapter().getBluetoothLeAdvertiser();
        if (advertiser != null) advertiser.startAdvertising(settings, advertiseData, scanResponse, advertiseCallback);
    }

    public void stopAdvertising() {
        if (advertiser != null) advertiser.stopAdvertising(advertiseCallback);
        advertiser = null;
    }

    public Collection<BluetoothCentral> getConnectedCentrals() {
        return new ArrayList<>(centrals.values());
    }

    public void cancelConnection(BluetoothCentral central) {
        server.cancelConnection(central.device);
    }

    public void close() {
        server.close();
    }
}
