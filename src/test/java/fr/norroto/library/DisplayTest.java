/*
 * Drives the single-camera path against a local EbooServer. connect() stores a server row, taps it
 * in DeviceList and builds the CameraList it starts; open() taps a camera row and builds Display
 * from the resulting intent; gesture() feeds synthetic touches straight into Display. The server's
 * log is the test's record of what the app asked for, read through log() and polled by waitLog(),
 * while the shared Application's current camera holds what came back. tearDown() disconnects the
 * application's G7 machine and then stops the server.
 */
package fr.norroto.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import fr.norroto.library.device.Camera;
import standin.EbooServer;

/**
 * Cameras of CameraList opened in Display, with the gestures, tabs and VCR of a user.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayTest
{
	/**
	 * The Robolectric application object is shared by every activity built here, so its database
	 * and current camera are the ones they use.
	 */
	private final Application m_App = (Application) RuntimeEnvironment.getApplication();
	private EbooServer m_Server;
	private Display m_Display;

	@After
	public void tearDown()
	{
		// The G7 machine is disconnected before the server goes away; m_Server stays null if a
		// test never created one.
		m_App.disconnectG7();
		if (m_Server != null)
			m_Server.stop();
	}

	// Adds a server row, taps it in DeviceList and returns the screen it opens
	static ActivityController<CameraList> connect(Application app, EbooServer server)
	{
		// The server is built with port 0, and the port it actually listens on is read back
		// through getPort().
		app.getM_DbModel().createDeviceForTable(DeviceList.EBOO_SERVER_SECTION, null, 0, null, null, 0, "Home",
				"127.0.0.1", Integer.toString(server.getPort()), "", "", "admin", "admin", 0, null);
		DeviceList list = Robolectric.buildActivity(DeviceList.class).setup().get();
		// Row 0 is the section header, so row 1 is the server just added when the database held no
		// other server row.
		click(list.getListView(), 1);
		// The next activity starts only after the click has returned, so this polls for up to 10
		// s; peek leaves the intent in place for the next line to take.
		assertTrue(Wait.until(() -> shadowOf(list).peekNextStartedActivity() != null, 10000));
		return Robolectric.buildActivity(CameraList.class, shadowOf(list).getNextStartedActivity()).setup();
	}

	static void click(ListView listView, int row)
	{
		// Builds the row's view through the adapter and passes the row as both position and id,
		// which is what the list's click listener receives.
		listView.performItemClick(listView.getAdapter().getView(row, null, listView), row, row);
	}

	// A touch event with one pointer per (x, y) pair
	static MotionEvent touch(int action, float... xy)
	{
		// An odd count of values drops the last one.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now; the trailing arguments give no meta state or
		// buttons, precision 1 on both axes, and zero device, edge flags, source and flags.
		return MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * Replays a gesture with one event per point array: two values mean one pointer, four mean
	 * two. The first event is DOWN, the last UP and the others MOVE, except that a four-value
	 * array at index 1 becomes POINTER_DOWN of pointer 1 and one at the second-to-last index
	 * becomes POINTER_UP. The pinch used below, with sizes 2,4,4,4,2, yields DOWN, POINTER_DOWN,
	 * MOVE, POINTER_UP, UP.
	 */
	private void gesture(float[]... points)
	{
		// Pointer index 1, shifted into the action's pointer-index bits.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		for (int i = 0; i < points.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			if (points[i].length == 4)
				action = i == 1 ? MotionEvent.ACTION_POINTER_DOWN | second : i == points.length - 2 ? MotionEvent.ACTION_POINTER_UP | second : MotionEvent.ACTION_MOVE;
			m_Display.onTouchEvent(touch(action, points[i]));
		}
	}

	private List<String> log(String start)
	{
		List<String> lines = new ArrayList<String>();
		// Holds the log's lock while copying the matching lines, so lines added meanwhile cannot
		// disturb the loop.
		synchronized (m_Server.getLog()) {
			for (String line : m_Server.getLog())
				if (line.startsWith(start))
					lines.add(line);
		}
		return lines;
	}

	private boolean waitLog(String start, int count)
	{
		// Counts all matching lines rather than only new ones, so callers pass the total they
		// expect, earlier matches included.
		return Wait.until(() -> log(start).size() >= count, 5000);
	}

	// Taps a camera row; CameraList goes to the background as Display opens
	private Display open(ActivityController<CameraList> controller, int row)
	{
		CameraList list = controller.get();
		click(list.getListView(), row);
		// Pauses CameraList, as the switch to Display would, before Display is built.
		controller.pause();
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(Display.class.getName(), intent.getComponent().getClassName());
		return m_Display = Robolectric.buildActivity(Display.class, intent).setup().get();
	}

	// Taps a control of the VCR bar (0 previous event .. 6 next event) and waits for its image mode
	private void vcr(int slot, int mode)
	{
		GraphicView view = m_Display.findViewById(R.id.display_touch_view);
		// The bar is split into seven equal slots between 9-pixel margins, and the tap lands
		// mid-slot. With a 480-pixel-wide view each slot is 462 / 7 = 66 pixels, and slot 3 is hit
		// at 9 + 66 × 3.5 = 240.
		float x = 9 + (view.getWidth() - 18) / 7f * (slot + 0.5f);
		gesture(new float[] {x, view.getHeight() - 5}, new float[] {x, view.getHeight() - 5});
		// The count is taken after the tap, and the wait then asks for one matching line more than
		// that.
		int before = log("IMAGE Hall mode=" + mode).size();
		assertTrue(waitLog("IMAGE Hall mode=" + mode, before + 1));
		String counter = view.getM_CounterValue();
		// The wait's result is not checked, since the counter may already hold the new value; the
		// next line compares it with the camera's date description either way.
		Wait.until(() -> !view.getM_CounterValue().equals(counter), 1500);
		assertEquals(m_App.getM_p_Camera().getM_DateDescription(), view.getM_CounterValue());
	}

	private String dialogText()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Returns an empty string when the latest dialog is not a showing AlertDialog, so a poll
		// on it simply keeps waiting.
		return dialog instanceof AlertDialog && dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : "";
	}

	@Test
	public void cameraViewFollowsTheUser() throws Exception
	{
		m_Server = new EbooServer(0);
		m_Server.start();
		ActivityController<CameraList> list = connect(m_App, m_Server);

		// Parking (not pilotable): a pinch zooms the requested image, a double tap closes
		open(list, 2);
		assertTrue(waitLog("STREAM Parking start", 1));
		gesture(new float[] {100, 200}, new float[] {100, 200, 200, 200}, new float[] {50, 200, 250, 200}, new float[] {50, 200, 250, 200}, new float[] {50, 200});
		// The two fingers go from 100 to 200 pixels apart, so the request carries zoom=2.
		assertTrue(waitLog("STREAM Parking start 320x470 centre=469,426 zoom=2", 1));
		gesture(new float[] {160, 200}, new float[] {160, 200});
		// Advances the main looper's clock by 100 ms between the two taps.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		gesture(new float[] {160, 200}, new float[] {160, 200});
		assertTrue(m_Display.isFinishing());
		// Brings CameraList back to the foreground before the next row is tapped.
		list.resume();

		// Cellar (no display right): the forbidden placeholder, nothing asked
		open(list, 3);
		assertTrue(Wait.until(() -> m_App.getM_p_Camera().getM_ImageBitmap() != null, 5000));
		assertTrue(log("STREAM Cellar").isEmpty());
		list.resume();

		// Hall (pilotable, every right): live images one after another, bars hidden after 5 s; no
		// photo is shot before the first image
		Display display = open(list, 1);
		shadowOf(display).clickMenuItem(Display.ADD_PHOTO);
		Camera camera = m_App.getM_p_Camera();
		assertTrue(Wait.until(() -> camera.getM_ImageBitmap() != null, 5000));
		Bitmap first = camera.getM_ImageBitmap();
		// A different bitmap object shows that a second live image arrived.
		assertTrue(Wait.until(() -> camera.getM_ImageBitmap() != first, 5000));
		assertTrue(display.getActionBar().isShowing());
		// Robolectric's paused main looper runs the hide timer only once its clock is advanced by
		// the 5 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertFalse(display.getActionBar().isShowing());

		// In real time the pinch and the drag steer the camera
		gesture(new float[] {100, 200}, new float[] {100, 200, 200, 200}, new float[] {50, 200, 250, 200}, new float[] {50, 200, 250, 200}, new float[] {50, 200});
		// On a pilotable camera the same pinch goes out as a PTZ zoom request rather than a zoomed
		// stream.
		assertTrue(waitLog("PTZ_ZOOM Hall x=0 y=0 z=200", 1));
		gesture(new float[] {100, 200}, new float[] {150, 220}, new float[] {200, 240});
		// The three-point drag gives DOWN, MOVE and UP, and the test waits for two slide lines.
		assertTrue(waitLog("PTZ_SLIDE Hall", 2));

		// Rotation: images at the swapped size
		Configuration config = new Configuration(display.getResources().getConfiguration());
		config.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Calling onConfigurationChanged directly delivers the rotation; the stream restarts at
		// 470x320, the portrait 320x470 swapped.
		display.onConfigurationChanged(config);
		assertTrue(waitLog("STREAM Hall start 470x320", 1));
		assertTrue(Wait.until(() -> camera.getM_ImageBitmap().getWidth() == 470, 5000));

		// Snapshot: the JPEG goes to the gallery; refused, "photo not shot"
		ByteArrayOutputStream gallery = new ByteArrayOutputStream();
		// Robolectric hands out insert ids by incrementing this counter, so the gallery insert
		// gets id 1, the URI whose output stream is registered next.
		shadowOf(m_App.getContentResolver()).setNextDatabaseIdForInserts(0);
		shadowOf(m_App.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), gallery);
		shadowOf(display).clickMenuItem(Display.ADD_PHOTO);
		assertTrue(Wait.until(() -> gallery.size() > 2, 5000));
		// 0xFF is the first byte of every JPEG stream.
		assertEquals((byte) 0xFF, gallery.toByteArray()[0]);
		// Only one snapshot reached the server, so the photo asked for before the first image
		// produced no request.
		assertEquals(1, log("SNAPSHOT Hall").size());
		m_Server.setRefuseSnapshot(true);
		shadowOf(display).clickMenuItem(Display.ADD_PHOTO);
		assertTrue(Wait.until(() -> dialogText().equals(m_App.getString(R.string.photo_not_shot)), 5000));
		// Dismissed so dialogText() cannot match this dialog later.
		ShadowDialog.getLatestDialog().dismiss();

		// Calendar: DateTimePicker's date, and its image with that date on the counter
		display.findViewById(R.id.display_calendar_tab).performClick();
		Intent pick = shadowOf(display).getNextStartedActivity();
		DateTimePicker picker = Robolectric.buildActivity(DateTimePicker.class, pick).setup().get();
		picker.findViewById(R.id.date_time_picker_ok).performClick();
		Intent picked = shadowOf(picker).getResultIntent();
		// Hands the picker's own result code and intent back to Display, as happens when the
		// picker finishes.
		shadowOf(display).receiveResult(pick, shadowOf(picker).getResultCode(), picked);
		// Mode 5 is the one PLAY leaves on the camera in G7CameraEbooBoxTest; the date is the
		// picked one, formatted as the server logs it.
		assertTrue(waitLog("IMAGE Hall mode=5 date=" + EbooServer.formatWall(picked.getLongExtra("date", 0)), 1));
		GraphicView view = display.findViewById(R.id.display_touch_view);
		assertEquals(picked.getLongExtra("date", 0), camera.getM_Date());
		assertTrue(Wait.until(() -> view.getM_CounterValue().equals(camera.getM_DateDescription()), 5000));

		// VCR: each control asks its mode and moves the counter
		display.findViewById(R.id.display_vcr_tab).performClick();
		// 1200 cells is the 40 by 30 grid that qSetEventMatrice sends at zoom 1 in
		// G7CameraEbooBoxTest.
		assertTrue(waitLog("EVENT_MATRIX Hall cells=1200", 1));
		// Slots and modes follow the VCR commands of G7CameraEbooBoxTest: 3 play 5, 4 next image
		// 1, 2 previous image 2, 6 next event 3, 0 previous event 4, 5 forward 9 and 1 backward 8.
		vcr(3, 5);
		vcr(4, 1);
		vcr(2, 2);
		vcr(6, 3);
		vcr(0, 4);
		vcr(5, 9);
		vcr(5, 9);
		// The second forward tap leaves the mode at 9 and changes the read speed instead.
		assertEquals(8, camera.getM_VCRContext().getM_ReadSpeed());
		vcr(1, 8);

		// The stand-in stops: "connection lost"
		m_Server.stop();
		// Waits up to 10 s for the connection_lost alert.
		assertTrue(Wait.until(() -> dialogText().equals(m_App.getString(R.string.connection_lost)), 10000));
	}
}
