/*
 * Feeds CodecMJPEG a multipart JPEG stream written by the test over a local socket. A SocketStream
 * connects to a ServerSocket, the accepted socket writes an HTTP header naming the boundary, and
 * part() writes each JPEG as a boundary part with its Content-Length. waitImage polls getImage for
 * up to 5 seconds. The tests check that each frame is handed out exactly once, the next getImage
 * giving null, and that bytes of the following frame read along with the current one are kept for
 * it.
 */
package fr.norroto.library.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import fr.norroto.library.error.Error.RET;
import fr.norroto.library.networking.communication.SocketStream;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application.class)
public class CodecMJPEGTest {

	/**
	 * ImageIO encodes a black image of the given size, so the decoded bitmap's width tells which
	 * frame came through.
	 */
	private static byte[] jpeg(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	private static Bitmap waitImage(Codec codec) throws Exception {
		for (int i = 0; i < 500; i++) {
			// Asked with -1, -1; the tests expect the image back at its full size.
			Bitmap b = codec.getImage(-1, -1);
			if (b != null)
				return b;
			Thread.sleep(10);
		}
		return null;
	}

	private static void part(OutputStream out, byte[] jpeg) throws Exception {
		out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes());
		out.write(jpeg);
		out.write("\r\n".getBytes());
		out.flush();
	}

	@Test
	public void eachJpegOfTheStreamIsGivenOnce() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			SocketStream stream = new SocketStream("127.0.0.1", String.valueOf(server.getLocalPort()));
			assertEquals(RET.OK, stream.connect());
			// connect() already returned OK before accept, since the connection waits in the
			// server socket's backlog until accepted.
			try (Socket client = server.accept()) {
				CodecMJPEG codec = new CodecMJPEG(stream);
				codec.startCodec();
				OutputStream out = client.getOutputStream();
				out.write("HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\n\r\n".getBytes());

				part(out, jpeg(16, 8));
				Bitmap first = waitImage(codec);
				assertNotNull(first);
				assertEquals(16, first.getWidth());
				assertEquals(8, first.getHeight());
				// A frame already given is not given again: getImage returns null until another
				// part arrives.
				assertNull(codec.getImage(-1, -1));

				part(out, jpeg(24, 12));
				Bitmap second = waitImage(codec);
				assertNotNull(second);
				assertEquals(24, second.getWidth());
				assertEquals(12, second.getHeight());
				assertNull(codec.getImage(-1, -1));

				codec.stopCodec();
			}
		}
	}

	@Test
	public void theNextJpegStartingInTheSameReadIsKept() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			SocketStream stream = new SocketStream("127.0.0.1", String.valueOf(server.getLocalPort()));
			assertEquals(RET.OK, stream.connect());
			try (Socket client = server.accept()) {
				CodecMJPEG codec = new CodecMJPEG(stream);
				codec.startCodec();
				OutputStream out = client.getOutputStream();
				byte[] second = jpeg(24, 12);
				ByteArrayOutputStream parts = new ByteArrayOutputStream();
				part(parts, jpeg(16, 8));
				part(parts, second);
				byte[] all = parts.toByteArray();
				// The first frame and the start of the second in one write, the rest later
				out.write(all, 0, all.length - second.length / 2);
				out.flush();
				assertEquals(16, waitImage(codec).getWidth());
				// The other half of the second JPEG completes it; if the leftover from the first
				// read were lost, this frame could not decode and waitImage would return null.
				out.write(all, all.length - second.length / 2, second.length / 2);
				out.flush();
				Bitmap next = waitImage(codec);
				assertNotNull(next);
				assertEquals(24, next.getWidth());
				codec.stopCodec();
			}
		}
	}
}
