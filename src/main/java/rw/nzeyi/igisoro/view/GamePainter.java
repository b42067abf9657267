/*
 * Draws a two-sided board of sixteen holes per side on an Android Canvas and answers touch hit
 * tests for its holes, direction arrows and two icons. loadBitmapsAndScale must run once a view
 * size is known. It fits the board bitmap into the view, derives hole centres, radii and seed
 * sizes from a 2560 by 1440 reference layout, precomputes seed layouts, sizes the shared arrow
 * polygons and sets scaled. Until scaled is set, drawGame paints at most the background. After
 * that it reads a GameModel's seed counts, hole statuses and ctxt_* fields to tint holes, place
 * seeds, label counts and draw arrows, and the check methods test touches against the same centres
 * and radius.
 */
package rw.nzeyi.igisoro.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;

import rw.nzeyi.igisoro.R;
import rw.nzeyi.igisoro.model.GameModel;
import rw.nzeyi.igisoro.model.HoleStatus;

/**
 * All layout state is held in mutable fields that loadBitmapsAndScale rewrites in place; drawing
 * and hit tests both read them, so they agree only after the same scaling call.
 */
public class GamePainter {
    // Reference design resolution used for adaptive scaling.
    private static final float ref_board_width = 2560.0f;
    private static final float ref_board_height = 1440.0f;
    private static final float ref_large_seed_radius = 20.0f;
    private static final float ref_small_seed_radius = 14.0f;
    /**
     * Hole radius at reference size; scaled by adaptiveScale, it also sets the arrow offset, the
     * icon sizes and every circular hit test.
     */
    private static final float ref_hole_radius = 124.0f;
    /**
     * Horizontal offsets of the eight hole columns from the board centre at reference size,
     * indexed by the column id from HOLE_X_ID.
     */
    private static final float[] ref_hole_x_offsets = new float[]{-918.0f, -655.0f,
            -392.0f, -130.0f, 132.0f, 395.0f, 658.0f, 919.0f};
    /**
     * Vertical offsets of the four hole rows: rows 0 and 1 lie above the centre, rows 2 and 3
     * below.
     */
    private static final float[] ref_hole_y_offsets = new float[]{-447.0f, -185.0f, 183.0f, 445.0f};
    /**
     * Maps [side][hole] to a column id. Side 0's holes 0 to 7 run right to left (columns 7 to 0)
     * and holes 8 to 15 run back left to right, so consecutive holes walk a closed loop. Side 1
     * follows the mirrored loop, starting at column 0.
     */
    private final byte[][] HOLE_X_ID = new byte[][]{
            {7, 6, 5, 4, 3, 2, 1, 0, 0, 1, 2, 3, 4, 5, 6, 7},
            {0, 1, 2, 3, 4, 5, 6, 7, 7, 6, 5, 4, 3, 2, 1, 0}
    };
    /**
     * Maps [side][hole] to a row id: side 0 uses the two rows below centre (holes 0 to 7 in row 2,
     * 8 to 15 in row 3), and side 1 the two above (row 1, then row 0).
     */
    private final byte[][] HOLE_Y_ID = new byte[][]{
            {2, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3},
            {1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0}
    };
    private final Paint defaultPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pickedHolePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint stockPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint capturedHolePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointedHolePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint hintedHolePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tourPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint circlePaint = new Paint();
    private final Paint pickedArrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint needPickArrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint hintedArrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Context _context;
    /**
     * A single path that every paintArrow call resets and refills just before drawing it.
     */
    private final Path arrowPath = new Path();
    /**
     * Unit arrow outline pointing toward +y, which is down on screen: tip at (0,1), notch at
     * (0,-0.25). The fifth vertex repeats the first, which is why the polygons are given 4 sides.
     */
    private final float[] baseArrowX = new float[]{0, 0.75f, 0, -0.75f, 0};
    private final float[] baseArrowY = new float[]{-0.25f, -0.75f, 1f, -0.75f, -0.25f};
    /**
     * Each Polygon copies the base arrays, so rotating or scaling one arrow leaves the others
     * alone; downArrow keeps the base orientation.
     */
    private final Polygon upArrow = new Polygon(baseArrowX, baseArrowY, 4);
    private final Polygon downArrow = new Polygon(baseArrowX, baseArrowY, 4);
    private final Polygon leftArrow = new Polygon(baseArrowX, baseArrowY, 4);
    private final Polygon rightArrow = new Polygon(baseArrowX, baseArrowY, 4);
    /**
     * arrows[side][hole][1] points from the hole toward hole+1 and [0] toward hole-1, wrapping
     * between 15 and 0. All 64 slots reference the four polygons above, so changing one polygon
     * changes every slot that uses it.
     */
    private final Polygon[][][] arrows = new Polygon[2][16][2];
    /**
     * Current column centres in view pixels. The constructor values equal the reference centre
     * 1280 plus ref_hole_x_offsets, and loadBitmapsAndScale replaces them.
     */
    private final float[] holeX;
    private final float[] holeY;
    /**
     * Seed layouts keyed by seed count from 0 to 64, each a list of offsets from the hole centre
     * in pixels, rebuilt on every scale.
     */
    private final Map<Integer, List<Point>> defaultSmallSeedPositions;
    private final Map<Integer, List<Point>> defaultLargeSeedPositions;
    /**
     * Set at the end of a successful loadBitmapsAndScale; drawGame draws the board and holes only
     * while it is true.
     */
    public boolean scaled;
    /**
     * Defaults that hit tests and label offsets use before the first scaling.
     */
    private float holeRadius = 120;
    private float largeSeedRadius = 17;
    private float smallSeedRadius;
    /**
     * Replaced by its own scaled copy on each scale, so a later scale starts from the previous
     * result rather than from the resource.
     */
    private Bitmap board;
    private Bitmap background;
    private Bitmap largeSeed;
    private Bitmap largeStockSeed;
    private Bitmap smallSeed;
    private Bitmap smallStockSeed;
    private Bitmap settingsIcon;
    private Bitmap resetIcon;
    private RectF board_rect;
    private RectF background_rect;
    private RectF settings_rect;
    private RectF reset_icon_rect;
    /**
     * Centre of the reset icon, shared by the drawing rect and the circular hit test.
     */
    private float reset_icon_x;
    private float reset_icon_y;
    /**
     * Offsets of the count label from the hole centre: a third of a radius up and to the left.
     */
    private float txtAddX;
    private float txtAddY;
    /**
     * Scale and offset last applied to the arrow polygons. Zero means none has been applied, which
     * tells loadBitmapsAndScale to skip the undo step.
     */
    private float arrowScale = 0;
    private float arrowOffset = 0;

