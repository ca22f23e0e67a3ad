/*
 * Application object that holds app-wide state and reacts to network changes. On start it migrates
 * old preferences, starts billing setup, and restores premium both from the store inventory and
 * from the server. It also seeds the two demo counter files and loads app policy rows from the
 * groups content provider. Connectivity events arrive through EventBus2 in onEvent, which re-reads
 * preference flags, starts or stops the VPN, switches mobile data by reflection, and schedules or
 * cancels a repeating check alarm. Most static helpers read the inherited instance and the paths
 * set in onCreate, so they assume onCreate has already run.
 */
package com.pelvevik;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.pixplicity.dinolib.app.AppInfo;
import com.pixplicity.dinolib.app.DataUsageService;
import com.pixplicity.dinolib.app.DinoApplication;
import com.pixplicity.dinolib.app.DinoVpnService;
import com.pixplicity.dinolib.app.PackageNames;
import com.pelvevik.activities.AppListActivity;
import com.pelvevik.activities.DataRoamingDisabledDialogActivity;
import com.pelvevik.activities.DeveloperSettingsActivity;
import com.pelvevik.activities.VpnInterfaceDialogActivity;
import com.pelvevik.adapters.AppsListAdapter;
import com.pelvevik.interfaces.APIModule;
import com.pelvevik.models.Product;
import com.pelvevik.models.UserHashes;
import com.pelvevik.models.VerifyPurchase;
import com.pelvevik.receivers.ConnectivityStateChangeReceiver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Random;
import java.util.Scanner;

