/*
 * The kind of a recorded event: two values that carry no further data.
 */
package app.support;

/**
 * CRASH: an uncaught exception; ERROR: one the app handled and reported.
 */
enum EventType {
    CRASH, ERROR
}
