/*
 * Shows one camera's image full screen, with a tab bar that switches between real-time, calendar
 * and VCR display modes, and turns touches into VCR control actions and pan or zoom requests.
 * onCreate takes the camera from the Application, wires the views and a shared zoom state, then
 * posts g7Runnable. That runnable reposts itself until the zoom view is measured, derives the
 * requested image size from the view size and the camera quality, and then asks the Application to
 * run the single view. The Application calls back through onApplicationChangeState with a new
 * bitmap or an error, which opens a dialog. The bars, the VCR overlay and the counter are shown
 * and hidden through shared flags and delayed runnables on m_Handler, while m_Mode carries the
 * gesture state from one touch event to the next.
 */
package fr.norroto.library;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import fr.norroto.library.device.Camera;
import fr.norroto.library.device.Device;
import fr.norroto.library.utils.PointUtils;
import fr.norroto.library.vcr.VCRContext;
import fr.norroto.library.zoom.BasicZoomControl;
import fr.norroto.library.zoom.ImageZoomView;

import java.util.Calendar;

public class Display extends Activity implements ApplicationListener {

  // Dialog.
  static final int CONNECTION_LOST_DIALOG = 0;
	static final int PHOTO_NOT_SHOT_DIALOG = 1;
	/**
	 * These are dialog ids for showDialog and onCreateDialog. PERMISSION_WRITE_EXTERNAL_STORAGE
	 * here is a dialog id, separate from REQUEST_WRITE_EXTERNAL_STORAGE, which is the permission
	 * request code.
	 */
	static final int PERMISSION_WRITE_EXTERNAL_STORAGE = 2;

  // Display mode.
  public enum MODE {UNDEFINED, PAN, ZOOM, ZOOM_TRIG, VCR_CONTROL, VCR_BUTTON, VCR_BUTTON_DONE,
		  VCR_SLIDE, VCR_SLIDE_DONE};

  // G7.
  private enum G7 {INIT, INFLATE, RUN_G7_CONTROL};
	 /**
	  * Step of g7Runnable, moved only forward: INIT, then INFLATE (repeated until the view is
	  * measured), then RUN_G7_CONTROL.
	  */
	 private G7 m_G7;

  // Views.
	private Handler m_Handler;
  private TextView m_Title;
  private GraphicView  m_GraphicView;
  private ImageZoomView m_ImageZoomView;
  private ProgressBar m_ProgressBar;
  /**
   * m_Pt1 is set on ACTION_DOWN and m_Pt2 follows the moving finger. Their difference gives the
   * pan, and in the long-press path their distance gives the zoom factor.
   */
  private Point m_Pt1, m_Pt2; // Center the zoom, scroll image.
  /**
   * oldDist is the pinch spacing when the second finger lands, and newDist is the spacing at the
   * latest move. newDist / oldDist is the pinch zoom factor.
   */
  private float oldDist, newDist;
	/**
	 * Midpoint of the two pinch pointers, used as the zoom centre.
	 */
	private Point m_FocusPt;  
  private TableLayout m_TabBarLayout;
  private ImageButton m_RealTimeTab;
  private ImageButton m_CalendarTab;
  private ImageButton m_VCRTab;

  // Window.
	private int m_Orientation;
	/**
	 * Requested image size computed in the INFLATE step, with the short and long sides swapped to
	 * match the orientation.
	 */
	private int m_Width, m_Height;
	
	// Touch.
  private GestureDetector m_GestureDetector;
	private Vibrator mVibrator;
	private Handler m_LongPressHandler;
 	/**
 	 * Posted on ACTION_DOWN in the one-finger path. If it fires before the finger has moved past
 	 * the touch slop, the next move past the slop becomes ZOOM instead of PAN, and the vibration
 	 * tells the user zoom is armed.
 	 */
 	private final Runnable mLongPressRunnable = new Runnable() {
    @Override
   	public void run() {
	    m_Mode = Display.MODE.ZOOM_TRIG;
		  mVibrator.vibrate(VIBRATE_TIME);
    }
  };
  /**
   * Vibration length in milliseconds.
   */
  private static final long VIBRATE_TIME = 50;		
	private int mScaledTouchSlop;	
	private int mLongPressTimeout;	
  	
  // Variables. 
  private Application m_p_Application;
  private Camera m_p_Camera;
  private BroadcastReceiver m_finishReceiver;
  private MODE m_Mode = MODE.UNDEFINED;
  
  // Zoom control.
  private BasicZoomControl mZoomControl;

  // Const.
	private static final int AUTO_HIDE_BAR_DELAY = 5000;
	/**
	 * Auto-hide delays in milliseconds: 5 s for the bars, 16 s for the VCR overlay and the
	 * counter.
	 */
	private static final int AUTO_HIDE_VCR_DELAY = 16000;	
	private static final int AUTO_HIDE_COUNTER_DELAY = 16000;
	
	// Sizes.
	private static final int HD_X = 1280;
	private static final int HD_Y = 720;
	private static final int SVGA_X = 800;
	private static final int SVGA_Y = 600;
	private static final int VGA_X = 640;
	private static final int VGA_Y = 480;
	private static final int CIF_X = 320;
	private static final int CIF_Y = 240;

	// Menu and activity requests.
  public final static int ADD_PHOTO = 1;
	/**
	 * ADD_PHOTO is the options-menu item id. DATE_TIME_PICKER is the startActivityForResult
	 * request code checked in onActivityResult.
	 */
	public final static int DATE_TIME_PICKER = 2;

  /**
   * Marks that no pointer is tracked. ACTION_MOVE in the pinch path ignores moves while
   * m_ActivePointerId holds this value.
   */
  private static final int INVALID_POINTER_ID = -1;

	// Pointer ID.
  private int m_ActivePointerId = INVALID_POINTER_ID;
  
  // Booleans. 
	boolean m_f_BarsHidden;
  /**
   * Record what is currently hidden. The tap handlers read them to decide whether a tap reveals or
   * hides the bars, the VCR overlay or the counter.
   */
  boolean m_f_VCRHidden;
  boolean m_f_CounterHidden;	

	/**
	 * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 0;
	
	// CompatibilityVersion.
	private static class CompatibilityVersion {
    /**
     * Thin wrappers over MotionEvent pointer accessors. An index is a position within this event,
     * while an id stays the same for a finger across all events of one gesture.
     */
    public static int numberOfPointers(MotionEvent event) {
      return event.getPointerCount();
    }
    