    /**
     * Decodes only the board bitmap; the background and all scaled bitmaps wait for
     * loadBitmapsAndScale or drawGame.
     */
    GamePainter(Context context) {
        this.holeX = new float[]{362f, 625f, 888f, 1150f,
                1412f, 1675f, 1938f, 2199f};

        this.holeY = new float[]{397, 659, 1027, 1289};
        this.background = null;
        this.scaled = false;
        this.defaultSmallSeedPositions = new HashMap<>();
        this.defaultLargeSeedPositions = new HashMap<>();
        // With the default radius of 120, the label sits 40 pixels left of and above the hole
        // centre until scaling.
        this.txtAddX = -holeRadius / 3;
        this.txtAddY = -holeRadius / 3;
        // initDefault reads no context, so running it before the _context assignment makes no
        // difference.
        initDefault();

        _context = context;
        this.board = BitmapFactory.decodeResource(context.getResources(), R.mipmap.board);
    }

    /**
     * Sets paint colours and alpha and builds the direction table. rotate turns the shared
     * polygons in place, so this must run only once per instance.
     */
    private void initDefault() {
        // Hole tints use alpha 34 of 255, about 13 percent, so the board stays visible through
        // them.
        pickedHolePaint.setARGB(34, 255, 136, 136);
        pickedHolePaint.setAntiAlias(true);
        pickedHolePaint.setStyle(Paint.Style.FILL);

        stockPaint.setARGB(34, 255, 255, 255);
        stockPaint.setAntiAlias(true);
        stockPaint.setStyle(Paint.Style.FILL);

        capturedHolePaint.setARGB(34, 255, 136, 136);
        capturedHolePaint.setAntiAlias(true);
        capturedHolePaint.setStyle(Paint.Style.FILL);

        hintedHolePaint.setARGB(68, 136, 136, 255);
        hintedHolePaint.setAntiAlias(true);
        hintedHolePaint.setStyle(Paint.Style.FILL);

        pointedHolePaint.setARGB(17, 136, 255, 136);
        pointedHolePaint.setAntiAlias(true);
        pointedHolePaint.setStyle(Paint.Style.FILL);

        tourPaint.setTextAlign(Paint.Align.RIGHT);
        tourPaint.setColor(Color.WHITE);
        tourPaint.setStyle(Paint.Style.FILL);
        tourPaint.setFakeBoldText(true);
        // setColor(WHITE) sets alpha to 255, so the half alpha has to be applied after it.
        tourPaint.setAlpha(128);

        circlePaint.setARGB(255, 255, 255, 68);
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeJoin(Paint.Join.ROUND);

        needPickArrowPaint.setARGB(153, 255, 255, 255);
        needPickArrowPaint.setAntiAlias(true);
        needPickArrowPaint.setStyle(Paint.Style.FILL);

        pickedArrowPaint.setARGB(153, 21, 213, 21);
        pickedArrowPaint.setAntiAlias(true);
        pickedArrowPaint.setStyle(Paint.Style.FILL);

        hintedArrowPaint.setARGB(153, 21, 165, 213);
        hintedArrowPaint.setAntiAlias(true);
        hintedArrowPaint.setStyle(Paint.Style.FILL);

        // Rotation keeps the tip in the intended direction: PI turns (0,1) to (0,-1), which is up;
        // PI/2 gives (-1,0), left; -PI/2 gives (1,0), right.
        upArrow.rotate(Math.PI);
        leftArrow.rotate(Math.PI / 2);
        rightArrow.rotate(-Math.PI / 2);

        // Walks each side's loop of holes. The branches at holes 0, 7, 8 and 15 are the corners
        // where the next or previous hole sits in the other row rather than beside it.
        for (byte i = 0; i < 2; i++) {
            for (byte j = 0; j < 16; j++) {
                if (j == 0) {
                    // Side 0 hole 0 is the right end of row 2: hole 1 is to its left and hole 15
                    // is directly below it in row 3.
                    this.arrows[i][j][1] = i == 0 ? this.leftArrow : this.rightArrow;
                    this.arrows[i][j][0] = i == 0 ? this.downArrow : this.upArrow;
                } else if (j < 7) {
                    this.arrows[i][j][1] = i == 0 ? this.leftArrow : this.rightArrow;
                    this.arrows[i][j][0] = i == 0 ? this.rightArrow : this.leftArrow;
                } else if (j == 7) {
                    this.arrows[i][j][1] = i == 0 ? this.downArrow : this.upArrow;
                    this.arrows[i][j][0] = i == 0 ? this.rightArrow : this.leftArrow;
                } else if (j == 8) {
                    this.arrows[i][j][1] = i == 0 ? this.rightArrow : this.leftArrow;
                    this.arrows[i][j][0] = i == 0 ? this.upArrow : this.downArrow;
                } else if (j < 15) {
                    this.arrows[i][j][1] = i == 0 ? this.rightArrow : this.leftArrow;
                    this.arrows[i][j][0] = i == 0 ? this.leftArrow : this.rightArrow;
                } else {
                    this.arrows[i][j][1] = i == 0 ? this.upArrow : this.downArrow;
                    this.arrows[i][j][0] = i == 0 ? this.leftArrow : this.rightArrow;
                }
            }
        }
    }

