/*
 * A base class for HTTP requests that subclasses extend by overriding processResponse and
 * onResult. execute runs up to the requested number of tries, sleeping between them. Each try
 * fills a fresh Response whose body is read fully into memory before the connection closes. Tries
 * stop at the first one whose processResponse does not throw. cancel, which can be called from
 * another thread, stops further tries and disconnects the connection in use. The server and
 * userAgent statics apply to every instance.
 */
package payment.lib;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

/**
 * One HTTP exchange with the payment server. execute sends the request, retrying as the request
 * says, hands the reply to processResponse and then to onResult, and returns it; executeAsync does
 * the same on a new thread. A processResponse that throws an IOException counts as a failed try,
 * so a poll is simply a request with retries.
 */
public class HttpTask {
    /**
     * The server that stands in for every host the library names, such as "http://127.0.0.1:8080/".
     * When unset the named hosts are used as they are. It defaults to the system property
     * payment.server.
     */
    public static String server = System.getProperty("payment.server");

    /** Sent as the User-Agent header when set. */
    public static String userAgent;

    /**
     * Kept for subclasses; this class does not read it.
     */
    protected Context context;

    /**
     * Volatile so that cancel, on another thread, sees the connection of the try in progress; it
     * is null between tries.
     */
    private volatile HttpURLConnection connection;
    /**
     * Checked before each try and never reset, so once cancelled a task makes no more tries.
     */
    private volatile boolean cancelled;

    public HttpTask(Context context) {
        this.context = context;
    }

    /**
     * A Uri.Builder for the given base URL, with scheme and host replaced by the server setting
     * when it is set. The base URL's path is kept.
     */
    public static Uri.Builder createUriBuilder(String baseUrl) {
        // Only the scheme and authority are replaced, so host and port come from the server
        // setting, while path and query come from baseUrl.
        Uri uri = Uri.parse(baseUrl);
        if (server != null) {
            Uri target = Uri.parse(server);
            return uri.buildUpon().scheme(target.getScheme()).encodedAuthority(target.getEncodedAuthority());
        }
        return uri.buildUpon();
    }

