/*
 * Lays thumbnail frames out as a grid of rows inside a vertical or horizontal LinearLayout, and
 * gathers the six frames by id once the layout has been inflated. Callers read the frames through
 * the list getter and the grid shape through the row and column counters; all of them need
 * onFinishInflate to have run first.
 */
package fr.norroto.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class ThumbnailPage extends LinearLayout {
	public static int NB_THUMBNAILS_PER_PAGE = 6;
	private List<FrameLayout> m_ThumbnailArray;

	public ThumbnailPage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ThumbnailPage(Context context) {
		super(context);
	}

	public List<FrameLayout> getM_ThumbnailArray() {
		return m_ThumbnailArray;
	}

	@Override
	protected void onFinishInflate() {
		// Get all thumbnails
		m_ThumbnailArray = new ArrayList<FrameLayout>();
		// Index i holds thumbnail_i; an id missing from the layout adds a null entry.
		m_ThumbnailArray.add((FrameLayout) findViewById(R.id.thumbnail_0));
		m_ThumbnailArray.add((FrameLayout) findViewById(R.id.thumbnail_1));
		m_ThumbnailArray.add((FrameLayout) findViewById(R.id.thumbnail_2));
		m_ThumbnailArray.add((FrameLayout) findViewById(R.id.thumbnail_3));
		m_ThumbnailArray.add((FrameLayout) findViewById(R.id.thumbnail_4));
		m_ThumbnailArray.add((FrameLayout) findViewById(R.id.thumbnail_5));

		super.onFinishInflate();
	}

	public int getThumbnailCount() {
		return m_ThumbnailArray.size();
	}

	public int getThumbnailCountPerRow() {
		// Reads only the first child row, so every row is taken to hold as many thumbnails as it
		// does.
		return ((ViewGroup) getChildAt(0)).getChildCount();
	}

	public int getThumbnailCountPerColumn() {
		return getChildCount();
	}

}