    /**
     * @param width  bitmap target width
     * @param height bitmap target height
     */
    public void loadBitmapsAndScale(int width, int height) {

        // A zero or negative size, as reported before layout, returns without changing anything.
        if (width <= 0 || height <= 0) return;

        // The background is decoded only when absent, so later calls keep the first bitmap and
        // rect whatever the new size.
        if (background == null || background_rect == null) {
            Bitmap source_bg = BitmapFactory.decodeResource(_context.getResources(),
                    R.mipmap.background);
            background = Bitmap.createScaledBitmap(source_bg, width, height, true);
            // createScaledBitmap can return the source itself when the sizes match, and recycling
            // it then would free the bitmap being kept.
            if (background != source_bg) source_bg.recycle();

            background_rect = new RectF(0.0f, 0.0f, width, height);
        }

        // Fits the board inside the view at its own aspect ratio, centred. The smaller factor
        // wins, leaving bars on the other axis. For example, a 2000 by 1000 board in a 1000 by
        // 1000 view gets scale 0.5 and a rect 1000 wide, spanning y 250 to 750.
        float scaleX = width / (float) board.getWidth();
        float scaleY = height / (float) board.getHeight();
        float scale = Math.min(scaleX, scaleY);

        float centerX = width / 2.0f;
        float centerY = height / 2.0f;

        float newWidth = board.getWidth() * scale;
        float newHeight = board.getHeight() * scale;

        board_rect = new RectF(
                centerX - (newWidth / 2.0f),
                centerY - (newHeight / 2.0f),
                centerX + (newWidth / 2.0f),
                centerY + (newHeight / 2.0f)
        );

        Bitmap scaledBoard = Bitmap.createScaledBitmap(board,
                Math.round(newWidth),
                Math.round(newHeight),
                true);
        // The source is recycled, so a later call scales the already scaled board. At an unchanged
        // size createScaledBitmap returns the source itself, which is then kept, here and below.
        if (scaledBoard != board) board.recycle();
        board = scaledBoard;

        // For a scaled board of 1920 by 1080 this is 0.75, giving holeRadius 93, large seed radius
        // 15 and small seed radius 10.5.
        float adaptiveScale = Math.min(newWidth / ref_board_width, newHeight / ref_board_height);
        holeRadius = ref_hole_radius * adaptiveScale;
        largeSeedRadius = ref_large_seed_radius * adaptiveScale;
        smallSeedRadius = ref_small_seed_radius * adaptiveScale;

        // Hole centres are the view centre plus scaled reference offsets; at 1920 wide, column 0
        // lands at 960 - 918 * 0.75 = 271.5.
        for (int i = 0; i < holeX.length; i++) {
            holeX[i] = centerX + (ref_hole_x_offsets[i] * adaptiveScale);
        }
        for (int i = 0; i < holeY.length; i++) {
            holeY[i] = centerY + (ref_hole_y_offsets[i] * adaptiveScale);
        }


        // One decode serves both seed sizes, and the source is freed only when neither scaled copy
        // is the source itself.
        Bitmap sourceSeed = BitmapFactory.decodeResource(_context.getResources(), R.drawable.seed);
        largeSeed = Bitmap.createScaledBitmap(sourceSeed,
                Math.round(largeSeedRadius * 2),
                Math.round(largeSeedRadius * 2),
                true);
        smallSeed = Bitmap.createScaledBitmap(sourceSeed,
                Math.round(smallSeedRadius * 2),
                Math.round(smallSeedRadius * 2),
                true);
        if (largeSeed != sourceSeed && smallSeed != sourceSeed) sourceSeed.recycle();

        Bitmap sourceStockSeed = BitmapFactory.decodeResource(_context.getResources(), R.drawable.stock_seed);
        largeStockSeed = Bitmap.createScaledBitmap(sourceStockSeed,
                Math.round(largeSeedRadius * 2),
                Math.round(largeSeedRadius * 2),
                true);
        smallStockSeed = Bitmap.createScaledBitmap(sourceStockSeed,
                Math.round(smallSeedRadius * 2),
                Math.round(smallSeedRadius * 2),
                true);
        if (largeStockSeed != sourceStockSeed && smallStockSeed != sourceStockSeed) sourceStockSeed.recycle();

        // Seed layouts depend on the radius, so they are rebuilt at each scale, with put replacing
        // the old lists.
        this.computeStaticPositions(this.largeSeedRadius, this.defaultLargeSeedPositions);
        this.computeStaticPositions(this.smallSeedRadius, this.defaultSmallSeedPositions);


        // Count labels are one large seed diameter tall.
        tourPaint.setTextSize(largeSeedRadius * 2);

        // With RIGHT alignment, the count text ends at this anchor, up and to the left of the hole
        // centre.
        txtAddX = -holeRadius / 3;
        txtAddY = -holeRadius / 3;


        // scale and offset change the shared polygons in place, reaching every arrows slot at
        // once. Scaling comes first so the one-radius offset is not itself scaled. A later call
        // first undoes the previous offset and scale.
        if (arrowScale > 0) {
            this.upArrow.offset(0, arrowOffset).scale(1 / arrowScale);
            this.downArrow.offset(0, -arrowOffset).scale(1 / arrowScale);
            this.leftArrow.offset(arrowOffset, 0).scale(1 / arrowScale);
            this.rightArrow.offset(-arrowOffset, 0).scale(1 / arrowScale);
        }
        // Scaling is applied before offsetting. With large radius 15 and hole radius 93, each
        // arrow becomes 45 times the unit shape, and the down arrow's tip ends 45 + 93 = 138 below
        // the hole centre.
        arrowScale = 3 * largeSeedRadius;
        arrowOffset = holeRadius;
        this.upArrow.scale(3 * largeSeedRadius).offset(0, -holeRadius);
        this.downArrow.scale(3 * largeSeedRadius).offset(0, holeRadius);
        this.leftArrow.scale(3 * largeSeedRadius).offset(-holeRadius, 0);
        this.rightArrow.scale(3 * largeSeedRadius).offset(holeRadius, 0);

        Bitmap source_settings = BitmapFactory.decodeResource(_context.getResources(), R.drawable.settings_icon);
        settingsIcon = Bitmap.createScaledBitmap(source_settings,
                Math.round(holeRadius * 2),
                Math.round(holeRadius * 2),
                true);
        if (settingsIcon != source_settings) source_settings.recycle();

        // Places the settings icon in the bottom-right corner of the view, inset by half a large
        // seed radius from both edges.
        settings_rect = new RectF(
                width - settingsIcon.getWidth() - (largeSeedRadius * 0.5f),
                height - settingsIcon.getHeight() - (largeSeedRadius * 0.5f),
                width - (largeSeedRadius * 0.5f),
                height - (largeSeedRadius * 0.5f)
        );

        Bitmap source_reset = BitmapFactory.decodeResource(_context.getResources(),
                R.drawable.reset);

        // The reset bitmap is one radius wide, but it is drawn into reset_icon_rect, which is two
        // radii wide, so drawBitmap stretches it.
        resetIcon = Bitmap.createScaledBitmap(source_reset,
                Math.round(holeRadius),
                Math.round(holeRadius),
                true);
        if (resetIcon != source_reset) source_reset.recycle();

        // The reset centre is one radius plus the same inset from the left and bottom edges; with
        // radius 93 and inset 7.5, that is (100.5, height - 100.5).
        reset_icon_x = largeSeedRadius * 0.5f + holeRadius;
        reset_icon_y = height - reset_icon_x;

        reset_icon_rect = new RectF(
                reset_icon_x - holeRadius,
                reset_icon_y - holeRadius,
                reset_icon_x + holeRadius,
                reset_icon_y + holeRadius
        );

        scaled = true;
    }

