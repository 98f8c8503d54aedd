/*
 * Drives the display of one camera as a state machine advanced one step per call to g7, with m_G7
 * choosing the step and m_InitG7 choosing the sub-step inside INIT. Requests to the box are split
 * into a Q_ step that sends them and an R_ step that reads the answer. When a send fails, the Q_
 * step returns the current state, so the same send is retried on the next call. FLAGS_TEST is the
 * hub: it checks the request flags in a fixed priority order and routes to the matching step, and
 * most steps come back to it through Q_GET_IMAGE and DISPLAY. The digital view center (500, 500
 * being the middle), zoom (1 to 20), mode byte and date are stored on the camera object passed to
 * each box request.
 */
package fr.norroto.library.G7;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import fr.norroto.library.Application;
import fr.norroto.library.R;
import fr.norroto.library.device.Camera;
import fr.norroto.library.error.Error;
import fr.norroto.library.utils.BitmapUtils;
import fr.norroto.library.vcr.VCRContext;
import fr.norroto.library.zoom.ZoomUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;

/**
 * Reads fields inherited from G7SingleView: the gesture points m_Pt1 and m_Pt2, the view size, the
 * zoom step m_Zoom, the date m_Date and the slide, zoom, display and snapshot flags. Apart from
 * clearing those flags, this class does not set them.
 */
public class G7CameraEbooBox extends G7SingleView {

    /**
     * Bounds handed to ZoomUtils.calculateZoom. At ZOOM_MIN the whole image is shown, so slide
     * does nothing and zoom recenters the view.
     */
    private static final int ZOOM_MIN = 1;
    private static final int ZOOM_MAX = 20;
    /**
     * Minimum step play applies to the camera date when the computed date would not move past it,
     * so playback keeps advancing in its direction.
     */
    private static final int EPSILON = 2;

    /**
     * Any of these three mode-change flags sends FLAGS_TEST into INIT with the SWAP_MODE sub-step,
     * whose first action clears them again.
     */
    private boolean m_f_RealTime;
    private boolean m_f_Calendar;
    private boolean m_f_VCR;
    private boolean m_f_Date;
    /**
     * Raised when the VCR view changes, so the event matrix rectangle is sent again before any
     * gesture is handled.
     */
    private boolean m_f_EventMatrice;

    /**
     * Static, so one Paint with antialiasing and bitmap filtering is shared by every drawBitmap
     * call in all instances.
     */
    private static final Paint SCALE_PAINT = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    // Minimum delay (ms) between two VCR control requests
    private static final int DELAY_BETWEEN_CONTROL = 750;


    /**
     * Sub-state used only while m_G7 is INIT. It keeps its value between calls, so INIT can run
     * INIT, then Q_GET_IMAGE, then R_GET_IMAGE over successive calls, or SWAP_MODE when a mode
     * flag was raised.
     */
    private  G7SingleView.G7 m_InitG7;

    /**
     * Starts with both m_G7 and m_InitG7 at INIT, so the first g7 call resets the view for the
     * camera's display mode.
     */
    public G7CameraEbooBox(Application application) {
        m_p_Application = application;
        m_p_EbooBox = application.getM_p_EbooBox();
        m_p_Camera = application.getM_p_Camera();
        m_G7 = G7SingleView.G7.INIT;
        m_InitG7 = G7SingleView.G7.INIT;
        m_Ret = Error.RET.OK;
    }


