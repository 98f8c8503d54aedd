/*
 * Drives Protocol and ProtocolRealTime, threads that take one request at a time and report through
 * answer(), against an in-process EbooServer or a bare ServerSocket writing raw bytes. Each
 * request is followed by await(), which polls answer() while it is WAIT for up to 10 seconds, so a
 * request goes out only after the previous one ended. connect() starts a server and a connected
 * Protocol; openCamera() loads the camera list and opens a management session, copying its id and
 * status onto the named camera. Every started thread goes in m_Threads, and tearDown stops them,
 * then the server.
 */
package fr.norroto.library.networking.communication.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fr.norroto.library.device.Camera;
import fr.norroto.library.device.IO;
import fr.norroto.library.error.Error.RET;
import fr.norroto.library.utils.Version;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

import standin.EbooServer;

/**
 * Protocol's requests and answers, and its error paths, against the Eboo server stand-in.
 */
public class ProtocolTest {
	private EbooServer m_Server;
	/**
	 * Every thread a test starts, so tearDown stops it even after a failed assertion.
	 */
	private final List<Thread> m_Threads = new ArrayList<Thread>();

	@After
	public void tearDown() {
		for (Thread t : m_Threads) {
			// Only Protocol and ProtocolRealTime are ever added, so anything not a Protocol is
			// cast to ProtocolRealTime.
			if (t instanceof Protocol)
				((Protocol) t).stopThread();
			else
				((ProtocolRealTime) t).stopThread();
		}
		if (m_Server != null)
			m_Server.stop();
	}

