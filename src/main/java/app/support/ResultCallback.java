/*
 * Callback that reports a task's end: onError with its cause, or onComplete.
 */
package app.support;

public interface ResultCallback {
    void onError(Throwable error);
    void onComplete();
}
