/*
 * Geometry helpers for touch handling: Euclidean distances in float, and midpoints and positions
 * returned as integer Points. The MotionEvent methods read pointer indices 0 and 1, so
 * spacingBetweenPoints and midPoint need an event with at least two pointers.
 */
package fr.norroto.library.utils;

import android.graphics.Point;
import android.view.MotionEvent;

/**
 * Point and touch helpers for the pan and pinch gestures.
 */
public class PointUtils
{
	/**
	 * Distance between two points
	 */
	public static float distanceBetweenPoints(Point p1, Point p2)
	{
		float x = p1.x - p2.x;
		float y = p1.y - p2.y;
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Distance between the first two pointers
	 */
	public static float spacingBetweenPoints(MotionEvent event)
	{
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Middle of the first two pointers
	 */
	public static Point midPoint(MotionEvent event)
	{
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		// The int casts truncate toward zero: pointers at (10,20) and (15,25) give (12,22).
		return new Point((int) (x / 2), (int) (y / 2));
	}

	/**
	 * Position of the pointer at index
	 */
	public static Point pointForIndex(MotionEvent event, int index)
	{
		return new Point((int) event.getX(index), (int) event.getY(index));
	}
}
