/*
 * Checks two helpers of this package. KPM.indexOf searches a byte array for a byte pattern from a
 * start index and gives -1 when no match begins at or after it. Version.compare gives 0 for an
 * equal version, less than 1 when the argument is older, and 1 when the argument is newer.
 */
package fr.norroto.library.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilsTest {

	private static byte[] b(String s) {
		// Every string here is ASCII, so the platform's default charset gives one byte per
		// character.
		return s.getBytes();
	}

	@Test
	public void kpmIndexOfFindsTheFirstMatchFromTheStartIndex() {
		assertEquals(0, KPM.indexOf(b("oboo..oboo"), 0, b("oboo")));
		// From index 1 the match at 0 no longer counts, so the next one, at 6, is found; from 7
		// on, no full pattern is left.
		assertEquals(6, KPM.indexOf(b("oboo..oboo"), 1, b("oboo")));
		assertEquals(6, KPM.indexOf(b("oboo..oboo"), 6, b("oboo")));
		assertEquals(-1, KPM.indexOf(b("oboo..oboo"), 7, b("oboo")));
		// A partial match that fails must not skip a match starting inside it
		assertEquals(2, KPM.indexOf(b("aaaab"), 0, b("aab")));
		// The first attempt at 0 matches "abcab" and then fails at index 5, while the real match
		// starts at 3, inside that attempt.
		assertEquals(3, KPM.indexOf(b("abcabcabd"), 0, b("abcabd")));
		assertEquals(-1, KPM.indexOf(b("obo"), 0, b("oboo")));
		assertEquals(-1, KPM.indexOf(new byte[0], 0, b("o")));
		// The copy at 1 differs from the header only in its last byte (23 against 24), so the only
		// full match is the one at 8.
		byte[] header = { 'o', 'b', 'o', 'o', 2, 0, 24 };
		byte[] data = { 1, 'o', 'b', 'o', 'o', 2, 0, 23, 'o', 'b', 'o', 'o', 2, 0, 24, 9 };
		assertEquals(8, KPM.indexOf(data, 0, header));
	}

	@Test
	public void versionCompareIsBelowOneExactlyWhenThisIsAtLeastTheArgument() {
		Version v = new Version("4.8.5");
		assertEquals("4.8.5", v.toString());
		assertEquals(0, v.compare("4.8.5"));
		assertTrue(v.compare("4.7.2") < 1);
		assertTrue(v.compare("3.9.9") < 1);
		assertEquals(1, v.compare("4.8.6"));
		assertEquals(1, v.compare("4.9.0"));
		assertEquals(1, v.compare("5.0.0"));
		// Parts compare as numbers, not as text
		assertEquals(1, new Version("4.9.0").compare("4.10.0"));
		assertTrue(new Version("4.10.0").compare("4.9.9") < 1);
		// An empty version (never filled) is older than any real one
		assertEquals(1, new Version().compare("4.7.2"));
		// Once parse has filled a Version built empty, it behaves like one built from the same
		// string.
		Version p = new Version();
		p.parse("4.7.2");
		assertEquals("4.7.2", p.toString());
		assertTrue(p.compare("4.7.2") < 1);
		assertEquals(1, p.compare("4.8.5"));
	}
}
