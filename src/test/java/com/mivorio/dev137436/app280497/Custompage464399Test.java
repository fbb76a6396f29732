/*
 * Tests the Custompage464399 WebView screen: the asset page it loads, how its WebViewClient turns
 * links into activities for other apps, the refresh menu item and back key, and the geolocation
 * prompt that goes through a runtime permission request. Every check reads the ShadowWebView or
 * the shadow application's queue of started activities, so nothing leaves the test process.
 */
package com.mivorio.dev137436.app280497;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Custompage464399Test {
    private Custompage464399 activity;
    private WebView webView;
    private ShadowWebView shadowWebView;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Custompage464399.class).setup().get();
        webView = (WebView) activity.findViewById(R.id.webView1);
        shadowWebView = shadowOf(webView);
    }

    @Test
    public void loadsItsPageFromAssets() throws Exception {
        // The URL alone doesn't prove the page is packaged; opening the asset throws if it is
        // missing.
        assertEquals("file:///android_asset/Custompage464399/index.html", shadowWebView.getLastLoadedUrl());
        activity.getAssets().open("Custompage464399/index.html").close();
    }

    /**
     * Asserts that the client takes over the URL, then returns the activity that started, or null
     * when none did.
     */
    private Intent route(String url) {
        WebViewClient client = shadowWebView.getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(webView, url));
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void routesLinksToTheRightApps() {
        assertEquals(Intent.ACTION_DIAL, route("tel:+15550100").getAction());
        Intent mail = route("mailto:hello@example.com");
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:hello@example.com", mail.getDataString());
        assertEquals("market://details?id=x", route("market://details?id=x").getDataString());
        // A store web link is rewritten to the market scheme with the same id.
        assertEquals("market://details?id=x", route("https://play.google.com/store/apps/details?id=x").getDataString());
        Intent browser = route("http://example.com/page");
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.com/page", browser.getDataString());
        // An asset page stays in the WebView.
        assertEquals(null, route("file:///android_asset/Custompage464399/page2.html"));
        assertEquals("file:///android_asset/Custompage464399/page2.html", shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void refreshReloadsAndBackWalksHistory() {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertEquals(1, shadowWebView.getReloadInvocations());

        shadowWebView.setCanGoBack(true);
        // With history available, back is consumed by going back in the WebView and the activity
        // does not finish.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    /**
     * Captures the answer given to a geolocation prompt; allowed stays null until invoke is
     * called, which is how a pending answer is told apart from a refusal.
     */
    private static final class Answer implements GeolocationPermissions.Callback {
        Boolean allowed;

        @Override
        public void invoke(String origin, boolean allow, boolean retain) {
            allowed = allow;
        }
    }

    @Test
    public void locationRequestGoesThroughThePermissionFlow() throws Exception {
        Answer disabled = new Answer();
        shadowWebView.getWebChromeClient().onGeolocationPermissionsShowPrompt("file://", disabled);
        // While geolocationEnabled is false, the prompt is refused at once.
        assertEquals(Boolean.FALSE, disabled.allowed);

        // The field is private, so reflection sets it to reach the permission path.
        Field enabled = Custompage464399.class.getDeclaredField("geolocationEnabled");
        enabled.setAccessible(true);
        enabled.set(activity, true);
        Answer pending = new Answer();
        shadowWebView.getWebChromeClient().onGeolocationPermissionsShowPrompt("file://", pending);
        // No answer yet: the callback is held until the permission result comes back.
        assertEquals(null, pending.allowed);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // A grant delivered with request code 1 must release the held callback with allow set.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(Boolean.TRUE, pending.allowed);
    }
}
