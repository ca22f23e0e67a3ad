/*
 * The three HTTP request methods, with no further data attached.
 */
package app.support;

public enum HttpMethod {
    GET, POST, DELETE
}
