/*
 * Drives the Bluetooth Low Energy two-device mode end to end under Robolectric: the menu's pair
 * button and its permission flow, the host screen that opens a GATT server and advertises, the
 * guest screen that scans and connects, and the game screens that exchange hole and direction
 * picks. Helpers build each side step by step: startHost and hostGame for the host, listHosts and
 * pairGuest for the guest. They store the server, the client GATT and the simulated host service
 * in fields that write, notifyGuest and recordNotifications then use. Each message starts with an
 * origin byte, 1 from the host and 2 from the guest, followed by the value. idle runs the main
 * looper after steps whose effects are posted there.
 */
package rw.nzeyi.igisoro;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH_ADVERTISE;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import rw.nzeyi.igisoro.model.BleGattPlayers;
import rw.nzeyi.igisoro.model.GameModel;
import rw.nzeyi.igisoro.model.IGattService;

/**
 * Two devices over BLE GATT. The other device and the radio are Robolectric's
 * Bluetooth shadows: the test connects, writes and notifies as the remote side would.
 */
@RunWith(RobolectricTestRunner.class)
public class BleTwoDevicesTest {
    /**
     * These are granted up front so that the pairing screens go straight to their Bluetooth checks
     * without asking.
     */
    private static final String[] BLE_PERMISSIONS =
            {BLUETOOTH_SCAN, BLUETOOTH_CONNECT, BLUETOOTH_ADVERTISE, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION};
    private static final UUID HOLE = IGattService.HOLE_CHARACTERISTIC_UUID;
    private static final UUID DIR = IGattService.DIR_CHARACTERISTIC_UUID;

    private final Application app = RuntimeEnvironment.getApplication();
    private BluetoothAdapter adapter;
    private BleHostPair host;
    private BluetoothGattServer server;
    private BluetoothGatt gatt;
    private BluetoothGattService hostService;

    @Before
    public void setUp() {
        // These player slots are static, so clearing them keeps one test's players out of the
        // next; hostLeavesWhenBluetoothStaysOff relies on localBleGattServerPlayer starting at
        // null.
        BleGattPlayers.localBleGattServerPlayer = null;
        BleGattPlayers.remoteBleGattClientPlayer = null;
        BleGattPlayers.localBleGattClientPlayer = null;
        BleGattPlayers.remoteBleGattServerPlayer = null;
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // A phone's short name: Robolectric's default name is too long for a 31-byte advertisement.
        adapter.setName("Phone");
    }

