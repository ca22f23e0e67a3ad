package app.support;

/**
 * Lists failure kinds: internal server, server communication, response parsing and internal
 * errors.
 */
public enum ErrorCode {
    INTERNAL_SERVER_ERROR,
    SERVER_COMMUNICATION_ERROR,
    PARSE_RESPONSE_ERROR,
    INTERNAL_ERROR
}
