/*
 * Checks Camera state without any device. rights() turns the five rights checks into a letter
 * string such as VDCEP, the manufacturer table maps ids 0 to 9 to a manufacturer and video format,
 * and the new-image and parameter-changed flags are checked for how they are set and cleared.
 */
package fr.norroto.library.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CameraTest {

	private static String rights(Camera c) {
		return (c.isVisible() ? "V" : "-") + (c.isDisplayable() ? "D" : "-") + (c.isConsultable() ? "C" : "-")
				+ (c.isExportable() ? "E" : "-") + (c.isPilotable() ? "P" : "-");
	}

	@Test
	public void rightsComeFromTheServerBitsOrTheLivePtzFlag() {
		Camera c = new Camera();
		assertEquals("-----", rights(c));
		c.setM_Rights(Camera.RIGHT_VISIBLE);
		assertEquals("V----", rights(c));
		c.setM_Rights(Camera.RIGHT_DISPLAYABLE);
		assertEquals("-D---", rights(c));
		c.setM_Rights(Camera.RIGHT_CONSULTABLE);
		assertEquals("--C--", rights(c));
		c.setM_Rights(Camera.RIGHT_EXPORTABLE);
		assertEquals("---E-", rights(c));
		c.setM_Rights(Camera.RIGHT_PILOTABLE);
		assertEquals("----P", rights(c));
		c.setM_Rights((byte) 0x1F);
		assertEquals("VDCEP", rights(c));
		// 0xE0 sets only the three high bits, none of the five rights bits, so all read absent;
		// setM_Ptz then yields V, D and E, with P following the flag and C staying off.
		c.setM_Rights((byte) 0xE0);
		assertEquals("-----", rights(c));

		c.setM_Ptz(true);
		assertEquals("VD-EP", rights(c));
		c.setM_Ptz(false);
		assertEquals("VD-E-", rights(c));
	}

	@Test
	public void manufacturerIdSelectsManufacturerAndFormat() {
		Camera c = new Camera();
		String[] expected = { "ACTI MJPEG", "ARECONT_VISION MJPEG", "AXIS MJPEG", "CANON MJPEG", "MOBOTIX MJPEG",
				"SONY MJPEG", "ARECONT_VISION JPEG", "CANON JPEG", "SONY JPEG", "ETROVISION JPEG" };
		for (int i = 0; i < expected.length; i++) {
			c.setManufacturer(i);
			assertEquals(expected[i], c.getM_ManufacturerID() + " " + c.getM_VideoFormat());
		}
	}

	@Test
	public void newImageFlagAndStreamParameters() {
		Camera c = new Camera();
		assertFalse(c.isM_f_NewImage());
		c.setM_ImageBitmap(null);
		// Reading the flag clears it: true once after a set, even of null, then false.
		assertTrue(c.isM_f_NewImage());
		assertFalse(c.isM_f_NewImage());

		c.setM_f_ParameterChanged(false);
		// A width of 0 leaves the flag clear while 640 sets it, and so does a zoom change.
		c.setM_Width((short) 0);
		assertFalse(c.isM_f_ParameterChanged());
		c.setM_Width((short) 640);
		assertTrue(c.isM_f_ParameterChanged());
		c.setM_f_ParameterChanged(false);
		c.setM_Zoom((short) 2);
		assertTrue(c.isM_f_ParameterChanged());
		assertEquals(Camera.DISPLAY_MODE.REAL_TIME, c.getM_DisplayMode());
	}
}
