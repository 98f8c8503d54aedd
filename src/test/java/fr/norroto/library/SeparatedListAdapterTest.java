/*
 * Checks SeparatedListAdapter's position arithmetic, where each section adds a disabled header row
 * ahead of its items. It also checks that the position constants in Settings and DeviceList match
 * this layout.
 */
package fr.norroto.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SeparatedListAdapterTest {

	private static ArrayAdapter<String> rows(String... items) {
		return new ArrayAdapter<String>(RuntimeEnvironment.getApplication(), android.R.layout.simple_list_item_1, items);
	}

	@Test
	public void positionsCountHeadersAndLandOnSettingsAdvancedRows() {
		// Settings: 1 quality row, 1 zoom row, 5 advanced rows
		SeparatedListAdapter adapter = new SeparatedListAdapter(RuntimeEnvironment.getApplication());
		adapter.addSection("quality", rows("q"));
		adapter.addSection("zoom", rows("z"));
		adapter.addSection("advanced", rows("disconnection", "account", "about", "web", "privacy"));

		// Three headers plus seven items: the headers sit at 0, 2 and 4, so the advanced rows take
		// positions 5 to 9.
		assertEquals(10, adapter.getCount());
		assertFalse(adapter.isEnabled(0));
		assertFalse(adapter.isEnabled(2));
		assertFalse(adapter.isEnabled(4));
		assertTrue(adapter.isEnabled(5));
		// The item id is the absolute position.
		assertEquals(5L, adapter.getItemId(5));

		assertEquals("disconnection", adapter.getItem(Settings.ADVANCED_DECONNECTION_ITEM_POS));
		assertEquals("account", adapter.getItem(Settings.ADVANCED_ACCOUNT_ITEM_POS));
		assertEquals("web", adapter.getItem(Settings.ADVANCED_WEB_ITEM_POS));
		assertEquals("privacy", adapter.getItem(Settings.ADVANCED_PRIVACY_POLICIES_ITEM_POS));

		assertEquals(0, adapter.getItemSectionId(1));
		assertEquals(0, adapter.getRelativeItemId(1));
		// Position 9 is the fifth advanced row, so it is section 2 at relative index 4.
		assertEquals(2, adapter.getItemSectionId(9));
		assertEquals(4, adapter.getRelativeItemId(9));
		assertEquals(-1, adapter.getRelativeItemId(4));
	}

	@Test
	public void emptySectionKeepsItsHeader() {
		// DeviceList with no server and one camera
		SeparatedListAdapter adapter = new SeparatedListAdapter(RuntimeEnvironment.getApplication());
		adapter.addSection("servers", rows());
		adapter.addSection("cameras", rows("cam"));

		// The empty section still takes a header row: header at 0, header at 1, the camera at 2.
		assertEquals(3, adapter.getCount());
		assertEquals(DeviceList.CAMERA_LIVE_SECTION, adapter.getItemSectionId(2));
		assertEquals(0, adapter.getRelativeItemId(2));
	}
}
