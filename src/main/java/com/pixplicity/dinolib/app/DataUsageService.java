/*
 * Tracks per-app mobile data use as an Android bound service. It loads each app group's stored
 * daily bytes into in-memory entries, adds live traffic reported through recordUsage, and saves
 * today's counters back to the store. Clients reach the single running instance through the static
 * bind methods, which queue callbacks until the service is connected. A one-minute timer ages out
 * recently active packages, republishes the monthly and travel app lists, saves counters, and
 * reloads everything when the calendar day changes. Event-bus handlers reset, reload or switch
 * travel mode, while limit checks raise alerts and ask the VPN service to refresh its blocking
 * rules.
 */
package com.pixplicity.dinolib.app;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.util.Pair;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import app.support.DataUsageEntry;
import app.support.DataUsageStore;
import app.support.EventBus2;
import app.support.GroupRecord;
import app.support.Messages;
import support.AppsTable;
import app.support.TunnelManager;
import support.Toaster;
import support.UsageTable;

public class DataUsageService extends Service {

    /**
     * Guards serviceInstance and pendingCallbacks across the bind path and the connection
     * callbacks; the per-instance state below uses the service object's own monitor instead.
     */
    private static Object lock = new Object();

    /**
     * Set at the end of onCreate and cleared on disconnect; null means callers must go through
     * bind.
     */
    private static DataUsageService serviceInstance;

    /**
     * Callbacks waiting for the first connection; onServiceConnected runs them in queue order and
     * then clears the queue.
     */
    private static final LinkedList<UsageCallback> pendingCallbacks = new LinkedList<>();

