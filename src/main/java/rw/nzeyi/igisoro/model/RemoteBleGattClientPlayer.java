/*
 * Stands, on the server device, for the player on the client device. It makes no choices itself:
 * its hole and direction arrive from LocalBleGattServerPlayer's write callback through
 * setManualHole and setManualDirection. The game loop then consumes them like any other player's
 * pending choices, and an AutoGamePlayer gives hints when assisted.
 */
package rw.nzeyi.igisoro.model;

import android.content.Context;

import androidx.annotation.NonNull;

public class RemoteBleGattClientPlayer extends GamePlayer {
    private final boolean assisted;
    private boolean requireHoleHint = true;
    private AutoGamePlayer auto = null;
    public String address = null;
    // Written by Bluetooth callbacks and read by the game loop.
    private volatile byte dir = -1;
    private volatile boolean dirAvailable = false;
    private volatile byte hole = -1;
    private volatile boolean holeAvailable = false;

    public RemoteBleGattClientPlayer(byte side, boolean assisted, byte difficulty) {
        super(side);
        this.assisted = assisted;
        if (assisted)
            this.auto = new AutoGamePlayer(side, difficulty);
    }

    @Override
    public boolean handleSpecialRequests(@NonNull Context context, @NonNull GameModel gameModel) {
        return false;
    }

    @Override
    public boolean requireHint() {
        return assisted && requireHoleHint;
    }

    @Override
    public boolean requireManualChoice() {
        // False because this player's choices come over Bluetooth, not from this device's screen.
        return false;
    }

    @Override
    public boolean isDirectionAvailable(@NonNull GameModel gameModel) {
        return dirAvailable;
    }

    /**
     * Consumes the pending direction: lowest bit out, value shifted right, e.g. 6 gives false and
     * leaves 3.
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
    public boolean isHoleAvailable(@NonNull GameModel gameModel) {
        return holeAvailable;
    }

    /**
     * Clears the flag, so another write from the client is needed before isHoleAvailable is true
     * again.
     */
    @Override
    public byte getHole() {
        holeAvailable = false;
        return hole;
    }

    @Override
    public void setManualHole(byte position) {
        // Stored before it is flagged, so the loop never reads the previous hole.
        hole = position;
        holeAvailable = true;
        requireHoleHint = true;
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
     * Clearing requireHoleHint here ends requireHint's request until the client sends its next
     * hole.
     */
    @Override
    public boolean isHintedHoleAvailable(@NonNull GameModel gameModel) {
        if (!assisted || auto == null) return false;
        requireHoleHint = false;
        return auto.isHoleAvailable(gameModel);
    }
}
