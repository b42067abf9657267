/*
 * Plays a classic Bluetooth game under Robolectric from both sides, with the test acting as the
 * other device through the shadow socket's input feeder and output sink. A guest game connects
 * through ClientThread to the shadow device's socket. A host game listens through ServerThread,
 * whose server socket the Listening shadow captures. play checks both first moves, the exact bytes
 * sent, the moves applied to the board and a received reset, then destroys the screen and checks
 * that no connection thread outlives it. A last test feeds malformed packets straight to the
 * remote player.
 */
package rw.nzeyi.igisoro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import rw.nzeyi.igisoro.bluetooth.ConnectionConstants;
import rw.nzeyi.igisoro.model.BTLocalGamePlayer;
import rw.nzeyi.igisoro.model.BTRemoteGamePlayer;
import rw.nzeyi.igisoro.model.GameModel;

/** Classic Bluetooth game; the other device writes and reads Robolectric's socket pipes. */
@RunWith(RobolectricTestRunner.class)
public class BtGameTest {
    static final String PEER = "00:11:22:33:44:55";

    /** Robolectric gives no handle on the socket ServerThread listens on: this shadow keeps it. */
    public static class Listening extends ShadowBluetoothAdapter {
        /**
         * Volatile because ServerThread sets it on its own thread while the test thread polls it.
         */
        volatile BluetoothServerSocket server;

        @Override
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
            return server = super.listenUsingRfcommWithServiceRecord(name, uuid);
        }
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 5 ms and fails with "timed out" once about 5 s have passed.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    static ActivityController<GameActivity> game(String mode) {
        // Play mode 3, with the peer's address and the host or guest mode, matches the extras that
        // BluePair puts on the game intent.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
                .putExtra("PLAY_MODE", 3).putExtra(BluePair.EXTRA_DEVICE_ADDRESS, PEER)
                .putExtra(BluePair.CONNECTION_MODE, mode);
        return Robolectric.buildActivity(GameActivity.class, intent).setup();
    }

    @Test
    public void playsAsGuestAndAsHost() throws Exception {
        // Guest: ClientThread connects to the host's address (the shadow device's one socket).
        BluetoothSocket toHost = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PEER)
                .createRfcommSocketToServiceRecord(ConnectionConstants.SERVICE_UUID);
        // first is the ctxt_side value expected at the start and again after a reset: 1 for the
        // guest, 0 for the host.
        play(game(BluePair.MODE_GUEST), toHost, 1);

