/*
 * Represents a player who picks holes and directions on this device with no network link. The UI
 * stores each choice through setManualHole or setManualDirection, and the game loop consumes it
 * through the availability checks and getHole or pullDirection. When assisted, an AutoGamePlayer
 * for the same side supplies hints.
 */
package rw.nzeyi.igisoro.model;

import android.content.Context;

import androidx.annotation.NonNull;

public class ManualGamePlayer extends GamePlayer {
    private final boolean assisted;
    private boolean requireHoleHint = true;
    private AutoGamePlayer auto = null;
    private byte dir = -1;
    private boolean dirAvailable = false;
    private byte hole = -1;
    private boolean holeAvailable = false;

    public ManualGamePlayer(byte side, boolean assisted, byte difficulty) {
        super(side);
        this.assisted = assisted;
        if (assisted)
            this.auto = new AutoGamePlayer(side, difficulty);
    }

    @Override
    public boolean requireHint() {
        return assisted && requireHoleHint;
    }

    @Override
    public boolean requireManualChoice() {
        return true;
    }

    @Override
    public boolean isDirectionAvailable(@NonNull GameModel gameModel) {
        return dirAvailable;
    }

    /**
     * Yields the lowest bit of the stored direction and shifts it right, e.g. 3 gives true and
     * leaves 1; the flag drops, so isDirectionAvailable is false until the next
     * setManualDirection.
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

    @Override
    public byte getHole() {
        holeAvailable = false;
        return hole;
    }

    /**
     * Raising requireHoleHint again makes requireHint ask for a fresh hint after this choice.
     */
    @Override
    public void setManualHole(byte position) {
        holeAvailable = true;
        hole = position;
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
     * Clearing the flag first means one query is enough to stop requireHint, even when the engine
     * has no hole yet.
     */
    @Override
    public boolean isHintedHoleAvailable(@NonNull GameModel gameModel) {
        if (!assisted || auto == null) return false;
        requireHoleHint = false;
        return auto.isHoleAvailable(gameModel);
    }

    @Override
    public boolean handleSpecialRequests(@NonNull Context context, @NonNull GameModel gameModel) {
        return false;
    }
}
