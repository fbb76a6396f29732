/*
 * Robolectric tests that start the app from its own launch intent and then check the launcher
 * screen, its section menu, the store links and the Glide setup. startLauncher checks that the
 * launch intent names the first entry of R.array.activity_000_classes, then fully sets that
 * activity up. Each call to the shadow application's queue returns one started intent. addBrowser
 * is shared with YouTubeActivityTest. After it runs, every activity start must resolve, and only
 * web pages can open.
 */
package com.mivorio.dev137436.app280497;

import android.app.Activity;
import android.content.Intent;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;
import com.flurry.android.a;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import adnetwork.BannerView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, navigation, store links, the banner and analytics. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    private Activity startLauncher() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Entries are class names relative to the package, so a first entry of "Main" must match a
        // launch component of "<package>.Main".
        String first = app.getResources().getStringArray(R.array.activity_000_classes)[0];
        assertEquals(app.getPackageName() + "." + first, launch.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible, so the toolbar,
        // banner and menu exist once it returns.
        return Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
    }

    @Test
    public void launcherShowsToolbarBannerAndReportsToAnalytics() throws Exception {
        Activity activity = startLauncher();
        assertNotNull(((AppCompatActivity) activity).getSupportActionBar());
        LinearLayout adLayout = (LinearLayout) activity.findViewById(R.id.contentAdLayout);
        assertTrue(adLayout.getChildAt(0) instanceof BannerView);

        List<String> names = new ArrayList<>();
        String pageType = null;
        // Every logged event must carry the package name. If several page_view events were logged,
        // the last one's activity_type is the one compared below.
        for (Map.Entry<String, Map<String, String>> event : a.events()) {
            names.add(event.getKey());
            assertEquals(app.getPackageName(), event.getValue().get("package_name"));
            if (event.getKey().equals("page_view")) {
                pageType = event.getValue().get("activity_type");
            }
        }
        assertTrue(names.toString(), names.contains("app_launch") && names.contains("banner_ad"));
        // If no page_view was logged, pageType stays null.
        assertEquals(((MivorioActivity) activity).getActivityTypeForAnalytics(), pageType);
    }

    @Test
    public void menuReachesEverySection() throws Exception {
        Activity activity = startLauncher();
        Menu menu = shadowOf(activity).getOptionsMenu();
        String[] sections = app.getResources().getStringArray(R.array.activity_000_classes);
        // Index 0 is the launcher and has no item, which is checked after the loop; with three
        // sections the items are SECTION_MENU_ID + 1 and + 2.
        for (int i = 1; i < sections.length; i++) {
            MenuItem item = menu.findItem(MivorioActivity.SECTION_MENU_ID + i);
            assertEquals(AppColors.getName(activity, i), item.getTitle().toString());
            activity.onOptionsItemSelected(item);
            // getNextStartedActivity removes what it returns, so each pass sees only the start
            // made by its own selection.
            Intent started = shadowOf(app).getNextStartedActivity();
            Class<?> cls = Class.forName(app.getPackageName() + "." + sections[i]);
            if (Activity.class.isAssignableFrom(cls)) {
                assertEquals(cls.getName(), started.getComponent().getClassName());
            } else {
                // A store link section views market:// + its sublink.
                assertEquals(Intent.ACTION_VIEW, started.getAction());
                assertTrue(started.getDataString(), started.getDataString().startsWith("market://"));
            }
        }
        assertNull(menu.findItem(MivorioActivity.SECTION_MENU_ID));
    }

    /** From here on only a browser views links (http, https): nothing takes a store's link. */
    static void addBrowser() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("browser", "browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    @Test
    public void storeLinkFallsBackToWebPageWithoutStore() {
        addBrowser();
        // init takes the store setting from the context it is given, here the real resources.
        StoreLinkUtils.init(app);

        new Market26303().runIntent(app);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("http://play.google.com/store/apps/" + app.getString(R.string.Market26303_sublink),
                started.getDataString());
    }

    @Test
    public void amazonBuildOpensAppPageAndDeveloperSearch() {
        final Resources res = app.getResources();
        // Only R.string.app_store answers "amazon"; every other string comes from the real
        // resources.
        StoreLinkUtils.init(new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return id == R.string.app_store ? "amazon" : res.getString(id);
                    }
                };
            }
        });
        new Market26303().runIntent(app);
        assertEquals("amzn://apps/android?p=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
        addBrowser();
        new Market64361().runIntent(app);
        // Re-initialising only after runIntent keeps the amazon setting in force for the search
        // link.
        StoreLinkUtils.init(app);
        assertEquals("http://www.amazon.com/gp/mas/dl/android?s=Mivorio", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void glideModuleIsRegisteredAndAsksForArgb8888() throws Exception {
        List<GlideModule> modules = new ManifestParser(app).parse();
        assertEquals(1, modules.size());
        GlideBuilder builder = new GlideBuilder(app);
        modules.get(0).applyOptions(app, builder);
        // GlideBuilder offers no getter for the format, so the private field is read by
        // reflection.
        Field format = GlideBuilder.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(builder));
    }
}
