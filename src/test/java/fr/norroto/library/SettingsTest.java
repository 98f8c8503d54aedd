/*
 * Opens Settings from the DeviceList menu and walks its rows in the layout SeparatedListAdapter
 * gives them: the quality slider at 1, the zoom slider at 3, then the advanced rows at the
 * Settings position constants. Slider moves and the checkbox click must be written to settings at
 * once, and the next connection must use them. Rebinding and recycled rows must show the stored
 * box state. The account row must depend on whether the com.google.android.gms package is
 * installed, and the link rows must start view intents.
 */
package fr.norroto.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	@Test
	public void slidersBoxAccountLinksAndAbout()
	{
		DeviceList deviceList = Robolectric.buildActivity(DeviceList.class).setup().get();
		shadowOf(deviceList).clickMenuItem(DeviceList.SETTINGS);
		Intent open = shadowOf(deviceList).getNextStartedActivity();
		Settings settings = Robolectric.buildActivity(Settings.class, open).setup().get();
		ListView list = settings.getListView();
		Application application = (Application) settings.getApplication();
		DatabaseAdapter db = application.getM_DbModel();

		// Sliders at their stored values; a move is stored and the next connection uses it
		SeekBar quality = (SeekBar) Ui.row(list, 1).findViewById(R.id.list_slider_seekbar);
		SeekBar zoom = (SeekBar) Ui.row(list, 3).findViewById(R.id.list_slider_seekbar);
		// Both sliders start at 50 with nothing stored beforehand.
		assertEquals(50, quality.getProgress());
		assertEquals(50, zoom.getProgress());
		quality.setProgress(80);
		zoom.setProgress(0);
		assertEquals(80, db.readIntSetting("quality"));
		// A zoom slider moved to 0 stores 1 rather than 0.
		assertEquals(1, db.readIntSetting("zoom_sensitivity"));
		// The connection takes the values just stored, as the box's image quality and zoom
		// sensitivity show; it is dropped right after.
		application.connectEbooServer("127.0.0.1", "1", "", "", "demo", "demo");
		assertEquals(80, application.getM_p_EbooBox().getM_ImageQuality());
		assertEquals(1, application.getM_p_EbooBox().getM_ZoomSensitivity());
		application.disconnectG7();

		// Auto-disconnection box
		assertTrue(((CheckBox) Ui.row(list, Settings.ADVANCED_DECONNECTION_ITEM_POS).findViewById(R.id.list_checkbox_check)).isChecked());
		Ui.click(list, Settings.ADVANCED_DECONNECTION_ITEM_POS);
		// The box was checked, so the click stores 0 and unchecks it.
		assertEquals(0, db.readIntSetting("disconnection"));
		assertFalse(((CheckBox) Ui.row(list, Settings.ADVANCED_DECONNECTION_ITEM_POS).findViewById(R.id.list_checkbox_check)).isChecked());
		// Rebound, the box keeps the saved value; a recycled row whose box was hidden shows it again
		((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
		assertFalse(((CheckBox) Ui.row(list, Settings.ADVANCED_DECONNECTION_ITEM_POS).findViewById(R.id.list_checkbox_check)).isChecked());
		View hidden = list.getAdapter().getView(Settings.ADVANCED_ACCOUNT_ITEM_POS, null, list);
		// The account row's view, whose box is hidden, is handed in as the view to reuse; binding
		// the disconnection row on it must make the box visible again.
		View recycled = list.getAdapter().getView(Settings.ADVANCED_DECONNECTION_ITEM_POS, hidden, list);
		assertEquals(View.VISIBLE, recycled.findViewById(R.id.list_checkbox_check).getVisibility());

		// Account: a dialog without Play services, NotificationAccount with them
		Ui.click(list, Settings.ADVANCED_ACCOUNT_ITEM_POS);
		assertEquals(settings.getString(R.string.settings_alert_dialog_title_feature_not_available),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(settings.getPackageManager()).installPackage(gms);
		Ui.click(list, Settings.ADVANCED_ACCOUNT_ITEM_POS);
		assertEquals(NotificationAccount.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

		// Links and about
		Ui.click(list, Settings.ADVANCED_WEB_ITEM_POS);
		Intent web = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.example.com", web.getDataString());
		Ui.click(list, Settings.ADVANCED_PRIVACY_POLICIES_ITEM_POS);
		assertEquals("http://www.example.com/privacy", shadowOf(settings).getNextStartedActivity().getDataString());
		// Row 7 is the about row, the third advanced item; its caption must hold the version text.
		String about = ((TextView) Ui.row(list, 7).findViewById(R.id.list_checkbox_caption)).getText().toString();
		assertTrue(about, about.contains("version 1.0.0"));
	}
}
