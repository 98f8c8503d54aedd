/*
 * Seeds the application's library.db directly with two servers and three notifications, whose JSON
 * manifest points a thumbnail and two media at the local WebServices server. The tests then drive
 * DeviceList, NotificationList and NotificationDisplay on that data. The lists group notifications
 * under one header row per server, and downloaded media land in the files named by
 * Notification.storePathForURL, which stored checks for. The first test carries one state through
 * display, download, reordering and deletion, so each step relies on the rows the step before left
 * behind. The second test swaps the application's DatabaseAdapter for one that records every
 * cursor it hands out.
 */
package fr.norroto.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.WebServices;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest
{
	private WebServices m_Services;
	private SQLiteDatabase m_Db;

	@Before
	public void setUp() throws Exception
	{
		m_Services = new WebServices(0);
		m_Services.start();
		Application application = (Application) RuntimeEnvironment.getApplication();
		// OPEN_READWRITE without the create flag needs the file to exist already, so this opens
		// the database the application made at start.
		m_Db = SQLiteDatabase.openDatabase(application.getDatabasePath("library.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// Server 1 gets two notifications and server 2 gets one; the row counts asserted below
		// follow from this.
		server(1, "DEMO-0001", "Office");
		server(2, "DEMO-0002", "Shop");
		notification(1, "Motion", "DEMO0001/a");
		notification(1, "Door", "DEMO0001/b");
		notification(2, "Alarm", "DEMO0002/c");
	}

	@After
	public void tearDown()
	{
		m_Db.close();
		m_Services.stop();
	}

	private void server(long id, String productCode, String name)
	{
		ContentValues values = new ContentValues();
		values.put("_id", id);
		values.put("product_code", productCode);
		values.put("name", name);
		m_Db.insert("server", null, values);
	}

	private String media(String path)
	{
		// E.g. the path DEMO0001/a_t becomes the local server's address and port, followed by
		// /DEMO0001/a_t.jpg.
		return "http://127.0.0.1:" + m_Services.getPort() + "/" + path + ".jpg";
	}

	private void notification(long server, String title, String path)
	{
		ContentValues values = new ContentValues();
		values.put("id_server", server);
		values.put("title", title);
		values.put("date", "2026-01-0" + server + " 10:00");
		values.put("body", title + " body");
		// One thumbnail with suffix _t and two medias, _1 and _2, which is why the display pager
		// holds two pages.
		values.put("manifest", "{\"thumbnail\":\"" + media(path + "_t") + "\",\"medias\":[{\"url\":\"" + media(path + "_1") + "\"},{\"url\":\"" + media(path + "_2") + "\"}]}");
		m_Db.insert("notification", null, values);
	}

	private static File stored(String url)
	{
		try {
			// MalformedURLException is wrapped in AssertionError so callers, including the wait
			// conditions, need no checked exception handling.
			return new File(Notification.storePathForURL(RuntimeEnvironment.getApplication(), new URL(url)));
		} catch (java.net.MalformedURLException e) {
			throw new AssertionError(e);
		}
	}

	private static String text(View view, int id)
	{
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static NotificationList open()
	{
		return Robolectric.buildActivity(NotificationList.class).setup().get();
	}

	private static void confirm()
	{
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the click before the caller asserts.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void groupsDisplayDeleteAndMove() throws Exception
	{
		// The controller is kept so the activity can be paused and resumed at the end, when the
		// button must hide.
		ActivityController<DeviceList> deviceListController = Robolectric.buildActivity(DeviceList.class).setup();
		DeviceList deviceList = deviceListController.get();
		View button = deviceList.findViewById(R.id.device_list_notification_button);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		assertEquals(NotificationList.class.getName(), shadowOf(deviceList).getNextStartedActivity().getComponent().getClassName());

		// First group open (newest first), second collapsed; the arrow toggles
		NotificationList notificationList = open();
		ListView list = notificationList.getListView();
		// Four rows: the Office header, its two notifications, and the Shop header, with Shop
		// still collapsed.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("Office", text(Ui.row(list, 0), R.id.list_header_complex_title));
		assertEquals("Door", text(Ui.row(list, 1), R.id.notification_item_title));
		assertEquals("Shop", text(Ui.row(list, 3), R.id.list_header_complex_title));
		Ui.row(list, 3).findViewById(R.id.list_header_complex_arrow).performClick();
		// Expanding Shop adds its one row, giving 5; collapsing Office then drops two, leaving 3;
		// opening Office again gives 5.
		assertEquals(5, list.getAdapter().getCount());
		Ui.row(list, 0).findViewById(R.id.list_header_complex_arrow).performClick();
		assertEquals(3, list.getAdapter().getCount());
		Ui.row(list, 0).findViewById(R.id.list_header_complex_arrow).performClick();
		// The wait ends once the thumbnails of Door and Alarm are both in storage, within 5000 ms.
		assertTrue(Wait.until(() -> { Ui.row(list, 1); return stored(media("DEMO0001/b_t")).exists() && stored(media("DEMO0002/c_t")).exists(); }, 5000));

		// A notification: its text, its media downloaded then read from storage
		Ui.click(list, 1);
		// Clicking Door starts NotificationDisplay; the same intent is used below to build it
		// twice.
		Intent display = shadowOf(notificationList).getNextStartedActivity();
		NotificationDisplay notificationDisplay = Robolectric.buildActivity(NotificationDisplay.class, display).setup().get();
		View page = notificationDisplay.getWindow().getDecorView();
		assertEquals("Door", text(page, R.id.notification_display_title));
		assertEquals("Door body", text(page, R.id.notification_display_body));
		ViewPager pager = (ViewPager) notificationDisplay.findViewById(R.id.notification_display_pager);
		assertEquals(2, pager.getAdapter().getCount());
		SubsamplingScaleImageView first = (SubsamplingScaleImageView) pager.getChildAt(0).findViewById(R.id.imageViewMain);
		// Waits until the first page shows its image and the second media file is stored.
		assertTrue(Wait.until(() -> first.hasImage() && stored(media("DEMO0001/b_2")).exists(), 5000));
		int requests = m_Services.getLog().size();
		notificationDisplay = Robolectric.buildActivity(NotificationDisplay.class, display).setup().get();
		pager = (ViewPager) notificationDisplay.findViewById(R.id.notification_display_pager);
		assertTrue(((SubsamplingScaleImageView) pager.getChildAt(0).findViewById(R.id.imageViewMain)).hasImage());
		// A second display of the same notification makes no new request: the server log keeps its
		// size, so the images come from storage.
		assertEquals(requests, m_Services.getLog().size());

		// Move the second group up: kept after reopening
		Ui.contextItem(list, 3, "Move up");
		assertEquals("Shop", text(Ui.row(list, 0), R.id.list_header_complex_title));
		notificationList = open();
		ListView reopened = notificationList.getListView();
		// Reopened: the Shop header, Alarm, then Office collapsed at row 2, so the order was
		// stored and the second group starts closed.
		assertEquals(3, reopened.getAdapter().getCount());
		assertEquals("Office", text(Ui.row(reopened, 2), R.id.list_header_complex_title));

		// Delete the last notification of a group: the group goes; then one more (row and files)
		Ui.contextItem(reopened, 1, "Delete");
		assertFalse(stored(media("DEMO0002/c_t")).exists());
		assertEquals(3, reopened.getAdapter().getCount());
		assertEquals("Office", text(Ui.row(reopened, 0), R.id.list_header_complex_title));
		// Deleting Door removes its thumbnail and media files along with the row.
		Ui.contextItem(reopened, 1, "Delete");
		assertEquals(2, reopened.getAdapter().getCount());
		assertFalse(stored(media("DEMO0001/b_t")).exists());
		assertFalse(stored(media("DEMO0001/b_1")).exists());

		// Delete a group, then all
		Ui.contextItem(reopened, 0, "Delete");
		confirm();
		assertEquals(0, reopened.getAdapter().getCount());
		assertFalse(stored(media("DEMO0001/a_t")).exists());
		assertTrue(((Application) deviceList.getApplication()).getM_DbModel().notificationIsEmpty());
		// If the Shop server row is still there, this insert just returns -1, so either way server
		// 2 exists for the new notification.
		server(2, "DEMO-0002", "Shop");
		notification(2, "Alarm", "DEMO0002/c");
		notificationList = open();
		ListView last = notificationList.getListView();
		assertTrue(Wait.until(() -> { Ui.row(last, 1); return stored(media("DEMO0002/c_t")).exists(); }, 5000));
		shadowOf(notificationList).clickMenuItem(NotificationList.DELETE_ALL_NOTIFICATION);
		confirm();
		assertEquals(0, last.getAdapter().getCount());
		// After delete all, the whole storage directory is gone, not only its files.
		assertFalse(new File(Notification.storeLocation(notificationList)).exists());

		// Pausing and resuming makes DeviceList show the button's state anew; with no notification
		// left it is hidden.
		deviceListController.pause().resume();
		assertEquals(View.GONE, button.getVisibility());
	}

	@Test
	public void listClosesItsCursors()
	{
		// Every cursor read to fill the list is closed, at opening and after delete all
		Application application = (Application) RuntimeEnvironment.getApplication();
		List<Cursor> cursors = new ArrayList<Cursor>();
		// Replaces the application's private m_DbModel field by reflection, so every list read
		// goes through the recording subclass.
		ReflectionHelpers.setField(application, "m_DbModel", new DatabaseAdapter(application) {
			@Override
			public Cursor readAllServer()
			{
				cursors.add(super.readAllServer());
				// Returns the very cursor it recorded, so the list closing it shows on the
				// recorded object.
				return cursors.get(cursors.size() - 1);
			}

			@Override
			public Cursor readAllNotificationForServer(long idServer)
			{
				cursors.add(super.readAllNotificationForServer(idServer));
				return cursors.get(cursors.size() - 1);
			}
		}.open());
		NotificationList notificationList = open();
		shadowOf(notificationList).clickMenuItem(NotificationList.DELETE_ALL_NOTIFICATION);
		confirm();
		// Four cursors in all, across opening and the refill after delete all, and each must be
		// closed.
		assertEquals(4, cursors.size());
		for (Cursor cursor : cursors)
			assertTrue(cursor.isClosed());
	}
}
