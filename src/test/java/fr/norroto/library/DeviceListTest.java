/*
 * Seeds one server row and one camera row straight into the application's database, then builds
 * DeviceList and checks what it shows. It checks a section header above each device, the device
 * names and the hidden notification button. It also checks that the camera row's Edit context item
 * starts Editing with the row's section and name.
 */
package fr.norroto.library;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest
{
	@Test
	public void listsServersAndCamerasWithNotificationButtonAndContextMenu()
	{
		DatabaseAdapter db = ((Application) RuntimeEnvironment.getApplication()).getM_DbModel();
		db.createDeviceForTable(DeviceList.EBOO_SERVER_SECTION, null, 0, null, null, 0, "Office", "10.0.0.1", "9000", "", "", "u", "p", 0, "");
		db.createDeviceForTable(DeviceList.CAMERA_LIVE_SECTION, "AXIS", 2, "Axis (MJPEG)", "MJPEG", 1, "Gate", "10.0.0.2", "80", null, null, "u", "p", 0, null);

		DeviceList activity = Robolectric.buildActivity(DeviceList.class).setup().get();
		ListView list = activity.getListView();
		// Four rows are expected: the two section headers plus one device under each. A header row
		// is itself a TextView, while a device row holds its name in list_item_title.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("Eboo server", ((TextView) Ui.row(list, 0)).getText().toString());
		assertEquals("Office", ((TextView) Ui.row(list, 1).findViewById(R.id.list_item_title)).getText().toString());
		assertEquals("Camera", ((TextView) Ui.row(list, 2)).getText().toString());
		assertEquals("Gate", ((TextView) Ui.row(list, 3).findViewById(R.id.list_item_title)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.device_list_notification_button).getVisibility());

		Ui.contextItem(list, 3, "Edit");
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(Editing.class.getName(), edit.getComponent().getClassName());
		// Position 3 is the camera row, so the intent must carry CAMERA_LIVE_SECTION; the default
		// of -1 makes a missing extra fail the check.
		assertEquals(DeviceList.CAMERA_LIVE_SECTION, edit.getIntExtra(DeviceList.SECTION, -1));
		assertEquals("Gate", edit.getStringExtra("name"));
	}
}