    @Override
    public Error.RET g7() {

        switch (m_G7) {
            // Every call made while in INIT clears all request flags first, including any raised
            // by the previous INIT call.
            case INIT:
                m_f_RealTime = false;
                m_f_Calendar = false;
                m_f_VCR = false;
                setM_f_Rotation(false);
                m_f_Slide = false;
                m_f_Zoom = false;
                m_f_Display = false;
                m_f_Snapshot = false;
                m_f_EventMatrice = false;
                switch (m_InitG7) {
                    case INIT:
                        // Init value for image
                        m_p_Camera.setM_ImageRef(0);
                        // 500 is the middle of the 1000-wide range used by centerLimit, and zoom 1
                        // is ZOOM_MIN, so this is the full, centered view.
                        m_p_Camera.setM_CenterX((short) 500);
                        m_p_Camera.setM_CenterY((short) 500);
                        m_p_Camera.setM_Zoom((short) 1);
                        // Real time leaves INIT at once, and FLAGS_TEST then requests images.
                        // Calendar and VCR first fetch one image through the Q_GET_IMAGE sub-step.
                        switch (m_p_Camera.getM_DisplayMode()) {
                            case REAL_TIME:
                                m_G7 = G7SingleView.G7.FLAGS_TEST;
                                break;
                            case VCR:
                                m_f_EventMatrice = true;
                                // pas de break!
                            case CALENDAR:
                                m_InitG7 = G7SingleView.G7.Q_GET_IMAGE;
                                break;
                            default:
                                break;
                        }
                        break;
                    case Q_GET_IMAGE:
                        // The mode byte is switched to 5 only while this one request is sent, then
                        // restored, so later requests keep the previous mode.
                        byte mode = m_p_Camera.getM_Mode();

                        m_p_Camera.setM_Mode((byte) 5);
                        // If the request cannot be sent, qGetImage returns m_G7, which is INIT
                        // here. The init sub-state then restarts from INIT and resets the view
                        // again. An undisplayable camera gets its placeholder at once and qGetImage
                        // returns FLAGS_TEST, which leaves the init sequence.
                        m_InitG7 = qGetImage();
                        m_p_Camera.setM_Mode(mode);
                        if (m_InitG7 == G7SingleView.G7.FLAGS_TEST) {
                            m_G7 = G7SingleView.G7.FLAGS_TEST;
                        }
                        break;
                    // The answer decides m_G7 directly. On OK this leads to FLAGS_TEST with the
                    // display flag set, so the fetched image is drawn next.
                    case R_GET_IMAGE:
                        m_G7 = rGetImage();
                        break;
                    // Applies the display mode already set on the camera and pauses VCR playback.
                    // Real time gets mode 0, which qGetImage turns into a live stream request.
                    // Calendar and VCR get mode 7 and stop the live stream.
                    case SWAP_MODE:
                        m_p_Camera.getM_VCRContext().setM_VCRControl(VCRContext.VCR_CONTROL.PAUSE);
                        switch (m_p_Camera.getM_DisplayMode()) {
                            case REAL_TIME:
                                // A pilotable camera in real time is moved with PTZ commands
                                // instead of the digital center and zoom, so those are reset to
                                // the full view.
                                if(m_p_Camera.isPilotable()){
                                    m_p_Camera.setM_ImageRef(0);
                                    m_p_Camera.setM_CenterX((short) 500);
                                    m_p_Camera.setM_CenterY((short) 500);
                                    m_p_Camera.setM_Zoom((short) 1);
                                }
                                m_p_Camera.setM_Mode((byte) 0);
                                break;
                            case VCR:
                                m_f_EventMatrice = true;
                                // pas de break!
                            case CALENDAR:
                                m_p_Camera.setM_Mode((byte) 7);
                                m_p_EbooBox.stopRealTimeStream();
                                break;
                            default:
                                break;
                        }
                        // The swap does not fetch an image itself. In real time FLAGS_TEST falls
                        // through to Q_GET_IMAGE on its own, and in VCR the event matrix is sent
                        // first.
                        m_G7 = G7SingleView.G7.FLAGS_TEST;
                        break;
                    default:
                        break;
                }
                break;
            case Q_GET_IMAGE:
                m_G7 = qGetImage();
                break;
            case R_GET_IMAGE:
                m_G7 = rGetImage();
                break;
            case DISPLAY:
                m_G7 = display();
                break;
            // Only the first raised flag is handled per pass, and its handler clears it. The order
            // sets priority: mode changes, event matrix, rotation, slide, zoom, snapshot, display,
            // date, then the VCR controls.
            case FLAGS_TEST:
                if (m_f_RealTime) {
                    m_G7 = G7SingleView.G7.INIT;
                    m_InitG7 = G7SingleView.G7.SWAP_MODE;             // Manage view param
                    break;
                }
                if (m_f_Calendar) {
                    m_G7 = G7SingleView.G7.INIT;
                    m_InitG7 = G7SingleView.G7.SWAP_MODE;             // Manage view param
                    break;
                }
                if (m_f_VCR) {
                    m_G7 = G7SingleView.G7.INIT;
                    m_InitG7 = G7SingleView.G7.SWAP_MODE;             // Manage view param
                    break;
                }
                // Sent before any gesture so the box works with the rectangle of the current view.
                if(m_f_EventMatrice){
                    m_G7 = G7SingleView.G7.Q_SET_EVENT_MATRICE;
                    break;
                }
                if(isM_f_Rotation()) {
                    m_G7 = G7SingleView.G7.ROTATION;
                    break;
                }
                // A pilotable real-time camera pans physically with a PTZ request. Every other
                // case pans the digital view.
                if(m_f_Slide) {
                    m_G7 = G7SingleView.G7.SLIDE;
                    if((m_p_Camera.getM_DisplayMode() == Camera.DISPLAY_MODE.REAL_TIME) && (m_p_Camera.isPilotable())){
                        m_G7 = G7SingleView.G7.Q_PTZ_SLIDE;
                    }
                    break;
                }
                if(m_f_Zoom) {
                    m_G7 = G7SingleView.G7.ZOOM;
                    // A pilotable real-time zoom first moves the camera to the touched point, then
                    // zooms, through Q_PTZ_CENTER_ZOOM.
                    if((m_p_Camera.getM_DisplayMode() == Camera.DISPLAY_MODE.REAL_TIME) && (m_p_Camera.isPilotable())){
                        m_G7 = G7SingleView.G7.Q_PTZ_CENTER_ZOOM;
                    }
                    break;
                }
                if(m_f_Snapshot) {
                    m_G7 = G7SingleView.G7.Q_SNAPSHOT;
                    break;
                }
                if (m_f_Display) {
                    m_G7 = G7SingleView.G7.DISPLAY;
                    break;
                }
                if (m_f_Date) {
                    m_G7 = G7SingleView.G7.DATE;
                    break;
                }
                // This class never clears the VCR control flags. While one stays set, every pass
                // through FLAGS_TEST repeats its step, paced by the delay check in that step.
                if (m_p_Camera.getM_VCRContext().isM_f_PreviousImage()) {
                    m_G7 = G7SingleView.G7.PREVIOUS_IMAGE;
                    break;
                }
                if (m_p_Camera.getM_VCRContext().isM_f_NextImage()) {
                    m_G7 = G7SingleView.G7.NEXT_IMAGE;
                    break;
                }
                if (m_p_Camera.getM_VCRContext().isM_f_Play()) {
                    m_G7 = G7SingleView.G7.PLAY;
                    break;
                }
                if (m_p_Camera.getM_VCRContext().isM_f_PreviousEvent()) {
                    m_G7 = G7SingleView.G7.PREVIOUS_EVENT;
                    break;
                }
                if (m_p_Camera.getM_VCRContext().isM_f_NextEvent()) {
                    m_G7 = G7SingleView.G7.NEXT_EVENT;
                    break;
                }
                // With nothing pending, real time loops Q_GET_IMAGE, R_GET_IMAGE, FLAGS_TEST,
                // DISPLAY, FLAGS_TEST. Calendar and VCR wait here for a flag.
                if (m_p_Camera.getM_DisplayMode() == Camera.DISPLAY_MODE.REAL_TIME) {
                    m_G7 = G7SingleView.G7.Q_GET_IMAGE;
                    break;
                }
                break;
            case ROTATION:
                // In calendar and VCR, the image refetched after the view change is requested with
                // mode 5. VCR also queues the event matrix for the new view.
                switch (m_p_Camera.getM_DisplayMode()) {
                    case VCR:
                        m_f_EventMatrice = true;
                        // pas de break!!!
                    case CALENDAR:
                        m_p_Camera.setM_Mode((byte) 5);
                        break;
                    default:
                        break;
                }
                m_G7 = rotation();
                break;
            case SLIDE:
                switch (m_p_Camera.getM_DisplayMode()) {
                    case VCR:
                        m_f_EventMatrice = true;
                        // pas de break!!!
                    case CALENDAR:
                        m_p_Camera.setM_Mode((byte) 5);
                        break;
                    default:
                        break;
                }
                m_G7 = slide();
                break;
            case Q_PTZ_SLIDE:
                m_G7 = qPTZSlide();
                break;
            case R_PTZ_SLIDE:
                m_G7 = rPTZSlide();
                break;
            case ZOOM:
                switch (m_p_Camera.getM_DisplayMode()) {
                    case VCR:
                        m_f_EventMatrice = true;
                        // pas de break!!!
                    case CALENDAR:
                        m_p_Camera.setM_Mode((byte) 5);
                        break;
                    default:
                        break;
                }
                m_G7 = zoom();
                break;
            case Q_PTZ_ZOOM:
                m_G7 = qPTZZoom();
                break;
            case R_PTZ_ZOOM:
                m_G7 = rPTZZoom();
                break;
            case Q_PTZ_CENTER_ZOOM:
                m_G7 = qPTZCenterZoom();
                break;
            case R_PTZ_CENTER_ZOOM:
                m_G7 = rPTZCenterZoom();
                break;
            case DATE:
                m_G7 = getDate();
                break;
            case Q_SNAPSHOT:
                m_G7 = qSnapshot();
                break;
            case R_SNAPSHOT:
                m_G7 = rSnapshot();
                break;
            case Q_SET_EVENT_MATRICE:
                m_G7 = qSetEventMatrice();
                break;
            case R_SET_EVENT_MATRICE:
                m_G7 = rSetEventMatrice();
                break;
            case PLAY:
                m_G7 = play();
                break;
            case PREVIOUS_IMAGE:
                m_G7 = previousImage();
                break;
            case NEXT_IMAGE:
                m_G7 = nextImage();
                break;
            case PREVIOUS_EVENT:
                m_G7 = previousEvent();
                break;
            case NEXT_EVENT:
                m_G7 = nextEvent();
                break;
            default:
                break;
        }
        return m_Ret;
    }

