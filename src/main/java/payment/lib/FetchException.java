/*
 * An IOException that carries a numeric error code and a detail text along with its message.
 */
package payment.lib;

import java.io.IOException;

/**
 * A failure to fetch or run a payment step, with its code. The library's own codes are negative
 * (-2/-74 no data, -3 service id mismatch, -4 validation, -5 parse, -6 version, -72 airplane
 * mode); 1, 2 and 8 stand for HTTP 403, 404 and any other failed reply; positive codes from the
 * server's status element are passed through as they are. The flag tells whether the failure
 * ends the payment; no caller reads it back.
 */
public class FetchException extends IOException {
    private final int errorCode;
    private final String detail;

    public FetchException(boolean fatal, int errorCode, String detail) {
        // The detail also becomes the exception message, so getMessage and getDetail return the
        // same text.
        super(detail);
        this.errorCode = errorCode;
        this.detail = detail;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getDetail() {
        return detail;
    }
}
