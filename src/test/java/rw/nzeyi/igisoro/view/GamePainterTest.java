package rw.nzeyi.igisoro.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The board painter with real bitmaps: Android hands a bitmap back as is when scaled to its own size. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GamePainterTest {

    @Test
    public void scalingAgainOrToTheBoardsOwnSizeKeepsBitmapsAndArrows() {
        GamePainter board = new GamePainter(RuntimeEnvironment.getApplication());
        board.loadBitmapsAndScale(64, 36); // the board bitmap's own size
        board.drawGame(new Canvas(Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888)), null);

        GamePainter once = new GamePainter(RuntimeEnvironment.getApplication());
        once.loadBitmapsAndScale(1280, 720);
        GamePainter twice = new GamePainter(RuntimeEnvironment.getApplication());
        twice.loadBitmapsAndScale(1280, 720);
        twice.loadBitmapsAndScale(1280, 720);
        // The middle of the area where the first hole's arrow k is hit, for either painter.
        for (byte k = 0; k < 2; k++) {
            float x = 0, y = 0, n = 0;
            for (int px = 0; px < 1280; px += 4)
                for (int py = 0; py < 720; py += 4)
                    if (once.checkArrows(0, 0, px, py) == k) { x += px; y += py; n++; }
            assertEquals(k, twice.checkArrows(0, 0, x / n, y / n));
        }
    }
}
