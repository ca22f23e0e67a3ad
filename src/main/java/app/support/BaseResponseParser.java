package app.support;

import android.util.Log;

public abstract class BaseResponseParser implements PacketFilter {
    protected static void parseEventResponse(TunPacket packet) {
        try {
            packet.parse();
        } catch (Exception e) {
            Log.e("paypal.sdk", "Exception parsing server response", e);
            ParseError error = new ParseError(ErrorCode.PARSE_RESPONSE_ERROR, e);
            // A packet holds at most one error, so a second failed parse of the same packet throws
            // instead of replacing the first.
            if (packet.error != null) {
                throw new IllegalStateException("Can't add another error to this event.  Stop double parsing!");
            }
            packet.error = error;
        }
    }
}
