/*
 * Robolectric scenarios for connecting to a server listed in DeviceList. Each test starts local
 * EbooServer instances, plus WebServices or a raw HttpServer for product-code lookups, and stores
 * rows pointing at them through the database model. It taps rows with tap() or errorOf(), then
 * checks CameraList, the EbooBox requests or the error dialogs. m_List and m_Controller are
 * created by the first tap and kept across taps within a test, and tearDown drops the connection
 * and stops the servers held in fields.
 */
package fr.norroto.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import fr.norroto.library.device.Camera;
import fr.norroto.library.device.EbooBox;
import fr.norroto.library.error.Error.RET;
import standin.EbooServer;
import standin.WebServices;

/**
 * Tapping a server row in DeviceList connects to the Eboo server stand-in,
 * directly or through the tunnel stand-in, and opens CameraList or shows the error dialog;
 * CameraList's IOs; the auto-disconnection when the app goes to the background.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest
{
	private final Application m_App = (Application) RuntimeEnvironment.getApplication();
	private EbooServer m_Server;
	private WebServices m_Web;
	private ActivityController<DeviceList> m_Controller;
	private DeviceList m_List;

	@After
	public void tearDown()
	{
		// The servers are null-checked because not every test sets them; servers held only in
		// locals are stopped by their own test.
		m_App.disconnectG7();
		if (m_Server != null)
			m_Server.stop();
		if (m_Web != null)
			m_Web.stop();
	}

	private EbooServer server() throws Exception
	{
		EbooServer server = new EbooServer(0);
		server.start();
		return server;
	}

	private void addRow(EbooServer server, String password, int connect, String code)
	{
		m_App.getM_DbModel().createDeviceForTable(DeviceList.EBOO_SERVER_SECTION, null, 0, null, null, 0, "Home",
				"127.0.0.1", Integer.toString(server.getPort()), "", "", "admin", password, connect, code);
	}

	// Taps the server row at that list position (0 is the section title) and waits until the
	// progress dialog is removed (Robolectric's removeDialog forgets a dialog without dismissing it)
	private Dialog tap(int position)
	{
		if (m_List == null)
			m_List = (m_Controller = Robolectric.buildActivity(DeviceList.class).setup()).get();
		ListView listView = m_List.getListView();
		// The row view is built from the adapter, and the position is also passed as the id.
		listView.performItemClick(listView.getAdapter().getView(position, null, listView), position, position);
		assertTrue(Wait.until(() -> shadowOf(m_List).getDialogById(DeviceList.PROGRESS_CONNECTION_DIALOG) == null, 10000));
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.dismiss();
		// After the wait, the latest dialog is either the progress dialog (success) or the alert
		// shown after it. A null result therefore means "connected without an error dialog".
		return dialog instanceof ProgressDialog ? null : dialog;
	}

	private String errorOf(int position)
	{
		Dialog dialog = tap(position);
		// Reads the alert's android.R.id.message view and joins it to the title as "title /
		// message", the same form that text() builds.
		String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
		return shadowOf((AlertDialog) dialog).getTitle() + " / " + text;
	}

	// A tunnel service answering every lookup 200 with that body, where the app's services now point
	static HttpServer tunnel(Application app, String body) throws IOException
	{
		// Port 0 on loopback picks a free port. The handler answers every path with status 200 and
		// the body's UTF-8 byte length.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		// This service_host change remains after the server stops, so later taps reach the stopped
		// port until the test writes service_host again.
		app.getM_DbModel().updateStringSetting("service_host", "http://127.0.0.1:" + server.getAddress().getPort());
		return server;
	}

	private String text(int title, int message)
	{
		return m_App.getString(title) + " / " + m_App.getString(message);
	}

	// CameraList as DeviceList starts it, DeviceList going to the background under it
	private ActivityController<CameraList> openCameraList()
	{
		// Consumes the intent DeviceList started, so the next getNextStartedActivity call sees the
		// one after it.
		Intent intent = shadowOf(m_List).getNextStartedActivity();
		assertEquals(CameraList.class.getName(), intent.getComponent().getClassName());
		// DeviceList is paused and stopped before CameraList is set up, the order of a real screen
		// change.
		m_Controller.pause().stop();
		return Robolectric.buildActivity(CameraList.class, intent).setup();
	}

	@Test
	public void tapServerRowOpensCameraList() throws Exception
	{
		m_Server = server();
		addRow(m_Server, "admin", 0, null);

		// Position 1 is the first row under the section title. The first dialog shown must be the
		// progress dialog.
		assertNull(tap(1));
		assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
		assertTrue(m_Server.getLog().contains("LOGIN admin accepted"));
		CameraList cameraList = openCameraList().get();
		ListAdapter adapter = cameraList.getListAdapter();
		// Garage is sent as not visible
		String names = "";
		// Adapter items are maps keyed by the string form of the title view's id; positions 1 to 3
		// follow the section title.
		for (int i = 1; i <= 3; i++)
			names += ((Map<?, ?>) adapter.getItem(i)).get(String.valueOf(R.id.list_item_title)) + " ";
		assertEquals("Hall Parking Cellar ", names);

		// Menu Multiview replaces CameraList
		shadowOf(cameraList).clickMenuItem(CameraList.MULTIVIEW);
		assertEquals(Multiview.class.getName(), shadowOf(cameraList).getNextStartedActivity().getComponent().getClassName());
		assertTrue(cameraList.isFinishing());

		// The next connection opens Multiview, the last choice
		m_Controller.start().resume();
		assertNull(tap(1));
		assertEquals(Multiview.class.getName(), shadowOf(m_List).getNextStartedActivity().getComponent().getClassName());
	}

	// A view of the list row shown at that position
	private View row(ListView listView, int position, int id)
	{
		return listView.getChildAt(position).findViewById(id);
	}

	@Test
	public void cameraListPollsAndSetsIOs() throws Exception
	{
		// One camera and five IOs of different types; the "hidden" IO must not appear in the list.
		m_Server = new EbooServer(0).addCamera("Hall", "vd").addIO("Temperature", "label", "_").addIO("Light", "lamp", "1")
				.addIO("Heating", "switch", "0").addIO("Gate", "button", "0").addIO("Counter", "hidden", "7");
		m_Server.start();
		addRow(m_Server, "admin", 0, null);
		assertNull(tap(1));
		CameraList cameraList = openCameraList().get();
		ListView listView = cameraList.getListView();

		// Cameras title, Hall, IOs title, then every readable IO
		assertEquals(7, listView.getAdapter().getCount());
		// Light reads "1" and must show the lit bulb drawable. Polling must then change
		// Temperature from "_" to 22.5 after the server's value changes.
		assertTrue(Wait.until(() -> shadowOf(((ImageView) row(listView, 4, R.id.list_image_image)).getDrawable())
				.getCreatedFromResId() == R.drawable.lightbulb_on, 3000));
		assertEquals("_", ((TextView) row(listView, 3, R.id.list_label_labelRight)).getText().toString());
		m_Server.setIOValue("Temperature", 22.5);
		assertTrue(Wait.until(() -> ((TextView) row(listView, 3, R.id.list_label_labelRight)).getText().toString().equals("22.5"), 3000));

		// The switch and the button set their IO on the server, then read it back
		((Switch) row(listView, 5, R.id.list_switch_switch)).performClick();
		row(listView, 6, R.id.list_button_button).performClick();
		assertTrue(Wait.until(() -> m_Server.getLog().contains("IO_SET Gate 1.0")
				&& ((Switch) row(listView, 5, R.id.list_switch_switch)).isChecked(), 3000));
		assertTrue(m_Server.getLog().contains("IO_SET Heating 1.0"));

		// A stopped server: "connection lost", whose OK closes CameraList; DeviceList disconnects
		m_Server.stop();
		assertTrue(Wait.until(() -> shadowOf(cameraList).getDialogById(CameraList.CONNECTION_LOST_DIALOG) != null, 5000));
		AlertDialog lost = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(m_App.getString(R.string.connection_lost), shadowOf(lost).getMessage().toString());
		lost.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the OK click, so that CameraList can finish.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(cameraList.isFinishing());
		m_Controller.start().resume();
		// DeviceList is given CameraList's result by hand; after handling it, no device may remain
		// connected.
		shadowOf(m_List).receiveResult(shadowOf(m_List).getNextStartedActivityForResult().intent, shadowOf(cameraList).getResultCode(), shadowOf(cameraList).getResultIntent());
		assertNull(m_App.getM_p_Device());
	}

	// Waits until the box has ended its request and gives its result
	private RET result(EbooBox box)
	{
		// Both conditions are needed: the box back at EbooBox.G7.IDLE and its answer no longer
		// RET.WAIT.
		assertTrue(Wait.until(() -> box.getM_G7() == EbooBox.G7.IDLE && box.answer() != RET.WAIT, 5000));
		return box.answer();
	}

	@Test
	public void aRefusedSessionIsAskedAgain() throws Exception
	{
		// The first session, an IO's, is refused once
		m_Server = new EbooServer(0).setRefuseSessions(1);
		m_Server.start();
		addRow(m_Server, "admin", 0, null);
		assertNull(tap(1));

		// A session opened again after the connection goes to the camera asked for
		EbooBox box = m_App.getM_p_EbooBox();
		Camera hall = box.getM_CameraList().get(0);
		int session = hall.getM_SessionID();
		assertTrue(box.openSession(hall));
		assertEquals(RET.OK, result(box));
		assertTrue(hall.getM_SessionID() != session);
	}

	@Test
	public void liveStreamConnectsAgainAfterAFailedConnection() throws Exception
	{
		m_Server = server();
		addRow(m_Server, "admin", 0, null);
		assertNull(tap(1));
		EbooBox box = m_App.getM_p_EbooBox();
		Camera hall = box.getM_CameraList().get(0);

		// Server gone, then back on its port
		m_Server.stop();
		// While the server is down, the stream request is still accepted (true) but ends in
		// RET.ERROR. A new server on the same port then serves it.
		assertTrue(box.getLiveImageStreamForCamera(hall));
		assertEquals(RET.ERROR, result(box));
		// Reassigning m_Server makes tearDown stop the new server.
		m_Server = new EbooServer(m_Server.getPort());
		m_Server.start();
		assertTrue(box.getLiveImageStreamForCamera(hall));
		assertEquals(RET.OK, result(box));
		assertTrue(m_Server.getLog().toString().contains("STREAM Hall"));
	}

	@Test
	public void leavingTheAppDisconnectsWhenTheSettingIsOn() throws Exception
	{
		m_Server = server();
		addRow(m_Server, "admin", 0, null);
		// Runs once with the setting at 0 and once at 1, reusing the same DeviceList for both
		// taps.
		for (int disconnection = 0; disconnection <= 1; disconnection++)
		{
			m_App.getM_DbModel().updateIntSetting("disconnection", disconnection);
			assertNull(tap(1));
			ActivityController<CameraList> cameraList = openCameraList();
			// Home: no screen of the app in focus any more
			cameraList.pause().stop();
			// The condition never holds, so this waits the full 1.5 seconds before checking
			// whether the disconnection happened.
			Wait.until(() -> false, 1500);
			assertEquals(disconnection == 1, m_App.getM_p_Device() == null);
			assertEquals(disconnection == 1, cameraList.get().isFinishing());
			m_Controller.start().resume();
			// Resuming DeviceList and destroying this CameraList give the second round a fresh
			// start.
			cameraList.destroy();
		}
	}

	@Test
	public void connectionErrorsShowTheirDialogs() throws Exception
	{
		// Row order: good with a wrong password, a server stopped before use, a server with brand
		// 5, one with only the camera Garage added, then good with admin. Positions 1 to 5 follow
		// that order.
		EbooServer good = server();
		EbooServer foreign = new EbooServer(0).setBrand(5);
		foreign.start();
		EbooServer hidden = new EbooServer(0).addCamera("Garage", "d");
		hidden.start();
		EbooServer stopped = server();
		stopped.stop();
		addRow(good, "wrong", 0, null);
		addRow(stopped, "admin", 0, null);
		addRow(foreign, "admin", 0, null);
		addRow(hidden, "admin", 0, null);
		addRow(good, "admin", 0, null);
		try {
			assertEquals(text(R.string.access_denied, R.string.check_login_password), errorOf(1));
			assertEquals(text(R.string.server_unreachable, R.string.check_server_settings_connectivity), errorOf(2));
			assertEquals(text(R.string.access_denied, R.string.check_server_compatibility), errorOf(3));
			assertEquals(text(R.string.no_camera, R.string.check_server_settings), errorOf(4));

			// Cancel in the progress dialog disconnects
			ListView listView = m_List.getListView();
			// Cancel is pressed while the connection is still in progress. Afterwards there must
			// be no progress dialog and no device, and after 300 ms still no started activity.
			listView.performItemClick(null, 5, 5);
			ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
			progress.getButton(ProgressDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(shadowOf(m_List).getDialogById(DeviceList.PROGRESS_CONNECTION_DIALOG));
			assertNull(m_App.getM_p_Device());
			Wait.until(() -> false, 300);
			assertNull(shadowOf(m_List).getNextStartedActivity());

			// No network
			ConnectivityManager cm = (ConnectivityManager) m_App.getSystemService(Context.CONNECTIVITY_SERVICE);
			// A null active network makes the same good row fail with network_not_found.
			shadowOf(cm).setActiveNetworkInfo(null);
			assertEquals(text(R.string.network_not_found, R.string.connect_via_wifi_cellular), errorOf(5));
		} finally {
			// Stops the servers held only in locals; stopped has already been stopped.
			good.stop();
			foreign.stop();
			hidden.stop();
		}
	}

	@Test
	public void tunnelServiceLooksUpTheProductCode() throws Exception
	{
		m_Server = server();
		m_Web = new WebServices(0);
		// Products P-1, P-2 and P-3 are registered with 200, 402 and 204; P-9 is not registered at
		// all.
		m_Web.setEboo("127.0.0.1", m_Server.getPort());
		m_Web.putProduct("P-1", "Office", 200);
		m_Web.putProduct("P-2", "Shop", 402);
		m_Web.putProduct("P-3", "Garage", 204);
		m_Web.setAccount("admin", "admin");
		m_Web.start();
		m_App.getM_DbModel().updateStringSetting("service_host", "http://127.0.0.1:" + m_Web.getPort());
		addRow(m_Server, "wrong", 1, "P-1");
		addRow(m_Server, "admin", 1, "P-2");
		addRow(m_Server, "admin", 1, "P-9");
		addRow(m_Server, "admin", 1, "P-3");
		addRow(m_Server, "admin", 1, "P-1");

		// Rows 1 to 4: a wrong password on P-1, P-2 at 402 (expired), P-9 unknown, and P-3 at 204,
		// which ends as service unreachable.
		assertEquals(text(R.string.access_denied, R.string.check_login_password), errorOf(1));
		assertEquals(text(R.string.connect_expired_service, R.string.connect_please_contact_your_dealer), errorOf(2));
		assertEquals(text(R.string.connect_product_code_not_found, R.string.connect_check_server_settings), errorOf(3));
		String unreachable = text(R.string.connect_service_unreachable, R.string.connect_check_server_accessing);
		assertEquals(unreachable, errorOf(4));

		// No mobile entry with a port above 0, an empty port, a body that isn't a list of entries,
		// then the service gone: "service unreachable" too
		m_Web.setEboo("127.0.0.1", 0);
		assertEquals(unreachable, errorOf(5));
		for (String body : new String[] {"[{\"protocol\":\"mobile\",\"ssh_server_host\":\"127.0.0.1\",\"remote_port\":\"\"}]", "Bad gateway"}) {
			HttpServer tunnel = tunnel(m_App, body);
			assertEquals(unreachable, errorOf(5));
			tunnel.stop(0);
		}
		// service_host still points at the last tunnel server, which has been stopped.
		assertEquals(unreachable, errorOf(5));
		m_Web.setEboo("127.0.0.1", m_Server.getPort());
		// Restores the address and service_host, so row 5 connects through the lookup, which is
		// logged as a 200 for P-1.
		m_App.getM_DbModel().updateStringSetting("service_host", "http://127.0.0.1:" + m_Web.getPort());

		assertNull(tap(5));
		Intent intent = shadowOf(m_List).getNextStartedActivity();
		assertEquals(CameraList.class.getName(), intent.getComponent().getClassName());
		assertTrue(m_Web.getLog().contains("GET /connect/tunnel/P-1 -> 200"));
	}
}
