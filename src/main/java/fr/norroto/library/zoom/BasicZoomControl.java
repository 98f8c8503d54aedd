package fr.norroto.library.zoom;

import java.util.Observable;
import java.util.Observer;

/**
 * Basic zoom control. In addition to the normal zoom handling, it fixes the
 * constraints of the pan so the displayed image always fills the full screen.
 *
 */
public class BasicZoomControl implements Observer {

    /**
     * Upper limit of the zoom.
     */
    private final static float MAX_ZOOM = 20;  // x20

    /**
     * Lower limit of the zoom.
     */
    private final static float MIN_ZOOM = 1;  // min is full of image

    private AspectQuotient mAspectQuotient;
    private final ZoomState mState = new ZoomState();


    public void setAspectQuotient(AspectQuotient aspectQuotient) {
        if (mAspectQuotient != null) {
            mAspectQuotient.deleteObserver(this);
        }
        mAspectQuotient = aspectQuotient;
        // This must be called before zoom, pan or update, or mAspectQuotient is null there. The
        // previous source is detached so only one quotient triggers clamping.
        mAspectQuotient.addObserver(this);
    }

    public ZoomState getZoomState() {
        return mState;
    }

    public void zoom(float scale, float x, float y) {
        float aspectQuotient = mAspectQuotient.get();

        // The pan moves by the offset divided by that axis's zoom, so the same gesture moves the
        // view less when zoomed in. Pan uses the zoom from before the scale is applied.
        mState.setPanX(mState.getPanX() + x / mState.getZoomX(aspectQuotient));
        mState.setPanY(mState.getPanY() + y / mState.getZoomY(aspectQuotient));
        mState.setZoom(mState.getZoom() * scale);
        // limit zoom so we don't zoom in/out too much
        limitZoom();
        // Zoom is clamped before pan because the pan bounds depend on the final zoom.
        limitPan();
        mState.notifyObservers();
    }

    public void pan(float x, float y) {
        float aspectQuotient = mAspectQuotient.get();

        mState.setPanX(mState.getPanX() + x / mState.getZoomX(aspectQuotient));
        mState.setPanY(mState.getPanY() + y / mState.getZoomY(aspectQuotient));
        // limit scrolling
        limitPan();
        mState.notifyObservers();
    }

    /**
     * limit pan at different zoom and aspect quotient values so the view always
     * shows a full picture. This is done by values in the range [0, 0.5]
     */
    private float getMaxPanDelta(float zoom) {
        // At zoom 2 the result is 0.25, so pan stays in [0.25, 0.75]. At zoom 1 the result is 0,
        // which pins pan to 0.5. Below 1 the result would be negative and is clamped to 0.
        return Math.max(0, (zoom - 1) / zoom * 0.5f);
    }

    private void limitZoom() {
        if (mState.getZoom() < MIN_ZOOM) {
            mState.setZoom(MIN_ZOOM);
        } else if (mState.getZoom() > MAX_ZOOM) {
            mState.setZoom(MAX_ZOOM);
        }
    }

    private void limitPan() {
        float aspectQuotient = mAspectQuotient.get();
        float zoomX = mState.getZoomX(aspectQuotient);
        float zoomY = mState.getZoomY(aspectQuotient);
        float minPanX = 0.5f - getMaxPanDelta(zoomX);
        float maxPanX = 0.5f + getMaxPanDelta(zoomX);
        float minPanY = 0.5f - getMaxPanDelta(zoomY);
        float maxPanY = 0.5f + getMaxPanDelta(zoomY);

        if (mState.getPanX() < minPanX) {
            mState.setPanX(minPanX);
        }
        if (mState.getPanX() > maxPanX) {
            mState.setPanX(maxPanX);
        }
        if (mState.getPanY() < minPanY) {
            mState.setPanY(minPanY);
        }
        if (mState.getPanY() > maxPanY) {
            mState.setPanY(maxPanY);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // restrain zoom and pan on values of aspectQuotient
        limitZoom();
        // Values are clamped here, but the state's observers are not notified.
        limitPan();
    }
}
