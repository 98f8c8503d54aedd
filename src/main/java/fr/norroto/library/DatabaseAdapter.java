/*
 * Wraps one writable SQLite database, created on first use with five tables and the default
 * settings rows. open() must be called once before any other method, since every query goes
 * through the database it returns; the Application does this in its onCreate. Device rows are
 * routed by DeviceList section to the server or camera table. Settings are key/value text rows
 * read as strings or integers, and notifications hang off server rows by id_server.
 */
package fr.norroto.library;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The application's SQLite store: the Eboo servers (section 0) and the live cameras (section 1) of
 * DeviceList, the settings (key, value) and the notifications grouped by server. The Application
 * creates one and opens it once; every screen reaches it through getM_DbModel().
 */
public class DatabaseAdapter
{
	private static final String DATABASE_NAME = "library.db";
	/**
	 * onUpgrade below changes nothing, so raising this leaves the tables of existing databases as
	 * they are.
	 */
	private static final int DATABASE_VERSION = 1;

	// Tables
	private static final String TABLE_EBOO_SERVER = "eboo_server";
	private static final String TABLE_CAMERA = "camera";
	private static final String TABLE_SETTINGS = "settings";
	private static final String TABLE_SERVER = "server";
	private static final String TABLE_NOTIFICATION = "notification";

