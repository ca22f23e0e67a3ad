/*
 * Extracts report text from a throwable and its thread. The top stack frame supplies the title,
 * file, class and method. The full printed trace becomes stackTrace, and the exception's class
 * name becomes its type. It also keeps the store that the event is meant for.
 */
package app.support;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * What a report tells of one exception: where it was thrown, its message, trace and thread, with the
 * store that records it.
 */
final class CrashInfo {
    final CrashEventStore eventStore;
    final String title;
    final String message;
    final String fileName;
    final String className;
    final String methodName;
    final String stackTrace;
    final String threadName;
    final String exceptionType;

    CrashInfo(CrashEventStore store, Thread thread, Throwable error) {
        eventStore = store;
        StackTraceElement[] trace = error.getStackTrace();
        // A throwable with no frames gets a placeholder frame, so class and method are empty
        // strings and fileName is null.
        StackTraceElement top = trace.length > 0 ? trace[0] : new StackTraceElement("", "", null, -1);
        title = top.toString();
        message = error.getMessage();
        fileName = top.getFileName();
        className = top.getClassName();
        methodName = top.getMethodName();
        StringWriter text = new StringWriter();
        error.printStackTrace(new PrintWriter(text));
        stackTrace = text.toString();
        threadName = thread.getName();
        exceptionType = error.getClass().getName();
    }
}
