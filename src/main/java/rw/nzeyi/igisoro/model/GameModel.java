/*
 * Runs a two-sided sowing game on rows of 16 holes as a state machine, and each call to onStep
 * advances it by one transition. The state handlers poll the two GamePlayer objects for hole and
 * direction choices and optional hints, and onManualTouch turns screen touches into such choices.
 * The ctxt_ fields carry the move in progress, and status records how each hole is marked. The
 * click and grab flags report seed drops and pickups to whoever polls them. When a side has lost
 * at a turn boundary, play stops and the activity shows game over.
 */
package rw.nzeyi.igisoro.model;

import android.content.Context;

import java.util.Arrays;

import rw.nzeyi.igisoro.GameActivity;
import rw.nzeyi.igisoro.view.GamePainter;

public class GameModel implements GameState {

    static {
        // Runs when the class is first initialised, so decideAuto is bound before any instance
        // exists; a missing library throws UnsatisfiedLinkError.
        System.loadLibrary("igisoro");
    }

    /**
     * Implemented by the native library loaded in the static block.
     */
    public native int decideAuto(int cnt, byte[] seeds, byte side, byte level, byte[] init);

    /**
     * Indexed [side][hole] with 16 holes per side; each side starts with four seeds in holes 0 to
     * 7 and none in 8 to 15. next and last wrap hole indices, so each row is a ring.
     */
    public byte[][] seeds = {{4, 4, 4, 4, 4, 4, 4, 4, 0, 0, 0, 0, 0, 0, 0, 0},{4, 4, 4, 4, 4, 4,
            4, 4, 0, 0, 0, 0, 0, 0, 0, 0}};
    /**
     * Marking of each hole, indexed [side][hole], changed by the state handlers as a move
     * proceeds.
     */
    public HoleStatus[][] status = new HoleStatus[2][18];
    /**
     * ctxt_from is the hole the current sowing started from, ctxt_to is the hole that last
     * received a seed, ctxt_stock is the seeds still in hand, and ctxt_side is the side to move.
     */
    public byte ctxt_from = 0;
    public byte ctxt_to = 0;
    public byte ctxt_stock = 0;
    public byte ctxt_side = 0;
    /**
     * True sows with next (increasing index) and false sows with last; onSowEnd resets it to true
     * after every sowing. The hint fields only drive HINTED markings here and never move seeds.
     */
    public boolean ctxt_ccw = true;
    public boolean ctxt_ccw_hint = true;
    public byte ctxt_from_hint = 0;
    /**
     * Counts finished turns; it rises when play passes to the other side, and captures are allowed
     * only once it exceeds 3.
     */
    public int ctxt_cnt = 0;
    public byte ctxt_state = STATE_WAIT_USER_PICK_HOLE;
    /**
     * Source holes of the first four turns, -1 until that turn starts.
     */
    public byte[] init = {-1, -1, -1, -1};

    /**
     * stepPeriod is the value derived from progress by setProgress.
     */
    public int progress = 80;
    public long stepPeriod = 400;
    public boolean soundOn = true;
    public boolean started = false;
    /**
     * Set by the handlers and read-and-cleared by click() and grab().
     */
    private boolean click = false;
    private boolean grab = false;
    /**
     * Index is the side; both entries must be set before a started onStep, since it calls into
     * each.
     */
    public GamePlayer[] players = new GamePlayer[2];

    /**
     * Held around every state transition and around touch handling; onManualTouch calls onStep
     * while holding it, which works because Java monitors are reentrant.
     */
    public final Object mutexKey = new Object();

    public GameModel() {
        for(int i = 0; i < 2; ++i) {
            for(int j = 0; j < 16; ++j) {
                status[i][j] = HoleStatus.STATUS_NORMAL;
            }
        }
    }