    /**
     * One connection shared by every bind call. On connect it hands the queued callbacks the
     * instance that onCreate stored, which Android runs before delivering the connection, rather
     * than unwrapping the binder.
     */
    private static final ServiceConnection serviceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (lock) {
                Iterator iterator = pendingCallbacks.iterator();
                while (iterator.hasNext()) {
                    UsageCallback callback = (UsageCallback) iterator.next();
                    // This runs under the lock, so a callback that calls bind again re-enters the
                    // same monitor, finds the instance set and is called at once.
                    callback.onReady(serviceInstance);
                }
                pendingCallbacks.clear();
            }
        }

        public final void onServiceDisconnected(ComponentName name) {
            synchronized (lock) {
                // Only the instance is cleared; the next bind call queues its callback and binds
                // again.
                serviceInstance = null;
            }
        }
    };

    /**
     * Returned to every client; it carries no methods, since clients reach the service through the
     * static instance.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * Store taken from the application object in onCreate; every database read and write in this
     * service goes through it.
     */
    public DataUsageStore usageDb;

    // Package name -> time of its last recorded traffic
    private Map<String, Long> recentPackets;

    /**
     * Chooses which per-day row, abroad or home, today's live counter is loaded from and saved to.
     */
    private boolean travelActive;

    /**
     * Sum of monthlyBytes over all entries after a load, then raised by each recordUsage call.
     */
    public long monthlyUsage;

    /**
     * Like monthlyUsage for travel bytes; recordUsage adds to it only while the application holds
     * a travel start.
     */
    public long travelUsage;

    /**
     * Service-wide limits in bytes, read by loadLimits; -1 means no limit and 0 means not read
     * yet.
     */
    public long monthlyLimit;

    public long travelLimit;

    /**
     * List the current loader fills; a loader stops as soon as this field points at a newer list.
     */
    private List<DataUsageEntry> appUsages;

    /**
     * Lookup by package name for recordUsage and getAppUsage; replaced by an empty map at the
     * start of each load.
     */
    public Map<String, DataUsageEntry> appsByPackage;

    /**
     * Entries with monthly bytes above zero, maintained by publishAppLists.
     */
    public List<DataUsageEntry> monthlyApps;

    /**
     * Entries with travel bytes above zero, maintained by publishAppLists.
     */
    public List<DataUsageEntry> travelApps;

    /**
     * True while a load runs; saveUsage writes nothing meanwhile.
     */
    public boolean refreshing = false;

    private boolean listsDirty = false;

    /**
     * Raised for the length of a RetryEvent reset so saveUsage stops writing.
     */
    private boolean busy;

    /**
     * Mirrors the last ReadyEvent; the timer refreshes the notification only while this is true.
     */
    private boolean notificationsEnabled = false;

    /**
     * Time of the last timer run, used to detect a change of calendar day; null before the first
     * run.
     */
    private Date lastRefresh;

    /**
     * The single scheduled refresh task; non-null means the timer runs, so startRefreshTimer will
     * not start a second one.
     */
    private TimerTask refreshTask;

    /**
     * Largest monthly byte count seen for any one app; raised by loads and by recordUsage, never
     * lowered.
     */
    private long peakUsage = 1L;

    /**
     * Whether the service is in the over-limit state; checkLimits flips it only on a crossing, so
     * the VPN refresh and alert fire once per crossing.
     */
    public boolean limitReached;

    /**
     * Latches the 80 percent warning so it fires once until usage falls back below both
     * thresholds.
     */
    private boolean nearLimitNotified;

    /**
     * Returns local midnight of the given day. The daily map keys are looked up by equality with
     * this value, so any leftover time part would miss them.
     */
    private static Date dayStart(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Binds if no instance exists, queueing the callback until connected; otherwise calls it at
     * once on the caller's thread. Each call made while the instance is null issues another
     * bindService with the same connection, and a null callback only triggers the bind.
     */
    public static void bind(UsageCallback callback) {
        synchronized (lock) {
            if (serviceInstance == null) {
                if (callback != null) {
                    pendingCallbacks.add(callback);
                }

                DinoApplication application = DinoApplication.getInstance();
                application.bindService(new Intent(application, DataUsageService.class), serviceConnection, Context.BIND_AUTO_CREATE);
            } else if (callback != null) {
                callback.onReady(serviceInstance);
            }
        }
    }

    /**
     * Returns null before onCreate has run and after a disconnect, so callers must handle null or
     * use bind with a callback.
     */
    public static DataUsageService getInstance() {
        synchronized (lock) {
            return serviceInstance;
        }
    }

    public static void bind() {
        bind(null);
    }

    /**
     * whenReady, runWhenReady and addActiveListener all behave exactly like bind with a callback;
     * each callback runs once and is not kept for later changes.
     */
    public static void whenReady(UsageCallback callback) {
        bind(callback);
    }

    public static void runWhenReady(UsageCallback callback) {
        bind(callback);
    }

    public static void addActiveListener(UsageCallback callback) {
        bind(callback);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public final class LocalBinder extends Binder {

    }

    public interface UsageCallback {
        void onReady(DataUsageService service);
    }

    @Override
    public void onCreate() {
        // Travel mode is on when the application holds a positive travel start time.
        travelActive = DinoApplication.getTravelStart() > 0L;
        usageDb = DinoApplication.getInstance().dataUsageStore;
        if (appUsages == null || appUsages.isEmpty()) {
            loadAppList();
        }
        EventBus2.getDefault().register(this);
        // The timer's first run is immediate on its own thread and may come before recentPackets
        // is created on the next line, which is why the task returns early on null.
        startRefreshTimer();
        recentPackets = new HashMap<>();
        super.onCreate();
        // Published last, so callbacks run from onServiceConnected see a fully set-up instance.
        serviceInstance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        EventBus2.getDefault().unregister(this);
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
        // Counters gathered since the last timer save are written out before the service goes
        // away.
        saveUsage();
        super.onDestroy();
    }

    /**
     * Wipes all usage: zeroes every entry and both totals, deletes the usage table's rows with no
     * selection, then posts one empty list for both the monthly and travel slots. busy is raised
     * first so a concurrent saveUsage stops before writing old totals back.
     */
    public void onEvent(Messages.RetryEvent event) {
        busy = true;
        synchronized (this) {
            if (appsByPackage != null) {
                Iterator iterator = appsByPackage.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry next = (Map.Entry) iterator.next();
                    DataUsageEntry entry = (DataUsageEntry) next.getValue();
                    entry.totalBytes = 0L;
                    entry.monthlyBytes = 0L;
                    entry.travelBytes = 0L;
                }
                recentPackets.clear();
            }
        }
        monthlyUsage = 0L;
        travelUsage = 0L;
        DataUsageStore database = usageDb;
        database.db.delete(UsageTable.CONTENT_URI, null, null);
        database.flush();
        EventBus2.getDefault().post(new Messages.InterfaceType());
        ArrayList<DataUsageEntry> newApps = new ArrayList<>();
        HashMap<String, DataUsageEntry> newAppsByPackage = new HashMap<>();
        EventBus2.getDefault().post(new Messages.UsageListsEvent(0, newAppsByPackage, newApps, newApps));
        EventBus2.getDefault().post(new Messages.StartEvent());
        busy = false;
    }

    /**
     * Restarts the refresh timer, whose task then runs immediately on a new Timer.
     */
    public void onEvent(Messages.CloseEvent event) {
        refreshTask.cancel();
        refreshTask = null;
        startRefreshTimer();
    }

    public final void loadAppList() {
        // Service totals are zeroed here and rebuilt by summing each entry in the loader thread.
        // refreshing stays true until that sum is done. A loader whose list a newer reload has
        // replaced stops, so overlapping reloads count each app once.
        refreshing = true;
        final List<DataUsageEntry> loading = new ArrayList<>();
        synchronized (this) {
            monthlyUsage = 0L;
            travelUsage = 0L;
            appUsages = loading;
            appsByPackage = new HashMap<>();
        }
        new Thread() {
            public final void run() {
                // Each group record yields one entry, named by its leader package and leader app
                // name.
                Cursor query = getContentResolver()
                        .query(GroupRecord.CONTENT_URI, null, null, null, null);
                DataUsageEntry[] usageEntries = new DataUsageEntry[query.getCount()];
                int idx = 0;
                String pkgName = "";
                String appName = "";
                while (query.moveToNext()) {
                    pkgName = query.getString(query.getColumnIndex("leaderPkgName"));
                    appName = query.getString(query.getColumnIndex("leaderAppName"));
                    usageEntries[idx] = new DataUsageEntry(pkgName, appName);
                    if (pkgName.contains("nonpkg")) {
                    }
                    ++idx;
                }
                query.close();
                usageDb.flush();
                // Per entry: resolve uid and label, load stored daily bytes, sum them per period,
                // read limits and the blocked flag, then add the entry to the service totals.
                PackageManager pm = getPackageManager();
                for (DataUsageEntry info : usageEntries) {
                    synchronized (DataUsageService.this) {
                        // A newer load has replaced the list, so this loader stops and adds
                        // nothing to the new map or totals.
                        if (appUsages != loading) {
                            return;
                        }
                        appUsages.add(info);
                    }
                    String packet = info.packageName;
                    try {
                        ApplicationInfo appInfo = pm.getApplicationInfo(packet, 0);
                        // The uid stays 0 when the package is not installed, which triggers the
                        // toast below.
                        info.uid = appInfo.uid;
                        info.appName = appInfo.loadLabel(pm).toString();
                    } catch (PackageManager.NameNotFoundException exception) {
                        Log.w(getClass().getSimpleName(), "Package name not found: " + packet, exception);
                    }
                    if (info.uid == 0) {
                        Toaster.show(DataUsageService.this, "UID not specified for package name: " + packet);
                    }
                    synchronized (DataUsageService.this) {
                        appsByPackage.put(packet, info);
                    }
                    usageDb.ensurePacket(packet, -1L, -1L);
                    // Days are read from the earlier of the period start and the travel start;
                    // with no travel set getPeriodEnd is one day ahead, so the range is just the
                    // billing period.
                    long periodStart = DataUsageService.getPeriodStart()
                            .getTime();
                    long rangeStart = Math.min(periodStart, DataUsageService.getPeriodEnd()
                            .getTime());
                    Map<Pair<Date, Boolean>, Long> dailyMap = usageDb.getDailyMap(packet, new Date(rangeStart));
                    long todayBytes = 0L;
                    // Today's live counter resumes from the stored row for the current mode, the
                    // abroad row in travel mode and the home row otherwise, staying 0 when that
                    // row is absent.
                    if (dailyMap.get(new Pair<>(dayStart(new Date()), true)) != null && travelActive) {
                        todayBytes = dailyMap.get(new Pair<>(dayStart(new Date()), true))
                                .longValue();
                    }
                    if (dailyMap.get(new Pair<>(dayStart(new Date()), false)) != null && !travelActive) {
                        todayBytes = dailyMap.get(new Pair<>(dayStart(new Date()), false))
                                .longValue();
                    }
                    // Example: period start the 15th and travel start the 20th; a home row for the
                    // 18th adds only to count, while an abroad row for the 21st adds to both count
                    // and travelCount.
                    long count = 0L;
                    long travelCount = 0L;
                    Iterator localIterator = dailyMap.entrySet()
                            .iterator();
                    while (true) {
                        if (!localIterator.hasNext()) {
                            break;
                        }
                        Map.Entry item = (Map.Entry) localIterator.next();
                        // Only days on or after the period start's day count towards monthly
                        // bytes, and only days abroad from the travel start's day on towards
                        // travel bytes.
                        if (((Date) ((Pair) item.getKey()).first).compareTo(dayStart(new Date(periodStart))) >= 0) {
                            count += (Long) item.getValue();
                        }
                        // Days flagged as abroad count towards travel usage
                        if ((Boolean) ((Pair) item.getKey()).second && ((Date) ((Pair) item.getKey()).first).compareTo(dayStart(DataUsageService.getPeriodEnd())) >= 0) {
                            travelCount += (Long) item.getValue();
                        }
                    }
                    if (count > DataUsageService.this.peakUsage) {
                        DataUsageService.this.peakUsage = count;
                    }
                    // The store gives (monthly limit, travel limit); totalLimit is the smaller, so
                    // (500, -1) yields -1.
                    Pair<Long, Long> pair = usageDb.getPacketTotals(packet);
                    long totalLimit = Math.min(
                            pair.first,
                            pair.second
                    );
                    long monthlyLimit = pair.first;
                    long travelLimit = pair.second;
                    // The stored blocked flag is restored into monthlyAlerted, so an app blocked
                    // before a reload is not alerted again by recordUsage.
                    Cursor cursor = usageDb.db.query(AppsTable.CONTENT_URI,
                            new String[] {"blocked"},
                            "packet = ?",
                            new String[]{packet},
                            null
                    );
                    boolean blocked = false;
                    if (cursor.moveToNext()) {
                        blocked = cursor.getInt(cursor.getColumnIndex("blocked")) != 0;
                    }
                    cursor.close();
                    info.totalBytes = todayBytes;
                    info.monthlyBytes = count;
                    info.travelBytes = travelCount;
                    info.totalLimit = totalLimit;
                    info.monthlyLimit = monthlyLimit;
                    info.travelLimit = travelLimit;
                    info.monthlyAlerted = blocked;
                    synchronized (DataUsageService.this) {
                        if (appUsages != loading) {
                            return;
                        }
                        // Totals are added under the lock after a second stale check, so each app
                        // counts once even when reloads overlap.
                        monthlyUsage += info.monthlyBytes;
                        travelUsage += info.travelBytes;
                    }
                }
                // Cleared before publishing, so saveUsage writes again from here on.
                refreshing = false;
                publishAppLists();
                loadLimits();
                checkLimits();
                EventBus2.getDefault().post(new Messages.UsageLoaded());
                EventBus2.getDefault().post(new Messages.UsageListsEvent(0, appsByPackage, monthlyApps, travelApps));
                // Asks the service to stop when the tunnel is not running; Android keeps it alive
                // while clients remain bound.
                if (!TunnelManager.getInstance().isRunning()) {
                    stopSelf();
                }
            }
        }.start();
    }

    /**
     * The stored "period_start" is zero-based, so the period begins on day period_start + 1. For
     * example, with 14 stored and today the 10th, the period started on the 15th of the previous
     * month. With the default 0 it starts on the 1st. The time of day is kept, not cleared.
     */
    public static Date getPeriodStart() {
        Calendar calendar = new GregorianCalendar();
        int today = calendar.get(Calendar.DAY_OF_MONTH);
        int periodStartDay = DinoApplication.getInstance().getSharedPreferences("preferences", Context.MODE_PRIVATE)
                .getInt("period_start", 0);
        // Example: with 14 stored and today the 20th, the day becomes the 15th of this month. In
        // January, month minus one is turned by the lenient calendar into December of the previous
        // year.
        calendar.set(Calendar.DAY_OF_MONTH, periodStartDay + 1);
        if (today < periodStartDay + 1) {
            calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) - 1);
        }
        return calendar.getTime();
    }

    /**
     * Returns the travel start, or one day (86400000 ms) from now when none is set, so day
     * comparisons against it match no abroad day up to today.
     */
    public static Date getPeriodEnd() {
        long start = DinoApplication.getTravelStart();
        if (start == 0L) {
            start = System.currentTimeMillis() + 86400000L;
        }
        return new Date(start);
    }

    private void startRefreshTimer() {
        if (refreshTask == null) {
            refreshTask = new TimerTask() {
                public final void run() {
                    if (recentPackets == null) {
                        return;
                    }
                    boolean needInterfaceUpdate = false;
                    synchronized (DataUsageService.this) {
                        Iterator<Map.Entry<String, Long>> iterator = recentPackets.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, Long> entry;
                            // Packages idle for more than 600000 ms (ten minutes) drop out of the
                            // recent set, and the interface is told to update.
                            if ((entry = iterator.next()).getValue() < System.currentTimeMillis() - 600000L) {
                                needInterfaceUpdate = true;
                                iterator.remove();
                            }
                        }
                    }
                    if (needInterfaceUpdate) {
                        EventBus2.getDefault().post(new Messages.InterfaceType());
                    }
                    publishAppLists();
                    Date now = new Date();
                    // A first run, or a run on the same day as the last one, only saves; the first
                    // run on a new day zeroes today's counters and reloads instead. Example: runs
                    // at 23:59 and 00:00 format to different yyyyMMdd strings, so the 00:00 run
                    // resets.
                    if (lastRefresh == null || isSameDay(now, lastRefresh)) {
                        lastRefresh = now;
                        saveUsage();
                    } else {
                        lastRefresh = now;
                        resetAndRefresh();
                    }
                    EventBus2.getDefault().post(new Messages.StartEvent());
                    if (notificationsEnabled) {
                        updateNotification();
                    }
                }
            };
            // First run at once, then every 60000 ms at a fixed rate on a new Timer thread;
            // canceling refreshTask ends the runs.
            new Timer().scheduleAtFixedRate(refreshTask, 0L, 60000L);
        }
    }

    /**
     * Called when the timer sees a new day. Live counters are zeroed under the lock before the
     * background save and reload, so the save writes zero and the reload reads today's stored
     * bytes afresh.
     */
    public final void resetAndRefresh() {
        synchronized (this) {
            Iterator<DataUsageEntry> it = appUsages.iterator();
            while (it.hasNext()) {
                DataUsageEntry entry = it.next();
                entry.totalBytes = 0L;
            }
        }
        new Thread() {
            public final void run() {
                saveUsage();
                loadAppList();
            }
        }.start();
        // Each day change also clears the has_demo preference.
        DinoApplication.getInstance()
                .getSharedPreferences("preferences", 0)
                .edit()
                .putBoolean("has_demo", false)
                .apply();
    }

    /**
     * Save and reload run on a new thread rather than on the posting thread, since both hit the
     * database.
     */
    public void onEvent(Messages.StopEvent event) {
        new Thread() {
            public final void run() {
                saveUsage();
                loadAppList();
            }
        }.start();
    }

    /**
     * Same save-then-reload sequence as for StopEvent, also off the posting thread.
     */
    public void onEvent(Messages.DataEvent event) {
        new Thread() {
            public final void run() {
                saveUsage();
                loadAppList();
            }
        }.start();
    }

    public void onEvent(Messages.ReadyEvent event) {
        notificationsEnabled = event.enabled;
        if (event.enabled) {
            updateNotification();
        }
    }

    /**
     * Per-day rows are stored separately for each abroad flag, so switching travel mode saves
     * today's live counters under the old mode, then restarts them. The lock keeps a timer save
     * from writing between the save and the reload's start.
     */
    public void onEvent(Messages.ConnectEvent event) {
        if (event.enabled) {
            synchronized (this) {
                saveUsage();
                Iterator<DataUsageEntry> iterator = appUsages.iterator();
                while (iterator.hasNext()) {
                    DataUsageEntry entry = iterator.next();
                    entry.totalBytes = 0L;
                }
                travelActive = true;
                // loadAppList runs while this block holds the monitor; the monitor is reentrant,
                // and the loader thread it starts waits for the lock until the block ends.
                loadAppList();
            }
        } else {
            synchronized (this) {
                saveUsage();
                Iterator<DataUsageEntry> iterator = appUsages.iterator();
                while (iterator.hasNext()) {
                    DataUsageEntry entry = iterator.next();
                    entry.totalBytes = 0L;
                }
                travelActive = false;
                loadAppList();
            }
        }
    }

    /**
     * While both live totals are at or below 524288 bytes, the notification gets the store's day
     * totals from the period start and from the travel start (or one day ahead); above that it
     * gets the live monthly and travel totals.
     */
    private void updateNotification() {
        if (monthlyUsage <= 524288L && travelUsage <= 524288L) {
            DinoApplication application = DinoApplication.getInstance();
            DataUsageStore database = usageDb;
            long start = getPeriodStart()
                    .getTime();
            long dayTotal = database.getDayTotal(new Date(start));
            database = usageDb;
            start = DinoApplication.getTravelStart();
            if (start == 0L) {
                start = System.currentTimeMillis() + 86400000L;
            }
            start = new Date(start).getTime();
            application.onDataUsage(dayTotal, database.getDayTotal(new Date(start)));
        } else {
            DinoApplication.getInstance()
                    .onDataUsage(monthlyUsage, travelUsage);
        }
    }

    /**
     * Both busy checks let a running RetryEvent reset stop this loop, so old totals are not
     * written back after the table is cleared. Nothing is saved while the list loads, as its
     * entries do not hold today's stored bytes yet.
     */
    final synchronized void saveUsage() {
        if (busy || refreshing) {
            return;
        }
        usageDb.flush();
        DataUsageEntry[] dataUsageEntries = appUsages.toArray(new DataUsageEntry[0]);
        for (DataUsageEntry dataUsageEntry : dataUsageEntries) {
            if (busy) {
                return;
            }
            // Writes today's live counter under the current mode's abroad flag, and saves
            // monthlyAlerted as the blocked flag that loadAppList reads back.
            usageDb.saveDayTotal(dataUsageEntry.packageName, dataUsageEntry.totalBytes, travelActive);
            usageDb.setBlocked(dataUsageEntry.packageName, dataUsageEntry.monthlyAlerted);
        }
    }

    public final void recordUsage(String packageName, long totalBytes) {
        // Traffic reported without a package is charged to "android".
        if (packageName == null) {
            packageName = "android";
        }

        final DataUsageEntry entry;
        synchronized (this) {
            entry = appsByPackage.get(packageName);
            boolean known = false;
            // A repeat package only gets a fresh time; with six already tracked, the oldest is
            // evicted. Neither case posts InterfaceType, which goes out only when a new package
            // joins a set of fewer than six.
            if (recentPackets.containsKey(packageName)) {
                known = true;
                recentPackets.remove(packageName);
            } else if (recentPackets.size() == 6) {
                // At most six recent packages are kept; drop the oldest one
                long min = Long.MAX_VALUE;
                String oldest = "";
                for (Map.Entry<String, Long> elem : recentPackets.entrySet()) {
                    if (elem.getValue() < min) {
                        min = elem.getValue();
                        oldest = elem.getKey();
                    }
                }
                known = true;
                recentPackets.remove(oldest);
            }

            recentPackets.put(packageName, System.currentTimeMillis());
            if (!known) {
                EventBus2.getDefault().post(new Messages.InterfaceType());
            }
        }

        if (entry != null) {
            entry.addTraffic(totalBytes);
            long usedMonthly = entry.monthlyBytes;
            long usedTravel = entry.travelBytes;
            if (usedMonthly > peakUsage) {
                peakUsage = usedMonthly;
            }

            long limitMonthly = entry.monthlyLimit;
            long limitTravel = entry.travelLimit;
            if (limitMonthly == 0L || limitTravel == 0L) {
                // Limits not loaded yet; fetch them in the background
                (new Thread() {
                    public final void run() {
                        Pair<Long, Long> pair = usageDb.getPacketTotals(entry.packageName);
                        entry.totalLimit = Math.min(pair.first, pair.second);
                        entry.setMonthlyLimit(pair.first);
                        entry.setTravelLimit(pair.second);
                    }
                }).start();
                // Returns here, so nothing below runs for this call; later calls see the fetched
                // limits.
                return;
            }

            // Going over either limit (-1 means none) marks the app once, asks the VPN service to
            // refresh its blocking rules and raises the over-limit alert. Example: a 1000-byte
            // monthly limit with 1001 bytes used triggers it.
            if (!entry.monthlyAlerted && (limitTravel != -1L && usedTravel > limitTravel || limitMonthly != -1L && usedMonthly > limitMonthly)) {
                entry.monthlyAlerted = true;
                DinoVpnService.notifyBlockingRuleChanged();
                DinoApplication.getInstance().onTrafficUsage(entry, usedMonthly, limitMonthly, usedTravel, limitTravel);
            }

            // travelAlerted latches the 80 percent warning for either limit. Example: with a
            // 1000-byte limit, 801 bytes triggers it; this and the previous alert can both fire on
            // one call.
            if (!entry.travelAlerted && (limitTravel != -1L && usedTravel > limitTravel * 0.8 || limitMonthly != -1L && usedMonthly > limitMonthly * 0.8)) {
                entry.travelAlerted = true;
                DinoApplication.getInstance().onTrafficUpdate(entry, usedMonthly, limitMonthly, usedTravel, limitTravel);
            }
        }

        synchronized (this) {
            this.monthlyUsage += totalBytes;
            // Travel total grows only while the application holds a travel start, read live here
            // rather than from travelActive.
            if (DinoApplication.getTravelStart() > 0L) {
                this.travelUsage += totalBytes;
            }
        }

        // Each report posts the full lists and rechecks the service-wide limits.
        EventBus2.getDefault().post(new Messages.UsageListsEvent(0, appsByPackage, monthlyApps, travelApps));
        checkLimits();
    }

    public void loadLimits() {
        SharedPreferences preferences = DinoApplication.getInstance().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // Missing preferences read as -1, meaning no limit.
        monthlyLimit = preferences.getLong("monthly_limit", -1L);
        travelLimit = preferences.getLong("travel_limit", -1L);
    }

    public void checkLimits() {
        // Zero marks limits not read yet.
        if (monthlyLimit == 0L || travelLimit == 0L) {
            loadLimits();
        }

        boolean exceededMonthly = monthlyLimit != -1L && monthlyUsage > monthlyLimit;
        boolean exceededTravel = travelLimit != -1L && travelUsage > travelLimit;
        boolean nearMonthly = monthlyLimit != -1L && monthlyUsage > monthlyLimit * 0.8;
        boolean nearTravel = travelLimit != -1L && travelUsage > travelLimit * 0.8;
        DinoApplication application;
        // limitReached acts as an edge trigger: entering the over-limit state refreshes the
        // blocking rules and alerts once, and later checks while still over do nothing here.
        if (!limitReached) {
            if (!exceededMonthly && !exceededTravel) {
                application = DinoApplication.getInstance();
                // While under both limits, onRefresh runs on every check.
                application.onRefresh();
            } else {
                limitReached = true;
                DinoVpnService.notifyBlockingRuleChanged();
                DinoApplication.getInstance().onUsageUpdate(exceededMonthly, monthlyUsage, exceededTravel, travelUsage);
            }
        } else if (!exceededMonthly && !exceededTravel) {
            limitReached = false;
            DinoVpnService.notifyBlockingRuleChanged();
        }

        if (!nearLimitNotified) {
            // The near warning fires only when not already over a limit. Example: monthly limit
            // 1000 and usage 850 is near but not over, so onRefresh runs and then onStatsChanged
            // once.
            if (!limitReached && (nearMonthly || nearTravel)) {
                nearLimitNotified = true;
                DinoApplication.getInstance().onStatsChanged(nearMonthly, monthlyLimit, nearTravel, travelLimit);
                return;
            }
        } else if (!nearMonthly && !nearTravel) {
            nearLimitNotified = false;
        }

    }

    /**
     * Returns null for packages outside the current load, including while a reload refills the
     * map.
     */
    public final DataUsageEntry getAppUsage(String packageName) {
        synchronized (this) {
            return appsByPackage.get(packageName);
        }
    }

    /**
     * Array order follows the map's iteration, not recency.
     */
    public final String[] getRecentPackages() {
        synchronized (this) {
            String[] packets = new String[recentPackets.size()];
            int k = 0;
            for (String packet : recentPackets.keySet()) {
                packets[k] = packet;
                ++k;
            }
            return packets;
        }
    }

    /**
     * Compares calendar days in the default time zone via yyyyMMdd strings; a new formatter per
     * call avoids sharing SimpleDateFormat, which is not thread-safe.
     */
    public static boolean isSameDay(Date date, Date date1) {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        return df.format(date)
                .equals(df.format(date1));
    }

    private void publishAppLists() {
        synchronized (this) {
            if (appsByPackage.isEmpty()) {
                return;
            }

            int monthlyChanged = 0;
            int travelChanged = 0;
            // When both lists already hold entries, each entry with bytes is removed if present
            // and appended again, so it appears once and moves to the tail. Either way the change
            // flags are set whenever any entry has bytes, so events go out on every call that
            // finds usage.
            if (monthlyApps != null && !monthlyApps.isEmpty() && travelApps != null && !travelApps.isEmpty()) {
                synchronized (this) {
                    Iterator<Map.Entry<String, DataUsageEntry>> iterator = appsByPackage.entrySet()
                            .iterator();

                    while (true) {
                        if (!iterator.hasNext()) {
                            break;
                        }

                        Map.Entry<String, DataUsageEntry> item = iterator.next();
                        if (item.getValue().monthlyBytes > 0L) {
                            if (this.monthlyApps.contains(item.getValue())) {
                                this.monthlyApps.remove(item.getValue());
                            }

                            this.monthlyApps.add(item.getValue());
                            monthlyChanged = 1;
                        }

                        if (item.getValue().travelBytes > 0L) {
                            if (this.travelApps.contains(item.getValue())) {
                                this.travelApps.remove(item.getValue());
                            }

                            this.travelApps.add(item.getValue());
                            travelChanged = 1;
                        }
                    }
                }
            } else {
                // Both lists are rebuilt from scratch when either is missing or empty.
                monthlyApps = new ArrayList<>();
                travelApps = new ArrayList<>();
                synchronized (this) {
                    Iterator<Map.Entry<String, DataUsageEntry>> iterator = appsByPackage.entrySet()
                            .iterator();

                    while (true) {
                        if (!iterator.hasNext()) {
                            break;
                        }

                        Map.Entry<String, DataUsageEntry> item = iterator.next();
                        if (item.getValue().monthlyBytes > 0L) {
                            this.monthlyApps.add(item.getValue());
                            monthlyChanged = 1;
                        }

                        if (item.getValue().travelBytes > 0L) {
                            this.travelApps.add(item.getValue());
                            travelChanged = 1;
                        }
                    }
                }
            }

            // UsageListsEvent code 1 is posted when the monthly list changed, and code 2 when the
            // travel list changed.
            if (monthlyChanged != 0) {
                EventBus2.getDefault().post(new Messages.UsageListsEvent(1, appsByPackage, monthlyApps, travelApps));
            }
            if (travelChanged != 0) {
                EventBus2.getDefault().post(new Messages.UsageListsEvent(2, appsByPackage, monthlyApps, travelApps));
            }
        }
    }

    public final long getPacketUsage(String packageName, Date date, boolean isAbroad) {
        // Locks on the store object so that summary queries made through these two methods do not
        // interleave.
        synchronized (usageDb) {
            Date startDate = new Date(date.getTime());
            DataUsageStore dataUsageStore = usageDb;
            String day = dataUsageStore.dayFormat.format(startDate);
            // Sums the package's rows for that day; with isAbroad false no abroad filter is added,
            // so home and abroad rows are summed together.
            String selection = "packet = ? AND day = date(?)";
            ArrayList<String> selectionArgs = new ArrayList<>();
            selectionArgs.add(packageName);
            selectionArgs.add(day);
            if (isAbroad) {
                selection = selection + " AND is_abroad = ?";
                selectionArgs.add("1");
            }

            String[] args = selectionArgs.toArray(new String[0]);
            Cursor cursor = dataUsageStore.db
                    .query(
                            UsageTable.SUMMARY_URI,
                            new String[]{"current_transfer", "SUM(current_transfer) total_transfer"},
                            selection,
                            args,
                            null
                    );
            long ts = 0L;
            // Returns 0 when the query yields no row.
            if (cursor.moveToNext()) {
                ts = cursor.getLong(cursor.getColumnIndex("total_transfer"));
            }

            cursor.close();
            return ts;
        }
    }

    /**
     * Same query as getPacketUsage without the package filter, summing every package's rows for
     * the day.
     */
    public final long getTotalUsage(Date date, boolean isAbroad) {
        synchronized (usageDb) {
            Date startDate = new Date(date.getTime());
            DataUsageStore dataUsageStore = usageDb;
            String day = dataUsageStore.dayFormat.format(startDate);
            String selection = "day = date(?)";
            ArrayList<String> selectionArgs = new ArrayList<>();
            selectionArgs.add(day);
            if (isAbroad) {
                selection = selection + " AND is_abroad = ?";
                selectionArgs.add("1");
            }

            String[] args = selectionArgs.toArray(new String[0]);
            Cursor cursor = dataUsageStore.db.query(UsageTable.SUMMARY_URI,
                    new String[] {"current_transfer", "packet", "SUM(current_transfer) total_transfer"},
                    selection,
                    args,
                    null
            );
            long totalBytes = 0L;
            if (cursor.moveToNext()) {
                totalBytes = cursor.getLong(cursor.getColumnIndex("total_transfer"));
            }

            cursor.close();
            return totalBytes;
        }
    }
}
