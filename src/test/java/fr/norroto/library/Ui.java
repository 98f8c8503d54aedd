/*
 * Drives list screens in Robolectric tests as a user would. row() forces a fixed 480x4000 measure
 * and layout so the list's child views exist, click() sends an item click with the adapter's id
 * for that position, and contextItem() long-presses a row and taps the menu entry whose text
 * equals the title.
 */
package fr.norroto.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.shadows.ShadowDialog;

/**
 * A user's taps on list rows and context menus, for the screen tests.
 */
final class Ui
{
	private Ui()
	{
	}

	// The row's view, laid out as the list shows it
	static View row(ListView list, int position)
	{
		// An unlaid list has no children, so this must run before any child lookup; the tall
		// height lays out many rows at once, and a row outside the visible range gives getChildAt
		// null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static void click(ListView list, int position)
	{
		ListAdapter adapter = list.getAdapter();
		list.performItemClick(row(list, position), position, adapter.getItemId(position));
	}

	// Long press on the row, then the context menu entry with that title
	static void contextItem(ListView list, int position, String title)
	{
		list.showContextMenuForChild(row(list, position));
		// The context menu shows as the latest dialog, an AlertDialog whose list adapter holds the
		// entries; no matching title raises AssertionError so the test fails there.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = dialog.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			if (items.getItem(i).toString().equals(title))
			{
				shadowOf(dialog).clickOnItem(i);
				return;
			}
		throw new AssertionError("No context menu entry " + title);
	}
}
