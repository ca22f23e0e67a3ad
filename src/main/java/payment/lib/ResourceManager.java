/*
 * Supplies localized strings and density-specific images. It looks first in zip files in the app's
 * private files directory and then in classpath resources, and it manages downloaded translation
 * packs. All of its state is static and shared by every caller. resourcePath is the path prefix,
 * and resourceZip, when set, replaces the bundle as the source of strings. locale, loadedFiles and
 * stringCache remember which string files apply and which lookups are already resolved. Changing
 * the path or the translation pack clears the string cache and the locale, so the next getString
 * rebuilds its file list. Translation versions are stored in shared preferences. loadTranslations
 * reapplies the stored version, and updateTranslations downloads a newer pack in the background
 * and switches to it once it is saved.
 */
package payment.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import mobilepayment.Statistics;

/**
 * This class provides access to external resources -- strings, images -- from resource bundle, can be downloaded dynamically.
 */

public class ResourceManager {

    /**
     * Version of the translation pack currently in use. 131205 is also the default stored version
     * and the value restored when a downloaded pack can't be opened.
     */
    public static int translateVersion = 131205;

    /**
     * Prefix for every resource path. After setResourcePath it always ends with '/', so folder and
     * file names can be appended directly.
     */
    public static String resourcePath = "/fortumo_res/";

    public static void initResourcePath(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A saved path, if there is one, replaces the current one, while an empty or missing value
        // keeps the current path.
        String rp = prefs.getString("resouce_path", null);
        if (!TextUtils.isEmpty(rp)) {
        	setResourcePath(rp);
        }
    }
    
    public static String getResourcePath() {
		return resourcePath;
	}
    
    public static void setResourcePath(String rp) {
    	// rp must be non-null and non-empty, because charAt(length - 1) throws otherwise. "res"
    	// becomes "res/", while "res/" is kept as is.
    	if (rp.charAt(rp.length()-1) != '/') {
    		rp = rp + "/";
    	}
    	Logger.info("Resource path: " + rp);
    	// Cached strings came from the old path, and a null locale makes the next getString
    	// rebuild the list of string files.
    	stringCache.clear();
    	locale = null;
		resourcePath = rp;
	}

    /**
     * Both caches are WeakHashMaps keyed by name, so the garbage collector may drop an entry once
     * its key string is no longer referenced elsewhere, and the next lookup then loads it again.
     */
    private static WeakHashMap drawableCache = new WeakHashMap();
    private static WeakHashMap stringCache = new WeakHashMap();
    private static Locale locale;
    
    /*
     * String files found for the current locale, highest priority first.
     */
    private static List loadedFiles = new ArrayList();

    /**
     * When non-null, string files are read only from this translation zip. It stays open while in
     * use and is set or cleared by updateTranslations.
     */
    private static ZipFile resourceZip;

    private static Bitmap loadBitmap(Context context, String name) {
        InputStream is = null;
        // Folders run from the display's own density down to lower ones, and the first match wins.
        // At 240 dpi, for example, the name is tried under drawable-hdpi/, then drawable-mdpi/,
        // then drawable-ldpi/.
        for (String folder : getDensityFolders(context)) {
            is = ResourceManager.getBundleStreamOrResource(context, resourcePath + folder + name + ".png");
            if (is != null) {
                Logger.log.debug("Loaded image: " + resourcePath + folder + name + ".png");
                break;// found
            }
        }

        if (is == null) {
            Logger.log.error("Couldn't load image: " + resourcePath + resourcePath + name + ".png");
            return null;
        }

        // decodeStream returns null for data it can't decode, and getDrawable treats that the same
        // as a missing file.
        Bitmap b = BitmapFactory.decodeStream(is);
        try {
            is.close();
        } catch (IOException e) {
            // ignore
        }
        return b;
    }

