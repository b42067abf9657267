/*
 * Exercises the classic Bluetooth pairing screen under Robolectric: enabling Bluetooth, starting
 * discovery, turning ACTION_FOUND broadcasts into device buttons, and opening the game as guest
 * from a button's dialog. A final test checks that this screen and both BLE pairing screens ask to
 * enable Bluetooth once permissions are granted. The helpers send a broadcast and then idle the
 * main looper, so the registered receivers have run before any assert.
 */
package rw.nzeyi.igisoro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Classic Bluetooth pairing screen; broadcasts stand in for the radio's discovery. */
@RunWith(RobolectricTestRunner.class)
public class BluePairTest {
    static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE};
    static final String A = "00:11:22:33:44:01", B = "00:11:22:33:44:02", C = "00:11:22:33:44:03";
    /**
     * This is Robolectric's default adapter; its shadow sets the enabled state and tracks
     * discovery.
     */
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Idling delivers the broadcast to the screen's receiver before the caller checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void found(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // A null name stays null, and the screen gives such a device no button.
        shadowOf(device).setName(name);
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    Button button(BluePair pair, int slot) {
        // Slots 0 to 2 pick the first, second or third device button.
        return pair.findViewById(new int[] {R.id.player1Btn, R.id.player2Btn, R.id.player3Btn}[slot]);
    }

    @Test
    public void enablesBluetoothFindsDevicesAndOpensGame() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        shadowOf(adapter).setEnabled(false);
        BluePair pair = Robolectric.buildActivity(BluePair.class).setup().get();
        ShadowActivity screen = shadowOf(pair);
        // With permissions held and Bluetooth off, the screen's first step is the enable request,
        // and discovery waits for its result.
        ShadowActivity.IntentForResult enable = screen.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        assertFalse(adapter.isDiscovering());

        shadowOf(adapter).setEnabled(true);
        screen.receiveResult(enable.intent, Activity.RESULT_OK, null);
        // An OK result makes the screen ask to be discoverable and start discovery.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, screen.getNextStartedActivity().getAction());
        assertTrue(adapter.isDiscovering());

        found(A, "alpha");
        found(B, null); // no name: no button
        found(C, "gamma");
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // A fills slot 0 and the unnamed B is skipped, so C lands in slot 1 and the third slot
        // stays gone.
        assertEquals("gamma", button(pair, 1).getText().toString());
        assertTrue(button(pair, 1).isEnabled());
        assertEquals(View.GONE, button(pair, 2).getVisibility());

        // Choosing guest in the dialog starts the game in play mode 3 with C's address, and closes
        // the pairing screen.
        button(pair, 1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.guestBtn).performClick();
        Intent game = screen.getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(3, game.getIntExtra("PLAY_MODE", 0));
        assertEquals(C, game.getStringExtra(BluePair.EXTRA_DEVICE_ADDRESS));
        assertEquals(BluePair.MODE_GUEST, game.getStringExtra(BluePair.CONNECTION_MODE));
        assertTrue(pair.isFinishing());
    }

    @Test
    public void asksPermissionsIgnoresClicksWhileDiscoveringAndDisablesRepeats() {
        shadowOf(adapter).setEnabled(true);
        BluePair pair = Robolectric.buildActivity(BluePair.class).setup().get();
        // No permissions are held yet, so the screen asks for all three and does not start
        // discovery.
        assertArrayEquals(PERMISSIONS, shadowOf(pair).getLastRequestedPermission().requestedPermissions);
        assertFalse(adapter.isDiscovering());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // new int[3] holds zeros, which is PERMISSION_GRANTED for each of the three.
        pair.onRequestPermissionsResult(shadowOf(pair).getLastRequestedPermission().requestCode,
                PERMISSIONS, new int[3]);
        assertTrue(adapter.isDiscovering());

        found(A, "alpha");
        found(A, "alpha");
        // A click while discovery is still running opens no dialog.
        button(pair, 0).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // A was reported twice; once discovery ends, the first button is disabled and the second
        // one is enabled.
        assertFalse(button(pair, 0).isEnabled());
        assertTrue(button(pair, 1).isEnabled());
    }

    @Test
    public void grantingPermissionsWithBluetoothOffAsksToTurnItOn() {
        shadowOf(adapter).setEnabled(false);
        for (Class<? extends Activity> pairing : java.util.List.of(BluePair.class, BleHostPair.class, BleGuestPair.class)) {
            Activity pair = Robolectric.buildActivity(pairing).setup().get();
            ShadowActivity.PermissionsRequest request = shadowOf(pair).getLastRequestedPermission();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            pair.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
            // The screen's simple name labels any failure.
            assertEquals(pairing.getSimpleName(), BluetoothAdapter.ACTION_REQUEST_ENABLE,
                    shadowOf(pair).getNextStartedActivityForResult().intent.getAction());
            // Permissions are denied again, so the next screen in the loop starts without them and
            // has to ask.
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(request.requestedPermissions);
        }
    }
}