    /**
     * Refills the existing arrays instead of replacing them, so holders of the seeds or status
     * rows see the fresh board. side is applied last because the reset above zeroes ctxt_side, and
     * started ends false, so start must be called again.
     */
    public void reset(byte side) {
        byte[][] newSeeds = {{4, 4, 4, 4, 4, 4, 4, 4, 0, 0, 0, 0, 0, 0, 0, 0},{4, 4, 4, 4, 4, 4, 4, 4, 0, 0, 0, 0, 0, 0, 0, 0}};
        for(int i = 0; i < seeds.length; ++i)
            System.arraycopy(newSeeds[i], 0, seeds[i], 0, seeds[i].length);

        for(int i = 0; i < 2; ++i)
            for(int j = 0; j < 16; ++j)
                status[i][j] = HoleStatus.STATUS_NORMAL;

        ctxt_from = 0;
        ctxt_to = 0;
        ctxt_stock = 0;
        ctxt_side = 0;
        ctxt_ccw = true;
        ctxt_ccw_hint = true;
        ctxt_from_hint = 0;
        ctxt_cnt = 0;
        ctxt_state = STATE_WAIT_USER_PICK_HOLE;

        Arrays.fill(init, (byte) -1);
        started = false;
        click = false;
        grab = false;

        ctxt_side = side;
    }

    /**
     * Computes round(1 / (progress/10000 + 1/400)) and clamps it to 80..400. For example, progress
     * 80 gives 1/0.0105 ≈ 95, 0 gives 400 and 100 gives 80, so a higher progress shortens the
     * period.
     */
    public void setProgress(int value) {
        progress = value;
        int r = 16;
        int v = Math.round(1f/((1f/100f)*(progress/100f)+1f/400f));
        if (v < r * 5)
            v = r * 5;
        else if (v > r * 25)
            v = r * 25;
        stepPeriod = v;
    }

    public void start() {
        started = true;
    }

    /**
     * Does nothing before start or after game over. It checks for game over first, then lets each
     * player claim the step through handleSpecialRequests, and only otherwise runs the ctxt_state
     * handler under mutexKey.
     */
    public void onStep(final Context context) {
        if (!started) return;

        // Checked only at a turn boundary, so a sowing in progress is never cut short; context
        // must be a GameActivity.
        if (ctxt_state == STATE_WAIT_USER_PICK_HOLE && (lost((byte) 0) || lost((byte) 1))) {
            started = false;
            for(int i = 0; i < 2; ++i)
                for(int j = 0; j < 16; ++j)
                    status[i][j] = HoleStatus.STATUS_NORMAL;
            ((GameActivity) context).runOnUiThread(
                () -> {((GameActivity) context).showGameOver();}
            );
            return;
        }

        // If player 0 claims the step, player 1 still gets its call in the same step; a claim by
        // either player skips the state transition.
        if (players[0].handleSpecialRequests(context, this)) {
            players[1].handleSpecialRequests(context, this);
            return;
        }

        if (players[1].handleSpecialRequests(context, this)) {
            players[0].handleSpecialRequests(context, this);
            return;
        }

        synchronized (mutexKey) {
            switch (ctxt_state) {
            case STATE_WAIT_USER_PICK_HOLE:
                onWaitUserPickHole();
                break;
            case STATE_USER_PICKS_HOLE:
                onUserPicksHole();
                break;
            case STATE_EMPTY_USER_PICK:
                onEmptyUserPick();
                break;
            case STATE_SOW_PUT_ONE:
                onSowPutOne();
                break;
            case STATE_CAPTURE:
                onCapture();
                break;
            case STATE_CAPTURE_FILL_STOCK:
                onCaptureFillStock();
                break;
            case STATE_WAIT_USER_PICK_DIR:
                onWaitUserPickDir();
                break;
            case STATE_USER_PICKS_DIR:
                onUserPicksDir();
                break;
            case STATE_SOW_END:
                onSowEnd(context);
                break;
            }
        }
    }

