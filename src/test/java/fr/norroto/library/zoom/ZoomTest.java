/*
 * Checks ZoomUtils' clamping of points and its zoom conversions, then BasicZoomControl's limits on
 * zoom and pan. The control helper links an AspectQuotient for a 100x100 view and the given image
 * size. It also starts each control centred at zoom 1, so every scenario begins from the same
 * state.
 */
package fr.norroto.library.zoom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import org.junit.Test;

public class ZoomTest {

	/**
	 * Tolerance for the float comparisons of zoom and pan values.
	 */
	private static final float E = 1e-4f;

	@Test
	public void zoomUtilsLimitsAndConversions() {
		Point p = new Point(-5, 1200);
		// Each coordinate is clamped to 0..1000 on its own, so -5 becomes 0 and 1200 becomes 1000.
		ZoomUtils.centerLimitPTZ(p, 1000);
		assertEquals(new Point(0, 1000), p);

		p = new Point(100, 400);
		// With size 480 and zoom 2, both coordinates are kept within a quarter of 480 of each
		// edge, that is [120, 360]: 100 rises to 120 and 400 falls to 360.
		ZoomUtils.centerLimit(p, 2, 480);
		assertEquals(new Point(120, 360), p);

		Point ptz = new Point();
		ZoomUtils.calculateCenterZoom(ptz, new Point(480, 120), 640, 480, 2);
		assertEquals(new Point(125, -125), ptz);

		// The zoom is multiplied, rounded and kept within [1, 20]: 5 × 1.05 = 5.25 gives 5, 5 ×
		// 1.15 = 5.75 gives 6, 15 × 2 = 30 is capped at 20, and 1 × 0.5 is raised to 1.
		assertEquals(5, ZoomUtils.calculateZoom(5, 1.05f, (short) 1, (short) 20));
		assertEquals(6, ZoomUtils.calculateZoom(5, 1.15f, (short) 1, (short) 20));
		assertEquals(4, ZoomUtils.calculateZoom(5, 0.85f, (short) 1, (short) 20));
		assertEquals(10, ZoomUtils.calculateZoom(5, 2f, (short) 1, (short) 20));
		assertEquals(20, ZoomUtils.calculateZoom(15, 2f, (short) 1, (short) 20));
		assertEquals(1, ZoomUtils.calculateZoom(1, 0.5f, (short) 1, (short) 20));

		// Factors of 1 and above map to 200 per unit (2 gives 400, 5 gives 1000), while a factor
		// below 1 gives a negative value.
		assertEquals(400f, ZoomUtils.calculateZoomPTZ(2), E);
		assertEquals(200f, ZoomUtils.calculateZoomPTZ(1), E);
		assertEquals(1000f, ZoomUtils.calculateZoomPTZ(5), E);
		assertEquals(-1000f, ZoomUtils.calculateZoomPTZ(0.5f), E);
	}

	private static BasicZoomControl control(float imageWidth, float imageHeight) {
		AspectQuotient aq = new AspectQuotient();
		aq.updateAspectQuotient(100, 100, imageWidth, imageHeight);
		BasicZoomControl c = new BasicZoomControl();
		c.setAspectQuotient(aq);
		c.getZoomState().setPanX(0.5f);
		c.getZoomState().setPanY(0.5f);
		c.getZoomState().setZoom(1f);
		return c;
	}

	@Test
	public void basicZoomControlClampsZoomAndPan() {
		BasicZoomControl c = control(100, 100);
		ZoomState s = c.getZoomState();
		final int[] notified = new int[1];
		// Counts the notifications sent by ZoomState, so the check after the zoom steps proves
		// that observers were told of the change.
		s.addObserver((o, arg) -> notified[0]++);

		// Zoom stays in [1, 20]
		c.zoom(0.5f, 0, 0);
		assertEquals(1f, s.getZoom(), E);
		c.zoom(40f, 0, 0);
		assertEquals(20f, s.getZoom(), E);
		assertTrue(notified[0] > 0);

		// At zoom 1 the pan is pinned to the centre
		c = control(100, 100);
		s = c.getZoomState();
		c.pan(0.3f, -0.3f);
		assertEquals(0.5f, s.getPanX(), E);
		assertEquals(0.5f, s.getPanY(), E);

		// At zoom 2 the pan moves by offset / zoom, within [0.25, 0.75]
		c.zoom(2f, 0, 0);
		// The pan moves by the offset divided by the zoom: 0.5 + 0.2 / 2 = 0.6 and 0.5 - 0.2 / 2 =
		// 0.4.
		c.pan(0.2f, -0.2f);
		assertEquals(0.6f, s.getPanX(), E);
		assertEquals(0.4f, s.getPanY(), E);
		// 0.5 + 10 / 2 = 5.5 is clamped to 0.75, and 0.5 - 5 is clamped to 0.25.
		c.pan(10f, -10f);
		assertEquals(0.75f, s.getPanX(), E);
		assertEquals(0.25f, s.getPanY(), E);

		// An image twice as wide as the view: at zoom 2 its height just fills the view, so y is pinned
		c = control(200, 100);
		s = c.getZoomState();
		c.zoom(2f, 0, 0);
		// x can still move to its limit of 0.75, but y stays at 0.5 because the height leaves no
		// room to pan.
		c.pan(10f, 10f);
		assertEquals(0.75f, s.getPanX(), E);
		assertEquals(0.5f, s.getPanY(), E);
	}
}