        // Host: ServerThread accepts the one client that connects.
        Listening adapter = new Listening();
        // Replaces the default adapter's shadow with Listening, so that the next listen call is
        // captured.
        ReflectionHelpers.setField(BluetoothAdapter.getDefaultAdapter(), "__robo_data__", adapter);
        ActivityController<GameActivity> host = game(BluePair.MODE_HOST);
        // The host listens on a background thread, so the test waits until the server socket
        // exists.
        await(() -> adapter.server != null);
        // deviceConnected brings in a connection from the peer and returns that connection's
        // socket, which the test then talks through.
        play(host, shadowOf(adapter.server).deviceConnected(ShadowBluetoothDevice.newInstance(PEER)), 0);
    }

    @Test
    public void waitsForThePeerAndStopsWaitingWhenLeft() throws Exception {
        Listening adapter = new Listening();
        ReflectionHelpers.setField(BluetoothAdapter.getDefaultAdapter(), "__robo_data__", adapter);
        ActivityController<GameActivity> host = game(BluePair.MODE_HOST);
        await(() -> adapter.server != null);
        // No peer has connected, so the game has not started.
        assertFalse(host.get().getModel().started);
        // Leaving the screen has to stop ServerThread even though it is still waiting.
        host.pause().stop().destroy();
        assertEnded("ServerThread");
    }

    /** Each connection thread whose name matches has ended, or ends within 5 s. */
    static void assertEnded(String names) throws InterruptedException {
        // names is a regular expression that is matched against the name of every live thread.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().matches(names)) {
                t.join(5000);
                assertFalse(t.getName() + " outlives the screen", t.isAlive());
            }
        }
    }

    /** Both first moves, the local one sent, the remote one received; then a received reset. */
    private void play(ActivityController<GameActivity> controller, BluetoothSocket socket, int first) throws Exception {
        try {
            GameActivity game = controller.get();
            GameModel model = game.getModel();
            // The connection threads connect in the background, so the test waits for the socket
            // first.
            await(socket::isConnected);
            assertEquals(first, model.ctxt_side);

            // The peer's hole 2 arrives first, so player 1's move is ready before the local one is
            // made.
            shadowOf(socket).getInputStreamFeeder().write(
                    BTLocalGamePlayer.composePacket(BTLocalGamePlayer.DATA_TYPE_HOLE, (byte) 2));
            await(() -> model.players[1].isHoleAvailable(model)); // the peer's hole
            model.players[0].setManualHole((byte) 3);
            model.players[0].setManualDirection((byte) 1);
            // Each packet is the fixed byte 0x17, a type, the value, the fixed byte 0x74 and the
            // XOR of those four; hole 3 sends type 11 and direction 1 sends type 6.
            byte[] sent = new byte[10]; // the local hole and direction, 5 bytes each
            assertEquals(10, shadowOf(socket).getOutputStreamSink().available());
            shadowOf(socket).getOutputStreamSink().read(sent);
            byte[] expected = {0x17, 11, 3, 0x74, 0x17 ^ 11 ^ 3 ^ 0x74, 0x17, 6, 1, 0x74, 0x17 ^ 6 ^ 1 ^ 0x74};
            assertArrayEquals(expected, sent);
            // Steps the model up to 200 times until both moves are played; after that, hole 3 of
            // row 0 and hole 2 of row 1 are empty.
            for (int i = 0; i < 200 && model.ctxt_cnt < 2; i++) model.onStep(game);
            assertEquals(2, model.ctxt_cnt);
            assertEquals(0, model.seeds[0][3]);
            assertEquals(0, model.seeds[1][2]);

            // A reset from the peer restarts the game: ctxt_cnt drops to 0, the same side moves
            // first and hole 2 of row 1 is back to 4 seeds.
            shadowOf(socket).getInputStreamFeeder().write(
                    BTLocalGamePlayer.composePacket(BTLocalGamePlayer.DATA_TYPE_RESET, (byte) 0));
            await(() -> { model.onStep(game); return model.ctxt_cnt == 0; }); // restarted, same side first
            assertEquals(first, model.ctxt_side);
            assertEquals(4, model.seeds[1][2]);
            assertTrue(model.started);
        } finally {
            controller.pause().stop().destroy(); // ends the connection
        }
        // Once the screen is gone, the socket is closed and every connection thread has ended.
        assertFalse(socket.isConnected());
        assertEnded("(Server|Client|Connected)Thread");
    }

    @Test
    public void dropsPacketsFailingTheChecks() {
        BTRemoteGamePlayer remote = new BTRemoteGamePlayer(true, (byte) 1);
        // Each bad packet fails one check: a wrong checksum, a wrong first or fourth byte, an
        // unknown type, or a direction or reset with a wrong checksum.
        byte[][] bad = {
                {0x17, 11, 5, 0x74, 0},                      // checksum
                {0x18, 11, 5, 0x74, 0x18 ^ 11 ^ 5 ^ 0x74},   // first byte
                {0x17, 11, 5, 0x75, 0x17 ^ 11 ^ 5 ^ 0x75},   // fourth byte
                {0x17, 7, 5, 0x74, 0x17 ^ 7 ^ 5 ^ 0x74},     // type
                {0x17, 6, 1, 0x74, 0},                       // direction, checksum
                {0x17, 17, 0, 0x74, 0},                      // reset, checksum
        };
        for (byte[] packet : bad) remote.receiveData(packet, 5);
        // A valid hole packet is still dropped when the length given says only 4 bytes were read.
        remote.receiveData(BTLocalGamePlayer.composePacket(BTLocalGamePlayer.DATA_TYPE_HOLE, (byte) 5), 4);
        assertFalse(remote.isHoleAvailable(null));
        assertFalse(remote.isDirectionAvailable(null));
        // No reset was taken either.
        assertFalse(remote.handleSpecialRequests(RuntimeEnvironment.getApplication(), null));

        // The same packets are accepted with length 5: hole 5, and direction 1, which reads as
        // true.
        remote.receiveData(BTLocalGamePlayer.composePacket(BTLocalGamePlayer.DATA_TYPE_HOLE, (byte) 5), 5);
        remote.receiveData(BTLocalGamePlayer.composePacket(BTLocalGamePlayer.DATA_TYPE_DIR, (byte) 1), 5);
        assertTrue(remote.isHoleAvailable(null));
        assertEquals(5, remote.getHole());
        assertTrue(remote.isDirectionAvailable(null));
        assertTrue(remote.pullDirection());
    }
}