    /**
     * Acts only when the side to move takes manual input and the model waits for a hole or a
     * direction. ctxt_state is tested again under mutexKey so it cannot change between the test
     * and the update.
     */
    public void onManualTouch(Context context, GamePainter painter, float x, float y) {
        if (!started || !players[ctxt_side].requireManualChoice()) return;

        if (ctxt_state == STATE_WAIT_USER_PICK_HOLE || ctxt_state == STATE_WAIT_USER_PICK_DIR) {
            synchronized (mutexKey) {
                if (ctxt_state == STATE_WAIT_USER_PICK_HOLE){
                    for (byte i = 0; i < 16; ++i) {
                        // Holes with fewer than two seeds are skipped, matching can_sow. The first
                        // hit wins, and onStep runs at once so the pick takes effect without
                        // waiting for the next step.
                        if (seeds[ctxt_side][i] > 1 && painter.checkHole(ctxt_side, i, x, y)) {
                            players[ctxt_side].setManualHole(i);
                            status[ctxt_side][i] = HoleStatus.STATUS_PICKED;
                            onStep(context);
                            break;
                        }
                    }
                } else if (ctxt_state == STATE_WAIT_USER_PICK_DIR) {
                    byte arrow = painter.checkArrows(ctxt_side, ctxt_from, x, y);
                    // Arrow 1 sets ctxt_ccw true (sow with next) and arrow 0 sets it false (sow
                    // with last); any other value counts as a miss and is ignored.
                    if (arrow == 0 || arrow == 1) {
                        players[ctxt_side].setManualDirection(arrow);
                        ctxt_ccw = (arrow != 0);
                        status[ctxt_side][ctxt_from] = HoleStatus.STATUS_PICKED_DIRECTION;
                        onStep(context);
                    }
                }
            }
        }
    }

    /**
     * A picked hole that cannot sow is dropped and the state stays, so the player is polled again
     * next step. Without a pick, a player that wants hints gets its hinted hole marked, which
     * replaces the previous hint mark.
     */
    private void onWaitUserPickHole() {
        if (players[ctxt_side].isHoleAvailable(this)) {
            byte newFrom = players[ctxt_side].getHole();

            if (can_sow(ctxt_side, newFrom)) {
                // Clears the marks left by the previous pick and hint before the new hole is
                // marked.
                status[ctxt_side][ctxt_from] = HoleStatus.STATUS_NORMAL;
                status[ctxt_side][ctxt_from_hint] = HoleStatus.STATUS_NORMAL;
                ctxt_from = newFrom;
                ctxt_state = STATE_USER_PICKS_HOLE;
                status[ctxt_side][newFrom] = HoleStatus.STATUS_PICKED;
                if(ctxt_cnt < 4) init[ctxt_cnt] = ctxt_from;
            }
        } else {
            if (!players[ctxt_side].requireHint() || !players[ctxt_side].isHintedHoleAvailable(this))
                return;
            byte newFromHint = players[ctxt_side].getHintedHole();
            if (can_sow(ctxt_side, newFromHint)) {
                status[ctxt_side][ctxt_from_hint] = HoleStatus.STATUS_NORMAL;
                ctxt_from_hint = newFromHint;
                status[ctxt_side][ctxt_from_hint] = HoleStatus.STATUS_HINTED;
            }
        }
    }

    /**
     * Same polling pattern as onWaitUserPickHole, applied to the sowing direction of ctxt_from.
     */
    private void onWaitUserPickDir() {
        if (players[ctxt_side].isDirectionAvailable(this)) {
            ctxt_ccw = players[ctxt_side].pullDirection();
            status[ctxt_side][ctxt_from] = HoleStatus.STATUS_PICKED_DIRECTION;
            ctxt_state = STATE_USER_PICKS_DIR;
        } else {
            if (!players[ctxt_side].requireHint() || !players[ctxt_side].isHintedDirectionAvailable(this))
                return;
            ctxt_ccw_hint = players[ctxt_side].pullHintedDirection();
            status[ctxt_side][ctxt_from] = HoleStatus.STATUS_HINTED_DIRECTION;
        }
    }

