/*
 * Feeds this device's touch choices to GameModel and forwards each one to the remote server player
 * as it is made. A touch stores the hole or arrow together with an available flag, and the model
 * consumes it through getHole or pullDirection, which clear the flag. When assisted, an
 * AutoGamePlayer for the same side and level supplies hints; without assistance, every hint method
 * reports nothing.
 */
package rw.nzeyi.igisoro.model;

import android.content.Context;

public class LocalBleGattClientPlayer extends GamePlayer {
    private final boolean assisted;
    private boolean requireHoleHint = true;
    private AutoGamePlayer auto = null;
    private final RemoteBleGattServerPlayer remoteServer;

    private byte dir = -1;
    private boolean dirAvailable = false;
    private byte hole = -1;
    private boolean holeAvailable = false;

    public LocalBleGattClientPlayer(byte localPlayerSide, boolean isLocalPlayerAssisted, byte level, RemoteBleGattServerPlayer remoteBleGattServerPlayer) {
        super(localPlayerSide);
        assisted = isLocalPlayerAssisted;
        if (isLocalPlayerAssisted)
            auto = new AutoGamePlayer(localPlayerSide, level);
        remoteServer = remoteBleGattServerPlayer;
    }

    @Override
    public boolean requireHint() {
        return assisted && requireHoleHint;
    }

    @Override
    public boolean isDirectionAvailable(GameModel state) {
        return dirAvailable;
    }

    /**
     * Returns the lowest bit of dir and shifts it out: arrow 1 gives true and leaves 0, and arrow
     * 0 gives false.
     */
    @Override
    public boolean pullDirection() {
        dirAvailable = false;
        boolean result = (dir & 1) == 1;
        dir = (byte)(dir >>> 1);
        return result;
    }

    @Override
    public void setManualDirection(byte arrow) {
        dir = arrow;
        dirAvailable = true;
        // The remote side receives the raw arrow, 0 or 1, as passed from onManualTouch.
        remoteServer.sendLocalClientDirectionChoice(arrow);
    }

    @Override
    public void setManualHole(byte h) {
        holeAvailable = true;
        hole = h;
        requireHoleHint = true;
        remoteServer.sendLocalClientHoleChoice(h);
    }

    @Override
    public boolean isHoleAvailable(GameModel state) {
        return holeAvailable;
    }

    @Override
    public byte getHole() {
        holeAvailable = false;
        return hole;
    }

    @Override
    public boolean isHintedDirectionAvailable(GameModel state) {
        return assisted && auto != null && auto.isDirectionAvailable(state);
    }

    @Override
    public boolean pullHintedDirection() {
        return assisted && auto != null && auto.pullDirection();
    }

    @Override
    public boolean isHintedHoleAvailable(GameModel state) {
        if (assisted && auto != null) {
            // Querying turns requireHint off until the next manual hole pick sets it again, so the
            // hint is requested once after each pick.
            requireHoleHint = false;
            return auto.isHoleAvailable(state);
        }
        return false;
    }

    @Override
    public byte getHintedHole() {
        return assisted && auto != null? auto.getHole(): (byte) -1;
    }

    @Override
    public boolean handleSpecialRequests(Context context, GameModel state) {
        // Never claims a step itself, so GameModel runs its transition unless the other player
        // claims it.
        return false;
    }

    @Override
    public boolean requireManualChoice() {
        return true;
    }
}
