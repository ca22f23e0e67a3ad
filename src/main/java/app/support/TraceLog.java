package app.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import crashreporting.ReportService;

/**
 * Crash reporting: keeps logged lines, writes crashes and reported exceptions as report files in the
 * app's files folder and sends them to the reporting service. Its work runs in order on one
 * background thread. Started once, by ConfigSource.init.
 */
public final class TraceLog implements CrashReporter, LatchOwner, Thread.UncaughtExceptionHandler {
    static final String FOLDER = "crash_reports";
    private static final String TAG = "TraceLog";
    private static final int LOG_LENGTH = 64 * 1024;
    private static final int CRASH_WAIT_SECONDS = 2;

    static volatile TraceLog instance;
    static volatile String userTag;

    private final Application application;
    final File folder;
    final CrashEventStore store;
    final BackgroundJob job;
    final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory("crash-reporting-%d", new AtomicLong(1)));
    StateBundle settings = new StateBundle(null, true);
    private final Thread.UncaughtExceptionHandler previousHandler;
    private volatile boolean ready;

    private TraceLog(Application application) {
        this.application = application;
        folder = new File(application.getFilesDir(), FOLDER);
        store = new CrashEventStore(folder, new UserIdentity());
        job = new BackgroundJob(this, folder, store, new ReportService());
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        executor.allowCoreThreadTimeOut(true);
    }

    /** Starts once per application. */
    static synchronized void start(Context context) {
        Application application = (Application) context.getApplicationContext();
        if (instance != null && instance.application == application) {
            return;
        }
        TraceLog traceLog = new TraceLog(application);
        application.registerActivityLifecycleCallbacks(ActivityLifecycle.getTracker());
        Thread.setDefaultUncaughtExceptionHandler(traceLog);
        instance = traceLog;
        traceLog.executor.execute(new CrashlyticsInitializer(traceLog));
        // Reports left by an earlier run are sent now.
        traceLog.executor.submit(new SafeCallable(traceLog.job, new ConditionalTask(traceLog.job)));
    }

    /** Creates the report folder and opens the log file in it. */
    @Override
    public void initializeCrashlytics() throws IOException {
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }
        store.open(new ByteArchive(new File(folder, "log"), LOG_LENGTH));
        ready = true;
    }

    boolean isReady() {
        return ready;
    }

    /** Sending is suppressed until crash reporting has started. */
    static boolean isSuppressed() {
        return instance == null;
    }

    /** Asks the user on the activity whether to send reports, if there is a prompt, and waits for the answer. */
    boolean checkActivity(final Activity activity, final String prompt) {
        if (prompt == null) {
            return true;
        }
        final LatchHolder answer = new LatchHolder(this, (byte) 0);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogInterface.OnClickListener send = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer.agreed = true;
                        answer.latch.countDown();
                    }
                };
                DialogInterface.OnClickListener dontSend = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer.latch.countDown();
                    }
                };
                new AlertDialog.Builder(activity).setMessage(prompt).setCancelable(false)
                        .setPositiveButton(android.R.string.ok, send)
                        .setNegativeButton(android.R.string.cancel, dontSend).show();
            }
        });
        try {
            answer.latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return answer.agreed;
    }

    public static void log(String message) {
        Log.d(TAG, message);
        final TraceLog traceLog = instance;
        if (traceLog != null) {
            final String line = System.currentTimeMillis() + " " + message;
            traceLog.executor.submit(new SafeCallable(traceLog.job, new Callable() {
                @Override
                public Object call() throws IOException {
                    traceLog.store.keep(line);
                    return null;
                }
            }));
        }
    }

    /** Records a handled exception, writes it as a report unless reports wait already, and sends. */
    static void report(Throwable error) {
        Log.w(TAG, "Reported", error);
        TraceLog traceLog = instance;
        if (traceLog == null) {
            return;
        }
        CrashInfo info = new CrashInfo(traceLog.store, Thread.currentThread(), error);
        CrashEvent event = new CrashEvent(info.title, info.message, info.fileName, info.className,
                info.methodName, info.stackTrace, info.threadName, info.exceptionType,
                System.currentTimeMillis(), EventType.ERROR,
                Collections.singletonMap("sessionId", SessionManager.getSessionId()));
        traceLog.executor.execute(new SessionEventTask(info, event, false));
        traceLog.executor.submit(new SafeCallable(traceLog.job, new DirectoryFlushTask(traceLog.job)));
        traceLog.executor.submit(new SafeCallable(traceLog.job, new ConditionalTask(traceLog.job)));
    }

    /** Writes the crash as a report before the process ends; it is sent on the next start. */
    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        try {
            executor.execute(new CrashEventTask(new CrashInfo(store, thread, error), SessionManager.getSessionId()));
            executor.submit(new SafeCallable(job, new Callable() {
                @Override
                public Object call() throws IOException {
                    job.flush();
                    return null;
                }
            })).get(CRASH_WAIT_SECONDS, TimeUnit.SECONDS);
        } catch (Exception e) {
            Logger.error("Crashlytics failed to write the crash report");
        } finally {
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, error);
            }
        }
    }
}