    // Pairing starts from the menu.
    @Test
    public void pairButtonAsksPermissionsThenOffersHostOrGuest() {
        PlayMode menu = Robolectric.buildActivity(PlayMode.class).setup().get();
        menu.findViewById(R.id.pairBtn).performClick();
        // The menu asks only for the three Bluetooth permissions, not for location, and shows no
        // dialog until the answer arrives.
        ShadowActivity.PermissionsRequest request = shadowOf(menu).getLastRequestedPermission();
        assertArrayEquals(new String[]{BLUETOOTH_SCAN, BLUETOOTH_CONNECT, BLUETOOTH_ADVERTISE}, request.requestedPermissions);
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(app).grantPermissions(request.requestedPermissions);
        // Result codes of 0 are PERMISSION_GRANTED for each of the three; they are also granted on
        // the application, so later permission checks see them too.
        menu.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0, 0});
        ShadowDialog.getLatestDialog().findViewById(R.id.hostBtn).performClick();
        assertEquals(BleHostPair.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        // Permissions already held: the dialog opens at once.
        PlayMode again = Robolectric.buildActivity(PlayMode.class).setup().get();
        // This menu sees the permissions granted above, so the click opens the host-or-guest
        // dialog with no request in between.
        again.findViewById(R.id.pairBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.guestBtn).performClick();
        assertEquals(BleGuestPair.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    // The host advertises the game service and lists the guest that connects.
    @Test
    public void hostAdvertisesServiceAndStartsGameWithConnectedGuest() {
        startHost();
        BluetoothGattService service = server.getService(IGattService.SERVICE_UUID);
        assertNotNull(service.getCharacteristic(HOLE));
        assertNotNull(service.getCharacteristic(DIR));
        assertEquals(1, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());

        BluetoothDevice guest = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");
        // The shadow server reports the guest's connection to the host's callback, and idle then
        // runs the resulting UI update.
        shadowOf(server).notifyConnection(guest);
        idle();
        Button first = host.findViewById(R.id.player1Btn);
        // The guest has no name set, so its button shows the first five characters of its address.
        assertEquals("AA:BB", first.getText().toString());
        first.performClick();
        // Clicking the guest stores it as the remote client player and opens the game as player
        // type 1.
        assertEquals(guest.getAddress(), BleGattPlayers.remoteBleGattClientPlayer.address);
        assertGame(shadowOf(host).getNextStartedActivity(), 1);
    }

    // The guest scans for the game service, lists each host once and connects to it.
    @Test
    public void guestListsHostOnceAndStartsGameOnceConnected() {
        BluetoothDevice hostDevice = adapter.getRemoteDevice("AA:BB:CC:DD:EE:02");
        // pairGuest lists the host, connects to it and returns the intent that the guest screen
        // started.
        Intent game = pairGuest(hostDevice);
        assertGame(game, 2);
        // Scanning has stopped by the time the game starts.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
        // Subscribed to the host's notifications through the 0x2902 descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
    }

    // Host side: picks go out as notifications, the guest's writes become its moves.
    @Test
    public void hostGameSendsPicksAndTakesGuestWrites() {
        BluetoothDevice guest = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");
        ActivityController<GameActivity> game = hostGame(guest);
        // Recording is installed before any pick is made; without it, the notifications would stop
        // inside the shadow server.
        List<String> sent = recordNotifications();
        GameModel model = game.get().getModel();
        model.players[0].setManualHole((byte) 3);
        model.players[0].setManualDirection((byte) 1);
        // Each pick goes to the guest with origin byte 1 first, so hole 3 becomes [1, 3] and
        // direction 1 becomes [1, 1].
        assertEquals(List.of(guest.getAddress() + " hole [1, 3]", guest.getAddress() + " dir [1, 1]"), sent);

        // Guest writes carry origin 2: hole 5 becomes player 1's hole, and direction byte 0 later
        // reads as false from pullDirection.
        write(guest, HOLE, 2, 5);
        write(guest, DIR, 2, 0);
        assertTrue(model.players[1].isHoleAvailable(model));
        assertEquals(5, model.players[1].getHole());
        assertTrue(model.players[1].isDirectionAvailable(model));
        assertFalse(model.players[1].pullDirection());
        // Each write asked for a response, so the host sent two.
        assertEquals(2, shadowOf(server).getResponses().size());

        // Destroying the game drops the guest's connection and closes the server.
        game.destroy();
        assertTrue(shadowOf(server).isConnectionCancelled(guest));
        assertTrue(shadowOf(server).isClosed());
    }

    // Guest side: picks are written to the host, its notifications become its moves.
    @Test
    public void guestGameWritesPicksAndTakesHostNotifications() {
        ActivityController<GameActivity> game =
                Robolectric.buildActivity(GameActivity.class, pairGuest(adapter.getRemoteDevice("AA:BB:CC:DD:EE:02"))).setup();
        GameModel model = game.get().getModel();
        model.players[0].setManualHole((byte) 3);
        // idle runs the queued main-looper work, so the characteristic write has happened before
        // the check.
        idle();
        assertArrayEquals(new byte[]{2, 3}, shadowOf(gatt).getLatestWrittenBytes());
        // The shadow also stores the written value on the host's characteristic, which is how the
        // direction write is checked below.
        assertArrayEquals(new byte[]{2, 3}, hostService.getCharacteristic(HOLE).getValue());
        model.players[0].setManualDirection((byte) 1);
        idle();
        assertArrayEquals(new byte[]{2, 1}, hostService.getCharacteristic(DIR).getValue());

        // Host notifications carry origin 1; hole 6 and direction 1 become player 1's moves, with
        // direction 1 reading as true.
        notifyGuest(HOLE, 1, 6);
        notifyGuest(DIR, 1, 1);
        assertTrue(model.players[1].isHoleAvailable(model));
        assertEquals(6, model.players[1].getHole());
        assertTrue(model.players[1].pullDirection());

        // Destroying the game disconnects and closes the client GATT.
        game.destroy();
        assertFalse(shadowOf(gatt).isConnected());
        assertTrue(shadowOf(gatt).isClosed());
    }

    // Branches the pairing and the game rest on.

    @Test
    public void refusedPermissionsShowToastAndNoDialog() {
        PlayMode menu = Robolectric.buildActivity(PlayMode.class).setup().get();
        menu.findViewById(R.id.pairBtn).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(menu).getLastRequestedPermission();
        shadowOf(app).denyPermissions(request.requestedPermissions);
        // -1 is PERMISSION_DENIED for each of the three; the screen answers with a toast and opens
        // no host-or-guest dialog.
        menu.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1, -1, -1});
        assertEquals("Please allow BlueTooth permissions to enable 2 DEVICES mode.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void hostLeavesWhenBluetoothStaysOff() {
        shadowOf(app).grantPermissions(BLE_PERMISSIONS);
        host = Robolectric.buildActivity(BleHostPair.class).setup().get();
        Intent ask = shadowOf(host).getNextStartedActivityForResult().intent;
        // Cancelling the enable request makes the host leave before any server player is created.
        shadowOf(host).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertEquals("Bluetooth not enabled. Leaving...", ShadowToast.getTextOfLatestToast());
        assertTrue(host.isFinishing());
        assertNull(BleGattPlayers.localBleGattServerPlayer);
    }

    @Test
    public void guestOffersEveryHostAgainWhenTheConnectionFails() {
        BluetoothDevice hostDevice = adapter.getRemoteDevice("AA:BB:CC:DD:EE:02");
        BleGuestPair guest = listHosts(hostDevice);
        // A second host appears while the first is listed, and it is delivered straight to every
        // active scan callback.
        ScanResult second = advertising(adapter.getRemoteDevice("AA:BB:CC:DD:EE:04"), 0x11, -70);
        shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().forEach(scan -> scan.onScanResult(1, second));
        idle();
        guest.findViewById(R.id.player1Btn).performClick();
        // While the guest connects to the first host, the other host's button is hidden.
        assertEquals(View.INVISIBLE, guest.findViewById(R.id.player2Btn).getVisibility());
        BluetoothGatt failed = shadowOf(hostDevice).getBluetoothGatts().get(0);
        // A disconnect with a non-zero status ends the connection attempt as a failure.
        shadowOf(failed).getGattCallback().onConnectionStateChange(failed, 133, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        // After the failure, both hosts are offered again, the progress indicator is hidden,
        // scanning resumes and no game starts.
        assertEquals(View.VISIBLE, guest.findViewById(R.id.player2Btn).getVisibility());
        assertEquals(View.INVISIBLE, guest.findViewById(R.id.connectionProgress).getVisibility());
        assertFalse(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
        assertNull(shadowOf(guest).getNextStartedActivity());
    }

    @Test
    public void hostListsAReconnectingGuestOnce() {
        startHost();
        BluetoothDevice guest = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");
        shadowOf(guest).setName("Guest");
        shadowOf(server).notifyConnection(guest);
        shadowOf(server).notifyDisconnection(guest);
        // The same guest connects, drops and connects again, yet it fills just one button labelled
        // with its name, and the second button stays gone.
        shadowOf(server).notifyConnection(guest);
        idle();
        assertEquals("Guest", ((Button) host.findViewById(R.id.player1Btn)).getText().toString());
        assertEquals(View.GONE, host.findViewById(R.id.player2Btn).getVisibility());
    }

    @Test
    public void hostIgnoresWritesOfServerOriginOrTooShort() {
        BluetoothDevice guest = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");
        GameModel model = hostGame(guest).get().getModel();
        // Origin 1 is the host's own, and a lone origin byte carries no value; neither of these,
        // nor the origin-1 direction, becomes a move.
        write(guest, HOLE, 1, 5);
        write(guest, HOLE, 2);
        write(guest, DIR, 1, 1);
        assertFalse(model.players[1].isHoleAvailable(model));
        assertFalse(model.players[1].isDirectionAvailable(model));
    }

    @Test
    public void guestIgnoresNotificationsOfClientOriginOrTooShort() {
        Intent intent = pairGuest(adapter.getRemoteDevice("AA:BB:CC:DD:EE:02"));
        GameModel model = Robolectric.buildActivity(GameActivity.class, intent).setup().get().getModel();
        // Origin 2 is the guest's own, and a single byte has no value, so none of these becomes a
        // move.
        notifyGuest(HOLE, 2, 6);
        notifyGuest(HOLE, 1);
        notifyGuest(DIR, 2, 1);
        assertFalse(model.players[1].isHoleAvailable(model));
        assertFalse(model.players[1].isDirectionAvailable(model));
    }

    // The host: permissions held, Bluetooth off and turned on at the user's request.
    private void startHost() {
        // Bluetooth starts off here, so the host first asks to enable it; the adapter is enabled
        // before the OK result arrives, after which the server player exists.
        shadowOf(app).grantPermissions(BLE_PERMISSIONS);
        host = Robolectric.buildActivity(BleHostPair.class).setup().get();
        Intent ask = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        shadowOf(adapter).setEnabled(true);
        shadowOf(host).receiveResult(ask, Activity.RESULT_OK, null);
        // The GATT server is a private field of the peripheral object, so it is read by reflection
        // under that exact field name.
        server = ReflectionHelpers.getField(BleGattPlayers.localBleGattServerPlayer.blePeripheral, "server");
    }

    private ActivityController<GameActivity> hostGame(BluetoothDevice guest) {
        startHost();
        shadowOf(server).notifyConnection(guest);
        idle();
        // Picking the listed guest starts the game intent, which is then launched as the host's
        // game screen.
        host.findViewById(R.id.player1Btn).performClick();
        return Robolectric.buildActivity(GameActivity.class, shadowOf(host).getNextStartedActivity()).setup();
    }

    // The guest: the radio hears the host twice and a device with another service once.
    private Intent pairGuest(BluetoothDevice hostDevice) {
        BleGuestPair guest = listHosts(hostDevice);
        // The host was heard twice and another device once, yet only one button shows.
        assertEquals(View.GONE, guest.findViewById(R.id.player2Btn).getVisibility());
        guest.findViewById(R.id.player1Btn).performClick();
        // The click makes the guest connect; the shadow keeps each BluetoothGatt opened on the
        // device, and the first one is that connection.
        gatt = shadowOf(hostDevice).getBluetoothGatts().get(0);
        // The host's service is built with both characteristics writable and notifying, each with
        // the CCC descriptor that the guest writes to subscribe.
        hostService = new BluetoothGattService(IGattService.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : new UUID[]{HOLE, DIR}) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            c.addDescriptor(new BluetoothGattDescriptor(IGattService.CCC_DESCRIPTOR_UUID, 0));
            hostService.addCharacteristic(c);
            // This lets the shadow GATT accept enabling notifications on this characteristic.
            shadowOf(gatt).allowCharacteristicNotification(c);
        }
        shadowOf(gatt).addDiscoverableService(hostService);
        // Reporting the connection sets off the guest's callbacks, and idle runs them through to
        // the start of the game.
        shadowOf(gatt).notifyConnection(hostDevice.getAddress());
        idle();
        return shadowOf(guest).getNextStartedActivity();
    }

    private BleGuestPair listHosts(BluetoothDevice hostDevice) {
        shadowOf(app).grantPermissions(BLE_PERMISSIONS);
        shadowOf(adapter).setEnabled(true);
        shadowOf(hostDevice).setName("Host");
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        // The results are queued before the screen starts scanning: the host twice at different
        // strengths, and another device advertising a different service.
        shadowOf(scanner).addScanResult(advertising(hostDevice, 0x11, -50));
        shadowOf(scanner).addScanResult(advertising(hostDevice, 0x11, -60));
        shadowOf(scanner).addScanResult(advertising(adapter.getRemoteDevice("AA:BB:CC:DD:EE:03"), 0x22, -40));
        BleGuestPair guest = Robolectric.buildActivity(BleGuestPair.class).setup().get();
        idle();
        // The button shows the device name set above.
        assertEquals("Host", ((Button) guest.findViewById(R.id.player1Btn)).getText().toString());
        return guest;
    }

    /** A scan result for a device advertising one 16-bit service UUID (0xNNNN on the base UUID). */
    private static ScanResult advertising(BluetoothDevice device, int uuid16, int rssi) {
        // Both UUID bytes take the low byte of uuid16, so 0x11 and 0x22 give two different
        // services; rssi is also passed as the timestamp.
        ScanRecord record = ScanRecord.parseFromBytes(new byte[]{3, 3, (byte) uuid16, (byte) uuid16});
        return new ScanResult(device, record, rssi, rssi);
    }

    private void write(BluetoothDevice guest, UUID characteristic, int... bytes) {
        BluetoothGattCharacteristic c = server.getService(IGattService.SERVICE_UUID).getCharacteristic(characteristic);
        // This sends a write request as the guest would: request id 1, not prepared, asking for a
        // response, at offset 0. idle then lets the host handle it.
        shadowOf(server).notifyOnCharacteristicWriteRequest(guest, 1, c, false, true, 0, toBytes(bytes));
        idle();
    }

    private void notifyGuest(UUID characteristic, int... bytes) {
        // This calls the guest's GATT callback as the radio would on a notification, passing the
        // value in directly.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, hostService.getCharacteristic(characteristic), toBytes(bytes));
        idle();
    }

    /**
     * Robolectric's GATT server has no Bluetooth service behind it, so notifications stop in
     * BluetoothGattServer. This puts a recording one there, as "address name [bytes]".
     */
    private List<String> recordNotifications() {
        BluetoothGattService service = server.getService(IGattService.SERVICE_UUID);
        // Distinct instance ids let the recorder tell the characteristics apart: id 1 is printed
        // as hole and any other id as dir.
        service.getCharacteristic(HOLE).setInstanceId(1);
        service.getCharacteristic(DIR).setInstanceId(2);
        List<String> sent = new ArrayList<>();
        Class<?> iGatt = ReflectionHelpers.loadClass(getClass().getClassLoader(), "android.bluetooth.IBluetoothGatt");
        // The proxy implements the hidden IBluetoothGatt interface. sendNotification's arguments
        // hold the device address at index 1, the instance id at index 2 and the value at index 4,
        // and every call on the proxy returns 0.
        Object recorder = Proxy.newProxyInstance(iGatt.getClassLoader(), new Class<?>[]{iGatt}, (proxy, method, args) -> {
            if (method.getName().equals("sendNotification"))
                sent.add(args[1] + ((int) args[2] == 1 ? " hole " : " dir ") + java.util.Arrays.toString((byte[]) args[4]));
            return 0;
        });
        // The recorder is installed in the server's service field, and an interface id of 1 is set
        // alongside it.
        ReflectionHelpers.setField(server, "mService", recorder);
        ReflectionHelpers.setField(server, "mServerIf", 1);
        return sent;
    }

    /**
     * PLAY_MODE 5 marks the BLE game; player type 1 is the host and 2 is the guest, as the tests
     * pass them.
     */
    private static void assertGame(Intent intent, int playerType) {
        assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(5, intent.getIntExtra("PLAY_MODE", 0));
        assertEquals(playerType, intent.getByteExtra("PLAYER_TYPE", (byte) 0));
    }

    private static byte[] toBytes(int... values) {
        byte[] bytes = new byte[values.length];
        // Each int is narrowed to its low byte, so 255 would become -1.
        for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
        return bytes;
    }

    private static void idle() {
        // This runs every task queued on the main looper, which is how callbacks posted by the
        // screens get delivered in these tests.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
