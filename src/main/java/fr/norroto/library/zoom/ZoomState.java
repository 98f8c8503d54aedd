/*
 * Mutable pan and zoom model that views observe. The setters only mark the object changed; the
 * caller must call notifyObservers() once after setting values, and that call reaches observers
 * such as ImageZoomView a single time. All values start at 0, and ImageZoomView draws nothing
 * while zoom is 0.
 */
package fr.norroto.library.zoom;

import java.util.Observable;

/**
 * Pan and zoom of an image view. Pan is the point of the image shown at the centre of the view,
 * as fractions of the image (0.5, 0.5 is the image centre); zoom 1 fits the whole image in the
 * view. Observers are told after notifyObservers() when a value changed.
 */
public class ZoomState extends Observable {

    private float mZoom;
    private float mPanX;
    private float mPanY;

    public float getPanX() {
        return mPanX;
    }

    public float getPanY() {
        return mPanY;
    }

    public float getZoom() {
        return mZoom;
    }

    public void setPanX(float panX) {
        if (panX != mPanX) {
            mPanX = panX;
            setChanged();
        }
    }

    public void setPanY(float panY) {
        if (panY != mPanY) {
            mPanY = panY;
            setChanged();
        }
    }

    public void setZoom(float zoom) {
        if (zoom != mZoom) {
            mZoom = zoom;
            setChanged();
        }
    }

    /**
     * Zoom along x, relative to the view's width: with an image relatively wider than the view
     * (aspect quotient above 1) the width fits at zoom 1, else the height does.
     */
    public float getZoomX(float aspectQuotient) {
        // With quotient 2 and zoom 1, this gives 1 and getZoomY gives 0.5: the width fills the
        // view and the height covers half of it. At zoom 3 they give 3 and 1.5.
        return Math.min(mZoom, mZoom * aspectQuotient);
    }

    /**
     * Zoom along y, relative to the view's height
     */
    public float getZoomY(float aspectQuotient) {
        return Math.min(mZoom, mZoom / aspectQuotient);
    }
}
