/*
 * Serves the camera over one listening socket: start binds it and runs an accept thread, which
 * hands each connection to its own daemon thread running serve. serve reads the first four bytes
 * and chooses HTTP when they spell a GET, otherwise reads the rest of the 128-byte ACTi credential
 * block. Streams loop until a write fails, so stop ends them by closing the server socket and
 * every socket kept in m_Clients. The setters write volatile fields, so a change reaches streams
 * already running at their next frame. Every frame of every client takes the next value of the one
 * counter, which is shared under the instance lock.
 */
package standin;

/*
 * Stand-in for an IP camera, for runs and tests (JDK only). One TCP port answers every request
 * that device.CameraLive sends, whatever the manufacturer and format chosen for the camera:
 *   MJPEG, a multipart/x-mixed-replace stream of JPEG frames until the client closes:
 *     /mjpeg (Arecont Vision), /axis-cgi/mjpg/video.cgi (Axis),
 *     /-wvhttp-01-/GetOneShot?frame_count=0 (Canon), /cgi-bin/faststream.jpg (Mobotix),
 *     /image (Sony MJPEG, and Arecont Vision JPEG, whose reader takes the first frame and closes)
 *   ACTi MJPEG: no HTTP, the client sends login and password as two 64-byte NUL-padded fields,
 *     then JPEG frames follow back to back
 *   JPEG, one image per request: /-wvhttp-01-/GetOneShot (Canon), /oneshotimage.jpg (Sony),
 *     /config/jpeg.cgi (Etrovision)
 *   Axis PTZ: /axis-cgi/com/ptz.cgi?center=x,y or ?areazoom=x,y,z, recorded (getPtzRequests)
 * Every request needs HTTP Basic authentication with the login and password (401 otherwise),
 * unless both are empty. Frames are drawn here: the camera name and a frame counter.
 *
 * Command line: java -cp target/test-classes standin.IpCamera [options]
 *   --port N                 listening port (default 8081; 0 picks a free one)
 *   --name NAME              name drawn on the frames (default Camera)
 *   --login L --password P   credentials (default admin / admin; both "" for none)
 *   --size WxH               frame size (default 640x480)
 *   --fps N                  frames per second of streams and one-shot answers (default 10)
 * In-process: new IpCamera(0), the setters, start(), getPort(), stop().
 */

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

public class IpCamera
{
	private final int			m_RequestedPort;
	private ServerSocket		m_ServerSocket;
	private Thread				m_AcceptThread;
	private final Set<Socket>	m_Clients = Collections.synchronizedSet(new HashSet<>());

	private volatile String		m_Name = "Camera";
	private volatile String		m_Login = "admin";
	private volatile String		m_Password = "admin";
	private volatile int		m_Width = 640;
	private volatile int		m_Height = 480;
	private volatile int		m_Fps = 10;
	private int					m_FrameCounter;

	private final List<String>	m_Requests = Collections.synchronizedList(new ArrayList<>());
	private final List<String>	m_PtzRequests = Collections.synchronizedList(new ArrayList<>());

	public IpCamera(int port)
	{
		m_RequestedPort = port;
	}