    /**
     * Draws back to front: background, board, icons, then hole contents, with each later layer
     * covering the earlier ones.
     */
    public void drawGame(@NonNull Canvas canvas, GameModel gameModel) {

        if (scaled) {

            if (background != null && background_rect != null) {
                canvas.drawBitmap(background, null, background_rect, defaultPaint);
            }

            if (board != null && board_rect != null) {
                canvas.drawBitmap(board, null, board_rect, defaultPaint);

                // The icons are drawn only together with the board.
                if (settingsIcon != null && settings_rect != null) {
                    canvas.drawBitmap(settingsIcon, null, settings_rect, defaultPaint);
                }

                if (resetIcon != null && reset_icon_rect != null) {
                    canvas.drawBitmap(resetIcon, null, reset_icon_rect, defaultPaint);
                }
            }

            // A null model still gets the empty board and icons.
            if (gameModel != null) {
                paintHoles(canvas, gameModel);
            }

        } else if (background == null || background_rect == null) {
            Bitmap source_bg = BitmapFactory.decodeResource(_context.getResources(),
                    R.mipmap.background);

            background = Bitmap.createScaledBitmap(source_bg,
                    canvas.getWidth(),
                    canvas.getHeight(),
                    true);

            if (background != source_bg) source_bg.recycle();

            background_rect = new RectF(0.0f, 0.0f, canvas.getWidth(), canvas.getHeight());

            canvas.drawBitmap(background, null, background_rect, defaultPaint);

        }
    }

