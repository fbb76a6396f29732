/*
 * Maps a screen to its place in the activity_000_classes string array, and reads a section's title
 * and a screen's theme from resources and the package manager. Each lookup falls back to an
 * app-wide value when the specific one is missing: index -1, the app name or the application
 * theme.
 */
package com.mivorio.dev137436.app280497;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The section a screen belongs to (its index in activity_000_classes), a section's title and the
 * screen's theme.
 */
public final class AppColors {
    private AppColors() {
    }

    /** The index of the context's own class in activity_000_classes, or -1 when it is not a section. */
    public static int getSectionIndex(Context context) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < classes.length; i++) {
            // Entries are class names relative to the package, so an entry X matches only a
            // context whose class is exactly <package>.X; a subclass or a class in another package
            // does not match.
            if ((context.getPackageName() + "." + classes[i]).equals(context.getClass().getName())) {
                return i;
            }
        }
        return -1;
    }

    /** The title of the section at index (its <Class>_activity_title string), or the app's name. */
    public static String getName(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            // The title resource is looked up by name at run time; getIdentifier returns 0 when no
            // such string exists, which falls through to the app name.
            int resId = context.getResources().getIdentifier(classes[index] + "_activity_title", "string",
                    context.getPackageName());
            if (resId != 0) {
                return context.getString(resId);
            }
        }
        return context.getString(R.string.app_name);
    }

    /** The theme of the screen, or of the app when the context is not a screen. */
    public static int getThemeId(Context context) {
        if (context instanceof Activity) {
            try {
                // An activity declared without a theme of its own reports 0 here, so the
                // application theme is used instead.
                int theme = context.getPackageManager()
                        .getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
                if (theme != 0) {
                    return theme;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Falls back to the app's theme.
            }
        }
        return context.getApplicationInfo().theme;
    }
}
