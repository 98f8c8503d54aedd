/*
 * Checks how CodecJPEG scales frames fetched from a local IpCamera server. frames() restarts the
 * codec against a camera set to a new size, and size() polls getImage with a target size and
 * reports the decoded bitmap as widthxheight; tearDown stops the codec before the camera.
 */
package fr.norroto.library.codec;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.IpCamera;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application.class)
public class CodecJPEGTest
{
	private final IpCamera m_Camera = new IpCamera(0);
	private CodecJPEG m_Codec;

	@After
	public void tearDown()
	{
		m_Codec.stopCodec();
		m_Camera.stop();
	}

	/** Size of the next frame fetched, decoded for the target size */
	private String size(int sampleWidth, int sampleHeight) throws Exception
	{
		// 300 tries 10 ms apart, about 3 seconds; null means no frame came and fails the equality
		// check.
		for (int i = 0; i < 300; i++)
		{
			Bitmap bitmap = m_Codec.getImage(sampleWidth, sampleHeight);
			if (bitmap != null)
				return bitmap.getWidth() + "x" + bitmap.getHeight();
			Thread.sleep(10);
		}
		return null;
	}

	private void frames(int width, int height)
	{
		if (m_Codec != null)
			m_Codec.stopCodec();
		m_Camera.setSize(width, height);
		// Each call builds a new codec, which is why the previous one is stopped first.
		m_Codec = new CodecJPEG("127.0.0.1", String.valueOf(m_Camera.getPort()), "GET /oneshotimage.jpg HTTP/1.1\r\n\r\n");
		m_Codec.startCodec();
	}

	/**
	 * From 8192 pixels the ratio on the side farther from its target, rounded down to a power of
	 * two, divides the image (halved without a target; full size when the target is larger)
	 */
	@Test
	public void sampleSizeFollowsTheFartherSide() throws Exception
	{
		m_Camera.setCredentials("", "");
		m_Camera.setFps(50);
		m_Camera.start();
		frames(640, 480);
		assertEquals("320x240", size(320, 240));
		// 640x480 to 150x120: the ratios are 4.27 and 4, the farther side gives 4.27, rounded down
		// to 4, so 160x120; 300x470 gives 2.13 and 1.02, so 2 and 320x240.
		assertEquals("160x120", size(150, 120));
		assertEquals("320x240", size(300, 470));
		assertEquals("320x240", size(0, 0));
		assertEquals("640x480", size(1000, 1000));
		frames(128, 64);
		assertEquals("32x16", size(32, 32));
		// 100x80 is 8000 pixels, under 8192, so no sampling even for a 10x10 target.
		frames(100, 80);
		assertEquals("100x80", size(10, 10));
	}
}
