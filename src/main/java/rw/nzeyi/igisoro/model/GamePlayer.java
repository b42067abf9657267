/*
 * Source of move choices for one side, polled by GameModel: an availability check comes first,
 * then getHole or pullDirection consumes the choice. Hint and manual-input hooks default to
 * nothing (no hints, hinted hole -1), so subclasses override only what they support.
 */
package rw.nzeyi.igisoro.model;

import android.content.Context;

public abstract class GamePlayer {
    protected byte side;

    public GamePlayer(byte mySide) {
        side = mySide;
    }

    public abstract boolean isHoleAvailable(GameModel state);
    public abstract boolean isDirectionAvailable(GameModel state);

    public abstract byte getHole();
    public abstract boolean pullDirection();

    public void setManualHole(byte hole) {}
    public void setManualDirection(byte direction) {}

    public boolean isHintedHoleAvailable(GameModel state) { return false; }
    public boolean isHintedDirectionAvailable(GameModel state) { return false; }

    /**
     * -1 means no hinted hole.
     */
    public byte getHintedHole() { return (byte) -1; }
    public boolean pullHintedDirection() { return false; }

    /**
     * Returning true makes GameModel.onStep skip its state transition for that step.
     */
    public abstract boolean handleSpecialRequests(Context context, GameModel state);
    
    public void onGameReset() {}
    public void onGameExit() {}

    public boolean requireHint() {
        return false;
    }

    /**
     * True lets onManualTouch route touches to this player.
     */
    public boolean requireManualChoice() {
        return false;
    }
}
