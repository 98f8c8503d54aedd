/*
 * Checks how MergeNotificationAdapter flattens header and row adapters into one list of positions.
 * group() adds a ListTitleAdapter header for a Server and then that server's NotificationAdapter,
 * so a header is always followed by its rows. titles() walks every position and writes out the
 * server or notification title, so each assertion reads as the list on screen.
 */
package fr.norroto.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MergeNotificationAdapterTest
{
	private final MergeNotificationAdapter m_Merge = new MergeNotificationAdapter();

	// A header and its rows, added to the merged list
	private NotificationAdapter group(long id, String... titles)
	{
		ArrayList<Notification> list = new ArrayList<Notification>();
		for (String title : titles)
			list.add(new Notification(list.size(), id, null, title, null, null, null, "{}", null, null));
		NotificationAdapter rows = new NotificationAdapter(RuntimeEnvironment.getApplication(), 0, list);
		m_Merge.addAdapter(new ListTitleAdapter(RuntimeEnvironment.getApplication(), new Server(id, "P" + id, "S" + id), rows));
		m_Merge.addAdapter(rows);
		return rows;
	}

	private String titles()
	{
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < m_Merge.getCount(); i++)
		{
			Object item = m_Merge.getItem(i);
			builder.append(item instanceof Server ? ((Server) item).getTitle() : ((Notification) item).getTitle()).append(' ');
		}
		return builder.toString().trim();
	}

	@Test
	public void positionsSkipCollapsedGroups()
	{
		group(1, "a", "b");
		NotificationAdapter second = group(2, "c");
		assertEquals("S1 a b S2 c", titles());
		assertTrue(m_Merge.getAdapter(3) instanceof ListTitleAdapter);
		assertSame(second, m_Merge.getAdapter(4));
		assertEquals(0, m_Merge.getItemId(4));
		// Position 5 is past the end and gives null rather than an exception.
		assertEquals(null, m_Merge.getItem(5));

		second.collapseExpand();
		// Collapsing hides c but keeps the S2 header.
		assertEquals("S1 a b S2", titles());
		m_Merge.setNoItemsText("none");
		// The no-items text adds no row while headers remain, so the count stays at 4.
		assertEquals(4, m_Merge.getCount());
	}

	@Test
	public void moveKeepsRowsUnderTheirHeader()
	{
		group(1, "a");
		group(2, "b", "c");
		group(3, "d");
		// Moving the first group up and the last one (S3, at position 5) down changes nothing.
		m_Merge.moveUpAdapter(m_Merge.getAdapter(0));
		m_Merge.moveDownAdapter(m_Merge.getAdapter(5));
		assertEquals("S1 a S2 b c S3 d", titles());

		m_Merge.moveDownAdapter(m_Merge.getAdapter(0));
		// A header moves together with its rows, so S1 and a drop below S2's two rows.
		assertEquals("S2 b c S1 a S3 d", titles());
		m_Merge.moveUpAdapter(m_Merge.getAdapter(5));
		assertEquals("S2 b c S3 d S1 a", titles());
		m_Merge.moveUpAdapter(m_Merge.getAdapter(3));
		assertEquals("S3 d S2 b c S1 a", titles());
	}

	@Test
	public void deleteRemovesOneRowOrAWholeGroup()
	{
		group(1, "a", "b");
		group(2, "c");
		assertTrue(m_Merge.deleteItem(2));
		assertEquals("S1 a S2 c", titles());
		// Position 0 is a header: the call returns true but removes nothing.
		assertTrue(m_Merge.deleteItem(0));
		assertEquals("S1 a S2 c", titles());
		assertFalse(m_Merge.deleteItem(9));

		ListTitleAdapter header = (ListTitleAdapter) m_Merge.getAdapter(0);
		// Removing the rows and then the header drops the whole group.
		m_Merge.removeAdapter(header.getParentAdapter());
		m_Merge.removeAdapter(header);
		assertEquals("S2 c", titles());
	}
}