    /**
     * Seeds already in hand come from a capture and are sown from ctxt_from; with an empty hand,
     * the chosen hole's own seeds are lifted first.
     */
    private void onUserPicksDir() {
        if (ctxt_stock > 0) {
            status[ctxt_side][ctxt_from] = HoleStatus.STATUS_PICKED;
            ctxt_to = ctxt_from;
            ctxt_state = STATE_SOW_PUT_ONE;
        } else {
            ctxt_state = STATE_EMPTY_USER_PICK;
        }
    }

    /**
     * A direction is requested only when sowing this hole's seeds backwards would end in a
     * capture; otherwise the default ctxt_ccw true is kept.
     */
    private void onUserPicksHole() {
        if (can_sow(ctxt_side, ctxt_from)) {
            status[ctxt_side][ctxt_from] = HoleStatus.STATUS_PICKED;
            if (anti_ccw_projection_will_be_capturing(ctxt_side, ctxt_from, seeds[ctxt_side][ctxt_from])) {
                ctxt_state = STATE_WAIT_USER_PICK_DIR;
                status[ctxt_side][ctxt_from] = HoleStatus.STATUS_PICKED_NEED_DIRECTION;
            } else {
                ctxt_state = STATE_EMPTY_USER_PICK;
            }
        }
    }

    /**
     * Lifts every seed of ctxt_from into hand and drops the first one in the same step.
     */
    private void onEmptyUserPick() {
        if (can_sow(ctxt_side, ctxt_from)) {
            ctxt_stock = seeds[ctxt_side][ctxt_from];
            seeds[ctxt_side][ctxt_from] = 0;
            ctxt_to = ctxt_from;
            ctxt_state = STATE_SOW_PUT_ONE;
            onSowPutOne();
        }
    }

    public boolean click() {
        boolean ret = click;
        click = false;
        return ret;
    }

    /**
     * Moves one hole in the current direction, drops one seed there and carries the POINTED mark
     * along; ctxt_to 15 with ctxt_ccw true goes to 0. When the hand empties, the next step ends
     * the sowing.
     */
    private void onSowPutOne() {
        if (ctxt_stock > 0) {
            if (status[ctxt_side][ctxt_to] == HoleStatus.STATUS_POINTED)
                status[ctxt_side][ctxt_to] = HoleStatus.STATUS_NORMAL;
            ctxt_to = ctxt_ccw ? next(ctxt_to) : last(ctxt_to);
            status[ctxt_side][ctxt_to] = HoleStatus.STATUS_POINTED;
            seeds[ctxt_side][ctxt_to] += 1;
            ctxt_stock -= 1;
            click = true;
            if (ctxt_stock == 0) {
                ctxt_state = STATE_SOW_END;
            }
        }
    }

    /**
     * The last seed landed in ctxt_to. If that hole now holds more than one seed, a capture is
     * taken when possible; otherwise its seeds are picked up and sown on, unless the opponent has
     * already lost. Landing in an empty hole, or a lost opponent, ends the turn: the side flips
     * and ctxt_cnt rises.
     */
    private void onSowEnd(final Context context) {
        if (ctxt_stock == 0) {
            ctxt_ccw = true;
            status[ctxt_side][ctxt_from] = HoleStatus.STATUS_NORMAL;
            if (seeds[ctxt_side][ctxt_to] > 1) {
                if (is_capturing(ctxt_side, ctxt_to)) {
                    status[ctxt_side][ctxt_to] = HoleStatus.STATUS_POINTED;
                    ctxt_state = STATE_CAPTURE;
                } else if (!lost(opposite(ctxt_side))) {
                    status[ctxt_side][ctxt_from] = HoleStatus.STATUS_NORMAL;
                    ctxt_from = ctxt_to;
                    status[ctxt_side][ctxt_from] = HoleStatus.STATUS_PICKED;
                    ctxt_state = STATE_USER_PICKS_HOLE;
                    // Runs the USER_PICKS_HOLE step at once, so the relay from the landing hole
                    // starts without an idle step.
                    onStep(context);
                    grab = true;
                } else {
                    status[ctxt_side][ctxt_to] = HoleStatus.STATUS_NORMAL;
                    status[ctxt_side][ctxt_from] = HoleStatus.STATUS_NORMAL;
                    ctxt_side = opposite(ctxt_side);
                    ctxt_ccw = true;
                    ctxt_state = STATE_WAIT_USER_PICK_HOLE;
                    ctxt_cnt += 1;
                }
            } else {
                status[ctxt_side][ctxt_to] = HoleStatus.STATUS_NORMAL;
                status[ctxt_side][ctxt_from] = HoleStatus.STATUS_NORMAL;
                ctxt_side = opposite(ctxt_side);
                ctxt_ccw = true;
                ctxt_state = STATE_WAIT_USER_PICK_HOLE;
                ctxt_cnt += 1;
            }
        }
    }

