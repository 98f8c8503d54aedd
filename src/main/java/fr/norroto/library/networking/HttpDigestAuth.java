/*
 * Opens an HTTP connection that answers a Digest challenge: the first unauthenticated request is
 * sent, and a 401 is retried once with an Authorization header built from the challenge.
 */
package fr.norroto.library.networking;

import com.albroco.barebonesdigest.DigestAuthentication;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpDigestAuth {
    public static HttpURLConnection openConnection(URL url, String requestMethod, String username, String password) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(requestMethod);
        // Reading the code sends the first, unauthenticated request.
        int responseCode = connection.getResponseCode();

        if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // Read the digest authentication header
            DigestAuthentication auth = DigestAuthentication.fromResponse(connection);
            connection.disconnect();

            auth.username(username).password(password);

            // Returns null when the challenge cannot be answered, so callers must check for it.
            if (auth.canRespond()) {
                // A new connection is needed because the challenged one was closed.
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod(requestMethod);
                // Set authorization header
                connection.setRequestProperty("Authorization",
                        auth.getAuthorizationForRequest(requestMethod, connection.getURL().getFile()));

                return connection;
            } else {
                // Can not respond to server's authentication challenge
                return null;
            }
        } else {
            // Any status other than 401, error codes included, comes back with its response
            // already received.
            return connection;
        }
    }
}
