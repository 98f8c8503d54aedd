/*
 * Draws the visible part of a bitmap, scaled into the view. setImageBitmap and onLayout keep the
 * AspectQuotient current from the view's and the bitmap's sizes. setZoomState subscribes to a
 * ZoomState, whose notifications call invalidate(). onDraw then turns pan, zoom and the quotient
 * into a source rectangle of the bitmap and a destination rectangle of the view. Nothing is drawn
 * until a bitmap, a state with positive zoom and a positive quotient are all present.
 */
package fr.norroto.library.zoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.Observable;
import java.util.Observer;

/**
 * View showing the part of a bitmap that the pan and zoom of its ZoomState select. It redraws
 * whenever the ZoomState notifies it.
 */
public class ImageZoomView extends View implements Observer {

    /**
     * FILTER_BITMAP_FLAG makes the scaled bitmap draw with bilinear filtering. The two rectangles
     * are fields reused by every onDraw.
     */
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect mRectSrc = new Rect();
    private final Rect mRectDst = new Rect();
    private final AspectQuotient mAspectQuotient = new AspectQuotient();

    private Bitmap mBitmap;
    private ZoomState mState;

    public ImageZoomView(Context context) {
        super(context);
    }

    public ImageZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows bitmap; null clears the view
     */
    public void setImageBitmap(Bitmap bitmap) {
        mBitmap = bitmap;

        if (mBitmap != null) {
            // Before the first layout, getWidth() and getHeight() are 0, so this update is ignored
            // and onLayout supplies the quotient later.
            mAspectQuotient.updateAspectQuotient(getWidth(), getHeight(), mBitmap.getWidth(),
                    mBitmap.getHeight());
        }
        invalidate();
    }

    public AspectQuotient getAspectQuotient() {
        return mAspectQuotient;
    }

    /**
     * Observes state instead of the previous one
     */
    public void setZoomState(ZoomState state) {
        if (mState != null) {
            // Detaching from the old state stops its changes from redrawing this view.
            mState.deleteObserver(this);
        }

        mState = state;
        mState.addObserver(this);

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // These checks keep the divisions below away from zero. A zero zoom or a zero quotient
        // would make zoomX 0, and the quotient stays 0 until both sizes are known.
        if (mBitmap == null || mBitmap.isRecycled() || mState == null
                || mAspectQuotient.get() <= 0 || mState.getZoom() <= 0) {
            return;
        }

        final float aspectQuotient = mAspectQuotient.get();

        final int viewWidth = getWidth();
        final int viewHeight = getHeight();
        final int bitmapWidth = mBitmap.getWidth();
        final int bitmapHeight = mBitmap.getHeight();

        final float panX = mState.getPanX();
        final float panY = mState.getPanY();
        // Screen pixels per bitmap pixel on each axis
        final float zoomX = mState.getZoomX(aspectQuotient) * viewWidth / bitmapWidth;
        final float zoomY = mState.getZoomY(aspectQuotient) * viewHeight / bitmapHeight;

        // The source rectangle is centred on the pan point and as large as the view at this zoom
        mRectSrc.left = (int) (panX * bitmapWidth - viewWidth / (zoomX * 2));
        mRectSrc.top = (int) (panY * bitmapHeight - viewHeight / (zoomY * 2));
        mRectSrc.right = (int) (mRectSrc.left + viewWidth / zoomX);
        mRectSrc.bottom = (int) (mRectSrc.top + viewHeight / zoomY);
        mRectDst.left = getPaddingLeft();
        mRectDst.top = getPaddingTop();
        mRectDst.right = getPaddingLeft() + viewWidth;
        mRectDst.bottom = getPaddingTop() + viewHeight;

        // Where the source rectangle leaves the bitmap, the destination shrinks by as much
        if (mRectSrc.left < 0) {
            // Continuing the example: a top of -200 moves the destination top down by 200 * 0.5 =
            // 100, and the bottom branch raises the bottom by 100. The image fills rows 100 to
            // 300, with empty bands above and below.
            mRectDst.left += -mRectSrc.left * zoomX;
            mRectSrc.left = 0;
        }
        if (mRectSrc.right > bitmapWidth) {
            mRectDst.right -= (mRectSrc.right - bitmapWidth) * zoomX;
            mRectSrc.right = bitmapWidth;
        }
        if (mRectSrc.top < 0) {
            mRectDst.top += -mRectSrc.top * zoomY;
            mRectSrc.top = 0;
        }
        if (mRectSrc.bottom > bitmapHeight) {
            mRectDst.bottom -= (mRectSrc.bottom - bitmapHeight) * zoomY;
            mRectSrc.bottom = bitmapHeight;
        }

        canvas.drawBitmap(mBitmap, mRectSrc, mRectDst, mPaint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (mBitmap != null) {
            // This runs on every layout, so a resize or rotation refreshes the quotient;
            // AspectQuotient notifies only when the value really changes.
            mAspectQuotient.updateAspectQuotient(right - left, bottom - top, mBitmap.getWidth(),
                    mBitmap.getHeight());
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Called from ZoomState.notifyObservers. invalidate only schedules onDraw, so several
        // notifications before the next frame lead to one draw.
        invalidate();
    }
}
