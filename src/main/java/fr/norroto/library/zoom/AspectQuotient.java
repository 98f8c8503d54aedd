/*
 * Observable holder for one float: the image's width-to-height ratio divided by the view's.
 * ImageZoomView feeds it sizes and reads it in onDraw to split the zoom between the axes.
 */
package fr.norroto.library.zoom;

import java.util.Observable;

/**
 * Aspect ratio of the image divided by the aspect ratio of the view. Observers are told when it
 * changes.
 */
public class AspectQuotient extends Observable {

    private float mAspectQuotient;

    public float get() {
        return mAspectQuotient;
    }

    /**
     * Recomputes the quotient from the view's and the image's sizes; observers are notified when
     * it changed. Empty sizes change nothing.
     */
    public void updateAspectQuotient(float viewWidth, float viewHeight, float contentWidth,
            float contentHeight) {
        if (viewWidth <= 0 || viewHeight <= 0 || contentWidth <= 0 || contentHeight <= 0) {
            return;
        }

        // A 1000x500 image in a 400x800 view gives 2 / 0.5 = 4; a value above 1 means the image is
        // relatively wider than the view. The field starts at 0, so the first valid sizes always
        // notify.
        final float aspectQuotient = (contentWidth / contentHeight) / (viewWidth / viewHeight);

        if (aspectQuotient != mAspectQuotient) {
            mAspectQuotient = aspectQuotient;
            setChanged();
            notifyObservers();
        }
    }
}