    /**
     * Visits every hole of both sides in order and draws its status tint, its seeds, its count
     * label, any held seeds beside a pointed hole, and its arrows.
     */
    private void paintHoles(@NonNull Canvas canvas, @NonNull GameModel gameModel) {


        for (byte i = 0; i < 2; i++) {
            for (byte j = 0; j < 16; j++) {

                byte stock = gameModel.seeds[i][j];
                HoleStatus holeStatus = gameModel.status[i][j];
                byte holeXID = this.HOLE_X_ID[i][j];
                byte holeYID = this.HOLE_Y_ID[i][j];

                // Empty holes get no tint and no label from this branch.
                if (stock > 0) {

                    // All three picked states share one tint.
                    if (holeStatus == HoleStatus.STATUS_PICKED ||
                            holeStatus == HoleStatus.STATUS_PICKED_DIRECTION ||
                            holeStatus == HoleStatus.STATUS_PICKED_NEED_DIRECTION) {

                        canvas.drawCircle(this.holeX[holeXID],
                                this.holeY[holeYID],
                                this.holeRadius,
                                this.pickedHolePaint);

                    } else if (holeStatus == HoleStatus.STATUS_CAPTURED) {

                        canvas.drawCircle(this.holeX[holeXID],
                                this.holeY[holeYID],
                                this.holeRadius,
                                this.capturedHolePaint);

                    } else if (holeStatus == HoleStatus.STATUS_POINTED) {

                        canvas.drawCircle(this.holeX[holeXID],
                                this.holeY[holeYID],
                                this.holeRadius,
                                this.pointedHolePaint);

                    } else if (holeStatus == HoleStatus.STATUS_HINTED) {

                        canvas.drawCircle(this.holeX[holeXID],
                                this.holeY[holeYID],
                                this.holeRadius,
                                this.hintedHolePaint);

                    }

                    // Layout offsets are relative to the hole centre, but drawBitmap takes a
                    // top-left corner, so subtracting one large radius centres a large seed on
                    // each offset.
                    float x_margin = this.holeX[holeXID] - this.largeSeedRadius;
                    float y_margin = this.holeY[holeYID] - this.largeSeedRadius;

                    // Counts below 24 use large seeds and counts from 24 up use small ones. A
                    // count above 64 has no layout entry, so requireNonNull throws.
                    if (stock < 24) {

                        for (Point p : Objects.requireNonNull(this.defaultLargeSeedPositions.get((int) stock))) {
                            canvas.drawBitmap(this.largeSeed, p.x + x_margin, p.y + y_margin, this.defaultPaint);
                        }

                    } else {

                        for (Point p : Objects.requireNonNull(this.defaultSmallSeedPositions.get((int) stock))) {
                            canvas.drawBitmap(this.smallSeed, p.x + x_margin, p.y + y_margin, this.defaultPaint);
                        }

                    }

                    // For side 1, the label is turned half a turn about the hole centre; save and
                    // restore keep that transform from reaching later holes.
                    if (gameModel.ctxt_side == 0) {
                        canvas.drawText("" + stock, this.holeX[holeXID] + this.txtAddX,
                                this.holeY[holeYID] + this.txtAddY,
                                this.tourPaint);
                    } else {
                        canvas.save();
                        canvas.scale(-1.0f, -1.0f, this.holeX[holeXID], this.holeY[holeYID]);
                        canvas.drawText("" + stock, this.holeX[holeXID] + this.txtAddX,
                                this.holeY[holeYID] + this.txtAddY,
                                this.tourPaint);
                        canvas.restore();

                    }

                } else if (i == gameModel.ctxt_side && j == gameModel.ctxt_from &&
                        gameModel.ctxt_stock > 0 &&
                        holeStatus == HoleStatus.STATUS_PICKED_NEED_DIRECTION) {

                    float x_margin = this.holeX[holeXID] - this.largeSeedRadius;
                    float y_margin = this.holeY[holeYID] - this.largeSeedRadius;

                    // Here exactly 24 held seeds still use large seeds, unlike the < 24 test
                    // above.
                    if (gameModel.ctxt_stock <= 24) {

                        for (Point p : Objects.requireNonNull(this.defaultLargeSeedPositions.get((int) gameModel.ctxt_stock))) {
                            canvas.drawBitmap(this.largeSeed, p.x + x_margin, p.y + y_margin, this.defaultPaint);
                        }

                    } else {

                        for (Point p : Objects.requireNonNull(this.defaultSmallSeedPositions.get((int) gameModel.ctxt_stock))) {
                            canvas.drawBitmap(this.smallSeed, p.x + x_margin, p.y + y_margin, this.defaultPaint);
                        }

                    }

                    if (gameModel.ctxt_side == 0) {
                        canvas.drawText("" + gameModel.ctxt_stock,
                                this.holeX[holeXID] + this.txtAddX,
                                this.holeY[holeYID] + this.txtAddY,
                                this.tourPaint);
                    } else {

                        canvas.save();
                        canvas.scale(-1.0f, -1.0f, this.holeX[holeXID], this.holeY[holeYID]);
                        canvas.drawText("" + gameModel.ctxt_stock,
                                this.holeX[holeXID] + this.txtAddX,
                                this.holeY[holeYID] + this.txtAddY,
                                this.tourPaint);
                        canvas.restore();
                    }
                }

                // This block is not chained to the branches above, so a pointed target hole that
                // already holds seeds also gets the held seeds drawn beside it.
                if (i == gameModel.ctxt_side && j == gameModel.ctxt_to &&
                        gameModel.ctxt_stock > 0 &&
                        holeStatus == HoleStatus.STATUS_POINTED) {

                    float x_margin = this.holeX[holeXID] - this.largeSeedRadius;
                    float y_margin = this.holeY[holeYID] - this.largeSeedRadius;
                    float x_stock_seed_offsets;
                    float y_stock_seed_offsets;

                    // The held seeds shift one radius diagonally. Vertically they move away from
                    // the side's other row; horizontally x = ccw ? -y : y. For example, side 0
                    // hole 3 with ctxt_ccw true and radius 93 gets y -93 and x +93, up and to the
                    // right.
                    if (i == 0) {
                        if (j < 8) {

                            y_stock_seed_offsets = -this.holeRadius;

                            if (gameModel.ctxt_ccw) {
                                x_stock_seed_offsets = -y_stock_seed_offsets;
                            } else {
                                x_stock_seed_offsets = y_stock_seed_offsets;
                            }

                        } else {

                            y_stock_seed_offsets = this.holeRadius;

                            if (gameModel.ctxt_ccw) {
                                x_stock_seed_offsets = -y_stock_seed_offsets;
                            } else {
                                x_stock_seed_offsets = y_stock_seed_offsets;
                            }
                        }
                    } else {

                        if (j < 8) {

                            y_stock_seed_offsets = this.holeRadius;

                            if (gameModel.ctxt_ccw) {
                                x_stock_seed_offsets = -y_stock_seed_offsets;
                            } else {
                                x_stock_seed_offsets = y_stock_seed_offsets;
                            }
                        } else {

                            y_stock_seed_offsets = -this.holeRadius;

                            if (gameModel.ctxt_ccw) {
                                x_stock_seed_offsets = -y_stock_seed_offsets;
                            } else {
                                x_stock_seed_offsets = y_stock_seed_offsets;

                            }

                        }
                    }

                    y_margin += y_stock_seed_offsets;
                    x_margin += x_stock_seed_offsets;

                    // Same size rule as the source hole, but drawn with the stock seed bitmaps so
                    // the held seeds look different.
                    if (gameModel.ctxt_stock <= 24) {

                        for (Point p : Objects.requireNonNull(this.defaultLargeSeedPositions.get((int) gameModel.ctxt_stock))) {
                            canvas.drawBitmap(this.largeStockSeed, p.x + x_margin, p.y + y_margin, this.defaultPaint);
                        }

                    } else {
                        for (Point p : Objects.requireNonNull(this.defaultSmallSeedPositions.get((int) gameModel.ctxt_stock))) {
                            canvas.drawBitmap(this.smallStockSeed, p.x + x_margin, p.y + y_margin, this.defaultPaint);
                        }
                    }
                }

                // Arrows are considered for every hole, whether or not it holds seeds.
                paintArrows(gameModel, i, j, canvas);

            }
        }

    }

