/*
 * Draws one dot per page in a horizontal row centred in the view, with the current page white and
 * the others grey; each setter triggers a redraw. The dot radius is a quarter of the view height,
 * and the dot centres are three radii apart.
 */
package fr.norroto.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Row of page marks, one per page, centred; the current page (0..n-1) is drawn filled and white,
 * the others grey.
 */
public class PageControlView extends View
{
	private int m_NumberOfPages;
	private int m_CurrentPage;
	private final Paint m_Paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PageControlView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setM_NumberOfPages(int numberOfPages)
	{
		m_NumberOfPages = numberOfPages;
		invalidate();
	}

	public void setM_CurrentPage(int currentPage)
	{
		m_CurrentPage = currentPage;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		float radius = getHeight() / 4f;
		float step = radius * 3;
		// With height 40 and 3 pages, the radius is 10 and the step is 30, so a width of 200 gives
		// x = (200 - 60) / 2 = 70 and dots at 70, 100 and 130. A current page outside 0..n-1
		// leaves every dot grey.
		float x = (getWidth() - step * (m_NumberOfPages - 1)) / 2;

		for (int i = 0; i < m_NumberOfPages; i++)
		{
			m_Paint.setColor(i == m_CurrentPage ? Color.WHITE : Color.GRAY);
			canvas.drawCircle(x + i * step, getHeight() / 2f, radius, m_Paint);
		}
	}
}
