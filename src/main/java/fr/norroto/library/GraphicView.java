/*
 * Draws a touch overlay, either a circle with a plus or minus sign or a cross of four arrows, plus
 * a playback panel made of a text counter box, a seven-slot control bar and a state indicator box.
 * Callers change state through the draw methods, setM_CounterValue, actionVCR and setM_VCRControl,
 * which store points, flags or the current control and invalidate where they choose to; onDraw
 * only reads that state. All icon bitmaps are prebuilt in the constructor from density-scaled
 * coordinates, and slot 3 of the bar is swapped between play and pause icons as the state changes.
 * System-bar, gesture and rounded-corner insets shift the counter, indicator and bar away from
 * screen edges.
 */
package fr.norroto.library;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.RoundedCorner;
import android.view.View;
import android.view.WindowInsets;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.core.view.ViewCompat;

import fr.norroto.library.utils.PointUtils;
import fr.norroto.library.vcr.VCRContext;

import java.util.ArrayList;
import java.util.List;

public class GraphicView extends View {
    final private static int DEFAULT_COLOR = Color.WHITE;
    final private static int SELECTED_COLOR = Color.argb(255, 0, 254, 0);
    /**
     * Alias of SELECTED_COLOR, so the indicator border and its icons are the same green as the
     * selection bar.
     */
    final private static int INDICATOR_COLOR = SELECTED_COLOR;

    /**
     * Selects which overlay onDraw paints; CLEAN, and any value without its own case in onDraw,
     * paints no overlay, while the counter and VCR bar still draw according to their own flags.
     */
    private enum DRAW_COMMANDS {CLEAN, ARROWS, RECTANGLE, CIRCLE_PLUS, CIRCLE_MINUS}

    /**
     * Used only for the drawBitmap calls in onDraw; the filter flag smooths bitmap sampling.
     * getBitmap declares a local Paint with the same name that hides this one.
     */
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Density factor from dp to pixels; it must stay declared above the dp-based constants because
     * field initializers run top to bottom.
     */
    private final float mScale = getResources().getDisplayMetrics().density;

    /**
     * All lines' width.
     */
    private final int LINE_WIDTH = (int) (3 * mScale);

    /**
     * Counter box width in pixels; the indicator box is placed just to the right of this width.
     */
    private final int COUNTER_WIDTH = (int) (260 * mScale);

    private final int COUNTER_HEIGHT = (int) (26 * mScale);
    private final int COUNTER_OFFSET_X_CONTENT = (int) (9 * mScale);
    private final int VCR_BAR_HEIGHT = (int) (34 * mScale);
    /**
     * Number of equal slots the bar width is split into; m_VCRButtonArray and
     * m_VCRButtonSelectedArray must each hold this many bitmaps.
     */
    private final int VCR_BAR_NB_CONTROLS = 7;
    /**
     * Left margin of the bar, also used on the right, so the bar loses two line widths plus both
     * horizontal insets.
     */
    private final int VCR_BAR_OFFSET_X = LINE_WIDTH;
    private final int INDICATOR_WIDTH = (int) (32 * mScale);
    private final int INDICATOR_HEIGHT = COUNTER_HEIGHT;

    /**
     * Center of the circle or arrow overlay; m_Pt2 below is a point on the circle edge that sets
     * the radius.
     */
    private Point m_Pt1;
    private Point m_Pt2;

