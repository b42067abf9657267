package rw.nzeyi.igisoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rw.nzeyi.igisoro.model.GameModel;
import rw.nzeyi.igisoro.model.GameState;
import rw.nzeyi.igisoro.model.HoleStatus;
import rw.nzeyi.igisoro.view.Screen;

/**
 * The computer player (decideAuto in libigisoro) driven through GameActivity as the menus open it.
 * The model is stepped by hand, as DrawingThread does, since Robolectric's surface gives no canvas.
 */
@RunWith(RobolectricTestRunner.class)
public class ComputerPlayerTest {
    private GameActivity activity;
    private GameModel model;

    private void open(Intent intent) {
        activity = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        model = activity.getModel();
    }

    private void setBoard(int side, int cnt, int[] side0, int[] side1) {
        for (int i = 0; i < 16; i++) {
            model.seeds[0][i] = (byte) side0[i];
            model.seeds[1][i] = (byte) side1[i];
        }
        model.ctxt_side = (byte) side;
        model.ctxt_cnt = cnt;
    }

    /** Steps until the side to move changes; fails if the turn never ends. */
    private void playTurn() {
        int side = model.ctxt_side;
        for (int i = 0; i < 10000 && model.ctxt_side == side; i++) model.onStep(activity);
        assertNotEquals("turn did not end", side, model.ctxt_side);
    }

    private int seedsOf(int side) {
        int n = 0;
        for (byte s : model.seeds[side]) n += s;
        return n;
    }

    private static final int[] START = {4, 4, 4, 4, 4, 4, 4, 4, 0, 0, 0, 0, 0, 0, 0, 0};
    // Hole 0 cannot be sown, so a hole 0 answer would never be played.
    private static final int[] NO_HOLE_0 = {0, 4, 4, 4, 4, 4, 4, 4, 4, 0, 0, 0, 0, 0, 0, 0};
    // Eight turns in, side 1 to move: hole 5 sown backward relays without end.
    private static final int[] ENDLESS_0 = {4, 4, 0, 5, 5, 5, 1, 1, 2, 2, 0, 0, 2, 1, 0, 0};
    private static final int[] ENDLESS_1 = {4, 4, 4, 4, 4, 4, 0, 1, 0, 1, 0, 1, 0, 2, 2, 1};

    @Test
    public void singlePlayerComputerMovesAtEveryLevel() {
        for (byte level = 0; level <= 2; level++) {
            open(Screen.intent(GameActivity.MODE_SINGLE).putExtra("PLAY_LEVEL", level));
            setBoard(1, 0, START, NO_HOLE_0);
            model.onStep(activity);
            assertEquals("level " + level, GameState.STATE_USER_PICKS_HOLE, model.ctxt_state);
            assertTrue(NO_HOLE_0[model.ctxt_from] > 1);
            playTurn();
            assertEquals(1, model.ctxt_cnt);
            // A move that never ends is not chosen; the beginner's random pick is tried many times.
            for (int i = 0; i < (level == 0 ? 50 : 1); i++) {
                setBoard(1, 8, ENDLESS_0, ENDLESS_1);
                playTurn();
                assertEquals(0, model.ctxt_side);
            }
        }
    }

    @Test
    public void spectacleGameReachesGameOver() {
        open(Screen.intent(GameActivity.MODE_SPECTACLE).putExtra("PLAY_ASSISTED", true));
        for (int i = 0; i < 200000 && model.started; i++) model.onStep(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("game still running", model.started);
        assertTrue(model.lost((byte) 0) || model.lost((byte) 1));
    }

    @Test
    public void assistedPlayHintsALegalHole() {
        open(Screen.intent(GameActivity.MODE_DOUBLE).putExtra("PLAY_ASSISTED", true));
        setBoard(0, 0, NO_HOLE_0, START);
        model.onStep(activity);
        assertEquals(GameState.STATE_WAIT_USER_PICK_HOLE, model.ctxt_state);
        int hinted = -1;
        for (int i = 0; i < 16; i++)
            if (model.status[0][i] == HoleStatus.STATUS_HINTED) hinted = i;
        assertTrue("no hint", hinted >= 0);
        assertTrue(NO_HOLE_0[hinted] > 1);
    }

    @Test
    public void captureIsPreferredAndAdvancedWeighsTheReply() {
        // The computer (side 1) can sow hole 2, 7 or 14. Hole 7 takes nothing. Hole 14 ends in hole
        // 2 and takes side 0's holes 5 and 10 (4 seeds), but then side 0's hole 1 takes 3 back.
        // Hole 2 ends in hole 4 and takes holes 3 and 12 (3 seeds), and side 0 has no capture left.
        int[] side0 = {2, 2, 0, 2, 0, 2, 0, 0, 0, 0, 2, 0, 1, 0, 0, 0};
        int[] side1 = {0, 0, 2, 0, 1, 0, 0, 2, 0, 0, 0, 1, 0, 0, 4, 0};
        byte[] levels = {1, 2};
        int[] holes = {14, 2};
        for (int k = 0; k < 2; k++) {
            open(Screen.intent(GameActivity.MODE_SINGLE).putExtra("PLAY_LEVEL", levels[k]));
            setBoard(1, 4, side0, side1);
            model.onStep(activity);
            assertEquals("level " + levels[k], holes[k], model.ctxt_from);
        }
    }

    @Test
    public void directionBitsAnswerTheQuestionsInOrder() {
        // Best turn for side 1: hole 6 is asked (backward would capture from hole 4) and goes ccw
        // to hole 8; the relay from hole 8 is asked again and goes backward to hole 5, taking side
        // 0's holes 2 and 13 (5 seeds). Any other answers, or order, take fewer.
        int[] side0 = {0, 0, 1, 1, 0, 2, 0, 0, 0, 0, 0, 0, 2, 4, 0, 0};
        int[] side1 = {1, 0, 1, 0, 1, 2, 2, 0, 2, 0, 0, 0, 0, 0, 0, 0};
        open(Screen.intent(GameActivity.MODE_SINGLE).putExtra("PLAY_LEVEL", (byte) 1));
        setBoard(1, 4, side0, side1);
        playTurn();
        assertEquals(9 + 5, seedsOf(1));
        assertEquals(0, model.seeds[0][2] + model.seeds[0][13]);
    }
}
