/*
 * Holds which store the build targets and turns Play-store sublinks such as details?id=... or
 * developer?id=... into links for that store. init must run before the other methods, since until
 * then store stays "google" and the alternate URL stays empty. These values are static and shared
 * by every screen. openLink tries a link and then a fallback, while isStoreLink and openStoreLink
 * let page handlers hand a Play web link to an installed store app.
 */
package com.mivorio.dev137436.app280497;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

/**
 * Store links: the store the app is built for (R.string.app_store: google, amazon or alternate),
 * opening a store link with a web fallback, and recognising store links inside pages.
 */
public final class StoreLinkUtils {
    private static final String PLAY_WEB = "play.google.com/store/";
    /**
     * Default until init reads R.string.app_store; isAmazon and isAlternateStore compare against
     * it exactly, so any other value counts as Google.
     */
    private static String store = "google";
    private static String alternateStoreUrl = "";

    private StoreLinkUtils() {
    }

    /** Reads the store settings; the screens call it when they are created. */
    static void init(Context context) {
        store = context.getString(R.string.app_store);
        alternateStoreUrl = context.getString(R.string.alternate_store_url);
    }

    public static boolean isAmazon() {
        return "amazon".equals(store);
    }

    public static boolean isAlternateStore() {
        return "alternate".equals(store);
    }

    /** The id parameter of a sublink such as details?id=com.example, or "". */
    private static String getId(String sublink) {
        // Prefixing a scheme lets Uri parse the query: details?id=com.example gives com.example,
        // and a sublink with no id parameter gives "".
        Uri uri = Uri.parse("market://" + sublink);
        String id = uri.getQueryParameter("id");
        return id == null ? "" : id;
    }

    /**
     * Amazon's link part for a sublink: android?p=&lt;package&gt; for details?id=, the search
     * android?s=&lt;developer&gt; for developer?id=, or "".
     */
    public static String getAmazonAppId(String sublink) {
        String id = getId(sublink);
        if (id.length() == 0) {
            return "";
        }
        if (sublink.startsWith("details?")) {
            return "android?p=" + id;
        }
        // Only the developer id is URI-encoded, so developer?id=My Dev gives android?s=My%20Dev. A
        // sublink of any other kind gives "".
        return sublink.startsWith("developer?") ? "android?s=" + Uri.encode(id) : "";
    }

    /** The alternate store's page for the sublink, or "" when the build names no alternate store. */
    public static String getAlternateStoreUrl(Context context, String sublink) {
        String id = getId(sublink);
        if (alternateStoreUrl.length() == 0 || id.length() == 0) {
            return "";
        }
        // The id is appended with no separator, so the configured URL must end where the id
        // belongs, for example in "?id=".
        return alternateStoreUrl + id;
    }

    /** Views link, or fallback when nothing views link; a toast when neither can be opened. */
    public static void openLink(Context context, String link, String fallback) {
        try {
            BrowserLauncher.openUrl(context, link);
        } catch (ActivityNotFoundException e) {
            try {
                BrowserLauncher.openUrl(context, fallback);
            } catch (ActivityNotFoundException fallbackError) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /** A web link to a page of the Play store. */
    public static boolean isStoreLink(String url) {
        return url.startsWith("http://" + PLAY_WEB) || url.startsWith("https://" + PLAY_WEB);
    }

    /** Opens a store web link as a market:// link; false when nothing could be opened. */
    public static boolean openStoreLink(Context context, String url) {
        String sublink = url.substring(url.indexOf(PLAY_WEB) + PLAY_WEB.length());
        if (sublink.startsWith("apps/")) {
            sublink = sublink.substring("apps/".length());
        }
        try {
            BrowserLauncher.openUrl(context, "market://" + sublink);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
