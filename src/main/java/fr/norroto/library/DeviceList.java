/*
 * Shows the stored servers and cameras as a sectioned list. The user can add, edit and delete them
 * through the Editing activity, and tapping a row starts a connection. Rows come from two database
 * cursors, which fillData rebuilds after every change; m_ListAdapter splits a flat list id into a
 * section and a position inside that section's cursor. A tap shows the progress dialog, then
 * either calls the Application directly or, for servers with connect set, first fetches tunnel
 * details from a web service in a background task. The Application reports back through
 * onApplicationChangeState, which clears the progress dialog and shows an error or opens the next
 * screen; returning from that screen disconnects.
 */
package fr.norroto.library;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import fr.norroto.library.device.Device;
import fr.norroto.library.error.Error.RET;
import fr.norroto.library.utils.Base64Coder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the Application's listener in onResume, so connection results reach
 * onApplicationChangeState while this list is in front.
 */
public class DeviceList extends ListActivity implements ApplicationListener
{
	private Application m_p_Application;
	private DatabaseAdapter m_DbHelper;
	private ImageButton m_NotificationButton;
	private BroadcastReceiver m_FinishReceiver;
	/**
	 * Replaced by every fillData call. onListItemClick leaves it at the tapped row, and
	 * onApplicationChangeState reads that position back when it opens the server screens.
	 */
	private Cursor m_EbooServerCursor;
	private Cursor m_CameraLiveCursor;
	/**
	 * Built by fillData; turns the flat id of a clicked row into a section id and a row position
	 * within that section.
	 */
	private SeparatedListAdapter m_ListAdapter;
	/**
	 * Holds the latest tunnel lookup so that cancelConnection can stop it; it stays null until a
	 * server with connect above zero is tapped.
	 */
	private FetchProductCodeConnectInformation m_FetchProductCodeConnectInformation;

