/*
 * Runs Multiview against two local EbooServer instances, one with eight cameras and one with two,
 * each stored as a server row. page() and titles() read one page's thumbnails, filled() polls
 * until every visible thumbnail has an image, touch() dispatches a one-finger horizontal gesture,
 * and logged() polls the first server's log. A swipe past either end connects to another row
 * behind a progress dialog and rebuilds page 1; swipeToServer() checks this while turning the
 * device mid-connection. tearDown() stops both servers, so each test creates both.
 */
package fr.norroto.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.EbooServer;

/**
 * Multiview's pages of thumbnails, page changes, server changes and Display.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiviewTest
{
	private final Application m_App = (Application) RuntimeEnvironment.getApplication();
	private EbooServer m_First, m_Second;
	private Multiview m_Multiview;

	@After
	public void tearDown()
	{
		m_App.disconnectG7();
		m_First.stop();
		m_Second.stop();
	}

	private List<FrameLayout> page(int page)
	{
		LinearLayout content = m_Multiview.findViewById(R.id.multiview_content_scroll);
		// Page n is child n of the scrolling content.
		return ((ThumbnailPage) content.getChildAt(page)).getM_ThumbnailArray();
	}

	private String titles(int page)
	{
		String titles = "";
		for (FrameLayout thumbnail : page(page))
			if (thumbnail.getVisibility() == View.VISIBLE)
				titles += ((TextView) thumbnail.findViewById(R.id.thumbnail_title)).getText() + " ";
		return titles.trim();
	}

	// True once every camera thumbnail of the page shows an image
	private boolean filled(int page)
	{
		return Wait.until(() -> {
			for (FrameLayout thumbnail : page(page))
				if (thumbnail.getVisibility() == View.VISIBLE && ((ImageView) thumbnail.findViewById(R.id.thumbnail_image)).getDrawable() == null)
					return false;
			return true;
		}, 10000);
	}

	private void touch(View view, float... xs)
	{
		for (int i = 0; i < xs.length; i++)
			view.dispatchTouchEvent(DisplayTest.touch(i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, xs[i], 100));
	}

	// True once the first server is asked for an image that the log line starts with
	private boolean logged(String start)
	{
		return Wait.until(() -> {
			// Holds the log's lock while searching, as DisplayTest's log() does.
			synchronized (m_First.getLog()) {
				return m_First.getLog().stream().anyMatch(line -> line.startsWith(start));
			}
		}, 10000);
	}

	// A swipe on the pages that connects to another server row, behind the progress dialog, and
	// rebuilds the first page for its cameras; the device is turned while it connects
	private void swipeToServer(View scroll, float from, float to, String titles)
	{
		touch(scroll, from, to, to);
		Dialog progress = ShadowDialog.getLatestDialog();
		// The latest dialog must be the progress dialog owned by Multiview, showing the connection
		// is under way.
		assertTrue(progress instanceof ProgressDialog && progress.getOwnerActivity() == m_Multiview);
		Configuration config = new Configuration(m_Multiview.getResources().getConfiguration());
		config.orientation = config.orientation == Configuration.ORIENTATION_LANDSCAPE ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
		// Flips the orientation whichever way it is, so successive calls alternate.
		m_Multiview.onConfigurationChanged(config);
		assertTrue(Wait.until(() -> titles(1).equals(titles), 10000));
		// The rebuilt content lands on page 1.
		assertEquals(1, m_Multiview.getM_CurrentPage());
		assertTrue(filled(1));
	}

	@Test
	public void thumbnailsFollowPagesAndServers() throws Exception
	{
		m_First = new EbooServer(0);
		for (int i = 1; i <= 8; i++)
			m_First.addCamera("C" + i, "vdc");
		m_First.start();
		// addCamera returns the server, so its calls chain.
		m_Second = new EbooServer(0).addCamera("Porch", "vd").addCamera("Yard", "vd");
		m_Second.start();

		// CameraList's menu Multiview
		CameraList list = DisplayTest.connect(m_App, m_First).get();
		// A second row after the one connect() stores, for the swipe past the last page to reach.
		m_App.getM_DbModel().createDeviceForTable(DeviceList.EBOO_SERVER_SECTION, null, 0, null, null, 0, "Shop",
				"127.0.0.1", Integer.toString(m_Second.getPort()), "", "", "admin", "admin", 0, null);
		shadowOf(list).clickMenuItem(CameraList.MULTIVIEW);
		// Multiview replaces CameraList, which finishes.
		assertTrue(list.isFinishing());
		ActivityController<Multiview> multiview = Robolectric.buildActivity(Multiview.class, shadowOf(list).getNextStartedActivity()).setup();
		m_Multiview = multiview.get();

		// Page 1 fills; page 2 keeps its spinners until reached through the page control
		assertEquals("C1 C2 C3 C4 C5 C6", titles(1));
		assertTrue(filled(1));
		// Page 2 is not loaded until shown, so its first thumbnail still shows its progress bar.
		assertEquals(View.VISIBLE, page(2).get(0).findViewById(R.id.thumbnail_progress_bar).getVisibility());
		View control = m_Multiview.findViewById(R.id.multiview_page_control);
		// A single ACTION_UP at three quarters of the page control's width moves to page 2.
		control.dispatchTouchEvent(DisplayTest.touch(MotionEvent.ACTION_UP, control.getWidth() * 0.75f, 5));
		assertEquals(2, m_Multiview.getM_CurrentPage());
		assertEquals("C7 C8", titles(2));
		assertTrue(filled(2));

		// A swipe past the last page connects to the next server row, past the first to the previous
		View scroll = m_Multiview.findViewById(R.id.multiview_horizontal_scroll);
		// 300 to 10 is a leftward swipe past the last page, to the next row; 10 to 300 goes back
		// past the first page.
		swipeToServer(scroll, 300, 10, "Porch Yard");
		swipeToServer(scroll, 10, 300, "C1 C2 C3 C4 C5 C6");

		// A double tap opens Display for the camera tapped; back, the thumbnails fill again
		touch(scroll, 250, 250);
		// The two taps, 100 ms apart, land on the second thumbnail, C2.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		touch(scroll, 250, 250);
		Intent display = shadowOf(m_Multiview).getNextStartedActivity();
		assertEquals(Display.class.getName(), display.getComponent().getClassName());
		assertEquals("C2", m_App.getM_p_Camera().getM_Name());

		// A date picked in Display's calendar goes to the other thumbnails back in Multiview
		multiview.pause();
		ActivityController<Display> displayController = Robolectric.buildActivity(Display.class, display).setup();
		Display shown = displayController.get();
		shown.findViewById(R.id.display_calendar_tab).performClick();
		Intent pick = shadowOf(shown).getNextStartedActivity();
		DateTimePicker picker = Robolectric.buildActivity(DateTimePicker.class, pick).setup().get();
		picker.findViewById(R.id.date_time_picker_ok).performClick();
		shadowOf(shown).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		// The expected log tail for any camera asked for at the picked date.
		String date = " mode=5 date=" + EbooServer.formatWall(shadowOf(picker).getResultIntent().getLongExtra("date", 0));
		assertTrue(logged("IMAGE C2" + date));
		shown.finish();
		displayController.pause();
		ImageView image = page(1).get(1).findViewById(R.id.thumbnail_image);
		// Cleared so that filled(1) can only pass once Multiview loads an image into it again.
		image.setImageDrawable(null);
		// Display's result reaches Multiview before it resumes.
		shadowOf(m_Multiview).receiveResult(display, Activity.RESULT_OK, new Intent());
		multiview.resume();
		displayController.stop().destroy();
		assertTrue(filled(1));
		// C5, another camera of page 1, is asked for at the same date, so the date picked in
		// Display carries back to Multiview.
		assertTrue(logged("IMAGE C5" + date));

		// Menu Camera list
		shadowOf(m_Multiview).clickMenuItem(Multiview.CAMERA_LIST);
		assertEquals(CameraList.class.getName(), shadowOf(m_Multiview).getNextStartedActivity().getComponent().getClassName());
		assertTrue(m_Multiview.isFinishing());
		// Leaving for the camera list clears the application's multiview setting.
		assertFalse(m_App.isM_SettingMultiview());
	}

	@Test
	public void tunnelRowThatCannotBeUsedShowsServiceUnreachable() throws Exception
	{
		m_First = new EbooServer(0);
		m_First.start();
		// Created but never started, because tearDown stops both fields.
		m_Second = new EbooServer(0);
		CameraList list = DisplayTest.connect(m_App, m_First).get();
		// A row with an empty address and port, whose connection rests on the tunnel service set
		// up below.
		m_App.getM_DbModel().createDeviceForTable(DeviceList.EBOO_SERVER_SECTION, null, 0, null, null, 0, "Shop",
				"", "", "", "", "admin", "admin", 1, "P-1");
		shadowOf(list).clickMenuItem(CameraList.MULTIVIEW);
		m_Multiview = Robolectric.buildActivity(Multiview.class, shadowOf(list).getNextStartedActivity()).setup().get();
		View scroll = m_Multiview.findViewById(R.id.multiview_horizontal_scroll);

		// A body that isn't a list of tunnel entries, an empty port, no port above 0, then the
		// service gone; back on the first row in between
		String entry = "[{\"protocol\":\"mobile\",\"ssh_server_host\":\"127.0.0.1\",\"remote_port\":";
		for (String body : new String[] {"Bad gateway", entry + "\"\"}]", entry + "0}]", null}) {
			// Each pass sets up the tunnel with one body; for null it is stopped at once, so
			// nothing answers.
			HttpServer tunnel = ConnectionTest.tunnel(m_App, body == null ? "" : body);
			if (body == null)
				tunnel.stop(0);
			touch(scroll, 300, 10, 10);
			// The progress dialog closing ends the attempt, after which the latest dialog is the
			// error.
			assertTrue(Wait.until(() -> shadowOf(m_Multiview).getDialogById(Multiview.PROGRESS_CONNECTION_DIALOG) == null, 10000));
			AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(m_App.getString(R.string.connect_service_unreachable), shadowOf(error).getTitle());
			if (body != null) {
				tunnel.stop(0);
				error.dismiss();
				// After each bad body the swipe back reconnects to the first row, whose server has
				// the cameras Hall, Parking and Cellar.
				swipeToServer(scroll, 10, 300, "Hall Parking Cellar");
			}
		}

		// Back on the error dialog ends the multiview, as its OK does
		ShadowDialog.getLatestDialog().cancel();
		// Runs the queued cancel handling on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(m_Multiview.isFinishing());
	}
}