    /**
     * Chooses arrows by status, and only the first matching branch runs. With ctxt_ccw true,
     * STATUS_PICKED draws no arrow, because its branch requires !ctxt_ccw.
     */
    private void paintArrows(GameModel gameModel, int i, int j, Canvas canvas) {

        if (gameModel.status[i][j] == HoleStatus.STATUS_PICKED_NEED_DIRECTION) {

            this.paintArrow(i, j, this.arrows[i][j][0], this.needPickArrowPaint, canvas);
            this.paintArrow(i, j, this.arrows[i][j][1], this.needPickArrowPaint, canvas);

        } else if (gameModel.status[i][j] == HoleStatus.STATUS_PICKED_DIRECTION) {

            // ctxt_ccw true selects slot 1, the arrow toward the next hole index.
            this.paintArrow(i, j, this.arrows[i][j][gameModel.ctxt_ccw ? 1 : 0],
                    this.pickedArrowPaint, canvas);
        } else if (!gameModel.ctxt_ccw && gameModel.status[i][j] == HoleStatus.STATUS_PICKED) {

            this.paintArrow(i, j, this.arrows[i][j][0], this.pickedArrowPaint, canvas);

        } else if (gameModel.status[i][j] == HoleStatus.STATUS_HINTED_DIRECTION) {

            // Both neutral arrows are drawn first, then the hinted one over its neutral copy, so
            // draw order decides which colour shows.
            this.paintArrow(i, j, this.arrows[i][j][0], this.needPickArrowPaint, canvas);
            this.paintArrow(i, j, this.arrows[i][j][1], this.needPickArrowPaint, canvas);
            this.paintArrow(i, j, this.arrows[i][j][gameModel.ctxt_ccw_hint ? 1 : 0],
                    this.hintedArrowPaint, canvas);

        }
    }

    /**
     * Polygon vertices are relative to the hole centre; alignPath translates them into the reused
     * arrowPath, which it resets on each call.
     */
    private void paintArrow(int i, int j, @NonNull Polygon arrow, Paint arrowPaint, @NonNull Canvas canvas) {
        arrow.alignPath(this.arrowPath, this.holeX[this.HOLE_X_ID[i][j]],
                this.holeY[this.HOLE_Y_ID[i][j]]);
        canvas.drawPath(this.arrowPath, arrowPaint);
    }

    /**
     * The boundary is inclusive: a touch exactly holeRadius away counts. Before scaling, it tests
     * against the constructor's positions and default radius.
     */
    public boolean checkHole(byte side, byte hole, float touch_x, float touch_y) {
        float holeCenterX = this.holeX[this.HOLE_X_ID[side][hole]];
        float holeCenterY = this.holeY[this.HOLE_Y_ID[side][hole]];
        float dx = touch_x - holeCenterX;
        float dy = touch_y - holeCenterY;
        return (float) Math.sqrt(dx * dx + dy * dy) <= this.holeRadius;
    }