	private static final String CREATE_EBOO_SERVER = "CREATE TABLE " + TABLE_EBOO_SERVER + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, ip_address TEXT, port TEXT, "
			+ "ip_loopback TEXT, port_loopback TEXT, login TEXT, password TEXT, "
			+ "connect INTEGER NOT NULL DEFAULT 0, product_code_connect TEXT)";
	private static final String CREATE_CAMERA = "CREATE TABLE " + TABLE_CAMERA + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, ip_address TEXT, port TEXT, "
			+ "login TEXT, password TEXT, manufacturer TEXT, manufacturer_id INTEGER NOT NULL DEFAULT 0, "
			+ "ref TEXT, type TEXT, ptz INTEGER NOT NULL DEFAULT 0)";
	/**
	 * key is UNIQUE, so a second row for the same key cannot be inserted; updateSettings therefore
	 * updates first.
	 */
	private static final String CREATE_SETTINGS = "CREATE TABLE " + TABLE_SETTINGS + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT NOT NULL UNIQUE, value TEXT)";
	private static final String CREATE_SERVER = "CREATE TABLE " + TABLE_SERVER + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, product_code TEXT, name TEXT, "
			+ "rank INTEGER NOT NULL DEFAULT 0)";
	/**
	 * id_server is the _id of a server row; no foreign key is declared, so deleteServer removes
	 * the notifications itself.
	 */
	private static final String CREATE_NOTIFICATION = "CREATE TABLE " + TABLE_NOTIFICATION + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, id_server INTEGER NOT NULL, id_message_google TEXT, "
			+ "title TEXT, date TEXT, url TEXT, name TEXT, manifest TEXT, type TEXT, body TEXT)";

	/**
	 * Settings rows written when the database is created: quality and zoom sensitivity in the
	 * middle of the Settings sliders, auto-disconnection on, no push registration (state 0, empty
	 * token and number), the alert service's digest account and an empty service_host (the
	 * service addresses are used as written).
	 */
	private static final String[][] DEFAULT_SETTINGS = {
		{ "quality", "50" },
		{ "zoom_sensitivity", "50" },
		{ "disconnection", "1" },
		{ "push_notification_registration_state", "0" },
		{ "push_notification_fcm_token", "" },
		{ "push_notification_phone_number", "" },
		{ "push_notification_login", "admin" },
		{ "push_notification_password", "PASSWORD_PLACEHOLDER" },
		{ "service_host", "" }
	};

	private final Context m_Context;
	private DatabaseHelper m_DbHelper;
	private SQLiteDatabase m_Db;

	/**
	 * onCreate runs only when no database file exists yet.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		DatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL(CREATE_EBOO_SERVER);
			db.execSQL(CREATE_CAMERA);
			db.execSQL(CREATE_SETTINGS);
			db.execSQL(CREATE_SERVER);
			db.execSQL(CREATE_NOTIFICATION);

			// Defaults are written only here, so for a key outside this list readIntSetting and
			// readStringSetting give 0 and null until updateSettings stores it.
			for (String[] setting : DEFAULT_SETTINGS)
			{
				ContentValues values = new ContentValues();
				values.put("key", setting[0]);
				values.put("value", setting[1]);
				db.insert(TABLE_SETTINGS, null, values);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Only one version exists so far
		}
	}

	public DatabaseAdapter(Context context)
	{
		m_Context = context;
	}

	/**
	 * Returns this so construction and opening can be chained, as the Application does.
	 */
	public DatabaseAdapter open()
	{
		m_DbHelper = new DatabaseHelper(m_Context);
		m_Db = m_DbHelper.getWritableDatabase();
		return this;
	}

	/*******************************
	 * Devices
	 *****************************/
	// Section 0 is the Eboo server table, any other section the camera table
	private static String tableForSection(int section)
	{
		// Any section other than EBOO_SERVER_SECTION, unknown values included, goes to the camera
		// table.
		return (section == DeviceList.EBOO_SERVER_SECTION) ? TABLE_EBOO_SERVER : TABLE_CAMERA;
	}

	// A server row keeps the loopback pair and the connect fields, a camera row the manufacturer
	// fields; the other arguments are not stored.
	private static ContentValues deviceValues(int section, String manufacturer, int manufacturerId, String ref, String type, int ptz,
			String name, String ip, String port, String ipLoopback, String portLoopback, String login, String password,
			int connect, String productCodeConnect)
	{
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("ip_address", ip);
		values.put("port", port);
		values.put("login", login);
		values.put("password", password);
		// Fields of the other kind are not put at all. On update they keep their stored values; on
		// insert they take the column defaults (0 for the INTEGER NOT NULL ones, null for text).
		if (section == DeviceList.EBOO_SERVER_SECTION)
		{
			values.put("ip_loopback", ipLoopback);
			values.put("port_loopback", portLoopback);
			values.put("connect", connect);
			values.put("product_code_connect", productCodeConnect);
		}
		else
		{
			values.put("manufacturer", manufacturer);
			values.put("manufacturer_id", manufacturerId);
			values.put("ref", ref);
			values.put("type", type);
			values.put("ptz", ptz);
		}
		return values;
	}

	public Cursor fetchAllDeviceForTable(int section)
	{
		// All columns ordered by _id; with AUTOINCREMENT this is insertion order.
		return m_Db.query(tableForSection(section), null, null, null, null, null, "_id");
	}

	public long createDeviceForTable(int section, String manufacturer, int manufacturerId, String ref, String type, int ptz,
			String name, String ip, String port, String ipLoopback, String portLoopback, String login, String password,
			int connect, String productCodeConnect)
	{
		// The new row's _id, or -1 when the insert fails.
		return m_Db.insert(tableForSection(section), null, deviceValues(section, manufacturer, manufacturerId, ref, type, ptz,
				name, ip, port, ipLoopback, portLoopback, login, password, connect, productCodeConnect));
	}

	public boolean updateDeviceForTable(int section, int id, String manufacturer, int manufacturerId, String ref, String type, int ptz,
			String name, String ip, String port, String ipLoopback, String portLoopback, String login, String password,
			int connect, String productCodeConnect)
	{
		// True when a row with that _id exists in the section's table, even if no value changed.
		return m_Db.update(tableForSection(section), deviceValues(section, manufacturer, manufacturerId, ref, type, ptz,
				name, ip, port, ipLoopback, portLoopback, login, password, connect, productCodeConnect),
				"_id = ?", new String[] { Integer.toString(id) }) > 0;
	}

	public boolean deleteDeviceForTable(int section, int id)
	{
		return m_Db.delete(tableForSection(section), "_id = ?", new String[] { Integer.toString(id) }) > 0;
	}

	/*******************************
	 * Settings
	 *****************************/
	/**
	 * The cursor is already on the setting's row (column "value"); the caller closes it.
	 */
	public Cursor fetchSetting(String key)
	{
		// The key is bound as a parameter, so any characters may appear in it.
		Cursor cursor = m_Db.query(TABLE_SETTINGS, new String[] { "_id", "key", "value" }, "key = ?", new String[] { key }, null, null, null);
		// On a missing key the cursor is empty and moveToFirst fails; readStringSetting checks
		// getCount before reading.
		cursor.moveToFirst();
		return cursor;
	}

	// Writes the row, creating it when the key is not stored yet
	public boolean updateSettings(String key, String value)
	{
		ContentValues values = new ContentValues();
		values.put("value", value);
		// A stored key is changed in place. Only when no row matched is "key" added to the same
		// values and a row inserted, so this path never hits the UNIQUE constraint.
		if (m_Db.update(TABLE_SETTINGS, values, "key = ?", new String[] { key }) > 0)
			return true;
		values.put("key", key);
		return m_Db.insert(TABLE_SETTINGS, null, values) != -1;
	}

	// 0 for a missing key or a value that is not a number
	public int readIntSetting(String key)
	{
		String value = readStringSetting(key);
		try {
			// Surrounding spaces are ignored: " 75 " reads 75, while "7.5" or a stored null reads
			// 0.
			return (value == null) ? 0 : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	// null for a missing key
	public String readStringSetting(String key)
	{
		String value = null;
		Cursor cursor = fetchSetting(key);
		// A stored null value comes back as null, like a missing key.
		if (cursor.getCount() > 0)
			value = cursor.getString(cursor.getColumnIndexOrThrow("value"));
		cursor.close();
		return value;
	}

	public boolean updateIntSetting(String key, int value)
	{
		return updateSettings(key, Integer.toString(value));
	}

	public boolean updateStringSetting(String key, String value)
	{
		return updateSettings(key, value);
	}

	/*******************************
	 * Notifications
	 *****************************/
	// Servers that have notifications, in their memorized order
	public Cursor readAllServer()
	{
		// rank defaults to 0, so servers never ranked come in creation order after any with a
		// negative rank and before those ranked above 0.
		return m_Db.query(TABLE_SERVER, null, null, null, null, null, "rank, _id");
	}

	// Newest first
	public Cursor readAllNotificationForServer(long idServer)
	{
		// _id DESC gives the last inserted first.
		return m_Db.query(TABLE_NOTIFICATION, null, "id_server = ?", new String[] { Long.toString(idServer) }, null, null, "_id DESC");
	}

	public boolean setRankServer(long idServer, int rank)
	{
		ContentValues values = new ContentValues();
		values.put("rank", rank);
		// Only the rank changes; false when no server has that _id.
		return m_Db.update(TABLE_SERVER, values, "_id = ?", new String[] { Long.toString(idServer) }) > 0;
	}

	// The server's notifications go with it
	public boolean deleteServer(long idServer)
	{
		// Notifications first, then the server row; the return value reports only the server
		// delete.
		m_Db.delete(TABLE_NOTIFICATION, "id_server = ?", new String[] { Long.toString(idServer) });
		return m_Db.delete(TABLE_SERVER, "_id = ?", new String[] { Long.toString(idServer) }) > 0;
	}

	public boolean deleteNotification(long id)
	{
		return m_Db.delete(TABLE_NOTIFICATION, "_id = ?", new String[] { Long.toString(id) }) > 0;
	}

	// Every notification and every server group
	public void deleteAllNotification()
	{
		m_Db.delete(TABLE_NOTIFICATION, null, null);
		// Same order as deleteServer, over all rows.
		m_Db.delete(TABLE_SERVER, null, null);
	}

	public boolean notificationIsEmpty()
	{
		// queryNumEntries runs a COUNT over the whole table.
		return DatabaseUtils.queryNumEntries(m_Db, TABLE_NOTIFICATION) == 0;
	}

	public boolean notificationIsEmptyForServer(long idServer)
	{
		return DatabaseUtils.queryNumEntries(m_Db, TABLE_NOTIFICATION, "id_server = ?", new String[] { Long.toString(idServer) }) == 0;
	}
}
