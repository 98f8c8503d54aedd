/*
 * Checks two things about VCRContext. Setting a control turns on exactly one playback flag and
 * sets the read speed. copy keeps the flags and the control but starts the lag again at 0. The
 * flags helper prints the six flags, then the speed, as one string.
 */
package fr.norroto.library.vcr;

import static org.junit.Assert.assertEquals;

import fr.norroto.library.vcr.VCRContext.VCR_CONTROL;

import org.junit.Test;

public class VCRContextTest {

	private static String flags(VCRContext v) {
		return (v.isM_f_Play() ? "P" : "-") + (v.isM_f_Pause() ? "Z" : "-") + (v.isM_f_PreviousImage() ? "i" : "-")
				+ (v.isM_f_NextImage() ? "I" : "-") + (v.isM_f_PreviousEvent() ? "e" : "-")
				+ (v.isM_f_NextEvent() ? "E" : "-") + v.getM_ReadSpeed();
	}

	@Test
	public void eachControlSetsOneFlagAndItsSpeed() {
		VCRContext v = new VCRContext();
		assertEquals("-Z----1", flags(v));
		// Backward controls show a negative speed: "P------2" is P, then five flags off, then the
		// speed -2.
		String[][] cases = { { "PLAY", "P-----1" }, { "PAUSE", "-Z----1" }, { "NEXT_IMAGE", "---I--1" },
				{ "PREVIOUS_IMAGE", "--i---1" }, { "NEXT_EVENT", "-----E1" }, { "PREVIOUS_EVENT", "----e-1" },
				{ "FORWARD", "P-----2" }, { "BACKWARD", "P------2" }, { "FAST_FORWARD", "P-----8" },
				{ "FAST_BACKWARD", "P------8" } };
		for (String[] c : cases) {
			// Moving to FAST_FORWARD first gives every case the same starting state, so each
			// expected string shows only what the control under test sets.
			v.setM_VCRControl(VCR_CONTROL.FAST_FORWARD);
			v.setM_VCRControl(VCR_CONTROL.valueOf(c[0]));
			assertEquals(c[0], c[1], flags(v));
			assertEquals(VCR_CONTROL.valueOf(c[0]), v.getM_VCRControl());
		}
	}

	@Test
	public void copyKeepsEverythingButTheLag() {
		VCRContext v = new VCRContext();
		v.setM_VCRControl(VCR_CONTROL.BACKWARD);
		v.setM_Lag(1234);
		VCRContext c = v.copy();
		assertEquals(flags(v), flags(c));
		assertEquals(VCR_CONTROL.BACKWARD, c.getM_VCRControl());
		assertEquals(0, c.getM_Lag());
		assertEquals(1234, v.getM_Lag());
	}
}