    /**
     * Marks the two opposite holes as captured; their seeds move only in the next step, in
     * onCaptureFillStock.
     */
    private void onCapture() {
        if (is_capturing(ctxt_side, ctxt_to)) {
            status[ctxt_side][ctxt_to] = HoleStatus.STATUS_NORMAL;
            // target gives 7 - to, and back of that gives 8 + to, so ctxt_to 2 captures opposite
            // holes 5 and 10.
            status[opposite(ctxt_side)][target(ctxt_to)] = HoleStatus.STATUS_CAPTURED;
            status[opposite(ctxt_side)][back(target(ctxt_to))] = HoleStatus.STATUS_CAPTURED;
            ctxt_state = STATE_CAPTURE_FILL_STOCK;
            grab = true;
        }
    }

    public boolean grab() {
        boolean ret = grab;
        grab = false;
        return ret;
    }

    /**
     * Takes the seeds of both captured holes into hand and restarts sowing from ctxt_from, the
     * hole the move began at, not from the capturing hole.
     */
    private void onCaptureFillStock() {
        ctxt_stock = (byte)(seeds[opposite(ctxt_side)][target(ctxt_to)] + seeds[opposite(ctxt_side)][back(target(ctxt_to))]);
        seeds[opposite(ctxt_side)][target(ctxt_to)] = 0;
        seeds[opposite(ctxt_side)][back(target(ctxt_to))] = 0;
        status[opposite(ctxt_side)][target(ctxt_to)] = HoleStatus.STATUS_NORMAL;
        status[opposite(ctxt_side)][back(target(ctxt_to))] = HoleStatus.STATUS_NORMAL;
        status[ctxt_side][ctxt_from] = HoleStatus.STATUS_PICKED;
        // As in onUserPicksHole, a direction is requested only when sowing the captured seeds
        // backwards would capture again.
        if (anti_ccw_projection_will_be_capturing(ctxt_side, ctxt_from, ctxt_stock)) {
            ctxt_state = STATE_WAIT_USER_PICK_DIR;
            status[ctxt_side][ctxt_from] = HoleStatus.STATUS_PICKED_NEED_DIRECTION;
        } else {
            ctxt_to = ctxt_from;
            ctxt_state = STATE_SOW_PUT_ONE;
        }
        grab = true;
    }

    /**
     * Index after pos on the 16-hole ring; 15 wraps to 0.
     */
    public byte next(byte pos) {
        return pos < 15 ? (byte) (pos + 1) : 0;
    }

    /**
     * Index before pos; 0 wraps to 15.
     */
    public byte last(byte pos) {
        return pos > 0 ? (byte) (pos - 1) : 15;
    }

    /**
     * Any side other than 0 maps to 0.
     */
    public byte opposite(byte pos) {
        return pos == 0 ? (byte) 1 : (byte) 0;
    }

    /**
     * Mirrors pos within holes 0 to 7, so 2 gives 5; callers here pass only values below 8.
     */
    public byte target(byte pos) {
        return (byte)(7 - pos);
    }

