/*
 * Downloads a service bundle archive, caches the per-service XML inside it on internal storage,
 * and loads the service configuration into memory for a listener. fetch stores its arguments in
 * fields, builds a signed URL carrying carrier codes, locale, device brand, subscriber and
 * optional channel and bundle version, then runs the request. On a 200 reply processResponse saves
 * the archive, records the version header, copies each service's XML into a directory per service
 * and carrier, and may delete the archive; on 304 it keeps what is on the device. onResult then
 * reports the loaded bundle or the error.
 */
package payment.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobilepayment.Statistics;
import mp.lib.model.PaymentFetcher;
import mp.lib.model.ServiceBundle;
import mp.lib.model.ServiceConfig;

public class CachingBundlePoller extends HttpTask {

    /**
     * Receives either onServiceFetched or onFailure from onResult.
     */
    private PaymentFetcher.PaymentListener listener;

    /**
     * Filled at the end of processResponse from the files on the device; onResult treats null as
     * no result.
     */
    private ServiceConfig bundle = null;
    /**
     * Starts as the default archive name and is switched to a service-specific name by
     * saveBundleFile. The new name stays for the rest of this fetch and for later fetches on this
     * instance, and cacheServices and deleteBundle both read it.
     */
    private String bundleFileName = "fortumo_bundle.zip";
    private String appSecret;
    private DeviceInfo.OperatorInfo carrierInfo;
    private String serviceId;
    /**
     * Set when the default archive already existed, so the new archive went under the
     * service-specific name and is deleted after caching.
     */
    private boolean updated;
    /**
     * Marks the start and end of the request; their difference is reported as the fetch time.
     */
    private long startTime;
    private long endTime;


    public CachingBundlePoller(Context context) {
        super(context);
    }

    /**
     * These fields must be set before buildUrl, which reads carrierInfo, and before
     * processResponse, which needs serviceId, appSecret and carrierInfo.
     */
    public void fetch(PaymentFetcher.PaymentListener listener, String serviceId, String appSecret, DeviceInfo.OperatorInfo carrierInfo) {
        this.listener = listener;
        this.serviceId = serviceId;
        this.appSecret = appSecret;
        this.carrierInfo = carrierInfo;

        Request req = new Request(buildUrl(serviceId, appSecret),
                1, 10000);
        // Timing starts just before execute; processResponse stops it as soon as the reply
        // arrives.
        startTime = System.currentTimeMillis();
        execute(req);
    }

    private String buildUrl(String serviceId, String appSecret) {
        // The locale is the language in lower case, an underscore, then the country in upper case;
        // for language en and country us the parameter is en_US.
        String country = context.getResources().getConfiguration()
                .locale.getLanguage().toLowerCase();
        country += "_" + context.getResources().getConfiguration().locale
                .getCountry().toUpperCase();

        String brand = Build.BRAND;

        UrlBuilder ub = new UrlBuilder(createUriBuilder("https://a.fortumo.com/"));
        ub.addPath("api");
        ub.addPath("services");
        ub.addPath("in-app-library");
        ub.addPath("android");
        ub.addPath(serviceId + ".zip");
        ub.addParam("mcc", carrierInfo.getMcc());
        ub.addParam("mnc", carrierInfo.getMnc());
        ub.addParam("locale", country);
        ub.addParam("brand", brand);
        ub.addParam("v", "9.1");
        ub.addParam("os", "android");
        ub.addParam("user", DeviceInfo.getSubscriberId(context));
        // add auto-pluggin parameters
        String version = "2-o";
        // Each pattern takes one to three digits, a dash and one letter; a version such as 12-u
        // would add plugin=unity, and at most one of the three can match.
        if (version.matches("[0-9]{1,3}-c")) {
            ub.addParam("plugin", "corona");
        }
        if (version.matches("[0-9]{1,3}-m")) {
            ub.addParam("plugin", "marmalade");
        }
        if (version.matches("[0-9]{1,3}-u")) {
            ub.addParam("plugin", "unity");
        }
        // The channel is sent only when not null, and the bundle version only when not empty.
        String channel = Statistics.getApkSource(context);
        if (channel != null) {
            ub.addParam("channel", channel);
        }
        String bundleVersion = ServiceBundle.getBundleVersion(context, serviceId, carrierInfo);
        if (!TextUtils.isEmpty(bundleVersion)) {
            ub.addParam("bundleversion", bundleVersion);
        }
        // Signing is the last step, after every path part and parameter has been added.
        ub.sign(appSecret);
        return ub.build().toString();
    }

