/*
 * Posts JSON to the local WebServices alert server through HttpDigestAuth.openConnection, which
 * returns a connection carrying Digest credentials. post() builds the register URL from a token,
 * writes the body and returns the status code. The tests walk a phone number through registration
 * codes 1, 2 with the SMS code, and 3; check 422 for a bad number or code, 402 once the SMS quota
 * is spent and 401 with other server credentials; and check how the challenged socket ends.
 */
package fr.norroto.library.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.WebServices;

/**
 * HttpDigestAuth against the alert service stand-in, posting as NotificationAccount does.
 */
public class HttpDigestAuthTest
{
	private WebServices m_Services;

	@Before
	public void setUp() throws IOException
	{
		m_Services = new WebServices(0);
		m_Services.start();
	}

	@After
	public void tearDown()
	{
		m_Services.stop();
	}

	private int post(String json) throws IOException
	{
		return post("token1", json);
	}

	private int post(String token, String json) throws IOException
	{
		URL url = new URL("http://127.0.0.1:" + m_Services.getPort() + "/notification/push/register/" + token);
		HttpURLConnection connection = HttpDigestAuth.openConnection(url, "POST", "admin", "PASSWORD_PLACEHOLDER");
		connection.setRequestProperty("Content-Type", "application/json");
		connection.setDoOutput(true);
		connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
		int code = connection.getResponseCode();
		connection.disconnect();
		return code;
	}

	@Test
	public void registerValidateDelete() throws IOException
	{
		assertEquals(422, post("{\"registration_code\":1,\"id_platform\":4,\"phone_number\":\"abc\"}"));
		assertEquals(204, post("{\"registration_code\":1,\"id_platform\":4,\"phone_number\":\"0612345678\"}"));
		Integer code = m_Services.getValidationCode("0612345678");
		assertNotNull(code);
		// A wrong code is the real one plus one, or 1000 when the real one is 9999 so it stays
		// four digits; 4321 sends 4322.
		assertEquals(422, post("{\"registration_code\":2,\"phone_number\":\"0612345678\",\"sms_validation_code\":" + (code == 9999 ? 1000 : code + 1) + "}"));
		assertEquals(204, post("{\"registration_code\":2,\"phone_number\":\"0612345678\",\"sms_validation_code\":" + code + "}"));
		assertEquals(204, post("{\"registration_code\":3,\"phone_number\":\"0612345678\"}"));
		// A query string is part of the digest's uri
		assertEquals(204, post("token1?lang=fr", "{\"registration_code\":1,\"phone_number\":\"0612345678\"}"));
	}

	@Test
	public void wrongPasswordAndQuota() throws IOException
	{
		// With a quota of one SMS the first registration gets 204 and the second 402.
		m_Services.setSmsQuota(1);
		assertEquals(204, post("{\"registration_code\":1,\"phone_number\":\"+33612345678\"}"));
		assertEquals(402, post("{\"registration_code\":1,\"phone_number\":\"+33612345678\"}"));
		// The server now expects other credentials, so the client's digest no longer matches.
		m_Services.setDigestCredentials("admin", "another");
		assertEquals(401, post("{\"registration_code\":3,\"phone_number\":\"+33612345678\"}"));
	}

	@Test
	public void challengeConnectionClosed() throws Exception
	{
		try (ServerSocket server = new ServerSocket(0))
		{
			int[] end = new int[1];
			// The peer reads request headers up to the blank line, answers 401 with a Digest
			// challenge and a 6-byte body, then reads once more: -1 means the client closed the
			// socket, 0 records any exception, the 3-second timeout included.
			Thread peer = new Thread(() -> {
				try (Socket s = server.accept())
				{
					s.setSoTimeout(3000);
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
					while (!in.readLine().isEmpty());
					s.getOutputStream().write(("HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Digest realm=\"a\", nonce=\"n\"\r\n"
							+ "Content-Length: 6\r\n\r\ndenied").getBytes(StandardCharsets.US_ASCII));
					end[0] = in.read();
				}
				catch (Exception e)
				{
					end[0] = 0;
				}
			});
			peer.start();
			// Its return value is unused; only how the challenged socket ends is checked.
			HttpDigestAuth.openConnection(new URL("http://127.0.0.1:" + server.getLocalPort() + "/a"), "POST", "admin", "x");
			peer.join();
			assertEquals(-1, end[0]);
		}
	}
}
