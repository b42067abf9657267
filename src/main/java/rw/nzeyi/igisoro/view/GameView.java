/*
 * Hosts the game surface, ties the drawing thread's life to the surface callbacks and forwards
 * touch presses. Creating the surface makes a painter and starts a new drawing thread. A surface
 * change builds a fresh painter and hands it to the running thread, and destroying the surface
 * stops the thread and waits for it. On a press, the model handles the touch first, then the
 * painter's settings and reset icons are hit-tested, and matching dialogs open on the hosting
 * Game.
 */
package rw.nzeyi.igisoro.view;

import android.content.Context;
import android.media.SoundPool;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import rw.nzeyi.igisoro.model.Game;
import rw.nzeyi.igisoro.model.GameModel;

public class GameView extends SurfaceView implements SurfaceHolder.Callback {

    private DrawingThread _displayThread;
    Context _context;
    SurfaceHolder _surfaceHolder;
    private GamePainter painter;
    private final GameModel model;
    private final SoundPool clickPlayer;
    private final int clickSound, grabSound;

    public GameView(Context context, GameModel model, SoundPool player, int click, int grab) {
        super(context);
        _context = context;
        this.model = model;
        setFocusable(true);
        _surfaceHolder = getHolder();
        _surfaceHolder.addCallback(this);
        clickPlayer = player;
        clickSound = click;
        grabSound = grab;
        setFocusable(true);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                performClick();
                // check for user interface events
                model.onManualTouch(getContext(), painter, event.getX(), event.getY());
                if (painter.checkSettingsIcon(event.getX(), event.getY())) {
                    // The dialogs are opened only when the view sits inside a Game; any other
                    // context ignores icon hits.
                    if (_context instanceof Game) {
                        Game game = (Game) _context;
                        game.showSettingsDialog();
                    }
                }
                if (painter.checkResetIcon(event.getX(), event.getY())) {
                    if (_context instanceof Game) {
                        Game game = (Game) _context;
                        game.showResetDialog();
                    }
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        painter = new GamePainter(_context);
        // The thread is given the new painter, and on its next posted frame it calls
        // loadBitmapsAndScale whenever that painter is not yet scaled.
        if (_displayThread != null)
            _displayThread.setGamePainter(painter);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        end();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        painter = new GamePainter(_context);
        _displayThread = new DrawingThread(getContext(), getHolder(), painter, model, clickPlayer, clickSound, grabSound);
        _displayThread.start();
    }

    public void end() {
        if (_displayThread != null) {
            Log.e("igisoro", "@GameView: attempt to destroy surface.");
            boolean retry = true;
            _displayThread.setRunning(false);
            // The join is retried after each interruption, so end() returns only once run() has
            // left its loop, which it does at its next isRunning check.
            while (retry) {
                try {
                    _displayThread.join();
                    retry = false;
                } catch (InterruptedException ignored) {
                }
            }
            // Cleared so that a repeated end() call does nothing.
            _displayThread = null;
            Log.e("igisoro", "@GameView: surface completely destroyed.");
        }
    }
}