    /**
     * Mirrors across 16 holes, so 5 gives 10.
     */
    public byte back(byte pos) {
        return (byte)(15 - pos);
    }

    /**
     * A hole needs at least two seeds to start a sowing.
     */
    public boolean can_sow(byte side, byte pos) {
        return seeds[side][pos] > 1;
    }

    /**
     * A capture needs the first four turns finished, more than one seed in a hole among 0 to 7,
     * and seeds in both opposite holes target(pos) and back(target(pos)).
     */
    public boolean is_capturing(byte side, byte pos) {
        return ctxt_cnt > 3 && seeds[side][pos] > 1 && pos < 8 &&
            seeds[opposite(side)][target(pos)] > 0 &&
            seeds[opposite(side)][back(target(pos))] > 0;
    }

    /**
     * Same test as is_capturing but run before sowing, so the landing hole needs only one seed;
     * the last seed dropped there makes it two.
     */
    public boolean will_be_capturing(byte side, byte pos) {
        return ctxt_cnt > 3 && seeds[side][pos] > 0 && pos < 8 &&
            seeds[opposite(side)][target(pos)] > 0 &&
            seeds[opposite(side)][back(target(pos))] > 0;
    }

    /**
     * Only sowing from holes 1, 6, 8 or 15 is checked in the backward direction; from 6 with 3
     * seeds, it projects to hole 3, which is then tested.
     */
    public boolean anti_ccw_projection_will_be_capturing(byte side, byte from, byte stock) {
        return from == 1 || from == 6 || from == 8 || from == 15 ?
                will_be_capturing(side, projection(from, stock, false)) :
                false;
    }

    /**
     * Gives the hole where the last of stock seeds lands, one per hole, modulo 16; adding 64 keeps
     * the backward sum non-negative. From 1 with stock 3 backwards, it gives (1 + 64 - 3) % 16 =
     * 14.
     */
    public byte projection(byte from, byte stock, boolean ccw) {
        return ccw ?
            (byte)((((from % 16) + (stock % 16)) % 16)) :
            (byte)((((from % 16) + 64 - (stock % 16)) % 16));
    }

    // True when the given side has no move left that changes the board.
    public boolean lost(byte side) {
        boolean sows = false;
        int stocksCanSow = 0;
        for (byte i = 0; i < 16; ++i)
            if (seeds[side][i] > 1)
                ++stocksCanSow;
        // With no hole of two or more seeds and nothing in hand, the side cannot move.
        sows = stocksCanSow != 0 || ctxt_stock != 0;
        if (!sows)
            return true;

        // For each sowable hole, a reachable non-empty hole means play can go on, and more than 16
        // seeds reach every hole. i then skips the holes just checked, so hole 3 with 4 seeds
        // moves the scan to hole 8.
        for (byte i = 0; i < 16; ++i) {
            if (seeds[side][i] > 1) {
                if (seeds[side][i] > 16) { return false; }
                // For a two-seed hole followed by a one-seed hole, play goes on if any of the
                // other 14 holes holds seeds; otherwise the answer depends only on the hand being
                // empty.
                if (seeds[side][i] == 2 && seeds[side][(i + 1) % 16] == 1) {
                    for (byte j = (byte)(i + 2); j < i + 16; ++j) {
                        if (seeds[side][j % 16] > 0) return false;
                    }
                    return ctxt_stock == 0;
                } else {
                    for (byte j = 1; j <= seeds[side][i]; ++j) {
                        if (seeds[side][(i + j) % 16] > 0) return false;
                    }
                }
                i += seeds[side][i];
            }
        }

        // Any backward sowing that would capture keeps the side alive; after that, the side has
        // lost only if nothing is in hand.
        for (byte i = 0; i < 16; ++i) {
            if (anti_ccw_projection_will_be_capturing(side, i, seeds[side][i]))
                return false;
        }
        return ctxt_stock == 0;
    }
}
