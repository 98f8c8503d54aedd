/*
 * Robolectric scenario for picking a product code. The Editing screen for a new server checks the
 * login against a local WebServices reached through service_host, then opens ConnectList.
 * ConnectList's menu sorts the products, and the picked product fills Editing's fields and its
 * saved result.
 */
package fr.norroto.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.WebServices;

@RunWith(RobolectricTestRunner.class)
public class ConnectListTest
{
	private WebServices m_Services;

	@Before
	public void setUp() throws Exception
	{
		// Created with port 0; service_host is then set from getPort(), so the requests of Editing
		// and ConnectList reach this server.
		m_Services = new WebServices(0);
		// Products are added out of order, with names that sort differently from their codes, so
		// every sort order gives a distinct sequence of codes.
		m_Services.putProduct("B-2", "Alpha", 200);
		m_Services.putProduct("A-1", "Zulu", 200);
		m_Services.putProduct("C-3", "Mike", 200);
		m_Services.start();
		((Application) RuntimeEnvironment.getApplication()).getM_DbModel().updateStringSetting("service_host", "http://127.0.0.1:" + m_Services.getPort());
	}

	@After
	public void tearDown()
	{
		m_Services.stop();
	}

	private static String[] codes(ListView list)
	{
		String[] codes = new String[list.getAdapter().getCount()];
		for (int i = 0; i < codes.length; i++)
			codes[i] = ((TextView) Ui.row(list, i).findViewById(R.id.text1)).getText().toString();
		return codes;
	}

	@Test
	public void picksProductCodeSortedByCodeOrName()
	{
		Intent add = new Intent().putExtra(DeviceList.ACTION, DeviceList.ADD_SERVER);
		Editing editing = Robolectric.buildActivity(Editing.class, add).setup().get();
		((CheckBox) editing.findViewById(R.id.editing_connect)).setChecked(true);
		((EditText) editing.findViewById(R.id.editing_login)).setText("demo");
		((EditText) editing.findViewById(R.id.editing_password)).setText("wrong");
		// With the wrong password, the button ends on an "Access denied" alert; the same click
		// with "demo" starts ConnectList instead.
		editing.findViewById(R.id.editing_product_code_button).performClick();
		assertTrue(Wait.until(() -> ShadowDialog.getLatestDialog() != null, 5000));
		assertEquals("Access denied", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());

		((EditText) editing.findViewById(R.id.editing_password)).setText("demo");
		editing.findViewById(R.id.editing_product_code_button).performClick();
		assertTrue(Wait.until(() -> shadowOf(editing).peekNextStartedActivity() != null, 5000));
		Intent pick = shadowOf(editing).getNextStartedActivity();

		ConnectList connectList = Robolectric.buildActivity(ConnectList.class, pick).setup().get();
		ListView list = connectList.getListView();
		// ConnectList opens sorted by code, ascending. Clicking the current key again reverses the
		// order, and a new key starts ascending. By name ascending (Alpha, Mike, Zulu) the codes
		// are B-2, C-3, A-1, and a second click reverses that.
		assertArrayEquals(new String[] { "A-1", "B-2", "C-3" }, codes(list));
		shadowOf(connectList).clickMenuItem(ConnectList.SORT_PRODUCT_CODE);
		assertArrayEquals(new String[] { "C-3", "B-2", "A-1" }, codes(list));
		shadowOf(connectList).clickMenuItem(ConnectList.SORT_NAME);
		assertArrayEquals(new String[] { "B-2", "C-3", "A-1" }, codes(list));
		shadowOf(connectList).clickMenuItem(ConnectList.SORT_NAME);
		assertArrayEquals(new String[] { "A-1", "C-3", "B-2" }, codes(list));

		// Position 1 of the name-descending list is C-3, Mike. ConnectList's result is passed to
		// Editing with receiveResult.
		Ui.click(list, 1);
		connectList.finish();
		shadowOf(editing).receiveResult(pick, shadowOf(connectList).getResultCode(), shadowOf(connectList).getResultIntent());
		assertEquals("C-3", ((EditText) editing.findViewById(R.id.editing_product_code)).getText().toString());
		assertEquals("Mike", ((EditText) editing.findViewById(R.id.editing_name)).getText().toString());

		// Saving must put connect 1 and the picked code into Editing's result intent.
		editing.findViewById(R.id.editing_save).performClick();
		Intent saved = shadowOf(editing).getResultIntent();
		assertNotNull(saved);
		assertEquals(1, saved.getIntExtra("connect", 0));
		assertEquals("C-3", saved.getStringExtra("product_code_connect"));
	}
}
