/*
 * Answers the tunnel, alert and media requests with canned data held in this object. For each
 * exchange, handle reads the whole body and then, holding the instance lock that the setters also
 * take, sends the request to tunnel, alert or media by method and path. It always closes the
 * exchange, and then logs the status that send returned. start adds the three demo products only
 * when none were put before it, so putProduct calls must come before start. Each 401 digest
 * challenge adds its nonce to a set that nothing removes, so a later request may reuse any nonce
 * this server has issued.
 */
package standin;

/*
 * Stand-in for the outside web services, for runs and tests (JDK only, plain HTTP on one port).
 * The app reaches it through the "service_host" setting (e.g. http://127.0.0.1:8080), which keeps
 * the paths of the addresses written in the code:
 *   GET  /connect/tunnel/          tunnel service, HTTP Basic: the account's products, a JSON array
 *                                  of {"product_code","name"}; 401 on wrong credentials
 *   GET  /connect/tunnel/<code>    [{"protocol":"mobile","ssh_server_host","remote_port"}] pointing
 *                                  at the Eboo server stand-in; 402 expired code, 404 unknown code,
 *                                  204 a code with no entry
 *   POST /notification/push/register/<token>   alert service, HTTP digest (MD5, qop auth), JSON body
 *                                  {"registration_code", "phone_number", "sms_validation_code", ...}:
 *                                  1 keeps a validation code (printed, getValidationCode) and answers
 *                                  204, 422 for a number that isn't one, 402 once the number's SMS
 *                                  quota is spent; 2 answers 204 for the kept code and registers the
 *                                  number, 422 otherwise; 3 removes a registered number and answers
 *                                  204, 404 for a number not registered
 *   GET  /pub.jpg                  the advert, only when enabled (404 otherwise)
 *   GET  /<any path>.jpg           media files named by notification manifests: the file of that
 *                                  path in the media folder, else a JPEG drawn with the path on it
 *
 * Command line: java -cp target/test-classes standin.WebServices [options]
 *   --port N                       listening port (default 8080; 0 picks a free one)
 *   --login L --password P         tunnel-service account (default demo / demo)
 *   --product CODE=NAME[=STATUS]   a product of the account, repeatable; STATUS 200 (default: a
 *                                  tunnel entry), 402 (expired) or 204 (no entry). Without any:
 *                                  DEMO-0001=Office, DEMO-0002=Shop=402, DEMO-0003=Garage=204
 *   --eboo HOST:PORT               where the tunnel entries point (default 127.0.0.1:9000)
 *   --digest-user U --digest-password P   alert-service credentials (default: what the app sends)
 *   --sms-quota N                  registrations (code 1) allowed per phone number (default 3)
 *   --media DIR                    folder of the media files
 *   --advert                       serve /pub.jpg
 * In-process: new WebServices(0), the setters, start(), getPort(), stop().
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class WebServices
{
	private static final String	TUNNEL	= "/connect/tunnel";
	private static final String	ALERT	= "/notification/push/register/";
	private static final String	REALM	= "alert";

	private final int						m_RequestedPort;
	private HttpServer						m_Server;
	private ExecutorService					m_Executor;

	private String							m_Login = "demo";
	private String							m_Password = "demo";
	private final Map<String, String[]>		m_Products = new LinkedHashMap<>();	/* code -> {name, status}	*/
	private String							m_EbooHost = "127.0.0.1";
	private int								m_EbooPort = 9000;

	private String							m_DigestUser = "admin";
	private String							m_DigestPassword = "PASSWORD_PLACEHOLDER";
	private int								m_SmsQuota = 3;
	private final Set<String>				m_Nonces = new HashSet<>();
	private final Map<String, Integer>		m_ValidationCodes = new HashMap<>();	/* phone number -> code	*/
	private final Map<String, Integer>		m_SmsSent = new HashMap<>();			/* phone number -> count	*/
	private final Set<String>				m_Registered = new HashSet<>();			/* validated phone numbers	*/

	private File							m_MediaDir;
	private boolean							m_Advert;

	private final List<String>				m_Log = Collections.synchronizedList(new ArrayList<>());
	private final SecureRandom				m_Random = new SecureRandom();

	public WebServices(int port)
	{
		m_RequestedPort = port;
	}

	public static void main(String[] args) throws IOException
	{
		int port = 8080;
		Map<String, String> options = new HashMap<>();
		List<String> products = new ArrayList<>();
		for (int i = 0; i < args.length; i++)
		{
			if (args[i].equals("--advert"))
				options.put("--advert", "");
			else if (args[i].equals("--product") && i + 1 < args.length)
				products.add(args[++i]);
			else if (args[i].startsWith("--") && i + 1 < args.length)
				options.put(args[i], args[++i]);
			else
				throw new IllegalArgumentException("Unknown option: " + args[i]);
		}
		if (options.containsKey("--port"))
			port = Integer.parseInt(options.get("--port"));
		WebServices services = new WebServices(port);
		services.setAccount(options.getOrDefault("--login", "demo"), options.getOrDefault("--password", "demo"));
		for (String product : products)
		{
			String[] parts = product.split("=");
			services.putProduct(parts[0], parts.length > 1 ? parts[1] : parts[0], parts.length > 2 ? Integer.parseInt(parts[2]) : 200);
		}
		if (options.containsKey("--eboo"))
		{
			String eboo = options.get("--eboo");
			services.setEboo(eboo.substring(0, eboo.lastIndexOf(':')), Integer.parseInt(eboo.substring(eboo.lastIndexOf(':') + 1)));
		}
		if (options.containsKey("--digest-user") || options.containsKey("--digest-password"))
			services.setDigestCredentials(options.getOrDefault("--digest-user", "admin"), options.getOrDefault("--digest-password", "PASSWORD_PLACEHOLDER"));
		if (options.containsKey("--sms-quota"))
			services.setSmsQuota(Integer.parseInt(options.get("--sms-quota")));
		if (options.containsKey("--media"))
			services.setMediaDir(new File(options.get("--media")));
		services.setAdvert(options.containsKey("--advert"));
		services.start();
		System.out.println("WebServices listening on http://127.0.0.1:" + services.getPort());
	}


	/*						*/
	/*		SET/GET			*/
	/*						*/

	public synchronized void start() throws IOException
	{
		if (m_Products.isEmpty())
		{
			putProduct("DEMO-0001", "Office", 200);
			putProduct("DEMO-0002", "Shop", 402);
			putProduct("DEMO-0003", "Garage", 204);
		}
		m_Server = HttpServer.create(new InetSocketAddress(m_RequestedPort), 0);
		m_Executor = Executors.newCachedThreadPool();
		m_Server.setExecutor(m_Executor);
		m_Server.createContext("/", this::handle);
		m_Server.start();
	}

	public synchronized void stop()
	{
		if (m_Server != null)
		{
			m_Server.stop(0);
			m_Executor.shutdownNow();
			m_Server = null;
		}
	}

	public synchronized int getPort()
	{
		return m_Server != null ? m_Server.getAddress().getPort() : m_RequestedPort;
	}

	public synchronized void setAccount(String login, String password)
	{
		m_Login = login;
		m_Password = password;
	}

	/** @param status 200 (a tunnel entry), 402 (expired) or 204 (no entry) */
	public synchronized void putProduct(String code, String name, int status)
	{
		m_Products.put(code, new String[] { name, String.valueOf(status) });
	}

	public synchronized void setEboo(String host, int port)
	{
		m_EbooHost = host;
		m_EbooPort = port;
	}

	public synchronized void setDigestCredentials(String user, String password)
	{
		m_DigestUser = user;
		m_DigestPassword = password;
	}

	public synchronized void setSmsQuota(int quota)
	{
		m_SmsQuota = quota;
	}

	/** @return the validation code kept for that phone number, or null */
	public synchronized Integer getValidationCode(String phoneNumber)
	{
		return m_ValidationCodes.get(phoneNumber);
	}

	public synchronized void setMediaDir(File dir)
	{
		m_MediaDir = dir;
	}

	public synchronized void setAdvert(boolean advert)
	{
		m_Advert = advert;
	}

	/** @return every request answered, as "METHOD path -> status" */
	public List<String> getLog()
	{
		synchronized (m_Log)
		{
			return new ArrayList<>(m_Log);
		}
	}


	/*						*/
	/*		HANDLERS		*/
	/*						*/

	private void handle(HttpExchange exchange) throws IOException
	{
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		int status;
		try
		{
			byte[] body = exchange.getRequestBody().readAllBytes();
			synchronized (this)
			{
				if (method.equals("GET") && (path.equals(TUNNEL) || path.startsWith(TUNNEL + "/")))
					status = tunnel(exchange, path.length() > TUNNEL.length() ? path.substring(TUNNEL.length() + 1) : "");
				else if (method.equals("POST") && path.startsWith(ALERT))
					status = alert(exchange, new String(body, StandardCharsets.UTF_8));
				else if (method.equals("GET") && path.equals("/pub.jpg"))
					status = m_Advert ? send(exchange, 200, "image/jpeg", drawJpeg("Advert", 480, 800)) : send(exchange, 404, null, null);
				else if (method.equals("GET"))
					status = media(exchange, path);
				else
					status = send(exchange, 405, null, null);
			}
		}
		finally
		{
			exchange.close();
		}
		String line = method + " " + exchange.getRequestURI() + " -> " + status;
		m_Log.add(line);
		System.out.println("WebServices: " + line);
	}

	private int tunnel(HttpExchange exchange, String code) throws IOException
	{
		String expected = "Basic " + Base64.getEncoder().encodeToString((m_Login + ":" + m_Password).getBytes(StandardCharsets.UTF_8));
		if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization")))
		{
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"tunnel\"");
			return send(exchange, 401, null, null);
		}
		StringBuilder json = new StringBuilder("[");
		if (code.isEmpty())
		{
			for (Map.Entry<String, String[]> product : m_Products.entrySet())
			{
				if (json.length() > 1)
					json.append(',');
				json.append("{\"product_code\":").append(quote(product.getKey()))
					.append(",\"name\":").append(quote(product.getValue()[0])).append('}');
			}
		}
		else
		{
			String[] product = m_Products.get(code);
			if (product == null)
				return send(exchange, 404, null, null);
			if (!product[1].equals("200"))
				return send(exchange, Integer.parseInt(product[1]), null, null);
			json.append("{\"protocol\":\"mobile\",\"ssh_server_host\":").append(quote(m_EbooHost))
				.append(",\"remote_port\":").append(m_EbooPort).append('}');
		}
		json.append(']');
		return send(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private int alert(HttpExchange exchange, String body) throws IOException
	{
		if (!digestValid(exchange))
		{
			byte[] nonce = new byte[16];
			m_Random.nextBytes(nonce);
			String value = hex(nonce);
			m_Nonces.add(value);
			exchange.getResponseHeaders().set("WWW-Authenticate",
					"Digest realm=\"" + REALM + "\", qop=\"auth\", algorithm=MD5, nonce=\"" + value + "\", opaque=\"" + REALM + "\"");
			return send(exchange, 401, null, null);
		}
		Map<String, String> json = parseFlatJson(body);
		if (json == null || !json.containsKey("registration_code"))
			return send(exchange, 400, null, null);
		String phone = json.getOrDefault("phone_number", "");
		switch (json.get("registration_code"))
		{
			case "1":
				if (!phone.replaceAll("[ .()-]", "").matches("\\+?[0-9]{6,15}"))
					return send(exchange, 422, null, null);
				int sent = m_SmsSent.getOrDefault(phone, 0);
				if (sent >= m_SmsQuota)
					return send(exchange, 402, null, null);
				m_SmsSent.put(phone, sent + 1);
				int code = 1000 + m_Random.nextInt(9000);
				m_ValidationCodes.put(phone, code);
				System.out.println("WebServices: validation code for " + phone + ": " + code);
				return send(exchange, 204, null, null);
			case "2":
				Integer kept = m_ValidationCodes.get(phone);
				if (kept == null || !String.valueOf(kept).equals(json.get("sms_validation_code")))
					return send(exchange, 422, null, null);
				m_ValidationCodes.remove(phone);
				m_Registered.add(phone);
				return send(exchange, 204, null, null);
			case "3":
				m_ValidationCodes.remove(phone);
				return send(exchange, m_Registered.remove(phone) ? 204 : 404, null, null);
			default:
				return send(exchange, 400, null, null);
		}
	}

	private int media(HttpExchange exchange, String path) throws IOException
	{
		if (m_MediaDir != null)
		{
			File file = new File(m_MediaDir, path).getCanonicalFile();
			if (file.isFile() && file.getPath().startsWith(m_MediaDir.getCanonicalPath() + File.separator))
				return send(exchange, 200, "image/jpeg", Files.readAllBytes(file.toPath()));
		}
		if (!path.toLowerCase().endsWith(".jpg"))
			return send(exchange, 404, null, null);
		return send(exchange, 200, "image/jpeg", drawJpeg(path, 640, 480));
	}


	/*						*/
	/*		PRIVATE			*/
	/*						*/

	/**
	 * Checks the Authorization header against the digest credentials: a nonce this server gave,
	 * the uri of this request as sent (path and query) and the MD5 response for qop "auth" (or no
	 * qop).
	 */
	private boolean digestValid(HttpExchange exchange)
	{
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.regionMatches(true, 0, "Digest ", 0, 7))
			return false;
		Map<String, String> p = new HashMap<>();
		Matcher m = Pattern.compile("(\\w+)\\s*=\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,\\s]+))").matcher(header.substring(7));
		while (m.find())
			p.put(m.group(1).toLowerCase(), m.group(2) != null ? m.group(2).replaceAll("\\\\(.)", "$1") : m.group(3));
		String uri = p.get("uri");
		if (!m_DigestUser.equals(p.get("username")) || !REALM.equals(p.get("realm")) || !m_Nonces.contains(p.get("nonce"))
				|| uri == null || !uri.equals(exchange.getRequestURI().toString()))
			return false;
		String ha1 = md5(m_DigestUser + ":" + REALM + ":" + m_DigestPassword);
		String ha2 = md5(exchange.getRequestMethod() + ":" + uri);
		String expected = "auth".equals(p.get("qop"))
				? md5(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + ha2)
				: md5(ha1 + ":" + p.get("nonce") + ":" + ha2);
		return expected.equals(p.get("response"));
	}

	/** A flat JSON object's members as strings (numbers as written), or null if it isn't one. */
	private static Map<String, String> parseFlatJson(String body)
	{
		String text = body.trim();
		if (!text.startsWith("{") || !text.endsWith("}"))
			return null;
		Map<String, String> members = new HashMap<>();
		Matcher m = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))").matcher(text);
		while (m.find())
			members.put(unescape(m.group(1)), m.group(2) != null ? unescape(m.group(2)) : m.group(3));
		return members;
	}

	private static String unescape(String value)
	{
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if (c == '\\' && i + 1 < value.length())
			{
				c = value.charAt(++i);
				if (c == 'u' && i + 4 < value.length())
				{
					c = (char) Integer.parseInt(value.substring(i + 1, i + 5), 16);
					i += 4;
				}
				else if (c == 'n')
					c = '\n';
				else if (c == 't')
					c = '\t';
			}
			out.append(c);
		}
		return out.toString();
	}

	private static String quote(String value)
	{
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static int send(HttpExchange exchange, int status, String type, byte[] body) throws IOException
	{
		if (type != null)
			exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
		if (body != null)
			exchange.getResponseBody().write(body);
		return status;
	}

	static byte[] drawJpeg(String text, int width, int height) throws IOException
	{
		System.setProperty("java.awt.headless", "true");
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(Math.abs(text.hashCode()) % 0xFFFFFF).darker());
		g.fillRect(0, 0, width, height);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(12, width / 20)));
		g.drawString(text, 10, height / 2);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	private static String md5(String value)
	{
		try
		{
			return hex(MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8)));
		}
		catch (java.security.NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes)
	{
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes)
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}
}