    @Override
    protected void processResponse(Response response) throws IOException {
        // Example: startTime 1000 and endTime 1850 give the event value 850. The event is added
        // for every status, before the status is checked.
        endTime = System.currentTimeMillis();
        Map<String, String> timeEvent = new HashMap<String, String>();
        timeEvent.put("bundle fetch time (ms)", String.valueOf(endTime - startTime));
        Statistics.addEvent("Service fetched", timeEvent);

        Logger.log.info("resp received, status=" + response.status);
        try {
            // Order matters here: the archive must be on disk before its version is stored and its
            // services are copied out, and deleteBundle may run only after cacheServices has read
            // it.
            if (response.status == 200) {
                saveBundleFile(response);
                // the strings of a newly saved bundle apply from the next lookup on
                ResourceManager.setResourcePath(ResourceManager.getResourcePath());

                storeVersion(response);

                cacheServices();

                // delete the service specific bundle once its services have been cached
                if (updated) {
                    deleteBundle();
                }
            } else if (response.status == 304) {
                Logger.log.info("Bundle not modified, use the info stored on phone");
            } else if (response.status == 404) {
                // Thrown after the finally block closes the stream, so the in-memory load below is
                // skipped; the same holds for 403.
                throw new FetchException(true, 2,
                        "Service not found.");
            } else if (response.status == 403) {
                throw new FetchException(true, 1,
                        "Wrong in-application secret.");
            } else {
                // Any other status is only counted, and processResponse still goes on to load what
                // is already stored on the device.
                Statistics.addEvent("Fetching failed (reponse status not 200 or 304)");
            }
        } finally {
            if (response.stream != null) {
                response.stream.close();
            }
        }

        // get the service info from the file to memory
        ServiceBundle bundleFetcher = new ServiceBundle(context, serviceId, appSecret, carrierInfo);
        // Runs for 200, 304 and any unhandled status alike; only the 404 and 403 exceptions skip
        // it.
        bundle = bundleFetcher.fetch();
    }

    private void saveBundleFile(Response response) throws IOException {
        // save the bundle to internal storage
        String absolutePath = context.getFilesDir().getAbsolutePath();
        String filePath = absolutePath + File.separator + bundleFileName;
        File bundleFile = new File(filePath);
        // If the default archive already exists, the new one is written beside it under a
        // service-specific name instead of over it, and updated marks it for deletion after
        // caching.
        if (bundleFile.exists()) {
            bundleFileName = "fortumo_bundle_" + serviceId + ".zip";
            filePath = filePath.replace("fortumo_bundle.zip", bundleFileName);
            updated = true;
        }
        // The body is copied in 4 KB chunks until read returns -1; FileOutputStream truncates any
        // existing file of that name.
        OutputStream
                out =
                new BufferedOutputStream(new FileOutputStream(filePath), 4 * 1024);

        byte[] buffer = new byte[4 * 1024];
        int cnt;

        while ((cnt = response.stream.read(buffer)) != -1) {
            out.write(buffer, 0, cnt);
        }
        out.close();
    }

    private void storeVersion(Response response) {
        // Stored under the service and carrier, the same keys buildUrl passes to getBundleVersion.
        String bundleVersion = response.getHeader("Fortumo-BundleVersion");
        ServiceBundle.storeBundleVersion(context, serviceId, carrierInfo, bundleVersion);
    }

