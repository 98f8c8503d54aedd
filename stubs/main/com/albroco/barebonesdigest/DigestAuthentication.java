/*
 * Takes the first Digest challenge it can answer from the headers of a 401 answer, gets the
 * credentials through chained setters, then builds one Authorization value per request with a
 * nonce count that goes up each time. Only MD5 with qop auth, or no qop, is answered here, so a
 * SHA-256 challenge leaves canRespond() false. The published bare-bones-digest library also
 * answers SHA-256 challenges.
 */
package com.albroco.barebonesdigest;

/*
 * Stand-in for the outside digest authentication library of this name, which no registry
 * serves. It holds only the members that networking.HttpDigestAuth calls, written from that
 * caller: HTTP digest authentication (RFC 2617 / RFC 7616) with the MD5 algorithm, qop "auth"
 * (or no qop), from the WWW-Authenticate header of a 401 answer.
 */

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DigestAuthentication
{
	private	Map<String, String>	m_Challenge;	/* parameters of the chosen Digest challenge, null if none	*/
	private	String				m_Username;
	private	String				m_Password;
	private	int					m_NonceCount;

	private static final SecureRandom	s_Random = new SecureRandom();

	private DigestAuthentication(Map<String, String> p_Challenge)
	{
		m_Challenge = p_Challenge;
	}

	/**
	 * Reads the Digest challenges of a 401 answer and keeps the first one this class can answer
	 * (algorithm MD5 or none, qop "auth" or none).
	 *
	 * @param	connection	a connection whose answer has been received
	 * @return	never null; canRespond() tells whether a challenge was found
	 */
	public static DigestAuthentication fromResponse(HttpURLConnection connection)
	{
		Map<String, String> chosen = null;
		for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet())
		{
			if (header.getKey() == null || !header.getKey().equalsIgnoreCase("WWW-Authenticate"))
				continue;
			for (String value : header.getValue())
			{
				for (Map<String, String> challenge : parseChallenges(value))
				{
					if (chosen == null && isUsable(challenge))
						chosen = challenge;
				}
			}
		}
		return new DigestAuthentication(chosen);
	}

	public DigestAuthentication username(String username)
	{
		m_Username = username;
		return this;
	}

	public DigestAuthentication password(String password)
	{
		m_Password = password;
		return this;
	}

	/**
	 * @return	true when a usable challenge was received and the credentials are set
	 */
	public boolean canRespond()
	{
		return m_Challenge != null && m_Username != null && m_Password != null;
	}

	/**
	 * Builds the Authorization header value for one request. Each call counts one more use of the
	 * nonce (nc) and draws a new client nonce.
	 *
	 * @param	method	request method, e.g. "POST"
	 * @param	path	request URI as sent, e.g. "/notification/push/register/abc"
	 * @return	the header value, starting with "Digest "
	 */
	public synchronized String getAuthorizationForRequest(String method, String path)
	{
		if (!canRespond())
			throw new IllegalStateException("No digest challenge to respond to");

		String realm  = m_Challenge.getOrDefault("realm", "");
		String nonce  = m_Challenge.getOrDefault("nonce", "");
		String opaque = m_Challenge.get("opaque");
		boolean qopAuth = m_Challenge.containsKey("qop");

		String ha1 = md5(m_Username + ":" + realm + ":" + m_Password);
		String ha2 = md5(method + ":" + path);

		StringBuilder header = new StringBuilder("Digest ");
		header.append("username=").append(quote(m_Username));
		header.append(", realm=").append(quote(realm));
		header.append(", nonce=").append(quote(nonce));
		header.append(", uri=").append(quote(path));
		if (qopAuth)
		{
			m_NonceCount++;
			String nc = String.format(Locale.ROOT, "%08x", m_NonceCount);
			byte[] random = new byte[8];
			s_Random.nextBytes(random);
			String cnonce = hex(random);
			header.append(", qop=auth, nc=").append(nc);
			header.append(", cnonce=").append(quote(cnonce));
			header.append(", response=").append(quote(md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2)));
		}
		else
		{
			header.append(", response=").append(quote(md5(ha1 + ":" + nonce + ":" + ha2)));
		}
		header.append(", algorithm=MD5");
		if (opaque != null)
			header.append(", opaque=").append(quote(opaque));
		return header.toString();
	}


	/*						*/
	/*		PRIVATE			*/
	/*						*/

	private static boolean isUsable(Map<String, String> challenge)
	{
		if (!"digest".equals(challenge.get(" scheme")) || !challenge.containsKey("nonce"))
			return false;
		String algorithm = challenge.get("algorithm");
		if (algorithm != null && !algorithm.equalsIgnoreCase("MD5"))
			return false;
		String qop = challenge.get("qop");
		if (qop == null)
			return true;
		for (String option : qop.split(","))
		{
			if (option.trim().equalsIgnoreCase("auth"))
				return true;
		}
		return false;
	}

	/**
	 * Splits one header value into challenges: a scheme token followed by name=value parameters
	 * (values plain or quoted). The scheme is kept, lower case, under the key " scheme".
	 */
	private static List<Map<String, String>> parseChallenges(String value)
	{
		List<Map<String, String>> challenges = new java.util.ArrayList<>();
		Map<String, String> current = null;
		int i = 0;
		int n = value.length();
		while (i < n)
		{
			while (i < n && (value.charAt(i) == ',' || Character.isWhitespace(value.charAt(i))))
				i++;
			int start = i;
			while (i < n && value.charAt(i) != '=' && value.charAt(i) != ',' && !Character.isWhitespace(value.charAt(i)))
				i++;
			if (start == i)
				break;
			String token = value.substring(start, i);
			int j = i;
			while (j < n && Character.isWhitespace(value.charAt(j)))
				j++;
			if (j < n && value.charAt(j) == '=' && current != null)
			{
				/* name=value parameter */
				i = j + 1;
				while (i < n && Character.isWhitespace(value.charAt(i)))
					i++;
				StringBuilder param = new StringBuilder();
				if (i < n && value.charAt(i) == '"')
				{
					i++;
					while (i < n && value.charAt(i) != '"')
					{
						if (value.charAt(i) == '\\' && i + 1 < n)
							i++;
						param.append(value.charAt(i++));
					}
					i++;
				}
				else
				{
					while (i < n && value.charAt(i) != ',' && !Character.isWhitespace(value.charAt(i)))
						param.append(value.charAt(i++));
				}
				current.put(token.toLowerCase(Locale.ROOT), param.toString());
			}
			else
			{
				/* a new challenge starts with its scheme */
				current = new HashMap<>();
				current.put(" scheme", token.toLowerCase(Locale.ROOT));
				challenges.add(current);
			}
		}
		return challenges;
	}

	private static String quote(String value)
	{
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static String md5(String value)
	{
		try
		{
			return hex(MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8)));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes)
	{
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes)
			hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
		return hex.toString();
	}
}
