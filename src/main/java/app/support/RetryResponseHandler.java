/*
 * A response handler for a RestRequest that stores the response or error body on the request and
 * then calls describe(). The exception is a failure with no HTTP response: it closes expired
 * connections on the client's fallback holder and resends the request.
 */
package app.support;

import org.apache.http.NoHttpResponseException;

    final class RetryResponseHandler extends ResponseHandler {
        private PayPalClient owner;
        private final RestRequest request;

        private RetryResponseHandler(PayPalClient client, RestRequest request) {
            super();
            this.owner = client;
            this.request = request;
        }

        /**
         * The byte parameter is ignored; this constructor only gives package access to the private
         * one.
         */
        RetryResponseHandler(PayPalClient client, RestRequest request, byte marker) {
            this(client, request);
        }

        @Override
        public final void onSuccess(String responseData, String debugId) {
            request.body = responseData;
            request.describe();
        }

        @Override
        public final void onFailure(Throwable throwable, String errorData) {
            request.body = errorData;

            if (throwable instanceof NoHttpResponseException) {
                owner.fallbackHolder.client.getConnectionManager().closeExpiredConnections();
                owner.resend(request);
                return;
            }

            request.describe();
        }
    }
