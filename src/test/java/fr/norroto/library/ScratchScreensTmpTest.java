package fr.norroto.library;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.*;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import standin.WebServices;

@RunWith(RobolectricTestRunner.class)
public class ScratchScreensTmpTest {

	@Test
	public void editingAndProducts() throws Exception {
		Application app = (Application) RuntimeEnvironment.getApplication();
		DatabaseAdapter db = app.getM_DbModel();
		assertEquals(50, db.readIntSetting("quality"));
		assertEquals("", db.readStringSetting("service_host"));
		assertTrue(db.notificationIsEmpty());

		Intent i = new Intent(app, Editing.class);
		i.putExtra(DeviceList.ACTION, DeviceList.ADD_CAMERA);
		Editing e = Robolectric.buildActivity(Editing.class, i).setup().get();
		((EditText) e.findViewById(R.id.editing_name)).setText("cam");
		((Spinner) e.findViewById(R.id.editing_manufacturer)).setSelection(2);
		((CheckBox) e.findViewById(R.id.editing_ptz)).setChecked(true);
		e.findViewById(R.id.editing_save).performClick();
		ShadowActivity sa = Shadows.shadowOf(e);
		assertEquals(Activity.RESULT_FIRST_USER, sa.getResultCode());
		Intent r = sa.getResultIntent();
		System.out.println("CAM " + r.getExtras());
		assertEquals("AXIS", r.getStringExtra("manufacturer"));
		assertEquals("MJPEG", r.getStringExtra("type"));
		assertEquals(1, r.getIntExtra("ptz", 0));

		WebServices ws = new WebServices(0);
		ws.start();
		try {
			ws.setAccount("u", "p");
			ws.putProduct("AB-1", "Home", 200);
			ws.putProduct("CD-2", "Shop", 200);
			db.updateStringSetting("service_host", "http://127.0.0.1:" + ws.getPort());
			i = new Intent(app, Editing.class);
			i.putExtra(DeviceList.ACTION, DeviceList.EDIT_DEVICE);
			i.putExtra(DeviceList.SECTION, 0);
			i.putExtra("_id", 7);
			i.putExtra("connect", 1);
			i.putExtra("login", "u");
			i.putExtra("password", "p");
			e = Robolectric.buildActivity(Editing.class, i).setup().get();
			e.findViewById(R.id.editing_product_code_button).performClick();
			Intent next = null;
			for (int k = 0; k < 100 && next == null; k++) {
				Thread.sleep(50);
				ShadowLooper.idleMainLooper();
				next = Shadows.shadowOf(e).getNextStartedActivity();
			}
			assertNotNull(next);
			System.out.println("NEXT " + next.getExtras());
			ConnectList cl = Robolectric.buildActivity(ConnectList.class, next).setup().get();
			ListView lv = cl.getListView();
			assertEquals(2, lv.getAdapter().getCount());
			Intent res = new Intent();
			res.putExtra(ConnectList.PRODUCT_CODE, "CD-2");
			res.putExtra(ConnectList.NAME, "Shop");
			Shadows.shadowOf(e).receiveResult(next, Activity.RESULT_OK, res);
			assertEquals("CD-2", ((EditText) e.findViewById(R.id.editing_product_code)).getText().toString());
			assertEquals("Shop", ((EditText) e.findViewById(R.id.editing_name)).getText().toString());
			e.findViewById(R.id.editing_save).performClick();
			r = Shadows.shadowOf(e).getResultIntent();
			System.out.println("SRV " + r.getExtras());
			assertEquals(7, r.getIntExtra("_id", 0));
			assertEquals(1, r.getIntExtra("connect", 0));
		} finally {
			ws.stop();
		}
	}

	@Test
	public void pickerAndNotifications() throws Exception {
		Application app = (Application) RuntimeEnvironment.getApplication();
		Intent i = new Intent(app, DateTimePicker.class);
		i.putExtra("date", 1700000000000L);
		DateTimePicker p = Robolectric.buildActivity(DateTimePicker.class, i).setup().get();
		p.findViewById(R.id.date_time_picker_ok).performClick();
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(p).getResultCode());
		assertEquals(1700000000000L / 60000 * 60000, Shadows.shadowOf(p).getResultIntent().getLongExtra("date", 0));

		SQLiteDatabase sdb = SQLiteDatabase.openDatabase(app.getDatabasePath("library.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		for (int s = 1; s <= 2; s++) {
			ContentValues v = new ContentValues();
			v.put("product_code", "P" + s); v.put("name", "Srv" + s); v.put("rank", s);
			long id = sdb.insert("server", null, v);
			for (int n = 0; n < 2; n++) {
				v = new ContentValues();
				v.put("id_server", id); v.put("title", "T" + s + n); v.put("date", "2026-01-0" + (n + 1));
				v.put("manifest", "{\"thumbnail\":\"http://127.0.0.1:1/P" + s + "/t.jpg\",\"medias\":[{\"url\":\"http://127.0.0.1:1/P" + s + "/m.jpg\"}]}");
				v.put("body", "B"); sdb.insert("notification", null, v);
			}
		}
		assertFalse(app.getM_DbModel().notificationIsEmpty());
		NotificationList nl = Robolectric.buildActivity(NotificationList.class).setup().get();
		ListView lv = nl.getListView();
		System.out.println("COUNT " + lv.getAdapter().getCount());
		assertEquals(1 + 2 + 1, lv.getAdapter().getCount());
		Shadows.shadowOf(lv).performItemClick(1);
		Intent next = Shadows.shadowOf(nl).getNextStartedActivity();
		NotificationDisplay d = Robolectric.buildActivity(NotificationDisplay.class, next).setup().get();
		assertEquals(1, ((ViewPager) d.findViewById(R.id.notification_display_pager)).getAdapter().getCount());
		System.out.println("TITLE " + ((TextView) d.findViewById(R.id.notification_display_title)).getText());
	}

	@Test
	public void settingsAndDeviceList() {
		Settings s = Robolectric.buildActivity(Settings.class).setup().get();
		assertEquals(10, s.getListView().getAdapter().getCount());
		DeviceList dl = Robolectric.buildActivity(DeviceList.class).setup().get();
		assertEquals(2, dl.getListView().getAdapter().getCount());
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Advert.class);
		i.putExtra("delay", 100);
		i.putExtra("web_link", "www.x.example");
		Advert a = Robolectric.buildActivity(Advert.class, i).setup().get();
		a.findViewById(R.id.advert_image).performClick();
		System.out.println("ADV " + Shadows.shadowOf(a).getNextStartedActivity());
		ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
		System.out.println("ADV2 " + Shadows.shadowOf(a).getNextStartedActivity() + " " + a.isFinishing());
	}
}
