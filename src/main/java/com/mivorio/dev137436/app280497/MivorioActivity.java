/*
 * Abstract base that every screen extends: onCreate applies an optional theme from the launching
 * intent, lets the subclass lay out its content and then installs the toolbar, while subclasses
 * tune behaviour by overriding the protected hooks. The options menu gets one entry per listed
 * section except the current screen, and a picked entry's id is mapped back to a class name that
 * openSection loads by reflection. Toolbar colours reach subclasses through onToolbarSwatchReady
 * and onToolbarColorsReady, which default to doing nothing. The session ends only when the task's
 * last screen is finishing.
 */
package com.mivorio.dev137436.app280497;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of every screen: lays out the screen's content with its toolbar as action bar, lists every
 * section of activity_000_classes in the options menu, takes a detail screen Up to its parent, and
 * reports page views and the session's end to Analytics.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /** Menu item ids of the sections start here; the section's index is added. */
    static final int SECTION_MENU_ID = 0x5EC00;

    /**
     * Tells whether a feature of the app's build (R.array.app_features) is on.
     */
    public static class FeatureChecker {
        public boolean isFeatureEnabled(Context context, String feature) {
            // Exact, case-sensitive match against the array, which is read from resources again on
            // every call.
            return Arrays.asList(context.getResources().getStringArray(R.array.app_features)).contains(feature);
        }
    }

    /** Lays out the screen's content; called by onCreate before the toolbar is set up. */
    protected abstract void setContentView();

    public String[] getParentClassNamesArray() {
        // Section class names, relative to the package; each name's index is the offset added to
        // SECTION_MENU_ID.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isParentReachable() {
        // Sections are listed in the menu only when the build's feature list contains "material".
        return new FeatureChecker().isFeatureEnabled(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** The toolbar's swatch: -1 for either colour means none was found and the theme's is used. */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    protected void onToolbarColorsReady(int backColor, int textColor) {
    }

    /** Toolbar colours are taken from an image only where the build asks for it. */
    protected boolean isAutomaticBackgroundColorEnabled(Context context) {
        return new FeatureChecker().isFeatureEnabled(context, "automatic_background_color");
    }

    protected boolean usingToolbarColorsFromTheme() {
        return true;
    }

    /** Hands the toolbar theme's background and title colours to onToolbarColorsReady. */
    protected void onToolbarColorsFromTheme() {
        TypedArray a = obtainStyledAttributes(new int[] {R.attr.colorPrimary});
        // -1 when the theme has no colorPrimary, the same value that means no colour was found.
        int backColor = a.getColor(0, -1);
        a.recycle();
        // Must run after the theme is applied, since both colours are read from the current theme.
        onToolbarColorsReady(backColor, getToolbarTitleColor());
    }

    /** The title colour of the toolbar theme (R.attr.toolbar_theme), or of the screen's theme. */
    private int getToolbarTitleColor() {
        // A result of 0 means no toolbar theme resolved, so the title colour is read from the
        // screen's own context instead.
        int themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        return ThemeAttrs.getTitleTextColor(themeId != 0 ? ThemeAttrs.wrap(this, themeId) : this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The intent may carry a theme id; 0, or no intent at all, keeps the manifest theme.
        int themeId = getIntent() != null ? getIntent().getIntExtra("ThemeResourceId", 0) : 0;
        if (themeId != 0) {
            // setTheme has to come before super.onCreate and before any view is inflated, or the
            // views would use the old theme.
            setTheme(themeId);
        }
        super.onCreate(savedInstanceState);
        StoreLinkUtils.init(this);
        if (!com.flurry.android.a.a()) {
            com.flurry.android.a.a(getApplicationContext(), new LaunchCallback());
        }
        // The subclass lays out its content first; without it findViewById below could not find
        // the toolbar.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(true);
                // Only detail screens show the Up arrow; onOptionsItemSelected finishes them when
                // it is tapped.
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // By default usingToolbarColorsFromTheme is true, so the swatch hook always gets -1, -1; a
        // subclass that returns false with automatic colours on gets no call here.
        if (!isAutomaticBackgroundColorEnabled(this) || usingToolbarColorsFromTheme()) {
            onToolbarSwatchReady(-1, -1);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Logged on every start, so returning to a screen counts as a new page view.
        Analytics.logPageView(getActivityTypeForAnalytics());
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdLoader.onActivityStop(this);
        // A screen that is only being hidden, or that has others beneath it in the task, leaves
        // the session open.
        if (isFinishing() && isTaskRoot()) {
            Analytics.endSession();
        }
    }

    public void setToolbarTitle(int resId) {
        setToolbarTitle(getString(resId));
    }

    public void setToolbarTitle(String title) {
        // The activity title is set as well, so getActivityTitleForAnalytics sees the new text.
        setTitle(title);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Called from here, and from the three-argument overload after a screen inflates its own
        // menu.
        return addSections(menu);
    }

    /** Adds the other sections; called directly so a screen's override of onCreateOptionsMenu(Menu) is not re-entered. */
    private boolean addSections(Menu menu) {
        // Detail screens, and builds without the feature, get no section entries.
        if (isParentReachable() && !isDetailActivity()) {
            String[] classes = getParentClassNamesArray();
            for (int i = 0; i < classes.length; i++) {
                // Example: with classes {"A", "B"} and this screen being <package>.A, only B is
                // added, with id SECTION_MENU_ID + 1; index i is kept even when an entry is
                // skipped so the id still maps back to it.
                if (!(getPackageName() + "." + classes[i]).equals(getClass().getName())) {
                    // CATEGORY_SECONDARY places the sections after the screen's own primary items;
                    // each label comes from AppColors.getName with the section's index.
                    menu.add(Menu.NONE, SECTION_MENU_ID + i, Menu.CATEGORY_SECONDARY, AppColors.getName(this, i));
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /** The screen's own menu is already inflated; tintIcons gives its icons the toolbar's title colour. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        // mutate() gives each icon its own state, so tinting here does not change the same
        // drawable used elsewhere.
        if (tintIcons) {
            int color = getToolbarTitleColor();
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        return addSections(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // On a non-detail screen the home item falls through to the section check and then to the
        // superclass.
        if (id == android.R.id.home && isDetailActivity()) {
            finish();
            return true;
        }
        String[] classes = getParentClassNamesArray();
        // Example: with three sections, ids SECTION_MENU_ID to SECTION_MENU_ID + 2 open classes[0]
        // to classes[2]; any other id goes to the superclass.
        if (id >= SECTION_MENU_ID && id < SECTION_MENU_ID + classes.length) {
            openSection(this, classes[id - SECTION_MENU_ID]);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens a section named relative to the package: an Activity is started, any other class is
     * made and its runIntent(Context) is called.
     */
    static void openSection(Activity activity, String className) {
        try {
            // The name is prefixed with the package, matching how addSections compares names.
            Class<?> cls = Class.forName(activity.getPackageName() + "." + className);
            if (Activity.class.isAssignableFrom(cls)) {
                ActivityLauncher.start(activity, new Intent(activity, cls));
            } else {
                // A non-Activity class needs a public no-argument constructor and a public
                // runIntent(Context) method.
                cls.getMethod("runIntent", Context.class).invoke(cls.newInstance(), activity);
            }
        } catch (ReflectiveOperationException e) {
            // Any reflective failure, such as an unknown name or a missing method, is rethrown
            // unchecked and is not recovered from here.
            throw new IllegalStateException(e);
        }
    }
}
