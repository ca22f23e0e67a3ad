/*
 * Executes the REST client's requests synchronously on the calling thread and reports each outcome
 * to a handler chosen by request kind. send picks one of two pooled HTTP clients and builds a GET,
 * DELETE or POST from the request's method, URL, payload and headers. It then reads the whole
 * body, the debug id header and the status. A 2xx status goes to onSuccess; any other status, or
 * an IOException, goes to onFailure. Requests that need another pass go back through the
 * RequestManager.
 */
package app.support;

import android.util.Log;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Sends the REST client's requests over HTTP: API requests on one client, answered through a
 * DebugIdResponseHandler and queued back to the dispatcher; tracking requests (AlternateCall) on
 * the other, with the browser's user agent, answered through a RetryResponseHandler.
 */
public final class PayPalClient {
    static final String TAG = "paypal.sdk";

    final Holder clientHolder;
    final Holder fallbackHolder;
    final RequestManager queue;

    /** One HTTP client with its user agent and timeouts; https goes through TlsSocketFactory. */
    static final class Holder {
        final HttpClient client;

        /**
         * Both timeouts take the same value: one bounds connecting, the other each wait for data
         * on an open socket.
         */
        Holder(String userAgent, int timeoutMillis) {
            SchemeRegistry schemes = new SchemeRegistry();
            schemes.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
            schemes.register(new Scheme("https", new TlsSocketFactory(), 443));
            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, timeoutMillis);
            HttpConnectionParams.setSoTimeout(params, timeoutMillis);
            HttpProtocolParams.setUserAgent(params, userAgent);
            // Each holder has its own pooling connection manager, so the two clients never share
            // connections.
            client = new DefaultHttpClient(new PoolingClientConnectionManager(schemes), params);
        }
    }

    PayPalClient(RequestManager queue, int timeoutMillis, String userAgent, String browserUserAgent) {
        this.queue = queue;
        clientHolder = new Holder(userAgent, timeoutMillis);
        fallbackHolder = new Holder(browserUserAgent, timeoutMillis);
    }

    void send(RestRequest call) {
        ApiRequest request = (ApiRequest) call;
        // Only AlternateCall requests take the browser-agent client and the retrying handler;
        // every other ApiRequest takes the API client.
        boolean tracking = request instanceof AlternateCall;
        Holder holder = tracking ? fallbackHolder : clientHolder;
        ResponseHandler handler = tracking ? new RetryResponseHandler(this, request, (byte) 0)
                : new DebugIdResponseHandler(this, request, (byte) 0);
        HttpRequestBase http;
        if (request.type.method == HttpMethod.GET) {
            http = new HttpGet(request.url);
        } else if (request.type.method == HttpMethod.DELETE) {
            http = new HttpDelete(request.url);
        } else {
            http = new HttpPost(request.url);
            if (request.payload != null) {
                ((HttpEntityEnclosingRequestBase) http).setEntity(new StringEntity(request.payload, StandardCharsets.UTF_8));
            }
        }
        // Headers are copied as they are; setHeader replaces, rather than adds to, an earlier
        // header of the same name.
        for (Map.Entry<String, String> header : request.headers.entrySet()) {
            http.setHeader(header.getKey(), header.getValue());
        }
        String body;
        String debugId;
        int status;
        try {
            HttpResponse response = holder.client.execute(http);
            // Reading the entity to its end also frees the pooled connection for reuse. An answer
            // with no entity counts as an empty body, and an IOException while reading goes to
            // onFailure just like one while sending.
            body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            Header debugHeader = response.getFirstHeader("PayPal-Debug-Id");
            debugId = debugHeader == null ? null : debugHeader.getValue();
            status = response.getStatusLine().getStatusCode();
        } catch (IOException e) {
            Log.w(TAG, request.describe() + " failed: " + e);
            handler.onFailure(e, null, null);
            return;
        }
        // Integer division keeps the hundreds digit: 204 / 100 is 2, a success, while 304 / 100 is
        // 3 and goes to onFailure with the body and debug id.
        if (status / 100 == 2) {
            handler.onSuccess(body, debugId);
        } else {
            handler.onFailure(new HttpResponseException(status, request.describe() + " answered " + status), body, debugId);
        }
    }

    /** Sends the request again, behind what is queued now. */
    void resend(RestRequest request) {
        queue.enqueue(request);
    }

    /** Parses an answer that no callback will parse on the main thread. */
    static void prepareRequest(RestRequest request) {
        BaseResponseParser.parseEventResponse(request);
    }

    /**
     * Marks the request as failed in communication and queues it again. With error set,
     * RequestDispatcher.run hands it to its callback instead of sending it once more.
     */
    static void handleFailure(PayPalClient owner, RestRequest request, IOException e) {
        request.error = new ParseError(ErrorCode.SERVER_COMMUNICATION_ERROR, e);
        owner.queue.enqueue(request);
    }
}
