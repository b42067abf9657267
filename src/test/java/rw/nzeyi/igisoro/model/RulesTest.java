package rw.nzeyi.igisoro.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static rw.nzeyi.igisoro.model.GameState.STATE_EMPTY_USER_PICK;
import static rw.nzeyi.igisoro.model.GameState.STATE_WAIT_USER_PICK_DIR;
import static rw.nzeyi.igisoro.model.GameState.STATE_WAIT_USER_PICK_HOLE;
import static rw.nzeyi.igisoro.view.Screen.OPENING;
import static rw.nzeyi.igisoro.view.Screen.row;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** GameModel's rules, played by two manual players, one step at a time as the drawing loop does. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final GameModel m = new GameModel();

    private void board(int turns, byte[] side0, byte[] side1) {
        m.players[0] = new ManualGamePlayer((byte) 0, false, (byte) 2);
        m.players[1] = new ManualGamePlayer((byte) 1, false, (byte) 2);
        m.reset((byte) 0);
        m.start();
        System.arraycopy(side0, 0, m.seeds[0], 0, 16);
        System.arraycopy(side1, 0, m.seeds[1], 0, 16);
        m.ctxt_cnt = turns;
    }

    /** Side 0 picks the hole; steps run until a hole or a direction is awaited. */
    private void move(int hole) {
        m.players[0].setManualHole((byte) hole);
        steps();
    }

    private void steps() {
        do m.onStep(context);
        while (m.ctxt_state != STATE_WAIT_USER_PICK_HOLE && m.ctxt_state != STATE_WAIT_USER_PICK_DIR);
    }

    @Test
    public void relayLapsGoOnFromOccupiedHolesRoundTheRing() {
        board(0, row(14, 2, 0, 1, 2, 1), OPENING);
        move(14);
        // 15, 0; hole 0 now holds 2: 1, 2; hole 2 now holds 2: 3, 4, empty before, so the turn ends.
        assertArrayEquals(row(15, 1, 1, 1, 3, 1, 4, 1), m.seeds[0]);
        assertEquals(1, m.ctxt_side);
        assertEquals(1, m.ctxt_cnt);
    }

    @Test
    public void capturesFromTheFifthTurnOn() {
        byte[] mine = row(2, 2, 4, 1), theirs = row(0, 2, 1, 1, 3, 2, 12, 3);
        board(3, mine, theirs);
        move(2);
        // Fourth turn: hole 4 ends with 2 and relays on.
        assertArrayEquals(row(3, 1, 5, 1, 6, 1), m.seeds[0]);
        assertArrayEquals(theirs, m.seeds[1]);

        board(4, mine, theirs);
        move(2);
        // Fifth turn: holes 3 and 12, facing hole 4, are taken and their 5 sown on from hole 2.
        assertArrayEquals(row(3, 2, 4, 3, 5, 1, 6, 1, 7, 1), m.seeds[0]);
        assertArrayEquals(row(0, 2, 1, 1), m.seeds[1]);
        assertEquals(1, m.ctxt_side);
    }

    @Test
    public void asksTheDirectionFromHoles1_6_8_15OnlyWhenBackwardCaptures() {
        // Backward, hole 6's 2 seeds end on hole 4 and hole 5's on hole 3, both facing seeds.
        byte[] mine = row(3, 1, 4, 1, 5, 2, 6, 2), theirs = row(0, 2, 1, 1, 3, 1, 4, 1, 11, 1, 12, 1);
        byte[] sixForward = row(3, 1, 4, 1, 5, 2, 7, 1, 8, 1);
        board(4, mine, theirs);
        move(5);
        assertArrayEquals(row(3, 1, 4, 1, 6, 3, 7, 1), m.seeds[0]);
        board(3, mine, theirs);
        move(6);
        assertArrayEquals(sixForward, m.seeds[0]);

        board(4, mine, theirs);
        move(6);
        assertEquals(STATE_WAIT_USER_PICK_DIR, m.ctxt_state);
        m.players[0].setManualDirection((byte) 1);
        steps();
        assertArrayEquals(sixForward, m.seeds[0]);
        assertArrayEquals(theirs, m.seeds[1]);
    }

    @Test
    public void lostWhenNoMoveChangesTheBoard() {
        assertLost(true, 4, row(3, 1, 9, 1));            // no hole of two
        assertLost(true, 4, row(4, 2, 5, 1));            // two then one, and nothing else
        assertLost(false, 4, row(4, 2, 5, 1, 12, 1));
        assertLost(true, 4, row(0, 3));                  // sowing reaches empty holes only
        assertLost(false, 4, row(0, 3, 3, 1));
        assertLost(false, 4, row(5, 1, 8, 3));           // backward from 8 captures on hole 5
        assertLost(true, 3, row(5, 1, 8, 3));
    }

    private void assertLost(boolean lost, int turns, byte[] mine) {
        board(turns, mine, row(0, 2, 1, 1, 2, 1, 13, 1));
        assertEquals(lost, m.lost((byte) 0));
    }
}