    /**
     * Lookup table of dp values 0 to 254 converted to whole pixels, so drawing code indexes it
     * instead of multiplying by mScale.
     */
    private int m_ScaleValue[];
    private boolean m_f_Counter;
    private boolean m_f_VCR;
    private String m_CounterValue;
    private List<Bitmap> m_VCRButtonArray;
    private List<Bitmap> m_VCRButtonSelectedArray;
    private List<Bitmap> m_VCRIndicatorArray;
    /**
     * Center x of the selection bar in view pixels; snapped to a slot center except while the user
     * is sliding.
     */
    private int m_PtVCR_x;
    /**
     * Current playback state; its ordinal also picks the indicator bitmap in onDraw.
     */
    private VCRContext.VCR_CONTROL m_VCRControl;
    /**
     * Second half of flashScreen: once the fade-out ends, the white background is cleared and the
     * fade_in animation is attached to the view.
     */
    Animation.AnimationListener flashScreenListener = new Animation.AnimationListener() {
        public void onAnimationEnd(Animation animation) {
            setBackgroundColor(Color.TRANSPARENT);
            Animation fadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
            setAnimation(fadeIn);
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    };
    /**
     * Inset sizes in pixels, zero until the insets listener fills them.
     */
    int m_TopInset;
    int m_LeftInset;
    int m_RightInset;
    int m_BottomInset;
    /**
     * Set when the display reports a rounded top-left corner; counter and indicator are then moved
     * inward by the insets.
     */
    boolean m_RoundedCorner;
    private DRAW_COMMANDS m_DrawCommands;

    public GraphicView(Context c, AttributeSet attrs) {
        super(c, attrs);

        // Set all integer values using the current Android screen density
        m_ScaleValue = new int[255];
        // Example: with density 2.75, entry 10 is (int) 27.5 = 27 and entry 44 is 121.
        for (int i = 0; i < m_ScaleValue.length; i++) {
            m_ScaleValue[i] = (int) (i * mScale);
        }

        // Build the VCR button bitmaps, from left to right
        m_VCRButtonArray = new ArrayList<Bitmap>();
        // Slot order 0 to 6 here must match getVCRControl, vCRControlSnap and the drawing loop;
        // slot 3 starts as a play icon and is replaced by setM_VCRControl at the end of the
        // constructor.
        m_VCRButtonArray.add(getBitmap(VCRContext.VCR_CONTROL.PREVIOUS_EVENT, DEFAULT_COLOR, false));
        m_VCRButtonArray.add(getBitmap(VCRContext.VCR_CONTROL.BACKWARD, DEFAULT_COLOR, false));
        m_VCRButtonArray.add(getBitmap(VCRContext.VCR_CONTROL.PREVIOUS_IMAGE, DEFAULT_COLOR, false));
        m_VCRButtonArray.add(getBitmap(VCRContext.VCR_CONTROL.PLAY, DEFAULT_COLOR, false));
        m_VCRButtonArray.add(getBitmap(VCRContext.VCR_CONTROL.NEXT_IMAGE, DEFAULT_COLOR, false));
        m_VCRButtonArray.add(getBitmap(VCRContext.VCR_CONTROL.FORWARD, DEFAULT_COLOR, false));
        m_VCRButtonArray.add(getBitmap(VCRContext.VCR_CONTROL.NEXT_EVENT, DEFAULT_COLOR, false));

        // Green copies drawn over a slot when the selection bar covers it; entry 3 is never drawn
        // because onDraw skips slot 3 for highlighting.
        m_VCRButtonSelectedArray = new ArrayList<Bitmap>();
        m_VCRButtonSelectedArray.add(getBitmap(VCRContext.VCR_CONTROL.PREVIOUS_EVENT, SELECTED_COLOR, false));
        m_VCRButtonSelectedArray.add(getBitmap(VCRContext.VCR_CONTROL.BACKWARD, SELECTED_COLOR, false));
        m_VCRButtonSelectedArray.add(getBitmap(VCRContext.VCR_CONTROL.PREVIOUS_IMAGE, SELECTED_COLOR, false));
        m_VCRButtonSelectedArray.add(getBitmap(VCRContext.VCR_CONTROL.PLAY, SELECTED_COLOR, false));
        m_VCRButtonSelectedArray.add(getBitmap(VCRContext.VCR_CONTROL.NEXT_IMAGE, SELECTED_COLOR, false));
        m_VCRButtonSelectedArray.add(getBitmap(VCRContext.VCR_CONTROL.FORWARD, SELECTED_COLOR, false));
        m_VCRButtonSelectedArray.add(getBitmap(VCRContext.VCR_CONTROL.NEXT_EVENT, SELECTED_COLOR, false));

        // All indicators values
        m_VCRIndicatorArray = new ArrayList<Bitmap>();
        // Ten entries looked up by VCR_CONTROL ordinal, so this list must follow the declaration
        // order of that enum.
        m_VCRIndicatorArray.add(getBitmap(VCRContext.VCR_CONTROL.PREVIOUS_EVENT, INDICATOR_COLOR, true));
        m_VCRIndicatorArray.add(getBitmap(VCRContext.VCR_CONTROL.FAST_BACKWARD, INDICATOR_COLOR, true));
        m_VCRIndicatorArray.add(getBitmap(VCRContext.VCR_CONTROL.BACKWARD, INDICATOR_COLOR, true));
        m_VCRIndicatorArray.add(getBitmap(VCRContext.VCR_CONTROL.PREVIOUS_IMAGE, INDICATOR_COLOR, true));
        m_VCRIndicatorArray.add(getBitmap(VCRContext.VCR_CONTROL.PLAY, INDICATOR_COLOR, true));
        m_VCRIndicatorArray.add(getBitmap(VCRContext.VCR_CONTROL.PAUSE, INDICATOR_COLOR, true));
        m_VCRIndicatorArray.add(getBitmap(VCRContext.VCR_CONTROL.NEXT_IMAGE, INDICATOR_COLOR, true));
        m_VCRIndicatorArray.add(getBitmap(VCRContext.VCR_CONTROL.FORWARD, INDICATOR_COLOR, true));
        m_VCRIndicatorArray.add(getBitmap(VCRContext.VCR_CONTROL.FAST_FORWARD, INDICATOR_COLOR, true));
        m_VCRIndicatorArray.add(getBitmap(VCRContext.VCR_CONTROL.NEXT_EVENT, INDICATOR_COLOR, true));

        // Below Android 11 the listener leaves these at zero, so the layout ignores the system
        // bars.
        m_TopInset = 0;
        m_LeftInset = 0;
        m_RightInset = 0;
        m_BottomInset = 0;
        m_RoundedCorner = false;

        // On Android 11 and later, reads the insets from the root window rather than the passed-in
        // insets object.
        ViewCompat.setOnApplyWindowInsetsListener(this, (v, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsets windowInsets = getRootWindowInsets();
                if (windowInsets != null) {
                    // Ignoring visibility keeps these sizes stable whether the system bars are
                    // shown or hidden.
                    Insets systemBarInsets = windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
                    m_TopInset = systemBarInsets.top;
                    m_LeftInset = systemBarInsets.left;
                    m_RightInset = systemBarInsets.right;
                    m_BottomInset = systemBarInsets.bottom;
                    // Both horizontal insets become left plus right, so the bar is shifted right
                    // by that sum and narrowed by twice it; e.g. left 0 and right 132 give 132 on
                    // each side.
                    m_LeftInset += m_RightInset;
                    m_RightInset = m_LeftInset;
                    Insets insetsGesture = windowInsets.getInsets(WindowInsets.Type.systemGestures());
                    // Bottom space comes from the gesture area rather than the navigation bar, so
                    // the bar sits above the gesture zone.
                    m_BottomInset = insetsGesture.bottom;
                    // if Android 12+, alignment to RoundedCorner is activated
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // Only the top-left corner is checked, and the flag is never cleared once
                        // set.
                        RoundedCorner rc = windowInsets.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT);
                        if ((rc != null) && (rc.getRadius() > 0)) {
                            m_RoundedCorner = true;
                        }
                    }
                }
            }
            // The insets are returned unchanged, so they are not consumed here.
            return insets;
        });

        // Must run after m_VCRButtonArray is filled because it replaces index 3; the width is
        // still zero here, so onSizeChanged snaps the selection again once the view is sized.
        setM_VCRControl(VCRContext.VCR_CONTROL.PAUSE);
        m_DrawCommands = DRAW_COMMANDS.CLEAN;
        m_f_Counter = false;
        m_f_VCR = false;
    }

    /**
     * Build a bitmap depending on an icon (VCR buttons can receive different colors)
     *
     * @param vcrDraw Icon to build
     * @param color   Icon color
     * @return Bitmap
     */
    private Bitmap getBitmap(VCRContext.VCR_CONTROL vcrDraw, int color, boolean f_Resize) {
        // Each icon is drawn on a 44 dp square canvas, e.g. 88 px at density 2.
        int bitmapSize = m_ScaleValue[44];
        Bitmap newBitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        Paint mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        mPaint.setColor(color);

        boolean f_Rotate = false;

        Path path = new Path();
        // Each backward variant is drawn in its forward shape and flagged for a 180 degree
        // rotation, so one path describes both directions.
        switch (vcrDraw) {
            case NEXT_EVENT, PREVIOUS_EVENT:
                f_Rotate = (vcrDraw == VCRContext.VCR_CONTROL.PREVIOUS_EVENT); // No rotation only for Next Event icon
                path.moveTo(m_ScaleValue[13], m_ScaleValue[11]);
                path.lineTo(m_ScaleValue[13], m_ScaleValue[33]);
                path.lineTo(m_ScaleValue[22], m_ScaleValue[22]);
                path.lineTo(m_ScaleValue[13], m_ScaleValue[11]);
                path.lineTo(m_ScaleValue[13], m_ScaleValue[12]);
                canvas.drawPath(path, mPaint); // Arrow on the left
                canvas.drawRect(m_ScaleValue[25], m_ScaleValue[11], m_ScaleValue[31], m_ScaleValue[33], mPaint); // Barre
                break;
            case FAST_BACKWARD, FAST_FORWARD:
                f_Rotate = (vcrDraw == VCRContext.VCR_CONTROL.FAST_BACKWARD); // No rotation only for Fast Forward icon
                path.moveTo(m_ScaleValue[10], m_ScaleValue[11]);
                path.lineTo(m_ScaleValue[10], m_ScaleValue[33]);
                path.lineTo(m_ScaleValue[20], m_ScaleValue[22]);
                path.lineTo(m_ScaleValue[10], m_ScaleValue[11]);
                path.lineTo(m_ScaleValue[10], m_ScaleValue[12]);
                canvas.drawPath(path, mPaint); // Arrow on the left
                path.moveTo(m_ScaleValue[19], m_ScaleValue[11]);
                path.lineTo(m_ScaleValue[19], m_ScaleValue[33]);
                path.lineTo(m_ScaleValue[29], m_ScaleValue[22]);
                path.lineTo(m_ScaleValue[19], m_ScaleValue[11]);
                path.lineTo(m_ScaleValue[19], m_ScaleValue[12]);
                canvas.drawPath(path, mPaint); // Arrow in the middle
                path.moveTo(m_ScaleValue[28], m_ScaleValue[11]);
                path.lineTo(m_ScaleValue[28], m_ScaleValue[33]);
                path.lineTo(m_ScaleValue[38], m_ScaleValue[22]);
                path.lineTo(m_ScaleValue[28], m_ScaleValue[11]);
                path.lineTo(m_ScaleValue[28], m_ScaleValue[12]);
                canvas.drawPath(path, mPaint); // Arrow on right
                break;
            case FORWARD, BACKWARD:
                f_Rotate = (vcrDraw == VCRContext.VCR_CONTROL.BACKWARD); // No rotation only for Forward icon
                path.moveTo(m_ScaleValue[13], m_ScaleValue[11]);
                path.lineTo(m_ScaleValue[13], m_ScaleValue[33]);
                path.lineTo(m_ScaleValue[23], m_ScaleValue[22]);
                path.lineTo(m_ScaleValue[13], m_ScaleValue[11]);
                path.lineTo(m_ScaleValue[13], m_ScaleValue[12]);
                canvas.drawPath(path, mPaint); // Arrow on the left
                path.moveTo(m_ScaleValue[22], m_ScaleValue[11]);
                path.lineTo(m_ScaleValue[22], m_ScaleValue[33]);
                path.lineTo(m_ScaleValue[32], m_ScaleValue[22]);
                path.lineTo(m_ScaleValue[22], m_ScaleValue[11]);
                path.lineTo(m_ScaleValue[22], m_ScaleValue[12]);
                canvas.drawPath(path, mPaint); // Arrow on right
                break;
            case NEXT_IMAGE, PREVIOUS_IMAGE:
                f_Rotate = (vcrDraw == VCRContext.VCR_CONTROL.PREVIOUS_IMAGE); // No rotation only for Next Image icon
                canvas.drawRect(m_ScaleValue[13], m_ScaleValue[11], m_ScaleValue[19], m_ScaleValue[33], mPaint); // Barre
                path.moveTo(m_ScaleValue[22], m_ScaleValue[11]);
                path.lineTo(m_ScaleValue[22], m_ScaleValue[33]);
                path.lineTo(m_ScaleValue[32], m_ScaleValue[22]);
                path.lineTo(m_ScaleValue[22], m_ScaleValue[11]);
                path.lineTo(m_ScaleValue[22], m_ScaleValue[12]);
                canvas.drawPath(path, mPaint); // Arrow on right
                break;
            case PLAY:
                path.moveTo(m_ScaleValue[13], m_ScaleValue[11]);
                path.lineTo(m_ScaleValue[13], m_ScaleValue[33]);
                path.lineTo(m_ScaleValue[31], m_ScaleValue[22]);
                path.lineTo(m_ScaleValue[13], m_ScaleValue[11]);
                path.lineTo(m_ScaleValue[13], m_ScaleValue[12]);
                canvas.drawPath(path, mPaint); // Single arrow
                break;
            case PAUSE:
                canvas.drawRect(m_ScaleValue[13], m_ScaleValue[11], m_ScaleValue[19], m_ScaleValue[33], mPaint); // Barre 1
                canvas.drawRect(m_ScaleValue[25], m_ScaleValue[11], m_ScaleValue[31], m_ScaleValue[33], mPaint); // Barre 2
                break;
            default:
                break;
        }

        // createBitmap maps the rotation onto the transformed bounds, so the mirrored result keeps
        // the same square size and position of content.
        if (f_Rotate) {
            //Rotate bitmap
            int width = newBitmap.getWidth();
            int height = newBitmap.getHeight();
            Matrix matrix = new Matrix();
            matrix.postRotate(180);
            newBitmap = Bitmap.createBitmap(newBitmap, 0, 0, width, height, matrix, true);
        }

        // Indicator icons are scaled to 30 dp; at density 2 that is 88 px down to 60 px, a factor
        // of about 0.68 on each axis.
        if (f_Resize) {
            int width = newBitmap.getWidth();
            int height = newBitmap.getHeight();
            int newWidth = m_ScaleValue[30];
            int newHeight = m_ScaleValue[30];

            float scaleWidth = ((float) newWidth) / width;
            float scaleHeight = ((float) newHeight) / height;

            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);
            newBitmap = Bitmap.createBitmap(newBitmap, 0, 0, width, height, matrix, true);
        }
        return newBitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Paints are built on every draw; p strokes white outlines and fill paints translucent
        // black behind them.
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(LINE_WIDTH);
        p.setColor(DEFAULT_COLOR);

        Paint fill = new Paint();
        fill.setStyle(Paint.Style.FILL);
        // Alpha 64 of 255 gives a light shade behind the overlay; the counter and bar later raise
        // it to 191.
        fill.setARGB(64, 0, 0, 0);
        Path path = new Path();
        switch (m_DrawCommands) {
            // Both circle modes share this code; only the plus mode adds the vertical stroke.
            case CIRCLE_PLUS:
            case CIRCLE_MINUS:
                if (m_DrawCommands == DRAW_COMMANDS.CIRCLE_PLUS) {
                    // Vertical line of the plus sign
                    path.moveTo(m_Pt1.x, m_Pt1.y - m_ScaleValue[8]);
                    path.lineTo(m_Pt1.x, m_Pt1.y + m_ScaleValue[8]);
                }
                // The outer circle passes through m_Pt2, its radius being the distance from m_Pt1.
                float radius = PointUtils.distanceBetweenPoints(m_Pt1, m_Pt2);
                path.addCircle(m_Pt1.x, m_Pt1.y, radius, Path.Direction.CW);
                // A fixed 13 dp inner circle frames the 16 dp wide sign.
                path.addCircle(m_Pt1.x, m_Pt1.y, m_ScaleValue[13], Path.Direction.CW);
                // Horizontal line, shared by the plus and minus signs
                path.moveTo(m_Pt1.x - m_ScaleValue[8], m_Pt1.y);
                path.lineTo(m_Pt1.x + m_ScaleValue[8], m_Pt1.y);
                // Fill is drawn before the stroke so the white outline stays on top.
                canvas.drawPath(path, fill);
                canvas.drawPath(path, p);
                break;
            // Each arrow is a triangle whose base is 40 dp from Pt1 and 30 dp wide, with its tip
            // 70 dp out.
            case ARROWS:
                // Four arrows around Pt1: left, right, up and down
                path.moveTo(m_Pt1.x - m_ScaleValue[40], m_Pt1.y - m_ScaleValue[15]);
                path.lineTo(m_Pt1.x - m_ScaleValue[40], m_Pt1.y + m_ScaleValue[15]);
                path.lineTo(m_Pt1.x - m_ScaleValue[70], m_Pt1.y);
                path.lineTo(m_Pt1.x - m_ScaleValue[40], m_Pt1.y - m_ScaleValue[15]);
                path.lineTo(m_Pt1.x - m_ScaleValue[40], m_Pt1.y - m_ScaleValue[14]);
                path.moveTo(m_Pt1.x + m_ScaleValue[40], m_Pt1.y - m_ScaleValue[15]);
                path.lineTo(m_Pt1.x + m_ScaleValue[40], m_Pt1.y + m_ScaleValue[15]);
                path.lineTo(m_Pt1.x + m_ScaleValue[70], m_Pt1.y);
                path.lineTo(m_Pt1.x + m_ScaleValue[40], m_Pt1.y - m_ScaleValue[15]);
                path.lineTo(m_Pt1.x + m_ScaleValue[40], m_Pt1.y - m_ScaleValue[14]);
                path.moveTo(m_Pt1.x - m_ScaleValue[15], m_Pt1.y - m_ScaleValue[40]);
                path.lineTo(m_Pt1.x + m_ScaleValue[15], m_Pt1.y - m_ScaleValue[40]);
                path.lineTo(m_Pt1.x, m_Pt1.y - m_ScaleValue[70]);
                path.lineTo(m_Pt1.x - m_ScaleValue[15], m_Pt1.y - m_ScaleValue[40]);
                path.lineTo(m_Pt1.x - m_ScaleValue[14], m_Pt1.y - m_ScaleValue[40]);
                path.moveTo(m_Pt1.x - m_ScaleValue[15], m_Pt1.y + m_ScaleValue[40]);
                path.lineTo(m_Pt1.x + m_ScaleValue[15], m_Pt1.y + m_ScaleValue[40]);
                path.lineTo(m_Pt1.x, m_Pt1.y + m_ScaleValue[70]);
                path.lineTo(m_Pt1.x - m_ScaleValue[15], m_Pt1.y + m_ScaleValue[40]);
                path.lineTo(m_Pt1.x - m_ScaleValue[14], m_Pt1.y + m_ScaleValue[40]);
                canvas.drawPath(path, fill);
                canvas.drawPath(path, p);
                break;
            default:
                break;
        }

        // The counter box is drawn whenever its flag is set, whether or not the bar is shown.
        if (m_f_Counter) {
            // Display counter window
            path = new Path();
            p.setColor(DEFAULT_COLOR);
            fill.setARGB(191, 0, 0, 0);

            int offsetX = LINE_WIDTH;
            int offsetY = LINE_WIDTH;
            int orientation = getResources().getConfiguration().orientation;
            // In portrait the box moves right by the left inset and down by the top inset; in
            // landscape it only moves right, by the top inset.
            if (m_RoundedCorner) {
                offsetX += (orientation == Configuration.ORIENTATION_PORTRAIT ? m_LeftInset : m_TopInset);
                offsetY += (orientation == Configuration.ORIENTATION_PORTRAIT ? m_TopInset : 0);
            }
            RectF border = new RectF(offsetX, offsetY, offsetX + COUNTER_WIDTH, offsetY + COUNTER_HEIGHT);
            path.addRoundRect(border, m_ScaleValue[10], m_ScaleValue[10], Path.Direction.CW);
            canvas.drawPath(path, fill);
            canvas.drawPath(path, p);

            // Text
            Paint text = new Paint();
            text.setAntiAlias(true);
            text.setTextSize(m_ScaleValue[21]);
            text.setColor(Color.WHITE);
            text.setTextAlign(Paint.Align.CENTER);
            float offsetText = m_ScaleValue[1];
            // Text is centered on the box because the paint uses center alignment.
            float offsetXContent = offsetX + COUNTER_WIDTH / 2;
            // Baseline example at density 2: 2 + 52 - 6 = 48 px from the top, before any inset
            // shift.
            float offsetYContent = offsetText + COUNTER_HEIGHT - LINE_WIDTH;
            if (m_RoundedCorner) {
                offsetYContent += (orientation == Configuration.ORIENTATION_PORTRAIT ? m_TopInset : 0);
            }
            canvas.drawText(m_CounterValue, offsetXContent, offsetYContent, text);
        }

        if (m_f_VCR) {
            // Display VCR bar
            path = new Path();
            p.setColor(DEFAULT_COLOR);
            fill.setARGB(191, 0, 0, 0);

            // The bar spans from the left margin plus inset to the same margin plus inset on the
            // right, and sits one line width above the bottom inset.
            float offsetX = VCR_BAR_OFFSET_X + m_LeftInset;
            float offsetY = getHeight() - vCRHeight() - LINE_WIDTH - m_BottomInset;
            RectF border = new RectF(offsetX, offsetY, offsetX + vCRWidth(), offsetY + vCRHeight());
            path.addRoundRect(border, m_ScaleValue[10], m_ScaleValue[10], Path.Direction.CW);
            canvas.drawPath(path, fill);
            canvas.drawPath(path, p);

            // Display each control in window
            float controlWidth = vCRControlWidth();
            float controlHeight = vCRHeight();
            float controlY = offsetY + controlHeight / 2;
            // Example at width 1080, density 3 and no insets: bar width 1062, each slot about
            // 151.7 px, slot 0 centered at about 84.9 and slot 3 at about 539.9.
            for (int i = 0; i < VCR_BAR_NB_CONTROLS; i++) {
                float controlX = vCRControlXPosForIndex(i);
                Bitmap bm = m_VCRButtonArray.get(i);
                float imageLeft = controlX - bm.getWidth() / 2;
                float imageTop = controlY - bm.getHeight() / 2;
                canvas.drawBitmap(bm, imageLeft, imageTop, mPaint);
                // Slot 3 is excluded because actionVCR already swaps its bitmap for a green or
                // white play or pause icon.
                if (i != 3) {
                    // The comparison is strict on both sides, so a selection exactly on a slot
                    // edge highlights neither neighbour.
                    if ((m_PtVCR_x > controlX - controlWidth / 2) && (m_PtVCR_x < controlX + controlWidth / 2)) {
                        // Highlight the button under the selection bar (play/pause excluded)
                        bm = m_VCRButtonSelectedArray.get(i);
                        canvas.drawBitmap(bm, imageLeft, imageTop, mPaint);
                    }
                }
            }

            // Selection bar
            p.setColor(SELECTED_COLOR);
            offsetY = getHeight() - vCRHeight() - LINE_WIDTH - m_BottomInset;
            // The selection outline is one slot wide and centered on m_PtVCR_x, and is stroked
            // only, leaving the icons visible.
            offsetX = m_PtVCR_x - controlWidth / 2;
            border.set(offsetX, offsetY, offsetX + controlWidth, offsetY + vCRHeight());
            path.reset();
            path.addRoundRect(border, m_ScaleValue[10], m_ScaleValue[10], Path.Direction.CW);
            canvas.drawPath(path, p);

            // Display indicator on top
            p.setColor(INDICATOR_COLOR);
            fill.setARGB(191, 0, 0, 0);
            // The indicator sits four line widths past the counter's width, so there is a gap
            // between the two boxes, and it takes the same inset shift as the counter.
            offsetX = COUNTER_WIDTH + LINE_WIDTH * 4;
            offsetY = LINE_WIDTH;
            int orientation = getResources().getConfiguration().orientation;
            if (m_RoundedCorner) {
                offsetX += (orientation == Configuration.ORIENTATION_PORTRAIT ? m_LeftInset : m_TopInset);
                offsetY += (orientation == Configuration.ORIENTATION_PORTRAIT ? m_TopInset : 0);
            }
            border.set(offsetX, offsetY, offsetX + INDICATOR_WIDTH, offsetY + INDICATOR_HEIGHT);
            path.reset();
            path.addRoundRect(border, m_ScaleValue[10], m_ScaleValue[10], Path.Direction.CW);

            canvas.drawPath(path, fill);
            canvas.drawPath(path, p);

            // The icon is centered in the box using half the box size minus half the 30 dp bitmap.
            Bitmap bm = m_VCRIndicatorArray.get(m_VCRControl.ordinal());
            canvas.drawBitmap(bm, offsetX + (border.width() / 2) - (bm.getWidth() / 2), offsetY + (border.height() / 2) - (bm.getHeight() / 2), mPaint);
        }
    }

    /**
     * Only the overlay is removed; the counter and bar flags are left as they are.
     */
    public void clean() {
        m_DrawCommands = DRAW_COMMANDS.CLEAN;
        invalidate();
    }

    /**
     * Draw 4 arrows starting from Pt1
     *
     * @param pt1 Starting point
     */
    public void drawArrows(Point pt1) {
        // The caller's Point object itself is stored, so later changes to it show on the next
        // redraw.
        m_Pt1 = pt1;
        m_DrawCommands = DRAW_COMMANDS.ARROWS;
        invalidate();
    }

    /**
     * Draw circle minus
     *
     * @param pt1 Center of circle
     * @param Pt2 To calculate radius
     */
    public void drawCircleMinus(Point pt1, Point Pt2) {
        // Radius is computed at draw time from both points, so moving Pt2 enlarges or shrinks the
        // circle.
        m_Pt1 = pt1;
        m_Pt2 = Pt2;
        m_DrawCommands = DRAW_COMMANDS.CIRCLE_MINUS;
        invalidate();
    }

    /**
     * Draw circle plus
     *
     * @param pt1 Center of circle
     * @param Pt2 To calculate radius
     */
    public void drawCirclePlus(Point pt1, Point Pt2) {
        m_Pt1 = pt1;
        m_Pt2 = Pt2;
        m_DrawCommands = DRAW_COMMANDS.CIRCLE_PLUS;
        invalidate();
    }

    /**
     * Refresh counter display
     *
     * @param f_Counter Display or not
     */
    public void drawCounter(boolean f_Counter) {
        // Shows or hides only the counter; the bar keeps its own flag.
        m_f_Counter = f_Counter;
        invalidate();
    }

    /**
     * Refresh VCR display
     *
     * @param f_VCR Display or not
     */
    public void drawVCR(boolean f_VCR) {
        // Both flags follow this value, so showing the bar also shows the counter and hiding it
        // hides both.
        m_f_VCR = f_VCR;
        m_f_Counter = f_VCR;
        invalidate();
    }

    /**
     * Do a fancy flash screen
     */
    public void flashScreen() {
        // The white background fades out through the fade_out animation, and flashScreenListener
        // then restores transparency.
        setBackgroundColor(Color.WHITE);
        Animation fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
        fadeOut.setAnimationListener(flashScreenListener);
        startAnimation(fadeOut);
    }

    public String getM_CounterValue() {
        return m_CounterValue;
    }

    /**
     * Set the new value
     *
     * @param counterValue New value written to window.
     */
    public void setM_CounterValue(String counterValue) {
        // Redraw is requested only while the counter is visible; otherwise the new text appears
        // the next time the view draws.
        m_CounterValue = counterValue;
        if (m_f_Counter) {
            invalidate();
        }
    }

    /**
     * Actions on VCR bar (button, button done, slider, slider done)
     *
     * @param PtVCR Point touched
     * @param mode  Mode (button, button done, slider, slider done)
     */
    public void actionVCR(Point PtVCR, Display.MODE mode) {
        // The control is resolved from the raw touch x before any snapping, so half-slot regions
        // can tell fast from normal speed.
        VCRContext.VCR_CONTROL vcrDraw = getVCRControl(PtVCR.x);
        switch (mode) {
            case VCR_BUTTON:
                // A tap moves the selection to the center of the touched slot.
                m_PtVCR_x = (int) vCRControlSnap(PtVCR.x);
                switch (vcrDraw) {
                    // Repeated taps in slot 1 alternate BACKWARD and FAST_BACKWARD: any state
                    // other than BACKWARD becomes BACKWARD, and BACKWARD becomes FAST_BACKWARD.
                    case FAST_BACKWARD:
                    case BACKWARD:
                        switch (m_VCRControl) {
                            case BACKWARD:
                                m_VCRControl = VCRContext.VCR_CONTROL.FAST_BACKWARD;
                                break;
                            default:
                                m_VCRControl = VCRContext.VCR_CONTROL.BACKWARD;
                                break;
                        }
                        break;
                    case FAST_FORWARD:
                    case FORWARD:
                        switch (m_VCRControl) {
                            case FORWARD:
                                m_VCRControl = VCRContext.VCR_CONTROL.FAST_FORWARD;
                                break;
                            default:
                                m_VCRControl = VCRContext.VCR_CONTROL.FORWARD;
                                break;
                        }
                        break;
                    // Tapping slot 3 toggles between PLAY and PAUSE, showing the new state's icon
                    // in green while the finger is down.
                    case PLAY:
                        switch (m_VCRControl) {
                            case PAUSE:
                                m_VCRControl = VCRContext.VCR_CONTROL.PLAY;
                                m_VCRButtonArray.remove(3);
                                m_VCRButtonArray.add(3, getBitmap(VCRContext.VCR_CONTROL.PLAY, SELECTED_COLOR, false));
                                break;
                            default:
                                m_VCRControl = VCRContext.VCR_CONTROL.PAUSE;
                                m_VCRButtonArray.remove(3);
                                m_VCRButtonArray.add(3, getBitmap(VCRContext.VCR_CONTROL.PAUSE, SELECTED_COLOR, false));
                                break;
                        }
                        break;
                    default:
                        m_VCRControl = vcrDraw;
                        break;
                }
                break;
            // On release slot 3 shows, in white, the icon of the action the next tap would take:
            // play when paused, pause otherwise.
            case VCR_BUTTON_DONE:
                switch (m_VCRControl) {
                    case PAUSE:
                        m_VCRButtonArray.remove(3);
                        m_VCRButtonArray.add(3, getBitmap(VCRContext.VCR_CONTROL.PLAY, DEFAULT_COLOR, false));
                        break;
                    default:
                        m_VCRButtonArray.remove(3);
                        m_VCRButtonArray.add(3, getBitmap(VCRContext.VCR_CONTROL.PAUSE, DEFAULT_COLOR, false));
                        break;
                }
                break;
            // While sliding, the selection follows the finger without snapping, and the state
            // becomes whatever lies under it.
            case VCR_SLIDE:
                m_PtVCR_x = PtVCR.x;
                switch (vcrDraw) {
                    // Sliding over slot 3 always yields PAUSE; its icon turns to a green pause
                    // unless the state was already PAUSE or PLAY.
                    case PLAY:
                        switch (m_VCRControl) {
                            case PAUSE:
                            case PLAY:
                                break;
                            default:
                                m_VCRButtonArray.remove(3);
                                m_VCRButtonArray.add(3, getBitmap(VCRContext.VCR_CONTROL.PAUSE, SELECTED_COLOR, false));
                                break;
                        }
                        vcrDraw = VCRContext.VCR_CONTROL.PAUSE;
                        break;
                    case FAST_BACKWARD:
                    case BACKWARD:
                    case FORWARD:
                    case FAST_FORWARD:
                        break;
                    // Over an event or image slot, slot 3 shows a white pause icon and the state
                    // becomes that slot's control.
                    default:
                        m_VCRButtonArray.remove(3);
                        m_VCRButtonArray.add(3, getBitmap(VCRContext.VCR_CONTROL.PAUSE, DEFAULT_COLOR, false));
                        break;
                }
                m_VCRControl = vcrDraw;
                break;
            case VCR_SLIDE_DONE:
                // Ending a slide always returns to PAUSE and snaps the selection back to slot 3.
                setM_VCRControl(VCRContext.VCR_CONTROL.PAUSE);
                break;
        }
        invalidate();
    }

    /**
     * Given the touch point in vcr bar, get the corresponding control icon
     *
     * @param xpos Touch point
     * @return Corresponding control
     */
    private VCRContext.VCR_CONTROL getVCRControl(int xpos) {
        // Slots 1 and 5 are split in half: the outer halves give the fast variants and the inner
        // halves the normal ones.
        float controlWidth = vCRControlWidth();
        float halfControlWidth = controlWidth / 2;
        // x is measured from the bar's left edge; negative values fall into PREVIOUS_EVENT and
        // values past the bar into NEXT_EVENT.
        float x = xpos - (VCR_BAR_OFFSET_X + m_LeftInset);
        if (x < controlWidth) {
            return VCRContext.VCR_CONTROL.PREVIOUS_EVENT;
        }
        // Example with 151.7 px slots and no inset: touch x 200 gives 191, below 227.6, so
        // FAST_BACKWARD; touch x 250 gives 241, so BACKWARD.
        if (x < controlWidth + halfControlWidth) {
            return VCRContext.VCR_CONTROL.FAST_BACKWARD;
        }
        if (x < controlWidth * 2) {
            return VCRContext.VCR_CONTROL.BACKWARD;
        }
        if (x < controlWidth * 3) {
            return VCRContext.VCR_CONTROL.PREVIOUS_IMAGE;
        }
        if (x < controlWidth * 4) {
            return VCRContext.VCR_CONTROL.PLAY;
        }
        if (x < controlWidth * 5) {
            return VCRContext.VCR_CONTROL.NEXT_IMAGE;
        }
        if (x < controlWidth * 5 + halfControlWidth) {
            return VCRContext.VCR_CONTROL.FORWARD;
        }
        if (x < controlWidth * 6) {
            return VCRContext.VCR_CONTROL.FAST_FORWARD;
        }
        // >= controlWidth * 6
        return VCRContext.VCR_CONTROL.NEXT_EVENT;
    }

    /**
     * Coordinates
     *
     * @return VCR bar top(window top border is at 0)
     */
    public int getVCRTop() {
        // Computed as view height minus bar height minus bottom inset, without the line width that
        // onDraw also subtracts.
        return (int) (getHeight() - vCRHeight() - m_BottomInset);
    }

    /**
     * Coordinates
     *
     * @return VCR bar height
     */
    private float vCRHeight() {
        return VCR_BAR_HEIGHT;
    }

    /**
     * Coordinates
     *
     * @return VCR bar width
     */
    private float vCRWidth() {
        // Negative while the view width is still zero, which is why the selection is re-snapped in
        // onSizeChanged.
        return getWidth() - (VCR_BAR_OFFSET_X * 2) - m_LeftInset - m_RightInset;
    }

    /**
     * Coordinates
     *
     * @return VCR control{FAST FORWARD, FORWARD, PAUSE, PLAY, ...} width
     */
    private float vCRControlWidth() {
        return vCRWidth() / VCR_BAR_NB_CONTROLS;
    }

    /**
     * Given the x value, get the corresponding control position
     *
     * @param x Input value in pixels
     * @return Corresponding control position
     */
    private float vCRControlSnap(int x) {
        // Finds the first slot whose right edge lies past x; a touch left of the bar therefore
        // snaps to slot 0.
        float controlWidth = vCRControlWidth();
        int i;
        for (i = 0; i < VCR_BAR_NB_CONTROLS; i++) {
            float value = x;
            if (value < (i + 1) * controlWidth + VCR_BAR_OFFSET_X + m_LeftInset) {
                break;
            }
        }
        // A touch beyond the last slot's right edge keeps its raw x instead of snapping.
        return (i == VCR_BAR_NB_CONTROLS) ? x : vCRControlXPosForIndex(i);
    }

    /**
     * Given a control, get the corresponding x value
     *
     * @param vcrDraw Control (FAST FORWARD, FORWARD, PAUSE, ...)
     * @return Corresponding x value in pixels
     */
    private float vCRControlSnap(VCRContext.VCR_CONTROL vcrDraw) {
        // Fast and normal variants share slots 1 and 5, and PLAY and PAUSE share slot 3; any other
        // value returns 0.
        switch (vcrDraw) {
            case PREVIOUS_EVENT:
                return vCRControlXPosForIndex(0);
            case FAST_BACKWARD:
            case BACKWARD:
                return vCRControlXPosForIndex(1);
            case PREVIOUS_IMAGE:
                return vCRControlXPosForIndex(2);
            case PLAY:
            case PAUSE:
                return vCRControlXPosForIndex(3);
            case NEXT_IMAGE:
                return vCRControlXPosForIndex(4);
            case FORWARD:
            case FAST_FORWARD:
                return vCRControlXPosForIndex(5);
            case NEXT_EVENT:
                return vCRControlXPosForIndex(6);
            default:
                return 0;
        }
    }

    /**
     * Given an index, get the corresponding x value
     *
     * @param i Index value
     * @return Corresponding x value in pixels
     */
    private float vCRControlXPosForIndex(int i) {
        // Slot center: half a slot plus i whole slots, shifted by the bar's left edge; e.g. i = 2
        // with 151.7 px slots and a 9 px offset gives 388.3.
        return vCRControlWidth() * (1 + 2 * i) / 2 + VCR_BAR_OFFSET_X + m_LeftInset;
    }

    /**
     * Window new size
     *
     * @param w    New width
     * @param h    New height
     * @param oldw Previous width
     * @param oldh Previous height
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Re-snaps the selection to the current control's slot so it follows the new bar width.
        m_PtVCR_x = (int) vCRControlSnap(m_VCRControl);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public VCRContext.VCR_CONTROL getM_VCRControl() {
        return m_VCRControl;
    }

    public void setM_VCRControl(VCRContext.VCR_CONTROL vcrControl) {
        // Slot 3 shows the play icon when paused and the pause icon otherwise, both in white; no
        // redraw is requested here, so callers invalidate when needed.
        m_VCRControl = vcrControl;
        switch (m_VCRControl) {
            case PAUSE:
                m_VCRButtonArray.remove(3);
                m_VCRButtonArray.add(3, getBitmap(VCRContext.VCR_CONTROL.PLAY, DEFAULT_COLOR, false));
                break;
            default:
                m_VCRButtonArray.remove(3);
                m_VCRButtonArray.add(3, getBitmap(VCRContext.VCR_CONTROL.PAUSE, DEFAULT_COLOR, false));
                break;
        }
        m_PtVCR_x = (int) vCRControlSnap(m_VCRControl);
    }
}