import app.support.AnrTask;
import app.support.AppRecord;
import app.support.AppUsagePolicy;
import support.Billing;
import support.BillingHelper;
import support.BillingResult;
import support.Bootstrap;
import app.support.BusEvent;
import app.support.ConfigSource;
import app.support.DataUsageEntry;
import app.support.EventBus2;
import app.support.FeatureFlags;
import support.Firewall;
import app.support.GroupRecord;
import support.Inventory;
import app.support.KeyProvider;
import app.support.Messages;
import app.support.NotificationHelper;
import app.support.ProgressTask;
import support.Purchase;
import support.Sku;
import app.support.TunnelManager;
import app.support.WrappedException;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DinoApp extends DinoApplication {
    /**
     * Epoch milliseconds at local midnight of a fixed day. GregorianCalendar months are
     * zero-based, so the 6 is the seventh month. Once this instant has passed, hasPremium returns
     * false whenever premiumCache is still unset.
     */
    public static final long cutoffTime = new GregorianCalendar(2014, 6 /*July*/, 18).getTimeInMillis();
    /**
     * Null means not yet loaded. Once set, by setHasPremium or by the preference read at the end
     * of hasPremium, it is returned before the cutoff and signature checks run.
     */
    private static Boolean premiumCache;
    /**
     * Loaded from "has_demo" in onCreate. Besides that load, only startDemo assigns it, and only
     * to true.
     */
    private static boolean hasDemo;
    /**
     * The four paths below are filled in onCreate. The demo helpers build File objects from them,
     * so those helpers must not run earlier.
     */
    private static String cacheDir;
    private static String cacheDemoPath;
    private static String externalDir;
    private static String externalDemoPath;
    /**
     * Lazily filled from ApplicationInfo flags on the first isDebuggable call.
     */
    private static Boolean debuggableCache;
    /**
     * Stays null until a debuggable build first reaches the signature check in hasPremium, which
     * then caches its outcome.
     */
    private static Boolean signatureValidCache;
    public final static String[] showcaseKeys = {
            "showcase_main_switch",
            "showcase_drawer",
            "showcase_app_switch",
            "billing_cycle_start",
    };
    public static final PayPalConfiguration paypalConfig;
    /**
     * Compared against Signature.hashCode() of the installed package. The comparison only happens
     * in debuggable builds.
     */
    private final static int[] knownSignatureHashes = {
            2076275564,
    };
    /**
     * The alarm fields are shared by scheduleVpnCheck and cancelVpnCheck. alarmScheduled keeps the
     * alarm from being registered twice and makes cancel a no-op when nothing was scheduled.
     */
    private static AlarmManager alarmManager;
    private static PendingIntent alarmPendingIntent;
    private static Intent alarmIntent;
    private static boolean alarmScheduled = false;
    private static boolean reservedFlag = false;
    private static boolean secondReservedFlag = false;
    /**
     * Built lazily by getApi and reused for every later request.
     */
    private static APIModule apiModule;
    private static boolean backgroundMode = false;
    /**
     * While true, toggleMobileData returns without doing anything. Only setMobileDataLocked sets
     * it to true; several connectivity branches reset it to false.
     */
    private static boolean mobileDataLocked;
    public BillingHelper billingHelper;
    public Handler handler;
    /**
     * GooglePlayReblocker removes this runnable from handler when both are set.
     */
    public Runnable retryRunnable;
    private Firewall firewall;
    /**
     * The last state onEvent accepted. It stays null until the first accepted event, and
     * getConnectionState maps null to DISABLED_NO_CONNECTION.
     */
    private ConnectivityStateChangeReceiver.ConnectionState connectivityState;
    /**
     * userEnabled, domesticEnabled and enabledAbroad are copied from preferences on every
     * connectivity event.
     */
    private boolean userEnabled;
    private boolean domesticEnabled;
    private boolean enabledAbroad;
    /**
     * Limits the roaming dialog to one showing. It is reset only when onEvent stops the VPN.
     */
    private boolean roamingDialogShown = false;
    public int pendingCount = 0;
    /**
     * The policy entries and allowed flags below are filled by refreshAppEntries and read by
     * GooglePlayReblocker.
     */
    public AppUsagePolicy androidApp;
    public AppUsagePolicy gmsApp, vendingApp, mediaServerApp, ownApp;
    public String gmsAppName;
    public String androidAppName;
    public boolean gmsAllowed;
    public boolean androidAllowed;
    boolean vendingAllowed, iabReady;
    /**
     * Built on the first getGmsPackages call and never rebuilt afterwards.
     */
    private List<String> gmsPackageCache;

    static {
        // Runs once when the class loads, so paypalConfig is built a single time and shared by
        // every caller.
        final PayPalConfiguration configuration = new PayPalConfiguration();
        configuration.ˎ = "mock";
        configuration.ʾ = "<YOUR_CLIENT_ID>";
        paypalConfig = configuration;
    }

    /**
     * Commits the flag synchronously and updates the cache before posting BusEvent. Subscribers
     * that call hasPremium from that event therefore already see the new value.
     */
    private static void setHasPremium(boolean hasPremium) {
        logMessage("setHasPremium(" + hasPremium + ")");
        instance.getSharedPreferences("preferences", MODE_PRIVATE).edit()
                .putBoolean("has_premium", hasPremium).commit();
        premiumCache = hasPremium;
        EventBus2.getDefault().post(new BusEvent());
    }

    /**
     * Developer tool that writes fake daily usage on a background task with a cancelable progress
     * dialog. It makes 20 groups of 32 days each, for at most 640 entries.
     */
    public static void generateRandomUsage(final DeveloperSettingsActivity context) {
        new ProgressTask<Integer>(context) {
            @Override
            protected Integer doInBackground(Void... params) {
                Random r = new Random();

                // Prepare cursor to groups
                Uri contentUri = GroupRecord.CONTENT_URI;
                Cursor cursor = DinoApplication.getInstance().getApplicationContext().getContentResolver().query(contentUri,
                        null, null, null, null);
                int pkgIndex = cursor.getColumnIndexOrThrow("leaderPkgName");
                cursor.moveToFirst();

                // Simulate groups
                int groupsLimit = 20;
                int daysPerGroup = 32;
                int progress = 0;
                Calendar c = GregorianCalendar.getInstance();
                for (int i = 0; i < groupsLimit; i++) {
                    // nextInt(count - 2) returns a position from 0 to count - 3, so the last two
                    // rows are never picked.
                    cursor.moveToPosition(r.nextInt(cursor.getCount() - 2));
                    if (!cursor.isAfterLast()) {
                        String pkg = cursor.getString(pkgIndex);
                        // The calendar is reset for each group, so every group's 32 entries run
                        // backwards from today.
                        c.setTimeInMillis(System.currentTimeMillis());
                        for (int j = 0; j < daysPerGroup && !isCancelled(); j++) {
                            // nextFloat is in [0,1), so the shifted value is in [-0.3,0.7). The
                            // absolute value of that, times 1 MiB, gives 0 to about 734003 bytes.
                            // For example, 0.1 gives |-0.2| × 1048576 = 209715 bytes.
                            long bytes = (long) Math.abs((r.nextFloat() - 0.3f) * 1024f * 1024f);
                            DinoApplication.getInstance().dataUsageStore.addUsage(
                                    pkg,
                                    bytes,
                                    c.getTime(),
                                    false);
                            c.add(Calendar.DAY_OF_MONTH, -1);
                            progress++;
                            publishProgress(progress);
                        }
                    }
                    // The inner loop stops on cancel, and this check then leaves the outer loop
                    // too, so the cursor is still closed below.
                    if (isCancelled()) {
                        break;
                    }
                }

                cursor.close();

                // Returns the number of entries actually written, which the cancel and success
                // toasts report.
                return progress;
            }

            @Override
            public void onPreExecute() {
                // The maximum equals the full 20 × 32 run. A cancelled run ends below it.
                setMaxProgress(20 * 32);
                super.onPreExecute();
            }

            @Override
            protected void onCancelled(Integer o) {
                super.onCancelled(o);
                Toast.makeText(DinoApplication.getInstance(), "Cancelled after creating " + o + " random data usage entries", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onPostExecute(Integer o) {
                super.onPostExecute(o);
                Toast.makeText(DinoApplication.getInstance(), "Successfully created " + o + " random data usage entries", Toast.LENGTH_LONG).show();
            }


            @Override
            public boolean isCancelable() {
                return true;
            }

            @Override
            public void onCancel(DialogInterface dialog) {
                this.cancel(true);
            }
        }.execute();

    }

    @Override
    public void onCreate() {
        super.onCreate();

        PackageInfo pInfo = null;
        try {
            pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            int currentVersion = pInfo.versionCode;
            // A stored version of 0 means none was recorded. If the legacy "IAB_restored" flag is
            // true, it is treated as version 1 so the cleanup below still runs.
            int lastVersion = getSharedPreferences("preferences", MODE_PRIVATE).getInt("last_version", 0);
            if (lastVersion == 0 && getSharedPreferences("preferences", MODE_PRIVATE).getBoolean("IAB_restored", false)) {
                lastVersion = 1;
            }
            // Runs only when a recorded version differs from the installed versionCode. From
            // version 1, both spellings of the restored flag are removed, so the inventory restore
            // below runs again once billing is ready.
            if (lastVersion > 0 && lastVersion != currentVersion) {
                switch (lastVersion) {
                    case 1:
                        getSharedPreferences("preferences", MODE_PRIVATE).edit().remove("IAB_restored").commit();
                        getSharedPreferences("preferences", MODE_PRIVATE).edit().remove("iab_restored").commit();
                        break;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        Bootstrap.init();

        // Calls KeyProvider.getSecretKey on its own thread and discards the result, so that call
        // does not run on the thread executing onCreate.
        new Thread() {
            @Override
            public void run() {
                KeyProvider.getSecretKey();
            }
        }.start();

        // penaltyDeath kills the process on any VM policy violation. This only happens when the
        // TEST_STRICT_MODE flag resolves to true.
        if ((boolean) FeatureFlags.TEST_STRICT_MODE.resolve()) {
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .penaltyDeath()
                    .build());
        }

        // Hands ConfigSource the stored user tag, which is null when none was ever set.
        ConfigSource.setUserTag(
                getSharedPreferences("preferences", MODE_PRIVATE)
                        .getString("user_tag", null));

        firewall = Firewall.getInstance(this);
        EventBus2 bus = EventBus2.getDefault();
        // Registers this object's onEvent handlers, for hide events and connectivity states, with
        // the default bus.
        bus.register(this, bus.eventMethodName, false, 0);
        DataUsageService.bind();

        BillingHelper.Options obParams = new BillingHelper.Options();
        obParams.verifyMode = 1;
        this.billingHelper = new BillingHelper(this, obParams);
        // The restore runs through runWhenBillingReady with showErrors and skipOnFailure both
        // false. A failed billing setup therefore still runs it, and the server query inside still
        // goes out. In debuggable builds runWhenBillingReady returns without calling it, so no
        // restore happens there.
        this.runWhenBillingReady(new Runnable() {
            @Override
            public void run() {
                logMessage("Setup successful");
                // The restore repeats on every launch until one of the two callbacks below commits
                // iab_restored as true.
                if (!getSharedPreferences("preferences", MODE_PRIVATE).getBoolean("iab_restored", false)) {
                    logMessage("Querying inventory");
                    try {
                        // Request from IAB
                        BillingHelper helper = billingHelper;
                        Billing.InventoryListener listener = new Billing.InventoryListener() {
                            @Override
                            public void onInventoryQueried(Inventory inventory) {
                                logMessage("Queried inventory");
                                // Has premium?
                                Purchase premiumPurchase = inventory.purchases.get(Sku.PREMIUM.id);
                                if (premiumPurchase != null) {
                                    logMessage("Query inventory -> has premium");
                                    // Passing reverify true makes verifyPurchase reset
                                    // iab_restored to false before it contacts the server.
                                    verifyPurchase(premiumPurchase, true);
                                } else {
                                    logMessage("Query inventory -> doesn't have premium");
                                }
                                // Stays false while TEST_IAB_REVERIFY is on, so the restore
                                // repeats on every start in that mode.
                                getSharedPreferences("preferences", MODE_PRIVATE)
                                        .edit()
                                        .putBoolean("iab_restored", !(boolean) FeatureFlags.TEST_IAB_REVERIFY.resolve())
                                        .commit();
                            }
                        };
                        helper.queryInventoryAsync(true, null, null, listener);
                    } catch (IllegalStateException e) {
                        logError("Query inventory failed", e);
                        ConfigSource.report(e);
                    }
                    logMessage("Requesting inventory");
                    // Request from server
                    UserHashes account = new UserHashes(getAccountHashes());
                    getApi().getInventory(account, new Callback<List<Product>>() {
                        @Override
                        public void success(List<Product> products, Response response) {
                            logMessage("Requested inventory");
                            // Has premium?
                            boolean hasPremium = false;
                            if (products != null && !products.isEmpty()) {
                                // The loop does not stop at the first match, so a list holding the
                                // premium SKU twice calls setHasPremium twice.
                                for (Product product : products) {
                                    if (product.mSku.equals(Sku.PREMIUM.id)) {
                                        logMessage("Request inventory -> has premium");
                                        hasPremium = true;
                                        setHasPremium(true);
                                    }
                                }
                            }
                            if (!hasPremium) {
                                logMessage("Request inventory -> doesn't have premium");
                            }
                            getSharedPreferences("preferences", MODE_PRIVATE)
                                    .edit()
                                    .putBoolean("iab_restored", !(boolean) FeatureFlags.TEST_IAB_REVERIFY.resolve())
                                    .commit();
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            logError("Request inventory failed", error);
                        }
                    });
                }
            }
        }, false, false);

        cacheDir = getCacheDir().getAbsolutePath();
        cacheDemoPath = cacheDir + File.separator + "demo";
        externalDir = Environment.getExternalStorageDirectory().getAbsolutePath() +
                File.separator + "pelvevik";
        externalDemoPath = externalDir + File.separator + "demo";
        File cacheDemo = new File(cacheDemoPath);
        File externalDemo = new File(externalDemoPath);
        // The demo counter lives in two files, one in the cache dir and one on external storage.
        // The first run writes 10 to both.
        if (!cacheDemo.exists() && !externalDemo.exists()) {
            // Create files for first time
            writeExternalDemoCount(10);
            writeCacheDemoCount(10);
        } else {
            // Copy the existing count to the missing file
            try {
                if (cacheDemo.exists()) {
                    Scanner scanner = new Scanner(cacheDemo);
                    int cacheDemoCount = scanner.nextInt();
                    scanner.close();
                    writeExternalDemoCount(cacheDemoCount);
                } else if (externalDemo.exists()) {
                    Scanner scanner = new Scanner(externalDemo);
                    int externalDemoCount = scanner.nextInt();
                    scanner.close();
                    writeCacheDemoCount(externalDemoCount);
                }
            } catch (FileNotFoundException e) {
                instance.log(null, e);
            }
        }
        hasDemo = getSharedPreferences("preferences", MODE_PRIVATE).getBoolean("has_demo", false);

        // Loads the policy rows and fields that GooglePlayReblocker and the allowed flags depend
        // on.
        refreshAppEntries();
    }

    @Override
    public void onSessionStart() {
        ConfigSource.init(this);
    }

    /**
     * Runs the runnable at once, on the caller's thread, if billing is already ready. Otherwise it
     * starts setup and runs it from the setup callback. iabReady is set only on a successful
     * setup, so later calls skip setup. With skipOnFailure false, the runnable also runs after a
     * failed setup or an IllegalStateException from startSetup, and callers must handle billing
     * being unavailable.
     */
    public void runWhenBillingReady(final Runnable runnable, final boolean showErrors, final boolean skipOnFailure) {
        if (this.iabReady) {
            runnable.run();
            return;
        }
        // Debuggable builds never start setup and never run the runnable. A toast appears only
        // when showErrors is true.
        if (this.isDebuggable()) {
            // Can't start billing in debug builds
            if (showErrors) {
                Toast.makeText(this, "In-app purchases not supported in debug builds", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        try {
            this.billingHelper.startSetup(new Billing.SetupListener() {
                @Override
                public void onSetupFinished(BillingResult result) {
                    // Only response 0 counts as success. Any other value is reported as a setup
                    // failure.
                    if (result.response != 0) {
                        if (showErrors) {
                            Toast.makeText(DinoApplication.getInstance(), "Problem setting up in-app billing: " + result, Toast.LENGTH_LONG).show();
                        }
                        ConfigSource.report(new RuntimeException("Problem setting up in-app billing: " + result));
                        if (!skipOnFailure) {
                            runnable.run();
                        }
                        return;
                    }
                    iabReady = true;
                    runnable.run();
                }
            });
        } catch (IllegalStateException e) {
            ConfigSource.report(e);
            if (!skipOnFailure) {
                runnable.run();
            }
        }
    }

    public static void refreshAppList(final AppListActivity router) {
        new AnrTask(router).execute();
    }

    @Override
    public int getForegroundNotificationId() {
        return NotificationHelper.getRunningNotificationId();
    }

    @Override
    public Notification buildNotification(long monthlyUsage, long travelUsage) {
        return NotificationHelper.getRunningNotification(this, monthlyUsage, travelUsage);
    }

    @Override
    public Intent getMainIntent() {
        Intent intent = new Intent(DinoApp.this, AppListActivity.class);
        intent.putExtra("fromNotification", true);
        return intent;
    }

    @Override
    public PendingIntent getConfigurePendingIntent() {
        Intent intent = new Intent(DinoApp.this, AppListActivity.class);
        intent.putExtra("fromNotification", true);
        intent.putExtra("show_settings", true);
        // Request code 0 with no flags, and extras do not take part in PendingIntent matching.
        // Repeated calls therefore match one PendingIntent for AppListActivity.
        return PendingIntent.getActivity(DinoApp.this, 0, intent, 0);
    }

    @Override
    public void onSessionStop() {
        // The flag is set before the activity starts, so a second session stop does not open a
        // second dialog while one is still marked as showing.
        if (!DinoVpnService.isDialogShowing()) {
            DinoVpnService.setDialogShowing(true);
            final Intent intent = new Intent(DinoApp.this, VpnInterfaceDialogActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * A non-forced toggle, so it is skipped when the user set "mobile_data_off".
     */
    public void requestMobileData(boolean enabled) {
        toggleMobileData(enabled, false);
    }

    /**
     * Guards are checked in order: the lock, then the "mobile_data_off" preference unless force is
     * true, which applies whether turning data on or off. Then comes the roaming check, which
     * applies only when enabling. After that it reads the manager's private mService field and
     * calls setMobileDataEnabled(boolean) on that object. A successful call records the value
     * under "dino_set_mobile_data", which mobileDataNeedsRestore compares with the live setting.
     */
    public void toggleMobileData(boolean enabled, boolean force) {
        if (isMobileDataLocked()) {
            return;
        }
        if (
                !force &&
                        getSharedPreferences("preferences", MODE_PRIVATE)
                                .getBoolean("mobile_data_off", false)) {
            return;
        }
        // If we suspect data-roaming may be the culprit, ask user for permission to enable it
        if (getConnectionState().equals(ConnectionState.ENABLED_ABROAD) && !isDataRoamingEnabled() && enabled) {
            if (!roamingDialogShown) {
                roamingDialogShown = true;
                showRoamingDialog();
            }
            return;
        }
        ConnectivityManager dataManager;
        Class dataManagerClass = null;
        Method declaredDataMtd;
        Object connectivityService = null;
        try {

            dataManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            Field service;
            // Looks up the runtime class by name, so the field lookup targets the concrete manager
            // class rather than the declared type.
            dataManagerClass = Class.forName(dataManager.getClass().getName());
            service = dataManagerClass.getDeclaredField("mService");
            service.setAccessible(true);
            connectivityService = service.get(dataManager);
            Class connectivityServiceClass = Class.forName(connectivityService.getClass().getName());
            try {
                declaredDataMtd = connectivityServiceClass.getDeclaredMethod("setMobileDataEnabled", boolean.class);
            } catch (final NoSuchMethodException e) {
                ConfigSource.log("toggleMobileData: setMobileDataEnabled(boolean) not declared");
                try {
                    declaredDataMtd = connectivityServiceClass.getMethod("setMobileDataEnabled", boolean.class);
                } catch (final NoSuchMethodException e1) {
                    ConfigSource.log("toggleMobileData: setMobileDataEnabled(boolean) not found");
                    try {
                        declaredDataMtd = connectivityServiceClass.getDeclaredMethod("setMobileDataEnabled", boolean.class);
                    } catch (final NoSuchMethodException e2) {
                        ConfigSource.log("toggleMobileData: setMobileDataEnabled(Boolean) not declared");
                        try {
                            declaredDataMtd = connectivityServiceClass.getMethod("setMobileDataEnabled", boolean.class);
                        } catch (final NoSuchMethodException e3) {
                            ConfigSource.log("toggleMobileData: setMobileDataEnabled(Boolean) not found");
                            throw e3;
                        }
                    }
                }
            }
            declaredDataMtd.setAccessible(true);
            // On success the stored flag below holds the value just requested, whether true or
            // false.
            declaredDataMtd.invoke(connectivityService, enabled);
            // Mark that we have set it
            DinoApplication.instance.getSharedPreferences("preferences", MODE_PRIVATE)
                    .edit()
                    .putBoolean("dino_set_mobile_data", enabled)
                    .commit();
        } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException |
                InvocationTargetException | ClassNotFoundException | NoSuchFieldException e) {
            // Before reporting, the manager's public method signatures are logged to show which
            // data methods this device offers.
            if (dataManagerClass != null) {
                String methods = describeMethods(dataManagerClass);
                ConfigSource.log("Declared methods in " + dataManagerClass.getSimpleName() + ": " + methods);
            }
            ConfigSource.report(e);
        }
    }

    /**
     * Builds a comma-separated list of public methods, inherited ones included, with parameter
     * type names. An example is "getMobileDataEnabled(), setMobileDataEnabled(boolean)". The
     * counters m and a put separators only between items.
     */
    private static String describeMethods(final Class<?> dataManagerClass) {
        final StringBuilder sb = new StringBuilder();
        final Method[] methods = dataManagerClass.getMethods();
        int m = 0;
        for (final Method method : methods) {
            if (m > 0) {
                sb.append(", ");
            }
            sb.append(method.getName()).append("(");
            int a = 0;
            for (final Class<?> argType : method.getParameterTypes()) {
                if (a > 0) {
                    sb.append(", ");
                }
                sb.append(argType.getSimpleName());
                a++;
            }
            sb.append(")");
            m++;
        }
        return sb.toString();
    }

    @SuppressLint("NewApi")
    public boolean isDataRoamingEnabled() {
        boolean roamingEnabled = false;
        final ContentResolver cr = getApplicationContext().getContentResolver();
        try {
            if (Build.VERSION.SDK_INT >= 17) {
                roamingEnabled = Settings.Global.getInt(cr, Settings.Global.DATA_ROAMING) == 1;
            } else {
                roamingEnabled = Settings.Secure.getInt(cr, Settings.Secure.DATA_ROAMING) == 1;
            }
        } catch (Settings.SettingNotFoundException e) {
            ConfigSource.report(e);
        }
        return roamingEnabled;
    }

    /**
     * Calls the manager's getMobileDataEnabled by reflection. Any exception is reported and gives
     * false, so callers treat an unreadable setting as data being off.
     */
    public boolean isMobileDataEnabled() {
        ConnectivityManager dataManager;
        Class dataManagerClass = null;
        boolean mobileDataEnabled = false;
        Method dataMtd = null;
        try {
            dataManager = (ConnectivityManager) this
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            dataManagerClass = Class.forName(dataManager.getClass().getName());
            dataMtd = dataManagerClass.getDeclaredMethod("getMobileDataEnabled");
            dataMtd.setAccessible(true);
            mobileDataEnabled = (Boolean) dataMtd.invoke(dataManager);
        } catch (final Exception e) {
            if (dataManagerClass != null) {
                ConfigSource.log("Declared methods in " + dataManagerClass.getSimpleName() + ": " + describeMethods(dataManagerClass));
            }
            ConfigSource.report(e);
        }
        return mobileDataEnabled;
    }

    /**
     * Returns true exactly when data is off and either the key is absent or the stored value is
     * true. For example, stored true with data off gives true, because data the app last turned on
     * is now off. Stored false with data off gives false, because the app turned it off itself.
     * isMobileDataEnabled may run three times here, each time through reflection.
     */
    public boolean mobileDataNeedsRestore() {
        return !DinoApplication.instance.getSharedPreferences("preferences", MODE_PRIVATE)
                .contains("dino_set_mobile_data") ?
                // Never initialized the key; restore if necessary
                !isMobileDataEnabled() :
                DinoApplication.instance.getSharedPreferences("preferences", MODE_PRIVATE)
                        .getBoolean("dino_set_mobile_data", true) != isMobileDataEnabled() &&
                        !isMobileDataEnabled();
    }

    /**
     * Ready here means only that TunnelManager reports its tunnel as running.
     */
    public static boolean isNetworkReady() {
        return TunnelManager.getInstance().isRunning();
    }

    /**
     * Combines the raw receiver state with userEnabled and domesticEnabled. For example,
     * HOME_WIFI_DISABLED with the user enabled but domestic off gives DISABLED_NOT_ABROAD. The
     * abroad cases depend only on userEnabled here; enabledAbroad is consulted in onEvent.
     */
    public ConnectionState getConnectionState() {
        if (connectivityState == null) {
            return ConnectionState.DISABLED_NO_CONNECTION;
        }
        switch (connectivityState) {
            case ABROAD_NO_CONNECTION:
            case HOME_NO_CONNECTION:
                return ConnectionState.DISABLED_NO_CONNECTION;
            case ABROAD_WIFI_CONNECTED:
                if (!userEnabled) {
                    return ConnectionState.DISABLED_USER;
                } else {
                    return ConnectionState.DISABLED_WIFI;
                }
            case ABROAD_WIFI_DISABLED:
                if (!userEnabled) {
                    return ConnectionState.DISABLED_USER;
                } else {
                    return ConnectionState.ENABLED_ABROAD;
                }
            case HOME_WIFI_CONNECTED:
                if (!userEnabled) {
                    return ConnectionState.DISABLED_USER;
                } else if (!domesticEnabled) {
                    return ConnectionState.DISABLED_WIFI_NOT_ABROAD;
                } else {
                    return ConnectionState.DISABLED_WIFI;
                }
            case HOME_WIFI_DISABLED:
                if (!userEnabled) {
                    return ConnectionState.DISABLED_USER;
                } else if (!domesticEnabled) {
                    return ConnectionState.DISABLED_NOT_ABROAD;
                } else {
                    return ConnectionState.ENABLED_DOMESTIC;
                }
            default:
                // A receiver state without a case here throws, so new receiver states need a
                // mapping.
                throw new IllegalStateException("Unexpected " + ConnectivityStateChangeReceiver.ConnectionState.class.getSimpleName() + ": " + connectivityState);
        }
    }

    /**
     * With the tunnel running, the running notification is refreshed, using -1 for both totals
     * when no usage service exists, and mobile data is requested on. Otherwise notifications 101,
     * 102 and 103 are cancelled.
     */
    public void onEvent(final Messages.HideEvent e) {
        if (TunnelManager.getInstance().isRunning()) {
            DataUsageService s = DataUsageService.getInstance();
            NotificationHelper.showRunningNotification(this,
                    s != null ? s.monthlyUsage : -1,
                    s != null ? s.travelUsage : -1);
            toggleMobileData(true, false);
        } else {
            NotificationHelper.cancelNotification(this, 101);
            NotificationHelper.cancelNotification(this, 102);
            NotificationHelper.cancelNotification(this, 103);
        }
    }

    public void onEvent(ConnectivityStateChangeReceiver.ConnectionState state) {

        // Defaults when the keys are absent: "enabled" and "enabled_domestic" are false,
        // "enabled_abroad" is true.
        SharedPreferences preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        userEnabled = preferences.getBoolean("enabled", false);
        domesticEnabled = preferences.getBoolean("enabled_domestic", false);
        enabledAbroad = preferences.getBoolean("enabled_abroad", true);
        boolean mobileDataNeedsRestore = mobileDataNeedsRestore();
        // When a restore is needed or the state is null, a running VPN is stopped and the event is
        // dropped. connectivityState then keeps its previous value.
        if (mobileDataNeedsRestore || state == null) {
            if (TunnelManager.getInstance().isRunning()) {
                DinoVpnService.stopVpn(this);
                roamingDialogShown = false;
            }
            return;
        }

        connectivityState = state;
        switch (state) {
            // No connection: unlock data, abort a pending VPN start and cancel the repeating
            // check.
            case HOME_NO_CONNECTION:
            case ABROAD_NO_CONNECTION:
                mobileDataLocked = false;
                if (DinoVpnService.isStartPending()) {
                    DinoVpnService.stopVpn(this);
                    roamingDialogShown = false;
                }
                cancelVpnCheck(this);
                break;
            // Home on Wi-Fi: abort a pending start, unlock and ask for mobile data on. That
            // request is still subject to the "mobile_data_off" preference.
            case HOME_WIFI_CONNECTED:
                if (DinoVpnService.isStartPending()) {
                    DinoVpnService.stopVpn(this);
                    roamingDialogShown = false;
                }
                mobileDataLocked = false;
                requestMobileData(true);
                cancelVpnCheck(this);
                break;
            case HOME_WIFI_DISABLED:
                // Home on mobile data needs both the user switch and the domestic switch. If
                // either is off, any pending start is aborted instead.
                if (!userEnabled || !domesticEnabled) {
                    cancelVpnCheck(this);
                    if (DinoVpnService.isStartPending()) {
                        DinoVpnService.stopVpn(this);
                        roamingDialogShown = false;
                    }
                    break;
                }
                if (tryStartVpn()) {
                    break;
                }
                break;
            case ABROAD_WIFI_CONNECTED:
                // Abroad on Wi-Fi: mobile data is switched off through the same non-forced path,
                // and any pending start is aborted.
                mobileDataLocked = false;
                toggleMobileData(false, false);
                if (DinoVpnService.isStartPending()) {
                    DinoVpnService.stopVpn(this);
                    roamingDialogShown = false;
                }
                cancelVpnCheck(this);
                break;
            case ABROAD_WIFI_DISABLED:
                // Abroad on mobile data needs both the user switch and enabledAbroad.
                if (!userEnabled || !enabledAbroad) {
                    if (DinoVpnService.isStartPending()) {
                        DinoVpnService.stopVpn(this);
                        roamingDialogShown = false;
                    }
                    cancelVpnCheck(this);
                    break;
                }
                if (tryStartVpn()) {
                    break;
                }
                break;
            default:
                throw new IllegalStateException("Unexpected " + ConnectivityStateChangeReceiver.ConnectionState.class.getSimpleName() + ": " + state);
        }
    }

    /**
     * Returns true when the caller should stop: after a recent VPN failure, or when the start
     * result is RUNNING. If the tunnel is already up, it only asks for mobile data on. Otherwise,
     * one second later, a check sets data on or off to match whether the tunnel is running.
     */
    private boolean tryStartVpn() {
        mobileDataLocked = false;

        if (TunnelManager.getInstance().isRunning()) {
            toggleMobileData(true, false);
        } else {
            if (DinoVpnService.isRecentFailure()) {
                return true;
            }
            // new Handler() binds to the calling thread's Looper, so this method must run on a
            // thread that has one.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isNetworkReady()) {
                        toggleMobileData(false, false);
                    } else {
                        toggleMobileData(true, false);
                    }
                }
            }, 1000);
            DinoVpnService.StartResult result = null;
            // While the permission dialog is showing, no start is attempted. result stays null,
            // and handleVpnState returns false without acting.
            if (!DinoVpnService.isDialogShowing()) {
                // Notify watchers that we're pausing
                EventBus2.getDefault().post(new Messages.PauseEvent(true));
                // Try to (re)establish VPN connection
                result = DinoVpnService.requestPermissionAndStart(this, true);
            }
            if (handleVpnState(result)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks once per run and reschedules itself on the handler one second later. That allows one
     * first try plus up to five retries. For example, success on the third run leaves retriesLeft
     * at 3, and the log prints 5 - 3 + 1 = 3 tries.
     */
    public final class ReconnectTask implements Runnable {

        private final Handler handler;
        private int retriesLeft;

        public ReconnectTask(Handler handler) {
            this.handler = handler;
            retriesLeft = 5;
        }

        @Override
        public void run() {
            if (isNetworkReady()) {
                ConfigSource.log("ReconnectTask succeeded after " + (5 - retriesLeft + 1) + " tries");
                requestMobileData(true);
                // On success it also turns on the repeating VPN check alarm.
                DinoApp.scheduleVpnCheck(DinoApp.this);
            } else if (retriesLeft > 0) {
                ConfigSource.log("ReconnectTask failed; retrying...");
                retriesLeft--;
                handler.postDelayed(this, 1000);
            } else {
                ConfigSource.log("ReconnectTask failed after 5 tries");
            }
        }
    }

    @Override
    public void refreshTravelState() {
        Intent i = new Intent();
        i.setAction("com.pelvevik.intent.action.SW_CHANGE");
        sendBroadcast(i);
    }

    /**
     * Creates the AlarmManager and the broadcast intent to ConnectivityStateChangeReceiver on
     * first use. It registers an inexact repeating wakeup alarm with a 60000 ms interval only when
     * none is marked as scheduled. The flag lives in process memory.
     */
    public static void scheduleVpnCheck(DinoApp application) {
        if (alarmManager == null || alarmIntent == null) {
            alarmManager = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
            alarmIntent = new Intent(application, ConnectivityStateChangeReceiver.class);
        }
        if (!alarmScheduled) {
            alarmScheduled = true;
            alarmPendingIntent = PendingIntent.getBroadcast(application, 0, alarmIntent, 0);
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 60000L, 60000L, alarmPendingIntent);
        }
    }

    /**
     * Cancels the PendingIntent saved by scheduleVpnCheck. It does nothing if this process never
     * scheduled one.
     */
    private static void cancelVpnCheck(DinoApp application) {
        if (!alarmScheduled) {
            return;
        }
        alarmScheduled = false;
        if (alarmManager == null) {
            alarmManager = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
        }
        alarmManager.cancel(alarmPendingIntent);
    }

    /**
     * MODE_ALLOW and MODE_BLOCK map to their rule types; any other value, such as 0, gives
     * FALLBACK. With itemState present, the write, reload and event happen on a new thread and the
     * method returns at once. Without it, they run synchronously on the caller's thread.
     */
    public void updateAppRule(final int scope, final AppUsagePolicy app, int applyMode, final AppsListAdapter.ViewHolder itemState) {
        int ruleType;
        switch (applyMode) {
            case ApplyMode.MODE_ALLOW:
                ruleType = Firewall.RuleType.ALLOW;
                break;
            case ApplyMode.MODE_BLOCK:
                ruleType = Firewall.RuleType.BLOCK;
                break;
            default:
                ruleType = Firewall.RuleType.FALLBACK;
                break;
        }
        if (itemState != null) {
            final int finalRuleType = ruleType;
            new Thread() {
                @Override
                public void run() {
                    // suppressToggle stays true while the rule is written and for 150 ms after the
                    // VPN reloads its rules. After that the RulesChangedEvent is posted.
                    itemState.suppressToggle = true;
                    firewall.setRule(scope, app.name, app.packageNames, finalRuleType);
                    DinoVpnService.reloadRules();
                    try {
                        Thread.sleep(150L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    itemState.suppressToggle = false;
                    EventBus2.getDefault().post(new Messages.RulesChangedEvent());
                }
            }.start();
            return;
        }
        firewall.setRule(scope, app.name, app.packageNames, ruleType);
        DinoVpnService.reloadRules();
        EventBus2.getDefault().post(new Messages.RulesChangedEvent());
    }

    @Override
    public void onUsageUpdate(boolean monthlyExceeded, long monthlyUsage, final boolean travelExceeded, final long travelUsage) {
        // The monthlyExceeded and travelExceeded flags are not passed on. The notification gets
        // only the two usage totals.
        NotificationHelper.showGlobalLimitNotification(this, monthlyExceeded, monthlyUsage, travelUsage);
    }

    @Override
    public void onStatsChanged(boolean monthlyNear, long monthlyLimit, boolean travelNear, long travelLimit) {
        NotificationHelper.showGlobalWarningNotification(this, monthlyNear, monthlyLimit, travelLimit);
    }

    @Override
    public void onDataUsage(long monthlyUsage, long travelUsage) {
        NotificationHelper.showRunningNotification(this, monthlyUsage, travelUsage);
    }

    @Override
    public void onTrafficUsage(DataUsageEntry entry, long used, long limit, long travelUsed, long travelLimit) {
        // Only the limits reach the notification; the used amounts are not passed.
        NotificationHelper.showAppLimitNotification(this, entry, limit, travelLimit);
    }

    @Override
    public void onTrafficUpdate(DataUsageEntry entry, long used, long limit, long travelUsed, long travelLimit) {
        NotificationHelper.showAppWarningNotification(this, entry, limit, travelLimit);
    }

    @Override
    public Firewall.Verdict getRuleForNames(PackageNames names) {
        final DataUsageService usageService = DataUsageService.getInstance();
        if (usageService == null) {
            ConfigSource.report(new NullPointerException("DataUsageService was unset; restarting"));
            DataUsageService.bind();
            return Firewall.Verdict.SHOULD_DENY;
        }

        if (usageService.limitReached) {
            return Firewall.Verdict.SHOULD_DENY;
        }
        if (usageService.getAppUsage(names.names.length > 0 ? names.names[0] : null) == null) {
            return Firewall.Verdict.NO_RULE_NO_PENDING_ENTRY;
        }
        if (usageService.getAppUsage(names.names.length > 0 ? names.names[0] : null).monthlyAlerted) {
            final DataUsageEntry s = usageService.getAppUsage(names.names.length > 0 ? names.names[0] : null);
            NotificationHelper.showAppLimitNotification(
                    this,
                    s,
                    s.monthlyLimit,
                    s.travelLimit);
            return Firewall.Verdict.SHOULD_DENY;
        }
        return Firewall.Verdict.NO_RULE_NO_PENDING_ENTRY;
    }

    @Override
    public void onMessage(String title, String message) {
        NotificationHelper.showInternetAccessNotification(this, title, message);
    }

    @Override
    public void onRefresh() {
        // Cancels only notification 102.
        NotificationHelper.cancelNotification(this, 102);
    }

    @Override
    public void onVpnStateChanged(boolean block) {
        if (!block) {
            refreshTravelState();
            return;
        }
        requestMobileData(true);
    }

    /**
     * Returns true only for RUNNING, and it schedules the check alarm only if the tunnel is really
     * up. PREPARED schedules the alarm and enables data when the tunnel runs. Any other non-null
     * result cancels the alarm and turns data off. null does nothing.
     */
    private boolean handleVpnState(DinoVpnService.StartResult state) {
        if (state == null) {
            return false;
        }
        if (state.equals(DinoVpnService.StartResult.RUNNING)) {
            if (TunnelManager.getInstance().isRunning()) {
                scheduleVpnCheck(this);
            }
            return true;
        }
        if (state.equals(DinoVpnService.StartResult.PREPARED)) {
            scheduleVpnCheck(this);
            if (TunnelManager.getInstance().isRunning()) {
                toggleMobileData(true, false);
            }
        } else {
            cancelVpnCheck(this);
            toggleMobileData(false, false);
        }
        return false;
    }

    @Override
    public void log(String[] messages, Throwable error) {
        if (messages != null) {
            for (String message : messages) {
                ConfigSource.log(message);
            }
        }
        if (error != null) {
            ConfigSource.report(error);
        }
    }

    @Override
    public void onVpnFailure(final DinoVpnService.VpnError reason, int failureCount, Throwable throwable) {
        boolean enabled = false;
        switch (((DinoApp) DinoApplication.getInstance()).getConnectionState()) {
            case ENABLED_DOMESTIC:
            case ENABLED_ABROAD:
                enabled = true;
                break;
            default:
                break;
        }
        ConfigSource.report(new WrappedException("Failure state: " + reason, throwable));
        if (enabled) {
            requestMobileData(false);
        }
        switch (reason) {
            case PROCESS_CRASHED:
                if (enabled) {
                    NotificationHelper.showCrashNotification(this);
                    return;
                }
                break;
            default:
                NotificationHelper.showVpnErrorNotification(this, reason);
                return;
        }
    }

    /**
     * Lists installed packages whose manifest meta-data has the "com.google.android.gms.version"
     * key, leaving out the GMS package itself. The list is cached for the life of the process, so
     * later installs are not seen.
     */
    public List<String> getGmsPackages() {
        if (gmsPackageCache == null) {
            gmsPackageCache = new ArrayList<>();
            for (final ApplicationInfo applicationInfo :
                    getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA)) {
                if (applicationInfo.metaData != null) {
                    if (applicationInfo.metaData.containsKey("com.google.android.gms.version")) {
                        if (!applicationInfo.packageName.equals("com.google.android.gms")) {
                            gmsPackageCache.add(applicationInfo.packageName);
                        }
                    }
                }
            }
        }
        return gmsPackageCache;
    }

    public void refreshAppEntries() {
        // Populate groups cursor
        Uri contentUri = GroupRecord.CONTENT_URI;
        Cursor groupsCursor = getContentResolver().query(contentUri,
                null, null, null, null);

        AppUsagePolicy entry;
        // Each row is checked against every match, so a row can fill several fields. When rows
        // repeat a package, the last row wins. Fields from an earlier call are not cleared first.
        while (groupsCursor.moveToNext()) {
            entry = AppsListAdapter.readPolicy(groupsCursor);
            List<String> containedPackages = Arrays.asList(entry.packageNames.names);
            if (containedPackages.contains("com.google.android.gms")) {
                gmsApp = entry;
                gmsAppName = gmsApp.name;
            }
            if (containedPackages.contains("android")) {
                androidApp = entry;
                androidAppName = androidApp.name;
                // Runs once per install. An android entry that counts as allowed, by the same test
                // used for androidAllowed below, gets an explicit ALLOW rule, and any other gets
                // BLOCK. Then the marker is committed.
                if (!getSharedPreferences("preferences", MODE_PRIVATE).contains("android_system_filter_fix")) {
                    if (androidApp.mode == 1
                            || (androidApp.mode == 0 && androidApp.blockedByDefault)) {
                        updateAppRule(Firewall.Scope.APP, androidApp, ApplyMode.MODE_ALLOW, null);
                    } else {
                        updateAppRule(Firewall.Scope.APP, androidApp, ApplyMode.MODE_BLOCK, null);
                    }
                    getSharedPreferences("preferences", MODE_PRIVATE).edit()
                            .putBoolean("android_system_filter_fix", true).commit();
                }
            }
            if (entry.packageName.equals("nonpkg.mediaserver")) {
                mediaServerApp = entry;
            }
            if (containedPackages.contains("com.android.vending")) {
                vendingApp = entry;
            }
        }
        groupsCursor.close();

        // Without a media server row, the media server is registered and a policy is built for it
        // in memory.
        if (mediaServerApp == null) {
            AppInfo info = AppInfo.getMediaServer(this);
            AppRecord.register(this, info);
            PackageNames ms = info.packageNames;
            mediaServerApp = new AppUsagePolicy(info.name,
                    info.label, info.packageNames,
                    ms.names.length > 0 ? ms.names[0] : null,
                    0, false, false, 2,
                    false, false, 2);
        }
        PackageNames ownPackageNames = PackageNames.fromCsv(getPackageName());
        ownApp = new AppUsagePolicy(getAppName(),
                getAppName(),
                ownPackageNames,
                ownPackageNames.names.length > 0 ? ownPackageNames.names[0] : null,
                0, false, false, 2,
                false, false, 2);

        // A missing entry counts as allowed. For example, with no GMS row, gmsAllowed is true.
        // vendingAllowed is left at its previous value, false at first, when there is no vending
        // row.
        androidAllowed = androidApp == null || androidApp.mode == 1
                || (androidApp.mode == 0 && androidApp.blockedByDefault);
        gmsAllowed = gmsApp == null || gmsApp.mode == 1
                || (gmsApp.mode == 0 && gmsApp.blockedByDefault);
        if (vendingApp != null) {
            vendingAllowed = vendingApp.mode == 1
                    || (vendingApp.mode == 0 && vendingApp.blockedByDefault);
        }
    }

    public static DinoApplication getApp() {
        return getInstance();
    }

    public static boolean isMobileDataLocked() {
        return mobileDataLocked;
    }

    public static void setMobileDataLocked(boolean locked) {
        mobileDataLocked = locked;
    }

    /**
     * Checks in order: the cache, then the cutoff, which returns false without caching. Next,
     * debuggable builds signed with a listed hash return true without caching. Last, the
     * "has_premium" preference is read and cached. A cache already set by setHasPremium is
     * returned even after the cutoff.
     */
    public static boolean hasPremium() {
        if (premiumCache == null) {
            if (System.currentTimeMillis() > cutoffTime) {
                return false;
            }
            if (isDebuggable()) {
                // Debug builds signed with a known key have premium
                if (signatureValidCache == null) {
                    try {
                        final PackageInfo packageInfo = instance.getPackageManager()
                                .getPackageInfo(
                                        instance.getPackageName(),
                                        PackageManager.GET_SIGNATURES);
                        signatureValidCache = false;
                        // Any one matching signature is enough. signatureValidCache stays false
                        // when none match.
                        for (final Signature signature : packageInfo.signatures) {
                            boolean validSignature = false;
                            for (final int hash : knownSignatureHashes) {
                                if (signature.hashCode() == hash) {
                                    validSignature = true;
                                    break;
                                }
                            }
                            if (validSignature) {
                                signatureValidCache = true;
                                break;
                            }
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        instance.log(null, e);
                    }
                }
                if (signatureValidCache) {
                    return true;
                }
            }
            premiumCache = instance.getSharedPreferences("preferences", MODE_PRIVATE).getBoolean("has_premium", false);
        }
        return premiumCache;
    }

    /**
     * @return Whether the user either bought, or is enrolled in a demo of premium.
     */
    public static boolean hasAccess() {
        // hasDemo is checked first, so hasPremium is not called while a demo is active.
        return hasDemo || DinoApp.hasPremium();
    }

    /**
     * Sends the purchase fields and hashed account names to the server. Premium is granted only
     * when the response equals the request object under VerifyPurchase.equals. With reverify,
     * iab_restored is cleared first, so the restore repeats if no answer arrives.
     */
    public static void verifyPurchase(final Purchase purchase, final boolean reverify) {
        logMessage("setHasPremium() for " + purchase);
        if (purchase == null) {
            logMessage("setHasPremium(): Nothing to purchase");
            return;
        }
        String[] emails = getAccountHashes();
        final VerifyPurchase verifyPurchase = new VerifyPurchase();
        verifyPurchase.mEmailHashs = new ArrayList<>(Arrays.asList(emails));
        verifyPurchase.mSku = purchase.sku;
        verifyPurchase.mPurchaseToken = purchase.token;
        verifyPurchase.mSignature = purchase.signature;
        verifyPurchase.mSignData = purchase.signedData;
        verifyPurchase.mTimestamp = Calendar.getInstance().getTimeInMillis();
        logMessage("Verifying purchase: " + verifyPurchase);
        if (reverify) {
            instance.getSharedPreferences("preferences", MODE_PRIVATE).edit()
                    .putBoolean("iab_restored", false).commit();
        }
        getApi().verifyIAP(verifyPurchase, new Callback<VerifyPurchase>() {

            @Override
            public void success(VerifyPurchase response, Response response2) {
                logMessage("Verification result for " + verifyPurchase);
                if (verifyPurchase.equals(response)) {
                    setHasPremium(true);
                    logMessage("Verification success for " + verifyPurchase + " (response: " + response + ")");
                } else {
                    logMessage("Verification failed for " + verifyPurchase + " (response: " + response + ")");
                }
                if (reverify) {
                    getInstance().getSharedPreferences("preferences", MODE_PRIVATE).edit()
                            .putBoolean("iab_restored", !(boolean) FeatureFlags.TEST_IAB_REVERIFY.resolve()).commit();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                logError("Verification failed for " + verifyPurchase, error);
                // A failed request clears iab_restored even when reverify is false, so the restore
                // runs again on the next start.
                getInstance().getSharedPreferences("preferences", MODE_PRIVATE).edit()
                        .putBoolean("iab_restored", false).commit();
            }
        });
    }

    /**
     * Returns one slot per Google account. A slot stays null when md5 gives null or an empty
     * string.
     */
    private static String[] getAccountHashes() {
        Account[] accounts = AccountManager.get(instance).getAccountsByType("com.google");
        String[] emailAccounts = new String[accounts.length];
        String accountHash;
        for (int i = 0; i < accounts.length; i++) {
            accountHash = md5(accounts[i].name);
            if (!TextUtils.isEmpty(accountHash)) {
                emailAccounts[i] = accountHash;
            }
        }
        return emailAccounts;
    }

    /**
     * The endpoint comes from the "api.endpoint" system property when set. Full request logging is
     * enabled only in debuggable builds.
     */
    public static APIModule getApi() {
        if (apiModule == null) {
            RestAdapter.Builder restAdapterBuilder = new RestAdapter.Builder();
            restAdapterBuilder.setEndpoint(System.getProperty("api.endpoint", "https://api.example"));
            restAdapterBuilder.setLogLevel(isDebuggable() ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE);
            apiModule = restAdapterBuilder.build().create(APIModule.class);
        }
        return apiModule;
    }

    /**
     * Lowercase hex of the MD5 digest, always 32 characters. 0xFF & b turns a signed byte into 0
     * to 255; for example, -1 becomes "ff" and 10 becomes "0a". Returns null when hashing fails.
     */
    private static String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes("UTF-8"));
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (byte aMessageDigest : messageDigest) {
                hexString.append(String.format("%02x", 0xFF & aMessageDigest));
            }
            return hexString.toString();

        } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
            ConfigSource.report(e);
        }
        return null;
    }

    public static boolean isBackgroundMode() {
        return backgroundMode;
    }

    public static void setBackgroundMode(boolean backgroundMode) {
        DinoApp.backgroundMode = backgroundMode;
    }

    public static boolean isDebuggable() {
        if (debuggableCache == null) {
            debuggableCache = 0 != (instance.getApplicationInfo().flags &
                    ApplicationInfo.FLAG_DEBUGGABLE);
        }
        return debuggableCache;
    }

    /**
     * Reads both counters. On a mismatch, the larger file is rewritten down to the smaller value;
     * for example, cache 7 and external 9 rewrite the external file to 7. Only a count of exactly
     * 0 counts as exhausted. A missing file is logged and gives false.
     */
    public static boolean isDemoExhausted() {
        int cacheDemoCount = 0;
        int externalDemoCount = 0;
        File cacheDemo = new File(cacheDemoPath);
        File externalDemo = new File(externalDemoPath);
        try {
            Scanner scanner = new Scanner(cacheDemo);
            cacheDemoCount = scanner.nextInt();
            scanner.close();
            scanner = new Scanner(externalDemo);
            externalDemoCount = scanner.nextInt();
            scanner.close();

            if (cacheDemoCount != externalDemoCount) {
                // If they don't match, take the smaller
                int take;
                if (cacheDemoCount < externalDemoCount) {
                    take = cacheDemoCount;
                    writeExternalDemoCount(take);
                } else {
                    take = externalDemoCount;
                    writeCacheDemoCount(take);
                }
                cacheDemoCount = take;
            }

            if (cacheDemoCount == 0) {
                return true;
            }
        } catch (FileNotFoundException e) {
            instance.log(null, e);
        }
        return false;
    }

    /**
     * Returns the smaller of the two counts without rewriting either file. For example, 4 and 6
     * give 4. A missing file gives 0.
     */
    public static int getDemoRemaining() {
        int cacheDemoCount = 0;
        int externalDemoCount = 0;
        File cacheDemo = new File(cacheDemoPath);
        File externalDemo = new File(externalDemoPath);
        try {
            Scanner scanner = new Scanner(cacheDemo);
            cacheDemoCount = scanner.nextInt();
            scanner.close();
            scanner = new Scanner(externalDemo);
            externalDemoCount = scanner.nextInt();
            scanner.close();

            if (cacheDemoCount != externalDemoCount) {
                // If they don't match, take the smaller
                if (cacheDemoCount < externalDemoCount) {
                    return cacheDemoCount;
                } else {
                    return externalDemoCount;
                }
            } else {
                return externalDemoCount;
            }
        } catch (FileNotFoundException e) {
            instance.log(null, e);
        }
        return 0;
    }

    /**
     * Creates the directory if needed, then overwrites the file with the count and a line break.
     * Write failures are only logged.
     */
    private static void writeCacheDemoCount(int count) {
        new File(cacheDir).mkdirs();
        try {
            PrintWriter writer = new PrintWriter(cacheDemoPath, "UTF-8");
            writer.println(Integer.toString(count));
            writer.close();
        } catch (FileNotFoundException | UnsupportedEncodingException e) {
            instance.log(null, e);
        }
    }

    private static void writeExternalDemoCount(int count) {
        new File(externalDir).mkdirs();
        try {
            PrintWriter writer = new PrintWriter(externalDemoPath, "UTF-8");
            writer.println(Integer.toString(count));
            writer.close();
        } catch (FileNotFoundException | UnsupportedEncodingException e) {
            instance.log(null, e);
        }
    }

    /**
     * isDemoExhausted has already reconciled the two files, so both decrements start from the same
     * value. For example, both files at 10 become 9. The demo is then flagged in memory and in
     * preferences.
     */
    public static boolean startDemo() {
        if (!isDemoExhausted()) {
            // There are attempts left; grab one and start the demo
            File cacheDemo = new File(cacheDemoPath);
            File externalDemo = new File(externalDemoPath);
            try {
                Scanner scanner = new Scanner(cacheDemo);
                int cacheDemoCount = scanner.nextInt();
                scanner.close();
                writeCacheDemoCount(cacheDemoCount - 1);

                scanner = new Scanner(externalDemo);
                int externalDemoCount = scanner.nextInt();
                scanner.close();
                writeExternalDemoCount(externalDemoCount - 1);
            } catch (FileNotFoundException e) {
                instance.log(null, e);
            }

            hasDemo = true;
            instance.getSharedPreferences("preferences", MODE_PRIVATE).edit()
                    .putBoolean("has_demo", hasDemo).commit();
            return true;
        }
        return false;
    }

    public static String getUserTag() {
        return instance.getSharedPreferences("preferences", MODE_PRIVATE).getString("user_tag", null);
    }

    public static void setUserTag(String userTag) {
        // An empty tag removes the stored key and passes null to ConfigSource.
        if (userTag.length() == 0) {
            userTag = null;
            instance.getSharedPreferences("preferences", MODE_PRIVATE).edit()
                    .remove("user_tag").commit();
        } else {
            instance.getSharedPreferences("preferences", MODE_PRIVATE).edit()
                    .putString("user_tag", userTag).commit();
        }
        ConfigSource.setUserTag(userTag);
    }

    private void showRoamingDialog() {
        // Opens the dialog unless the user set "data_roaming_do_not_ask". NEW_TASK is needed to
        // start an activity from the application context.
        if (!instance.getSharedPreferences("preferences", MODE_PRIVATE)
                .getBoolean("data_roaming_do_not_ask", false)) {
            final Intent intent = new Intent();
            intent.setClass(this, DataRoamingDisabledDialogActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    public static void logMessage(String message) {
        // A null message is passed as a null array, so nothing is logged for it.
        instance.log(message != null ? new String[]{message} : null, null);
    }

    public static void logError(String message, RuntimeException e) {
        instance.log(message != null ? new String[]{message} : null, e);
    }

    public static final class ApplyMode {
        public static final int MODE_ALLOW = 1;
        public static final int MODE_BLOCK = 2;
        private static final int[] modeValues = new int[]{MODE_ALLOW, MODE_BLOCK};

        public static int[] getModeValues() {
            // Returns a copy, so callers cannot change the shared array.
            return modeValues.clone();
        }

        protected ApplyMode() {
        }
    }

    public enum ConnectionState {
        ENABLED_DOMESTIC(
                R.string.state_enabled_domestic_short,
                R.string.state_enabled_domestic_long),
        ENABLED_ABROAD(
                R.string.state_enabled_abroad_short,
                R.string.state_enabled_abroad_long),
        DISABLED_NOT_ABROAD(
                R.string.state_disabled_not_abroad_short,
                R.string.state_disabled_not_abroad_long),
        DISABLED_WIFI_NOT_ABROAD(
                R.string.state_disabled_wifi_not_abroad_short,
                R.string.state_disabled_wifi_not_abroad_long),
        DISABLED_WIFI(
                R.string.state_disabled_wifi_short,
                R.string.state_disabled_wifi_long),
        DISABLED_USER(
                R.string.state_disabled_user_short,
                R.string.state_disabled_user_long),
        DISABLED_NO_CONNECTION(
                R.string.state_no_connection_short,
                R.string.state_no_connection_long);

        // String resources
        public final int shortLabel;
        public final int longLabel;

        /**
         * Both arguments are string resource ids, for the short and long descriptions of the
         * state.
         */
        ConnectionState(final int shortLabel, final int longLabel) {
            this.shortLabel = shortLabel;
            this.longLabel = longLabel;
        }
    }

}
