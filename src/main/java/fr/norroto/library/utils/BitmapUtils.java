/*
 * Turns encoded image bytes into a Bitmap, optionally subsampled toward a requested size, and
 * scales an existing Bitmap to exact dimensions. The two static methods are independent; when a
 * size is asked for, decodeByteArray makes a bounds-only pass before the real decode.
 */
package fr.norroto.library.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Bitmap decoding and resizing.
 */
public class BitmapUtils
{
	/**
	 * Decodes an image from data[offset, offset + length). With width and height -1 the image is
	 * decoded at full size, else it is subsampled (by a power of 2) toward that size, never below
	 * it. Null for data that can't be decoded.
	 */
	public static Bitmap decodeByteArray(byte[] data, int offset, int length, int width, int height)
	{
		if (data == null || length <= 0)
			return null;

		BitmapFactory.Options l_Options = new BitmapFactory.Options();

		// If either width or height is not positive, the bounds pass is skipped and the default
		// options decode at full size.
		if (width > 0 && height > 0)
		{
			l_Options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, offset, length, l_Options);
			if (l_Options.outWidth <= 0 || l_Options.outHeight <= 0)
				return null;

			// The sample size doubles only while one more halving keeps both sides at or above the
			// target. A 1000x800 image with target 200x150 stops at 4 (1000/8 = 125 is under 200),
			// giving a 250x200 bitmap.
			int l_SampleSize = 1;
			while (l_Options.outWidth / (l_SampleSize * 2) >= width
					&& l_Options.outHeight / (l_SampleSize * 2) >= height)
				l_SampleSize *= 2;

			l_Options.inJustDecodeBounds = false;
			l_Options.inSampleSize = l_SampleSize;
		}

		return BitmapFactory.decodeByteArray(data, offset, length, l_Options);
	}

	/**
	 * A copy of bitmap scaled to width x height
	 */
	public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height)
	{
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}
