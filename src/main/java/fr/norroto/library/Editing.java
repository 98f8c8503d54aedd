/*
 * Fills one form for either kind of device and hands the values back to DeviceList without writing
 * the database itself. onCreate picks the section from the action, hides the rows of the other
 * kind and preloads an edited row; save() packs only the fields of that kind. In connect mode the
 * product code button runs FetchProductCodeList in the background with the form's login and
 * password. The fetch either opens ConnectList with the JSON array or shows an alert, and
 * ConnectList's choice comes back through onActivityResult. Only one fetch runs at a time, and a
 * running one is cancelled when the screen is destroyed.
 */
package fr.norroto.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import fr.norroto.library.device.Camera;
import fr.norroto.library.utils.Base64Coder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Form of a server or a camera, started by DeviceList with ACTION = ADD_SERVER, ADD_CAMERA or
 * EDIT_DEVICE (then with SECTION, _id and the row's columns). Save returns RESULT_FIRST_USER with
 * the extras that DeviceList.onActivityResult reads; Back returns RESULT_CANCELED and saves
 * nothing. In connect mode a server's product code can be picked in ConnectList from the account's
 * products on the tunnel service.
 */
public class Editing extends Activity
{
	/**
	 * Request code for ConnectList, matched in onActivityResult.
	 */
	public static final int CONNECT_LIST = 1;

	private Application m_p_Application;
	private int m_Action;
	private int m_Section;
	/**
	 * Only set and returned for EDIT_DEVICE; otherwise it stays 0.
	 */
	private int m_Id;

	private EditText m_Name;
	private EditText m_IpAddress;
	private EditText m_Port;
	private EditText m_IpLoopback;
	private EditText m_PortLoopback;
	private EditText m_Login;
	private EditText m_Password;
	private CheckBox m_Connect;
	private EditText m_ProductCode;
	private Button m_ProductCodeButton;
	private Spinner m_Manufacturer;
	private CheckBox m_Ptz;
	private Button m_Save;

	private FetchProductCodeList m_FetchProductCodeList;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		m_p_Application = (Application) getApplication();

		// Back gives RESULT_CANCELED: nothing is saved
		setResult(RESULT_CANCELED);

		setContentView(R.layout.editing);
		findViews();

		// Device type
		Bundle extras = getIntent().getExtras();
		// Started without extras, the screen behaves as ADD_SERVER.
		if (extras == null)
			extras = new Bundle();
		m_Action = extras.getInt(DeviceList.ACTION, DeviceList.ADD_SERVER);
		switch (m_Action) {
		case DeviceList.ADD_CAMERA:
			m_Section = DeviceList.CAMERA_LIVE_SECTION;
			break;

		case DeviceList.EDIT_DEVICE:
			// A missing SECTION gives 0.
			m_Section = extras.getInt(DeviceList.SECTION);
			break;

		case DeviceList.ADD_SERVER:
		default:
			m_Section = DeviceList.EBOO_SERVER_SECTION;
			break;
		}
		setTitle(m_Section == DeviceList.EBOO_SERVER_SECTION ? R.string.eboo_server : R.string.camera);

		// Only the rows of this device type are shown
		boolean isServer = (m_Section == DeviceList.EBOO_SERVER_SECTION);
		findViewById(R.id.editing_connect_group).setVisibility(isServer ? View.VISIBLE : View.GONE);
		findViewById(R.id.editing_loopback_group).setVisibility(isServer ? View.VISIBLE : View.GONE);
		// Hidden rows still hold their views, so save() chooses fields by m_Section, not by
		// visibility.
		findViewById(R.id.editing_camera_group).setVisibility(isServer ? View.GONE : View.VISIBLE);

		// Values of the edited row
		if (m_Action == DeviceList.EDIT_DEVICE) {
			m_Id = extras.getInt("_id");
			m_Name.setText(extras.getString("name"));
			m_IpAddress.setText(extras.getString("ip_address"));
			m_Port.setText(extras.getString("port"));
			m_Login.setText(extras.getString("login"));
			m_Password.setText(extras.getString("password"));
			if (isServer) {
				m_IpLoopback.setText(extras.getString("ip_loopback"));
				m_PortLoopback.setText(extras.getString("port_loopback"));
				m_Connect.setChecked(extras.getInt("connect") > 0);
				m_ProductCode.setText(extras.getString("product_code_connect"));
			} else {
				int manufacturerId = extras.getInt("manufacturer_id");
				// The stored index is applied only when it is within the spinner's entries;
				// otherwise the spinner keeps its first entry.
				if (manufacturerId >= 0 && manufacturerId < m_Manufacturer.getCount())
					m_Manufacturer.setSelection(manufacturerId);
				// ptz is stored as 0 or 1; only 1 checks the box.
				m_Ptz.setChecked(extras.getInt("ptz") == 1);
			}
		}
		// Set here by hand because the checkbox listener is only attached in setListeners, so the
		// setChecked above fired none.
		findViewById(R.id.editing_product_code_group).setVisibility(m_Connect.isChecked() ? View.VISIBLE : View.GONE);

		setListeners();
	}

	@Override
	protected void onResume()
	{
		m_p_Application.incCounterFocus();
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
		if (m_FetchProductCodeList != null)
			m_FetchProductCodeList.cancel(true);
		super.onDestroy();
	}

	private void findViews()
	{
		m_Name = (EditText) findViewById(R.id.editing_name);
		m_IpAddress = (EditText) findViewById(R.id.editing_ip_address);
		m_Port = (EditText) findViewById(R.id.editing_port);
		m_IpLoopback = (EditText) findViewById(R.id.editing_ip_loopback);
		m_PortLoopback = (EditText) findViewById(R.id.editing_port_loopback);
		m_Login = (EditText) findViewById(R.id.editing_login);
		m_Password = (EditText) findViewById(R.id.editing_password);
		m_Connect = (CheckBox) findViewById(R.id.editing_connect);
		m_ProductCode = (EditText) findViewById(R.id.editing_product_code);
		m_ProductCodeButton = (Button) findViewById(R.id.editing_product_code_button);
		m_Manufacturer = (Spinner) findViewById(R.id.editing_manufacturer);
		m_Ptz = (CheckBox) findViewById(R.id.editing_ptz);
		m_Save = (Button) findViewById(R.id.editing_save);
	}

	private void setListeners()
	{
		// The product code row is only shown in connect mode
		m_Connect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				findViewById(R.id.editing_product_code_group).setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}
		});

		m_ProductCodeButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// A second tap cancels the fetch still running, so only the latest one opens
				// ConnectList or an alert.
				if (m_FetchProductCodeList != null)
					m_FetchProductCodeList.cancel(true);
				m_FetchProductCodeList = new FetchProductCodeList();
				// serviceAddress may swap the origin for the service_host setting. The credentials
				// are the form's current text, not the saved row's.
				m_FetchProductCodeList.execute(m_p_Application.serviceAddress("https://api.manager.vendor.example/connect/tunnel/"),
						m_Login.getText().toString(), m_Password.getText().toString());
			}
		});

		m_Save.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				save();
			}
		});
	}

	/**
	 * Returns the form as DeviceList.onActivityResult reads it: a server's loopback pair, connect
	 * flag and product code, or a camera's manufacturer, manufacturer_id, ref, type and ptz.
	 */
	private void save()
	{
		Bundle bundle = new Bundle();
		// SECTION and _id go only with an edit.
		if (m_Action == DeviceList.EDIT_DEVICE) {
			bundle.putInt(DeviceList.SECTION, m_Section);
			bundle.putInt("_id", m_Id);
		}
		bundle.putString("name", m_Name.getText().toString());
		bundle.putString("ip_address", m_IpAddress.getText().toString());
		bundle.putString("port", m_Port.getText().toString());
		bundle.putString("login", m_Login.getText().toString());
		bundle.putString("password", m_Password.getText().toString());

		if (m_Section == DeviceList.EBOO_SERVER_SECTION) {
			bundle.putString("ip_loopback", m_IpLoopback.getText().toString());
			bundle.putString("port_loopback", m_PortLoopback.getText().toString());
			bundle.putInt("connect", m_Connect.isChecked() ? 1 : 0);
			bundle.putString("product_code_connect", m_ProductCode.getText().toString());
		} else {
			// The manufacturer and the format come from the list entry; manufacturer_id is its
			// index and ref its label
			int manufacturerId = m_Manufacturer.getSelectedItemPosition();
			Camera camera = new Camera();
			camera.setManufacturer(manufacturerId);
			bundle.putString("manufacturer", camera.getM_ManufacturerID().name());
			bundle.putInt("manufacturer_id", manufacturerId);
			bundle.putString("ref", String.valueOf(m_Manufacturer.getSelectedItem()));
			bundle.putString("type", camera.getM_VideoFormat().name());
			bundle.putInt("ptz", m_Ptz.isChecked() ? 1 : 0);
		}

		Intent intent = new Intent();
		intent.putExtras(bundle);
		// RESULT_FIRST_USER, not RESULT_OK, marks a save, so the caller must test for this code.
		setResult(RESULT_FIRST_USER, intent);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);

		// The picked code replaces the field; its name fills the name only while that is empty
		if (requestCode == CONNECT_LIST && resultCode == RESULT_OK && intent != null) {
			String productCode = intent.getStringExtra(ConnectList.PRODUCT_CODE);
			String name = intent.getStringExtra(ConnectList.NAME);
			if (productCode != null)
				m_ProductCode.setText(productCode);
			if (name != null && m_Name.getText().toString().length() == 0)
				m_Name.setText(name);
		}
	}

	private void showAlert(int title, int message)
	{
		new AlertDialog.Builder(this)
			.setTitle(title)
			.setMessage(message)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(R.string.general_ok, null)
			.show();
	}

	/**
	 * Background GET of the account's products. Parameters are, in order, the address, the login
	 * and the password. A null result means the service could not be read.
	 */
	private class FetchProductCodeList extends AsyncTask<String, Void, Editing.Wrapper>
	{
		@Override
		protected Wrapper doInBackground(String... params)
		{
			HttpURLConnection urlConnection = null;
			BufferedReader reader = null;
			Wrapper wrapper = new Wrapper();

			try {
				URL url = new URL(params[0]);
				urlConnection = (HttpURLConnection) url.openConnection();
				// Basic authentication: the form's login and password joined by ':' and encoded
				// with Base64Coder.
				urlConnection.setRequestProperty("Authorization", "Basic " + Base64Coder.encodeString(params[1] + ":" + params[2]));
				urlConnection.setRequestMethod("GET");
				urlConnection.connect();

				wrapper.responseCode = urlConnection.getResponseCode();
				// The body is read only on 200; for other statuses response stays null and
				// onPostExecute tells them apart by code.
				if (wrapper.responseCode == HttpURLConnection.HTTP_OK) {
					StringBuilder builder = new StringBuilder();
					reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
					String line;
					while ((line = reader.readLine()) != null) {
						// Checked per line so a cancel stops a long read.
						if (isCancelled())
							return null;
						builder.append(line);
					}
					wrapper.response = builder.toString();
				}
			} catch (IOException e) {
				// A connection or read failure gives null, shown as an unreachable service; the
				// finally block still disconnects and closes the reader after this return.
				return null;
			} finally {
				if (urlConnection != null)
					urlConnection.disconnect();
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

			// A cancelled task or a closing screen shows nothing, since a dialog needs a running
			// activity.
			if (isCancelled() || isFinishing())
				return;

			if (result == null) {
				showAlert(R.string.connect_service_unreachable, R.string.connect_check_server_accessing);
				return;
			}

			switch (result.responseCode) {
			case HttpURLConnection.HTTP_OK:
				try {
					// Checked before ConnectList gets it
					new JSONArray(result.response);
				} catch (JSONException e) {
					showAlert(R.string.connect_service_unreachable, R.string.connect_check_server_accessing);
					break;
				}
				Intent intent = new Intent(Editing.this, ConnectList.class);
				// The array travels as text and ConnectList parses it again.
				intent.putExtra(ConnectList.PRODUCT_CODE_ARRAY, result.response);
				intent.putExtra(ConnectList.PRODUCT_CODE, m_ProductCode.getText().toString());
				intent.putExtra(ConnectList.NAME, m_Name.getText().toString());
				startActivityForResult(intent, CONNECT_LIST);
				break;

			case HttpURLConnection.HTTP_UNAUTHORIZED:
				showAlert(R.string.access_denied, R.string.check_login_password);
				break;

			// 402 (Payment Required) is shown as an expired service.
			case 402:
				showAlert(R.string.connect_expired_service, R.string.connect_please_contact_your_dealer);
				break;

			case HttpURLConnection.HTTP_NOT_FOUND:
				showAlert(R.string.connect_product_code_not_found, R.string.connect_check_server_settings);
				break;

			// 204 and any other status
			default:
				showAlert(R.string.connect_service_unreachable, R.string.connect_check_server_accessing);
				break;
			}
		}
	}

	/**
	 * The HTTP status, and the body on 200.
	 */
	private class Wrapper
	{
		public int responseCode;
		/**
		 * null unless responseCode is 200.
		 */
		public String response;
	}
}
