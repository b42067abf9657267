/*
 * Static holder for the BLE GATT players of the current session, filled by one of two initializers
 * depending on whether this device hosts or joins. In both cases the local player is on SIDE_DOWN
 * and the remote one on side 1, and both get the same hint setting and level.
 */
package rw.nzeyi.igisoro.model;

import android.bluetooth.BluetoothManager;
import android.content.Context;

public class BleGattPlayers {

    public static LocalBleGattServerPlayer localBleGattServerPlayer = null;
    public static LocalBleGattClientPlayer localBleGattClientPlayer = null;
    public static RemoteBleGattServerPlayer remoteBleGattServerPlayer = null;
    public static RemoteBleGattClientPlayer remoteBleGattClientPlayer = null;

    public static void initHostPlayers(Context context, boolean hint, byte hint_lvl) {
        remoteBleGattClientPlayer = new RemoteBleGattClientPlayer((byte) 1, hint, hint_lvl);
        // The remote client is created first because the local server is handed a reference to it.
        localBleGattServerPlayer = new LocalBleGattServerPlayer(
                context.getApplicationContext(),
                (BluetoothManager) context.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE),
                Constants.SIDE_DOWN, hint, hint_lvl, remoteBleGattClientPlayer);
    }

    public static void initGuestPlayers(Context context, boolean hint, byte hint_lvl) {
        remoteBleGattServerPlayer = new RemoteBleGattServerPlayer(context.getApplicationContext(), (byte) 1, hint, hint_lvl);
        localBleGattClientPlayer = new LocalBleGattClientPlayer(Constants.SIDE_DOWN, hint, hint_lvl, remoteBleGattServerPlayer);
    }
}
