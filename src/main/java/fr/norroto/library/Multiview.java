/*
 * Shows the cameras of one server as pages of thumbnails inside a horizontal scroll view, each
 * page one display width wide, with an invisible spacer page at each end. A handler-driven step
 * machine builds the pages and waits until the first thumbnail has been measured. It then picks an
 * image size from that width and the box's image quality, marks the current page's cameras
 * eligible and asks the application to start. The application reports back through
 * onApplicationChangeState, which paints new images, rebuilds the pages for a new box, or shows
 * error dialogs. Swipes, page-control taps and D-pad keys change the page. Swiping past either end
 * connects to the neighbouring server row of the database cursor, either directly or after an HTTP
 * lookup of tunnel details.
 */
package fr.norroto.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import fr.norroto.library.device.Camera;
import fr.norroto.library.device.EbooBox;
import fr.norroto.library.utils.Base64Coder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Multiview extends Activity implements ApplicationListener
{
	/**
	 * Milliseconds between showing the bars and hiding them again, used with postDelayed.
	 */
	private final static int AUTO_HIDE_BAR_DELAY = 5000;

	/**
	 * Menu item id of the camera list entry; DISPLAY is the request code for the full-screen
	 * Display activity, checked in onActivityResult.
	 */
	public final static int CAMERA_LIST = Menu.FIRST;
	public final static int DISPLAY = Menu.FIRST + 1;
	
	/**
	 * Width and height pairs in pixels for the camera image size; the INFLATE step picks one pair
	 * from the thumbnail width and image quality.
	 */
	private static final int SQCIF_X = 128;
	private static final int SQCIF_Y = 96;

	private static final int QQVGA_X = 160;
	private static final int QQVGA_Y = 120;
	
	private static final int QCIF_X = 176;
	private static final int QCIF_Y = 144;
	
	private static final int WTV_X = 560;
	private static final int WTV_Y = 420;

	private static final int CIF_X = 352;
	private static final int CIF_Y = 288;
	
	private static final int VGA_X = 640;
	private static final int VGA_Y = 480;
	
	private static final int QVGA_X = 320;
	private static final int QVGA_Y = 240;
	
	private static final int SSIF_X = 240;
	private static final int SSIF_Y = 180;
	
	private static final int HVGA_X = 480;
	private static final int HVGA_Y = 360;
	
	private static final int SVGA_X = 800;
	private static final int SVGA_Y = 600;

	private static final int XGA_X = 1024;
	private static final int XGA_Y = 768;
	
	private Application m_p_Application;
	private Handler m_Handler;
	private DatabaseAdapter m_DbHelper;

	/**
	 * Steps of the page-building machine, run in the order INIT, INFLATE, SET_CAMERA, each posted
	 * to m_Handler by the one before.
	 */
	private enum G7 {INIT, INFLATE, SET_CAMERA};
	/**
	 * Step that g7Runnable runs next; it is reset to INIT whenever the pages must be rebuilt.
	 */
	private G7 m_G7;

	private TextView m_Title;
	private HorizontalScrollView m_HorizontalScroll;
	private LinearLayout m_ContentScroll;
	private PageControlView m_PageControlView;

	private GestureDetector m_GestureDetector;
	/**
	 * Finger positions at ACTION_DOWN and at the latest ACTION_MOVE; their x difference at
	 * ACTION_UP decides whether a swipe turns the page.
	 */
	private Point m_Pt1, m_Pt2;
	
	/**
	 * Counts are recomputed from the box's camera list in onCreate and resetScrollView, and both
	 * the spacer pages and the camera indices derive from them.
	 */
	private int m_NumberOfPages;
	private int m_NumberOfItems;
	private int m_CurrentPage;				// 1..n
	/**
	 * Page n is child n of m_ContentScroll because child 0 is the left spacer, and the page
	 * control is 0-based, so this offset is subtracted for it.
	 */
	private static final int FIRST_PAGE_INDEX_OFFSET = 1;
	
	/**
	 * Image size sent to eligible cameras, chosen in the INFLATE step; both stay 0 until a
	 * thumbnail has been measured.
	 */
	private int m_ThumbnailImageWidth;
	private int m_ThumbnailImageHeight;
	
	/**
	 * Becomes null while another server is connecting and is reloaded from the application when
	 * state 0 arrives.
	 */
	private EbooBox m_p_EbooBox;
	
	/**
	 * Last orientation seen, so onConfigurationChanged rebuilds pages only when it really changes.
	 */
	private int m_Orientation;
	
	/**
	 * Finishes this activity when a broadcast with action "finish" arrives; registered in onCreate
	 * and unregistered in onDestroy.
	 */
	private BroadcastReceiver m_FinishReceiver;
	
	public static final String EBOO_SERVER_CURSOR_POSITION = "eboo_server_cursor_position";
	/**
	 * All server rows; the position is the row whose cameras are shown, and swiping past the first
	 * or last page moves it by one.
	 */
	private Cursor m_EbooServerCursor;
	private int m_EbooServerCursorPosition;

	/**
	 * Consecutive ids from 0 to 9 passed to showDialog and removeDialog and built by
	 * onCreateDialog.
	 */
	static final int CONNECTION_LOST_DIALOG = 0;
	static final int PROGRESS_CONNECTION_DIALOG = CONNECTION_LOST_DIALOG + 1;
	static final int IDENTIFICATION_DIALOG = PROGRESS_CONNECTION_DIALOG + 1;
	static final int NO_CAMERA_DIALOG = IDENTIFICATION_DIALOG + 1;
	static final int SERVER_NOT_REACHABLE_DIALOG = NO_CAMERA_DIALOG + 1;
	static final int NO_NETWORK_DIALOG = SERVER_NOT_REACHABLE_DIALOG + 1;
	static final int INCOMPATIBLE_APPLICATION_DIALOG = NO_NETWORK_DIALOG + 1;
	static final int SERVICE_NOT_REACHABLE_DIALOG = INCOMPATIBLE_APPLICATION_DIALOG + 1;
	static final int SERVICE_EXPIRED_DIALOG = SERVICE_NOT_REACHABLE_DIALOG + 1;
	static final int SERVICE_PRODUCT_CODE_NOT_FOUND_DIALOG = SERVICE_EXPIRED_DIALOG + 1;

	boolean		m_f_BarsHidden;
	/**
	 * True from connectAnotherServer until state 0 arrives or a dialog ends the activity; it picks
	 * server-specific error dialogs and removes the progress dialog.
	 */
	boolean 	m_f_ConnectingAnotherServer;
	
	@Override 
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

    	// Preset the result so the caller gets RESULT_OK whichever path finishes this activity.
    	setResult(Activity.RESULT_OK, new Intent());

        m_p_Application = (Application)getApplication();
    	m_p_EbooBox = m_p_Application.getM_p_EbooBox();
        
        m_DbHelper = m_p_Application.getM_DbModel();
		m_EbooServerCursor = m_DbHelper.fetchAllDeviceForTable(DeviceList.EBOO_SERVER_SECTION);
		// The caller passes the server row to show; when the extra is absent, row 0 is used.
		m_EbooServerCursorPosition = getIntent().getIntExtra(EBOO_SERVER_CURSOR_POSITION, 0);
		startManagingCursor(m_EbooServerCursor);
		m_EbooServerCursor.moveToPosition(m_EbooServerCursorPosition);
		
        // requestFeature must be called before setContentView, so the window features are set here
        // first.
        getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		if (isActionBarSupported())
		{
			getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
			setTitle(R.string.multiview_title);
		}
		else
			getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.multiview);

		m_Orientation = getResources().getConfiguration().orientation;
	
		m_FinishReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				finish();
			}
		};
		// From API 33 a receiver registered at runtime must declare whether it is exported; this
		// one only takes broadcasts from the app itself.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(m_FinishReceiver, new IntentFilter("finish"), RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(m_FinishReceiver, new IntentFilter("finish"));
		
		findViews();
		
		m_NumberOfItems = m_p_EbooBox.getM_CameraList().size();
		// Pages round up, so 9 cameras at 4 per page give ceil(2.25) = 3 pages, the last holding
		// one camera; zero cameras give zero pages.
		m_NumberOfPages = (int)Math.ceil((float)m_NumberOfItems / ThumbnailPage.NB_THUMBNAILS_PER_PAGE);
		m_CurrentPage = 1; // 1..n
		
		m_Title.setText(R.string.multiview_title);

		m_Handler = new Handler();

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
		{
			// Raises the page control above the system gesture area by setting its bottom margin
			// to the bottom gesture inset each time insets are applied.
			ViewCompat.setOnApplyWindowInsetsListener(m_PageControlView, (v, insets) -> 
			{
				int bottomInset = insets.getInsets(WindowInsetsCompat.Type.systemGestures()).bottom;
				ViewGroup.MarginLayoutParams params  = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
				params.bottomMargin = bottomInset;
				v.setLayoutParams(params);
				return insets;
			});
		}
				
		m_GestureDetector = new GestureDetector(this, new GestureListener());

        // Establish listener for fling on the scroll view
		m_HorizontalScroll.setOnTouchListener(onTouchListener);
		// Swipes, taps and keys on the scroll view are handled by code that pages it; the
		// scrollbar and fading edges are turned off because paging is done by code.
		m_HorizontalScroll.setOnKeyListener(onKeyListener);
        m_HorizontalScroll.setHorizontalScrollBarEnabled(false);
        m_HorizontalScroll.setFadingEdgeLength(0);
        m_HorizontalScroll.setHorizontalFadingEdgeEnabled(false);
        
        // Attach touch listener to page control
        m_PageControlView.setOnTouchListener(onTouchListener);
        
        m_G7 = G7.INIT;
        // Posting lets onCreate return before the first step runs; the INFLATE step waits for
        // layout on its own.
        m_Handler.post(g7Runnable);
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig) 
	{
		// Only an orientation change rebuilds the pages, since every page is exactly one display
		// width wide. m_CurrentPage is kept, so the same page is shown after rotation.
		// While another server connects there is no box; case 0 of onApplicationChangeState
		// builds the pages then.
		if (m_Orientation != newConfig.orientation)
		{
			if (m_p_EbooBox != null)
			{
				m_p_Application.rotation();
				m_G7 = G7.INIT;
		        m_Handler.post(g7Runnable);
			}
	        
			m_Orientation = newConfig.orientation;
		}
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onResume()
	{
		// Registers this activity as the receiver of application state changes; incCounterFocus is
		// paired with decCounterFocus in onPause.
		m_p_Application.setListener(this);
		m_p_Application.incCounterFocus();	
		
		// Bars appear at once without animation and the auto-hide countdown starts.
		displayBars(true, false, true);
		
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		m_p_Application.decCounterFocus();	
		
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(m_FinishReceiver);
		m_FinishReceiver = null;
		
		m_ContentScroll.removeAllViews();
		
		super.onDestroy();
	}

	private Runnable g7Runnable = new Runnable()
	{
		public void run()
		{			
	    	// INIT and INFLATE repost this runnable, so the steps run one message apart;
	    	// SET_CAMERA does not repost and ends the chain.
	    	switch (m_G7)
	    	{
	    	case INIT:

				// load pages, only when screen is initialized
				loadPages();

				// The page control counts pages from 0, so page 1 is shown as 0.
				m_PageControlView.setM_NumberOfPages(m_NumberOfPages);
				m_PageControlView.setM_CurrentPage(m_CurrentPage - FIRST_PAGE_INDEX_OFFSET);

				scrollToPage(m_CurrentPage);
				
				m_G7 = G7.INFLATE;
				m_Handler.post(this);
	    		break;
	    		
	    	case INFLATE:

	    		// retrieve size of the first thumbnail of the first page
	    		FrameLayout frameLayout = ((ThumbnailPage)m_ContentScroll.getChildAt(FIRST_PAGE_INDEX_OFFSET)).getM_ThumbnailArray().get(0);
	    		// The first real page is child 1, since child 0 is the spacer; its first
	    		// thumbnail's measured size stays 0 until layout has run.
	    		int width = frameLayout.getMeasuredWidth();
	    		int height = frameLayout.getMeasuredHeight();
    	    	
	    		// While either dimension is 0 the step stays INFLATE and the post below retries on
	    		// a later message, so this loops until layout completes.
	    		if (width != 0 && height != 0)
	    		{
	    			// Quality 25 or less always gives QCIF and 50 or less gives CIF; above that
	    			// the size grows with the thumbnail width. For example, width 400 and quality
	    			// 60 fall in the second branch and give HVGA, 480 by 360.
	    			if (width < CIF_X)
	    			{
	    				if (m_p_EbooBox.getM_ImageQuality() <= 25)
	    				{
			    			m_ThumbnailImageWidth = QCIF_X;
			    			m_ThumbnailImageHeight = QCIF_Y;
	    				}
	    				else
	    				{
			    			m_ThumbnailImageWidth = CIF_X;
			    			m_ThumbnailImageHeight = CIF_Y;
	    				}
	    			}
	    			else if (width < HVGA_X)
	    			{
	    				if (m_p_EbooBox.getM_ImageQuality() <= 25)
	    				{
			    			m_ThumbnailImageWidth = QCIF_X;
			    			m_ThumbnailImageHeight = QCIF_Y;
	    				}
	    				else if (m_p_EbooBox.getM_ImageQuality() <= 50)
	    				{
			    			m_ThumbnailImageWidth = CIF_X;
			    			m_ThumbnailImageHeight = CIF_Y;
	    				}
	    				else
	    				{
			    			m_ThumbnailImageWidth = HVGA_X;
			    			m_ThumbnailImageHeight = HVGA_Y;
	    				}
	    			}
	    			else if (width < WTV_X)
	    			{
	    				if (m_p_EbooBox.getM_ImageQuality() <= 25)
	    				{
			    			m_ThumbnailImageWidth = QCIF_X;
			    			m_ThumbnailImageHeight = QCIF_Y;
	    				}
	    				else if (m_p_EbooBox.getM_ImageQuality() <= 50)
	    				{
			    			m_ThumbnailImageWidth = CIF_X;
			    			m_ThumbnailImageHeight = CIF_Y;
	    				}
	    				else
	    				{
			    			m_ThumbnailImageWidth = WTV_X;
			    			m_ThumbnailImageHeight = WTV_Y;
	    				}
	    			}
	    			else if (width < VGA_X)
	    			{
	    				if (m_p_EbooBox.getM_ImageQuality() <= 25)
	    				{
			    			m_ThumbnailImageWidth = QCIF_X;
			    			m_ThumbnailImageHeight = QCIF_Y;
	    				}
	    				else if (m_p_EbooBox.getM_ImageQuality() <= 50)
	    				{
			    			m_ThumbnailImageWidth = CIF_X;
			    			m_ThumbnailImageHeight = CIF_Y;
	    				}
	    				else
	    				{
			    			m_ThumbnailImageWidth = VGA_X;
			    			m_ThumbnailImageHeight = VGA_Y;
	    				}
	    			}
	    			else
	    			{
	    				if (m_p_EbooBox.getM_ImageQuality() <= 25)
	    				{
			    			m_ThumbnailImageWidth = QCIF_X;
			    			m_ThumbnailImageHeight = QCIF_Y;
	    				}
	    				else if (m_p_EbooBox.getM_ImageQuality() <= 50)
	    				{
			    			m_ThumbnailImageWidth = CIF_X;
			    			m_ThumbnailImageHeight = CIF_Y;
	    				}
	    				else if (m_p_EbooBox.getM_ImageQuality() <= 75)
	    				{
			    			m_ThumbnailImageWidth = VGA_X;
			    			m_ThumbnailImageHeight = VGA_Y;
	    				}
	    				else
	    				{
				    		m_ThumbnailImageWidth = SVGA_X;
				    		m_ThumbnailImageHeight = SVGA_Y;
	    				}
	    			}
	    	    	
	    	    	m_G7 = G7.SET_CAMERA;
	    		}
	    		// Either retries INFLATE or runs SET_CAMERA next, depending on whether m_G7
	    		// changed above.
	    		m_Handler.post(this);

	    		break;
	    	case SET_CAMERA:

	    		setEligibleCamera();
	    		
	    		// Tells the application to start its work now that eligibility and sizes are set.
	    		m_p_Application.multiviewG7();
	    		
	    		break;
	    	}
		}
	};
	
	public int getM_CurrentPage() 
	{
		return m_CurrentPage;
	}

	public void setM_CurrentPage(int m_CurrentPage) 
	{
		// Setting the same page again does nothing. A real change recomputes which cameras are
		// eligible and notifies the application through page().
		if (m_CurrentPage != this.m_CurrentPage)
		{
			this.m_CurrentPage = m_CurrentPage;
			
			setEligibleCamera();
			
			m_p_Application.page();
		}
	}
	
	/**
	 * Hiding always cancels auto-hide. Any pending hide is removed first, so each call restarts
	 * the full delay; showing with f_AutoHideBars true hides the bars 5000 ms later.
	 */
	private void displayBars(boolean f_ShowBars, boolean f_WithAnimation, boolean f_AutoHideBars)
	{
		if (f_ShowBars)
		{
			displayBars(f_WithAnimation);
		}
		else
		{
			hideBars(f_WithAnimation);
			f_AutoHideBars = false;
		}
		
		// clean delay
		m_Handler.removeCallbacks(hideBarsRunnable);
		
		if (f_AutoHideBars)
		{
			// start to count down before to hide StatusBar and NavigationBars
			m_Handler.postDelayed(hideBarsRunnable, AUTO_HIDE_BAR_DELAY);
		}
	}
	
	private void displayBars(boolean f_WithAnimation)
	{
		// A zero duration applies the fade at once; the animation only runs on the title view when
		// there is no action bar.
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		
		if (!f_WithAnimation)
		{
			animation.setDuration(0);
		}
		
		if (isActionBarSupported())
			getActionBar().show();
		else
			m_Title.startAnimation(animation);
		
		m_f_BarsHidden = false;
	}
	
	private Runnable hideBarsRunnable = new Runnable()
	{
		public void run()
		{
			hideBars(true);
		}
	};
	
	private void hideBars(boolean f_WithAnimation)
	{
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		
		if (!f_WithAnimation)
		{
			animation.setDuration(0);
		}
		
		if (isActionBarSupported())
			getActionBar().hide();
		else
			m_Title.startAnimation(animation);
		
		m_f_BarsHidden = true;
	}
	
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) 
    {
        super.onCreateOptionsMenu(menu);

        // Control are supported through menu for mobile, with icons.
        menu.add(0, CAMERA_LIST, 0, R.string.menu_camera_list).setIcon(R.drawable.ic_menu_list);
        return true;
    }

	@Override 
	public boolean onMenuItemSelected(int featureId, MenuItem item) 
	{
    	// Check if the chosen menu item was the list item
        if (item.getItemId() == CAMERA_LIST) 
        {
        	Intent intent = new Intent(this, CameraList.class);
        	// Passes the current server row so the camera list shows the server whose cameras were
        	// displayed here.
        	intent.putExtra(EBOO_SERVER_CURSOR_POSITION, m_EbooServerCursorPosition);
		    startActivity(intent);

		    m_p_Application.setM_SettingMultiview(false);
	        
			finish();
        } 
    	return super.onMenuItemSelected(featureId, item);
	}
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
    	// Removes any pending step of the page-building machine so it does not run while the
    	// activity is leaving.
    	if (keyCode == KeyEvent.KEYCODE_BACK)
    	{
        	m_Handler.removeCallbacks(g7Runnable);
    	}
		return super.onKeyDown(keyCode, event);
	}

	private void findViews()
	{
		m_Title = (TextView)findViewById(R.id.multiview_title);
		m_HorizontalScroll = (HorizontalScrollView)findViewById(R.id.multiview_horizontal_scroll);
		m_ContentScroll = (LinearLayout)findViewById(R.id.multiview_content_scroll);
		m_PageControlView = (PageControlView)findViewById(R.id.multiview_page_control);		
	}
	
    /**
     * Called through showDialog with the ids above; an unknown id gives null.
     */
    protected Dialog onCreateDialog(int id) 
    {
        Dialog dialog;

        switch(id) 
        {
        case CONNECTION_LOST_DIALOG:
        	dialog = createSimpleAlertDialog();
    		((AlertDialog)dialog).setMessage(getResources().getString(R.string.connection_lost));
    		((AlertDialog)dialog).setButton(Dialog.BUTTON_POSITIVE, getResources().getString(R.string.general_ok), connectionLostClickListener);
    		((AlertDialog)dialog).setOnCancelListener(connectionLostCancelListener);
    		
    		break;
    		
        case PROGRESS_CONNECTION_DIALOG:
        	// Its Cancel button sits in the positive slot; both it and Back run cancelConnection.
        	dialog = createProgressDialog();
    		((ProgressDialog)dialog).setMessage(getResources().getString(R.string.connection));
    		((ProgressDialog)dialog).setButton(Dialog.BUTTON_POSITIVE, getResources().getString(R.string.general_cancel), cancelConnectionClickListener);
    		((ProgressDialog)dialog).setOnCancelListener(cancelConnectionCancelListener);
        	
        	break;
        	
        case IDENTIFICATION_DIALOG:
    		
    		dialog = createAlertDialog();
    		dialog.setTitle(getResources().getString(R.string.access_denied));
    		((AlertDialog)dialog).setMessage(getResources().getString(R.string.check_login_password));
        	
        	break;


        case NO_CAMERA_DIALOG:
    		
    		dialog = createAlertDialog();
    		dialog.setTitle(getResources().getString(R.string.no_camera));
    		((AlertDialog)dialog).setMessage(getResources().getString(R.string.check_server_settings));
        	
        	break;
        	
        case SERVER_NOT_REACHABLE_DIALOG:
    		
    		dialog = createAlertDialog();
    		dialog.setTitle(getResources().getString(R.string.server_unreachable));
    		((AlertDialog)dialog).setMessage(getResources().getString(R.string.check_server_settings_connectivity));
        	
        	break;        	

        case NO_NETWORK_DIALOG:
    		
    		dialog = createAlertDialog();
    		dialog.setTitle(getResources().getString(R.string.network_not_found));
    		((AlertDialog)dialog).setMessage(getResources().getString(R.string.connect_via_wifi_cellular));
        	
        	break;        	

        case INCOMPATIBLE_APPLICATION_DIALOG:
    		
    		dialog = createAlertDialog();
    		dialog.setTitle(getResources().getString(R.string.access_denied));
    		((AlertDialog)dialog).setMessage(getResources().getString(R.string.check_server_compatibility));
        	
        	break;        	

        case SERVICE_NOT_REACHABLE_DIALOG:
    		
    		dialog = createAlertDialog();
    		dialog.setTitle(getResources().getString(R.string.connect_service_unreachable));
    		((AlertDialog)dialog).setMessage(getResources().getString(R.string.connect_check_server_accessing));
        	
        	break;        	

        case SERVICE_EXPIRED_DIALOG:
    		
    		dialog = createAlertDialog();
    		dialog.setTitle(getResources().getString(R.string.connect_expired_service));
    		((AlertDialog)dialog).setMessage(getResources().getString(R.string.connect_please_contact_your_dealer));
        	
        	break;        	

        case SERVICE_PRODUCT_CODE_NOT_FOUND_DIALOG:
    		
    		dialog = createAlertDialog();
    		dialog.setTitle(getResources().getString(R.string.connect_product_code_not_found));
    		((AlertDialog)dialog).setMessage(getResources().getString(R.string.connect_check_server_settings));
        	
        	break;
        	
        default:
            dialog = null;
            break;
        }

        return dialog;
    }

	private Dialog createSimpleAlertDialog()
	{
		return new AlertDialog.Builder(this).create();
	}

	private Dialog createProgressDialog()
	{
		ProgressDialog progressDialog;
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgress(0);
		return progressDialog;
	}

	/**
	 * Its OK button and Back use emptyListener, which finishes the activity, so every error dialog
	 * built here ends the multiview.
	 */
	private Dialog createAlertDialog()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setPositiveButton(getResources().getString(R.string.general_ok), emptyListener);
		alertDialogBuilder.setOnCancelListener(dialog -> emptyListener.onClick(dialog, Dialog.BUTTON_POSITIVE));
		alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		
		return alertDialogBuilder.create();
	}
    
    DialogInterface.OnClickListener emptyListener = new DialogInterface.OnClickListener() 
	{
		public void onClick(DialogInterface dialog, int whichButton) 
		{
			// Clears the flag before finishing so a late state callback is not treated as part of
			// a server switch.
			m_f_ConnectingAnotherServer = false;
			finish(); 
		}
	};

	// Dialog Listener
	DialogInterface.OnClickListener connectionLostClickListener = new DialogInterface.OnClickListener() 
	{
		public void onClick(DialogInterface dialog, int whichButton) 
		{
			connectionLost();
		}
	};

	DialogInterface.OnCancelListener connectionLostCancelListener = new DialogInterface.OnCancelListener() 
	{
		public void onCancel(DialogInterface dialog) 
		{
			connectionLost();
		}
	};
	
	private void connectionLost()
	{
		finish();
	}

	DialogInterface.OnClickListener cancelConnectionClickListener = new DialogInterface.OnClickListener() 
	{
		public void onClick(DialogInterface dialog, int whichButton) 
		{
			cancelConnection();
		}
	};

	DialogInterface.OnCancelListener cancelConnectionCancelListener = new DialogInterface.OnCancelListener() 
	{
		public void onCancel(DialogInterface dialog) 
		{
			cancelConnection();
		}
	};

	private void cancelConnection()
	{
		// dismiss progress dialog
		removeDialog(PROGRESS_CONNECTION_DIALOG);

		m_f_ConnectingAnotherServer = false;
		
		// cancel thread
		if (m_FetchProductCodeConnectInformation != null)
			m_FetchProductCodeConnectInformation.cancel(true);
		
		finish();
	}
	
    /**
     * Rebuilds every page: child 0 and child n+1 are invisible spacers so the first and last real
     * pages can be scrolled to a whole page width. With 3 pages there are 5 children.
     */
    @SuppressLint("NewApi")
	private void loadPages()
    {
    	
		android.view.Display display = getWindowManager().getDefaultDisplay();
		
		LayoutInflater inflater = 
			(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		m_ContentScroll.removeAllViews();

		int totalPages = m_NumberOfPages + 2;
		for (int i = 0; i < totalPages; i++)
		{
			// Load a page from page.xml to return a LinearLayout that we then add to the ContentScroll
			ThumbnailPage page = (ThumbnailPage)inflater.inflate(R.layout.thumbnail_page, m_ContentScroll, false);
			// Each page is exactly one display width wide, which scrollToPage relies on when it
			// divides the total width by the child count.
			page.getLayoutParams().width = display.getWidth();
			
			if (i == 0 || i == m_NumberOfPages + 1)
			{
				page.setVisibility(View.INVISIBLE);
			}
			else
			{
				// Fill in the camera name of each thumbnail, hide the unused ones
				List<FrameLayout> thumbnailArray = page.getM_ThumbnailArray();
				
				for (int j = 0; j < thumbnailArray.size(); j++)
				{
					// Cameras fill pages in order; with 4 thumbnails per page, page 2 at slot 1
					// shows camera (2 - 1) * 4 + 1 = 5.
					int cameraIndex = (i - FIRST_PAGE_INDEX_OFFSET) * thumbnailArray.size() + j;
					FrameLayout frameLayout = thumbnailArray.get(j);

					if (cameraIndex < m_NumberOfItems)
					{
						Camera camera = m_p_EbooBox.getM_CameraList().get(cameraIndex);
						TextView textView = (TextView)frameLayout.findViewById(R.id.thumbnail_title);
						textView.setText(camera.getM_Name());
						textView.setBackgroundColor(getResources().getColor(R.color.thumbnail_title_background));
					}
					else
					{
						// Slots past the last camera on the final page are hidden and disabled.
						frameLayout.setVisibility(View.INVISIBLE);
						frameLayout.setEnabled(false);
					}
				}
			}

			// Add to the view
			m_ContentScroll.addView(page);
			
			// priority re-layout and redraw
			page.invalidate();
		}
		
		// The content width must equal pages times display width for the scroll offsets in
		// scrollToPage to land on page edges.
		m_ContentScroll.getLayoutParams().width = display.getWidth() * totalPages;
		
		m_ContentScroll.invalidate();
    }
	
	/**
	 * Shows the progress dialog, then reads the server row at ebooServerPosition. A positive
	 * connect column means the address comes from an HTTP lookup by product code; otherwise the
	 * stored address and port are used directly.
	 */
	private void connectAnotherServer(int ebooServerPosition)
	{
		String ipAddress;
		String port;
		String ipLoopback;
		String portLoopback;
		String login;
		String password;
		int connect;

		showDialog(PROGRESS_CONNECTION_DIALOG);

		m_EbooServerCursor.moveToPosition(ebooServerPosition);

		ipAddress = m_EbooServerCursor.getString(m_EbooServerCursor.getColumnIndexOrThrow("ip_address"));
		port = m_EbooServerCursor.getString(m_EbooServerCursor.getColumnIndexOrThrow("port"));
		ipLoopback = m_EbooServerCursor.getString(m_EbooServerCursor.getColumnIndexOrThrow("ip_loopback"));
		portLoopback = m_EbooServerCursor.getString(m_EbooServerCursor.getColumnIndexOrThrow("port_loopback"));
		login = m_EbooServerCursor.getString(m_EbooServerCursor.getColumnIndexOrThrow("login"));
		password = m_EbooServerCursor.getString(m_EbooServerCursor.getColumnIndexOrThrow("password"));
		connect = m_EbooServerCursor.getInt(m_EbooServerCursor.getColumnIndexOrThrow("connect"));

		// Set before either path starts, so results arriving in onApplicationChangeState choose
		// the dialogs for a new server.
		m_f_ConnectingAnotherServer = true;
		
		if (connect > 0)
		{
			String product_code;

			product_code = m_EbooServerCursor.getString(m_EbooServerCursor.getColumnIndexOrThrow("product_code_connect"));

			m_FetchProductCodeConnectInformation = new FetchProductCodeConnectInformation();
			m_FetchProductCodeConnectInformation.execute(product_code, login, password);
		}
		else
			m_p_Application.connectEbooServer(ipAddress, port, ipLoopback, portLoopback, login, password);
	}
	
	// Previous/next page listeners
	private boolean incCurrentPage()
	{
		// Returns false at the last page, so the swipe handler can move on to the next server
		// instead.
		if (m_CurrentPage < m_NumberOfPages)
		{
			setM_CurrentPage(m_CurrentPage + 1);
			return true;
		}
		return false;
	}
	
	private boolean decCurrentPage()
	{
		// Returns false at page 1, so the swipe handler can move to the previous server.
		if (m_CurrentPage > 1)
		{
			setM_CurrentPage(m_CurrentPage - 1);
			return true;
		}
		return false;
	}

	// Scrolls through the pages
	private void scrollToPage(int page)
	{
		int scrollX;
		
		// width / count is one page width because every child is one display width. With 5
		// children in 5400 pixels, page 2 gives scrollX = 2 * 1080 = 2160.
		float count = m_ContentScroll.getChildCount();
		int width = m_ContentScroll.getLayoutParams().width;

		// Navigate to first thumbnail when page number is 0 (previous button pressed on page 1)
		// Navigate to last thumbnail when page number is numberOfPage + 1 (next button presssed on page numberOfPage)
		scrollX = (int)(page * (width / count));

		m_HorizontalScroll.smoothScrollTo(scrollX, 0);

		// If the view has not reached the target yet, the runnable below reposts the scroll for
		// m_CurrentPage until getScrollX matches.
		if (m_HorizontalScroll.getScrollX() != scrollX)
		{
			m_Handler.post(scrollToPageRunnable);
		}
	}

	private Runnable scrollToPageRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			scrollToPage(m_CurrentPage);
		}
	};

  	/**
  	 * Clears every camera's eligible flag, then sets it only for the current page's cameras, with
  	 * the chosen image size. Pages next to the current one keep their images. Farther pages are
  	 * blanked and show their progress bar, except the page at the opposite end when the current
  	 * page is the first or last. With 5 pages and page 3 current, pages 2 to 4 are kept and pages
  	 * 1 and 5 are blanked.
  	 */
  	private void setEligibleCamera()
	{
		for (int i = 0; i < m_p_EbooBox.getM_CameraList().size(); i++)
		{
			Camera camera = m_p_EbooBox.getM_CameraList().get(i);
			camera.setM_f_Eligible(false);
		}
		
		for (int i = FIRST_PAGE_INDEX_OFFSET; i < m_NumberOfPages + FIRST_PAGE_INDEX_OFFSET; i++)
		{
			ThumbnailPage page = (ThumbnailPage)m_ContentScroll.getChildAt(i);
			List<FrameLayout> thumbnailArray = page.getM_ThumbnailArray();
			int thumbnailCount = page.getThumbnailCount();
			
			if (i >= m_CurrentPage - FIRST_PAGE_INDEX_OFFSET && i <= m_CurrentPage + FIRST_PAGE_INDEX_OFFSET)
			{
				if (i == m_CurrentPage)
				{
					for (int j = 0; j < thumbnailCount; j++)
					{
			    		int cameraIndex = (i - FIRST_PAGE_INDEX_OFFSET) * thumbnailCount + j;

			    		if (cameraIndex < m_NumberOfItems)
			    		{
			    			Camera camera = m_p_EbooBox.getM_CameraList().get(cameraIndex);
			    			
				    		camera.setM_Width((short)m_ThumbnailImageWidth);
				    		camera.setM_Height((short)m_ThumbnailImageHeight);
				    		camera.setM_f_Eligible(true);
			    		}
					}
				}
			}
			else
			{
				// keep the page at the opposite end of the first and last pages untouched
				if ((m_CurrentPage == FIRST_PAGE_INDEX_OFFSET && i == m_NumberOfPages) || 
					(m_CurrentPage == m_NumberOfPages && i == FIRST_PAGE_INDEX_OFFSET))
					continue;

				for (int j = 0; j < thumbnailCount; j++)
				{
					FrameLayout frameLayout = thumbnailArray.get(j);
					
			    	ImageView imageView = (ImageView)frameLayout.findViewById(R.id.thumbnail_image);
			    	imageView.setImageBitmap(null);
			    	imageView.setBackgroundColor(getResources().getColor(R.color.thumbnail_empty));
			    	
			    	ProgressBar progressBar = (ProgressBar)frameLayout.findViewById(R.id.thumbnail_progress_bar);
			    	progressBar.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	private void doubleTap(MotionEvent ev)
	{
		Rect scrollBounds = new Rect();
		m_HorizontalScroll.getLocalVisibleRect(scrollBounds);

		ThumbnailPage page = (ThumbnailPage)m_ContentScroll.getChildAt(m_CurrentPage);

		float width = scrollBounds.width();
		float height = scrollBounds.height();
		
		int nbCameraPerRow = page.getThumbnailCountPerRow();
		int nbCameraPerColumn = page.getThumbnailCountPerColumn();
		
		int column = (int)((nbCameraPerRow * ev.getX()) / width);
		int line = (int)((nbCameraPerColumn * ev.getY()) / height);
		int cameraIndex = line * nbCameraPerRow + column + (m_CurrentPage - FIRST_PAGE_INDEX_OFFSET) * page.getThumbnailCount();
		
		// A tap on an empty slot of the last page gives an index past the list and is ignored.
		if (cameraIndex < m_NumberOfItems)
		{
			Camera camera = m_p_EbooBox.getM_CameraList().get(cameraIndex);
			m_p_Application.setM_p_Camera(camera);
			// Stops the application's work before Display takes over; onActivityResult starts it
			// again.
			m_p_Application.stopG7();
			startActivityForResult(new Intent(this, Display.class), DISPLAY);
		}
	}
	
	/**
	 * connectionState -1 reports an error in ret, 0 a box ready to show, and 1 new thumbnail images.
	 */
	@Override
	public void onApplicationChangeState(int connectionState, fr.norroto.library.error.Error.RET ret)
	{
		// Any state reported during a server switch ends the wait, so the progress dialog is
		// removed first.
		if (m_f_ConnectingAnotherServer)
			removeDialog(PROGRESS_CONNECTION_DIALOG);

		switch (connectionState)
		{
		case -1:
			switch (ret)
			{
			case ERROR:
			case TIMEOUT:
			case CONNECTION_CLOSED:
				// The same errors mean an unreachable server during a switch, and a lost
				// connection otherwise.
				if (m_f_ConnectingAnotherServer)
					showDialog(SERVER_NOT_REACHABLE_DIALOG);
				else
					showDialog(CONNECTION_LOST_DIALOG);
				break;
				
			case NO_DATA:
				showDialog(NO_CAMERA_DIALOG);
				break;
				
			case NO_NETWORK:
				if (m_f_ConnectingAnotherServer)
					showDialog(NO_NETWORK_DIALOG);
				else
					showDialog(CONNECTION_LOST_DIALOG);
				break;
				
			case INCOMPATIBLE_APPLICATION:
				showDialog(INCOMPATIBLE_APPLICATION_DIALOG);
				break;
				
			case IDENTIFICATION_FAILED:
				showDialog(IDENTIFICATION_DIALOG);
				break;
				
			default:
				break;
			}
			break;
		case 0:
			// A new box is ready: the pages are rebuilt from its camera list starting at page 1,
			// and the application is restarted.
			m_f_ConnectingAnotherServer = false;
			m_p_EbooBox = m_p_Application.getM_p_EbooBox();
			
			resetScrollView();
			
    		setEligibleCamera();
    		
    		m_p_Application.multiviewG7();
    		
			break;
		case 1:
		{
			// Only the current page is painted; a thumbnail is updated when its camera is
			// eligible, reports a new image and holds a non-null bitmap, and its progress bar is
			// then hidden.
			ThumbnailPage page = (ThumbnailPage)m_ContentScroll.getChildAt(m_CurrentPage);
			List<FrameLayout> thumbnailArray = page.getM_ThumbnailArray();
			int thumbnailCount = page.getThumbnailCount();
			for (int i = 0; i < thumbnailCount; i++)
			{
				int cameraIndex = (m_CurrentPage - FIRST_PAGE_INDEX_OFFSET) * thumbnailCount + i;
				
				FrameLayout frameLayout = thumbnailArray.get(i);

				if (cameraIndex < m_NumberOfItems)
				{
					Camera camera = m_p_EbooBox.getM_CameraList().get(cameraIndex);

					if (camera.isM_f_Eligible())
					{
						if (camera.isM_f_NewImage())
						{
							Bitmap imageBitmap = camera.getM_ImageBitmap();
							if (imageBitmap != null)
							{
								ImageView imageView = (ImageView)frameLayout.findViewById(R.id.thumbnail_image);
								imageView.destroyDrawingCache();
								imageView.setImageBitmap(imageBitmap);
								imageView.setBackgroundColor(getResources().getColor(R.color.thumbnail_invisible));

								ProgressBar progressBar = (ProgressBar)frameLayout.findViewById(R.id.thumbnail_progress_bar);
								progressBar.setVisibility(View.INVISIBLE);
							}
						}
					}
				}
			}
			break;
		}
		default:
			break;
		}
	}

	// n'est pas instancié lorsque le changement de résolution a lieu à cause de la rotation
	private void resetScrollView()
	{
		// Same counting as in onCreate, for the camera list of the newly connected box.
		m_NumberOfItems = m_p_EbooBox.getM_CameraList().size();
		m_NumberOfPages = (int)Math.ceil((float)m_NumberOfItems / ThumbnailPage.NB_THUMBNAILS_PER_PAGE);
		m_CurrentPage = 1; // 1..n

		loadPages();
    	
		m_PageControlView.setM_NumberOfPages(m_NumberOfPages);
		m_PageControlView.setM_CurrentPage(m_CurrentPage - FIRST_PAGE_INDEX_OFFSET);

		scrollToPage(m_CurrentPage);
        
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data)
	{
		switch (requestCode)
		{
		case DISPLAY:
			Camera camera = m_p_Application.getM_p_Camera();
			if (camera != null)
			{
				// The full-screen view may have changed the camera's size, so it is set back to
				// the thumbnail size before restarting.
				camera.setM_Width((short)m_ThumbnailImageWidth);
				camera.setM_Height((short)m_ThumbnailImageHeight);
			}
			m_p_Application.multiviewG7();
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void finish() 
	{
		// Every path that ends this activity, including dialogs, the menu and the finish
		// broadcast, goes through here and stops the application's work first.
		m_p_Application.stopG7();

		super.finish();
	}
	
	View.OnTouchListener onTouchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent ev)
		{			
			boolean f_Processed = false;

			float x = ev.getX();
			float y = ev.getY();
			
			// Touches on the scroll view are swipes or taps; touches on the page control step one
			// page per tap.
			if (v instanceof HorizontalScrollView)
			{
				// the gesture detector handles taps, the event is not consumed here
				if (m_GestureDetector.onTouchEvent(ev))
					return false;
				
			    int action = ev.getAction(); 
			    switch (action) 
			    {
			    case MotionEvent.ACTION_DOWN:
					m_Pt1 = new Point((int)x, (int)y); 
					m_Pt2 = new Point((int)x, (int)y); 
			        break;
			    case MotionEvent.ACTION_MOVE:
					m_Pt2 = new Point((int)x, (int)y);
			        break;
			    case MotionEvent.ACTION_UP:
			    	int ebooServerCursorPosition = m_EbooServerCursorPosition;
					int numberOfServers = m_EbooServerCursor.getCount(); 

					// ensure the movement is large enough
					int delta = m_Pt2.x - m_Pt1.x;
					if (Math.abs(delta) > m_PageControlView.getWidth() / 2)
					{
						// A leftward swipe goes to the next page; past the last page it switches
						// to the next server row, if there is one.
						if (delta < 0)
						{
							if (!incCurrentPage())
							{
								if (ebooServerCursorPosition < numberOfServers - 1)
								{
									// stop G7
									m_p_Application.resetDevice();
									// The box is cleared while the new server connects, so
									// onConfigurationChanged skips rebuilding until state 0
									// arrives.
									m_p_EbooBox = null;
									
									m_EbooServerCursorPosition = ebooServerCursorPosition + 1;
									connectAnotherServer(m_EbooServerCursorPosition);
								}
							}
						}
						else
						{
							if (!decCurrentPage())
							{
								if (ebooServerCursorPosition > 0)
								{
									// stop G7
									m_p_Application.resetDevice();
									m_p_EbooBox = null;
									
									m_EbooServerCursorPosition = ebooServerCursorPosition - 1;
									connectAnotherServer(m_EbooServerCursorPosition);
								}
							}
						}
					}
			        
					// Whether or not the page changed, the view snaps back to the current page,
					// undoing a short drag.
					m_PageControlView.setM_CurrentPage(m_CurrentPage - FIRST_PAGE_INDEX_OFFSET);

					scrollToPage(m_CurrentPage);
					
					// Consuming ACTION_UP keeps the scroll view's own handling of it from running.
					f_Processed = true;
			        break;
			    }
			}
			else if (v instanceof PageControlView)
			{
			    int action = ev.getAction(); 
			    switch (action) 
			    {
			    case MotionEvent.ACTION_UP:
			    	// A tap on the right half goes forward one page and the left half goes back;
			    	// at either end nothing changes.
			    	if (x > m_PageControlView.getWidth() / 2)
			    		incCurrentPage();
			    	else
			    		decCurrentPage();

					m_PageControlView.setM_CurrentPage(m_CurrentPage - FIRST_PAGE_INDEX_OFFSET);

					scrollToPage(m_CurrentPage);
					
					f_Processed = true;
			    	break;
			    }
			}
			return f_Processed;
		}
	};	

	View.OnKeyListener onKeyListener = new View.OnKeyListener() 
	{
		@Override
	    public boolean onKey(View v, int keyCode, KeyEvent event)
		{
			boolean f_Processed = false;
			if (v instanceof HorizontalScrollView)
			{
			    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) 
			    {
			    	// The page turns once on the key's up action; both down and up events are
			    	// consumed so the scroll view does not move by itself.
			    	if (event.getAction() == MotionEvent.ACTION_UP)
			    	{
						decCurrentPage();
						
						m_PageControlView.setM_CurrentPage(m_CurrentPage - FIRST_PAGE_INDEX_OFFSET);
						
						scrollToPage(m_CurrentPage);
			    	}
			    	f_Processed = true;  
			    } 
			    else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
			    { 
			    	if (event.getAction() == MotionEvent.ACTION_UP)
			    	{
						incCurrentPage();
						
						m_PageControlView.setM_CurrentPage(m_CurrentPage - FIRST_PAGE_INDEX_OFFSET);
						
						scrollToPage(m_CurrentPage);
					}
			    	f_Processed = true;  
			    }
			    return f_Processed;
			}
		    
			return false;
		}
	};
	
	private class GestureListener extends GestureDetector.SimpleOnGestureListener 
	{
		@Override
	    public boolean onSingleTapConfirmed(MotionEvent ev) 
		{
			// A single tap toggles the bars: showing them starts the auto-hide countdown, hiding
			// them does not.
			if (m_f_BarsHidden)
				displayBars(true, true, true);
			else
				displayBars(false, true, false);
			
			return true;
	    }
	    
		@Override
	    public boolean onDoubleTap(MotionEvent ev) 
		{
			doubleTap(ev);
	        return true;
	    }
		
		@Override
	    public boolean onFling(MotionEvent ev1, MotionEvent ev2, float velocityX, float velocityY) 
	    {
	        // Flings are left unhandled; page turns are decided from the recorded points at
	        // ACTION_UP.
	        return false;
	    }
	}

	/**
	 * Looks up tunnel connection details for a product code on a worker thread, then connects or
	 * shows a dialog on the UI thread. Parameters are the product code, login and password, in
	 * that order.
	 */
	private class FetchProductCodeConnectInformation extends AsyncTask<String, Void, Wrapper>
	{
		@Override
		protected Wrapper doInBackground(String... params) 
		{
	        Wrapper wrapper = new Wrapper();
			HttpURLConnection urlConnection = null;
	        BufferedReader reader = null;

	        // getting the device information 
	        try 
	        {
	            // The product code is appended to a fixed endpoint, and serviceAddress gives the
	            // URL that is opened.
	            URL url = new URL(m_p_Application.serviceAddress("https://api.tunnel-service.example/connect/tunnel/" + params[0]));

	            urlConnection = (HttpURLConnection)url.openConnection();
	            
	            // Standard HTTP Basic authentication: Base64 of login, a colon and password.
	            urlConnection.setRequestProperty("Authorization", "Basic " +  
						Base64Coder.encodeString(params[1] + ":" + params[2]));
	            
	            urlConnection.setRequestMethod("GET");
	            urlConnection.connect();
	            
	            wrapper.responseCode = urlConnection.getResponseCode();
	            // For other status codes only responseCode is filled in, and onPostExecute chooses
	            // a dialog from it.
	            if (wrapper.responseCode == HttpURLConnection.HTTP_OK)
	            {
		            InputStream inputStream = urlConnection.getInputStream();
		            StringBuffer buffer = new StringBuffer();
		
		            
		            if (inputStream == null) 
		            {
		                // Nothing to do.
		                return null;
		            }
		            reader = new BufferedReader(new InputStreamReader(inputStream));
		
		            String line;
		            while ((line = reader.readLine()) != null) 
		            {
		            	if (isCancelled())
			                return null;
		            	
		                buffer.append(line);
		            }
		
		            if (buffer.length() == 0) 
		            {
		                // Stream was empty.  No point in parsing.
		                return null;
		            }
		            
		            wrapper.response = buffer.toString();
		            // Login and password are kept so onPostExecute can pass them to the tunnel
		            // connection.
		            wrapper.login = params[1];
		            wrapper.password = params[2];
	            }
	        } 
	        catch (IOException e) 
	        {
	            // If the code didn't successfully get the data, there's no point in attempting to parse it.
	            return null;
	        } 
	        finally 
	        {
	            if (urlConnection != null) 
	            {
	                urlConnection.disconnect();
	            }
	            if (reader != null) 
	            {
	                try 
	                {
	                    reader.close();
	                } 
	                catch (final IOException e) 
	                {
	                }
	            }
	        }

			// A null result means an I/O error, no stream, an empty body or cancellation.
			// onPostExecute treats it as an unreachable service.
			return wrapper;
		}
		
	    @Override
	    protected void onPostExecute(Wrapper wrapper) 
	    {
	        super.onPostExecute(wrapper);

		        try
		        {
			        if (!isCancelled())
			        {
				        if (wrapper != null)
				        {
				        	// On success the progress dialog stays up, because the connection
				        	// result arrives in onApplicationChangeState, which removes it.
				        	switch (wrapper.responseCode)
				        	{
				        	case HttpURLConnection.HTTP_OK:
				        	{
				        		JSONArray jsonArray = new JSONArray(wrapper.response);
			
				        		boolean serverFound = false;
					            // Each entry whose protocol is "mobile" and whose remote port
					            // parses to a positive number starts a connection to its SSH host
					            // and port, with no loopback address.
					            for (int i = 0; i < jsonArray.length(); i++) 
					            {
					                JSONObject jsonObject = jsonArray.getJSONObject(i);
					                if (jsonObject.getString("protocol")
					                		.compareTo("mobile") == 0)
					                {
					                	String ssh_server_host = jsonObject.getString("ssh_server_host");
					                	String remote_port = jsonObject.getString("remote_port");
					                	if (remote_port != null && Integer.parseInt(remote_port) > 0)
					                	{
					                		serverFound = true;
					            			m_p_Application.connectEbooServer(ssh_server_host, remote_port, "", "", wrapper.login, wrapper.password);
					                	}
					                }
					            }
					            if (!serverFound)
					            {
					            	showDialog(SERVICE_NOT_REACHABLE_DIALOG);
					            	removeDialog(PROGRESS_CONNECTION_DIALOG);
					            }
				        		break;
				        	}
				        	case HttpURLConnection.HTTP_NO_CONTENT:
				        		showDialog(SERVICE_NOT_REACHABLE_DIALOG);
				        		break;
				        	case HttpURLConnection.HTTP_NOT_FOUND:
				        		// problem with request product_code
				        		showDialog(SERVICE_PRODUCT_CODE_NOT_FOUND_DIALOG);
				        		break;
				        	case HttpURLConnection.HTTP_UNAUTHORIZED:
				        		// login/password error
				        		showDialog(IDENTIFICATION_DIALOG);
				        		break;
				        	case HttpURLConnection.HTTP_PAYMENT_REQUIRED:
				        		// problem with contract
				        		showDialog(SERVICE_EXPIRED_DIALOG);
				        		break;
				        	default:
				        		showDialog(SERVICE_NOT_REACHABLE_DIALOG);
				        		break;
				        	}
				        	
				        	// Every outcome other than HTTP 200 has already shown its dialog, so
				        	// the wait ends here.
				        	if (wrapper.responseCode != HttpURLConnection.HTTP_OK)
				        		removeDialog(PROGRESS_CONNECTION_DIALOG);
				        }
				        else
				        {
				    		showDialog(SERVICE_NOT_REACHABLE_DIALOG);
				        	
				        	removeDialog(PROGRESS_CONNECTION_DIALOG);
				        }
			        }
			        else
			        {
			        	removeDialog(PROGRESS_CONNECTION_DIALOG);
			        }
		        }
		        catch (JSONException | NumberFormatException e)
		        {
		    		e.printStackTrace();
		    		// A body that can't be read, or a port that isn't a number: unreachable service.
		    		showDialog(SERVICE_NOT_REACHABLE_DIALOG);
		    		removeDialog(PROGRESS_CONNECTION_DIALOG);
		        }
	    }
	};

	/**
	 * Carries the status code, response body and credentials from the worker thread to
	 * onPostExecute.
	 */
	private class Wrapper
	{
		public int responseCode;
		public String response;
		public String login;
		public String password;
	}
	
	/**
	 * The most recent lookup task, kept so cancelConnection can cancel it; it stays null when the
	 * server is reached directly.
	 */
	private FetchProductCodeConnectInformation m_FetchProductCodeConnectInformation;
	
	private boolean isActionBarSupported()
	{
		// Returns true, so the action bar path is used for showing and hiding the bars.
		return true;
	}
}