    public boolean checkSettingsIcon(float touch_x, float touch_y) {
        // settings_rect is null until loadBitmapsAndScale has run, so an earlier call throws.
        return settings_rect.contains(touch_x, touch_y);
    }

    /**
     * Tests a circle of one hole radius around the reset centre, which is the circle inscribed in
     * reset_icon_rect.
     */
    public boolean checkResetIcon(float touch_x, float touch_y) {
        float dx = touch_x - this.reset_icon_x;
        float dy = touch_y - this.reset_icon_y;
        return (float) Math.sqrt(dx * dx + dy * dy) <= this.holeRadius;
    }

    /**
     * Tests each of the hole's two arrows by distance from the arrow's vertex average rather than
     * its outline. It returns 0 or 1 when exactly one arrow is near, and 3 when both are or
     * neither is. With radius 93 and arrow scale 45, the averages lie 84 from the hole centre, at
     * most 168 apart, so the two radius-93 circles overlap and a touch near the hole centre
     * returns 3.
     */
    public byte checkArrows(int side, int hole, float touch_x, float touch_y) {
        boolean isPointedByArrow = this.arrows[side][hole][0].containsPointWithinRadius(touch_x, touch_y, this.holeRadius,
                this.holeX[this.HOLE_X_ID[side][hole]], this.holeY[this.HOLE_Y_ID[side][hole]]);
        boolean isPointedByArrow2 = this.arrows[side][hole][1].containsPointWithinRadius(touch_x, touch_y, this.holeRadius,
                this.holeX[this.HOLE_X_ID[side][hole]], this.holeY[this.HOLE_Y_ID[side][hole]]);

        if (isPointedByArrow && !isPointedByArrow2) {
            return 0;
        } else if (isPointedByArrow2 && !isPointedByArrow) {
            return 1;
        }
        return 3;
    }

    /**
     * Returns the apex of the equilateral triangle on segment a to b, on the side given by turning
     * the direction a→b via (x,y)→(y,-x). For example, a=(-r,0) and b=(r,0) give (0, -√3·r), above
     * the pair; swapping a and b gives the point below.
     */
    public static Point triangulate(Point a, Point b) {
        return triangulate(a.x, a.y, b.x, b.y);
    }

    private static Point triangulate(double x1, double y1, double x2, double y2) {
        // The apex is the midpoint plus the perpendicular (dy, -dx) times √3/2. That perpendicular
        // is as long as the side, so the apex sits at the equilateral height.
        double cx = (x1 + x2) / 2 + (y2 - y1) * Math.sqrt(3) / 2;
        double cy = (y1 + y2) / 2 + (x1 - x2) * Math.sqrt(3) / 2;
        return new Point((float) cx, (float) cy);
    }

    /**
     * Builds seed layouts for counts 0 to 64 by growing a cluster: each new seed sits at the apex
     * of an equilateral triangle over two earlier seeds, so seeds 2r apart touch. Candidates are
     * taken first-in, first-out. Each count's list extends the previous count's list by one point,
     * so adding a seed never moves the others.
     */
    private void computeStaticPositions(float r, Map<Integer, List<Point>> map) {
        map.put(0, new ArrayList<>());
        map.put(1, List.of(new Point(0.0f, 0.0f)));
        map.put(2, Arrays.asList(new Point(0.0f - r, 0.0f), new Point(0.0f + r, 0.0f)));

        // The points are copied into an ArrayList because the list from Arrays.asList cannot grow.
        List<Point> currentCoordinates = new ArrayList<>(Arrays.asList(new Point(0.0f - r, 0.0f),
                new Point(0.0f + r, 0.0f)));

        Queue<CandidateNode> q = new LinkedList<>();
        // Both orders of the first pair go into the queue, giving candidate apexes above and below
        // the pair.
        q.add(new CandidateNode(currentCoordinates.get(0), currentCoordinates.get(1)));
        q.add(new CandidateNode(currentCoordinates.get(1), currentCoordinates.get(0)));

        for (int i = 3; i <= 64; i++) {
            CandidateNode node;
            boolean doesIntersect;
            // Take candidates until one lies far enough from every placed seed.
            while (true) {
                // Every removal adds two candidates, so the queue never empties while this loop
                // searches.
                node = q.remove();
                // The children are built on the node's two outer edges in the order that puts each
                // new apex away from the parent triangle.
                q.add(new CandidateNode(node, node.right));
                q.add(new CandidateNode(node.left, node));
                doesIntersect = false;
                for (Point p : currentCoordinates) {
                    double point_distance = Math.sqrt((double) (p.x - node.x) * (p.x - node.x) + (double) (p.y - node.y) * (p.y - node.y));
                    // Rejects only near-duplicates, meaning a distance under 2r/3, so accepted
                    // seeds may overlap. The third seed, for example, is 2r from both first seeds
                    // and passes.
                    if (point_distance / 2.0 < r / 3.0) {
                        doesIntersect = true;
                    }
                }
                if (!doesIntersect) break;
            }
            currentCoordinates.add(node);
            // Stores a snapshot, so later additions do not change the lists of smaller counts.
            map.put(i, new ArrayList<>(currentCoordinates));
        }

    }

