package fr.norroto.library;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/** This activity creates and display the device parameter screen */
public class Settings extends ListActivity {

	/***********
	 * Constraints
	 **************/
	// Push notification registration states
	static final int PUSH_NOTIFICATION_REGISTRATION_STATE_NOT_REGISTERED = 0;
	static final int PUSH_NOTIFICATION_REGISTRATION_STATE_VALIDATION_CODE = 1;
	static final int PUSH_NOTIFICATION_REGISTRATION_STATE_REGISTERED = 2;
	// Positions of the advanced items in the separated list
	static final int ADVANCED_DECONNECTION_ITEM_POS = 5;
	/**
	 * Like the one above, these positions count rows across all sections of m_ListAdapter, in the
	 * order fillData adds them. Position 7 is the about row, which has no click action. Adding or
	 * moving any row before them shifts every value.
	 */
	static final int ADVANCED_ACCOUNT_ITEM_POS = 6;
	static final int ADVANCED_WEB_ITEM_POS = 8;
	static final int ADVANCED_PRIVACY_POLICIES_ITEM_POS = 9;

	/*********
	 * Datas
	 *******/
	// Application context
	private Application m_p_Application;

	// Database helper
	private DatabaseAdapter m_DbHelper;

	/**************
	 * Components
	 ***************/
	private SeparatedListAdapter m_ListAdapter;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Full screen flag. The list then fits system windows, so its rows are padded clear of the
		// system bars.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getListView().setFitsSystemWindows(true);

		// Get the application context
		m_p_Application = (Application) getApplication();

		// Save the database adapter helper
		m_DbHelper = m_p_Application.getM_DbModel();

