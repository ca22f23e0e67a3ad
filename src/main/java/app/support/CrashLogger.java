/*
 * On an uncaught exception the trace is saved first, then the application is told the process
 * crashed, and only then does the earlier handler run.
 */
package app.support;

import android.content.Context;
import android.content.SharedPreferences;

import com.pixplicity.dinolib.app.DinoApplication;
import com.pixplicity.dinolib.app.DinoVpnService;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stores the stack trace of uncaught exceptions in the preferences before
 * passing them on to the default handler.
 */
public final class CrashLogger implements Thread.UncaughtExceptionHandler {

    private final Context context;
    /**
     * Captured when this object is built, so it must be constructed before being installed as the
     * default handler; otherwise it would capture and call itself.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashLogger(Context context) {
        this.context = context;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        final String stackTrace = sw.toString();

        SharedPreferences preferences = DinoApplication.getInstance().getSharedPreferences("preferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("log", stackTrace);
        // commit writes synchronously, so the trace is stored before the process can die, which an
        // asynchronous apply could not ensure.
        editor.commit();

        DinoApplication.getInstance().onVpnFailure(DinoVpnService.VpnError.PROCESS_CRASHED, 0, e);

        defaultHandler.uncaughtException(thread, e);
    }

}