    /**
     * A mutable coordinate pair; because the constructor is private, only code inside GamePainter
     * creates instances.
     */
    public static class Point {

        float x;
        float y;

        private Point(float _x, float _y) {
            this.x = _x;
            this.y = _y;
        }

        /**
         * Returns a new point and leaves this one unchanged.
         */
        public Point offset(float offX, float offY) {
            return new Point(this.x + offX,
                    this.y + offY);
        }
    }

    /**
     * A candidate point that also remembers the ordered pair it was built on, so new candidates
     * can be formed on its two outer edges.
     */
    public static class CandidateNode extends Point {

        Point left;
        Point right;

        private CandidateNode(Point leftPt, Point rightPt) {
            // super needs arguments before triangulate can run, so zeros are passed and then
            // overwritten.
            super(0, 0);
            Point triad = triangulate(leftPt, rightPt);
            this.x = triad.x;
            this.y = triad.y;
            this.left = leftPt;
            this.right = rightPt;
        }
    }

    /**
     * A vertex list that rotate, scale and offset change in place, always about the origin;
     * callers position it by adding a hole centre when drawing or testing.
     */
    public static class Polygon {

        private final float[] polyX;
        private final float[] polyY;
        /**
         * Only containsWithScale reads polySides; the other methods walk every stored vertex,
         * including the repeated closing one.
         */
        private final int polySides;

        Polygon(float[] _x, float[] _y, int sides) {
            polyX = Arrays.copyOf(_x, _x.length);
            polyY = Arrays.copyOf(_y, _y.length);
            this.polySides = sides;

        }

        /**
         * Rotates about the origin by theta radians. Because y grows downward on screen, a
         * positive angle turns the shape clockwise as seen.
         */
        void rotate(double theta) {
            for (int i = 0; i < this.polyX.length; i++) {
                float x_old = this.polyX[i];
                float y_old = this.polyY[i];
                this.polyX[i] = (float) (x_old * Math.cos(theta) - y_old * Math.sin(theta));
                this.polyY[i] = (float) (x_old * Math.sin(theta) + y_old * Math.cos(theta));
            }
        }

        /**
         * Scales about the origin and returns this for chaining; scaling by 1/s afterwards undoes
         * it, up to float rounding.
         */
        public Polygon scale(float scale) {
            for (int i = 0; i < this.polyX.length; i++) {
                this.polyX[i] *= scale;
                this.polyY[i] *= scale;
            }
            return this;
        }

        public Polygon offset(float x, float y) {
            for (int i = 0; i < this.polyX.length; i++) {
                this.polyX[i] += x;
                this.polyY[i] += y;
            }
            return this;
        }

        /**
         * Rebuilds the path from scratch with every vertex shifted by (x, y), then closes it.
         */
        void alignPath(@NonNull Path p, float x, float y) {

            p.reset();
            p.moveTo(this.polyX[0] + x, this.polyY[0] + y);

            for (int i = 1; i < this.polyX.length; i++) {
                p.lineTo(this.polyX[i] + x, this.polyY[i] + y);
            }
            p.close();
        }

        /**
         * Measures from the touch to the plain average of all five vertices, so the repeated notch
         * counts twice; for the unrotated unit arrow that average is (0, -0.2).
         */
        boolean containsPointWithinRadius(float touchX, float touchY, float radius, float x, float y) {
            touchX -= x;
            touchY -= y;

            float sumX = 0.0f;
            float sumY = 0.0f;
            for (int i = 0; i < this.polyX.length; i++) {
                sumX += this.polyX[i];
                sumY += this.polyY[i];
            }

            sumX /= this.polyX.length;
            sumY /= this.polyY.length;

            sumX = touchX - sumX;
            sumY = touchY - sumY;

            return (float) Math.sqrt((double) (sumX * sumX + sumY * sumY)) <= radius;
        }

        /**
         * Even-odd ray test against the outline enlarged 1.5 times about the origin, with the
         * point made relative to the centre. Only the first polySides vertices are read; since the
         * fifth repeats the first, they still close the arrow.
         */
        public boolean containsWithScale(float x, float y, float x_center, float y_center) {
            float[] xScaled = new float[polyX.length];
            float[] yScaled = new float[polyY.length];
            for (int i = 0; i < polyX.length; i++) {
                xScaled[i] = polyX[i] * 1.5f;
                yScaled[i] = polyY[i] * 1.5f;
            }
            x -= x_center;
            y -= y_center;
            boolean result = false;
            // Starting from the last vertex makes the first edge tested the closing edge.
            float lastY = yScaled[polySides - 1];
            float lastX = xScaled[polySides - 1];
            for (int i = 0; i < polySides; i++) {
                float p1x = xScaled[i];
                float p1y = yScaled[i];
                // Half-open test: an edge counts only if it straddles the horizontal line through
                // y, so a vertex on that line is counted once and lastY - p1y is never zero in the
                // division.
                if ((p1y < y && lastY >= y) || (lastY < y && p1y >= y)) {
                    // This is the edge's x at height y; a crossing to the left of the point flips
                    // inside and outside.
                    if (p1x + ((y - p1y) / (lastY - p1y)) * (lastX - p1x) < x) {
                        result = !result;
                    }
                }
                lastY = p1y;
                lastX = p1x;
            }
            return result;
        }
    }
}
