/*
 * Encodes a string as single-line Base64 of its UTF-8 bytes, using android.util.Base64, for an
 * HTTP Basic authorization value.
 */
package fr.norroto.library.utils;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Base64 encoding, as HTTP Basic authentication needs it (one line, no line breaks).
 */
public class Base64Coder
{
	/**
	 * Base64 of the string's UTF-8 bytes
	 */
	public static String encodeString(String s)
	{
		return Base64.encodeToString(s.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
	}
}
