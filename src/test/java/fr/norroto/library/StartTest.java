/*
 * Checks the start-up screens under Robolectric by advancing the main looper's clock. Splash hands
 * over to DeviceList after about two seconds. Advert shows the bitmap placed in CommonResources
 * and hands over after its delay extra. With the com.google.android.gms package installed, Splash
 * asks for the notification permission first. Each test reads the started activity from the shadow
 * instead of running it, and builds the next activity from that intent where needed.
 */
package fr.norroto.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
		// At 1500 ms nothing has started, but by 2100 ms DeviceList has, so the splash delay lies
		// between the two.
		assertEquals(null, shadow.getNextStartedActivity());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		Intent next = shadow.getNextStartedActivity();
		assertNotNull(next);
		assertEquals(DeviceList.class.getName(), next.getComponent().getClassName());
		assertEquals(true, splash.get().isFinishing());

		DeviceList deviceList = Robolectric.buildActivity(DeviceList.class, next).setup().get();
		ListAdapter adapter = deviceList.getListView().getAdapter();
		// Two rows with nothing stored, in line with one header per empty section.
		assertEquals(2, adapter.getCount());
		// No notification is stored, so the notification button is hidden.
		assertEquals(View.GONE, deviceList.findViewById(R.id.device_list_notification_button).getVisibility());

		Menu menu = shadowOf(deviceList).getOptionsMenu();
		assertEquals("Add server", menu.findItem(DeviceList.ADD_SERVER).getTitle().toString());
		assertEquals("Add camera", menu.findItem(DeviceList.ADD_CAMERA).getTitle().toString());
		assertEquals("Settings", menu.findItem(DeviceList.SETTINGS).getTitle().toString());

		// Back ends the application
		deviceList.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back kills the process rather than only finishing the activity.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void advertShowsItsBitmapThenDeviceList()
	{
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		// Placed before the Advert is built, which then shows this same bitmap instance.
		CommonResources.set(CommonResources.RESSOURCES.ADVERT_BITMAP, bitmap);
		// The link has no scheme; the click below must add the http scheme.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Advert.class).putExtra("delay", 5000).putExtra("web_link", "www.example.com");
		Advert advert = Robolectric.buildActivity(Advert.class, intent).setup().get();
		ImageView image = (ImageView) advert.findViewById(R.id.advert_image);
		assertEquals(bitmap, ((BitmapDrawable) image.getDrawable()).getBitmap());

		image.performClick();
		Intent browser = shadowOf(advert).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.example.com", browser.getDataString());

		// With a 5000 ms delay extra, nothing has started at 4900 ms and DeviceList has started by
		// 5100 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
		assertEquals(null, shadowOf(advert).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(DeviceList.class.getName(), shadowOf(advert).getNextStartedActivity().getComponent().getClassName());
		assertTrue(advert.isFinishing());
	}

	@Test
	public void playServicesAddTheNotificationPermissionStep()
	{
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);

		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		// The permission request comes within 600 ms, before the splash delay runs out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
		assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);

		// Even a denied permission still leads to DeviceList within two more seconds.
		splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(DeviceList.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}
}
