/*
 * Drives GameActivity through the Screen test helper with touches, key presses and dialog clicks,
 * then checks the model's seeds, side to move and state, the saved settings, the sounds, the
 * vibration and the activity started next. The three static helpers all end by draining the main
 * looper, so dialogs, click listeners and posted work have run before any assert. Each test builds
 * its own Screen. The first passes true and waits on frames drawn by the running loop. The others
 * pass false and advance the game with play(). The game-over test builds its intents by pressing
 * the real menu buttons, so they carry the extras those menus set.
 */
package rw.nzeyi.igisoro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rw.nzeyi.igisoro.view.Screen.OPENING;
import static rw.nzeyi.igisoro.view.Screen.row;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import rw.nzeyi.igisoro.model.GameModel;
import rw.nzeyi.igisoro.model.GameState;
import rw.nzeyi.igisoro.model.ManualGamePlayer;
import rw.nzeyi.igisoro.view.Screen;

/** The game screen on one device, driven through GameActivity and its GameView. */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {

    /**
     * Runs everything queued on the main looper, so a dialog opened by a click is showing and its
     * listeners have fired before the caller checks them.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void back(Activity activity) {
        // Sends a whole press, down then up, as a real key gives, then idles so any question
        // dialog the press opens is already showing.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private static void click(Dialog dialog, int id) {
        // performClick runs the listener at once; the idle lets the dismissal or activity start it
        // posts finish too.
        dialog.findViewById(id).performClick();
        idle();
    }

    /** The drawing loop draws the board, steps the model and plays its sounds. */
    @Test
    public void drawingLoopDrawsStepsAndPlaysSounds() {
        // With true, the drawing loop runs on its own, so the test waits on frames instead of
        // stepping the model by hand.
        Screen s = new Screen(Screen.intent(GameActivity.MODE_DOUBLE), true);
        Screen.waitFor(() -> s.surface.frames >= 3);
        // The shadow of the last posted canvas keeps a description of every bitmap drawn on it,
        // which is searched for the board and seed resources.
        ShadowCanvas frame = Shadow.extract(s.surface.posted);
        assertTrue(frame.getDescription().contains("mipmap/board"));
        assertTrue(frame.getDescription().contains("drawable/seed"));
        // In the opening, holes 0 to 7 of each side hold 4 seeds, so 2 sides of 8 filled holes
        // give 16 drawn counts.
        assertEquals(16, frame.getTextHistoryCount());   // a count on every hole with seeds
        // The SoundPool is read from the activity's private clickPlayer field, so the test can ask
        // which raw resources it played.
        ShadowSoundPool sounds = shadowOf((SoundPool) ReflectionHelpers.getField(s.activity, "clickPlayer"));

        // Hole 0 ends on hole 4, which holds seeds, so a relay lap sows its 5 on.
        s.tap(s.hole(0, 0));
        // Waits until side 1 is to move, which means the loop has played side 0's whole turn,
        // relays included.
        Screen.waitFor(() -> s.model.ctxt_side == 1);
        assertTrue(s.surface.highlighted);
        // Traced: hole 0's 4 seeds raise holes 1 to 4 to 5, and hole 4 already held seeds. Its 5
        // seeds are then taken up and sown into holes 5 to 9, so holes 5, 6 and 7 reach 5 and
        // holes 8 and 9 reach 1, while holes 0 and 4 are left empty.
        assertArrayEquals(row(1, 5, 2, 5, 3, 5, 5, 5, 6, 5, 7, 5, 8, 1, 9, 1), s.model.seeds[0]);
        assertTrue(sounds.wasResourcePlayed(R.raw.click));
        assertTrue(sounds.wasResourcePlayed(R.raw.grab));

        s.model.soundOn = false;
        // Clearing the record leaves only side 1's move to be checked against the sound switch.
        sounds.clearPlayed();
        s.tap(s.hole(1, 7));
        Screen.waitFor(() -> s.model.ctxt_side == 0);
        assertFalse(sounds.wasResourcePlayed(R.raw.click) || sounds.wasResourcePlayed(R.raw.grab));
        s.view.end();
    }

    /** Two players on one device, each moving on its turn by touching holes and arrows. */
    @Test
    public void twoPlayersMoveByTouch() {
        Screen s = new Screen(Screen.intent(GameActivity.MODE_DOUBLE), false);
        GameModel m = s.model;
        // Both taps are ignored, so the play that follows must leave both rows exactly at the
        // opening.
        s.tap(s.hole(1, 7));   // not side 1's turn
        s.tap(s.hole(0, 8));   // empty
        s.play();
        assertArrayEquals(OPENING, m.seeds[0]);
        assertArrayEquals(OPENING, m.seeds[1]);

        // Hole 7's 4 seeds fall into the empty holes 8 to 11. The last lands in empty hole 11, so
        // the turn ends and passes to side 1.
        s.tap(s.hole(0, 7));
        s.play();
        assertArrayEquals(row(0, 4, 1, 4, 2, 4, 3, 4, 4, 4, 5, 4, 6, 4, 8, 1, 9, 1, 10, 1, 11, 1), m.seeds[0]);
        assertEquals(1, m.ctxt_side);
        // Side 1 makes the same move from its own hole 7, so both rows end up the same and the
        // turn returns to side 0.
        s.tap(s.hole(1, 7));
        s.play();
        assertArrayEquals(m.seeds[0], m.seeds[1]);
        assertEquals(0, m.ctxt_side);

        // Backward from hole 8 ends on hole 5, facing the seeds of side 1's holes 2 and 13.
        s.setBoard(0, 4, row(5, 1, 8, 3), row(0, 2, 1, 1, 2, 1, 13, 1));
        s.tap(s.hole(0, 8));
        s.play();
        // Hole 8 can be sown either way, so the model stops and asks. The two painted paths are
        // the two direction arrows.
        assertEquals(GameState.STATE_WAIT_USER_PICK_DIR, m.ctxt_state);
        assertEquals(2, ((ShadowCanvas) Shadow.extract(s.frame())).getPathPaintHistoryCount());
        // Answers with the arrow at index 0, the backward one named in the comment above.
        s.tap(s.arrow(0, 8, 0));
        s.play();
        // 7, 6, 5 backward, then the 2 captured seeds forward from hole 8.
        assertArrayEquals(row(5, 2, 6, 1, 7, 1, 9, 1, 10, 1), m.seeds[0]);
        // Side 1 keeps only holes 0 and 1; the 2 seeds taken from holes 2 and 13 now lie in side
        // 0's holes 9 and 10.
        assertArrayEquals(row(0, 2, 1, 1), m.seeds[1]);
        assertEquals(1, m.ctxt_side);
    }

    /** The settings icon's dialog sets and saves the speed and turns sound off and on. */
    @Test
    public void settingsDialogChangesAndKeepsSpeedAndSound() {
        Screen s = new Screen(Screen.intent(GameActivity.MODE_DOUBLE), false);
        // The settings icon opens the dialog through a listener, so the latest dialog the shadow
        // records is the settings one.
        s.tap(s.settingsIcon());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        SeekBar bar = dialog.findViewById(R.id.speedControl);
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        // Drags the bar from its middle to its right end. The model takes the new step period of
        // 80 as soon as the bar moves.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, bar.getWidth(), y, 0));
        assertEquals(80, s.model.stepPeriod);
        // Not saved before the drag ends.
        assertEquals(80, Robolectric.buildActivity(GameActivity.class, Screen.intent(GameActivity.MODE_DOUBLE)).setup().get().getModel().progress);
        // Only the release stores the position. The activity built before it still read the old
        // progress, while the one built after it reads 100.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, bar.getWidth(), y, 0));
        idle();

        SwitchCompat sound = dialog.findViewById(R.id.soundSwitch);
        // Two clicks turn the sound off and then back on, so both changes of the switch reach the
        // model.
        sound.performClick();
        assertFalse(s.model.soundOn);
        sound.performClick();
        assertTrue(s.model.soundOn);
        click(dialog, R.id.okBtn);
        assertFalse(dialog.isShowing());

        // A fresh activity reads the saved values, which shows they outlive the activity that set
        // them.
        GameModel next = Robolectric.buildActivity(GameActivity.class, Screen.intent(GameActivity.MODE_DOUBLE)).setup().get().getModel();
        assertEquals(100, next.progress);
        assertEquals(80, next.stepPeriod);
    }

    /** The reset icon asks first while the game goes on, and each new game alternates sides. */
    @Test
    public void resetRestartsWithTheOtherSide() {
        Screen s = new Screen(Screen.intent(GameActivity.MODE_DOUBLE), false);
        GameModel m = s.model;
        s.tap(s.hole(0, 7));
        s.play();
        // After one move, hole 8 holds 1 seed. Answering no to the reset question must leave it
        // there.
        s.tap(s.resetIcon());
        click(ShadowDialog.getLatestDialog(), R.id.noBtn);
        assertEquals(1, m.seeds[0][8]);

        s.tap(s.resetIcon());
        Dialog asked = ShadowDialog.getLatestDialog();
        click(asked, R.id.yesBtn);
        assertArrayEquals(OPENING, m.seeds[0]);
        // The new game starts with side 1, the side that did not open the game before.
        assertEquals(1, m.ctxt_side);
        assertTrue(m.started);

        // Over: no question.
        s.setBoard(1, 9, row(0, 2, 1, 1, 5, 3), row(3, 1));
        // With the game already over, reset needs no answer. No new dialog appears, the board is
        // reset at once and the start goes back to side 0.
        s.tap(s.resetIcon());
        assertSame(asked, ShadowDialog.getLatestDialog());
        assertArrayEquals(OPENING, m.seeds[1]);
        assertEquals(0, m.ctxt_side);
    }

    /** Back asks before leaving; yes tells both players and returns to the mode menu. */
    @Test
    public void exitAsksThenReturnsToMenuButClosesAtOnceWhenOver() {
        Screen s = new Screen(Screen.intent(GameActivity.MODE_DOUBLE), false);
        int[] exits = new int[2];
        for (int i = 0; i < 2; i++) {
            final int side = i;
            // Both players are replaced by ManualGamePlayer subclasses that only count onGameExit,
            // so the test can check that each side is told once.
            s.model.players[i] = new ManualGamePlayer((byte) i, false, (byte) 2) {
                @Override public void onGameExit() { exits[side]++; }
            };
        }
        back(s.activity);
        // Answering no keeps the activity running. Only the second press, answered yes, leaves it.
        click(ShadowDialog.getLatestDialog(), R.id.noBtn);
        assertFalse(s.activity.isFinishing());
        back(s.activity);
        click(ShadowDialog.getLatestDialog(), R.id.yesBtn);
        assertArrayEquals(new int[]{1, 1}, exits);
        Intent menu = shadowOf(s.activity).getNextStartedActivity();
        assertEquals(PlayMode.class.getName(), menu.getComponent().getClassName());
        // The mode menu is started with FLAG_ACTIVITY_NO_HISTORY set, as the assertion requires.
        assertTrue((menu.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
        assertTrue(s.activity.isFinishing());

        Screen over = new Screen(Screen.intent(GameActivity.MODE_DOUBLE), false);
        over.setBoard(0, 9, row(0, 2, 1, 1, 5, 3), row(3, 1));
        // The last dialog is kept so that assertSame can prove the back key opened none when the
        // game is over.
        Dialog last = ShadowDialog.getLatestDialog();
        back(over.activity);
        assertTrue(over.activity.isFinishing());
        assertSame(last, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(over.activity).getNextStartedActivity());
    }

    /** Game over shows the win layout only when the computer lost, vibrates, then an ad. */
    @Test
    public void gameOverShowsWinOrPlainThenVibratesAndShowsAnAd() {
        // The single-player intent comes from the level menu's advanced button, and the two-player
        // one from the mode menu's double button.
        PlayLevel levels = Robolectric.buildActivity(PlayLevel.class).setup().get();
        levels.findViewById(R.id.advancedBtn).performClick();
        Intent single = shadowOf(levels).getNextStartedActivity();
        PlayMode modes = Robolectric.buildActivity(PlayMode.class).setup().get();
        modes.findViewById(R.id.doubleBtn).performClick();
        Intent two = shadowOf(modes).getNextStartedActivity();

        // Each case gives an intent, a flag saying whether side 0 keeps the seeds (1) or side 1
        // does (0), and the text expected on the OK button. Only the single-player game where side
        // 1, the computer, is left empty shows the win text.
        Object[][] cases = {{single, 1, "You won!"}, {single, 0, "Game over"}, {two, 1, "Game over"}};
        for (Object[] c : cases) {
            Screen s = new Screen((Intent) c[0], false);
            byte[] some = row(0, 2, 1, 1, 5, 3), none = row(3, 1);
            if ((int) c[1] == 1) s.setBoard(0, 9, some, none); else s.setBoard(0, 9, none, some);
            // Clears the log and the vibrator record, so each case sees only its own game over.
            ShadowLog.clear();
            ShadowVibrator.reset();
            // One step on a board where one side is empty is enough to end the game and open the
            // dialog.
            s.model.onStep(s.activity);
            idle();
            Dialog over = ShadowDialog.getLatestDialog();
            assertEquals(c[2], ((TextView) over.findViewById(R.id.okBtn)).getText().toString());
            assertFalse(s.model.started);
            Vibrator vibrator = (Vibrator) s.activity.getSystemService(Context.VIBRATOR_SERVICE);
            assertTrue(shadowOf(vibrator).isVibrating());
            assertEquals(1000, shadowOf(vibrator).getMilliseconds());
            click(over, R.id.okBtn);
            assertFalse(over.isShowing());
            // Looks for a log line with tag TAG containing "shown", written once the OK button has
            // closed the dialog.
            assertTrue(ShadowLog.getLogsForTag("TAG").stream().anyMatch(l -> l.msg.contains("shown")));
        }
    }
}
