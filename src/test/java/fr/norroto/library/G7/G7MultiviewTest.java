/*
 * Checks G7Multiview's play step on a camera list handed straight to it, and that a page with no
 * eligible camera leaves its camera array empty. camera() adds a displayable camera with a given
 * date, status, VCR command and time stamp, all requesting 10000. play() runs one play step,
 * requires every camera to end on the same date, and returns that date.
 */
package fr.norroto.library.G7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.norroto.library.Application;
import fr.norroto.library.device.Camera;
import fr.norroto.library.device.EbooBox;
import fr.norroto.library.vcr.VCRContext;

/**
 * G7Multiview's camera cycle and its reference date during VCR play.
 */
@RunWith(RobolectricTestRunner.class)
public class G7MultiviewTest
{
	private final List<Camera> m_Cameras = new ArrayList<Camera>();

	private void camera(long date, int status, VCRContext.VCR_CONTROL control, long timeStamp)
	{
		Camera camera = new Camera();
		camera.setM_Rights(Camera.RIGHT_DISPLAYABLE);
		camera.setM_Status((byte) status);
		camera.setM_Date(date);
		camera.setM_RequestedDate(10000);
		camera.setM_TimeStamp(timeStamp);
		camera.getM_VCRContext().setM_VCRControl(control);
		m_Cameras.add(camera);
	}

	private long play()
	{
		G7Multiview g7 = new G7Multiview(new Application());
		g7.setM_CameraArray(m_Cameras);
		g7.play();
		for (Camera camera : m_Cameras)
			assertEquals(m_Cameras.get(0).getM_Date(), camera.getM_Date());
		return m_Cameras.get(0).getM_Date();
	}

	@Test
	public void playAlignsEveryCameraOnTheOneFurthestBehind()
	{
		long now = System.currentTimeMillis();

		// Forward: the earliest image of the cameras with an image, passed by 2 ms
		camera(13000, 1, VCRContext.VCR_CONTROL.FORWARD, now);
		camera(11500, 1, VCRContext.VCR_CONTROL.FORWARD, now);
		camera(9000, 0, VCRContext.VCR_CONTROL.FORWARD, now);
		// The status-0 camera at 9000 is left out, so the earliest image is 11500 and play gives
		// 11500 + 2.
		assertEquals(11502, play());

		// Backward: the latest image, 2 ms before it
		m_Cameras.clear();
		camera(9000, 1, VCRContext.VCR_CONTROL.BACKWARD, now);
		camera(9400, 1, VCRContext.VCR_CONTROL.BACKWARD, now);
		// The later image is 9400, so the result is 9400 - 2.
		assertEquals(9398, play());

		// Otherwise the requested date moves by the speed times the time since the request
		m_Cameras.clear();
		camera(10000, 1, VCRContext.VCR_CONTROL.FORWARD, now - 1000);
		long date = play();
		// Here the request of 10000 moves by about 2000 over the 1000 ms since the time stamp; the
		// upper bound leaves room for the test's own run time.
		assertTrue(date >= 12000 && date < 12200);
	}

	@Test
	public void pageWithoutEligibleCameraWaits()
	{
		EbooBox box = new EbooBox();
		// The camera is a bare new Camera, given no rights.
		box.getM_CameraList().add(new Camera());
		G7Multiview g7 = new G7Multiview(new Application()
		{
			@Override
			public EbooBox getM_p_EbooBox()
			{
				return box;
			}
		});
		for (int i = 0; i < 6; i++)
			g7.g7();
		assertTrue(g7.getM_CameraArray().isEmpty());
	}
}
