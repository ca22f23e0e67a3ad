/*
 * Opens an HttpURLConnection via URL.openConnection; a URL with a non-HTTP scheme fails the cast
 * with ClassCastException.
 */
package app.support;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

final class UrlConnectionFactory implements HttpConnectionFactory {

    @Override
    public HttpURLConnection openConnection(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }
}