    private void cacheServices() throws IOException {
        // Lists the services in the archive named by bundleFileName, so this must run after
        // saveBundleFile has settled that name.
        List<String> serviceNames = ResourceManager.getServiceIds(context, bundleFileName);

        OutputStream serviceFileStream = null;
        try {
            // For each service, /xml/<name>.xml is copied from the archive into
            // filesDir/<name>/<mcc>/<mnc>, and then that service's locked flag in shared
            // preferences is cleared.
            for (String serviceName : serviceNames) {
                byte[] buffer = new byte[4 * 1024];

                InputStream inputStream = ResourceManager.openStreamOrResource(
                        context, bundleFileName, "/xml/" + serviceName + ".xml");
                // A service without an XML entry is skipped and keeps its earlier cached file and
                // flag.
                if (inputStream == null) {
                    continue;
                }

                String absolutePath = context.getFilesDir().getAbsolutePath();
                String filePath = absolutePath +
                        File.separator + serviceName +
                        File.separator + carrierInfo.getMcc() +
                        File.separator + carrierInfo.getMnc();
                File directory = new File(filePath);
                // The directory is built from a service name returned by getServiceIds, so it is
                // resolved and checked to stay under filesDir; a name such as ../x would leave it
                // and is skipped.
                if (!isInsideDirectory(context.getFilesDir(), directory)) {
                    Logger.log.warn("Skipping service outside of files directory");
                    inputStream.close();
                    continue;
                }
                if (!directory.exists()) {
                    directory.mkdirs();
                }
                File file = new File(directory, "FortumoService.xml");
                // create the file if it doesn't exist
                if (!file.exists()) {
                    // createNewFile returning false means the file appeared in the meantime; the
                    // FileOutputStream below truncates and rewrites it either way.
                    if (!file.createNewFile()) {
                        Logger.log.info("Overwrting existing ServiceInfo.xml");
                    }
                }
                serviceFileStream = new BufferedOutputStream(new FileOutputStream(file), 4 * 1024);

                int cnt;
                while ((cnt = inputStream.read(buffer)) != -1) {
                    serviceFileStream.write(buffer, 0, cnt);
                }
                serviceFileStream.close();

                // mark the cached service as not locked
                SharedPreferences prefs =
                        context.getSharedPreferences(
                                "com.fortumo.android.PREFS", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // The key joins service name, mcc and mnc with a _locked suffix; for service s1,
                // mcc 123 and mnc 45 it is bundle_version_s1_123_45_locked.
                editor.putBoolean("bundle_version_" +
                        serviceName + "_" +
                        carrierInfo.getMcc() + "_" +
                        carrierInfo.getMnc() + "_locked", false);
                PreferencesHelper.commit(editor);
            }
        } catch (IOException e) {
            Logger.log.warn("something went wrong while caching...");
            Logger.log.warn(e.getClass().getSimpleName());
        } finally {
            if (serviceFileStream != null) {
                serviceFileStream.close();
            }
        }
    }

    /**
     * Both paths are made canonical, which resolves .. and symbolic links, and then compared as
     * prefixes. The separator is appended so that base /data/files does not count /data/files2 as
     * inside; the base itself is not inside either, since its path lacks the trailing separator.
     */
    private static boolean isInsideDirectory(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.startsWith(prefix);
    }

    // delete the service specific bundle after all services have been cached
    private void deleteBundle() {
        // Uses the current bundleFileName, which is the service-specific name whenever updated is
        // set.
        String absolutePath = context.getFilesDir().getAbsolutePath();
        String filePath = absolutePath + File.separator + bundleFileName;
        File bundleFile = new File(filePath);
        if (bundleFile.exists() && bundleFile.delete()) {
            Logger.log.info("deleted bundle");
            return;
        }
        Logger.log.info("Could not delete bundle");
    }

    @Override
    protected void onResult(Response response) {
        try {
            // Return bundle if no exception occurs
            if (bundle != null && response.error == null) {
                if (listener != null) {
                    listener.onServiceFetched(bundle);
                }
            } else {
                // When bundle is null but no error was recorded, neither callback runs.
                if (response.error != null && listener != null) {
                    listener.onFailure(response.error);
                }
            }
        } catch (Exception caught) {
            // An exception from either listener call lands here and goes back to the listener as
            // an IOException with the class name and message, so onFailure can follow a failed
            // onServiceFetched.
            Logger.logException(caught);
            if (listener != null) {
                listener.onFailure(
                        new IOException(
                                caught.getClass().getName() + ": " + caught.getMessage()));
            } else {
                Logger.log.warn("CachingBundleServicePoller.onPostExecute(Response) : listener is null");
            }
        }
    }
}
