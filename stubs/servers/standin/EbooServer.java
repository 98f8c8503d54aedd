package standin;

/*
 * Stand-in for the Eboo server, for runs and tests (JDK only, one TCP port). It answers the app's
 * own wire format, written down once at the top of
 * src/main/java/fr/norroto/library/networking/communication/protocol/Protocol.java: every request
 * of Protocol on the main connection, and ProtocolRealTime's live stream (command 24) on a second
 * connection to the same port, one frame every 1/fps s until the stop request or the socket closes.
 *
 * Recording it plays back: one image per second (STEP_MS) and one event per minute (EVENT_MS),
 * as far back as asked; nothing after "now". Dates are local wall time kept as epoch millis, as the
 * app keeps them. Each JPEG is drawn here: a grid and a clock showing the image's date, cropped at
 * the requested centre and zoom (and moved by the PTZ position on a PTZ camera), at the requested
 * size, with the camera name, the date and the mode written on it.
 *
 * Command line: java -cp target/test-classes standin.EbooServer [options]
 *   --port N                  listening port (default 9000; 0 picks a free one)
 *   --login L --password P    the account (default admin / admin)
 *   --version A.B.C           server version (default 4.8.5; below 4.7.2 the app asks for live
 *                             images one by one instead of the stream)
 *   --brand N|none            brand id (default 1; none: the brand request answers "no data")
 *   --product-code S          product code (default none: "no data")
 *   --camera NAME:RIGHTS      a camera, repeatable; RIGHTS letters: v visible, d displayable,
 *                             c consultable (calendar, VCR), e exportable (snapshot), p pilotable
 *                             (PTZ), e.g. "Hall:vdcep"
 *   --io NAME:KIND:VALUE      an IO, repeatable; KIND label (value), lamp (bulb), switch (boolean
 *                             output), button (pulse output), hidden (not readable) or a number
 *                             (the raw type bits); VALUE a number, or _ for a value not known
 *   --refuse-snapshot         snapshots answer "refused" (the app shows "photo not shot")
 *   --refuse-sessions N       the first N open-session requests answer "refused" (status 2)
 *   --fps N                   live stream frames per second (default 5)
 * Without any --camera: Hall (PTZ, every right), Parking (no snapshot), Garage (not visible),
 * Cellar (no display right). Without any --io: one IO of each kind.
 * In-process: new EbooServer(0), the setters, start(), getPort(), stop(); getLog() gives the PTZ,
 * event-matrix, IO-set, snapshot, login, stream and playback-image requests received, e.g.
 * "PTZ_SLIDE Hall x=375 y=500 z=0", "IO_SET Light 1.0"; setIOValue changes an IO for the next poll.
 */

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class EbooServer {

	// Command numbers, as in Protocol.java
	public static final int CMD_INFOS_VERSION = 1;
	public static final int CMD_BRAND = 2;
	public static final int CMD_PRODUCT_CODE = 3;
	public static final int CMD_CONNECTION_REQUEST = 4;
	public static final int CMD_IO_LIST = 5;
	public static final int CMD_MANAGEMENT_SESSION = 6;
	public static final int CMD_CAMERAS_LIST = 7;
	public static final int CMD_GET_IMAGE = 8;
	public static final int CMD_CAMERA_PILOTING = 9;
	public static final int CMD_CAPTURE_IMAGE = 10;
	public static final int CMD_SET_EVENT_MATRIX = 11;
	public static final int CMD_IO_GET_VALUE = 12;
	public static final int CMD_IO_SET_VALUE = 13;
	public static final int CMD_LIVE_STREAM = 24;

	// Camera rights bits, as in Protocol.java
	public static final int RIGHT_VISIBLE = 1;
	public static final int RIGHT_DISPLAYABLE = 2;
	public static final int RIGHT_CONSULTABLE = 4;
	public static final int RIGHT_EXPORTABLE = 8;
	public static final int RIGHT_PILOTABLE = 16;

	// IO type bits read by IOAdapter, and IO rights bits
	public static final int IO_TYPE_SWITCH = 0;
	public static final int IO_TYPE_LAMP = 1;
	public static final int IO_TYPE_LABEL = 2;
	public static final int IO_TYPE_BUTTON = 8;
	public static final int IO_RIGHT_READ = 1;
	public static final int IO_RIGHT_WRITE = 2;

	public static final long STEP_MS = 1000;
	public static final long EVENT_MS = 60000;

	private static final int MAX_LOG = 10000;
	private static final long END_DELAY_MS = 100;

	public static class CameraDef {
		public final int m_Identifier;
		public final String m_Name;
		public final int m_Rights;
		// PTZ position: centre 0..1000 on each axis, zoom factor 1..10
		int m_PanX = 500;
		int m_PanY = 500;
		float m_PtzZoom = 1;

		CameraDef(int identifier, String name, int rights) {
			m_Identifier = identifier;
			m_Name = name;
			m_Rights = rights;
		}
	}

	public static class IODef {
		public final int m_Identifier;
		public final String m_Name;
		public final int m_Type;
		public final int m_Rights;
		volatile double m_Value;
		volatile boolean m_Status;

		IODef(int identifier, String name, int type, int rights, double value, boolean status) {
			m_Identifier = identifier;
			m_Name = name;
			m_Type = type;
			m_Rights = rights;
			m_Value = value;
			m_Status = status;
		}
	}

	private int m_Port;
	private String m_Login = "admin";
	private String m_Password = "admin";
	private String m_Version = "4.8.5";
	private int m_AppID = 0;
	private Integer m_Brand = 1;
	private String m_ProductCode;
	private volatile boolean m_f_RefuseSnapshot;
	private int m_RefuseSessions;
	private int m_Fps = 5;
	private boolean m_f_Echo;
	private final List<CameraDef> m_Cameras = new ArrayList<CameraDef>();
	private final List<IODef> m_IOs = new ArrayList<IODef>();
	private final List<String> m_Log = Collections.synchronizedList(new ArrayList<String>());

	private ServerSocket m_ServerSocket;
	private final List<Socket> m_Sockets = Collections.synchronizedList(new ArrayList<Socket>());
	private volatile boolean m_f_Running;
	private int m_NextSession = 1;

	public EbooServer(int port) {
		m_Port = port;
	}

	public static void main(String[] args) throws Exception {
		EbooServer server = new EbooServer(9000);
		for (int i = 0; i < args.length; i++) {
			String a = args[i];
			switch (a) {
				case "--port": server.m_Port = Integer.parseInt(args[++i]); break;
				case "--login": server.setLogin(args[++i]); break;
				case "--password": server.setPassword(args[++i]); break;
				case "--version": server.setVersion(args[++i]); break;
				case "--brand":
					String b = args[++i];
					server.setBrand(b.equals("none") ? null : Integer.decode(b));
					break;
				case "--product-code": server.setProductCode(args[++i]); break;
				case "--camera": {
					String[] p = args[++i].split(":");
					server.addCamera(p[0], p.length > 1 ? p[1] : "vd");
					break;
				}
				case "--io": {
					String[] p = args[++i].split(":");
					server.addIO(p[0], p.length > 1 ? p[1] : "label", p.length > 2 ? p[2] : "0");
					break;
				}
				case "--refuse-snapshot": server.setRefuseSnapshot(true); break;
				case "--refuse-sessions": server.setRefuseSessions(Integer.parseInt(args[++i])); break;
				case "--fps": server.m_Fps = Integer.parseInt(args[++i]); break;
				default:
					System.err.println("unknown option " + a + " (see the comment at the top of EbooServer.java)");
					System.exit(2);
			}
		}
		server.m_f_Echo = true;
		server.start();
		System.out.println("EbooServer listening on port " + server.getPort() + ", login " + server.m_Login + " / " + server.m_Password);
		for (CameraDef c : server.m_Cameras)
			System.out.println("  camera " + c.m_Identifier + " " + c.m_Name + " rights " + c.m_Rights);
		for (IODef io : server.m_IOs)
			System.out.println("  io " + io.m_Identifier + " " + io.m_Name + " type " + io.m_Type + " rights " + io.m_Rights + " value " + (io.m_Status ? io.m_Value : "_"));
		Thread.currentThread().join();
	}

	/*
	 * Configuration (before start(), except the snapshot refusal and the IO values)
	 */
	public EbooServer setLogin(String login) { m_Login = login; return this; }
	public EbooServer setPassword(String password) { m_Password = password; return this; }
	public EbooServer setVersion(String version) { m_Version = version; return this; }
	public EbooServer setBrand(Integer brand) { m_Brand = brand; return this; }
	public EbooServer setProductCode(String code) { m_ProductCode = code; return this; }
	public EbooServer setRefuseSnapshot(boolean refuse) { m_f_RefuseSnapshot = refuse; return this; }
	public EbooServer setRefuseSessions(int count) { m_RefuseSessions = count; return this; }

	/** rights: letters v d c e p (see the top comment) */
	public EbooServer addCamera(String name, String rights) {
		int r = 0;
		for (char ch : rights.toCharArray()) {
			switch (ch) {
				case 'v': r |= RIGHT_VISIBLE; break;
				case 'd': r |= RIGHT_DISPLAYABLE; break;
				case 'c': r |= RIGHT_CONSULTABLE; break;
				case 'e': r |= RIGHT_EXPORTABLE; break;
				case 'p': r |= RIGHT_PILOTABLE; break;
				default: break;
			}
		}
		m_Cameras.add(new CameraDef(m_Cameras.size() + 1, name, r));
		return this;
	}

	/** kind: label, lamp, switch, button, hidden or the type bits; value: a number or "_" */
	public EbooServer addIO(String name, String kind, String value) {
		int type;
		int rights = IO_RIGHT_READ;
		switch (kind) {
			case "label": type = IO_TYPE_LABEL; break;
			case "lamp": type = IO_TYPE_LAMP; break;
			case "switch": type = IO_TYPE_SWITCH; rights |= IO_RIGHT_WRITE; break;
			case "button": type = IO_TYPE_BUTTON; rights |= IO_RIGHT_WRITE; break;
			case "hidden": type = IO_TYPE_LABEL; rights = 0; break;
			default: type = Integer.decode(kind); rights |= IO_RIGHT_WRITE; break;
		}
		boolean status = !value.equals("_");
		m_IOs.add(new IODef(100 + m_IOs.size() + 1, name, type, rights, status ? Double.parseDouble(value) : 0, status));
		return this;
	}

	/** Changes an IO's value as the next poll reads it. */
	public void setIOValue(String name, double value) {
		IODef io = findIO(name);
		io.m_Value = value;
		io.m_Status = true;
	}

	public double getIOValue(String name) {
		return findIO(name).m_Value;
	}

	/** The requests received, oldest first (see the top comment). */
	public List<String> getLog() {
		return m_Log;
	}

	public int getPort() {
		return m_Port;
	}

	public synchronized void start() throws IOException {
		if (m_Cameras.isEmpty()) {
			addCamera("Hall", "vdcep");
			addCamera("Parking", "vdc");
			addCamera("Garage", "dce");
			addCamera("Cellar", "v");
		}
		if (m_IOs.isEmpty()) {
			addIO("Temperature", "label", "21.5");
			addIO("Light", "lamp", "1");
			addIO("Heating", "switch", "0");
			addIO("Gate", "button", "0");
			addIO("Counter", "hidden", "7");
		}
		m_ServerSocket = new ServerSocket();
		m_ServerSocket.setReuseAddress(true);
		m_ServerSocket.bind(new InetSocketAddress(m_Port));
		m_Port = m_ServerSocket.getLocalPort();
		m_f_Running = true;
		Thread t = new Thread(this::acceptLoop, "EbooServer-accept");
		t.setDaemon(true);
		t.start();
	}

	/** Closes the listening socket and every open connection. */
	public synchronized void stop() {
		m_f_Running = false;
		try {
			if (m_ServerSocket != null)
				m_ServerSocket.close();
		} catch (IOException e) {
			// already closed
		}
		synchronized (m_Sockets) {
			for (Socket s : m_Sockets) {
				try {
					s.close();
				} catch (IOException e) {
					// already closed
				}
			}
			m_Sockets.clear();
		}
	}

	private void acceptLoop() {
		while (m_f_Running) {
			try {
				Socket s = m_ServerSocket.accept();
				m_Sockets.add(s);
				Thread t = new Thread(new Connection(s), "EbooServer-connection");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private void log(String line) {
		synchronized (m_Log) {
			if (m_Log.size() >= MAX_LOG)
				m_Log.remove(0);
			m_Log.add(line);
		}
		if (m_f_Echo)
			System.out.println(line);
	}

	private IODef findIO(String name) {
		for (IODef io : m_IOs)
			if (io.m_Name.equals(name))
				return io;
		throw new IllegalArgumentException("no IO " + name);
	}

	private CameraDef findCamera(int id) {
		for (CameraDef c : m_Cameras)
			if (c.m_Identifier == id)
				return c;
		return null;
	}

	private IODef findIO(int id) {
		for (IODef io : m_IOs)
			if (io.m_Identifier == id)
				return io;
		return null;
	}

	/*
	 * Dates
	 */
	/** Now, as local wall time kept as epoch millis */
	public static long nowWall() {
		long now = System.currentTimeMillis();
		return now + TimeZone.getDefault().getOffset(now);
	}

	public static String formatWall(long date) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(date));
	}

	private static long floor(long d, long step) {
		return Math.floorDiv(d, step) * step;
	}

	private static long ceil(long d, long step) {
		return -Math.floorDiv(-d, step) * step;
	}

	/**
	 * The date of the recorded image that a request of this mode and date gives: 0 live, 1/2
	 * next/previous image, 3/4 next/previous event, 5 (and 6) image at or before the date, 7 image
	 * at or after it, 8 backward play (at or before), 9 forward play (at or after). Never after now.
	 */
	public static long answerDate(int mode, long date, long now) {
		long d;
		switch (mode) {
			case 0: return now;
			case 1: d = floor(date, STEP_MS) + STEP_MS; break;
			case 2: d = ceil(date, STEP_MS) - STEP_MS; break;
			case 3: d = floor(date, EVENT_MS) + EVENT_MS; break;
			case 4: d = ceil(date, EVENT_MS) - EVENT_MS; break;
			case 7:
			case 9: d = ceil(date, STEP_MS); break;
			default: d = floor(date, STEP_MS); break;
		}
		return Math.min(d, floor(now, STEP_MS));
	}

	/*
	 * Images
	 */
	private byte[] drawJpeg(CameraDef cam, long date, String modeText, int width, int height, int centerX, int centerY, int zoom, int quality) throws IOException {
		if (width <= 0 || width > 4096)
			width = 640;
		if (height <= 0 || height > 4096)
			height = 480;
		if (zoom < 1)
			zoom = 1;
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		float ptzZoom;
		int panX, panY;
		synchronized (cam) {
			ptzZoom = cam.m_PtzZoom;
			panX = cam.m_PanX;
			panY = cam.m_PanY;
		}
		// Scene point (fx, fy) in 0..1000 shown at the image centre, scale of the scene
		double fx = panX + (centerX - 500) / ptzZoom;
		double fy = panY + (centerY - 500) / ptzZoom;
		double scale = zoom * ptzZoom;

		AffineTransform base = g.getTransform();
		g.translate(width / 2.0, height / 2.0);
		g.scale(scale * width / 1000.0, scale * height / 1000.0);
		g.translate(-fx, -fy);
		float hue = (cam.m_Identifier * 0.23f) % 1f;
		g.setColor(Color.getHSBColor(hue, 0.35f, 0.45f));
		g.fillRect(-1000, -1000, 3000, 3000);
		g.setColor(Color.getHSBColor(hue, 0.25f, 0.75f));
		g.fillRect(0, 0, 1000, 1000);
		g.setStroke(new BasicStroke(2f));
		g.setColor(Color.DARK_GRAY);
		for (int i = 0; i <= 10; i++) {
			g.drawLine(i * 100, 0, i * 100, 1000);
			g.drawLine(0, i * 100, 1000, i * 100);
		}
		drawText(g, null, 28, Color.BLACK, () -> {
			for (int i = 0; i < 10; i++)
				for (int j = 0; j < 10; j++)
					g.drawString("" + (char) ('A' + i) + j, i * 100 + 30, j * 100 + 60);
		});
		// Clock of the image's date
		g.setColor(Color.WHITE);
		g.fillOval(350, 350, 300, 300);
		g.setColor(Color.BLACK);
		g.setStroke(new BasicStroke(6f));
		g.drawOval(350, 350, 300, 300);
		long secOfDay = Math.floorMod(date, 86400000L);
		double sec = (secOfDay % 60000) / 1000.0;
		double min = (secOfDay % 3600000) / 60000.0;
		double hour = (secOfDay % 43200000) / 3600000.0;
		hand(g, hour / 12, 80, 10f, Color.BLACK);
		hand(g, min / 60, 120, 6f, Color.BLACK);
		hand(g, sec / 60, 140, 3f, Color.RED);
		g.setTransform(base);

		// Overlay, unzoomed
		int fs = Math.max(10, Math.min(width, height) / 16);
		g.setColor(new Color(0, 0, 0, 150));
		g.fillRect(0, 0, width, fs + fs / 2);
		g.fillRect(0, height - fs - fs / 2, width, fs + fs / 2);
		final int w = width, h = height, zm = zoom;
		final String ptz = (cam.m_Rights & RIGHT_PILOTABLE) != 0 ? String.format(Locale.US, "  PTZ %d,%d x%.1f", panX, panY, ptzZoom) : "";
		drawText(g, Font.BOLD, fs, Color.WHITE, () -> {
			g.drawString(cam.m_Name, fs / 3, fs + fs / 6);
			g.drawString(modeText, w - g.getFontMetrics().stringWidth(modeText) - fs / 3, fs + fs / 6);
			g.drawString(formatWall(date), fs / 3, h - fs / 3);
			String z = (zm > 1 ? "x" + zm : "") + ptz;
			g.setFont(g.getFont().deriveFont(fs * 0.55f));
			g.drawString(z, w - g.getFontMetrics().stringWidth(z) - fs / 3, h - fs / 3);
		});
		g.dispose();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(Math.max(1, Math.min(100, quality <= 0 ? 75 : quality)) / 100f);
		try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
			writer.setOutput(ios);
			writer.write(null, new IIOImage(img, null, null), param);
		} finally {
			writer.dispose();
		}
		return out.toByteArray();
	}

	private static void hand(Graphics2D g, double turn, int length, float width, Color color) {
		double a = turn * 2 * Math.PI;
		g.setColor(color);
		g.setStroke(new BasicStroke(width));
		g.drawLine(500, 500, (int) (500 + length * Math.sin(a)), (int) (500 - length * Math.cos(a)));
	}

	/** Text needs fonts; on a machine without any the image is kept without its text. */
	private static void drawText(Graphics2D g, Integer style, int size, Color color, Runnable draw) {
		try {
			g.setFont(new Font(Font.SANS_SERIF, style == null ? Font.PLAIN : style, size));
			g.setColor(color);
			draw.run();
		} catch (Throwable t) {
			// no font
		}
	}

	private static String modeText(int mode) {
		switch (mode) {
			case 0: return "LIVE";
			case 1: return "NEXT IMAGE";
			case 2: return "PREVIOUS IMAGE";
			case 3: return "NEXT EVENT";
			case 4: return "PREVIOUS EVENT";
			case 8: return "BACKWARD";
			case 9: return "FORWARD";
			default: return "PLAYBACK";
		}
	}

	/*
	 * One connection: requests read one after the other; the live stream, once started, is written
	 * by its own thread.
	 */
	private class Connection implements Runnable {
		private final Socket m_Socket;
		private DataInputStream m_In;
		private OutputStream m_Out;
		private final Object m_WriteLock = new Object();
		// Live stream parameters, guarded by m_WriteLock
		private int m_StreamGeneration;
		private boolean m_f_Streaming;
		private CameraDef m_StreamCamera;
		private int m_SQuality, m_SWidth, m_SHeight, m_SCenterX, m_SCenterY, m_SZoom;
		private Thread m_Streamer;
		private long m_EndDue;
		private String m_LastStart;

		Connection(Socket socket) {
			m_Socket = socket;
		}

		@Override
		public void run() {
			try {
				m_In = new DataInputStream(new java.io.BufferedInputStream(m_Socket.getInputStream()));
				m_Out = m_Socket.getOutputStream();
				while (m_f_Running) {
					byte[] header = new byte[7];
					m_In.readFully(header);
					if (header[0] != 'o' || header[1] != 'b' || header[2] != 'o' || header[3] != 'o')
						break;
					int command = ((header[5] & 0xFF) << 8) | (header[6] & 0xFF);
					m_In.readByte();
					m_In.readByte();
					handle(command);
				}
			} catch (IOException e) {
				// closed
			} finally {
				synchronized (m_WriteLock) {
					m_f_Streaming = false;
					m_WriteLock.notifyAll();
				}
				try {
					m_Socket.close();
				} catch (IOException e) {
					// already closed
				}
				m_Sockets.remove(m_Socket);
			}
		}

		private void send(byte[] answer) throws IOException {
			synchronized (m_WriteLock) {
				m_Out.write(answer);
				m_Out.flush();
			}
		}

		private DataOutputStream answer(ByteArrayOutputStream buf, int command, int status) throws IOException {
			DataOutputStream d = new DataOutputStream(buf);
			d.write(new byte[] { 'o', 'b', 'o', 'o', 2, (byte) (command >> 8), (byte) command });
			d.writeByte(status);
			return d;
		}

		private void handle(int command) throws IOException {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			DataOutputStream d;
			switch (command) {
				case CMD_INFOS_VERSION:
					d = answer(buf, command, 0);
					d.writeUTF(m_Version);
					d.writeByte(m_AppID);
					break;
				case CMD_BRAND:
					if (m_Brand == null) {
						answer(buf, command, 1);
					} else {
						d = answer(buf, command, 0);
						d.writeByte(m_Brand);
					}
					break;
				case CMD_PRODUCT_CODE:
					if (m_ProductCode == null) {
						answer(buf, command, 1);
					} else {
						d = answer(buf, command, 0);
						d.writeUTF(m_ProductCode);
					}
					break;
				case CMD_CONNECTION_REQUEST: {
					String login = m_In.readUTF();
					String password = m_In.readUTF();
					boolean ok = login.equals(m_Login) && password.equals(m_Password);
					log("LOGIN " + login + (ok ? " accepted" : " refused"));
					d = answer(buf, command, 0);
					d.writeBoolean(ok);
					break;
				}
				case CMD_IO_LIST:
					d = answer(buf, command, 0);
					d.writeShort(m_IOs.size());
					for (IODef io : m_IOs) {
						d.writeInt(io.m_Identifier);
						d.writeUTF(io.m_Name);
						d.writeByte(io.m_Type);
						d.writeByte(io.m_Rights);
					}
					break;
				case CMD_MANAGEMENT_SESSION: {
					boolean open = m_In.readBoolean();
					int session = m_In.readInt();
					synchronized (EbooServer.this) {
						if (open && m_RefuseSessions > 0) {
							m_RefuseSessions--;
							answer(buf, command, 2);
							break;
						}
					}
					d = answer(buf, command, 0);
					if (open) {
						synchronized (EbooServer.this) {
							session = m_NextSession++;
						}
					}
					d.writeInt(session);
					d.writeByte(open ? 1 : 0);
					break;
				}
				case CMD_CAMERAS_LIST:
					d = answer(buf, command, 0);
					d.writeShort(m_Cameras.size());
					for (CameraDef c : m_Cameras) {
						d.writeInt(c.m_Identifier);
						d.writeUTF(c.m_Name);
						d.writeByte(c.m_Rights);
					}
					break;
				case CMD_GET_IMAGE: {
					int id = m_In.readInt();
					m_In.readInt(); // session
					int mode = m_In.readByte();
					long date = m_In.readLong();
					int quality = m_In.readShort();
					int width = m_In.readShort();
					int height = m_In.readShort();
					int cx = m_In.readShort();
					int cy = m_In.readShort();
					int zoom = m_In.readShort();
					m_In.readByte(); // rotation
					CameraDef cam = findCamera(id);
					if (cam == null) {
						answer(buf, command, 2);
					} else if ((cam.m_Rights & RIGHT_DISPLAYABLE) == 0 || (mode != 0 && (cam.m_Rights & RIGHT_CONSULTABLE) == 0)) {
						answer(buf, command, 3);
					} else {
						long answerDate = answerDate(mode, date, nowWall());
						if (mode != 0)
							log("IMAGE " + cam.m_Name + " mode=" + mode + " date=" + formatWall(date) + " -> " + formatWall(answerDate));
						frame(buf, command, cam, answerDate, modeText(mode), quality, width, height, cx, cy, zoom);
					}
					break;
				}
				case CMD_CAMERA_PILOTING: {
					int id = m_In.readInt();
					m_In.readInt(); // session
					int kind = m_In.readByte();
					int x = m_In.readInt();
					int y = m_In.readInt();
					int z = m_In.readInt();
					CameraDef cam = findCamera(id);
					if (cam == null || (cam.m_Rights & RIGHT_PILOTABLE) == 0) {
						answer(buf, command, 2);
						break;
					}
					synchronized (cam) {
						if (kind == 0) {
							cam.m_PanX = Math.max(0, Math.min(1000, Math.round(cam.m_PanX + (x - 500) / cam.m_PtzZoom)));
							cam.m_PanY = Math.max(0, Math.min(1000, Math.round(cam.m_PanY + (y - 500) / cam.m_PtzZoom)));
						} else {
							cam.m_PtzZoom = Math.max(1f, Math.min(10f, cam.m_PtzZoom * (1f + z / 1000f)));
						}
					}
					log((kind == 0 ? "PTZ_SLIDE " : "PTZ_ZOOM ") + cam.m_Name + " x=" + x + " y=" + y + " z=" + z);
					answer(buf, command, 0);
					break;
				}
				case CMD_CAPTURE_IMAGE: {
					int id = m_In.readInt();
					m_In.readInt(); // session
					CameraDef cam = findCamera(id);
					if (cam == null || m_f_RefuseSnapshot || (cam.m_Rights & RIGHT_EXPORTABLE) == 0) {
						log("SNAPSHOT " + (cam == null ? id : cam.m_Name) + " refused");
						answer(buf, command, 1);
						break;
					}
					byte[] jpeg = drawJpeg(cam, nowWall(), "SNAPSHOT", 640, 480, 500, 500, 1, 90);
					log("SNAPSHOT " + cam.m_Name + " ok");
					d = answer(buf, command, 0);
					d.writeInt(jpeg.length);
					d.write(jpeg);
					break;
				}
				case CMD_SET_EVENT_MATRIX: {
					int id = m_In.readInt();
					m_In.readInt(); // session
					byte[] bits = new byte[150];
					m_In.readFully(bits);
					CameraDef cam = findCamera(id);
					int n = 0, top = 30, bottom = -1, left = 40, right = -1;
					for (int i = 0; i < 1200; i++) {
						if ((bits[i / 8] & (0x80 >> (i % 8))) != 0) {
							n++;
							top = Math.min(top, i / 40);
							bottom = Math.max(bottom, i / 40);
							left = Math.min(left, i % 40);
							right = Math.max(right, i % 40);
						}
					}
					log("EVENT_MATRIX " + (cam == null ? id : cam.m_Name) + " cells=" + n + (n > 0 ? " rows=" + top + "-" + bottom + " cols=" + left + "-" + right : ""));
					answer(buf, command, cam == null ? 2 : 0);
					break;
				}
				case CMD_IO_GET_VALUE: {
					int id = m_In.readInt();
					m_In.readInt(); // session
					IODef io = findIO(id);
					if (io == null || (io.m_Rights & IO_RIGHT_READ) == 0) {
						answer(buf, command, 2);
						break;
					}
					d = answer(buf, command, 0);
					d.writeBoolean(io.m_Status);
					// least significant byte first (SocketStream.readJAVADoubleReversed)
					long bitsValue = Double.doubleToLongBits(io.m_Value);
					for (int i = 0; i < 8; i++)
						d.writeByte((int) (bitsValue >>> (8 * i)));
					break;
				}
				case CMD_IO_SET_VALUE: {
					int id = m_In.readInt();
					m_In.readInt(); // session
					// least significant byte first (SocketStream.writeJAVADoubleBufferedReversed)
					double value = Double.longBitsToDouble(Long.reverseBytes(m_In.readLong()));
					IODef io = findIO(id);
					if (io == null || (io.m_Rights & IO_RIGHT_WRITE) == 0) {
						answer(buf, command, 2);
						break;
					}
					io.m_Value = value;
					io.m_Status = true;
					log("IO_SET " + io.m_Name + " " + value);
					answer(buf, command, 0);
					break;
				}
				case CMD_LIVE_STREAM:
					liveStream();
					return;
				default:
					answer(buf, command, 2);
					break;
			}
			send(buf.toByteArray());
		}

		/** An image answer: the frame that ProtocolRealTime parses, with one JPEG tile at 0,0. */
		private void frame(ByteArrayOutputStream buf, int command, CameraDef cam, long date, String modeText, int quality, int width, int height, int cx, int cy, int zoom) throws IOException {
			byte[] jpeg = drawJpeg(cam, date, modeText, width, height, cx, cy, zoom, quality);
			BufferedImage size = ImageIO.read(new java.io.ByteArrayInputStream(jpeg));
			DataOutputStream d = answer(buf, command, 1);
			d.writeByte(0); // format: JPEG
			d.writeLong(date);
			d.writeShort(size.getWidth());
			d.writeShort(size.getHeight());
			d.writeByte(1);
			d.writeShort(0);
			d.writeShort(0);
			d.writeInt(jpeg.length);
			d.write(jpeg);
		}

		/**
		 * Start (or restart with new parameters) and stop of the live stream. ProtocolRealTime
		 * restarts a stream by a stop at once followed by a start, so the end-of-stream frame
		 * (status 0) of a stop is sent only when no start follows within END_DELAY_MS.
		 */
		private void liveStream() throws IOException {
			int id = m_In.readInt();
			boolean start = m_In.readByte() != 0;
			int quality = m_In.readShort();
			int width = m_In.readShort();
			int height = m_In.readShort();
			int cx = m_In.readShort();
			int cy = m_In.readShort();
			int zoom = m_In.readShort();
			m_In.readByte(); // rotation
			CameraDef cam = findCamera(id);
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			synchronized (m_WriteLock) {
				m_StreamGeneration++;
				m_f_Streaming = false;
				m_EndDue = 0;
				if (m_Streamer == null) {
					m_Streamer = new Thread(this::streamLoop, "EbooServer-stream");
					m_Streamer.setDaemon(true);
					m_Streamer.start();
				}
				if (!start) {
					m_EndDue = System.currentTimeMillis() + END_DELAY_MS;
				} else if (cam == null) {
					answer(buf, CMD_LIVE_STREAM, 2);
				} else if ((cam.m_Rights & RIGHT_DISPLAYABLE) == 0) {
					answer(buf, CMD_LIVE_STREAM, 3);
				} else {
					String params = cam.m_Name + " start " + width + "x" + height + " centre=" + cx + "," + cy + " zoom=" + zoom;
					if (!params.equals(m_LastStart))
						log("STREAM " + params);
					m_LastStart = params;
					m_f_Streaming = true;
					m_StreamCamera = cam;
					m_SQuality = quality;
					m_SWidth = width;
					m_SHeight = height;
					m_SCenterX = cx;
					m_SCenterY = cy;
					m_SZoom = zoom;
				}
				m_WriteLock.notifyAll();
				if (buf.size() > 0) {
					m_Out.write(buf.toByteArray());
					m_Out.flush();
				}
			}
		}

		private void streamLoop() {
			try {
				while (m_f_Running && !m_Socket.isClosed()) {
					int generation;
					CameraDef cam;
					int q, w, h, cx, cy, z;
					synchronized (m_WriteLock) {
						while (!m_f_Streaming && !m_Socket.isClosed() && m_f_Running) {
							if (m_EndDue != 0 && System.currentTimeMillis() >= m_EndDue) {
								m_EndDue = 0;
								m_LastStart = null;
								log("STREAM stop");
								ByteArrayOutputStream end = new ByteArrayOutputStream();
								answer(end, CMD_LIVE_STREAM, 0);
								m_Out.write(end.toByteArray());
								m_Out.flush();
							}
							m_WriteLock.wait(m_EndDue != 0 ? Math.max(1, m_EndDue - System.currentTimeMillis()) : 500);
						}
						if (!m_f_Streaming)
							continue;
						generation = m_StreamGeneration;
						cam = m_StreamCamera;
						q = m_SQuality;
						w = m_SWidth;
						h = m_SHeight;
						cx = m_SCenterX;
						cy = m_SCenterY;
						z = m_SZoom;
					}
					ByteArrayOutputStream buf = new ByteArrayOutputStream();
					frame(buf, CMD_LIVE_STREAM, cam, nowWall(), "LIVE", q, w, h, cx, cy, z);
					synchronized (m_WriteLock) {
						// A stop or restart since the frame was drawn drops it.
						if (m_f_Streaming && generation == m_StreamGeneration) {
							m_Out.write(buf.toByteArray());
							m_Out.flush();
						}
						// Next frame after 1/fps s, or at once on a restart
						long due = System.currentTimeMillis() + 1000 / Math.max(1, m_Fps);
						long left;
						while (generation == m_StreamGeneration && (left = due - System.currentTimeMillis()) > 0)
							m_WriteLock.wait(left);
					}
				}
			} catch (IOException | InterruptedException e) {
				// closed
			}
		}
	}
}
