/*
 * Runs the whole app inside Robolectric the way a device would. launch binds the usage service
 * into the host, starts the activity the manifest names as launcher, and runs the main looper for
 * about a second so posted and background work lands. The test method then walks the visible view
 * tree to print its texts and renders the window to a PNG. launch, settle and visibleTexts are
 * static and shared by the other tests. Those tests call launch first and settle after each action
 * that posts work.
 */
package com.pelvevik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pixplicity.dinolib.app.DataUsageService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;


/**
 * The start command (README), not a test: does the host's part only. Robolectric, the app's host
 * here, has created the Application named in the manifest; this starts the manifest's launcher
 * activity, lets the main looper settle, prints the visible texts of the screen and writes it to
 * target/screen.png.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // launch has already settled, so this screen is the one after loaders and tasks have
        // delivered.
        Activity activity = launch();
        View screen = activity.getWindow().getDecorView();
        // Texts print in depth-first view order, each parent before its children.
        for (String text : visibleTexts(screen, new ArrayList<String>())) {
            System.out.println(text);
        }
        // The decor view was laid out by setup, so its size is the window's. Bitmap.createBitmap
        // throws if either dimension is zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so a target directory must exist there or
        // the stream fails to open.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Starts the launcher activity, and settles. The host binds the app's usage service (which
     * Robolectric does not create by itself); the billing stand-ins are in it from the start (TestDinoApp).
     */
    public static Activity launch() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent usageService = new Intent(app, DataUsageService.class);
        // Registers the binder of a freshly created DataUsageService for this intent. A later
        // bindService with the same intent then connects to it at once.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(usageService, usageService.getComponent(),
                Robolectric.buildService(DataUsageService.class, usageService).create().get().onBind(usageService));
        // The component comes from the manifest's launcher entry, so launch follows whatever
        // activity that entry names.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity;
        try {
            // setup runs create, start, resume and makes the window visible, which views need
            // before they are measured and shown.
            activity = Robolectric.buildActivity(
                    Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
                    .setup().get();
        } catch (ClassNotFoundException e) {
            // A launcher class missing from the classpath is reported as an unchecked error, so
            // callers need not declare it.
            throw new IllegalStateException(e);
        }
        settle();
        return activity;
    }

    /**
     * Runs the main looper until the background work it waits for (loaders, tasks) has come back.
     */
    public static void settle() throws InterruptedException {
        // Twenty rounds of draining the looper and sleeping 50 ms give background threads about
        // one second to post results. Work that takes longer is not waited for.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    public static List<String> visibleTexts(View view, List<String> texts) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped as a whole.
        if (!view.isShown()) {
            return texts;
        }
        // Empty text views are left out, so placeholders add no blank entries.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            // Children are visited in index order, which keeps each list row's texts adjacent, for
            // example a name followed by its size.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        // The caller's list is filled and returned, so a fresh list can be passed and the result
        // used directly.
        return texts;
    }
}