    /**
     * Signature of a request: the hash of the values joined in the given order.
     */
    protected static String sign(String... values) {
        // Values are joined with no separator, so sign("ab", "c") and sign("a", "bc") give the
        // same hash.
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            sb.append(value);
        }
        return HashUtil.hash(sb.toString());
    }

    public static class Request {
        final String url;
        final Map<String, String> params;
        final int retries;
        final int timeout;
        final int retryDelay;
        final String method;

        public Request(String url) {
            // Defaults to one try, a 20000 ms timeout, no parameters, no delay and GET.
            this(url, 1, 20000);
        }

        public Request(String url, int retries, int timeout) {
            this(url, null, retries, timeout, 0);
        }

        public Request(String url, Map<String, String> params, int retries, int timeout, int retryDelay) {
            this(url, params, retries, timeout, retryDelay, "GET");
        }

        /**
         * params go into the query of a GET and form-encoded into the body of any other method.
         * retries is the number of tries, at least one; retryDelay the pause in ms between them.
         */
        public Request(String url, Map<String, String> params, int retries, int timeout, int retryDelay, String method) {
            this.url = url;
            this.params = params;
            // A retries value of 0 or below still gives one try.
            this.retries = Math.max(1, retries);
            this.timeout = timeout;
            this.retryDelay = retryDelay;
            // A lowercase "post" becomes "POST", which keeps the "GET" comparison in send exact.
            this.method = method == null ? "GET" : method.toUpperCase();
        }
    }

    public static class Response {
        public int status;
        /** The reply body, already read, or null when there is none. */
        public InputStream stream;
        /** The failure of the last try, or null. */
        public IOException error;
        private Map<String, java.util.List<String>> headers;

        /**
         * The name is matched without regard to case and the first value is returned. The null key
         * that HttpURLConnection uses for the status line never matches.
         */
        public String getHeader(String name) {
            if (headers != null) {
                for (Map.Entry<String, java.util.List<String>> e : headers.entrySet()) {
                    if (name.equalsIgnoreCase(e.getKey()) && !e.getValue().isEmpty()) {
                        return e.getValue().get(0);
                    }
                }
            }
            return null;
        }
    }

    public Response execute(Request request) {
        Response response = new Response();
        // If the task is already cancelled, no try runs and onResult receives an empty Response:
        // status 0, with null stream and error.
        for (int attempt = 0; attempt < request.retries && !cancelled; attempt++) {
            // The pause comes only before a retry, never before the first try.
            if (attempt > 0 && request.retryDelay > 0) {
                try {
                    Thread.sleep(request.retryDelay);
                } catch (InterruptedException e) {
                    // An interrupt ends the retries; the response keeps the error of the last
                    // failed try.
                    break;
                }
            }
            // A fresh Response for each try, so no status or body from a failed try is carried
            // over.
            response = new Response();
            try {
                send(request, response);
                processResponse(response);
                // A successful try clears any error set on this response.
                response.error = null;
                break;
            } catch (IOException e) {
                // Failures in sending and in processResponse are treated alike and count toward
                // the retries.
                response.error = e;
            }
        }
        // Runs whether the tries succeeded, all failed, or were cut short by cancel or an
        // interrupt.
        onResult(response);
        return response;
    }

    /**
     * The caller gets no handle to the thread; the result is available only through onResult.
     */
    public void executeAsync(final Request request) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                execute(request);
            }
        }).start();
    }

    private void send(Request request, Response response) throws IOException {
        String query = encode(request.params);
        String url = request.url;
        boolean get = "GET".equals(request.method);
        // Uses "&" when the URL already has a query, so parameters are added after the existing
        // ones.
        if (get && query.length() > 0) {
            url += (url.indexOf('?') < 0 ? "?" : "&") + query;
        }
        Logger.log.debug(request.method + " " + url);
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Published so that cancel can disconnect this try.
        connection = c;
        try {
            c.setConnectTimeout(request.timeout);
            c.setReadTimeout(request.timeout);
            c.setRequestMethod(request.method);
            if (userAgent != null) {
                c.setRequestProperty("User-Agent", userAgent);
            }
            if (!get) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Any method other than GET sends the encoded parameters as the body, which may be
                // empty.
                OutputStream out = c.getOutputStream();
                out.write(query.getBytes("UTF-8"));
                out.close();
            }
            // This is where the request is actually sent; for a GET it is the first network
            // access.
            response.status = c.getResponseCode();
            response.headers = c.getHeaderFields();
            // From status 400 upward the body comes from the error stream, which can be null, and
            // then stream stays null.
            InputStream in = response.status < 400 ? c.getInputStream() : c.getErrorStream();
            if (in != null) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // The body is copied into memory so that it can still be read after disconnect in
                // the finally block.
                copyStream(in, body);
                in.close();
                response.stream = new ByteArrayInputStream(body.toByteArray());
            }
        } finally {
            c.disconnect();
            // Cleared even when the try fails, so a later cancel does not touch a closed
            // connection.
            connection = null;
        }
    }

    private static String encode(Map<String, String> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            // Parameters follow the map's iteration order; both keys and values are form-encoded
            // as UTF-8.
            for (Iterator<Map.Entry<String, String>> it = params.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, String> e = it.next();
                if (sb.length() > 0) sb.append('&');
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        }
        return sb.toString();
    }

    /**
     * Reads the reply of one try; an IOException fails the try.
     */
    protected void processResponse(Response response) throws IOException {
    }

    /**
     * Called once with the final reply, on the thread that ran the request.
     */
    protected void onResult(Response response) {
    }

    /**
     * Sets the flag before disconnecting, so a try that fails because of the disconnect is not
     * retried.
     */
    public void cancel() {
        cancelled = true;
        HttpURLConnection c = connection;
        if (c != null) {
            c.disconnect();
        }
    }

    /**
     * Copies in 4096-byte chunks until end of stream; neither stream is closed here.
     */
    protected static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