    @Override
    protected  G7SingleView.G7 qGetImage() {
        if(m_p_Camera.isDisplayable()) {
            if(m_p_Camera.getM_Mode()!=0) {
                if(m_p_EbooBox.getImage(m_p_Camera)){
                    return G7SingleView.G7.R_GET_IMAGE;
                }
            } else {
                if(m_p_EbooBox.getLiveImageStreamForCamera(m_p_Camera)){
                    return G7SingleView.G7.R_GET_IMAGE;
                }
            }
        } else {
            Bitmap bitmap = Bitmap.createBitmap(m_p_Camera.getM_Width(),m_p_Camera.getM_Height(), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);

            Bitmap forbidId = BitmapFactory.decodeResource(m_p_Application.getResources(), R.drawable.forbidden);
            Bitmap resizedForbidId;
            float size;

            if (forbidId != null) {
                // The icon is scaled to half the smaller side and centered. For a 640x480 camera
                // it is 240x240, drawn at (200, 120).
                size = (int) (0.5f * Math.min(canvas.getWidth(), canvas.getHeight()));
                resizedForbidId = BitmapUtils.resizeBitmap(forbidId, (int)size, (int)size);
                canvas.drawBitmap(
                        resizedForbidId,
                        (canvas.getWidth() - resizedForbidId.getWidth()) / 2,
                        (canvas.getHeight() - resizedForbidId.getHeight()) / 2,
                        SCALE_PAINT
                );
                // Only the scaled copy is recycled, once it has been drawn into the new bitmap.
                resizedForbidId.recycle();
            }
            m_p_Camera.setM_ImageRef(0);
            m_p_Camera.setM_ImageBitmap(bitmap);
            // The listener is told with 1 that a new bitmap is ready. Returning FLAGS_TEST skips
            // the answer step because nothing was sent.
            m_p_Application.sendChangeStateToListener(1, m_Ret);
            return G7SingleView.G7.FLAGS_TEST;
        }
        return m_G7;
    }

