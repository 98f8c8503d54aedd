/*
 * Joins several adapters into one list, each section preceded by a header row. Every lookup walks
 * the sections in add order and subtracts each section's row count plus one for its header until
 * the position falls inside a section. Sizes are read afresh on each call, so a section adapter
 * may grow or shrink between calls. View types are numbered so that headers and the types of each
 * section never collide, letting the list recycle rows safely.
 */
package fr.norroto.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * One list made of sections, each a disabled header row with its title followed by the rows of
 * its adapter. Positions count every row, headers included: with sections of 1, 1 and 5 rows,
 * position 5 is row 0 of the third section. getItemId gives the position itself.
 */
public class SeparatedListAdapter extends BaseAdapter
{
	// View type of the header rows; the sections' own types follow it
	private static final int TYPE_SECTION_HEADER = 0;

	private final LayoutInflater m_Inflater;
	private final ArrayList<String> m_Titles = new ArrayList<String>();
	private final ArrayList<Adapter> m_Sections = new ArrayList<Adapter>();

	public SeparatedListAdapter(Context context)
	{
		m_Inflater = LayoutInflater.from(context);
	}

	public void addSection(String title, Adapter adapter)
	{
		m_Titles.add(title);
		m_Sections.add(adapter);
	}

	/**
	 * Index of the section, in add order, that holds the row at this position (its header
	 * included); -1 past the end.
	 */
	public int getItemSectionId(int id)
	{
		for (int section = 0; section < m_Sections.size(); section++)
		{
			// With sections of 1, 1 and 5 rows and id 5, sizes 2 and 2 are subtracted, leaving 1,
			// which is below 6, so the result is section 2.
			int size = m_Sections.get(section).getCount() + 1;
			if (id < size)
				return section;
			id -= size;
		}
		return -1;
	}

	/**
	 * Row within its section's adapter of the row at this position: 0 is the first row after the
	 * header, -1 the header itself or past the end.
	 */
	public int getRelativeItemId(int id)
	{
		for (Adapter adapter : m_Sections)
		{
			int size = adapter.getCount() + 1;
			// Within a section, a remaining id of 0 is the header, which maps to -1, and a
			// remaining id of 1 is row 0.
			if (id < size)
				return id - 1;
			id -= size;
		}
		return -1;
	}

	@Override
	public int getCount()
	{
		int count = 0;
		for (Adapter adapter : m_Sections)
			count += adapter.getCount() + 1;
		return count;
	}

	@Override
	public Object getItem(int position)
	{
		int section = getItemSectionId(position);
		int relative = getRelativeItemId(position);
		// A position past the end gives null, and a header position gives the title String rather
		// than an item of the section.
		if (section < 0)
			return null;
		if (relative < 0)
			return m_Titles.get(section);
		return m_Sections.get(section).getItem(relative);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public int getViewTypeCount()
	{
		// The 1 is the single type shared by all headers.
		int count = 1;
		for (Adapter adapter : m_Sections)
			count += adapter.getViewTypeCount();
		return count;
	}

	@Override
	public int getItemViewType(int position)
	{
		// Each section's types are shifted by the header type and the types of the sections
		// before it, so a recycled row always comes from the same section.
		int type = TYPE_SECTION_HEADER + 1;
		for (Adapter adapter : m_Sections)
		{
			int size = adapter.getCount() + 1;
			if (position == 0)
				return TYPE_SECTION_HEADER;
			if (position < size)
			{
				int sectionType = adapter.getItemViewType(position - 1);
				// A negative type, such as Adapter.IGNORE_ITEM_VIEW_TYPE, is passed through
				// unshifted so the list still skips recycling that row. Example: with a first
				// section of one type, the second section's types 0 and 1 become 2 and 3.
				return (sectionType < 0) ? sectionType : type + sectionType;
			}
			position -= size;
			type += adapter.getViewTypeCount();
		}
		return -1;
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return false;
	}

	@Override
	public boolean isEnabled(int position)
	{
		// Headers have type 0 and cannot be clicked; a position past the end returns -1 and so
		// counts as enabled.
		return getItemViewType(position) != TYPE_SECTION_HEADER;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		int section = getItemSectionId(position);
		int relative = getRelativeItemId(position);

		// Headers have their own view type, so any convertView passed here was itself a header and
		// only its title needs setting.
		if (relative < 0)
		{
			View view = convertView;
			if (view == null)
				view = m_Inflater.inflate(R.layout.separated_list_header, parent, false);
			((TextView) view.findViewById(R.id.separated_list_header_title)).setText(m_Titles.get(section));
			return view;
		}

		// The section adapter builds its own row, receiving a recycled view of its matching
		// shifted type.
		return m_Sections.get(section).getView(relative, convertView, parent);
	}
}
