package rw.nzeyi.igisoro.view;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BiPredicate;

import rw.nzeyi.igisoro.GameActivity;
import rw.nzeyi.igisoro.model.GameModel;
import rw.nzeyi.igisoro.model.GameState;

/**
 * Test support: GameActivity opened with the extras PlayMode and PlayLevel send, its GameView
 * given a surface whose holder hands out bitmap canvases (Robolectric's gives none), and taps
 * aimed with a painter scaled to the same size as the view's.
 */
public class Screen {
    /** A holder with a canvas: DrawingThread draws into it, scales its painter and steps. */
    public static class Surface extends ShadowSurfaceView.FakeSurfaceHolder {
        final int w, h;
        public volatile int frames;
        public volatile Canvas posted;
        /** Whether a posted frame has highlighted a hole. */
        public volatile boolean highlighted;

        Surface(int w, int h) { this.w = w; this.h = h; }

        @Override public Canvas lockCanvas() {
            frames++;
            return new Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
        }

        @Override public void unlockCanvasAndPost(Canvas canvas) {
            posted = canvas;
            highlighted |= ((ShadowCanvas) Shadow.extract(canvas)).hasDrawnCircle();
        }
    }

    public final GameActivity activity;
    public final GameModel model;
    public final GameView view;
    public final Surface surface;
    private final GamePainter aim;

    public static Intent intent(int mode) {
        return new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
                .putExtra(GameActivity.PARAM_PLAY_MODE, mode);
    }

    /** Opens the game; with loop false the drawing thread is ended once the painter is scaled. */
    public Screen(Intent intent, boolean loop) {
        activity = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        model = activity.getModel();
        view = (GameView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        surface = new Surface(view.getWidth(), view.getHeight());
        ShadowSurfaceView shadow = Shadow.extract(view);
        SurfaceHolder.Callback callback = shadow.getFakeSurfaceHolder().getCallbacks().iterator().next();
        ReflectionHelpers.setField(shadow, "fakeSurfaceHolder", surface);
        callback.surfaceCreated(surface);
        // The first frame's end scales the painter, so a second frame means it is scaled.
        waitFor(() -> surface.frames >= 2);
        if (!loop) view.end();
        aim = new GamePainter(activity);
        aim.loadBitmapsAndScale(surface.w, surface.h);
    }

    public static void waitFor(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /**
     * Sets both rows, the side to move and the number of turns played, at the start of that side's
     * turn: the drawing thread may have stepped the model into a move before it ended.
     */
    public void setBoard(int side, int turns, byte[] side0, byte[] side1) {
        boolean started = model.started;
        model.reset((byte) side);
        model.started = started;
        System.arraycopy(side0, 0, model.seeds[0], 0, 16);
        System.arraycopy(side1, 0, model.seeds[1], 0, 16);
        model.ctxt_cnt = turns;
    }

    /** One side's opening board: 4 seeds in each inner hole. */
    public static final byte[] OPENING = row(0, 4, 1, 4, 2, 4, 3, 4, 4, 4, 5, 4, 6, 4, 7, 4);

    /** A row of 16 holes from hole, seeds pairs. */
    public static byte[] row(int... holeSeeds) {
        byte[] r = new byte[16];
        for (int i = 0; i < holeSeeds.length; i += 2) r[holeSeeds[i]] = (byte) holeSeeds[i + 1];
        return r;
    }

    /** A frame drawn from the model now by a GamePainter of the view's size. */
    public Canvas frame() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(surface.w, surface.h, Bitmap.Config.ARGB_8888));
        aim.drawGame(canvas, model);
        return canvas;
    }

    /** Steps as DrawingThread does until the side to move must choose a hole or a direction. */
    public void play() {
        for (int i = 0; i < 200; i++) {
            byte s = model.ctxt_state;
            if (s == GameState.STATE_WAIT_USER_PICK_HOLE || s == GameState.STATE_WAIT_USER_PICK_DIR) break;
            model.onStep(activity);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A point inside the given hole. */
    public float[] hole(int side, int hole) {
        return find((x, y) -> aim.checkHole((byte) side, (byte) hole, x, y));
    }

    /** A point that hits arrow k (0 or 1) of the given hole, and not the other one. */
    public float[] arrow(int side, int hole, int k) {
        return find((x, y) -> aim.checkArrows(side, hole, x, y) == k);
    }

    public float[] settingsIcon() { return find(aim::checkSettingsIcon); }

    public float[] resetIcon() { return find(aim::checkResetIcon); }

    /** The middle one, in row order, of the view's pixels that hit. */
    private float[] find(BiPredicate<Float, Float> hit) {
        java.util.List<float[]> hits = new java.util.ArrayList<>();
        for (int y = 0; y < surface.h; y++)
            for (int x = 0; x < surface.w; x++)
                if (hit.test((float) x, (float) y)) hits.add(new float[]{x, y});
        if (hits.isEmpty()) throw new AssertionError("nothing to touch");
        return hits.get(hits.size() / 2);
    }

    public void tap(float[] at) {
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0], at[1], 0);
        view.dispatchTouchEvent(down);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0], at[1], 0);
        view.dispatchTouchEvent(up);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