    @Override
    protected  G7SingleView.G7 rGetImage() {
        G7SingleView.G7 ret = m_G7;

        m_Ret = m_p_EbooBox.answer();
        switch (m_Ret) {
            case OK:
                ret = G7SingleView.G7.FLAGS_TEST;
                m_f_Display = true;
                break;
            case CONNECTION_CLOSED:
            case NO_NETWORK:
            case ERROR:
            case TIMEOUT:
                // On a network failure the listener gets -1 with the code, and the machine stops
                // in IDLE until it is moved on from outside this class.
                m_p_Application.sendChangeStateToListener(-1, m_Ret);
                ret = G7SingleView.G7.IDLE;
                break ;
        }
        return ret ;
    }

    @Override
    protected  G7SingleView.G7 display() {
        // Display and recycle all old image
        if(m_p_Camera.isFilterNoImage()){
            m_f_Display = false;
            return G7SingleView.G7.FLAGS_TEST;
        }
        Bitmap bitmap;
        Bitmap resizedId;
        Bitmap id;
        float size;
        int i;
        // Status 1 composes received tiles, 3 draws the disconnected icon and 0 draws the no-image
        // icon. Any other status leaves the current bitmap untouched and sends no notification.
        switch (m_p_Camera.getM_Status()) {
            case 1:
                if (m_p_Camera.getM_NbImage() > 0) {
                    // The canvas takes the received image size when it is positive and the camera
                    // size otherwise.
                    bitmap = Bitmap.createBitmap(
                            m_p_Camera.getM_ImageWidth() > 0 ? (int) m_p_Camera.getM_ImageWidth() : (int) m_p_Camera.getM_Width(),
                            m_p_Camera.getM_ImageHeight() > 0 ? (int) m_p_Camera.getM_ImageHeight() : (int) m_p_Camera.getM_Height(),
                            Bitmap.Config.RGB_565
                    );
                    Canvas canvas = new Canvas(bitmap);
                    Bitmap tmpBitmap = m_p_Camera.getM_ImageBitmap();
                    if(tmpBitmap != null){
                        // The previous bitmap is drawn underneath, so tiles placed at offsets
                        // update only their part of the last image.
                        canvas.drawBitmap(tmpBitmap, 0, 0, SCALE_PAINT);
                    }
                    Bitmap tile;
                    ArrayList<Map<String, Object>> image = m_p_Camera.getM_UnderImage();
                    for (i=0; i < m_p_Camera.getM_NbImage(); i++) {
                        // Each entry must hold offsetX and offsetY as Short, size as Integer and
                        // buffer as a byte array, or the casts fail. The decode is bounded by the
                        // canvas size.
                        Short  offsetX = (Short) image.get(i).get("offsetX");
                        Short  offsetY = (Short) image.get(i).get("offsetY");
                        int len = (int)image.get(i).get("size");
                        tile = BitmapUtils.decodeByteArray((byte [])image.get(i).get("buffer"), 0, len, canvas.getWidth(), canvas.getHeight());
                        if(tile != null) {
                            canvas.drawBitmap(
                                tile,
                                offsetX,
                                offsetY,
                                SCALE_PAINT
                            );
                            image.get(i).clear();
                            tile.recycle();
                        }
                    }
                    // Emptying the list keeps the same tiles from being composed again on a later
                    // display pass.
                    image.clear();
                    m_p_Camera.setM_ImageBitmap(bitmap);
                    m_p_Application.sendChangeStateToListener(1, m_Ret);
                } else {
                    // Il n'y a plus d'image à afficher
                }
                break;
            case 3:
                // Placeholders use the camera size rather than the received image size, with the
                // same half-size centering as in qGetImage.
                bitmap = Bitmap.createBitmap(m_p_Camera.getM_Width(),m_p_Camera.getM_Height(), Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(bitmap);

                id = BitmapFactory.decodeResource(m_p_Application.getResources(), R.drawable.camera_disconnected);
                if (id != null) {
                    size = (int) (0.5f * Math.min(canvas.getWidth(), canvas.getHeight()));
                    resizedId = BitmapUtils.resizeBitmap(id, (int)size, (int)size);
                    canvas.drawBitmap(
                            resizedId,
                            (canvas.getWidth() - resizedId.getWidth()) / 2,
                            (canvas.getHeight() - resizedId.getHeight()) / 2,
                            SCALE_PAINT
                    );
                    resizedId.recycle();
                }
                m_p_Camera.setM_ImageRef(0);
                m_p_Camera.setM_ImageBitmap(bitmap);

                m_p_Application.sendChangeStateToListener(1, m_Ret);
                break;
            case 0:
                bitmap = Bitmap.createBitmap(m_p_Camera.getM_Width(),m_p_Camera.getM_Height(), Bitmap.Config.RGB_565);
                Canvas canvas2 = new Canvas(bitmap);

                Bitmap id2 = BitmapFactory.decodeResource(m_p_Application.getResources(), R.drawable.no_image);
                Bitmap resizedId2;
                float size2;
                if (id2 != null) {
                    size2 = (int) (0.5f * Math.min(canvas2.getWidth(), canvas2.getHeight()));
                    resizedId2 = BitmapUtils.resizeBitmap(id2, (int)size2, (int)size2);
                    canvas2.drawBitmap(
                            resizedId2,
                            (canvas2.getWidth() - resizedId2.getWidth()) / 2,
                            (canvas2.getHeight() - resizedId2.getHeight()) / 2,
                            SCALE_PAINT
                    );
                    resizedId2.recycle();
                }
                m_p_Camera.setM_ImageRef(0);
                m_p_Camera.setM_ImageBitmap(bitmap);
                m_p_Application.sendChangeStateToListener(1, m_Ret);
                break;
        }
        m_f_Display = false;
        return G7SingleView.G7.FLAGS_TEST;
    }

    @Override
    protected  G7SingleView.G7 rotation() {
        short width = m_p_Camera.getM_Width();
        m_p_Camera.setM_Width(m_p_Camera.getM_Height());
        m_p_Camera.setM_Height(width);

        setM_f_Rotation(false);
        return G7SingleView.G7.Q_GET_IMAGE;
    }

    @Override
    protected  G7SingleView.G7 slide() {
        G7SingleView.G7 ret = G7SingleView.G7.FLAGS_TEST;

        // At zoom 1 the whole image is visible and there is nothing to pan, so the slide is
        // dropped and no image is requested.
        if(m_p_Camera.getM_Zoom() > ZOOM_MIN) {
            Point offset = new Point();
            Point p = new Point();

            // Shifts the end point by the vector from the start point to the view center. In an
            // 800x600 view, a drag from (500, 300) to (400, 300) gives p = (300, 300).
            p.x = m_Pt2.x + (m_ViewWidth/2 - m_Pt1.x);
            p.y = m_Pt2.y + (m_ViewHeight/2 - m_Pt1.y);

            offset.x = m_p_Camera.getM_CenterX();
            offset.y = m_p_Camera.getM_CenterY();
            ZoomUtils.calculateCenterZoom(
                offset,
                p,
                m_ViewWidth,
                m_ViewHeight,
                m_p_Camera.getM_Zoom()
            );

            // calculateCenterZoom rewrites offset from the current center and p. The new center is
            // the old center minus that result, clamped by centerLimit for the current zoom over a
            // range of 1000.
            offset.x = m_p_Camera.getM_CenterX() - offset.x;
            offset.y = m_p_Camera.getM_CenterY() - offset.y;


            ZoomUtils.centerLimit(
               offset,
                m_p_Camera.getM_Zoom(),
               1000
            );

            m_p_Camera.setM_CenterX((short)offset.x);
            m_p_Camera.setM_CenterY((short)offset.y);
            ret = G7SingleView.G7.Q_GET_IMAGE;
        }
        // Cleared on both paths, so a slide at zoom 1 is discarded rather than kept pending.
        m_f_Slide = false;
        return ret;
    }

    @Override
    protected  G7SingleView.G7 qPTZSlide() {
        Point offset = new Point();

        // Without a pending zoom, the drag becomes a target on a 0 to 1000 scale, where no drag
        // gives 500. In an 800-wide view, a drag from 500 to 400 gives 400 + 400 - 500 = 300, a
        // ratio of 375 and a target of 625, on the side opposite to the finger.
        if (!m_f_Zoom) {
            // Glissement demandé et non zoom
            // Le input n'étant pas donné dans les références écran, il faut le convertir

            float offsetX = m_Pt2.x + (m_ViewWidth/2 - m_Pt1.x);
            float offsetY = m_Pt2.y + (m_ViewHeight/2 - m_Pt1.y);

            float ratioX = (1000*offsetX)/m_ViewWidth;
            float ratioY = (1000*offsetY)/m_ViewHeight;

            offset.x = (int)(1000 - ratioX);
            offset.y = (int)(1000 - ratioY);
        } else {
            // With a zoom also pending, the start point itself is the target. For example, (200,
            // 150) in an 800x600 view maps to (250, 250).
            offset.x = m_Pt1.x * 1000/m_ViewWidth;
            offset.y = m_Pt1.y * 1000/m_ViewHeight;
        }

        ZoomUtils.centerLimitPTZ(
            offset,
            1000
        );
        // The digital view returns to full and centered, and PTZ_Z 0 makes this request a pan
        // only.
        m_p_Camera.setM_CenterX((short) 500);
        m_p_Camera.setM_CenterY((short) 500);
        m_p_Camera.setM_Zoom((short)1);
        m_p_Camera.setM_PTZ_X(offset.x);
        m_p_Camera.setM_PTZ_Y(offset.y);
        m_p_Camera.setM_PTZ_Z(0);

        if(m_p_EbooBox.PTZSlide(m_p_Camera)){
            return G7SingleView.G7.R_PTZ_SLIDE;
        }
        return m_G7;
    }

    @Override
    protected G7SingleView.G7 rPTZSlide() {
        G7SingleView.G7 ret = m_G7;

        m_Ret = m_p_EbooBox.answer();
        switch (m_Ret) {
            case OK:
                ret = G7SingleView.G7.Q_GET_IMAGE;
                m_f_Slide = false;
                break;
            case CONNECTION_CLOSED:
            case NO_NETWORK:
            case ERROR:
            case TIMEOUT:
                m_p_Application.sendChangeStateToListener(-1, m_Ret);
                ret = G7SingleView.G7.IDLE;
        }
        return ret ;
    }

    @Override
    protected  G7SingleView.G7 zoom() {
        short zoom = m_p_Camera.getM_Zoom();
        Point point = new Point();

        m_p_Camera.setM_Zoom((short) ZoomUtils.calculateZoom(
            zoom, m_Zoom,(short) ZOOM_MIN,(short) ZOOM_MAX
        ));

        // Back at full view the center must be the middle, since the whole image is visible.
        if (m_p_Camera.getM_Zoom() == ZOOM_MIN) {
            m_p_Camera.setM_CenterX((short)500);
            m_p_Camera.setM_CenterY((short)500);
        } else {
            point.x = m_p_Camera.getM_CenterX();
            point.y = m_p_Camera.getM_CenterY();
            ZoomUtils.calculateCenterZoom(
                 point,
                 m_Pt1,
                m_ViewWidth,
                m_ViewHeight,
                zoom
            );

            // The offset is added to the current center and clamped for the new zoom, so a zoomed
            // view cannot extend past the image edges.
            point.x = m_p_Camera.getM_CenterX() +point.x;
            point.y = m_p_Camera.getM_CenterY() +point.y;
            ZoomUtils.centerLimit(
                point,
                m_p_Camera.getM_Zoom(),
                1000
            );

            m_p_Camera.setM_CenterX((short)point.x);
            m_p_Camera.setM_CenterY((short)point.y);
        }
        m_f_Zoom = false;
        return G7SingleView.G7.Q_GET_IMAGE;
    }

    @Override
    protected  G7SingleView.G7 qPTZZoom() {
        m_p_Camera.setM_CenterX((short)500);
        m_p_Camera.setM_CenterY((short)500);
        m_p_Camera.setM_Zoom((short)1);

        // The zoom amount is scaled by the camera's sensitivity as a percentage and truncated. A
        // value of 40 with sensitivity 50 becomes 20.
        float ptzZoom = ZoomUtils.calculateZoomPTZ(m_Zoom) * m_p_Camera.getM_ZoomSensitivity()/100.0F;

        // Zero pan values make this request a zoom only.
        m_p_Camera.setM_PTZ_X(0);
        m_p_Camera.setM_PTZ_Y(0);
        m_p_Camera.setM_PTZ_Z((int)ptzZoom);

        if(m_p_EbooBox.PTZZoom(m_p_Camera)){
            return G7SingleView.G7.R_PTZ_ZOOM;
        }
        return m_G7;
    }

    @Override
    protected G7SingleView.G7 rPTZZoom() {
        G7SingleView.G7 ret = m_G7;

        m_Ret = m_p_EbooBox.answer();
        switch (m_Ret) {
            case OK:
                ret = G7SingleView.G7.Q_GET_IMAGE;
                m_f_Zoom = false;
                break;
            case CONNECTION_CLOSED:
            case NO_NETWORK:
            case ERROR:
            case TIMEOUT:
                m_p_Application.sendChangeStateToListener(-1, m_Ret);
                ret = G7SingleView.G7.IDLE;
        }
        return ret ;
    }

    /**
     * First half of a PTZ zoom: the touched point is mapped to the 0 to 1000 scale, and a pan
     * request moves the camera there. rPTZCenterZoom then chains to Q_PTZ_ZOOM.
     */
    protected  G7SingleView.G7 qPTZCenterZoom() {
        Point point = new Point();

        point.x = m_Pt1.x * 1000/ m_ViewWidth;
        point.y = m_Pt1.y * 1000/ m_ViewHeight;

        ZoomUtils.centerLimitPTZ(
                point,
                1000
        );
        m_p_Camera.setM_CenterX((short) 500);
        m_p_Camera.setM_CenterY((short) 500);
        m_p_Camera.setM_Zoom((short)1);
        m_p_Camera.setM_PTZ_X(point.x);
        m_p_Camera.setM_PTZ_Y(point.y);
        m_p_Camera.setM_PTZ_Z(0);

        if( m_p_EbooBox.PTZSlide(m_p_Camera)){
            return G7SingleView.G7.R_PTZ_CENTER_ZOOM;
        }
        return m_G7;
    }

    /**
     * On OK the zoom request follows directly without a new image in between. The zoom flag is
     * still set at this point.
     */
    protected G7SingleView.G7 rPTZCenterZoom() {
        G7SingleView.G7 ret = m_G7;

        m_Ret = m_p_EbooBox.answer();
        switch (m_Ret) {
            case OK:
                ret = G7SingleView.G7.Q_PTZ_ZOOM;
                break;
            case CONNECTION_CLOSED:
            case NO_NETWORK:
            case ERROR:
            case TIMEOUT:
                m_p_Application.sendChangeStateToListener(-1, m_Ret);
                ret = G7SingleView.G7.IDLE;
        }
        return ret ;
    }

    /**
     * A requested date earlier than the camera's current date selects mode 5, and a later or equal
     * one selects mode 7. The date is stored before the request, so getImage is sent with it.
     */
    protected G7SingleView.G7 getDate() {
        if (m_Date < m_p_Camera.getM_Date()) {
            m_p_Camera.setM_Mode((byte) 5);
        } else {
            m_p_Camera.setM_Mode((byte) 7);
        }
        m_p_Camera.setM_Date(m_Date);
        m_f_Date = false;
        return G7SingleView.G7.Q_GET_IMAGE;
    }

    protected G7SingleView.G7 qSnapshot() {
        if( m_p_EbooBox.snapshot(m_p_Camera)){
            return G7SingleView.G7.R_SNAPSHOT;
        }
        return m_G7;
    }

    /**
     * Any result code not listed keeps the current state, so answer is polled again on the next
     * call.
     */
    protected  G7SingleView.G7 rSnapshot() {
        G7SingleView.G7 ret = m_G7;

        m_Ret = m_p_EbooBox.answer();
        switch (m_Ret) {
            case OK:
                ByteArrayOutputStream buffer = m_p_Camera.getM_FileBuffer();
                Bitmap bitmap = BitmapUtils.decodeByteArray(buffer.toByteArray(), 0, buffer.size(), -1, -1);

                // Before Android 10 the bitmap goes through insertImage. If that returns null, the
                // pictures folder on external storage is created and the insert is tried once
                // more.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    String url = MediaStore.Images.Media.insertImage(m_p_Application.getApplicationContext().getContentResolver(), bitmap, null, null);
                    if (url == null) {
                        Environment.getExternalStorageDirectory().getPath();
                        File file = new File(Environment.getExternalStorageDirectory().getPath() + "/pictures");
                        if (!file.exists()) {
                            file.mkdirs();
                        }

                        url = MediaStore.Images.Media.insertImage(m_p_Application.getApplicationContext().getContentResolver(), bitmap, null, null);
                    }
                    if (url == null) {
                        m_p_Application.sendChangeStateToListener(-1, Error.RET.PHOTO_NOT_SHOT);
                    }
                }
                else{
                    // From Android 10 on, a new MediaStore entry named Image.jpg is created under
                    // Pictures and the bitmap is written as JPEG at quality 100. A null Uri, an
                    // IOException or a failed compress all report PHOTO_NOT_SHOT.
                    final ContentValues contentValues = new ContentValues();
                    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, "Image.jpg");
                    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                    final Uri uri = m_p_Application.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                    boolean saved = false;
                    if (uri != null) {
                        try (OutputStream outputStream = m_p_Application.getContentResolver().openOutputStream(uri)) {
                            saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (!saved) {
                        m_p_Application.sendChangeStateToListener(-1, Error.RET.PHOTO_NOT_SHOT);
                    }
                }
                // A failed save is reported but still clears the flag, so the snapshot is not
                // retried.
                ret = G7SingleView.G7.FLAGS_TEST;
                m_f_Snapshot = false;
                break;
            case CONNECTION_CLOSED:
            case NO_NETWORK:
            // Network failures stop in IDLE with the snapshot flag still set. A box error or
            // missing data is reported as PHOTO_NOT_SHOT and clears the flag.
            case TIMEOUT:
                m_p_Application.sendChangeStateToListener(-1, m_Ret);
                ret = G7SingleView.G7.IDLE;
                break;
            case ERROR:
            case NO_DATA:
                m_p_Application.sendChangeStateToListener(-1, Error.RET.PHOTO_NOT_SHOT);
                ret = G7SingleView.G7.FLAGS_TEST;
                m_f_Snapshot = false;
                break;
        }
        return ret ;
    }


    protected G7SingleView.G7 qSetEventMatrice() {
        // Converts the visible part of the view, given by its center and zoom, to a rectangle on a
        // 40 by 30 scale. At zoom 1 and center (500, 500) this is (0, 0, 40, 30). At zoom 4 the
        // size is 10 by ceil(7.5) = 8 and the origin is (ceil(15), ceil(11.25)) = (15, 12), giving
        // (15, 12, 25, 20).
        G7SingleView.G7 ret = m_G7;
        Rect rect;
        short zoom = m_p_Camera.getM_Zoom();
        int width = (int)Math.ceil(40F/zoom);
        int height = (int)Math.ceil(30F/zoom);
        int x = (int)Math.ceil(m_p_Camera.getM_CenterX() * 40F / 1000F - 40F / (2F*zoom));
        int y = (int)Math.ceil(m_p_Camera.getM_CenterY() * 30F / 1000F - 30F / (2F*zoom));
        rect = new Rect(x, y, x+width, y+height);
        if(m_p_EbooBox.setEventMatrix(rect,m_p_Camera)){
            return G7SingleView.G7.R_SET_EVENT_MATRICE;
        }
        return ret;
    }

    protected  G7SingleView.G7 rSetEventMatrice() {
        G7SingleView.G7 ret = m_G7;

        m_Ret = m_p_EbooBox.answer();
        switch (m_Ret) {
            case OK:
                ret = G7SingleView.G7.FLAGS_TEST;
                // The flag is cleared only on OK. After a failure the matrix is sent again once
                // the machine leaves IDLE.
                m_f_EventMatrice = false;
                break;
            case CONNECTION_CLOSED:
            case NO_NETWORK:
            case ERROR:
            case TIMEOUT:
                m_p_Application.sendChangeStateToListener(-1, m_Ret);
                ret = G7SingleView.G7.IDLE;
        }
        return ret ;
    }

    protected G7SingleView.G7 play() {
        // The new date is the requested date plus speed times the elapsed time. The elapsed time
        // is measured from the camera timestamp once a positive lag has been stored, otherwise 2
        // is used. For example, speed 4 and a lag of 500 advance the date by 2000.
        VCRContext vcrContext = m_p_Camera.getM_VCRContext();
        long previousLag = vcrContext.getM_Lag();
        int speed = m_p_Camera.getM_VCRContext().getM_ReadSpeed();
        long max = m_p_Camera.getM_Date();

        long lag;
        if (previousLag > 0) {
            lag = System.currentTimeMillis() - m_p_Camera.getM_TimeStamp();
        } else {
            lag = 2;
        }

        // Storing the lag makes the next call measure real elapsed time. A measured lag of 0 or
        // less makes the following call fall back to 2.
        vcrContext.setM_Lag(lag);

        long date = m_p_Camera.getM_RequestedDate() + (int)(speed * lag);

        // A positive speed plays forward, with mode 5 at speed 1 and mode 9 otherwise. Speed 0 or
        // negative takes the backward branch with mode 8.
        if (speed > 0) {
            if (speed != 1) {
                // Speed != 1
                m_p_Camera.setM_Mode((byte) 9);
            } else {
                // Speed == 1
                m_p_Camera.setM_Mode((byte) 5);
            }

            // If the computed date is not ahead of the current camera date, the date moves by
            // EPSILON so playback still progresses. The backward branch mirrors this.
            if (date < max) {
                date = m_p_Camera.getM_Date() + EPSILON;
            }
        } else {
            m_p_Camera.setM_Mode((byte) 8);

            if (date > max) {
                date = m_p_Camera.getM_Date() - EPSILON;
            }
        }

        m_p_Camera.setM_Date(date);

        return G7SingleView.G7.Q_GET_IMAGE;
    }

    protected G7SingleView.G7 previousImage() {
        // The mode is set on every call, but the image request waits until more than
        // DELAY_BETWEEN_CONTROL ms have passed since the camera timestamp. Until then the machine
        // stays in this state and checks again on each call.
        G7SingleView.G7 ret = m_G7;
        long lag;

        m_p_Camera.setM_Mode((byte) 2);

        // Gestion du LAG
        lag = System.currentTimeMillis() - m_p_Camera.getM_TimeStamp();
        if (lag > DELAY_BETWEEN_CONTROL ) {
            ret = G7SingleView.G7.Q_GET_IMAGE;
        }

        return ret ;
    }

    protected G7SingleView.G7 nextImage() {
        // Same pacing as previousImage, with mode 1.
        G7SingleView.G7 ret = m_G7;
        long lag;

        m_p_Camera.setM_Mode((byte) 1);

        // Gestion du LAG
        lag = System.currentTimeMillis() - m_p_Camera.getM_TimeStamp();
        if (lag > DELAY_BETWEEN_CONTROL ) {
            ret = G7SingleView.G7.Q_GET_IMAGE;
        }

        return ret ;
    }

    protected G7SingleView.G7 previousEvent() {
        // Same pacing as previousImage, with mode 4.
        G7SingleView.G7 ret = m_G7;
        long lag;

        m_p_Camera.setM_Mode((byte) 4);

        // Gestion du LAG
        lag = System.currentTimeMillis() - m_p_Camera.getM_TimeStamp();
        if (lag > DELAY_BETWEEN_CONTROL ) {
            ret = G7SingleView.G7.Q_GET_IMAGE;
        }

        return ret ;
    }

    protected G7SingleView.G7 nextEvent() {
        // Same pacing as previousImage, with mode 3.
        G7SingleView.G7 ret = m_G7;
        long lag;

        m_p_Camera.setM_Mode((byte) 3);

        // Gestion du LAG
        lag = System.currentTimeMillis() - m_p_Camera.getM_TimeStamp();
        if (lag > DELAY_BETWEEN_CONTROL ) {
            ret = G7SingleView.G7.Q_GET_IMAGE;
        }

        return ret ;
    }

    public boolean isM_f_RealTime() {
        return m_f_RealTime;
    }

    /**
     * Raising this makes the next FLAGS_TEST pass go to INIT with the SWAP_MODE sub-step, and the
     * INIT step clears it.
     */
    public void setM_f_RealTime(boolean m_f_RealTime) {
        this.m_f_RealTime = m_f_RealTime;
    }

    public boolean isM_f_Calendar() {
        return m_f_Calendar;
    }

    public void setM_f_Calendar(boolean m_f_Calendar) {
        this.m_f_Calendar = m_f_Calendar;
    }

    public boolean isM_f_VCR() {
        return m_f_VCR;
    }

    public void setM_f_VCR(boolean m_f_VCR) {
        this.m_f_VCR = m_f_VCR;
    }

    public boolean isM_f_Date() { return m_f_Date; }

    /**
     * getDate reads m_Date when this flag is handled, so m_Date should hold the target date before
     * the flag is raised.
     */
    public void setM_f_Date(boolean m_f_Date) { this.m_f_Date = m_f_Date; }
}