    public static int getId(MotionEvent event, int index) {
      return event.getPointerId(index);
    }
    
    public static int findIndex(MotionEvent event, int id) {
      return event.findPointerIndex(id);
    }
	}
	
	// Version.
	private boolean isActionBarSupported() {
		// Constant true, so the action-bar branches in onCreate, displayBars and hideBars are the
		// ones taken rather than the m_Title animation branches.
		return true;
	}
	
	private boolean modePinchZoom() {
		// Constant true, so onTouchEvent sends every non-VCR touch to the pinch-zoom branch.
		return true;
	}
 	
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
        
    // OK.
    setResult(RESULT_OK, new Intent());

    // Application.
    m_p_Application = (Application) getApplication();
		// Every piece of display state (mode, date, bitmap, VCR context, size) is read from and
		// written back to this camera object.
		m_p_Camera = m_p_Application.getM_p_Camera();

    // Broadcast.
    m_finishReceiver = new BroadcastReceiver() {

      @Override
      public void onReceive(Context context, Intent intent) {
        finish();
      }
    };
    // The flags overload exists from API 33. RECEIVER_NOT_EXPORTED lets only this app's own
    // "finish" broadcasts reach the receiver, which closes the activity.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(m_finishReceiver, new IntentFilter("finish"), android.content.Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(m_finishReceiver, new IntentFilter("finish"));
    }

    // Title bar, at first creation.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);    
    // requestWindowFeature must be called before setContentView, otherwise the platform throws.
    if (isActionBarSupported()) {
		  requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
			setTitle(m_p_Camera.getM_Name());
		} else {
		  requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
    
    // Content view.
    setContentView(R.layout.display);
    				
    // Orientation.
		m_Orientation = getResources().getConfiguration().orientation;	

		// findViews reads m_p_Camera, so it must run after the camera is fetched above.
		findViews();
    setListeners();

    // Title bar, after (re)creation.
    m_Title.setText(m_p_Camera.getM_Name());
        
		// Handler.
		m_Handler = new Handler();

    // TabBar: bottom padding above the system gesture area.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // Pads the bottom of the tab bar by the system gesture inset so the tabs sit above the
      // gesture navigation area. The insets are returned unconsumed so other views still receive
      // them.
      ViewCompat.setOnApplyWindowInsetsListener(m_TabBarLayout, (v, insets) -> {
          int bottomInset = insets.getInsets(WindowInsetsCompat.Type.systemGestures()).bottom;
        v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), bottomInset);
        return insets;
      });
    }
 		
 		// GestureDetector.
    m_GestureDetector = new GestureDetector(this, new GestureListener());
    // Long press is handled by m_LongPressHandler and mLongPressRunnable instead, so the detector
    // must not also report it.
    m_GestureDetector.setIsLongpressEnabled(false);
    
    // Long press.
    m_LongPressHandler = new Handler();
    // The timeout and the slop are read once and then used by every later touch event.
    mLongPressTimeout = ViewConfiguration.getLongPressTimeout();
		Context context = getApplicationContext();
	  mVibrator = (Vibrator) context.getSystemService(VIBRATOR_SERVICE);
		mScaledTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

    // Zoom control.
    mZoomControl = new BasicZoomControl();
    // The view observes the zoom state owned by the control. notifyObservers pushes the initial
    // pan of 0.5, 0.5 (centred) at zoom 1.
    m_ImageZoomView.setZoomState(mZoomControl.getZoomState());
    mZoomControl.setAspectQuotient(m_ImageZoomView.getAspectQuotient());
    mZoomControl.getZoomState().setPanX(0.5f);
    mZoomControl.getZoomState().setPanY(0.5f);
    mZoomControl.getZoomState().setZoom(1.0f);
    mZoomControl.getZoomState().notifyObservers();
    
    // Image.
		if (m_p_Camera.getM_ImageBitmap() != null) {
			m_ImageZoomView.setImageBitmap(m_p_Camera.getM_ImageBitmap());
		}
		
		// TabBar.
	  setTabBarSelectedItem(m_p_Camera.getM_DisplayMode());
		m_f_BarsHidden = false;
		switch(m_p_Camera.getM_DisplayMode()) {
		  case REAL_TIME :
		  	displayBars(true, false, true);
      	break;
		  case CALENDAR :
		  	displayBars(false, false, false);
		  	if (m_p_Camera.isConsultable()) {
        	m_GraphicView.setM_CounterValue(m_p_Camera.getM_DateDescription());
		    	displayCounter(true, true);
		  	}
		    break;
		  case VCR :
		    displayBars(false, false, false);
		    if (m_p_Camera.isConsultable()) {
      		m_GraphicView.setM_CounterValue(m_p_Camera.getM_DateDescription());
		    	m_GraphicView.setM_VCRControl(m_p_Camera.getM_VCRContext().getM_VCRControl());
		    	displayVCR(true, true);
		  	}
		    break;
		  default :
		    break;		    
		}

		// Start.
    m_G7 = G7.INIT;
     // Posted rather than run at once, because the zoom view has no measured size yet inside
     // onCreate. The INFLATE step waits for it.
     m_Handler.post(g7Runnable);  
	}

  private void findViews() {
    m_Title = findViewById(R.id.display_title);
    m_ImageZoomView = findViewById(R.id.display_image_zoom_view);
    m_GraphicView = findViewById(R.id.display_touch_view);
    m_ProgressBar = findViewById(R.id.display_progress_bar);
    m_TabBarLayout = findViewById(R.id.display_tab_bar);
    m_RealTimeTab = findViewById(R.id.display_real_time_tab);
    m_CalendarTab = findViewById(R.id.display_calendar_tab);
    m_VCRTab = findViewById(R.id.display_vcr_tab);
    // The tab bar is made visible and clickable only for consultable cameras. Otherwise the
    // layout's own visibility applies.
    if (m_p_Camera.isConsultable()) {
			m_TabBarLayout.setVisibility(View.VISIBLE);
			m_RealTimeTab.setClickable(true);
		 	m_CalendarTab.setClickable(true);
		 	m_VCRTab.setClickable(true);			
		}
  }

  private void setListeners() {
    m_RealTimeTab.setOnClickListener(tabSelected);
 	  m_CalendarTab.setOnClickListener(tabSelected);
 	  m_VCRTab.setOnClickListener(tabSelected);
  }
  
	// Tab bar.
	private View.OnClickListener tabSelected = new View.OnClickListener() {
		
    @Override
    public void onClick(View v) {

      // The clicked view is compared by identity with the three tab buttons.
      if (v == m_RealTimeTab) {
        setTabBarSelectedItem(Camera.DISPLAY_MODE.REAL_TIME);
        selectMode(Camera.DISPLAY_MODE.REAL_TIME);
      } else if (v == m_CalendarTab) {
        setTabBarSelectedItem(Camera.DISPLAY_MODE.CALENDAR);
 	  		selectMode(Camera.DISPLAY_MODE.CALENDAR);      	
      } else if (v == m_VCRTab) {
        setTabBarSelectedItem(Camera.DISPLAY_MODE.VCR);
     	  selectMode(Camera.DISPLAY_MODE.VCR);
      }
 	  }
  };
  
  private void setTabBarSelectedItem(Camera.DISPLAY_MODE mode) {
   
		// All three tabs are reset to their normal image and no background first, so exactly one
		// tab ends up highlighted by the switch below.
		m_RealTimeTab.setImageResource(R.drawable.real_time_tab_normal);
    m_RealTimeTab.setBackgroundResource(0);
	 	m_CalendarTab.setImageResource(R.drawable.calendar_tab_normal);
	 	m_CalendarTab.setBackgroundResource(0);
	 	m_VCRTab.setImageResource(R.drawable.vcr_tab_normal);
	 	m_VCRTab.setBackgroundResource(0);
   
    switch(mode) {
      case REAL_TIME :
        m_RealTimeTab.setImageResource(R.drawable.real_time_tab_selected);
        m_RealTimeTab.setBackgroundResource(R.drawable.tab_bar_selected_shape);
        break;
      case CALENDAR :
        m_CalendarTab.setImageResource(R.drawable.calendar_tab_selected);
        m_CalendarTab.setBackgroundResource(R.drawable.tab_bar_selected_shape);
        break;
      case VCR :
        m_VCRTab.setImageResource(R.drawable.vcr_tab_selected);
        m_VCRTab.setBackgroundResource(R.drawable.tab_bar_selected_shape);
        break;
    }        
  }
  
  // Rotation.
  @Override
  public void onConfigurationChanged(Configuration configuration) {
	  
  	// G7.
  	if (m_Orientation != configuration.orientation) {
  		// Only a real orientation change notifies the Application and updates m_Orientation. Other
  		// configuration changes just pass through.
  		m_p_Application.rotation();
  		m_Orientation = configuration.orientation; 
  	}
  	
  	super.onConfigurationChanged(configuration);  
  }
  
  // Activity.
  @Override
  protected void onResume() {
	  // The listener is set before the focus counter is incremented. Each onResume increment is
	  // matched by the decrement in onPause.
	  m_p_Application.setListener(this);	  
	  m_p_Application.incCounterFocus();
    super.onResume();
  }
  
  @Override
  protected void onPause() {
  	m_p_Application.decCounterFocus();
    super.onPause();
  }    
  
  @Override
  protected void onDestroy() {
    
    // Broadcast.
    unregisterReceiver(m_finishReceiver);
    // Dropped after unregistering, which pairs with the single registration made in onCreate.
    m_finishReceiver = null;

    // Release the image, the bitmap itself is not recycled here.
    m_ImageZoomView.setImageBitmap(null);
    
    // Zoom control.
	  mZoomControl.getZoomState().deleteObservers();
    
    super.onDestroy();    
  }
  
  // display mode.
  private void selectMode(Camera.DISPLAY_MODE displayMode) {
  	
  	// No VCR.
  	displayVCR(false, false);

  	// No counter.
  	displayCounter(false, false);

   	// Tab bar. 	
  	displayBars(false, true, false);
 	
   	// Date now.
    if (m_p_Camera.getM_Date() == 0) {
      // When no date has been chosen yet (0), both dates are seeded with the current time shifted
      // by the zone and DST offsets, which is local wall-clock time. For example, UTC+1 with DST
      // adds 3,600,000 + 3,600,000 = 7,200,000 ms.
      Calendar calendar = Calendar.getInstance();
      int timeZoneOffset = calendar.get(Calendar.ZONE_OFFSET);
      timeZoneOffset += calendar.get(Calendar.DST_OFFSET);
      long localTimeMillis = calendar.getTimeInMillis() + timeZoneOffset;
      m_p_Camera.setM_Date(localTimeMillis);
      m_p_Camera.setM_RequestedDate(localTimeMillis);
    }

  	// The VCR overlay, the counter and the bars (with no auto-hide timer) are all hidden above, so
  	// each case turns on only what its mode needs.
  	switch(displayMode) {
		  
      case REAL_TIME :
      	
      	// The Application is told only when the mode really changes, so tapping the current tab
      	// again sends nothing.
      	if (m_p_Camera.getM_DisplayMode() != Camera.DISPLAY_MODE.REAL_TIME) {
			    m_p_Camera.setM_DisplayMode(Camera.DISPLAY_MODE.REAL_TIME);
		    	m_p_Application.realTime();
		    }
		  	break;
      case CALENDAR : {
      	
		    	if (m_p_Camera.getM_DisplayMode() != Camera.DISPLAY_MODE.CALENDAR) {
		    		m_p_Camera.setM_DisplayMode(Camera.DISPLAY_MODE.CALENDAR);		    		
		      	m_p_Application.calendar();
		    	}
        // The picker opens on every calendar tap, even when already in calendar mode. The return
        // skips the VCR overlay, and onActivityResult shows the counter afterwards.
        Intent intent = new Intent(this, DateTimePicker.class);
        intent.putExtra("date", m_p_Camera.getM_Date());
	    	startActivityForResult(intent, Display.DATE_TIME_PICKER);
      	return;
      }      	
		  case VCR :
		  
		  	if (m_p_Camera.getM_DisplayMode() != Camera.DISPLAY_MODE.VCR) {			  	
		  		// On entering VCR the control starts at PAUSE and the counter shows the current
		  		// date. The overlay below is shown with auto-hide on every VCR tap.
		  		m_GraphicView.setM_VCRControl(VCRContext.VCR_CONTROL.PAUSE);
        	m_GraphicView.setM_CounterValue(m_p_Camera.getM_DateDescription());
			    m_p_Camera.setM_DisplayMode(Camera.DISPLAY_MODE.VCR);
			    m_p_Application.VCR();
			  }
		    displayVCR(true, true);
  	}
	}

	// Tab bar.
	private void displayBars(boolean show, boolean animated, boolean delay) {
		
	  // Hiding forces delay to false. The pending hide is always removed first, so at most one
	  // timer is queued, and a show with delay restarts the full 5 s.
	  if (show) {
			displayBars(animated);
		} else {
			hideBars(animated);
			delay = false;
		}
		
 		// Time.
		m_Handler.removeCallbacks(hideBarsRunnable);
		if (delay) {
			m_Handler.postDelayed(hideBarsRunnable, AUTO_HIDE_BAR_DELAY);
		}	
	}

	private void displayBars(boolean animated) {
	  
	  // anim is used only by the title branch. The tab bar fade below always lasts 500 ms,
	  // whatever animated says.
	  Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
	  if (!animated) anim.setDuration(0);
		
		if (isActionBarSupported()) {
		 	getActionBar().show();
		} else {
			m_Title.startAnimation(anim);
		}		
	  m_TabBarLayout.animate().alpha(1f).setDuration(500);
	  // Clickability is restored here because hideBars turned it off.
	  m_RealTimeTab.setClickable(true);
	  m_CalendarTab.setClickable(true);
	  m_VCRTab.setClickable(true);
	  m_f_BarsHidden = false;
	}
	
 	private void hideBars(boolean animated)  {

	  Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
	  if (!animated) anim.setDuration(0);
		
	  if (isActionBarSupported()) {
		 	getActionBar().hide();			
		} else {
		  m_Title.startAnimation(anim);
		}
	  m_TabBarLayout.animate().alpha(0f).setDuration(500);
	  // A view at alpha 0 still receives clicks, so the invisible tabs are made unclickable while
	  // hidden.
	  m_RealTimeTab.setClickable(false);
	  m_CalendarTab.setClickable(false);
	  m_VCRTab.setClickable(false);
	  m_f_BarsHidden = true;
	}
	
  /**
   * Posted by displayBars to fade the bars out after AUTO_HIDE_BAR_DELAY.
   */
  private Runnable hideBarsRunnable = new Runnable() {
    @Override
    public void run() {
    	hideBars(true);
    }
  };
	
	private void displayVCR(boolean show, boolean delay)  {
		
		// Same pattern as displayBars: hiding cancels the timer, and showing with delay re-arms a
		// 16 s hide.
		if (show) {
		 	displayVCR();
		} else {
			hideVCR();
			delay = false;
		}
		
 		// Time.
		m_Handler.removeCallbacks(hideVCRRunnable);
		if (delay) {
			m_Handler.postDelayed(hideVCRRunnable, AUTO_HIDE_VCR_DELAY);
		}	
	}
	
	private void displayVCR()  {
		
		m_GraphicView.drawVCR(true);
	  m_f_VCRHidden = false;
	}

	private void hideVCR()  {
		
		// MODE is declared in order, so compareTo(...) > 0 holds only for UNDEFINED, PAN, ZOOM and
		// ZOOM_TRIG. While a VCR button or slide gesture is in progress, neither the timer nor a
		// tap can hide the overlay.
		if (Display.MODE.VCR_CONTROL.compareTo(m_Mode) > 0) {
  		m_GraphicView.drawVCR(false);
	  	m_f_VCRHidden = true;			
		}
	}

  private Runnable hideVCRRunnable = new Runnable() {
    @Override
    public void run() {
    	hideVCR();
    }
  };

	private void displayCounter(boolean show, boolean delay)  {
		
		// Same show, hide and timer pattern for the date counter, with a 16 s auto-hide.
		if (show)  {
		 	displayCounter();
		} else {
			hideCounter();
			delay = false;
		}
		
 		// Time.
		m_Handler.removeCallbacks(hideCounterRunnable);
		if (delay) {
			m_Handler.postDelayed(hideCounterRunnable, AUTO_HIDE_COUNTER_DELAY);
		}	
	}
	
	private void displayCounter()  {
		
		m_GraphicView.drawCounter(true);
		m_f_CounterHidden = false;		
	}
	
	private void hideCounter() {

		m_GraphicView.drawCounter(false);
		m_f_CounterHidden = true;		
	}
	
  private Runnable hideCounterRunnable = new Runnable() {
    @Override
    public void run() {
    	hideCounter();
    }
  };
	
  // Dialog.
  DialogInterface.OnClickListener connectionLostClickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
  	    // Pressing OK on the connection-lost dialog leaves for the device list.
  	    connectionLost();
      }
  };
  
	/**
	 * OK only dismisses the dialog.
	 */
	DialogInterface.OnClickListener emptyClickListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
	};

	DialogInterface.OnCancelListener connectionLostCancelListener = new DialogInterface.OnCancelListener() {
    @Override
    public void onCancel(DialogInterface dialog) {
    	// Cancelling with Back or a tap outside takes the same path as OK, so the display is
    	// always left after a lost connection.
    	connectionLost();
    }
  };
  
  @Override
  protected Dialog onCreateDialog(int id) {

  	// The platform calls this once per id on the first showDialog and reuses the returned dialog
  	// afterwards.
  	switch(id) {
  	case CONNECTION_LOST_DIALOG:  		

		  // Display.
  	  AlertDialog dialog = (AlertDialog) createAlertDialog();
 	  	dialog.setMessage(getResources().getString(R.string.connection_lost));
  		dialog.setButton(Dialog.BUTTON_POSITIVE, getResources().getString(R.string.general_ok), connectionLostClickListener);
		  	dialog.setOnCancelListener(connectionLostCancelListener);
  	  return dialog;

  	case PHOTO_NOT_SHOT_DIALOG:
  		
      // Display.
  	  dialog = (AlertDialog) createAlertDialog();
 	  	dialog.setMessage(getResources().getString(R.string.photo_not_shot));
  		dialog.setButton(Dialog.BUTTON_POSITIVE, getResources().getString(R.string.general_ok), emptyClickListener);
  		return dialog;
  		
  	case PERMISSION_WRITE_EXTERNAL_STORAGE:
 	    dialog = (AlertDialog) createAlertDialog();
  		dialog.setMessage(getResources().getString(R.string.permission_write_external));
   		dialog.setButton(Dialog.BUTTON_POSITIVE, getResources().getString(R.string.general_ok), emptyClickListener);
  		return dialog;  		  		
  	}

  	// Any other id returns null and no dialog is created.
  	return null;
  }

  private Dialog createAlertDialog() {
      
    return new AlertDialog.Builder(this).create();
  }
  
  private void connectionLost() {

    Intent intent = new Intent(Display.this, DeviceList.class);
    // With CLEAR_TOP, if DeviceList is already in the task, the activities above it (this one
    // included) are finished and it is brought forward.
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);  		    	
  }

   @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    super.onCreateOptionsMenu(menu);
    
    // The photo item is added only for exportable cameras.
    if (m_p_Camera.isExportable()) {
      menu.add(0, ADD_PHOTO, 1, R.string.menu_photo).setIcon(android.R.drawable.ic_menu_camera);
    }

    return true;
  }
  
  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {

    switch (item.getItemId()) {
    case ADD_PHOTO:
  	  // The item id is handled here, then still passed on to the superclass.
  	  snapshot();
      break;
    }
    return super.onMenuItemSelected(featureId, item);
  }
  
  private void snapshot() {

    // Permission.
    if (!m_ProgressBar.isShown()) {
      // Nothing happens while the progress bar is visible. Below Q (API 29) saving needs
      // WRITE_EXTERNAL_STORAGE: from M the permission is requested and this tap takes no photo,
      // and before M a missing permission can only be reported in a dialog.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
		    if (!m_p_Application.checkpermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE);
          } else {
  			    showDialog(PERMISSION_WRITE_EXTERNAL_STORAGE);
          }
  		    return;
  	    }
      }
			// The Application takes the snapshot, and the graphic view flashes as feedback.
			m_p_Application.snapshot();
			m_GraphicView.flashScreen();
		}
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch(requestCode) {
      case REQUEST_WRITE_EXTERNAL_STORAGE:
        // An empty result array (an interrupted request) counts as a refusal.
        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
          showDialog(PERMISSION_WRITE_EXTERNAL_STORAGE);
        }
        break;
    }
  }
    
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
      // quit(false) only resets VCR seeking and stops g7Runnable. The superclass then handles Back
      // itself.
      quit(false);
        break;
    }
    return super.onKeyDown(keyCode, event);
  }
  
	private void quit(boolean hard) {

  	// A NEXT_EVENT or PREVIOUS_EVENT seek left in the VCR context is replaced by PAUSE, so the
  	// stored control is not a seek after leaving.
  	switch(m_p_Camera.getM_DisplayMode()) {
	    case VCR :
	    	
				VCRContext vcrC = m_p_Camera.getM_VCRContext();
  			VCRContext.VCR_CONTROL vcrControl = vcrC.getM_VCRControl(); 
		  	switch(vcrControl) {
		    	case NEXT_EVENT :
		    	case PREVIOUS_EVENT :
		    		vcrC.setM_VCRControl(VCRContext.VCR_CONTROL.PAUSE);
  					break;
		    	default :
		    		break;
		    }
		    break;
	   	default:
	    	break;
  	}
   	
 		// G7 quit.
 		m_Handler.removeCallbacks(g7Runnable);
    
    // Only a double tap passes hard as true and finishes the activity here.
    if (hard) finish();
  }
  
  // Gesture listener.
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		
    @Override
    public boolean onDoubleTap(MotionEvent event) {

    	boolean handled = false; 
    	
			// A double tap quits everywhere except on or below the top of a visible VCR overlay in
			// VCR mode, where taps belong to the VCR controls.
			if ((m_p_Camera.getM_DisplayMode() == Camera.DISPLAY_MODE.VCR) && !m_f_VCRHidden
					&& event.getY() < m_GraphicView.getVCRTop()) {
				handled = true; 
			} else if ((m_p_Camera.getM_DisplayMode() == Camera.DISPLAY_MODE.VCR) && m_f_VCRHidden) {
				handled = true; 
			} else if (m_p_Camera.getM_DisplayMode() != Camera.DISPLAY_MODE.VCR) {
				handled = true; 
			}
        
      if (handled) {
    	  quit(true);
		  	return true;
			} else {
		  	return false;
			}
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
    	
    	boolean handled = false;

    	// Same exclusion as onDoubleTap, except that non-consultable cameras in VCR mode take the
    	// tap anywhere.
    	if ((m_p_Camera.getM_DisplayMode() == Camera.DISPLAY_MODE.VCR) && !m_f_VCRHidden
    			&& event.getY() < m_GraphicView.getVCRTop()) {
    		handled = true;
    	} else if ((m_p_Camera.getM_DisplayMode() == Camera.DISPLAY_MODE.VCR) && m_f_VCRHidden) {
    		handled = true;
			} else if ((m_p_Camera.getM_DisplayMode() == Camera.DISPLAY_MODE.VCR) && !m_p_Camera.isConsultable()) {
    		handled = true;
			} else if (m_p_Camera.getM_DisplayMode() != Camera.DISPLAY_MODE.VCR) {    		
    	  handled = true;
      }
        
    	if (handled) {
    		
    		// Hidden bars.    		
	  		if (m_f_BarsHidden) {
	  				  			
			  	// With the bars hidden, taps cycle through the screens. For example, in calendar
			  	// mode with the counter hidden, the first tap shows the counter, the second shows
			  	// the bars and hides the counter, and the third (bars visible) hides the bars
			  	// again. VCR works the same way with its overlay.
			  	switch(m_p_Camera.getM_DisplayMode()) {
			  		
			    	case REAL_TIME :
			    		displayBars(true, true, true);
			    		break;
			  		case CALENDAR:
			  			if (m_f_CounterHidden) {
			  				if (m_p_Camera.isConsultable()) {
			  					displayCounter(true, true);
			  				} else {
			  					displayBars(true, true, true);
			  				}
			  			} else {
			  				displayBars(true, true, true);
			  				displayCounter(false, false);
			  			}
			  			break;	
			  		case VCR :
			  			if (m_f_VCRHidden) {
			  				if (m_p_Camera.isConsultable()) {
			  					displayVCR(true, true);
			  				} else {
			  					displayBars(true, true, true);
			  				}
			  			} else {
			  				displayBars(true, true, true);
			  				displayVCR(false, false);
			  			}
			  			break;
			    	default :
			    	 	break;
						}	
	  			
	  		// displayed bars.
	  		} else {    			
	  				  			
	  			// With the bars shown, any handled tap hides them at once, with no timer.
	  			displayBars(false, true, false);

 	  		}	    		
    		return true;

  		} else {
		  	return false;
	 		}
    }
    
	}	
	
	// Touch listener.
  @Override
  public boolean onTouchEvent(MotionEvent event) {

    // 1 : ACTION_UP, MotionEvent.getX(), MotionEvent.getY().
    // 0 : ACTION_DOWN, MotionEvent.getX(), MotionEvent.getY().
    // 2 : ACTION_MOVE, getHistorySize(), getHistoricalX(i), getHistoricalY(i).
   
   	// Mouse/coordinates.
  	float x = event.getX();
  	float y = event.getY();

  	// When the detector consumes the event, for example a double tap that quits, no VCR, pan or
  	// zoom handling runs.
  	boolean handled = m_GestureDetector.onTouchEvent(event);
  
  	if (handled) return true;

   	// A touch goes to the VCR only in VCR mode, for a consultable camera, with the overlay shown,
   	// and either below the overlay top or with a VCR gesture already in progress. A slide that
   	// wanders above the overlay therefore stays with the VCR.
   	if ((m_p_Camera.getM_DisplayMode() == Camera.DISPLAY_MODE.VCR) && m_p_Camera.isConsultable() && !m_f_VCRHidden
     		&& (y > m_GraphicView.getVCRTop() || Display.MODE.VCR_CONTROL.compareTo(m_Mode) < 0)
    		) {   
    		
    	VCRContext vcrC = m_p_Camera.getM_VCRContext();
      
      // The action is not masked, so pointer-down and pointer-up events of a second finger match
      // no case here.
      switch ( event.getAction() ) {
	    
	    	case MotionEvent.ACTION_DOWN: {
	    		m_Pt1 = new Point((int) x, (int) y);  
	    		m_Pt2 = new Point((int) x, (int) y);
	    		m_Mode = Display.MODE.VCR_BUTTON;   		
	    		m_GraphicView.actionVCR(m_Pt1, m_Mode);
	    		// A new press starts as a button action at its own point, with the lag reset to 0.
	    		vcrC.setM_Lag(0);
	    		break;	    	
	    	} 
	      
	    	case MotionEvent.ACTION_MOVE: {
	      	m_Pt2 = new Point((int) x, (int) y);  	
	      	float distance = PointUtils.distanceBetweenPoints(m_Pt1, m_Pt2);   	
	      	
	      	// A slide keeps sending points to the view. Otherwise a press becomes a slide once it
	      	// moves the slop distance, for example 30 px against a 24 px slop.
	      	switch (m_Mode) {
			    	case VCR_SLIDE :
	    		    m_GraphicView.actionVCR(m_Pt2, m_Mode);
			    		break;
			    	default :
		    		  if (distance >= mScaledTouchSlop) {
		    		    m_Mode = Display.MODE.VCR_SLIDE;
		    		  }
			    		break;
	      	}       		
	      	break;
	      }

		    case MotionEvent.ACTION_UP: {
		    	// The mode becomes the matching DONE value so the view can complete the action.
		    	// The overlay's auto-hide is then restarted and the mode cleared.
		    	if (m_Mode == Display.MODE.VCR_BUTTON) {
		  			m_Mode = Display.MODE.VCR_BUTTON_DONE;		
		    	} else if (m_Mode == Display.MODE.VCR_SLIDE) {
		  			m_Mode = Display.MODE.VCR_SLIDE_DONE;
		    	}
	    		m_GraphicView.actionVCR(m_Pt2, m_Mode);
	    		displayVCR(true, true);
	  			m_Mode = Display.MODE.UNDEFINED;		    		
	    		break;
	    	}
	    }
	    // After every VCR event, the control the view selected is copied into the camera's VCR
	    // context.
	    vcrC.setM_VCRControl(m_GraphicView.getM_VCRControl());
	    
   	} else if (modePinchZoom()) {

  		switch (event.getAction() & MotionEvent.ACTION_MASK) {
	    case MotionEvent.ACTION_DOWN:
 	      // The mode stays undecided until the first move, which picks PAN or ZOOM from the
 	      // pointer count.
 	      m_Pt1 = new Point((int) x, (int) y);
	      // Save the ID of this pointer.
	      m_ActivePointerId = CompatibilityVersion.getId(event, 0);
	      // Mode is decided on move.
	      m_Mode = Display.MODE.UNDEFINED;
	      break;
	    case MotionEvent.ACTION_POINTER_DOWN:
	      // Second pointer: zoom.
	      m_ActivePointerId = CompatibilityVersion.getId(event, 1);
	      if (CompatibilityVersion.numberOfPointers(event) > 1) {  		
          oldDist = PointUtils.spacingBetweenPoints(event);
          m_FocusPt = PointUtils.midPoint(event);
	       	m_Mode = Display.MODE.ZOOM;
	      }
	      break;
	    case MotionEvent.ACTION_POINTER_UP:		      
	    	// Extract the index of the pointer that left the touch sensor.
	      final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
	      final int pointerId = CompatibilityVersion.getId(event, pointerIndex);
	      if (pointerId == m_ActivePointerId) {
	        // This was our active pointer going up. Choose a new
	        // active pointer and adjust accordingly.
	        final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
	        m_ActivePointerId = CompatibilityVersion.getId(event, newPointerIndex);
        }
	      m_GraphicView.clean();
	      float width = m_ImageZoomView.getWidth();
	      float height = m_ImageZoomView.getHeight();
 	      switch (m_Mode) {
	      	case ZOOM:
		        // newDist is capped at the view height, and the factor is newDist / oldDist, for
		        // example 200 px to 300 px gives 1.5. EBOO_BOX devices and pilotable cameras get
		        // the zoom sent to the Application, while other cameras zoom locally around the
		        // focus offset from the centre.
		        if (newDist > height) {
		        	newDist = height;
		        }
		        float factor = newDist / oldDist;
		        Device.DEVICE type = m_p_Application.getM_p_Device().getType();
		        if (type == Device.DEVICE.EBOO_BOX) {
		        	m_p_Application.zoom(m_FocusPt, factor, (int) width, (int) height);
		        } else {
		          if (m_p_Camera.isPilotable()) {
		        	  m_p_Application.zoom(m_FocusPt, factor, (int) width, (int) height);
		          } else {
		            // Focus offset as a fraction of the view. A focus at x = width / 4 gives panX
		            // = 0.25, which is passed as -0.25.
		            float panX = (width / 2 - m_FocusPt.x) / width;
		            float panY = (height / 2 - m_FocusPt.y) / height;
		            factor = newDist / oldDist;
		      	    mZoomControl.zoom(factor, -panX, -panY);
		          }
		        }
		        oldDist = newDist;
	      		break;

	 	      default:
	 	        break;
	 	        
 	      }
	      // Cleared so the remaining finger's next move chooses the mode again.
	      m_Mode = Display.MODE.UNDEFINED;
	      break;
	    case MotionEvent.ACTION_UP:
	      m_GraphicView.clean();
	      width = m_ImageZoomView.getWidth();  
	      height = m_ImageZoomView.getHeight();
 	      switch (m_Mode) {
 	      	// EBOO_BOX devices and pilotable cameras get the drag sent to the Application as two
 	      	// points. Otherwise it pans locally by the fraction of the view: a 270 px drag to the
 	      	// right on a 1080 px wide view gives panX = 0.25, passed as -0.25.
 	      	case PAN:
	          Device.DEVICE type = m_p_Application.getM_p_Device().getType();
	          if (type == Device.DEVICE.EBOO_BOX) {
	        	  m_p_Application.slide(m_Pt1, m_Pt2, (int)width, (int)height);
	          } else {
		          if (m_p_Camera.isPilotable()) {
		        	  m_p_Application.slide(m_Pt1, m_Pt2, (int)width, (int)height);
		          } else {
	         		  float panX = (m_Pt2.x - m_Pt1.x) / width;
		 	        float panY = (m_Pt2.y - m_Pt1.y) / height; 
		 	       	mZoomControl.pan(-panX, -panY);		          
		          }
	          }				
      			break;
    	
	 	      default:
	 	        break;
 	      }
 	      m_Mode = Display.MODE.UNDEFINED;
	      m_ActivePointerId = INVALID_POINTER_ID;
	      break;
	    case MotionEvent.ACTION_CANCEL:
	      // Only the tracked pointer is cleared, so later moves are ignored until the next
	      // ACTION_DOWN.
	      m_ActivePointerId = INVALID_POINTER_ID;
	      break;
	    case MotionEvent.ACTION_MOVE:
	      // Find the index of the active pointer and fetch its position.
	      if (m_ActivePointerId != INVALID_POINTER_ID) {
		      m_Pt2 = PointUtils.pointForIndex(event, CompatibilityVersion.findIndex(event, m_ActivePointerId));
		      switch (m_Mode) {
				  	case PAN:
				      m_GraphicView.drawArrows(m_Pt2);
				  		break;
		        case ZOOM:
			      	m_FocusPt = PointUtils.midPoint(event);
			      	newDist = PointUtils.spacingBetweenPoints(event);
			        // A growing spread draws the plus circle and a shrinking spread draws the
			        // minus circle, as a preview until the finger lifts.
			        if (oldDist < newDist) {
			        	m_GraphicView.drawCirclePlus(m_FocusPt, m_Pt2);
			        } else {
			        	m_GraphicView.drawCircleMinus(m_FocusPt, m_Pt2);
			        }
		        	break;
	   				default:
			      	if (CompatibilityVersion.numberOfPointers(event) > 1) {
	   						m_Mode = MODE.ZOOM;
	   					} else {			      
			      		m_Mode = MODE.PAN;
	   					}
		      }
	      }
	      break;
    	}

   	} else {
   		
  		switch ( event.getAction() ) {

	    	case MotionEvent.ACTION_DOWN: {
	    		m_Pt1 = new Point((int) x, (int) y);
	    		// Arms the long-press timer. If it fires before the finger has moved past the
	    		// slop, the drag that follows zooms instead of panning.
	    		m_LongPressHandler.postDelayed(mLongPressRunnable, mLongPressTimeout);
	    		m_Mode = Display.MODE.UNDEFINED;   	
	    		break;	    	
	    	} 
	      
	    	case MotionEvent.ACTION_MOVE: {
	      	m_Pt2 = new Point((int) x, (int) y);    	
	      	// Positive when the finger has moved up from where it went down.
	      	float distance_y = m_Pt1.y - m_Pt2.y;
      	 	
	      	switch (m_Mode) {
			    	case PAN:
			  			m_GraphicView.drawArrows(m_Pt2);
			  			break;
				    case ZOOM:
				    	// Moving down previews zooming out, and moving up previews zooming in.
				    	if (distance_y < 0) {
		        		m_GraphicView.drawCircleMinus(m_Pt1, m_Pt2);
		    		    } else {
				        m_GraphicView.drawCirclePlus(m_Pt1, m_Pt2);
				    		}
	    		    	break;
			    	default :
				      // Past the slop, a press that already triggered the long press becomes ZOOM.
				      // Any other press cancels the pending timer and becomes PAN.
				      if (PointUtils.distanceBetweenPoints(m_Pt1, m_Pt2) >= mScaledTouchSlop) {
				    	  if (m_Mode == Display.MODE.ZOOM_TRIG) {
				    		  m_Mode = Display.MODE.ZOOM;
				    	  } else {
				    		  m_LongPressHandler.removeCallbacks(mLongPressRunnable);
				    		  m_Mode = Display.MODE.PAN;
				    	  }
				      }	      		
				      break;
	      	}      		
	      	break;
	    	}
	      
		    case MotionEvent.ACTION_UP:
		    	// Cancels a long press that has not fired yet, so it cannot arm zoom for a later
		    	// touch.
		    	m_LongPressHandler.removeCallbacks(mLongPressRunnable);
	      	m_GraphicView.clean();			    	
	        float width = m_ImageZoomView.getWidth();
	        float height = m_ImageZoomView.getHeight();

	        switch (m_Mode) {
		    	  case PAN:	    		  
	            Device.DEVICE type = m_p_Application.getM_p_Device().getType();
	            if (type == Device.DEVICE.EBOO_BOX) {
	            	m_p_Application.slide(m_Pt1, m_Pt2, (int)width, (int)height);
	            } else {
		            if (m_p_Camera.isPilotable()) {
		            	m_p_Application.slide(m_Pt1, m_Pt2, (int)width, (int)height);
		            } else {
	               float panX = (m_Pt2.x - m_Pt1.x) / width;
		 	          float panY = (m_Pt2.y - m_Pt1.y) / height; 
		 	          mZoomControl.pan(-panX, -panY);		          
		            }
	            }
		    	  	break;
			      case ZOOM:
			      	float distance_y = m_Pt1.y - m_Pt2.y;
			        float distance = PointUtils.distanceBetweenPoints(m_Pt1, m_Pt2);
						  // The factor is 20^(d / height), with d capped at the height and negated
						  // when the finger moved down. On a 1000 px view, 500 px up gives about
						  // 4.47 and 500 px down gives about 0.224, with 20 and 1/20 as the
						  // limits.
						  if (distance > height) {
						  	distance = height;
						  }
			        if (distance_y < 0) distance = -distance;
			        float factor = (float) Math.pow(20, distance / height);
	            type = m_p_Application.getM_p_Device().getType();
	            if (type == Device.DEVICE.EBOO_BOX) {
	            	m_p_Application.zoom(m_Pt1, factor, (int) width, (int) height);
	            } else {
		            if (m_p_Camera.isPilotable()) {
		            	m_p_Application.zoom(m_Pt1, factor, (int) width, (int) height);
		            } else {
  	            float panX = (width / 2 - m_Pt1.x) / width;
  	            float panY = (height / 2 - m_Pt1.y) / height;
	              mZoomControl.zoom(factor, -panX, -panY);
 		    	      }
		    	  	}
		      	break;
			    	default :
			      break;
		      }
			    // Every ACTION_UP ends the gesture, so the next press starts undecided.
			    m_Mode = Display.MODE.UNDEFINED;
			    break;
  		}
   	}
   	
   	return true;
  }
  

 	@Override
 	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {   		

 		super.onActivityResult(requestCode, resultCode, intent);
 		
		// The current date is the fallback when the picker returns no date extra.
		long d = m_p_Camera.getM_Date();

		switch(requestCode)	{

			// Date picker activity.
			case Display.DATE_TIME_PICKER:

			  // Only an OK result sends a date to the Application. In every case the bars are
			  // hidden and the counter is shown with auto-hide.
			  if (resultCode == RESULT_OK) {  		 
			  	if (intent != null) {
			  	  d = intent.getLongExtra("date", d);
			 	  }
		      m_p_Application.date(d);
		  	}
		    displayBars(false, false, false);
       	m_GraphicView.setM_CounterValue(m_p_Camera.getM_DateDescription());
		    displayCounter(true, true);
		  	break;

    	default:
			break;
		}	 	    
  }
    
	// G7.
 	private Runnable g7Runnable = new Runnable() {

   	@Override
   	public void run() {
		
		  switch(m_G7) {
		 
		    case INIT :
		    	
		    	// The INFLATE step runs in a later message posted to the same Handler.
		    	m_G7 = G7.INFLATE;
		
		      // Inflate.		  
		    	m_Handler.post(g7Runnable);
		 	    break;
		    	
		    case INFLATE :

		    	// Zoom view, retried until measured.
       	int totalWidth = m_ImageZoomView.getMeasuredWidth();
       	int totalHeight = m_ImageZoomView.getMeasuredHeight();
       	// A size of 0 means the view is not measured yet, so the step is retried in the next
       	// Handler message.
       	if (totalWidth == 0 || totalHeight == 0) {
		      m_Handler.post(g7Runnable);
		    	break;
       	}
       	// Sides are taken regardless of orientation. The short/long ratio is stored so the short
       	// side can be scaled together with the long side.
       	int l = Math.max(totalWidth, totalHeight);
       	int s = Math.min(totalWidth, totalHeight);
       	double ratio = (double) s / (double) l;
       	m_p_Camera.setM_AspectRatio(ratio);
       	
	    	// The quality band caps the long side: 25 or less gives 320, 50 or less gives 640, 75
	    	// or less gives 800, and anything else gives 1280. For example, a 2340x1080 view at
	    	// quality 60 gives ratio 0.4615, l = 800 and s = (int) 369.2 = 369, while smaller
	    	// views keep their size.
	    	if (m_p_Camera.getM_Quality() <= 25) {
	    		if (l >= CIF_X) {
	    			l = CIF_X;
	    			s = (int) (ratio * l);
	    		}
	    	} else if (m_p_Camera.getM_Quality() <= 50) {
	    		if (l >= VGA_X) {
	    			l = VGA_X;
	    			s = (int) (ratio * l);
	    		}
	    	} else if (m_p_Camera.getM_Quality() <= 75) {
	    		if (l >= SVGA_X) {
	    			l = SVGA_X;
	    			s = (int) (ratio * l);
	    		}
	    	} else {
	    		if (l >= HD_X) {   		    
	    		  l = HD_X;
	    			s = (int) (ratio * l);
	    		}
	    	}
	    	
		  	// Width and height.    	
		  	if (m_Orientation == Configuration.ORIENTATION_PORTRAIT) { // Portrait
		  		// In portrait the width is the short side, so the request matches the screen's
		  		// orientation.
		  		m_Width = s;
		  		m_Height = l;
		  	} else { // Landscape
		  		m_Width = l;
		  		m_Height = s;		  	
		  	}
		  	
		  	// Camera.
		   	m_p_Camera.setM_Width((short) m_Width);
		    // The long side is at most 1280 after the capping above, so the short casts keep the
		    // value.
		    m_p_Camera.setM_Height((short) m_Height);
		 	
		 		// Run G7.
		 		m_G7 = G7.RUN_G7_CONTROL;
		 		
		    m_Handler.post(g7Runnable);
		 	  break;
		    	
		    case RUN_G7_CONTROL:
	 	    m_p_Application.singleViewG7();
		  break;	    	
	    }
    }
   	};
  
  @Override
  public void finish() {
  	// Every path that calls finish(), including the broadcast receiver and quit(true), stops the
  	// G7 run before the activity ends.
  	m_p_Application.stopG7();
  	super.finish();
  }
	
  // Listener.
  @Override
  public void onApplicationChangeState(int state, fr.norroto.library.error.Error.RET ret) {

  	// State -1 is an error: PHOTO_NOT_SHOT only informs the user, and any other error shows the
  	// connection-lost dialog that leads back to the device list. State 1 delivers a new image, and
  	// other states are ignored.
  	if (state == -1) { // Major error.
  		switch (ret)	{
  		
  			case PHOTO_NOT_SHOT: {
  				showDialog(PHOTO_NOT_SHOT_DIALOG);
  				return;
  			}
  			
  			default : {
  				showDialog(CONNECTION_LOST_DIALOG);
  				return;
  			}
    	}
  	} else if (state == 1) { // Image changed.
  		
   	  Bitmap image = m_p_Camera.getM_ImageBitmap();
  	  // A null bitmap leaves the view and the progress bar as they were, but the counter text
  	  // below is still refreshed.
  	  if (image != null) {
  	  	m_ImageZoomView.setImageBitmap(image);
        m_ProgressBar.setVisibility(View.INVISIBLE);
  	  }
  		m_GraphicView.setM_CounterValue(m_p_Camera.getM_DateDescription());
  	}
  }
}
