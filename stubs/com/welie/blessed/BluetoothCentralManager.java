// Stand-in for the BLESSED Bluetooth LE library (com.welie.blessed, not served here).
package com.welie.blessed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The GATT client role: scans with BluetoothLeScanner, connects with BluetoothDevice.connectGatt.
 * Every callback is posted on the handler given to the constructor.
 */
public class BluetoothCentralManager {
    private final Context context;
    private final BluetoothCentralManagerCallback callback;
    final Handler handler;
    private final BluetoothAdapter adapter;
    private final Map<String, BluetoothPeripheral> peripherals = new HashMap<>();
    private final List<BluetoothPeripheral> connected = new ArrayList<>();
    private BluetoothLeScanner scanner = null;

    /**
     * Scan failures go unreported in this stub, since onScanFailed is not overridden; BLESSED
     * hands them to its callback's onScanFailed.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothPeripheral peripheral = peripheral(result.getDevice());
            handler.post(() -> callback.onDiscoveredPeripheral(peripheral, result));
        }
    };

    public BluetoothCentralManager(Context context, BluetoothCentralManagerCallback callback, Handler handler) {
        this.context = context;
        this.callback = callback;
        this.handler = handler;
        this.adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public synchronized List<BluetoothPeripheral> getConnectedPeripherals() {
        return new ArrayList<>(connected);
    }

    /** Scans for devices advertising any of the given services. */
    public void scanForPeripheralsWithServices(UUID[] serviceUUIDs) {
        List<ScanFilter> filters = new ArrayList<>();
        for (UUID uuid : serviceUUIDs)
            filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) scanner.startScan(filters, settings, scanCallback);
    }

    public void stopScan() {
        if (scanner != null) scanner.stopScan(scanCallback);
        scanner = null;
    }

    /** Connects, discovers the services, then reports onServicesDiscovered and onConnectedPeripheral. */
    public void connectPeripheral(BluetoothPeripheral peripheral, BluetoothPeripheralCallback peripheralCallback) {
        peripheral.connect(this, context, peripheralCallback);
    }

    public void cancelConnection(BluetoothPeripheral peripheral) {
        peripheral.disconnect();
    }

    public synchronized void close() {
        stopScan();
        for (BluetoothPeripheral peripheral : peripherals.values()) peripheral.close();
        peripherals.clear();
        connected.clear();
    }

    private synchronized BluetoothPeripheral peripheral(BluetoothDevice device) {
        BluetoothPeripheral peripheral = peripherals.get(device.getAddress());
        if (peripheral == null) {
            peripheral = new BluetoothPeripheral(device);
            peripherals.put(device.getAddress(), peripheral);
        }
        return peripheral;
    }

    synchronized void connected(BluetoothPeripheral peripheral, BluetoothPeripheralCallback peripheralCallback) {
        if (!connected.contains(peripheral)) connected.add(peripheral);
        handler.post(() -> {
            peripheralCallback.onServicesDiscovered(peripheral);
            callback.onConnectedPeripheral(peripheral);
        });
    }

    synchronized void disconnected(BluetoothPeripheral peripheral, HciStatus status) {
        if (connected.remove(peripheral))
            handler.post(() -> callback.onDisconnectedPeripheral(peripheral, status));
        else
            handler.post(() -> callback.onConnectionFailed(peripheral, status));
    }
}
