/*
 * A one-method hook for opening the HttpURLConnection for a URL, so request code can be given a
 * different way of opening connections.
 */
package app.support;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens the connection for a request to a URL.
 */
interface HttpConnectionFactory {
    HttpURLConnection openConnection(URL url) throws IOException;
}
