/*
 * Exercises G7CameraEbooBox one state step at a time, with no network. machine() builds it on an
 * Application whose box and camera are fixed objects, so each g7() call moves m_G7 from one
 * G7SingleView.G7 state to the next while the test reads the results off m_Camera. The box records
 * the event matrix it is given and answers OK to everything, and the application's listener
 * records the last error reported. The camera is a single field shared by every machine() call,
 * which resets only its centre and zoom.
 */
package fr.norroto.library.G7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;

import fr.norroto.library.Application;
import fr.norroto.library.device.Camera;
import fr.norroto.library.device.EbooBox;
import fr.norroto.library.error.Error;
import fr.norroto.library.vcr.VCRContext;

/**
 * The rules of the single camera machine that Display rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class G7CameraEbooBoxTest
{
	private final Camera m_Camera = new Camera();
	private Rect m_EventMatrix;
	/**
	 * The last RET passed to the application's listener.
	 */
	private Error.RET m_Reported;

	private G7CameraEbooBox machine()
	{
		EbooBox box = new EbooBox()
		{
			@Override
			public boolean setEventMatrix(Rect rect, Camera camera)
			{
				m_EventMatrix = rect;
				return true;
			}

			@Override
			public Error.RET answer()
			{
				return Error.RET.OK;
			}
		};
		Application application = new Application()
		{
			{
				// Attaches the Robolectric application as the base context so that resources and
				// the content resolver work.
				attachBaseContext(RuntimeEnvironment.getApplication());
				setListener((state, ret) -> m_Reported = ret);
			}

			@Override
			public EbooBox getM_p_EbooBox()
			{
				return box;
			}

			@Override
			public Camera getM_p_Camera()
			{
				return m_Camera;
			}
		};
		// Centre 500,500 at zoom 1 is the starting view; at this setting qSetEventMatrice sends
		// the whole grid.
		m_Camera.setM_CenterX((short) 500);
		m_Camera.setM_CenterY((short) 500);
		m_Camera.setM_Zoom((short) 1);
		return new G7CameraEbooBox(application);
	}

	// The mode that one VCR command leaves on the camera once its step has run
	private int mode(G7CameraEbooBox g7, VCRContext.VCR_CONTROL control)
	{
		m_Camera.getM_VCRContext().setM_VCRControl(control);
		m_Camera.setM_Date(100000);
		m_Camera.setM_RequestedDate(100000);
		// A time stamp of 0 puts the last image far in the past, so the 750 ms wait never holds
		// this step.
		m_Camera.setM_TimeStamp(0);
		g7.m_G7 = G7SingleView.G7.FLAGS_TEST;
		g7.g7();
		// Two steps lead from FLAGS_TEST to Q_GET_IMAGE, by which point the command's mode is on
		// the camera.
		g7.g7();
		assertEquals(G7SingleView.G7.Q_GET_IMAGE, g7.m_G7);
		return m_Camera.getM_Mode();
	}

	@Test
	public void eachVcrCommandAsksItsMode()
	{
		G7CameraEbooBox g7 = machine();
		m_Camera.setM_DisplayMode(Camera.DISPLAY_MODE.VCR);
		assertEquals(1, mode(g7, VCRContext.VCR_CONTROL.NEXT_IMAGE));
		assertEquals(2, mode(g7, VCRContext.VCR_CONTROL.PREVIOUS_IMAGE));
		assertEquals(3, mode(g7, VCRContext.VCR_CONTROL.NEXT_EVENT));
		assertEquals(4, mode(g7, VCRContext.VCR_CONTROL.PREVIOUS_EVENT));
		assertEquals(5, mode(g7, VCRContext.VCR_CONTROL.PLAY));
		// The first play step moves 2 ms past the current image
		assertEquals(100002, m_Camera.getM_Date());
		assertEquals(9, mode(g7, VCRContext.VCR_CONTROL.FORWARD));
		assertEquals(9, mode(g7, VCRContext.VCR_CONTROL.FAST_FORWARD));
		assertEquals(8, mode(g7, VCRContext.VCR_CONTROL.BACKWARD));
		// BACKWARD moves 2 ms before the image instead: 100000 - 2 = 99998.
		assertEquals(99998, m_Camera.getM_Date());
		assertEquals(8, mode(g7, VCRContext.VCR_CONTROL.FAST_BACKWARD));

		// A step asked within 750 ms of the last image waits
		m_Camera.getM_VCRContext().setM_VCRControl(VCRContext.VCR_CONTROL.NEXT_IMAGE);
		m_Camera.setM_TimeStamp(System.currentTimeMillis());
		g7.m_G7 = G7SingleView.G7.NEXT_IMAGE;
		g7.g7();
		// The state is unchanged, so a later step tries again.
		assertEquals(G7SingleView.G7.NEXT_IMAGE, g7.m_G7);
	}

	@Test
	public void undisplayableCameraOpensInPlayback()
	{
		// A camera without the display right gets its placeholder, then waits for the user
		for (Camera.DISPLAY_MODE displayMode : new Camera.DISPLAY_MODE[] {Camera.DISPLAY_MODE.CALENDAR, Camera.DISPLAY_MODE.VCR})
		{
			// A fresh machine is built per display mode, and the camera is never given
			// RIGHT_DISPLAYABLE.
			G7CameraEbooBox g7 = machine();
			m_Camera.setM_DisplayMode(displayMode);
			m_Camera.setM_Width((short) 64);
			m_Camera.setM_Height((short) 48);
			// Cleared so that a non-null bitmap afterwards can only be the placeholder.
			m_Camera.setM_ImageBitmap(null);
			for (int i = 0; i < 3; i++)
				g7.g7();
			assertNotNull(m_Camera.getM_ImageBitmap());
			assertEquals(G7SingleView.G7.FLAGS_TEST, g7.m_G7);
		}
	}

	@Test
	public void snapshotNotSavedIsReported()
	{
		// The gallery cannot write the picture (storage full)
		G7CameraEbooBox g7 = machine();
		// A small JPEG in the camera's file buffer gives the snapshot step bytes to write.
		Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, m_Camera.getM_FileBuffer());
		ShadowContentResolver resolver = Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
		// As in DisplayTest, the next insert gets id 1, the URI whose stream fails on its first
		// write.
		resolver.setNextDatabaseIdForInserts(0);
		resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), new OutputStream()
		{
			@Override
			public void write(int b) throws IOException
			{
				throw new IOException("No space left on device");
			}
		});
		g7.m_G7 = G7SingleView.G7.R_SNAPSHOT;
		g7.g7();
		// The write failure reaches the listener as PHOTO_NOT_SHOT.
		assertEquals(Error.RET.PHOTO_NOT_SHOT, m_Reported);
	}

	@Test
	public void zoomAndCentreStayWithinTheirLimits()
	{
		G7CameraEbooBox g7 = machine();
		g7.setM_ViewWidth(1000);
		g7.setM_ViewHeight(1000);

		// Zoom 1..20; the centre keeps the crop inside the frame (1000 / (2 x zoom) from the edges)
		g7.setM_Pt1(new Point(0, 1000));
		// 100 is clamped to 20. With the view 1000 wide the crop is 1000 / 20 = 50 wide, so the
		// centre stays 25 from each edge and the point (0, 1000) gives (25, 975).
		g7.setM_Zoom(100);
		g7.zoom();
		assertEquals(20, m_Camera.getM_Zoom());
		assertEquals(25, m_Camera.getM_CenterX());
		assertEquals(975, m_Camera.getM_CenterY());

		// Back at zoom 1 the crop recentres
		g7.setM_Zoom(0.01f);
		// 0.01 is raised to the minimum of 1.
		g7.zoom();
		assertEquals(1, m_Camera.getM_Zoom());
		assertEquals(500, m_Camera.getM_CenterX());

		// A drag at zoom 2 moves the centre no further than 250..750; at zoom 1 it moves nothing
		m_Camera.setM_Zoom((short) 2);
		g7.setM_Pt1(new Point(900, 900));
		g7.setM_Pt2(new Point(0, 500));
		// The drag from (900, 900) to (0, 500) would carry X past 750, so X is held there. Y ends
		// at 700, within range, and the slide asks for a new image.
		assertEquals(G7SingleView.G7.Q_GET_IMAGE, g7.slide());
		assertEquals(750, m_Camera.getM_CenterX());
		assertEquals(700, m_Camera.getM_CenterY());
		m_Camera.setM_Zoom((short) 1);
		// At zoom 1 the slide returns FLAGS_TEST and the centre keeps its 750.
		assertEquals(G7SingleView.G7.FLAGS_TEST, g7.slide());
		assertEquals(750, m_Camera.getM_CenterX());
	}

	@Test
	public void eventMatrixIsTheVisibleCrop()
	{
		G7CameraEbooBox g7 = machine();
		g7.qSetEventMatrice();
		// At zoom 1 the whole 40 by 30 grid is sent.
		assertEquals(new Rect(0, 0, 40, 30), m_EventMatrix);

		m_Camera.setM_Zoom((short) 2);
		g7.qSetEventMatrice();
		// Zoom 2 halves both sides, giving a 20 by 15 window around the middle of the grid.
		assertEquals(new Rect(10, 8, 30, 23), m_EventMatrix);

		m_Camera.setM_CenterX((short) 750);
		m_Camera.setM_CenterY((short) 250);
		m_Camera.setM_Zoom((short) 4);
		g7.qSetEventMatrice();
		// Centre 750,250 at zoom 4 gives a 10 by 8 window around x 30 of 40, a quarter of the way
		// down.
		assertEquals(new Rect(25, 4, 35, 12), m_EventMatrix);
	}
}
