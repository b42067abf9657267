/*
 * Computer player that asks the model's decideAuto for a move and keeps the chosen hole plus a
 * byte of queued direction bits. isHoleAvailable is the only method that fills these fields from a
 * decision, so it must run before getHole and pullDirection. Before the first call, getHole
 * returns -1 and pullDirection yields false because dir starts at 0.
 */
package rw.nzeyi.igisoro.model;

import android.content.Context;

public class AutoGamePlayer extends GamePlayer {

    public static byte LEVEL_BEGINNER = 0;
    public static byte LEVEL_EASIER = 1;
    public static byte LEVEL_ADVANCED = 2;

    private final byte level;
    private byte dir = 0b0;
    private byte hole = -1;

    public AutoGamePlayer(byte side, byte level) {
        super(side);
        this.level = level;
    }

    @Override
    public boolean handleSpecialRequests(Context context, GameModel model) {
        return false;
    }

    @Override
    public boolean isDirectionAvailable(GameModel model) {
        return true;
    }

    // Directions are queued as bits, lowest bit first
    @Override
    public boolean pullDirection() {
        boolean retVal = (dir & 0b1) == 0b1;
        dir = (byte) (dir >>> 1);
        return retVal;
    }

    @Override
    public boolean isHoleAvailable(GameModel model) {
        // Both sides' 16 holes are packed into one 32-entry board, side 0 first, before it is
        // passed to decideAuto.
        byte[] board = new byte[32];
        System.arraycopy(model.seeds[0], 0, board, 0, 16);
        System.arraycopy(model.seeds[1], 0, board, 16, 16);
        // High byte holds the hole, low byte the direction bits
        int decision = model.decideAuto( model.ctxt_cnt, board, side, level, model.init);
        // For example, 0x0305 gives hole 3 and direction bits 0b101.
        hole = (byte) ((decision >>> 8) & 0xFF);
        dir = (byte) (decision & 0xFF);
        return true;
    }

    @Override
    public byte getHole() {
        return hole;
    }
}