	public static void main(String[] args) throws Exception
	{
		int port = 8081;
		for (int i = 0; i + 1 < args.length; i += 2)
		{
			if (args[i].equals("--port"))
				port = Integer.parseInt(args[i + 1]);
		}
		IpCamera camera = new IpCamera(port);
		for (int i = 0; i + 1 < args.length; i += 2)
		{
			switch (args[i])
			{
				case "--port":		break;
				case "--name":		camera.setName(args[i + 1]); break;
				case "--login":		camera.setCredentials(args[i + 1], camera.m_Password); break;
				case "--password":	camera.setCredentials(camera.m_Login, args[i + 1]); break;
				case "--size":
					String[] size = args[i + 1].split("x");
					camera.setSize(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
					break;
				case "--fps":		camera.setFps(Integer.parseInt(args[i + 1])); break;
				default:			throw new IllegalArgumentException("Unknown option: " + args[i]);
			}
		}
		camera.start();
		System.out.println("IpCamera listening on port " + camera.getPort());
		camera.m_AcceptThread.join();
	}


	/*						*/
	/*		SET/GET			*/
	/*						*/

	public synchronized void start() throws IOException
	{
		m_ServerSocket = new ServerSocket();
		m_ServerSocket.setReuseAddress(true);
		m_ServerSocket.bind(new InetSocketAddress(m_RequestedPort));
		final ServerSocket serverSocket = m_ServerSocket;
		m_AcceptThread = new Thread(() -> {
			while (!serverSocket.isClosed())
			{
				try
				{
					Socket client = serverSocket.accept();
					m_Clients.add(client);
					Thread thread = new Thread(() -> serve(client), "IpCamera client");
					thread.setDaemon(true);
					thread.start();
				}
				catch (IOException e)
				{
					// closed by stop
				}
			}
		}, "IpCamera accept");
		m_AcceptThread.setDaemon(true);
		m_AcceptThread.start();
	}

	/** Closes the port and every open connection. */
	public synchronized void stop()
	{
		try
		{
			if (m_ServerSocket != null)
				m_ServerSocket.close();
		}
		catch (IOException e)
		{
		}
		synchronized (m_Clients)
		{
			for (Socket client : m_Clients)
				close(client);
			m_Clients.clear();
		}
	}

	public synchronized int getPort()
	{
		return m_ServerSocket != null ? m_ServerSocket.getLocalPort() : m_RequestedPort;
	}

	public void setName(String name)
	{
		m_Name = name;
	}

	public void setCredentials(String login, String password)
	{
		m_Login = login;
		m_Password = password;
	}

	public void setSize(int width, int height)
	{
		m_Width = width;
		m_Height = height;
	}

	public void setFps(int fps)
	{
		m_Fps = Math.max(1, fps);
	}

	/** @return every request received, as its target ("/axis-cgi/mjpg/video.cgi") or "ACTI login" */
	public List<String> getRequests()
	{
		synchronized (m_Requests)
		{
			return new ArrayList<>(m_Requests);
		}
	}

	/** @return the authenticated Axis PTZ requests, as "center=x,y" or "areazoom=x,y,z" */
	public List<String> getPtzRequests()
	{
		synchronized (m_PtzRequests)
		{
			return new ArrayList<>(m_PtzRequests);
		}
	}


	/*						*/
	/*		PRIVATE			*/
	/*						*/

	private void serve(Socket client)
	{
		try
		{
			InputStream in = client.getInputStream();
			OutputStream out = client.getOutputStream();
			byte[] start = in.readNBytes(4);
			if (start.length < 4)
				return;
			if (new String(start, StandardCharsets.ISO_8859_1).equals("GET "))
			{
				serveHttp(in, out);
				return;
			}
			/* ACTi: 64-byte login then 64-byte password, NUL-padded */
			byte[] rest = in.readNBytes(124);
			byte[] fields = new byte[128];
			System.arraycopy(start, 0, fields, 0, 4);
			System.arraycopy(rest, 0, fields, 4, rest.length);
			String login = new String(fields, 0, 64, StandardCharsets.ISO_8859_1).replace("\0", "");
			String password = new String(fields, 64, 64, StandardCharsets.ISO_8859_1).replace("\0", "");
			m_Requests.add("ACTI " + login);
			if (!authorized(login, password))
				return;
			while (true)
			{
				out.write(nextFrame());
				out.flush();
				Thread.sleep(1000 / m_Fps);
			}
		}
		catch (IOException | InterruptedException e)
		{
			// the client closed, or stop
		}
		finally
		{
			m_Clients.remove(client);
			close(client);
		}
	}

	private void serveHttp(InputStream in, OutputStream out) throws IOException, InterruptedException
	{
		String requestLine = readLine(in);
		String target = requestLine.split(" ")[0];
		String user = null;
		String password = null;
		for (String line = readLine(in); !line.isEmpty(); line = readLine(in))
		{
			if (line.regionMatches(true, 0, "Authorization: Basic ", 0, 21))
			{
				String credentials = new String(Base64.getDecoder().decode(line.substring(21).trim()), StandardCharsets.ISO_8859_1);
				int colon = credentials.indexOf(':');
				if (colon >= 0)
				{
					user = credentials.substring(0, colon);
					password = credentials.substring(colon + 1);
				}
			}
		}
		m_Requests.add(target);
		if (!authorized(user, password))
		{
			write(out, "HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"camera\"\r\nContent-Length: 0\r\nConnection: close\r\n\r\n");
			return;
		}
		String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
		String query = target.contains("?") ? target.substring(target.indexOf('?') + 1) : "";
		switch (path)
		{
			case "/-wvhttp-01-/GetOneShot":
				if (!query.contains("frame_count=0"))
				{
					sendOneJpeg(out);
					break;
				}
				// frame_count=0: a stream
			case "/mjpeg":
			case "/axis-cgi/mjpg/video.cgi":
			case "/cgi-bin/faststream.jpg":
			case "/image":
				write(out, "HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\nConnection: close\r\n\r\n");
				while (true)
				{
					byte[] jpeg = nextFrame();
					ByteArrayOutputStream part = new ByteArrayOutputStream();
					part.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
					part.write(jpeg);
					part.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
					out.write(part.toByteArray());
					out.flush();
					Thread.sleep(1000 / m_Fps);
				}
			case "/oneshotimage.jpg":
			case "/config/jpeg.cgi":
				sendOneJpeg(out);
				break;
			case "/axis-cgi/com/ptz.cgi":
				for (String parameter : query.split("&"))
				{
					if (parameter.startsWith("center=") || parameter.startsWith("areazoom="))
					{
						m_PtzRequests.add(parameter);
						System.out.println("IpCamera: ptz " + parameter);
					}
				}
				write(out, "HTTP/1.1 204 No Content\r\nConnection: close\r\n\r\n");
				break;
			default:
				write(out, "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n");
				break;
		}
	}

	private boolean authorized(String login, String password)
	{
		if (m_Login.isEmpty() && m_Password.isEmpty())
			return true;
		return m_Login.equals(login) && m_Password.equals(password);
	}

	private void sendOneJpeg(OutputStream out) throws IOException, InterruptedException
	{
		Thread.sleep(1000 / m_Fps);
		byte[] jpeg = nextFrame();
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		answer.write(("HTTP/1.1 200 OK\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		answer.write(jpeg);
		out.write(answer.toByteArray());
		out.flush();
	}

	private byte[] nextFrame() throws IOException
	{
		int counter;
		synchronized (this)
		{
			counter = ++m_FrameCounter;
		}
		System.setProperty("java.awt.headless", "true");
		BufferedImage image = new BufferedImage(m_Width, m_Height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0x20, 0x40, 0x60));
		g.fillRect(0, 0, m_Width, m_Height);
		g.setColor(Color.ORANGE);
		g.fillRect((counter * 8) % m_Width, m_Height - 20, 20, 20);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(12, m_Height / 10)));
		g.drawString(m_Name, 10, m_Height / 3);
		g.drawString("#" + counter, 10, 2 * m_Height / 3);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	private static String readLine(InputStream in) throws IOException
	{
		StringBuilder line = new StringBuilder();
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read())
		{
			if (c != '\r')
				line.append((char) c);
		}
		return line.toString();
	}

	private static void write(OutputStream out, String text) throws IOException
	{
		out.write(text.getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	private static void close(Socket socket)
	{
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
		}
	}
}