	/**
	 * Bundle key that carries the section to Editing; onActivityResult reads the same key back
	 * after an edit.
	 */
	public static final String SECTION = "section";
	public static final String ACTION = "action";
	/**
	 * These section ids double as the table selector for the database calls, and they are compared
	 * with the section ids that m_ListAdapter returns.
	 */
	public static final int EBOO_SERVER_SECTION = 0;
	public static final int CAMERA_LIVE_SECTION = 1;
	/**
	 * Menu.FIRST is 1, so these ids run 1 to 5 here and 6 to 9 below. Each serves as a menu item
	 * id, a startActivityForResult request code and an ACTION value, so they must stay distinct
	 * for onActivityResult to tell results apart.
	 */
	public static final int ADD_SERVER = Menu.FIRST;
	public static final int ADD_CAMERA = Menu.FIRST + 1;
	public static final int EDIT_DEVICE = Menu.FIRST + 2;
	public static final int DELETE_DEVICE = Menu.FIRST + 3;
	public static final int SETTINGS = Menu.FIRST + 4;
	/**
	 * Dialog ids for showDialog and onCreateDialog; they are a separate range from the menu ids
	 * above.
	 */
	static final int PROGRESS_CONNECTION_DIALOG = 0;
	static final int IDENTIFICATION_DIALOG = 1;
	static final int NO_CAMERA_DIALOG = 2;
	static final int SERVER_NOT_REACHABLE_DIALOG = 3;
	static final int CAMERA_NOT_REACHABLE_DIALOG = 4;
	static final int NO_NETWORK_DIALOG = 5;
	static final int INCOMPATIBLE_APPLICATION_DIALOG = 6;
	static final int SERVICE_NOT_REACHABLE_DIALOG = 7;
	static final int SERVICE_EXPIRED_DIALOG = 8;
	static final int SERVICE_PRODUCT_CODE_NOT_FOUND_DIALOG = 9;
	public static final int CAMERA_LIST = Menu.FIRST + 5;
	public static final int MULTIVIEW = Menu.FIRST + 6;
	public static final int DISPLAY = Menu.FIRST + 7;
	public static final int NOTIFICATION_LIST = Menu.FIRST + 8;
	public static final String ITEM_TITLE = "title";
	public static final String ITEM_CAPTION = "caption";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Full screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
    		getWindow().setDecorFitsSystemWindows(true);
    	}

		// getIdentifier returns 0 when no drawable named logo exists, in which case the default
		// action bar is kept.
		int resId = getResources().getIdentifier("logo", "drawable", getPackageName());
		if (resId > 0)
		{
			ActionBar actionBar = getActionBar();
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView(R.layout.logo);
			((ImageView)findViewById(R.id.logo_image)).setImageResource(resId);
		}
		
		// Application data
		m_p_Application = (Application)getApplication();
		
		// Database accessor
		m_DbHelper = m_p_Application.getM_DbModel();
		
		// Set content as defined in layout
		setContentView(R.layout.device_list);
		
		// Find views
		findViews();
		
		// Receiver
		m_FinishReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				finishActivity(CAMERA_LIST);
				finishActivity(MULTIVIEW);
				finishActivity(DISPLAY);
				finishActivity(NOTIFICATION_LIST);
				// An IllegalArgumentException from removeDialog is swallowed so it cannot end the
				// receiver.
				try { removeDialog(PROGRESS_CONNECTION_DIALOG); } catch (IllegalArgumentException e) {}
			}
		};
		// From API 33 the flag form is used, so the receiver takes only broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(m_FinishReceiver, new IntentFilter("finish"), RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(m_FinishReceiver, new IntentFilter("finish"));
		}
		
		// Fill list
		fillData();
		
		// Set listeners
		setListeners();
	}
	
	@Override
	protected void onResume()
	{
		// Set on every resume, so this activity gets connection callbacks again after a child
		// screen returns.
		m_p_Application.setListener(this);
		// Paired with decCounterFocus in onPause.
		m_p_Application.incCounterFocus();
		
		// Rechecked on each resume, so notifications added or cleared while another screen was in
		// front show up or hide the button.
		if (m_DbHelper.notificationIsEmpty())
			m_NotificationButton.setVisibility(View.GONE);
		else
			m_NotificationButton.setVisibility(View.VISIBLE);
		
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
		// Pairs with the registration in onCreate; the receiver is active for the whole life of
		// the activity.
		unregisterReceiver(m_FinishReceiver);
		m_FinishReceiver = null;
		super.onDestroy();
	}
	
	private void findViews()
	{
		m_NotificationButton = (ImageButton)findViewById(R.id.device_list_notification_button);
	}
	
	/**
	 * Rebuilds both sections from the database. It is called at start and after each add, edit and
	 * delete, so list positions always match the current cursors.
	 */
	private void fillData()
	{
		//---------- Fetch all Eboo server
		// The cursors of an earlier call are released before fresh ones replace them.
		if (m_EbooServerCursor != null) {
			stopManagingCursor(m_EbooServerCursor);
			stopManagingCursor(m_CameraLiveCursor);
			m_EbooServerCursor.close();
			m_CameraLiveCursor.close();
		}
		// The camera cursor is fetched even when the camera section is hidden, because the context
		// menu and click code index into it by section.
		m_EbooServerCursor = m_DbHelper.fetchAllDeviceForTable(EBOO_SERVER_SECTION);
		startManagingCursor(m_EbooServerCursor);
		
		//---------- Fetch all Camera
		m_CameraLiveCursor = m_DbHelper.fetchAllDeviceForTable(CAMERA_LIVE_SECTION);
		startManagingCursor(m_CameraLiveCursor);

		//---------- Set Eboo server list adapter
		// Title column index
		int iTitleColumnIndex = m_EbooServerCursor.getColumnIndex("name");
		
		// Create a List containing a Map for each row
        ArrayList<Map<String, String>> l_ServerList = new ArrayList<Map<String, String>>();
        Map<String, String> m_Map;
        // Walks the cursor by position. An empty cursor gives an empty list, so the section shows
        // only its header.
        for (int i=0; i<m_EbooServerCursor.getCount(); ++i)
        {
        	m_Map = new HashMap<String, String>();
        	m_EbooServerCursor.moveToPosition(i);
        	m_Map.put(String.valueOf(R.id.list_item_title), m_EbooServerCursor.getString(iTitleColumnIndex));
        	// The image is stored as the string of a drawable id; SimpleAdapter parses such a
        	// string as an int and loads it as an image resource.
        	m_Map.put(String.valueOf(R.id.list_item_image), String.valueOf(R.drawable.server));
        	l_ServerList.add( m_Map );
        }
        
        SimpleAdapter l_ServerAdapter;
        l_ServerAdapter = new SimpleAdapter(this,
        		l_ServerList,
        		R.layout.list_item,
        		new String[] { String.valueOf(R.id.list_item_title), String.valueOf(R.id.list_item_image) },
        		new int[] { R.id.list_item_title, R.id.list_item_image } );
		
		//---------- Set Camera list adapter
        // Title column index
		int iTitleColumnIndex2 = m_CameraLiveCursor.getColumnIndex("name");
		
		// PTZ column index
		int iPtzColumnIndex = m_CameraLiveCursor.getColumnIndex("ptz");
		
		// Create a List containing a Map for each row
    	ArrayList<Map<String, String>> l_CameraList = new ArrayList<Map<String, String>>();
    	Map<String, String> m_Map2;
    	for (int i=0; i<m_CameraLiveCursor.getCount(); ++i)
        {
        	m_Map2 = new HashMap<String, String>();
        	m_CameraLiveCursor.moveToPosition(i);
        	m_Map2.put(String.valueOf(R.id.list_item_title), m_CameraLiveCursor.getString(iTitleColumnIndex2));
        	// A ptz value of exactly 1 picks the ptz icon; any other value, including 0, picks the
        	// fixed icon.
        	if (m_CameraLiveCursor.getInt(iPtzColumnIndex) == 1)
        		m_Map2.put(String.valueOf(R.id.list_item_image), String.valueOf(R.drawable.camera_ptz));
        	else
        		m_Map2.put(String.valueOf(R.id.list_item_image), String.valueOf(R.drawable.camera_fix));
        	
        	l_CameraList.add(m_Map2);
        }

        SimpleAdapter l_CameraAdapter;
    	l_CameraAdapter = new SimpleAdapter(this,
        		l_CameraList,
        		R.layout.list_item,
        		new String[] { String.valueOf(R.id.list_item_title), String.valueOf(R.id.list_item_image) },
        		new int[] { R.id.list_item_title, R.id.list_item_image } );
		
		// Separated list adapter
    	m_ListAdapter = new SeparatedListAdapter(this);
		// Sections are added server first, then camera, which matches the ids 0 and 1 that the
		// click and menu code compare against.
		m_ListAdapter.addSection(getString(R.string.eboo_server), l_ServerAdapter);
		
		// The camera section can be switched off by a resource flag; the server section is always
		// present.
		if (getResources().getBoolean(R.bool.section_camera)) {
			m_ListAdapter.addSection(getString(R.string.camera), l_CameraAdapter);
		}
        setListAdapter(m_ListAdapter);
	}
	
	private void setListeners()
	{
		// Context menu
		registerForContextMenu(getListView());
		
		// Listener
		m_NotificationButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent l_Intent = new Intent(getApplicationContext(), NotificationList.class);
				// Started with the NOTIFICATION_LIST request code, so a "finish" broadcast can
				// close it.
				startActivityForResult(l_Intent, DeviceList.NOTIFICATION_LIST);
			}
		});
	}
	
	/**
	 * Does nothing, so pressing the OK button only dismisses the alert.
	 */
	DialogInterface.OnClickListener emptyListener = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int whichButton)
		{
			// Nothing
		}
	};
	
	/**
	 * The Cancel button and a cancel by back press both end in cancelConnection, so either way of
	 * leaving the progress dialog stops the attempt.
	 */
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
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		AlertDialog alertDialog;
		ProgressDialog progressDialog;
		
		switch (id) {
		case PROGRESS_CONNECTION_DIALOG:
			// Set progress dialog
			dialog = progressDialog = (ProgressDialog)createProgressDialog();
			progressDialog.setMessage(getResources().getString(R.string.connection));
			progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, getResources().getString(R.string.general_cancel), cancelConnectionClickListener);
			progressDialog.setOnCancelListener(cancelConnectionCancelListener);
			break;
		
		case IDENTIFICATION_DIALOG:
			// Set identification dialog
			dialog = alertDialog = (AlertDialog)createAlertDialog();
			alertDialog.setTitle(getResources().getString(R.string.access_denied));
			alertDialog.setMessage(getResources().getString(R.string.check_login_password));
			break;
			
		case NO_CAMERA_DIALOG:
			// Set no camera dialog
			dialog = alertDialog = (AlertDialog)createAlertDialog();
			alertDialog.setTitle(getResources().getString(R.string.no_camera));
			alertDialog.setMessage(getResources().getString(R.string.check_server_settings));
			break;
			
		case SERVER_NOT_REACHABLE_DIALOG:
			// Set server not reachable dialog
			dialog = alertDialog = (AlertDialog)createAlertDialog();
			alertDialog.setTitle(getResources().getString(R.string.server_unreachable));
			alertDialog.setMessage(getResources().getString(R.string.check_server_settings_connectivity));
			break;
			
		case CAMERA_NOT_REACHABLE_DIALOG:
			// Set camera not reachable dialog
			dialog = alertDialog = (AlertDialog)createAlertDialog();
			alertDialog.setTitle(getResources().getString(R.string.camera_unreachable));
			alertDialog.setMessage(getResources().getString(R.string.check_camera_settings_connectivity));
			break;
			
		case NO_NETWORK_DIALOG:
			// Set no network dialog
			dialog = alertDialog = (AlertDialog)createAlertDialog();
			alertDialog.setTitle(getResources().getString(R.string.network_not_found));
			alertDialog.setMessage(getResources().getString(R.string.connect_via_wifi_cellular));
			break;
			
		case INCOMPATIBLE_APPLICATION_DIALOG:
			// Set incompatible application dialog
			dialog = alertDialog = (AlertDialog)createAlertDialog();
			alertDialog.setTitle(getResources().getString(R.string.access_denied));
			alertDialog.setMessage(getResources().getString(R.string.check_server_compatibility));
			break;
			
		case SERVICE_NOT_REACHABLE_DIALOG:
			// Set service not reachable dialog
			dialog = alertDialog = (AlertDialog)createAlertDialog();
			alertDialog.setTitle(getResources().getString(R.string.connect_service_unreachable));
			alertDialog.setMessage(getResources().getString(R.string.connect_check_server_accessing));
			break;
			
		case SERVICE_EXPIRED_DIALOG:
			// Set service expired dialog
			dialog = alertDialog = (AlertDialog)createAlertDialog();
			alertDialog.setTitle(getResources().getString(R.string.connect_expired_service));
			alertDialog.setMessage(getResources().getString(R.string.connect_please_contact_your_dealer));
			break;
			
		case SERVICE_PRODUCT_CODE_NOT_FOUND_DIALOG:
			// Set product code not found dialog
			dialog = alertDialog = (AlertDialog)createAlertDialog();
			alertDialog.setTitle(getResources().getString(R.string.connect_product_code_not_found));
			alertDialog.setMessage(getResources().getString(R.string.connect_check_server_settings));
			break;
			
		default:
			// An unknown id returns null.
			dialog = null;
			break;
		}
		return dialog;
	}
	
	protected Dialog onCreateDialogCustom(int id)
	{
		Dialog dialog;
		AlertDialog alertDialog;
		ProgressDialog progressDialog;
		
		switch (id) {
		case PROGRESS_CONNECTION_DIALOG:
			// Set progress dialog
			dialog = progressDialog = (ProgressDialog)createProgressDialog();
			progressDialog.setMessage(getResources().getString(R.string.connection));
			progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, getResources().getString(R.string.general_cancel), cancelConnectionClickListener);
			progressDialog.setOnCancelListener(cancelConnectionCancelListener);
			break;
		
		case IDENTIFICATION_DIALOG:
			// Set identification dialog
			dialog = alertDialog = (AlertDialog)createAlertDialog();
			alertDialog.setTitle(getResources().getString(R.string.access_denied));
			alertDialog.setMessage(getResources().getString(R.string.check_login_password));
			break;
			
		case NO_CAMERA_DIALOG:
			// Set no camera dialog
			dialog = alertDialog = (AlertDialog)createAlertDialog();
			alertDialog.setTitle(getResources().getString(R.string.no_camera));
			alertDialog.setMessage(getResources().getString(R.string.check_server_settings));
			break;
			
		case SERVER_NOT_REACHABLE_DIALOG:
			// Set server not reachable dialog
			dialog = alertDialog = (AlertDialog)createAlertDialog();
			alertDialog.setTitle(getResources().getString(R.string.server_unreachable));
			alertDialog.setMessage(getResources().getString(R.string.check_server_settings_connectivity));
			break;
			
		case CAMERA_NOT_REACHABLE_DIALOG:
			// Set camera not reachable dialog
			dialog = alertDialog = (AlertDialog)createAlertDialog();
			alertDialog.setTitle(getResources().getString(R.string.camera_unreachable));
			alertDialog.setMessage(getResources().getString(R.string.check_camera_settings_connectivity));
			break;
			
		case NO_NETWORK_DIALOG:
			// Set no network dialog
			dialog = alertDialog = (AlertDialog)createAlertDialog();
			alertDialog.setTitle(getResources().getString(R.string.network_not_found));
			alertDialog.setMessage(getResources().getString(R.string.connect_via_wifi_cellular));
			break;
			
		case INCOMPATIBLE_APPLICATION_DIALOG:
			// Set incompatible application dialog
			dialog = alertDialog = (AlertDialog)createAlertDialog();
			alertDialog.setTitle(getResources().getString(R.string.access_denied));
			alertDialog.setMessage(getResources().getString(R.string.check_server_compatibility));
			break;
			
		case SERVICE_NOT_REACHABLE_DIALOG:
			// Set service not reachable dialog
			dialog = alertDialog = (AlertDialog)createAlertDialog();
			alertDialog.setTitle(getResources().getString(R.string.connect_service_unreachable));
			alertDialog.setMessage(getResources().getString(R.string.connect_check_server_accessing));
			break;
			
		case SERVICE_EXPIRED_DIALOG:
			// Set service expired dialog
			dialog = alertDialog = (AlertDialog)createAlertDialog();
			alertDialog.setTitle(getResources().getString(R.string.connect_expired_service));
			alertDialog.setMessage(getResources().getString(R.string.connect_please_contact_your_dealer));
			break;
			
		case SERVICE_PRODUCT_CODE_NOT_FOUND_DIALOG:
			// Set product code not found dialog
			dialog = alertDialog = (AlertDialog)createAlertDialog();
			alertDialog.setTitle(getResources().getString(R.string.connect_product_code_not_found));
			alertDialog.setMessage(getResources().getString(R.string.connect_check_server_settings));
			break;
			
		default:
			dialog = null;
			break;
		}
	    		
		return dialog;
	}
	
	/**
	 * Gives each alert an OK button bound to emptyListener and the standard alert icon.
	 */
	private Dialog createAlertDialog()
	{
		AlertDialog.Builder l_AlertDialogBuilder;
	    l_AlertDialogBuilder = new AlertDialog.Builder(this);
	    l_AlertDialogBuilder.setPositiveButton(getResources().getString(R.string.general_ok), emptyListener);
	    l_AlertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
	    return l_AlertDialogBuilder.create();
	}
	
	private Dialog createProgressDialog()
	{
		ProgressDialog m_ProgressDialog = new ProgressDialog(this);
		m_ProgressDialog.setProgress(0);
		return m_ProgressDialog;
	}
	
	/**
	 * Removes the progress dialog first, then drops any link in progress through disconnectG7. If
	 * a tunnel lookup is running, it is cancelled with interruption, and onPostExecute will not
	 * run for it.
	 */
	private void cancelConnection()
	{
		removeDialog(PROGRESS_CONNECTION_DIALOG);
		m_p_Application.disconnectG7();
		
		if (m_FetchProductCodeConnectInformation != null) {
			m_FetchProductCodeConnectInformation.cancel(true);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		
		// The add items appear only when their resource flags are set; Settings is always added.
		// The third menu.add argument orders them 1 to 3.
		if (getResources().getBoolean(R.bool.menu_add_server)) {
			menu.add(0, ADD_SERVER, 1, R.string.menu_add_server).setIcon(android.R.drawable.ic_menu_add);
		}
		if (getResources().getBoolean(R.bool.menu_add_camera)) {
			menu.add(0, ADD_CAMERA, 2, R.string.menu_add_camera).setIcon(android.R.drawable.ic_menu_add);
		}
		menu.add(0, SETTINGS, 3, R.string.menu_settings).setIcon(android.R.drawable.ic_menu_preferences);
		
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		// The ACTION value tells Editing which form to open, and the same constant is the request
		// code that onActivityResult switches on.
		Bundle l_Bundle = new Bundle();
		switch (item.getItemId()) {
		case ADD_SERVER:
			l_Bundle.putInt(ACTION, ADD_SERVER);
			Intent l_ServerIntent = new Intent(this, Editing.class);
			l_ServerIntent.putExtras(l_Bundle);
			startActivityForResult(l_ServerIntent, ADD_SERVER);
			break;
			
		case ADD_CAMERA:
			l_Bundle.putInt(ACTION, ADD_CAMERA);
			Intent l_CameraIntent = new Intent(this, Editing.class);
			l_CameraIntent.putExtras(l_Bundle);
			startActivityForResult(l_CameraIntent, ADD_CAMERA);
			break;
			
		case SETTINGS:
			// Settings is started without a result code, so its return is not handled in
			// onActivityResult.
			Intent l_IntentSettings = new Intent(this, Settings.class);
			startActivity(l_IntentSettings);
			break;
		}
		
		return super.onMenuItemSelected(featureId, item);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		Cursor cursor = null;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// info.id is the flat id of the pressed row; it is split into the section and the row
		// position inside that section's cursor.
		int section = m_ListAdapter.getItemSectionId((int)info.id);
		int selectedPosition = m_ListAdapter.getRelativeItemId((int)info.id);
		
		switch (section) {
		case EBOO_SERVER_SECTION:
			cursor = m_EbooServerCursor;
			break;
			
		case CAMERA_LIVE_SECTION:
			cursor = m_CameraLiveCursor;
			break;
			
		default:
			break;
		}
		
		// Positions the cursor on the pressed row so its name can title the menu.
		cursor.moveToPosition(selectedPosition);
		String menuTitle = cursor.getString(cursor.getColumnIndexOrThrow("name"));
		// A null name would leave the header empty, so a single space is used instead.
		if (menuTitle == null) {
			menuTitle = " ";
		}
		menu.setHeaderTitle(menuTitle);
		menu.add(0, EDIT_DEVICE, 0, R.string.context_menu_edit);
		// Delete is offered only when its resource flag is set; Edit is always offered.
		if (getResources().getBoolean(R.bool.context_menu_delete)) {
			menu.add(0, DELETE_DEVICE, 0, R.string.context_menu_delete);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Cursor cursor = null;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The same flat-id split as in onCreateContextMenu, recomputed because the menu item
		// carries only its info.
		int section = m_ListAdapter.getItemSectionId((int)info.id);
		int selectedPosition = m_ListAdapter.getRelativeItemId((int)info.id);
		
		switch (item.getItemId())
		{
		case EDIT_DEVICE: {
			Bundle l_Bundle = new Bundle();
			l_Bundle.putInt(ACTION, EDIT_DEVICE);
			// Editing sends SECTION and _id back, and onActivityResult uses them to pick the table
			// and row to update.
			l_Bundle.putInt(SECTION, section);
			
			// Identifiers
			switch (section) {
			case EBOO_SERVER_SECTION:
				cursor = m_EbooServerCursor;
				cursor.moveToPosition(selectedPosition);
				// Only servers carry the loopback, connect and product code columns; only cameras
				// carry manufacturer_id and ptz.
				l_Bundle.putString("ip_loopback", cursor.getString(cursor.getColumnIndexOrThrow("ip_loopback")));
				l_Bundle.putString("port_loopback", cursor.getString(cursor.getColumnIndexOrThrow("port_loopback")));
				l_Bundle.putInt("connect", cursor.getInt(cursor.getColumnIndexOrThrow("connect")));
				l_Bundle.putString("product_code_connect", cursor.getString(cursor.getColumnIndexOrThrow("product_code_connect")));
				break;
				
			case CAMERA_LIVE_SECTION:
				cursor = m_CameraLiveCursor;
				cursor.moveToPosition(selectedPosition);
				l_Bundle.putInt("manufacturer_id", cursor.getInt(cursor.getColumnIndexOrThrow("manufacturer_id")));
				l_Bundle.putInt("ptz", cursor.getInt(cursor.getColumnIndexOrThrow("ptz")));
				break;
				
			default:
				break;
			}
			
			// These common columns are read after the switch, from whichever cursor was positioned
			// above.
			l_Bundle.putInt("_id", cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
			l_Bundle.putString("name", cursor.getString(cursor.getColumnIndexOrThrow("name")));
			l_Bundle.putString("ip_address", cursor.getString(cursor.getColumnIndexOrThrow("ip_address")));
			l_Bundle.putString("port", cursor.getString(cursor.getColumnIndexOrThrow("port")));
			l_Bundle.putString("login", cursor.getString(cursor.getColumnIndexOrThrow("login")));
			l_Bundle.putString("password", cursor.getString(cursor.getColumnIndexOrThrow("password")));
			
			Intent l_Intent = new Intent(this, Editing.class);
			l_Intent.putExtras(l_Bundle);
			startActivityForResult(l_Intent, EDIT_DEVICE);
			break; }
			
		case DELETE_DEVICE:
			switch (section) {
			case EBOO_SERVER_SECTION:
				cursor = m_EbooServerCursor;
				cursor.moveToPosition(selectedPosition);
				break;
				
			case CAMERA_LIVE_SECTION:
				cursor = m_CameraLiveCursor;
				cursor.moveToPosition(selectedPosition);
				break;
				
			default:
				break;
			}
			// Deletes the row by its _id in the table of its section, then rebuilds the list so
			// the cursors and positions match the database again.
			m_DbHelper.deleteDeviceForTable(section, cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
			fillData();
			break;
			
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// The progress dialog is shown before the connection call, so a result that comes back at
		// once can still remove it.
		super.onListItemClick(l, v, position, id);
		
		// Show the dialog
		showDialog(PROGRESS_CONNECTION_DIALOG);
		
		// Get type and relative position in list
		int section = m_ListAdapter.getItemSectionId((int)id);
		int relativePosition = m_ListAdapter.getRelativeItemId((int)id);
		
		// G7 connection
		switch (section)
		{
		// The cursor stays on this row after the click. onApplicationChangeState passes that
		// position to the next server screen.
		case EBOO_SERVER_SECTION:
            m_EbooServerCursor.moveToPosition(relativePosition);
            String l_Ip = m_EbooServerCursor.getString(m_EbooServerCursor.getColumnIndexOrThrow("ip_address"));
            String l_Port = m_EbooServerCursor.getString(m_EbooServerCursor.getColumnIndexOrThrow("port"));
            String l_IpLoopback = m_EbooServerCursor.getString(m_EbooServerCursor.getColumnIndexOrThrow("ip_loopback"));
            String l_PortLoopback = m_EbooServerCursor.getString(m_EbooServerCursor.getColumnIndexOrThrow("port_loopback"));
            String l_Login = m_EbooServerCursor.getString(m_EbooServerCursor.getColumnIndexOrThrow("login"));
            String l_Password = m_EbooServerCursor.getString(m_EbooServerCursor.getColumnIndexOrThrow("password"));
            int l_Connect = m_EbooServerCursor.getInt(m_EbooServerCursor.getColumnIndexOrThrow("connect"));
            
            // A connect value above zero sends the server through the tunnel lookup with its
            // product code, login and password; otherwise the stored address, port and loopback
            // values are used directly.
            if (l_Connect > 0) {
            	String l_ProductCodeConnect = m_EbooServerCursor.getString(m_EbooServerCursor.getColumnIndexOrThrow("product_code_connect"));
            	m_FetchProductCodeConnectInformation = new FetchProductCodeConnectInformation();
            	m_FetchProductCodeConnectInformation.execute(l_ProductCodeConnect, l_Login, l_Password);
            } else {
            	m_p_Application.connectEbooServer(l_Ip, l_Port, l_IpLoopback, l_PortLoopback, l_Login, l_Password);
            }
			break;
			
		case CAMERA_LIVE_SECTION:
			m_CameraLiveCursor.moveToPosition(relativePosition);

			String l_CameraName = m_CameraLiveCursor.getString(m_CameraLiveCursor.getColumnIndexOrThrow("name"));
            String l_CameraIp = m_CameraLiveCursor.getString(m_CameraLiveCursor.getColumnIndexOrThrow("ip_address"));
            String l_CameraPort = m_CameraLiveCursor.getString(m_CameraLiveCursor.getColumnIndexOrThrow("port"));
            String l_CameraLogin = m_CameraLiveCursor.getString(m_CameraLiveCursor.getColumnIndexOrThrow("login"));
            String l_CameraPassword = m_CameraLiveCursor.getString(m_CameraLiveCursor.getColumnIndexOrThrow("password"));
            int l_ManufacturerId = m_CameraLiveCursor.getInt(m_CameraLiveCursor.getColumnIndexOrThrow("manufacturer_id"));
            int l_Ptz = m_CameraLiveCursor.getInt(m_CameraLiveCursor.getColumnIndexOrThrow("ptz"));
            
            // The camera row's fields, together with the manufacturer id and ptz flag, go to the
            // Application; its result arrives through onApplicationChangeState.
            m_p_Application.connectCameraLive(l_CameraName, l_CameraIp, l_CameraPort, l_CameraLogin, l_CameraPassword, l_ManufacturerId, l_Ptz);
			break;
			
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// The extras are read only in the cases where resultCode is RESULT_FIRST_USER, which
		// Editing uses to report saved data.
		super.onActivityResult(requestCode, resultCode, intent);

		// Get extras
		Bundle extras = null;
		if (intent != null) {
			extras = intent.getExtras();
		}
		
		// Fields that the handled device kind does not use keep these defaults (null or 0) and are
		// passed as such to the database calls.
		int id;
		String name = null;
		int connect = 0;
		String productCodeConnect = null;
        String ip = null;
        String port = null;
        String ipLoopback = null;
        String portLoopback = null;
        String login = null;
        String password = null;
        String manufacturer = null;
        int manufacturerId = 0;
        String ref = null;
        String type = null;
        int ptz = 0;
		int section;
		
		switch (requestCode)
		{
		case ADD_SERVER:
			if (resultCode == RESULT_FIRST_USER)
			{
				name = extras.getString("name");
	            ip = extras.getString("ip_address");
	            port = extras.getString("port");
	            ipLoopback = extras.getString("ip_loopback");
	            portLoopback = extras.getString("port_loopback");
	            login = extras.getString("login");
	            password = extras.getString("password");
	            connect = extras.getInt("connect");
	            productCodeConnect = extras.getString("product_code_connect");
	            
	            // A new server row carries null camera fields and zero for manufacturerId and ptz.
	            m_DbHelper.createDeviceForTable(EBOO_SERVER_SECTION,
	            							    manufacturer,
	            							    manufacturerId,
	            							    ref,
	            							    type,
	            							    ptz,
	            							    name,
	            							    ip,
	            							    port,
	            							    ipLoopback,
	            							    portLoopback,
	            							    login,
	            							    password,
	            							    connect,
	            							    productCodeConnect);
	            fillData();
			}
			break;
			
		case ADD_CAMERA:
			if (resultCode == RESULT_FIRST_USER)
			{
				section = CAMERA_LIVE_SECTION;
				manufacturer = extras.getString("manufacturer");
				manufacturerId = extras.getInt("manufacturer_id");
				ref = extras.getString("ref");
				type = extras.getString("type");
				ptz = extras.getInt("ptz");
				name = extras.getString("name");
	            ip = extras.getString("ip_address");
	            port = extras.getString("port");
	            login = extras.getString("login");
	            password = extras.getString("password");
	            
	            // A new camera row carries null loopback and product code and zero for connect.
	            m_DbHelper.createDeviceForTable(section,
	            							    manufacturer,
	            							    manufacturerId,
	            							    ref,
	            							    type,
	            							    ptz,
	            							    name,
	            							    ip,
	            							    port,
	            							    ipLoopback,
	            							    portLoopback,
	            							    login,
	            							    password,
	            							    connect,
	            							    productCodeConnect);
	            fillData();
			}
			break;
			
		case EDIT_DEVICE:
			if (resultCode == RESULT_FIRST_USER)
			{
				// The section and _id come back from Editing, having been sent in
				// onContextItemSelected.
				section = extras.getInt(SECTION);
				id = extras.getInt("_id");
				
				switch (section) {
				case EBOO_SERVER_SECTION:
					name = extras.getString("name");
		            ip = extras.getString("ip_address");
		            port = extras.getString("port");
		            ipLoopback = extras.getString("ip_loopback");
		            portLoopback = extras.getString("port_loopback");
		            login = extras.getString("login");
		            password = extras.getString("password");
		            connect = extras.getInt("connect");
		            productCodeConnect = extras.getString("product_code_connect");
					break;
					
				case CAMERA_LIVE_SECTION:
					manufacturer = extras.getString("manufacturer");
					manufacturerId = extras.getInt("manufacturer_id");
					ref = extras.getString("ref");
					type = extras.getString("type");
					ptz = extras.getInt("ptz");
					name = extras.getString("name");
		            ip = extras.getString("ip_address");
		            port = extras.getString("port");
		            login = extras.getString("login");
		            password = extras.getString("password");
					break;
					
				default:
					break;
				}
				
	            // Updates the row by _id in the table of the returned section; the fields of the
	            // other device kind go in as their defaults.
	            m_DbHelper.updateDeviceForTable(section,
												id,
	            							    manufacturer,
	            							    manufacturerId,
	            							    ref,
	            							    type,
	            							    ptz,
	            							    name,
	            							    ip,
	            							    port,
	            							    ipLoopback,
	            							    portLoopback,
	            							    login,
	            							    password,
	            							    connect,
	            							    productCodeConnect);
				fillData();
			}
			break;
			
		// Returning from any connected screen, whatever its result code, ends the link opened for
		// it.
		case CAMERA_LIST:
		case MULTIVIEW:
		case DISPLAY:
			m_p_Application.disconnectG7();
			break;
			
		default:
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back does not just finish this activity: it asks the Application to kill itself, and
		// returning true consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			m_p_Application.kill();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public void onApplicationChangeState(int connectionState, RET error)
	{
		// Get device infos
		Device m_Device = m_p_Application.getM_p_Device();
		
		// Remove progress connection dialog
		try { removeDialog(PROGRESS_CONNECTION_DIALOG); } catch (IllegalArgumentException e) {}
		
		switch (connectionState) {
		case -1:
			// Connection failed
			switch (error) {
			case IDENTIFICATION_FAILED:
				showDialog(IDENTIFICATION_DIALOG);
				break;
				
			case NO_DATA:
				showDialog(NO_CAMERA_DIALOG);
				break;
				
			// These three errors are told apart only by the device type: server and camera get
			// different unreachable messages.
			case TIMEOUT:
			case ERROR:
			case CONNECTION_CLOSED:
				switch (m_Device.getType()) {
				case EBOO_BOX:
					showDialog(SERVER_NOT_REACHABLE_DIALOG);
					break;
					
				case CAMERA_LIVE:
					showDialog(CAMERA_NOT_REACHABLE_DIALOG);
					break;
					
				default:
					break;
				}
				break;
				
			case NO_NETWORK:
				showDialog(NO_NETWORK_DIALOG);
				break;
				
			case INCOMPATIBLE_APPLICATION:
				showDialog(INCOMPATIBLE_APPLICATION_DIALOG);
				break;
				
			default:
				break;
			}
			break;
			
		case 0:
			// Start connected activity
			Intent intent;
			switch (m_Device.getType()) {
			case EBOO_BOX:
				// The multiview setting chooses between the two server screens. Both get the row
				// position that onListItemClick left on the server cursor.
				if (m_p_Application.isM_SettingMultiview()) {
					intent = new Intent(this, Multiview.class);
					intent.putExtra("eboo_server_cursor_position",
							m_EbooServerCursor.getPosition());
					// The MULTIVIEW, CAMERA_LIST and DISPLAY request codes make onActivityResult
					// disconnect when these screens return, and let the "finish" receiver close
					// them.
					startActivityForResult(intent, MULTIVIEW);
				} else {
					intent = new Intent(this, CameraList.class);
					intent.putExtra("eboo_server_cursor_position",
							m_EbooServerCursor.getPosition());
					startActivityForResult(intent, CAMERA_LIST);
				}
				break;
				
			case CAMERA_LIVE:
				intent = new Intent(this, Display.class);
				startActivityForResult(intent, DISPLAY);
				break;
				
			default:
				break;
			}
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Asks a web service for the tunnel host and port of a product code, off the main thread. The
	 * result is handled by onPostExecute, which either connects the server or shows an error
	 * dialog.
	 */
	private class FetchProductCodeConnectInformation extends AsyncTask<String, Void, DeviceList.Wrapper>
	{
		@Override
		protected Wrapper doInBackground(String... params)
		{
			HttpURLConnection urlConnection = null;
			BufferedReader reader = null;
			
			Wrapper wrapper = new Wrapper();
			
			try {
				// params holds, in order, the product code, the login and the password. The
				// product code is appended to the service path, and the full address passes
				// through serviceAddress.
				URL url = new URL(m_p_Application.serviceAddress("https://api.manager.vendor.example/connect/tunnel/" + params[0]));
				urlConnection = (HttpURLConnection)url.openConnection();
				
				// HTTP basic authentication: login and password joined by a colon, then Base64
				// encoded. For example, login "a" with password "b" sends the encoding of "a:b".
				String authorization = "Basic " + Base64Coder.encodeString(params[1] + ":" + params[2]);
				urlConnection.setRequestProperty("Authorization", authorization);
				urlConnection.setRequestMethod("GET");
				
				urlConnection.connect();
				
				// The response code is always stored, so onPostExecute can map codes like 401 or
				// 404 to dialogs even though only a 200 response has its body read.
				wrapper.responseCode = urlConnection.getResponseCode();
				if (wrapper.responseCode == HttpURLConnection.HTTP_OK) {
					InputStream inputStream = urlConnection.getInputStream();
					StringBuffer stringBuffer = new StringBuffer();
					if (inputStream == null) {
						return null;
					}
					reader = new BufferedReader(new InputStreamReader(inputStream));
					String line;
					// readLine drops line ends, so a body split over several lines is joined with
					// no separator. Each line checks for cancellation and returns null if the task
					// was cancelled.
					while ((line = reader.readLine()) != null) {
						if (isCancelled()) {
							return null;
						}
						stringBuffer.append(line);
					}
					// An empty body returns null, which onPostExecute reports as an unreachable
					// service.
					if (stringBuffer.length() == 0) {
						return null;
					}
					wrapper.response = stringBuffer.toString();
					// The credentials are kept only on success, because the tunnel connection
					// reuses them.
					wrapper.login = params[1];
					wrapper.password = params[2];
				}
			} catch (IOException e) {
				return null;
			} finally {
				// Runs on every path, including the early null returns, so the connection and
				// reader are always released.
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {}
				}
			}
				
			return wrapper;
		}
		
		@Override
		protected void onPostExecute(Wrapper result)
		{
			super.onPostExecute(result);
			
			// A cancelled task only drops the progress dialog; cancelConnection has already
			// disconnected.
			if (!isCancelled()) {
				boolean isConnected = false;
				
				// Values
				String sshServerHost;
				String remotePort;
				
				// Actions
				if (result != null) {
					try {
						switch (result.responseCode) {
						case HttpURLConnection.HTTP_OK: {
							// Wrap in a JSON array
							JSONArray jsonArray = new JSONArray(result.response);
							
							// Iterate over the receive information to search for a mobile protocol
							for (int i = 0; i < jsonArray.length(); i++) {
								// Retrieve the next array element
								JSONObject jsonObject = jsonArray.getJSONObject(i);
								
								// If the protocol is mobile and the port is valid
								if (jsonObject.getString("protocol").compareTo("mobile") == 0) {
									sshServerHost = jsonObject.getString("ssh_server_host");
									remotePort = jsonObject.getString("remote_port");
									// A missing key makes getString throw JSONException, and a
									// port that is not a number throws NumberFormatException; both
									// lead to the catch below.
									if (remotePort != null && Integer.parseInt(remotePort) > 0) {
										m_p_Application.connectEbooServer(sshServerHost, remotePort, "", "", result.login, result.password);
										isConnected = true;
									}
								}
							}
							
							// A 200 response with no usable mobile entry counts as an unreachable
							// service.
							if (!isConnected) {
								showDialog(SERVICE_NOT_REACHABLE_DIALOG);
							}
							break;
						}
						
						case HttpURLConnection.HTTP_NO_CONTENT:
							showDialog(SERVICE_NOT_REACHABLE_DIALOG);
							break;
							
						case HttpURLConnection.HTTP_UNAUTHORIZED:
							showDialog(IDENTIFICATION_DIALOG);
							break;
							
						// A 402 response means the service has expired and gets its own dialog.
						case 402:
							showDialog(SERVICE_EXPIRED_DIALOG);
							break;
							
						case HttpURLConnection.HTTP_NOT_FOUND:
							showDialog(SERVICE_PRODUCT_CODE_NOT_FOUND_DIALOG);
							break;
							
						default:
							showDialog(SERVICE_NOT_REACHABLE_DIALOG);
							break;
						}
					} catch (JSONException | NumberFormatException e) {
						e.printStackTrace();
						// A body that can't be read, or a port that isn't a number, is reported as
						// an unreachable service unless a connection has already started.
						if (!isConnected) {
							showDialog(SERVICE_NOT_REACHABLE_DIALOG);
							removeDialog(PROGRESS_CONNECTION_DIALOG);
						}
						return;
					}
					
					// The progress dialog stays up while a connection started above runs.
					// onApplicationChangeState removes it when the connection state changes. When
					// none started, it is removed here, after the error dialog has been shown.
					if (!isConnected) {
						removeDialog(PROGRESS_CONNECTION_DIALOG);
					}
				} else {
					// A null result covers an IOException, a missing stream, an empty body and a
					// read stopped by cancellation. All of these are reported as an unreachable
					// service.
					showDialog(SERVICE_NOT_REACHABLE_DIALOG);
					removeDialog(PROGRESS_CONNECTION_DIALOG);
				}
			} else {
				removeDialog(PROGRESS_CONNECTION_DIALOG);
			}
		}
	}
	
	/**
	 * Carries the HTTP outcome from doInBackground to onPostExecute. The response, login and
	 * password are filled only for a 200 response with a non-empty body; for other codes only
	 * responseCode is set.
	 */
	private class Wrapper
	{
		public int responseCode;
		public String response;
		public String login;
		public String password;
	}
}