		// Display the settings screen
		setTitle(R.string.settings_title);
		// fillData reads settings through m_DbHelper, so it must run after the helper is fetched.
		fillData();
	}

	/**
	 * In the middle of the creation, after onCreate/onRestoreInstanceState has
	 * been done
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	/**
	 * First invoqued when the activity grabs the focus (called by the system)
	 */
	@Override
	protected void onResume() {
		// Each resume increments the application focus counter and each onPause decrements it, so
		// the two calls must stay paired.
		super.onResume();

		// The activity is no more on pause
		m_p_Application.incCounterFocus();
	}

	/**
	 * Second invoqued when the activity lost the focus (called by the system)
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// The activity is on pause
		m_p_Application.decCounterFocus();

	}

	/**
	 * Manage item listeners
	 */
	@Override
	protected void onListItemClick(ListView p_ListView, View p_View, final int p_Position, long id) {
		super.onListItemClick(p_ListView, p_View, p_Position, id);

		// If activate disconnection option
		if (p_Position == ADVANCED_DECONNECTION_ITEM_POS) {
			// The new value is the inverse of what the box shows now, stored as "1" or "0".
			// fillData treats any value above 0 as enabled. If the row has no check box, the click
			// saves nothing.
			CheckBox checkBox;
			int enabled;

			// Find the check box element
			checkBox = ((CheckBox) p_View.findViewById(R.id.list_checkbox_check));

			// If retrieved
			if (checkBox != null) {
				// Toggle the box state
				enabled = ((checkBox.isChecked() == false) ? 1 : 0);

				// Save the configuration on database
				m_DbHelper.updateSettings("disconnection", Integer.toString(enabled));
				// Keep the row's data in step, so that a rebind shows the saved value
				((Map<String, Object>) m_ListAdapter.getItem(p_Position)).put(String.valueOf(R.id.list_checkbox_check), Boolean.valueOf(enabled > 0));

				// Update the display
				checkBox.setChecked(((enabled > 0) ? true : false));
			}
		} else if (p_Position == ADVANCED_ACCOUNT_ITEM_POS) {

			// Account settings need Google Play services. Without them, only a dialog with an OK
			// button is shown, and that button just closes it.
			if (Application.isGmsAvailable(this)) {
				// Go to the account setting screen
				Intent myIntent = new Intent(this, NotificationAccount.class);
				startActivity(myIntent);
			} else {
				new AlertDialog.Builder(this).setTitle(R.string.settings_alert_dialog_title_feature_not_available).setPositiveButton(R.string.notification_button_ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Nothing to do, the dialog is simply closed
							}
						}).show();
			}

			// If open the product web site
		} else if (p_Position == ADVANCED_WEB_ITEM_POS) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + getString(R.string.settings_advanced_web_caption))));

			// If retrieve app privacy policies
		} else if (p_Position == ADVANCED_PRIVACY_POLICIES_ITEM_POS) {
			// Unlike the web row, the privacy link string is parsed as is and must be a complete
			// URI.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.settings_advanced_privacy_policies_link))));
		}
	}

	/**
	 * Displays all settings of the device
	 */
	private void fillData() {
		// Display used to setup the image quality feature
		List<Map<String, ?>> m_lFillMapsQuality;
		ImageQualitydAdapter imgQualityAdapter;
		// Display used to setup the zoom sensitivity feature
		List<Map<String, ?>> m_lFillMapsZoomSensitivity;
		ZoomSensitivitydAdapter zoomSensitivityAdapter;
		// Display used to setup the advanced options
		List<Map<String, ?>> m_lFillMapsAdvanced;
		AdvancedAdapter advancedAdapter;
		// Temp variables
		Cursor cursor;
		Boolean disconnectionEnabled;
		Map<String, Object> map;
		String caption;
		Date date;
		SimpleDateFormat dateFormat;

		// Display used to setup the image quality feature
		m_lFillMapsQuality = new LinkedList<Map<String, ?>>();
		// Each slider section holds a single row. The keys are view ids turned into text, and the
		// from and to arrays list them in the same order so each value reaches its view.
		map = new HashMap<String, Object>();
		m_lFillMapsQuality.add(map);
		map.put(String.valueOf(R.id.list_slider_label_left), getString(R.string.settings_low));
		map.put(String.valueOf(R.id.list_slider_label_right), getString(R.string.settings_high));
		imgQualityAdapter = new ImageQualitydAdapter(this, m_lFillMapsQuality, R.layout.list_slider, new String[] { String.valueOf(R.id.list_slider_label_left), String.valueOf(R.id.list_slider_label_right) }, new int[] { R.id.list_slider_label_left, R.id.list_slider_label_right });

		// Display used to setup the zoom sensitivity feature
		m_lFillMapsZoomSensitivity = new LinkedList<Map<String, ?>>();
		map = new HashMap<String, Object>();
		m_lFillMapsZoomSensitivity.add(map);
		map.put(String.valueOf(R.id.list_slider_label_left), getString(R.string.settings_low));
		map.put(String.valueOf(R.id.list_slider_label_right), getString(R.string.settings_high));
		zoomSensitivityAdapter = new ZoomSensitivitydAdapter(this, m_lFillMapsZoomSensitivity, R.layout.list_slider, new String[] { String.valueOf(R.id.list_slider_label_left), String.valueOf(R.id.list_slider_label_right) }, new int[] { R.id.list_slider_label_left, R.id.list_slider_label_right });

		// Display used to setup the advanced options
		m_lFillMapsAdvanced = new LinkedList<Map<String, ?>>();

		// Retrieve and set the last disconnection option: 1=auto-disconnected, 0=stay on the IP network
		cursor = m_DbHelper.fetchSetting("disconnection");
		// Any stored value above 0 counts as enabled. The cursor is read at its current position
		// and closed straight away.
		disconnectionEnabled = (cursor.getInt(cursor.getColumnIndexOrThrow("value")) > 0 ? new Boolean(true) : new Boolean(false));
		cursor.close();
		map = new HashMap<String, Object>();
		m_lFillMapsAdvanced.add(map);
		map.put(String.valueOf(R.id.list_checkbox_title), getString(R.string.settings_advanced_disconnection_title));
		map.put(String.valueOf(R.id.list_checkbox_check), disconnectionEnabled);
		map.put(String.valueOf(R.id.list_checkbox_caption), getString(R.string.settings_advanced_disconnection_caption));

		// Set the "account" entry
		map = new HashMap<String, Object>();
		m_lFillMapsAdvanced.add(map);
		map.put(String.valueOf(R.id.list_checkbox_title), getString(R.string.settings_advanced_account_title));
		// The remaining rows also get a false check value; AdvancedAdapter hides their boxes
		// anyway.
		map.put(String.valueOf(R.id.list_checkbox_check), new Boolean(false));

		// Set the "about" entry
		date = new Date();
		dateFormat = new SimpleDateFormat("yyyy");
		caption = getString(R.string.app_name) + " version " + Application.getVersion().toString() + "\n";
		caption += "Copyright \u00a9 " + dateFormat.format(date) + " northwind studio" + "\n";
		caption += getString(R.string.settings_rights);
		map = new HashMap<String, Object>();
		m_lFillMapsAdvanced.add(map);
		map.put(String.valueOf(R.id.list_checkbox_title), getString(R.string.settings_advanced_version_title));
		map.put(String.valueOf(R.id.list_checkbox_check), new Boolean(false));
		map.put(String.valueOf(R.id.list_checkbox_caption), caption);

		// Set the "web product" entry
		map = new HashMap<String, Object>();
		m_lFillMapsAdvanced.add(map);
		map.put(String.valueOf(R.id.list_checkbox_title), getString(R.string.settings_advanced_web_title));
		map.put(String.valueOf(R.id.list_checkbox_check), new Boolean(false));
		map.put(String.valueOf(R.id.list_checkbox_caption), getString(R.string.settings_advanced_web_caption));

		// Set the "app privacy policies" entry
		map = new HashMap<String, Object>();
		m_lFillMapsAdvanced.add(map);
		map.put(String.valueOf(R.id.list_checkbox_title), getString(R.string.settings_advanced_privacy_policies_title));
		map.put(String.valueOf(R.id.list_checkbox_caption), getString(R.string.settings_advanced_privacy_policies_caption));
		map.put(String.valueOf(R.id.list_checkbox_check), new Boolean(false));

		// Keys and view ids pair up by index. SimpleAdapter binds a CheckBox only from a Boolean
		// value, which is why every row supplies one.
		advancedAdapter = new AdvancedAdapter(this, m_lFillMapsAdvanced, R.layout.list_checkbox, new String[] { String.valueOf(R.id.list_checkbox_title), String.valueOf(R.id.list_checkbox_check), String.valueOf(R.id.list_checkbox_caption) },
				new int[] { R.id.list_checkbox_title, R.id.list_checkbox_check, R.id.list_checkbox_caption });

		// Create the list which gather all settings
		m_ListAdapter = new SeparatedListAdapter(this);
		// Section order fixes the absolute positions checked in onListItemClick. Inserting a
		// section or row ahead of the advanced rows breaks them.
		m_ListAdapter.addSection(getString(R.string.settings_image_quality), imgQualityAdapter);
		m_ListAdapter.addSection(getString(R.string.settings_optical_zoom_sensitivity), zoomSensitivityAdapter);

		m_ListAdapter.addSection(getString(R.string.settings_advanced), advancedAdapter);
		setListAdapter(m_ListAdapter);
	}

	/**
	 * This class adapts the item contrary to the standard implementation to be really used in a separated list.
	 */
	private class AdvancedAdapter extends SimpleAdapter {

		public AdvancedAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			CheckBox checkBox;

			view = super.getView(position, convertView, parent);
			// Position here is relative to this section, so 0 is the disconnection row. Every
			// other row keeps its box space but hides it; a recycled row shows it again.
			if (view != null) {
				// Hide all the check-box except the one used for the auto-disconnection option
				checkBox = (CheckBox) view.findViewById(R.id.list_checkbox_check);
				checkBox.setVisibility((position > 0) ? View.INVISIBLE : View.VISIBLE);
			}

			return view;
		}

	}

	/**
	 * This class adapts the item contrary to the standard implementation to be really used in a separated list.
	 */
	private class ImageQualitydAdapter extends SimpleAdapter implements SeekBar.OnSeekBarChangeListener {
		private SeekBar seekBar;

		public ImageQualitydAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			Cursor cursor;
			int slideValue;

			view = super.getView(position, convertView, parent);

			// The stored level is re-read whenever a row view is produced, so the bar matches what
			// onProgressChanged last saved.
			if (view != null) {
				// Read the last saved image quality level
				cursor = m_DbHelper.fetchSetting("quality");
				slideValue = cursor.getInt(cursor.getColumnIndexOrThrow("value"));
				cursor.close();

				// Initialise the seek-bar with last settings
				seekBar = (SeekBar) view.findViewById(R.id.list_slider_seekbar);
				// Progress is set before this listener is attached, so loading a freshly inflated
				// row does not write the value back.
				seekBar.setProgress(slideValue);

				// Set the listener
				seekBar.setOnSeekBarChangeListener(this);
			}

			return view;
		}

		/**
		 * Every change is saved at once, whether it comes from the user or from setProgress.
		 * Progress below 1 is stored as 1: moving to 0 saves "1" while the bar still shows 0.
		 */
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			int progressValue;

			// The minimum value is 1
			if (progress < 1) {
				progressValue = 1;
			} else {
				progressValue = progress;
			}

			// Save the image quality level on database
			m_DbHelper.updateSettings("quality", Integer.toString(progressValue));

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}

	}

	/**
	 * This class adapts the item contrary to the standard implementation to be really used in a separated list.
	 */
	private class ZoomSensitivitydAdapter extends SimpleAdapter implements SeekBar.OnSeekBarChangeListener {
		private SeekBar seekBar;

		public ZoomSensitivitydAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			Cursor cursor;
			int slideValue;

			view = super.getView(position, convertView, parent);

			// Same loading order as the image quality slider, on the "zoom_sensitivity" key.
			if (view != null) {
				// Read the last saved zoom sensitivity level
				cursor = m_DbHelper.fetchSetting("zoom_sensitivity");
				slideValue = cursor.getInt(cursor.getColumnIndexOrThrow("value"));
				cursor.close();

				// Initialize the seek-bar with last settings
				seekBar = (SeekBar) view.findViewById(R.id.list_slider_seekbar);
				seekBar.setProgress(slideValue);

				// Set the listener
				seekBar.setOnSeekBarChangeListener(this);
			}

			return view;
		}

		/**
		 * Same floor of 1 as the image quality level: progress 0 is saved as "1".
		 */
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			int progressValue;

			// The minimum value is 1
			if (progress < 1) {
				progressValue = 1;
			} else {
				progressValue = progress;
			}

			// Save the zoom sensitivity level on database
			m_DbHelper.updateSettings("zoom_sensitivity", Integer.toString(progressValue));

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}

	}

}
