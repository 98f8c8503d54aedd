/*
 * Walks DeviceList and Editing through adding a server and a camera, editing both and deleting
 * one. It checks the list rows and, for the camera, the stored columns. open() builds Editing from
 * the intent DeviceList started without consuming it; save() then takes that intent and returns
 * Editing's result code and data to DeviceList, which is how the list learns of the change. Each
 * started intent is taken exactly once, so the next open() sees the new one.
 */
package fr.norroto.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class EditingTest
{
	private static Editing open(DeviceList deviceList)
	{
		// Uses peek rather than get, because save() and the Back path below take this intent later
		// to pair the result with its request.
		return Robolectric.buildActivity(Editing.class, shadowOf(deviceList).peekNextStartedActivity()).setup().get();
	}

	private static void type(Activity activity, int id, String text)
	{
		((EditText) activity.findViewById(id)).setText(text);
	}

	// Save in Editing, and its result back in DeviceList
	private static void save(DeviceList deviceList, Editing editing)
	{
		editing.findViewById(R.id.editing_save).performClick();
		ShadowActivity shadow = shadowOf(editing);
		// Save must finish Editing, and its result is read only after that.
		assertTrue(editing.isFinishing());
		shadowOf(deviceList).receiveResult(shadowOf(deviceList).getNextStartedActivity(), shadow.getResultCode(), shadow.getResultIntent());
	}

	private static String title(ListView list, int position)
	{
		return ((TextView) Ui.row(list, position).findViewById(R.id.list_item_title)).getText().toString();
	}

	@Test
	public void addEditAndDeleteServerAndCamera()
	{
		DeviceList deviceList = Robolectric.buildActivity(DeviceList.class).setup().get();
		ListView list = deviceList.getListView();
		DatabaseAdapter db = ((Application) deviceList.getApplication()).getM_DbModel();

		shadowOf(deviceList).clickMenuItem(DeviceList.ADD_SERVER);
		Editing editing = open(deviceList);
		type(editing, R.id.editing_name, "Office");
		type(editing, R.id.editing_ip_address, "10.0.0.1");
		type(editing, R.id.editing_port, "9000");
		type(editing, R.id.editing_login, "demo");
		save(deviceList, editing);

		shadowOf(deviceList).clickMenuItem(DeviceList.ADD_CAMERA);
		editing = open(deviceList);
		type(editing, R.id.editing_name, "Gate");
		((Spinner) editing.findViewById(R.id.editing_manufacturer)).setSelection(2);
		((CheckBox) editing.findViewById(R.id.editing_ptz)).setChecked(true);
		save(deviceList, editing);

		// Two headers plus the two new devices, with the camera under its own header at position
		// 3.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("Office", title(list, 1));
		assertEquals("Gate", title(list, 3));

		// Edit opens the row's values; Back changes nothing, Save does
		Ui.contextItem(list, 1, "Edit");
		editing = open(deviceList);
		assertEquals("10.0.0.1", ((EditText) editing.findViewById(R.id.editing_ip_address)).getText().toString());
		type(editing, R.id.editing_name, "Head office");
		// Back finishes Editing without saving, yet the result still goes through receiveResult so
		// the started intent is consumed.
		editing.onBackPressed();
		shadowOf(deviceList).receiveResult(shadowOf(deviceList).getNextStartedActivity(), shadowOf(editing).getResultCode(), shadowOf(editing).getResultIntent());
		assertEquals("Office", title(list, 1));

		Ui.contextItem(list, 1, "Edit");
		editing = open(deviceList);
		type(editing, R.id.editing_name, "Head office");
		save(deviceList, editing);
		assertEquals("Head office", title(list, 1));

		Ui.contextItem(list, 3, "Edit");
		editing = open(deviceList);
		// The spinner position and check box chosen at creation come back when the row is edited.
		assertEquals(2, ((Spinner) editing.findViewById(R.id.editing_manufacturer)).getSelectedItemPosition());
		assertTrue(((CheckBox) editing.findViewById(R.id.editing_ptz)).isChecked());
		save(deviceList, editing);
		android.database.Cursor cameras = db.fetchAllDeviceForTable(DeviceList.CAMERA_LIVE_SECTION);
		cameras.moveToFirst();
		// Spinner position 2 is stored as manufacturer_id 2, and the checked box as ptz 1.
		assertEquals(2, cameras.getInt(cameras.getColumnIndexOrThrow("manufacturer_id")));
		assertEquals(1, cameras.getInt(cameras.getColumnIndexOrThrow("ptz")));
		cameras.close();

		Ui.contextItem(list, 1, "Delete");
		// The server header stays with no row under it, so the camera moves up from position 3 to
		// 2.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Gate", title(list, 2));
	}
}
