/*
 * Runs CameraLive threads against a local IpCamera HTTP server. camera() builds a Camera aimed at
 * a fresh server with admin credentials and a manufacturer id, and await() polls answer() for up
 * to 3 seconds while it is WAIT. The tests check the first request each manufacturer id sends,
 * that a JPEG-format camera asks again for each frame, that an image asked after a failed
 * connection fails again, and that a PTZ slide for one manufacturer sends nothing.
 */
package fr.norroto.library.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import fr.norroto.library.error.Error.RET;

import java.util.List;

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
public class CameraLiveTest
{
	private IpCamera m_Camera;

	@After
	public void tearDown()
	{
		m_Camera.stop();
	}

	/**
	 * Each manufacturer_id sends its request, with Basic authentication, and shows a frame; a
	 * JPEG camera asks again on a new connection for each frame.
	 */
	@Test
	public void eachManufacturerAndFormatSendsItsRequest() throws Exception
	{
		// Indexed by manufacturer id 0 to 9; each entry is compared with the first request the
		// server records for that camera.
		String[] expected = { "ACTI admin", "/mjpeg", "/axis-cgi/mjpg/video.cgi", "/-wvhttp-01-/GetOneShot?frame_count=0",
				"/cgi-bin/faststream.jpg?stream=full&fps=0", "/image", "/image", "/-wvhttp-01-/GetOneShot",
				"/oneshotimage.jpg", "/config/jpeg.cgi" };
		for (int id = 0; id < expected.length; id++)
		{
			// One stand-in per camera, so that no late request of the previous one is counted
			m_Camera = new IpCamera(0);
			m_Camera.setSize(160, 120);
			m_Camera.setFps(50);
			m_Camera.start();
			Camera camera = new Camera();
			camera.setM_Host("127.0.0.1");
			camera.setM_Port(String.valueOf(m_Camera.getPort()));
			camera.setM_Login("admin");
			camera.setM_Password("admin");
			camera.setManufacturer(id);
			camera.setM_Width((short) 160);
			camera.setM_Height((short) 120);
			CameraLive live = new CameraLive(camera);
			live.start();
			// One 3-second deadline covers both the first frame and, for JPEG cameras, the second
			// request.
			long end = System.currentTimeMillis() + 3000;
			while (camera.getM_ImageBitmap() == null && System.currentTimeMillis() < end)
				Thread.sleep(10);
			assertNotNull("id " + id, camera.getM_ImageBitmap());
			assertEquals(RET.OK, live.answer());
			List<String> requests = m_Camera.getRequests();
			assertEquals("id " + id, expected[id], requests.get(0));
			// Only JPEG-format cameras are checked for a second, identical request, one per frame.
			if (camera.getM_VideoFormat() == Camera.VIDEO_FORMAT.JPEG)
			{
				while (m_Camera.getRequests().size() < 2 && System.currentTimeMillis() < end)
					Thread.sleep(10);
				assertEquals(expected[id], m_Camera.getRequests().get(1));
			}
			// The thread is stopped and joined before its server stops, and each id gets a new
			// server, so requests of one camera are never counted for the next.
			live.stopThread();
			live.join(3000);
			m_Camera.stop();
		}
	}

	private static RET await(CameraLive live) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 3000;
		while (live.answer() == RET.WAIT && System.currentTimeMillis() < end)
			Thread.sleep(10);
		return live.answer();
	}

	private Camera camera(int manufacturerId) throws Exception
	{
		m_Camera = new IpCamera(0);
		m_Camera.setSize(160, 120);
		m_Camera.start();
		Camera camera = new Camera();
		camera.setM_Host("127.0.0.1");
		camera.setM_Port(String.valueOf(m_Camera.getPort()));
		camera.setM_Login("admin");
		camera.setM_Password("admin");
		camera.setManufacturer(manufacturerId);
		return camera;
	}

	/**
	 * An image asked after a failed connection connects again, and fails again
	 */
	@Test
	public void imageAskedAfterAFailedConnection() throws Exception
	{
		Camera camera = camera(2);
		// Stopping the server before CameraLive starts leaves nothing listening, so the connection
		// fails with ERROR.
		m_Camera.stop();
		CameraLive live = new CameraLive(camera);
		live.start();
		assertEquals(RET.ERROR, await(live));
		live.getImage();
		assertEquals(RET.ERROR, await(live));
		live.stopThread();
	}

	/**
	 * A PTZ camera of a manufacturer without PTZ requests: a slide sends nothing and ends
	 */
	@Test
	public void slideOfAPtzCameraWithoutPtzRequests() throws Exception
	{
		// Id 5 marked PTZ: the slide still answers OK while the server's PTZ log stays empty.
		Camera camera = camera(5);
		camera.setM_Ptz(true);
		CameraLive live = new CameraLive(camera);
		live.start();
		assertEquals(RET.OK, await(live));
		live.PTZSlide();
		assertEquals(RET.OK, await(live));
		assertTrue(m_Camera.getPtzRequests().isEmpty());
		live.stopThread();
	}
}
