package fr.norroto.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void splashOpensDeviceListAfterTwoSeconds()
	{
		ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
		ShadowActivity shadow = shadowOf(splash.get());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(null, shadow.getNextStartedActivity());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		Intent next = shadow.getNextStartedActivity();
		assertNotNull(next);
		assertEquals(DeviceList.class.getName(), next.getComponent().getClassName());
		assertEquals(true, splash.get().isFinishing());

		DeviceList deviceList = Robolectric.buildActivity(DeviceList.class, next).setup().get();
		ListAdapter adapter = deviceList.getListView().getAdapter();
		assertEquals(2, adapter.getCount());
		assertEquals(View.GONE, deviceList.findViewById(R.id.device_list_notification_button).getVisibility());

		Menu menu = shadowOf(deviceList).getOptionsMenu();
		assertEquals("Add server", menu.findItem(DeviceList.ADD_SERVER).getTitle().toString());
		assertEquals("Add camera", menu.findItem(DeviceList.ADD_CAMERA).getTitle().toString());
		assertEquals("Settings", menu.findItem(DeviceList.SETTINGS).getTitle().toString());

		// Back ends the application
		deviceList.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
