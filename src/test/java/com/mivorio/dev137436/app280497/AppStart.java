/*
 * Runs the app's start path under Robolectric, with native graphics on a 411 by 731 dp screen, and
 * reports what a user would see. It starts the local server and a Host, then opens either the
 * launcher activity or a named section and lets pending work settle. It then lays the window out,
 * prints visible texts, web-page URLs and menu titles, and writes the drawn window to a PNG. A
 * section that is not an Activity is instead run once through its runIntent method, and the
 * activity it starts is printed.
 */
package com.mivorio.dev137436.app280497;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import localserver.LocalServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app here (README): the local stand-in server, then the launcher screen from the
 * manifest or the section named by -Dsection=..., with the host's part done by Host. Prints the
 * screen's visible text and menu, and saves a PNG of it in target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class AppStart {
    @Test
    public void start() throws Exception {
        LocalServer server = new LocalServer(new File("stubs/server/www"), LocalServer.DEFAULT_PORT).start();
        Host host = new Host();
        try {
            // Empty means launch as a user would, through the manifest's launcher entry.
            String section = System.getProperty("section", "");
            Intent intent;
            if (section.isEmpty()) {
                intent = RuntimeEnvironment.getApplication().getPackageManager()
                        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            } else {
                // Names are resolved in this package, so -Dsection=YouTubeActivity loads
                // com.mivorio.dev137436.app280497.YouTubeActivity.
                Class<?> cls = Class.forName(AppStart.class.getPackage().getName() + "." + section);
                if (!Activity.class.isAssignableFrom(cls)) {
                    // Screens normally call init, but no screen is created on this path, so the
                    // store settings are read here first.
                    StoreLinkUtils.init(RuntimeEnvironment.getApplication());
                    // The class needs a public no-argument constructor and a public
                    // runIntent(Context) method.
                    cls.getMethod("runIntent", android.content.Context.class)
                            .invoke(cls.newInstance(), RuntimeEnvironment.getApplication());
                    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                    System.out.println(section + " started: " + started + " " + started.getData());
                    return;
                }
                intent = new Intent(RuntimeEnvironment.getApplication(), cls);
            }
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            host.settle();
            View root = activity.getWindow().getDecorView();
            // Three passes, so work started by one draw can finish and be laid out in the next.
            for (int i = 0; i < 3; i++) {
                // Lays the screen out and lets images that wait for a draw (Glide) load.
                root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
                root.layout(0, 0, root.getWidth(), root.getHeight());
                root.getViewTreeObserver().dispatchOnPreDraw();
                host.settle();
            }
            System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
            printText(root);
            // Null when the activity made no options menu; then no menu lines are printed.
            Menu menu = shadowOf(activity).getOptionsMenu();
            if (menu != null) {
                for (int i = 0; i < menu.size(); i++) {
                    System.out.println("[menu] " + menu.getItem(i).getTitle());
                }
            }
            savePng(root, new File("target/start-" + activity.getClass().getSimpleName() + ".png"));
        } finally {
            // Both are stopped even when the start throws, so the port is free for the next run.
            host.shutDown();
            server.stop();
        }
    }

    private static void printText(View view) {
        // A hidden view's whole subtree is skipped, since its children cannot be shown either.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof android.webkit.WebView) {
            System.out.println("[page] " + shadowOf((android.webkit.WebView) view).getLastLoadedUrl());
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printText(group.getChildAt(i));
            }
        }
    }

    private static void savePng(View view, File file) throws IOException {
        // Sized to the laid-out root; view.draw renders the whole window into it.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }
}
