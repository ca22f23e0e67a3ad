/*
 * Handles the result of a RestRequest sent through PayPalClient by storing the response or error
 * body on the request and logging the PayPal-Debug-Id header when present. On success, a request
 * without a callback is first passed to prepareRequest, and then the request is put on the
 * client's queue. A failure with no HTTP response closes expired pooled connections and resends
 * the request, while other failures go to PayPalClient.handleFailure.
 */
package app.support;

import android.util.Log;

import java.io.IOException;

import org.apache.http.NoHttpResponseException;

    final class DebugIdResponseHandler extends ResponseHandler {
        private PayPalClient owner;
        private final RestRequest request;

        private DebugIdResponseHandler(PayPalClient client, RestRequest request) {
            super();
            this.owner = client;
            this.request = request;
        }

        /**
         * The byte parameter is ignored; this constructor only gives package access to the private
         * one.
         */
        DebugIdResponseHandler(PayPalClient client, RestRequest request, byte marker) {
            this(client, request);
        }

        @Override
        public final void onSuccess(String responseData, String debugId) {
            request.body = responseData;
            request.debugId = debugId;
            request.describe();

            if (!Strings.isEmpty(debugId)) {
                Log.w(PayPalClient.TAG, request.describe() + " PayPal-Debug-Id header: " + debugId);
            }

            if (request.callback == null) {
                PayPalClient.prepareRequest(request);
            }

            owner.queue.enqueue(request);
        }

        @Override
        public final void onFailure(Throwable throwable, String errorData, String debugId) {
            request.body = errorData;

            if (!Strings.isEmpty(debugId)) {
                Log.w(PayPalClient.TAG, request.describe() + " PayPal-Debug-Id header: " + debugId);
            }

            if (throwable instanceof NoHttpResponseException) {
                owner.clientHolder.client.getConnectionManager().closeExpiredConnections();
                owner.resend(request);
                return;
            }
            // Any throwable other than NoHttpResponseException must be an IOException, or this
            // cast throws ClassCastException.
            PayPalClient.handleFailure(owner, request, (IOException) throwable);
        }
    }