	/**
	 * Polls every 2 ms; a result still WAIT after 10 seconds is returned as is and fails the
	 * caller's assertion.
	 */
	private static RET await(Protocol p) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (p.answer() == RET.WAIT && System.currentTimeMillis() < end)
			Thread.sleep(2);
		return p.answer();
	}

	private Protocol connect(EbooServer server) throws Exception {
		m_Server = server;
		server.start();
		Protocol p = new Protocol("127.0.0.1", Integer.toString(server.getPort()));
		m_Threads.add(p);
		p.start();
		p.tcpConnect();
		assertEquals(RET.OK, await(p));
		return p;
	}

	private Camera openCamera(Protocol p, String name) throws Exception {
		ArrayList<Camera> list = new ArrayList<Camera>();
		p.camerasList(list);
		assertEquals(RET.OK, await(p));
		// One-element arrays are out parameters that managementSession fills once the answer is
		// in.
		int[] id = new int[1];
		byte[] status = new byte[1];
		p.managementSession(id, status, true);
		assertEquals(RET.OK, await(p));
		for (Camera c : list) {
			if (c.getM_Name().equals(name)) {
				c.setM_SessionID(id[0]);
				c.setM_SessionStatus(status[0]);
				return c;
			}
		}
		// No camera of that name fails the test with the name as message.
		throw new AssertionError(name);
	}

	@Test
	public void connectRefusedAndRequestWithoutConnection() throws Exception {
		// Binding then closing a socket yields a free port with nothing listening, so the connect
		// is refused.
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Protocol p = new Protocol("127.0.0.1", Integer.toString(port));
		m_Threads.add(p);
		p.start();
		p.tcpConnect(2000);
		assertEquals(RET.ERROR, await(p));
		// A request after a failed connect answers CONNECTION_CLOSED, not ERROR; host and port
		// stay as given.
		p.brand(new byte[1]);
		assertEquals(RET.CONNECTION_CLOSED, await(p));
		assertEquals("127.0.0.1", p.getHost());
		assertEquals(Integer.toString(port), p.getPort());
	}

	@Test
	public void versionBrandProductCodeAndLogin() throws Exception {
		// setBrand(null) makes brand() answer NO_DATA below.
		Protocol p = connect(new EbooServer(0).setVersion("4.7.1").setBrand(null).setProductCode("ABC-1").setLogin("user").setPassword("secret"));
		Version version = new Version();
		p.infosVersion(version, new byte[1]);
		assertEquals(RET.OK, await(p));
		assertEquals("4.7.1", p.getM_p_Version().toString());
		// compare returns 1 for 4.7.1 against 4.7.2, the argument being the newer.
		assertEquals(1, version.compare("4.7.2"));

		p.brand(new byte[1]);
		assertEquals(RET.NO_DATA, await(p));
		String[] code = new String[1];
		p.productCode(code);
		assertEquals(RET.OK, await(p));
		assertEquals("ABC-1", code[0]);

		// accepted starts true so the refusal visibly sets it false; both logins answer OK and the
		// verdict is in the array.
		boolean[] accepted = { true };
		p.connectionRequest("user", "wrong", accepted);
		assertEquals(RET.OK, await(p));
		assertFalse(accepted[0]);
		p.connectionRequest("user", "secret", accepted);
		assertEquals(RET.OK, await(p));
		assertTrue(accepted[0]);
		assertEquals(Arrays.asList("LOGIN user refused", "LOGIN user accepted"), m_Server.getLog());
	}

	@Test
	public void cameraAndIOListsWithRightsAndSessions() throws Exception {
		Protocol p = connect(new EbooServer(0));
		byte[] brand = new byte[1];
		p.brand(brand);
		assertEquals(RET.OK, await(p));
		assertEquals(1, brand[0]);

		ArrayList<Camera> cameras = new ArrayList<Camera>();
		p.camerasList(cameras);
		assertEquals(RET.OK, await(p));
		assertEquals(4, cameras.size());
		// The four cameras cover full rights, consult only, hidden, and visible but not
		// displayable; identifiers must differ.
		Camera hall = cameras.get(0), parking = cameras.get(1), garage = cameras.get(2), cellar = cameras.get(3);
		assertEquals("Hall", hall.getM_Name());
		assertTrue(hall.isVisible() && hall.isDisplayable() && hall.isConsultable() && hall.isExportable() && hall.isPilotable());
		assertTrue(parking.isConsultable() && !parking.isExportable() && !parking.isPilotable());
		assertFalse(garage.isVisible());
		assertTrue(cellar.isVisible() && !cellar.isDisplayable());
		assertTrue(hall.getM_Identifier() != parking.getM_Identifier());

		ArrayList<IO> ios = new ArrayList<IO>();
		p.IOList(ios);
		assertEquals(RET.OK, await(p));
		assertEquals(5, ios.size());
		int[] types = new int[5];
		for (int i = 0; i < 5; i++)
			types[i] = ios.get(i).getM_Type();
		assertArrayEquals(new int[] { 2, 1, 0, 8, 2 }, types);
		// The first and last IOs are both type 2, yet only the first is readable.
		assertTrue(ios.get(0).isReadEnable());
		assertFalse(ios.get(4).isReadEnable());

		int[] id = new int[1];
		byte[] status = new byte[1];
		p.managementSession(id, status, true);
		assertEquals(RET.OK, await(p));
		int first = id[0];
		// A second session request gets a new id, with status 1.
		p.managementSession(id, status, true);
		assertEquals(RET.OK, await(p));
		assertTrue(id[0] != first && status[0] == 1);
	}

	@Test
	public void imagePerModeAtRequestedSize() throws Exception {
		Protocol p = connect(new EbooServer(0));
		Camera cam = openCamera(p, "Parking");
		cam.setM_Width((short) 320);
		cam.setM_Height((short) 240);
		cam.setM_Zoom((short) 2);
		cam.setM_CenterX((short) 300);
		cam.setM_CenterY((short) 700);
		cam.setM_Quality((short) 50);
		long now = EbooServer.nowWall();
		long d = now - now % 60000 - 3600000 + 30500; // hh:mm:30.5, an hour ago
		// With d at hh:mm:30.5 every expected date is a whole second or minute: d + 500 is
		// hh:mm:31, d - 500 is hh:mm:30, d + 29500 is the next minute's :00 and d - 30500 is
		// hh:mm:00.
		long[][] expected = { { 1, d + 500 }, { 2, d - 500 }, { 3, d + 29500 }, { 4, d - 30500 }, { 5, d - 500 }, { 7, d + 500 }, { 8, d - 500 }, { 9, d + 500 } };
		for (long[] e : expected) {
			cam.setM_Mode((byte) e[0]);
			// Reset each time, since getImage writes the answer's date back onto the camera.
			cam.setM_Date(d);
			p.getImage(cam);
			assertEquals(RET.OK, await(p));
			assertEquals("mode " + e[0], e[1], cam.getM_Date());
			assertEquals(1, cam.getM_Status());
		}
		assertTrue(m_Server.getLog().get(0).startsWith("IMAGE Parking mode=1"));

		// Mode 0 gives a current image: its date is within 5 s of the server clock and its one
		// sub-image is a JPEG at the asked 320x240.
		cam.setM_Mode((byte) 0);
		p.getImage(cam);
		assertEquals(RET.OK, await(p));
		assertTrue(Math.abs(cam.getM_Date() - EbooServer.nowWall()) < 5000);
		assertEquals(1, cam.getM_NbImage());
		// Sub-images are maps; the buffer key holds the JPEG bytes.
		byte[] jpeg = (byte[]) cam.getM_UnderImage().get(0).get("buffer");
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(jpeg));
		assertEquals(320, img.getWidth());
		assertEquals(240, img.getHeight());
		assertEquals(320, cam.getM_ImageWidth());
	}

	@Test
	public void ptzEventMatrixAndSnapshotRecorded() throws Exception {
		Protocol p = connect(new EbooServer(0));
		Camera cam = openCamera(p, "Hall");
		cam.setM_PTZ_X(375);
		cam.setM_PTZ_Y(500);
		cam.setM_PTZ_Z(0);
		p.cameraPiloting(cam, 0);
		assertEquals(RET.OK, await(p));
		cam.setM_PTZ_X(0);
		cam.setM_PTZ_Z(200);
		// The second argument selects slide (0) or zoom (1) in the log; the zoom keeps y at 500
		// from the slide.
		p.cameraPiloting(cam, 1);
		assertEquals(RET.OK, await(p));

		// 1200 cells in rows of 40, so 30 rows; index is row * 40 + col, so rows 2-3 and columns
		// 5-9 set 10 cells, row 2 col 5 being 85.
		boolean[] cells = new boolean[1200];
		for (int row = 2; row < 4; row++)
			for (int col = 5; col < 10; col++)
				cells[row * 40 + col] = true;
		p.setEventMatrix(cells, cam);
		assertEquals(RET.OK, await(p));

		p.captureImage(cam);
		assertEquals(RET.OK, await(p));
		byte[] jpeg = cam.getM_FileBuffer().toByteArray();
		assertEquals(640, ImageIO.read(new ByteArrayInputStream(jpeg)).getWidth());
		// With snapshots refused the answer is NO_DATA, not ERROR.
		m_Server.setRefuseSnapshot(true);
		p.captureImage(cam);
		assertEquals(RET.NO_DATA, await(p));

		assertEquals(Arrays.asList("PTZ_SLIDE Hall x=375 y=500 z=0", "PTZ_ZOOM Hall x=0 y=500 z=200",
				"EVENT_MATRIX Hall cells=10 rows=2-3 cols=5-9", "SNAPSHOT Hall ok", "SNAPSHOT Hall refused"), m_Server.getLog());
	}

	@Test
	public void ioGetSetRoundTripAndValueChanged() throws Exception {
		Protocol p = connect(new EbooServer(0));
		ArrayList<IO> ios = new ArrayList<IO>();
		p.IOList(ios);
		assertEquals(RET.OK, await(p));
		IO temperature = ios.get(0), heating = ios.get(2);

		p.getIOValue(temperature);
		assertEquals(RET.OK, await(p));
		// The first read marks the value changed, reading the same value clears the flag, and a
		// new server value sets it again.
		assertTrue(temperature.getM_Status() && temperature.getM_f_ValueChanged());
		assertEquals(21.5, temperature.getM_Value(), 0);
		p.getIOValue(temperature);
		assertEquals(RET.OK, await(p));
		assertFalse(temperature.getM_f_ValueChanged());
		m_Server.setIOValue("Temperature", -3.25);
		p.getIOValue(temperature);
		assertEquals(RET.OK, await(p));
		assertTrue(temperature.getM_f_ValueChanged());
		assertEquals(-3.25, temperature.getM_Value(), 0);

		heating.setM_SetValue(1);
		p.setIOValue(heating);
		assertEquals(RET.OK, await(p));
		assertEquals(Arrays.asList("IO_SET Heating 1.0"), m_Server.getLog());
		p.getIOValue(heating);
		assertEquals(RET.OK, await(p));
		assertEquals(1.0, heating.getM_Value(), 0);

		p.getIOValue(ios.get(4)); // not readable: refused
		assertEquals(RET.ERROR, await(p));
	}

	@Test
	public void ioValueCutShortByTheServer() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			Protocol p = new Protocol("127.0.0.1", Integer.toString(server.getLocalPort()));
			m_Threads.add(p);
			p.start();
			p.tcpConnect();
			try (Socket s = server.accept()) {
				assertEquals(RET.OK, await(p));
				p.getIOValue(new IO());
				// The request is read whole before the answer is written, so the cut answer
				// follows the request.
				s.getInputStream().readNBytes(17);
				// status OK, valid, then 3 of the value's 8 bytes
				s.getOutputStream().write(new byte[] { 'o', 'b', 'o', 'o', 2, 0, 12, 0, 1, 0, 0, 0 });
			}
			// The socket closes after part of the value, so the read ends early and Protocol
			// answers ERROR.
			assertEquals(RET.ERROR, await(p));
		}
	}

	@Test
	public void serverStoppedMidConnection() throws Exception {
		Protocol p = connect(new EbooServer(0));
		ArrayList<IO> ios = new ArrayList<IO>();
		p.IOList(ios);
		assertEquals(RET.OK, await(p));
		m_Server.stop();
		p.getIOValue(ios.get(0));
		// The first request after the stop may meet a closed connection or a read error, by
		// timing; the next one always gets CONNECTION_CLOSED.
		RET ret = await(p);
		assertTrue(ret.toString(), ret == RET.CONNECTION_CLOSED || ret == RET.ERROR);
		p.getIOValue(ios.get(0));
		assertEquals(RET.CONNECTION_CLOSED, await(p));
	}

	@Test
	public void liveStreamFramesForProtocolRealTime() throws Exception {
		Protocol p = connect(new EbooServer(0));
		Camera cam = openCamera(p, "Hall");
		cam.setM_Width((short) 160);
		cam.setM_Height((short) 120);
		// ProtocolRealTime opens its own connection to the same server.
		ProtocolRealTime rt = new ProtocolRealTime(p.getHost(), p.getPort());
		m_Threads.add(rt);
		rt.start();
		rt.tcpConnect();
		// One 10-second deadline is shared by every wait in this test.
		long end = System.currentTimeMillis() + 10000;
		// Waits for OK itself, since before any request the answer may not be WAIT.
		while (rt.answer() != RET.OK && System.currentTimeMillis() < end)
			Thread.sleep(2);
		for (int i = 0; i < 2; i++) {
			rt.getLiveImageStream(cam, (byte) 1);
			while (rt.answer() == RET.WAIT && System.currentTimeMillis() < end)
				Thread.sleep(2);
			assertEquals(RET.OK, rt.answer());
			assertEquals(1, cam.getM_Status());
			assertTrue(cam.getM_NbImage() >= 1);
			assertEquals(160, cam.getM_ImageWidth());
		}
		// A new size restarts the stream: frames of the new size follow
		cam.setM_Width((short) 120);
		// Up to five requests, as frames of the old size may still come before the restarted
		// stream's first.
		for (int i = 0; i < 5 && cam.getM_ImageWidth() != 120; i++) {
			rt.getLiveImageStream(cam, (byte) 1);
			while (rt.answer() == RET.WAIT && System.currentTimeMillis() < end)
				Thread.sleep(2);
			assertEquals(RET.OK, rt.answer());
		}
		assertEquals(120, cam.getM_ImageWidth());
		assertEquals(1, cam.getM_Status());
		// containsAll ignores order and any other log lines.
		assertTrue(m_Server.getLog().containsAll(Arrays.asList("STREAM Hall start 160x120 centre=0,0 zoom=0", "STREAM Hall start 120x120 centre=0,0 zoom=0")));
	}

	/** A live stream on a plain socket: the stream is asked once connected, frames are written by the test. */
	private ProtocolRealTime stream(ServerSocket server, Camera cam) throws Exception {
		ProtocolRealTime rt = new ProtocolRealTime("127.0.0.1", Integer.toString(server.getLocalPort()));
		m_Threads.add(rt);
		rt.start();
		rt.tcpConnect();
		long end = System.currentTimeMillis() + 10000;
		while (rt.answer() != RET.OK && System.currentTimeMillis() < end)
			Thread.sleep(2);
		// The request is sent without awaiting its answer; the test then writes frames itself.
		rt.getLiveImageStream(cam, (byte) 1);
		return rt;
	}

	private static RET await(ProtocolRealTime rt) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (rt.answer() == RET.WAIT && System.currentTimeMillis() < end)
			Thread.sleep(2);
		return rt.answer();
	}

	/** An image frame with one sub-image of the given length, whose bytes follow */
	private static byte[] frame(int length) throws Exception {
		// DataOutputStream writes the fields big-endian; only the final int, the sub-image length,
		// varies, and the caller writes the sub-image bytes.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.write(ProtocolRealTime.header);
		d.write(new byte[] { 1, 0 });
		d.writeLong(0);
		d.writeShort(160);
		d.writeShort(120);
		d.writeByte(1);
		d.writeInt(0);
		d.writeInt(length);
		return b.toByteArray();
	}

	@Test
	public void liveImageHoldingTheHeaderBytes() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			Camera cam = new Camera();
			ProtocolRealTime rt = stream(server, cam);
			try (Socket s = server.accept()) {
				OutputStream out = s.getOutputStream();
				// The sub-image's 10 bytes are the header bytes and three more, which must be
				// taken as image data from the declared length, not as a new frame.
				out.write(frame(10));
				out.write(ProtocolRealTime.header);
				out.write(new byte[] { 1, 2, 3 });
				assertEquals(RET.OK, await(rt));
				assertEquals(10, cam.getM_UnderImage().get(0).get("size"));
			}
		}
	}

	@Test
	public void liveFrameOverTheBufferLimitThenAHeaderEndingARead() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			Camera cam = new Camera();
			ProtocolRealTime rt = stream(server, cam);
			try (Socket s = server.accept()) {
				OutputStream out = s.getOutputStream();
				// The big frame passes the 4 MiB limit by one byte, then its last bytes come with the next header
				byte[] big = frame(4 * 1024 * 1024);
				out.write(big);
				// Zero bytes bring the total written to 4 MiB + 1, frame heading included; with
				// big.length - 1 more below the sub-image gets exactly its 4 MiB.
				out.write(new byte[4 * 1024 * 1024 + 1 - big.length]);
				long end = System.currentTimeMillis() + 20000;
				// Waits, up to 20 s, until the reader has buffered past the limit, so the rest
				// arrives in later reads.
				while (rt.m_Buffer.size() <= 4 * 1024 * 1024 && System.currentTimeMillis() < end)
					Thread.sleep(2);
				out.write(new byte[big.length - 1]);
				out.write(ProtocolRealTime.header);
				out.flush();
				// The pause lets the header end a read by itself before the rest of the next frame
				// comes.
				Thread.sleep(100);
				byte[] next = frame(5);
				// The next frame is sent from its byte 7, relying on the header written just above
				// as its start.
				out.write(next, 7, next.length - 7);
				out.write(new byte[5]);
				out.write(ProtocolRealTime.header);
				assertEquals(RET.OK, await(rt));
				// The camera's first sub-image is the 5-byte one, so the frame past the limit did
				// not become the image.
				assertEquals(5, cam.getM_UnderImage().get(0).get("size"));
			}
		}
	}
}
