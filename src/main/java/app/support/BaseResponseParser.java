package app.support;

import android.util.Log;

public abstract class BaseResponseParser implements RequestFilter {
    protected static void parseEventResponse(RestRequest request) {
        try {
            request.parse();
        } catch (Exception e) {
            Log.e("paypal.sdk", "Exception parsing server response", e);
            ParseError error = new ParseError(ErrorCode.PARSE_RESPONSE_ERROR, e);
            // A request holds at most one error, so a second failed parse of the same request throws
            // instead of replacing the first.
            if (request.error != null) {
                throw new IllegalStateException("Can't add another error to this event.  Stop double parsing!");
            }
            request.error = error;
        }
    }
}
