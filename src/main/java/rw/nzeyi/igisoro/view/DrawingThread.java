/*
 * Runs the game surface's render loop on its own thread. Each pass locks the canvas, paces frames
 * to about 20 per second, advances the model once its step period has passed, draws the model and
 * may play one sound. After the first frame is posted, the painter's bitmaps are scaled to that
 * canvas size, and model steps wait until that scaling has happened. The loop ends once
 * setRunning(false) is called.
 */
package rw.nzeyi.igisoro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.media.SoundPool;
import android.view.SurfaceHolder;

import rw.nzeyi.igisoro.model.GameModel;

// thread running the drawing loop of the game surface
public class DrawingThread extends Thread {

    private GamePainter gamePainter;
    private final SurfaceHolder surfaceHolder;
    private long previousTime, previousModelTime;
    /**
     * Volatile so that a setRunning(false) call from another thread is seen by the loop on its
     * next check.
     */
    private volatile boolean isRunning;
    private final Context context;
    private final GameModel model;
    private final SoundPool clickPlayer;
    private final int clickSound, grabSound;


    public DrawingThread(Context context, SurfaceHolder holder, GamePainter painter, GameModel model, SoundPool clickPlayer, int clickSound, int grabSound) {
        this.context = context;
        surfaceHolder = holder;
        gamePainter = painter;
        previousTime = System.currentTimeMillis();
        previousModelTime = System.currentTimeMillis();
        this.model = model;
        isRunning = true;
        this.clickPlayer = clickPlayer;
        this.clickSound = clickSound;
        this.grabSound = grabSound;
    }

    public void setGamePainter(GamePainter painter) {
        gamePainter = painter;
    }

    public void setRunning(boolean state) {
        isRunning = state;
    }

    public boolean isRunning() {
        return isRunning;
    }

    @Override
    public void run() {

        while (isRunning) {

            long currentTime = System.currentTimeMillis();
            // The frame budget is 1000/20 = 50 ms, minus the time since the last post; for
            // example, 30 ms elapsed leaves a 20 ms sleep, and 60 ms elapsed gives -10, which
            // skips sleeping.
            long sleepTime = (long) (1000.0f / 20 - (currentTime - previousTime));

            Canvas canvas = null;
            int w = 0, h = 0;
            try {
                synchronized (surfaceHolder) {
                    canvas = surfaceHolder.lockCanvas();
                    if (canvas == null) {  //Surface is not available
                        // No canvas was locked, so the finally block skips unlocking; the 1 ms
                        // pause keeps the retry loop from spinning.
                        sleep(1);
                        continue;
                    }
                    if (sleepTime > 0)
                        sleep(sleepTime);
                    w = canvas.getWidth();
                    h = canvas.getHeight();
                    //advance the model once per step period, only after the bitmaps are scaled
                    if ((currentTime - previousModelTime) >= model.stepPeriod && gamePainter.scaled) {
                        model.onStep(context);
                        previousModelTime = currentTime;
                    }
                    // Drawing and the click/grab checks share the model's mutex key, so they do
                    // not interleave with other code that holds it.
                    synchronized (model.mutexKey) {
                        gamePainter.drawGame(canvas, model);
                        if (model.soundOn && clickPlayer != null) {
                            // A click is checked before a grab, so at most one sound plays per
                            // frame.
                            if (model.click()) {
                                clickPlayer.play(clickSound, 1, 1, 1, 0, 1);
                            } else if (model.grab()) {
                                clickPlayer.play(grabSound, 1, 1, 1, 0, 1);
                            }
                        }
                    }
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }  finally {
                if (canvas != null) {
                    surfaceHolder.unlockCanvasAndPost(canvas);
                    // Frame pacing is measured from the moment the frame is posted, not from when
                    // it was locked.
                    previousTime = System.currentTimeMillis();
                    // The size comes from this frame's canvas; if an exception hit before it was
                    // read, w and h stay 0.
                    if(!gamePainter.scaled) gamePainter.loadBitmapsAndScale(w, h);
                }
            }

        }

    }


}
