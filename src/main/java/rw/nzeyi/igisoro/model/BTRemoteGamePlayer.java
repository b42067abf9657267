/*
 * Represents the player on the other device. The Bluetooth connection thread hands each incoming
 * packet to receiveData, which checks it with BTLocalGamePlayer's format and sets the pending
 * hole, direction, reset or exit state. The game loop polls these flags and consumes them.
 */
package rw.nzeyi.igisoro.model;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

import rw.nzeyi.igisoro.GameActivity;
import rw.nzeyi.igisoro.bluetooth.ConnectedThread;

public class BTRemoteGamePlayer extends GamePlayer implements ConnectedThread.InputReceiver {

    final boolean isHost;
    // Written by the connection thread and read by the game loop.
    private volatile byte dir = -1;
    private volatile boolean dirAvailable = false;
    private volatile byte hole = -1;
    private volatile boolean holeAvailable = false;
    private volatile boolean reset = false;
    private volatile boolean exit = false;

    public BTRemoteGamePlayer(boolean host, byte side) {
        super(side);
        isHost = host;
    }

    @Override
    public boolean isDirectionAvailable(GameModel model) {
        return dirAvailable;
    }

    @Override
    public boolean pullDirection() {
        // As in BTLocalGamePlayer, the flag clears on the first pull.
        dirAvailable = false;
        boolean retVal = (dir & 0b1) == 0b1;
        dir = (byte) (dir >>> 1);
        return retVal;
    }

    @Override
    public boolean handleSpecialRequests(Context context, GameModel model) {
        if(!reset && !exit)
            return false;
        // A reset or an exit from the peer restarts the model, with GameActivity choosing the
        // first player for the opposite host role. All four flags are then cleared, so no pending
        // move from the old game carries into the new one.
        model.reset( GameActivity.getNextPlayer(context, !isHost, true) );
        model.start();
        holeAvailable = dirAvailable = reset = exit = false;
        return true;
    }

    @Override
    public boolean isHoleAvailable(GameModel model) {
        return holeAvailable;
    }

    @Override
    public byte getHole() {
        holeAvailable = false;
        return hole;
    }

    @Override
    public void receiveData(byte[] packet, int size) {
        if(!BTLocalGamePlayer.validatePacket(packet, size)) {
            Log.e("igisoro", "Invalid packet: " + Arrays.toString(packet));
            return;
        }
        Log.i("igisoro", "Valid packet: " + Arrays.toString(packet));

        // Unknown types never get this far, because validatePacket rejects them.
        if(packet[1] == BTLocalGamePlayer.DATA_TYPE_DIR) {
            dir = packet[2];
            dirAvailable = true;
        } else if(packet[1] == BTLocalGamePlayer.DATA_TYPE_HOLE) {
            // The hole is stored before it is flagged, so the loop never reads the previous one.
            hole = packet[2];
            holeAvailable = true;
        } else if(packet[1] == BTLocalGamePlayer.DATA_TYPE_RESET) {
            reset = true;
        } else if(packet[1] == BTLocalGamePlayer.DATA_TYPE_EXIT) {
            exit = true;
        }
    }
}