    public static Drawable getDrawable(Context context, String drawableName) {
        // A cache hit returns the same Drawable instance to every caller.
        Drawable drawable = (Drawable) drawableCache.get(drawableName);

        if (drawable == null) {
            Bitmap bitmap = loadBitmap(context, drawableName);
            if (bitmap == null) {
                // A missing image is not cached, so every call retries the lookup.
                return null;
            }

            byte[] chunk = bitmap.getNinePatchChunk();
            // isNinePatchChunk returns false for the null chunk that a plain bitmap gives.
            if (NinePatch.isNinePatchChunk(chunk)) {
                Logger.log.debug("it's ninepatch!");
                drawable = new NinePatchDrawable(bitmap, chunk, new Rect(), null);
            } else {
                final BitmapDrawable bd = new BitmapDrawable(bitmap);
                drawable = bd;
                Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);
                // The plain bitmap is scaled to the display density, so its drawn size follows the
                // screen rather than the bitmap's own density.
                bd.setTargetDensity(metrics);
            }

            drawableCache.put(drawableName, drawable);
        }

        return drawable;
    }

    /*
     * Looks up a string for the current locale in the loaded string files, falls back to the
     * built-in default strings and replaces %0%, %1%, ... with the given parameters.
     */
    public static String getString(Context context, String code, String... params) {
        Locale currentLocale = context.getResources().getConfiguration().locale;
        String result = null;

        // A locale change, including the first call when locale is still null, clears cached
        // strings and recomputes the candidate files for the new locale.
        if (!currentLocale.equals(locale)) {
            // invalidate cache
            stringCache.clear();
            locale = currentLocale;
            ResourceManager.loadStringFiles(context, locale);
        }

        // A cache hit skips file reads. A miss reopens and scans each loaded file in priority
        // order until one of them contains the code.
        result = (String) stringCache.get(code);
        if (result == null) {
            for (Object file : loadedFiles) {
                result = findStringInXml(ResourceManager.openStringStream(context, (String) file), code);
                if (result != null) {
                    break;
                }
            }
        }

        if (result == null) {
            // Built-in defaults are used when no file has the code, and their values are not
            // cached here.
            result = DefaultStrings.get(code);
        }

        if (result != null) {
            // Placeholders are numbered from zero in argument order, so "Pay %0% for %1%" with "5"
            // and "coins" gives "Pay 5 for coins". A placeholder missing from the string, or a
            // null argument, is logged and left as it is.
            for (int i = 0; i < params.length; i++) {
                String param = "%" + String.valueOf(i) + "%";
                if (result.indexOf(param) < 0 || params[i] == null) {
                    Logger.log.error("Param " + param + " isn't found in string " + code + ".");
                    continue;
                }

                // replace substitutes every occurrence of the placeholder, not just the first one.
                result = result.replace(param, params[i]);
            }
        } else {
            // An unknown code yields the literal text NULL, so this method never returns null.
            result = "NULL";
        }

        return result;
    }

    private static String findStringInXml(InputStream is, String code) {
        XmlPullParser parser;
        String result = null;

        try {
            parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(is, null);

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    if (parser.getName().equalsIgnoreCase("string")) {
                        if (code.equals(parser.getAttributeValue(null, "name"))) {
                            result = parser.nextText();
                            // Only strings that are found get cached, and the cache stores the raw
                            // template before any placeholder substitution.
                            stringCache.put(code, result);
                            break;
                        }
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            // Any parse failure counts as not found, so getString moves on to the next file.
            return null;
        } finally {
            try {
                // Closing here also matters for bundle streams, because closing one also closes
                // the zip it was opened from.
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /*
     * This methods sets list of files to load next. Order is very important. First element has highest priority.
     */
    private static void loadStringFiles(Context context, Locale currentLocale) {
        // For en_US the candidates are values-en-rUS, values-en and values-en, each under the
        // prefix, so an English locale lists the same file twice. A locale with no country gives a
        // folder name ending in -r.
        List<String> candidates = new ArrayList<>(3);

        String lang = "-" + currentLocale.getLanguage();
        String country = "-r" + currentLocale.getCountry();

        loadedFiles.clear();

        String zipPrefix;
        // When a translation zip is in use, the initial value of resourcePath serves as the prefix
        // instead of the current one.
        if (resourceZip == null) {
        	zipPrefix = resourcePath;
        } else {
        	zipPrefix = "/fortumo_res/";
        }
        
        candidates.add(zipPrefix + "values" + lang + country + "/strings.xml");
        candidates.add(zipPrefix + "values" + lang + "/strings.xml");
        candidates.add(zipPrefix + "values-en/strings.xml");

        // Each candidate is opened only to test that it exists. The stream is closed right away
        // and the path kept for later lookups.
        for (String file : candidates) {
            InputStream is = ResourceManager.openStringStream(context, file);
            if (is != null) {
                loadedFiles.add(file);
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static InputStream getBundleStream(Context context, String path) {
        // Reads from the fixed bundle zip name in the app's files directory.
        return openZipEntry(context, "fortumo_bundle.zip", path);
    }
    
    /**
     * The zip is looked up in the app's files directory. Returns null if the zip can't be opened
     * or the entry is absent. Closing the returned stream closes the zip.
     */
    private static InputStream openZipEntry(Context context, String bundleFilename, String path) {
        String zippath = context.getFilesDir().getAbsolutePath() + File.separator + bundleFilename;

        ZipFile zipFile;
        try {
            zipFile = new ZipFile(zippath);
        } catch (IOException e) {
            return null;
        }

        // Zip entry names carry no leading slash, so the first character of path is dropped, and
        // "/x/strings.xml" looks up "x/strings.xml". Paths must therefore start with '/'.
        ZipEntry entry = zipFile.getEntry(path.substring(1));
        if (entry != null) {
            try {
                // The zip is opened anew on every call and must stay open while the entry is read,
                // so the wrapper closes the zip when the stream is closed.
                return new FilterInputStream(zipFile.getInputStream(entry)) {
                    @Override
                    public void close() throws IOException {
                        super.close();
                        zipFile.close();
                    }
                };
            } catch (IOException e) {
                // not found
            }
        }
        try {
            // No stream was handed out, so the zip is closed here.
            zipFile.close();
        } catch (IOException e) {
            // nothing was read from it
        }
        return null;

    }

    public static InputStream getBundleStreamOrResource(Context context, String path) {
        InputStream is = getBundleStream(context, path);
        if (is == null) {
            Logger.log.debug("getBundleStream() returned null");
            // The same path is used as an absolute classpath resource name, so bundle contents
            // take precedence over what is packaged with the code.
            return ResourceManager.class.getResourceAsStream(path);
        } else {
            return is;
        }
    }
    
    public static InputStream openStreamOrResource(Context context, String bundleFilename, String path) {
        InputStream is = openZipEntry(context, bundleFilename, path);
        if (is == null) {
        	// The same fallback as getBundleStreamOrResource, but with a zip name chosen by the
        	// caller.
        	return ResourceManager.class.getResourceAsStream(path);
        } else {
        	return is;
        }
    }

    /*
     * Returns ids of services defined in bundle resource.
     */
    public static List getServiceIds(Context context, String bundleFilename) {
        List ids = new ArrayList();

        String zipname = context.getFilesDir().getAbsolutePath() + File.separator + bundleFilename;

        try (ZipFile zipFile = new ZipFile(zipname)) {
            Enumeration enumeration = zipFile.entries();
            while (enumeration.hasMoreElements()) {
                ZipEntry zipEntry = (ZipEntry) enumeration.nextElement();
                String name = zipEntry.getName();
                // An entry such as "xml/abc.xml" yields the text between the first separator and
                // the first dot, here abc. A missing or unreadable zip gives an empty list.
                if (name.startsWith("xml/") && name.endsWith(".xml")) {
                    String id = name.split(File.separator)[1].split("\\.")[0];
                    ids.add(id);
                }
            }
            return ids;
        } catch (IOException e) {
            Logger.log.warn("exception getServiceIdsFromBundleZip");
            // Collections.emptyList is immutable, unlike the list returned on success.
            return Collections.emptyList();
        }
    }

    private static InputStream openStringStream(Context context, String path) {
        if (resourceZip == null) {
        	// Without a translation zip, string files come from the bundle zip or, failing that,
        	// from the classpath.
        	return getBundleStreamOrResource(context, path);
        } else {
            ZipEntry entry = resourceZip.getEntry(path.substring(1));
            if (entry != null) {
                try {
					// This stream comes from the shared zip, so closing it leaves resourceZip
					// open. A missing entry gives null, with no fallback to other sources.
					return resourceZip.getInputStream(entry);
				} catch (IOException e) {
					// not found
				}
            }
        }
        return null;
    }

    private static String[] getDensityFolders(Context context) {

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        try {
            // looked up reflectively; any failure falls back to mdpi
            Field field = DisplayMetrics.class.getField("densityDpi");
            int densityDpi = field.getInt(metrics);
            Logger.log.debug("Display density: " + densityDpi);
            // Each known density lists itself first, then every lower density down to ldpi.
            if (densityDpi == 120) {
                // ldpi
                return new String[] { "drawable" + "-ldpi" + "/" };

            } else if (densityDpi == 160) {
                // mdpi
                return new String[] { "drawable" + "-mdpi" + "/", "drawable" + "-ldpi" + "/" };
            } else if (densityDpi == 240) {
                // hdpi
                return new String[] { "drawable" + "-hdpi" + "/", "drawable" + "-mdpi" + "/", "drawable" + "-ldpi" + "/" };
            } else if (densityDpi == 320) {
                // xhdpi
                return new String[] { "drawable" + "-xhdpi" + "/", "drawable" + "-hdpi" + "/", "drawable" + "-mdpi" + "/",
                        "drawable" + "-ldpi" + "/" };
            } else if (densityDpi == 480) {
                // xxhdpi
                return new String[] { "drawable" + "-xxhdpi" + "/", "drawable" + "-xhdpi" + "/", "drawable" + "-hdpi" + "/",
                        "drawable" + "-mdpi" + "/", "drawable" + "-ldpi" + "/" };
            } else if (densityDpi == 640) {
                // xxxhdpi
                return new String[] { "drawable" + "-xxxhdpi" + "/", "drawable" + "-xxhdpi" + "/", "drawable" + "-xhdpi" + "/",
                        "drawable" + "-hdpi" + "/", "drawable" + "-mdpi" + "/", "drawable" + "-ldpi" + "/" };
            } else {
                // unknown, providing default
                Logger.log.debug("no density matched, providing default");
                // An unknown density tries xhdpi, hdpi and mdpi only.
                return new String[] { "drawable" + "-xhdpi" + "/", "drawable" + "-hdpi" + "/", "drawable" + "-mdpi" + "/" };
            }
        } catch (Exception e) {
            Logger.error("Exception while determining screen size");
            return new String[] { "drawable" + "-mdpi" + "/" };
        }
    }

    /**
     * Same value as Context.MODE_PRIVATE.
     */
    private static final int MODE_PRIVATE = 0;
    private static final String PREFS_NAME = "com.fortumo.android.PREFS";

    /*
     * Versions below the current one are ignored; a newer version is loaded from its downloaded zip,
     * or downloaded first if the zip is missing.
     */
    public static void updateTranslations(Context context, int maxTranslationVersion) {
        
    	// For example, with translateVersion at 131205 and a requested 131300 the call proceeds.
    	// Once 131300 is applied, a later request for 131205 returns here.
    	if (translateVersion > maxTranslationVersion) {
            return;
        }
    	
    	if (ResourceManager.resourceZip != null) {
    		Logger.log.debug("Resource file: " + ResourceManager.resourceZip.getName());
    	}

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // The stored version only ever rises, so loadTranslations later asks for the highest
        // version ever requested.
        int currentTranslateVersion = prefs.getInt("translate_ver", 131205);
        if (currentTranslateVersion < maxTranslationVersion) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt("translate_ver", maxTranslationVersion);
            PreferencesHelper.commit(edit);
        }

        Statistics.addParam("translation version", Integer.toString(maxTranslationVersion));

        // There is nothing to do when the requested pack is already in use.
        if (maxTranslationVersion == translateVersion) {
            return;// current
        } else if (maxTranslationVersion == 131205) {
            // version getting back to default
            ResourceManager.resourceZip = null;
            stringCache.clear();
            return;
        }

        File file = getTranslationFile(context, maxTranslationVersion);
        if (file.exists()) {
            // already downloaded!
            ResourceManager.translateVersion = maxTranslationVersion;
            try {
                ResourceManager.resourceZip = new ZipFile(file);
                // Clearing the cache and the locale makes getString rebuild its file list against
                // the new zip.
                stringCache.clear();
                locale = null;
            } catch (IOException e) {
                Logger.log.warn("Can't read zip file, fallback to built-in resources.");
                ResourceManager.translateVersion = 131205;
            }
            return;
        }

        // The download runs asynchronously. Its response handler saves the zip and calls this
        // method again, which then finds the file.
        TranslationDownloader task = new TranslationDownloader(context, maxTranslationVersion);
        task.execute();
    }

    public static void loadTranslations(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Reapplies the highest stored version, opening its saved zip or downloading it when the
        // file is missing.
        int maxTranslationVersion = prefs.getInt("translate_ver", 131205);
        updateTranslations(context, maxTranslationVersion);
    }

    private static File getTranslationFile(Context context, int translationVersion) {
        // Each version gets its own file in the app's private files directory, named after the
        // version number.
        return context.getFileStreamPath("fortumo_values" + translationVersion + ".zip");
    }

    /*
     * Downloads the given translation version and applies it once saved.
     */
    public static class TranslationDownloader extends HttpTask {

        /**
         * The requested version, which names both the download path and the saved file.
         */
        private int translationVersion;

        public TranslationDownloader(Context context, int translateVer) {
            super(context);
            translationVersion = translateVer;
        }

        public void execute() {
            // The URL ends in translations/<version>.zip, after the in-app and android path
            // segments.
            UrlBuilder builder = new UrlBuilder(createUriBuilder("https://api.payments.example/"));
            builder.addPath("in-app");
            builder.addPath("android");
            builder.addPath("translations");
            builder.addPath(translationVersion + ".zip");
            String url = builder.build().toString();
            Request request = new Request(url);
            executeAsync(request);
        }

        @Override
        protected void processResponse(Response response) throws IOException {
            Logger.info("resp received, status=" + response.status);

            // On failure nothing is written, so a later loadTranslations tries the download again.
            if (response.stream != null && response.error == null) {
                // write to file
                FileOutputStream fos = new FileOutputStream(getTranslationFile(context, translationVersion), false);
                try {
                    copyStream(response.stream, fos);
                } catch (IOException e) {
                    // a partial zip would later be taken for the downloaded one
                    fos.close();
                    getTranslationFile(context, translationVersion).delete();
                    throw e;
                }
                fos.close();
                Logger.log.debug("File saved");
                // Calling updateTranslations again now finds the saved file and switches to it.
                ResourceManager.updateTranslations(context, translationVersion);
            } else {
                Logger.log.warn("Error when downloading translations");
            }

        }
    }

	/**
	 * Converts density-independent pixels to pixels using the current display metrics and
	 * truncates toward zero, so 10 dp at density 1.5 gives 15.
	 */
	public static int dpToPx(Context context, float dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

}
