/*
 * Collects in-app statistics into one static JSON session and hands it to a background uploader.
 * startSession creates the session with an empty event list under "l" and a device info object
 * under "i". addEvent appends timestamped events to "l" and addParam adds keys to "i"; both are
 * skipped with a log message when no session exists. endSession detaches the session and starts a
 * SessionUploader thread, which uses loadSessions, compress, isNetworkAvailable and saveToDisk to
 * merge it with saved sessions and then send or store them. Because the session is shared static
 * state, startSession must come before events are added and endSession after the last one.
 */
package mobilepayment;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import payment.lib.DeviceInfo;
import payment.lib.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Statistics
{
    /**
     * This is the session being filled. It is null before startSession, after endSession and when
     * building it failed.
     */
    private static JSONObject session;
    /**
     * When this is false, startSession, addEvent, addParam and endSession return at once without
     * touching the session.
     */
    private static boolean enabled = true;
    /**
     * This holds the result of getApkSource. It is null both before the first lookup and when the
     * source is unrecognized, so an unrecognized APK is looked up again on every call.
     */
    private static String cachedApkSource = null;
    /**
     * This is the name of the saved-session file inside the data directory. SessionUploader and
     * saveToDisk use the same name, so a saved body is found on the next upload.
     */
    static String sessionFileName = "session-data.file";

    /**
     * These are 36 symbols used by indexToChar: indexes 0 to 25 give the letters A to Z and 26 to
     * 35 give the digits 0 to 9.
     */
    private static char[] alphabet = new char[]{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I',
            'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z',
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};

    /**
     * Begins a statistical session in which events can be logged.
     *
     * @param context used to collect information about the device
     * @see #endSession(Context)
     */
    public static void startSession(Context context)
    {
        if (!enabled)
        {
            return;
        }
        // Any session still open is replaced here without being uploaded.
        session = new JSONObject();
        try
        {
            session.put("l", new JSONArray());
            session.put("i", createSessionJson(context));
        } catch (JSONException e)
        {
            Logger.log.warn("Statistics: Error while starting session", e);
            // On failure no session is kept, so later events are logged as ignored rather than
            // added to a half-built object.
            session = null;
        }
    }

    /**
     * Adds event to the current session.
     *
     * @param event name of the event
     * @see #startSession(Context)
     * @see #endSession(Context)
     */
    public static void addEvent(String event)
    {
        // An empty map makes the event's "p" value an empty JSON object.
        addEvent(event, new Hashtable());
    }

    /**
     * Adds event to the current session.
     *
     * @param event name of the event
     * @param par   parameters in Java Map format
     * @see #startSession(Context)
     * @see #endSession(Context)
     */
    public static void addEvent(String event, Map par)
    {
        if (!enabled)
        {
            return;
        }
        if (session != null)
        {
            try
            {
                // Each event holds its parameters under "p", the time in milliseconds under "ts"
                // and its name under "e". Events keep the order in which they were added.
                JSONObject e = new JSONObject();
                e.put("p", new JSONObject(par));
                e.put("ts", System.currentTimeMillis());
                e.put("e", event);
                session.getJSONArray("l").put(e);
            } catch (JSONException e)
            {
                // A failing event is logged and dropped; the session stays usable for later
                // events.
                Logger.log.error("Statistics: Error while adding event " + event + ", " + e);
            }
        } else
        {
            Logger.log.warn("Statistics: Event " + event + " was ignored, session isn't started.");
        }
    }

    /**
     * Adds parameter to the current session.
     *
     * @param name  name of the parameter
     * @param value value of the parameter
     * @see #startSession(Context)
     * @see #endSession(Context)
     */
    public static void addParam(String name, Object value)
    {
        if (!enabled)
        {
            return;
        }
        try
        {
            // putOpt does nothing when the name or value is null, so a null value leaves any
            // earlier value for that key in place.
            session.getJSONObject("i").putOpt(name, value);
        } catch (JSONException e)
        {
            Logger.log.error("Statistics: Error while adding param " + name + "=" + value);
        } catch (NullPointerException e)
        {
            Logger.log.warn("Statistics: Can't add parameter " + name + ", session isn't started.");
        }
    }

    /**
     * Ends session and sends all of the events to the server. The events
     * are being sent in the background.
     * Data are being sent only if network is available, otherwise the data is
     * saved on storage and sent later.
     *
     * @param context used to collect information about the device
     * @see #startSession(Context)
     */
    public static void endSession(Context context)
    {
        if (!enabled)
        {
            return;
        }
        if (session != null)
        {
            // The field is cleared before the thread starts. Events added afterwards are rejected
            // until a new session begins, instead of reaching the object being uploaded.
            JSONObject s = session;
            // Saved sessions live in the cache directory, which the system may clear, taking any
            // unsent data with it.
            File dataDir = context.getCacheDir();
            session = null;

            new Thread(new SessionUploader(dataDir, s, context)).start();
        } else
        {
            Logger.log.warn("Statistics: session isn't started, endSession was ignored.");
        }
    }

    /**
     * Reads the whole file given as the parameter, gunzips it and parses it as a JSON array. Empty
     * content, I/O errors and JSON errors all lead to a new empty array, so callers never get
     * null.
     */
    static JSONArray loadSessions(File dataDir)
    {
        FileInputStream is = null;
        ByteArrayOutputStream baos = null;
        try
        {
            is = new FileInputStream(dataDir);
            baos = new ByteArrayOutputStream();
            byte[] data = new byte[4096];
            int nRead;
            while ((nRead = is.read(data)) != -1)
                baos.write(data, 0, nRead);
            // The file is expected to hold gzip data, as written by saveToDisk with bytes from
            // compress. Data that is not gzip fails here as an IOException.
            String string = decompress(baos.toByteArray());
            if (string.length() > 0)
            {
                JSONArray array = new JSONArray(string);
                // keep the stored history bounded by dropping the oldest session
                if (array.length() > 100)
                {
                    JSONArray a = new JSONArray();
                    for (int i = 1; i < array.length(); i++)
                        a.put(a.length(), array.get(i));
                    array = a;
                }
                return array;
            }
        }
        catch (IOException e)
        {
            Logger.log.warn("IO exception while loading saved statistics.", e);
        }
        catch (JSONException e)
        {
            Logger.log.warn("Can't parse saved statistics.", e);
        } finally
        {
            // Each stream is closed in its own try, so a failure closing one does not stop the
            // other from being closed.
            try
            {
                if (is != null)
                {
                    is.close();
                }
            } catch (IOException e)
            {
                Logger.log.warn("Statistics: Error closing a stream.", e);
            }
            try
            {
                if (baos != null)
                {
                    baos.close();
                }
            } catch (IOException e)
            {
                Logger.log.warn("Statistics: Error closing a stream.", e);
            }
        }
        // This is reached after a caught error and when the decompressed text is empty.
        return new JSONArray();
    }

    /**
     * Tells if the network is available over which data can be transmitted.
     *
     * @param applicationContext used to get connectivity manager
     * @return if the network is available or not
     */
    public static boolean isNetworkAvailable(Context applicationContext)
    {
        final ConnectivityManager connectivityManager =
                (ConnectivityManager)
                        applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the info is null and the result is false. A network that exists
        // but is not yet connected also gives false.
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Save data to disk
     *
     * @param data    data to be saved to disk
     * @param dataDir directory to be used to store the data
     */
    static void saveToDisk(byte[] data, File dataDir)
    {
        Logger.log.debug("writing statistics data to disk");
        try
        {
            final File file = new File(dataDir, sessionFileName);
            // The file is opened without append, so its old content is replaced. SessionUploader
            // passes the merged array, so earlier sessions survive inside the new content.
            FileOutputStream pos = new FileOutputStream(file);
            try
            {
                pos.write(data);
            } finally
            {
                // The stream is closed in finally even when the write fails. Write and open
                // failures are only logged, so this run's data is then lost.
                pos.close();
            }
        }
        catch (FileNotFoundException e)
        {
            Logger.log.error("Statistics: FileNotFoundException while writing JSON to disk");
        }
        catch (IOException e)
        {
            Logger.log.error("Statistics: IOException while writing JSON to disk");
        }
    }

    static byte[] compress(String string) throws IOException
    {
        // The character count is only an initial capacity for the buffer, which grows as needed.
        ByteArrayOutputStream os = new ByteArrayOutputStream(string.length());
        GZIPOutputStream gos = new GZIPOutputStream(os);
        byte[] utf8 = string.getBytes("UTF8");
        gos.write(utf8);
        // Closing the gzip stream writes the remaining data and the trailer. The bytes must be
        // taken only after this, or the output would be cut short.
        gos.close();
        byte[] compressed = os.toByteArray();
        os.close();
        return compressed;
    }

    private static String decompress(byte[] compressed) throws IOException
    {
        ByteArrayInputStream is = new ByteArrayInputStream(compressed);
        GZIPInputStream gis = new GZIPInputStream(is);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The data is read in 64-byte chunks until end of stream, and every chunk is collected.
        byte[] data = new byte[64];
        int bytesRead;
        while ((bytesRead = gis.read(data)) != -1)
        {
            bytes.write(data, 0, bytesRead);
        }
        gis.close();
        is.close();
        // UTF-8 here matches the encoding used in compress, so the round trip keeps non-ASCII
        // text.
        return new String(bytes.toByteArray(), "UTF8");
    }

    /**
     * Resolve APK source from the timestamp of the manifest entry.
     *
     * @param context Context to access ApplicationInfo
     * @return three characters (each of A-Z, 0-9 or '_') for the APK source or
     * null if source is unrecognized
     */
    public static String getApkSource(Context context)
    {
        if (cachedApkSource == null)
        {
            try
            {
                ApplicationInfo ai = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), 0);
                GregorianCalendar g = new GregorianCalendar();
                ZipFile zf = new ZipFile(ai.sourceDir);
                ZipEntry ze = zf.getEntry("AndroidManifest.xml");
                long time = ze.getTime();
                zf.close();
                g.setTime(new Date(time));
                // Only a manifest entry time in February 2002, read in the device's default time
                // zone, counts as an encoded source. Any other time gives null.
                if (g.get(Calendar.YEAR) == 2002 && g.get(Calendar.MONTH) == Calendar.FEBRUARY)
                {
                    // The three characters come from the seconds halved, the day of month minus
                    // one and the minute. For example, 10 seconds, day 1 and minute 5 give indexes
                    // 5, 0 and 5, so "FAF". Minutes 36 to 59 fall outside the alphabet and give
                    // '_'.
                    cachedApkSource = new String(new char[]{indexToChar(g.get(Calendar.SECOND) / 2),
                            indexToChar(g.get(Calendar.DAY_OF_MONTH) - 1),
                            indexToChar(g.get(Calendar.MINUTE))});
                } else
                {
                    cachedApkSource = null;
                }
            } catch (Exception e)
            {
                // Any failure is logged and gives null, including a missing manifest entry that
                // leaves ze null.
                Logger.log.warn("getApkSource", e);
                cachedApkSource = null;
            }
        }
        return cachedApkSource;
    }

    private static char indexToChar(int idx)
    {
        // Indexes outside 0 to 35 map to '_' instead of throwing.
        return idx >= 0 && idx < alphabet.length ? alphabet[idx] : '_';
    }

    private static JSONObject createSessionJson(Context context) throws JSONException
    {
        JSONObject i = new JSONObject();
        // A null source drops the key, because org.json put with a null value removes it, so "src"
        // is absent when the source is unrecognized.
        i.put("src", getApkSource(context));
        i.put("v", "9.1");
        // The build string is a constant. "2-o" does not match a bare one- to three-digit number,
        // so the else branch runs. There "b" becomes "2" from the first character, only the "-o"
        // test matches, and it sets the plugin.
        if ("2-o".matches("[0-9]{1,3}"))
        {
            i.put("b", "2-o");
            i.put("plugin", JSONObject.NULL);
        } else
        {
            i.put("b", "2-o".substring(0, 1));
            if ("2-o".matches("[0-9]{1,3}-c"))
            {
                i.put("plugin", "corona");
            }
            if ("2-o".matches("[0-9]{1,3}-m"))
            {
                i.put("plugin", "marmalade");
            }
            if ("2-o".matches("[0-9]{1,3}-u"))
            {
                i.put("plugin", "unity");
            }
            if ("2-o".matches("[0-9]{1,3}-o"))
            {
                i.put("plugin", "OpenIAB");
            }
        }
        i.put("ts", System.currentTimeMillis());
        i.put("d", false);
        i.put("brand", Build.BRAND);
        i.put("model", Build.MODEL);
        i.put("android", Build.VERSION.RELEASE);
        i.put("android id", Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID));
        i.put("package", context.getPackageName());
        String installerPackage = getInstallerPackage(context);
        // JSONObject.NULL is stored explicitly so that the "installer" key stays present when no
        // installer is recorded; put with null would remove it.
        i.put("installer", installerPackage == null ? JSONObject.NULL : installerPackage);
        i.put("locale", context.getResources().getConfiguration().locale.toString());
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        int screenWidth;
        int screenHeight;
        // API 13 and later report the display size through getSize; older releases use getWidth
        // and getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            Point size = new Point();
            wm.getDefaultDisplay().getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
        } else
        {
            Display d = wm.getDefaultDisplay();
            screenWidth = d.getWidth();
            screenHeight = d.getHeight();
        }
        i.put("scw", screenWidth);
        i.put("sch", screenHeight);
        DeviceInfo.OperatorInfo op = DeviceInfo.getOperatorInfo(context);
        i.put("mcc", op.getMcc());
        i.put("mnc", op.getMnc());
        i.put("sim", DeviceInfo.hasSim(context));
        i.put("tablet", DeviceInfo.isTablet(context));
        // Only whether a phone number is known is sent, not the number itself.
        boolean hasPhoneNumber = !TextUtils.isEmpty(DeviceInfo.getPhoneNumber(context));
        i.put("msisdn", hasPhoneNumber);
        i.put("network", DeviceInfo.getConnectionType(context));
        i.put("nfc", hasSystemFeature(context, PackageManager.FEATURE_NFC));
        i.put("telephony", hasSystemFeature(context, PackageManager.FEATURE_TELEPHONY));
        i.put("brc", MpUtils.isPaymentBroadcastEnabled(context));
        return i;
    }

    private static boolean hasSystemFeature(Context context, String name)
    {
        return context.getPackageManager().hasSystemFeature(name);
    }

    private static String getInstallerPackage(Context context)
    {
        String pn = context.getPackageName();
        return context.getPackageManager().getInstallerPackageName(pn);
    }
}
