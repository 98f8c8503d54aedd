package fr.norroto.library.G7;

import android.graphics.Point;

public abstract class G7SingleView extends G7Display
{
	/**
	 * L'état courant de la vue
	 * */
	protected G7 m_G7;
	/**
	 * Donne si le slide est actif
	 * */
	protected boolean m_f_Slide;
	/**
	   * Le premier point du rectangle qui délimite le PTZ
	   * */
	protected Point m_Pt1;
	/**
	 * Le second point du rectangle qui délimite le PTZ
	 * */
	protected Point m_Pt2;
	/**
	 * La largeur courante de l'Image
	 * */
	protected int m_ViewWidth;
	/**
	 * La hauteur courante de l'Image
	 * */
	protected int m_ViewHeight;
	/**
	 * La requêtre du zoom
	 * */
	protected float m_Zoom;
	/**
	 * Donne si le zoom est actif
	 */
	protected boolean m_f_Zoom;
	/**
	 * pour activer le snapshot
	 */
	protected boolean m_f_Snapshot;
	
	/**
	 * Subclasses supply the work for the slide and zoom steps. Each returns Object, so what a step
	 * yields is left to the subclass.
	 */
	protected abstract Object slide();

	protected abstract Object rPTZSlide();

	protected abstract Object qPTZSlide();

	protected abstract Object zoom();

	protected abstract Object qPTZZoom();

	protected abstract Object rPTZZoom();

	
	/**
	 * Va donner les sous états dans lesquels les différentes boutons du menu rentre
	 * */
	protected enum G7 {
		/**
		 * Constant order fixes ordinal() and values() positions, so reordering changes any code
		 * that relies on them.
		 */
		IDLE,
		INIT,
		SWAP_MODE,
		FLAGS_TEST,
		DISPLAY,
		Q_GET_IMAGE,
		R_GET_IMAGE,
		ROTATION,
		SLIDE,
		Q_PTZ_SLIDE,
		R_PTZ_SLIDE,
		ZOOM,
		Q_PTZ_ZOOM,
		R_PTZ_ZOOM,
		Q_PTZ_CENTER_ZOOM,
		R_PTZ_CENTER_ZOOM,
		DATE,
		PLAY,
		PREVIOUS_IMAGE,
		NEXT_IMAGE,
		PREVIOUS_EVENT,
		NEXT_EVENT,
		Q_SNAPSHOT,
		R_SNAPSHOT,
		SNAPSHOT,
		Q_SET_EVENT_MATRICE,
		R_SET_EVENT_MATRICE
	};

	public boolean isM_f_Slide()
	{
		return m_f_Slide;
	}

	public void setM_f_Slide(boolean m_f_Slide)
	{
		this.m_f_Slide = m_f_Slide;
	}

	/**
	 * Returns the stored Point itself, not a copy. Changing its x or y changes the corner held by
	 * this view.
	 */
	public Point getM_Pt1()
	{
		return m_Pt1;
	}

	/**
	 * Keeps the caller's instance. Null is accepted and later returned as is.
	 */
	public void setM_Pt1(Point m_Pt1)
	{
		this.m_Pt1 = m_Pt1;
	}

	public Point getM_Pt2()
	{
		return m_Pt2;
	}

	public void setM_Pt2(Point m_Pt2)
	{
		this.m_Pt2 = m_Pt2;
	}

	public int getM_ViewWidth()
	{
		return m_ViewWidth;
	}

	public void setM_ViewWidth(int m_ViewWidth)
	{
		this.m_ViewWidth = m_ViewWidth;
	}

	public int getM_ViewHeight()
	{
		return m_ViewHeight;
	}

	public void setM_ViewHeight(int m_ViewHeight)
	{
		this.m_ViewHeight = m_ViewHeight;
	}

	public float getM_Zoom()
	{
		return m_Zoom;
	}

	/**
	 * Any float is stored. Zero or negative values are not rejected here.
	 */
	public void setM_Zoom(float m_Zoom)
	{
		this.m_Zoom = m_Zoom;
	}

	public boolean isM_f_Zoom()
	{
		return m_f_Zoom;
	}

	public void setM_f_Zoom(boolean m_f_Zoom)
	{
		this.m_f_Zoom = m_f_Zoom;
	}
	

	public boolean isM_f_Snapshot()
	{
		return m_f_Snapshot;
	}

	public void setM_f_Snapshot(boolean m_fSnapshot)
	{
		m_f_Snapshot = m_fSnapshot;
	}
	
	public long getM_Date()
	{
		return m_Date;
	}

	public void setM_Date(long m_Date)
	{
		this.m_Date = m_Date;
	}

}
