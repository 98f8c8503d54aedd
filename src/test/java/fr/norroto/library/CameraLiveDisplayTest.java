/*
 * Robolectric scenario for a live camera. An "AXIS" row stored through the database model points
 * at a local IpCamera, and a tap on it in DeviceList must start Display. Display must show frames
 * fetched from the camera's MJPEG path, touch gestures must turn into PTZ requests, and once the
 * camera stops, a new tap must end in the unreachable alert. Native graphics mode makes the
 * received frames decode into bitmaps with real dimensions.
 */
package fr.norroto.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.IpCamera;

/**
 * A camera row of DeviceList opens Display on the IP camera stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraLiveDisplayTest
{
	/**
	 * The camera is created with port 0, and the row stores whatever getPort() returns once it has
	 * started.
	 */
	private final IpCamera m_Camera = new IpCamera(0);

	@After
	public void tearDown()
	{
		// Runs after every test, even a failed one, so the camera stops and the application's
		// connection is dropped before the next test.
		m_Camera.stop();
		((Application) RuntimeEnvironment.getApplication()).disconnectG7();
	}

	/**
	 * Builds a MotionEvent with one pointer per x,y pair, with ids counting up from 0, all sharing
	 * the gesture's down time. The trailing arguments are zero meta and button state, precision 1,
	 * and zero device, edge flags, source and flags.
	 */
	private static MotionEvent event(long down, int action, float... xy)
	{
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++)
		{
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void axisPtzCameraStreamsAndIsPiloted() throws Exception
	{
		m_Camera.setName("Hall");
		m_Camera.start();
		Application application = (Application) RuntimeEnvironment.getApplication();
		application.getM_DbModel().createDeviceForTable(DeviceList.CAMERA_LIVE_SECTION, "AXIS", 2, null, null, 1,
				"Hall", "127.0.0.1", String.valueOf(m_Camera.getPort()), null, null, "admin", "admin", 0, null);
		// The quality setting is raised before Display starts; the frame width is asserted to
		// exceed 320 afterwards.
		application.getM_DbModel().updateIntSetting("quality", 100);

		ActivityController<DeviceList> controller = Robolectric.buildActivity(DeviceList.class).setup();
		DeviceList deviceList = controller.get();
		// tapCamera clicks the last adapter position, where this row is expected.
		tapCamera(deviceList);
		assertTrue(Wait.until(() -> shadowOf(deviceList).peekNextStartedActivity() != null, 3000));
		Intent intent = shadowOf(deviceList).getNextStartedActivity();
		assertEquals(Display.class.getName(), intent.getComponent().getClassName());

		// Frames of the MJPEG stream reach the screen, at the size that the quality setting allows
		controller.pause();
		// Landscape is set before Display is built, so Display starts in that orientation.
		RuntimeEnvironment.setQualifiers("+land");
		ActivityController<Display> displayController = Robolectric.buildActivity(Display.class, intent).setup();
		Display display = displayController.get();
		// The wait ends once Display hides its progress bar. The camera's first request must then
		// be the MJPEG path.
		assertTrue(Wait.until(() -> display.findViewById(R.id.display_progress_bar).getVisibility() == View.INVISIBLE, 5000));
		assertEquals("/axis-cgi/mjpg/video.cgi", m_Camera.getRequests().get(0));
		assertTrue(application.getM_p_Camera().getM_ImageBitmap().getWidth() > 320);

		// A drag moves the camera, a pinch (spacing 100 to 200) zooms it: both reach the camera
		long down = SystemClock.uptimeMillis();
		// A one-finger drag from (100,100) to (200,150) must produce exactly one PTZ request,
		// checked below to begin with "center=".
		display.onTouchEvent(event(down, MotionEvent.ACTION_DOWN, 100, 100));
		display.onTouchEvent(event(down, MotionEvent.ACTION_MOVE, 200, 150));
		display.onTouchEvent(event(down, MotionEvent.ACTION_UP, 200, 150));
		assertTrue(Wait.until(() -> m_Camera.getPtzRequests().size() == 1, 3000));
		display.onTouchEvent(event(down, MotionEvent.ACTION_DOWN, 100, 100));
		// The second pointer goes down at index 1, encoded in the action's pointer-index bits. The
		// spacing grows from 100 (dx 60, dy 80) to 200 (dx 120, dy 160), and the second request
		// must begin with "areazoom=" and end with ",200".
		display.onTouchEvent(event(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 160, 180));
		display.onTouchEvent(event(down, MotionEvent.ACTION_MOVE, 70, 60, 190, 220));
		display.onTouchEvent(event(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 70, 60, 190, 220));
		display.onTouchEvent(event(down, MotionEvent.ACTION_UP, 70, 60));
		assertTrue(Wait.until(() -> m_Camera.getPtzRequests().size() == 2, 3000));
		assertTrue(m_Camera.getPtzRequests().get(0).startsWith("center="));
		assertTrue(m_Camera.getPtzRequests().get(1).startsWith("areazoom="));
		assertTrue(m_Camera.getPtzRequests().get(1).endsWith(",200"));

		// Back in the list, a stopped camera is unreachable
		displayController.pause();
		display.finish();
		shadowOf(deviceList).receiveResult(intent, Activity.RESULT_OK, new Intent());
		controller.resume();
		// With the camera stopped, the next tap must end in an alert whose title equals the
		// camera_unreachable string.
		m_Camera.stop();
		tapCamera(deviceList);
		String unreachable = deviceList.getString(R.string.camera_unreachable);
		assertTrue(Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& unreachable.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), 5000));
	}

	private static void tapCamera(DeviceList deviceList)
	{
		ListView list = deviceList.getListView();
		// Clicks the last adapter row, passing no view and that row's own id.
		int row = list.getAdapter().getCount() - 1;
		list.performItemClick(null, row, list.getAdapter().getItemId(row));
	}
}
