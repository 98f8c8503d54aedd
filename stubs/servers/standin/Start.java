package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import fr.norroto.library.Application;
import fr.norroto.library.CameraList;
import fr.norroto.library.DatabaseAdapter;
import fr.norroto.library.DeviceList;
import fr.norroto.library.Display;
import fr.norroto.library.Multiview;
import fr.norroto.library.NotificationDisplay;
import fr.norroto.library.NotificationList;
import fr.norroto.library.Settings;
import fr.norroto.library.Splash;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/*
 * The README's start: runs the app under Robolectric (its host here) from Splash, its launcher
 * activity, with the three stand-ins running in this process, goes through its screens as a user
 * would and prints what each one shows.
 *   mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	private final EbooServer m_Eboo = new EbooServer(0);
	private final IpCamera m_Camera = new IpCamera(0);
	private final WebServices m_Web = new WebServices(0);
	private final Map<Activity, ActivityController<?>> m_Controllers = new HashMap<>();

	@After
	public void stop()
	{
		m_Eboo.stop();
		m_Camera.stop();
		m_Web.stop();
	}

	@Test
	public void start() throws Exception
	{
		m_Eboo.start();
		m_Camera.start();
		// The tunnel service's account is the server's, as the app logs in to both with one row
		m_Web.setAccount("admin", "admin");
		m_Web.setEboo("127.0.0.1", m_Eboo.getPort());
		m_Web.start();

		// The stand-ins in the database, as a user would have added them
		Application application = (Application) RuntimeEnvironment.getApplication();
		DatabaseAdapter db = application.getM_DbModel();
		db.updateStringSetting("service_host", "http://127.0.0.1:" + m_Web.getPort());
		db.createDeviceForTable(DeviceList.EBOO_SERVER_SECTION, null, 0, null, null, 0, "Eboo server stand-in", "127.0.0.1", String.valueOf(m_Eboo.getPort()), "", "", "admin", "admin", 0, null);
		db.createDeviceForTable(DeviceList.EBOO_SERVER_SECTION, null, 0, null, null, 0, "Through the tunnel", "", "", "", "", "admin", "admin", 1, "DEMO-0001");
		db.createDeviceForTable(DeviceList.CAMERA_LIVE_SECTION, "AXIS", 2, "Axis (MJPEG)", "MJPEG", 1, "IP camera stand-in", "127.0.0.1", String.valueOf(m_Camera.getPort()), null, null, "admin", "admin", 0, null);

		// A notification, as push would have stored it, with its pictures on the web stand-in
		SQLiteDatabase notifications = SQLiteDatabase.openDatabase(application.getDatabasePath("library.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		String media = "http://127.0.0.1:" + m_Web.getPort() + "/DEMO0001/motion";
		notifications.execSQL("INSERT INTO server (_id, product_code, name, rank) VALUES (1, 'DEMO-0001', 'Office', 0)");
		notifications.execSQL("INSERT INTO notification (id_server, title, date, body, manifest) VALUES (1, 'Motion', '2026-12-15 10:00', 'Motion in the hall', ?)",
				new Object[] { "{\"thumbnail\":\"" + media + "_t.jpg\",\"medias\":[{\"url\":\"" + media + "_1.jpg\"}]}" });
		notifications.close();

		ActivityController<Splash> controller = Robolectric.buildActivity(Splash.class).setup();
		Splash splash = controller.get();
		m_Controllers.put(splash, controller);
		show(splash);
		idle(2100);
		DeviceList deviceList = open(splash, DeviceList.class);
		show(deviceList);
		Menu menu = shadowOf(deviceList).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++)
			System.out.println("  menu: " + menu.getItem(i).getTitle());

		// A server: its cameras and IOs, then one camera's live images
		click(deviceList, 1);
		CameraList cameraList = open(deviceList, CameraList.class);
		until(() -> rows(cameraList).toString().contains("Temperature: 21.5"));
		show(cameraList);
		click(cameraList, 1);
		Display display = open(cameraList, Display.class);
		until(() -> image(application) != null);
		show(display);
		showImage(application);
		close(display, cameraList);

		// Multiview from the camera list menu
		shadowOf(cameraList).clickMenuItem(CameraList.MULTIVIEW);
		Multiview multiview = open(cameraList, Multiview.class);
		idle(3000);
		show(multiview);
		close(multiview, cameraList);
		close(cameraList, deviceList);

		// The IP camera
		click(deviceList, 4);
		Display live = open(deviceList, Display.class);
		until(() -> image(application) != null);
		show(live);
		showImage(application);
		close(live, deviceList);

		// The server reached through the tunnel service, in Multiview, the last choice made
		click(deviceList, 2);
		Multiview tunnel = open(deviceList, Multiview.class);
		idle(3000);
		show(tunnel);
		close(tunnel, deviceList);

		// The notifications
		deviceList.findViewById(fr.norroto.library.R.id.device_list_notification_button).performClick();
		NotificationList notificationList = open(deviceList, NotificationList.class);
		idle(1000);
		show(notificationList);
		click(notificationList, 1);
		NotificationDisplay notificationDisplay = open(notificationList, NotificationDisplay.class);
		idle(1000);
		show(notificationDisplay);
		close(notificationDisplay, notificationList);
		close(notificationList, deviceList);

		// Settings
		shadowOf(deviceList).clickMenuItem(DeviceList.SETTINGS);
		show(open(deviceList, Settings.class));
	}

	private static void idle(long ms)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	// Runs the main looper while the device threads work, at most 10 s
	private static void until(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
		{
			idle(10);
			Thread.sleep(5);
		}
	}

	// Closes a screen and hands its result to the one that opened it
	private void close(Activity activity, Activity from)
	{
		activity.finish();
		ActivityController<?> controller = m_Controllers.remove(activity);
		controller.pause();
		shadowOf(from).receiveResult(controller.getIntent(), Activity.RESULT_OK, null);
		m_Controllers.get(from).resume();
		controller.stop().destroy();
	}

	// The activity that the given one starts next, once it has started it
	private <T extends Activity> T open(Activity from, Class<T> activityClass) throws InterruptedException
	{
		Intent[] intent = new Intent[1];
		until(() -> (intent[0] = shadowOf(from).peekNextStartedActivity()) != null);
		shadowOf(from).getNextStartedActivity();
		m_Controllers.get(from).pause();
		if (intent[0] == null || !intent[0].getComponent().getClassName().equals(activityClass.getName()))
		{
			show(from);
			throw new AssertionError(from.getClass().getSimpleName() + " opened " + intent[0] + " instead of " + activityClass.getSimpleName());
		}
		ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent[0]).setup();
		m_Controllers.put(controller.get(), controller);
		return controller.get();
	}

	private static void click(Activity activity, int position)
	{
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		System.out.println("> tap " + rows(activity).get(position));
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
	}

	// The image of the camera shown, once one has come
	private static Bitmap image(Application application)
	{
		return application.getM_p_Camera() == null ? null : application.getM_p_Camera().getM_ImageBitmap();
	}

	private static void showImage(Application application)
	{
		Bitmap image = image(application);
		System.out.println("  image " + image.getWidth() + "x" + image.getHeight() + " of " + application.getM_p_Camera().getM_Name() + ", counter " + application.getM_p_Camera().getM_DateDescription());
	}

	// One line per list row: the texts of its views
	private static List<String> rows(Activity activity)
	{
		List<String> rows = new ArrayList<>();
		View list = activity.findViewById(android.R.id.list);
		if (list instanceof ListView)
		{
			ListView listView = (ListView) list;
			for (int i = 0; i < listView.getAdapter().getCount(); i++)
				rows.add(String.join(": ", texts(listView.getAdapter().getView(i, null, listView))));
		}
		return rows;
	}

	private static List<String> texts(View view)
	{
		List<String> texts = new ArrayList<>();
		if (view.getVisibility() != View.VISIBLE)
			return texts;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		else if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable)
		{
			BitmapDrawable drawable = (BitmapDrawable) ((ImageView) view).getDrawable();
			texts.add("[image " + drawable.getBitmap().getWidth() + "x" + drawable.getBitmap().getHeight() + "]");
		}
		else if (view instanceof ViewPager && ((ViewPager) view).getAdapter() != null)
			texts.add("[" + ((ViewPager) view).getAdapter().getCount() + " media pages]");
		if (view instanceof ViewGroup && !(view instanceof ListView))
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}

	// Prints the screen: title, texts and images outside the list, list rows, open dialog
	private static void show(Activity activity)
	{
		System.out.println("== " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
		for (String text : texts(activity.getWindow().getDecorView()))
			System.out.println("  " + text);
		for (String row : rows(activity))
			System.out.println("  row: " + row);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == activity)
			System.out.println("  dialog: " + String.join(" / ", texts(dialog.getWindow().getDecorView())));
	}
}
