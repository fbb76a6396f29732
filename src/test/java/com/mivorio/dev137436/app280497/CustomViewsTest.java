/*
 * Checks two custom views. The first test inflates the radio controls with the app theme and
 * watches TintableImageView's colour filter follow its pressed state. The second puts
 * ExtendedWebView inside a parent that takes part of a nested scroll, and replaces the WebView's
 * provider with reflection proxies so the Y coordinates handed to the page engine's onTouchEvent
 * can be recorded. Together they pin down what the parent consumes and what the page reads once
 * the view itself has moved.
 */
package com.mivorio.dev137436.app280497;

import android.app.Activity;
import android.graphics.PorterDuffColorFilter;
import android.os.SystemClock;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    @Test
    public void radioIndicatorsTakeTheirTintFromTheirState() {
        // A themed context is needed so the theme attributes the layout refers to resolve.
        View controls = LayoutInflater.from(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme))
                .inflate(R.layout.radio_controls, null);
        TintableImageView shuffle = (TintableImageView) controls.findViewById(R.id.indicator_shuffle);
        assertEquals(0xFFFFFFFF, ((PorterDuffColorFilter) shuffle.getColorFilter()).getColor());
        shuffle.setPressed(true);
        // The filter colour follows the pressed state on its own; nothing else is called to
        // refresh it.
        assertEquals(0xFFFF9800, ((PorterDuffColorFilter) shuffle.getColorFilter()).getColor());
    }

    @Test
    public void webViewDragReachesThePageAndTheScrollingParent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Integer> parentToldConsumed = new ArrayList<>();
        // A parent that moves the page up by at most 30px before the page scrolls.
        FrameLayout parent = new FrameLayout(activity) {
            // Pixels of upward drag the parent may still take; it is shared across the whole
            // gesture.
            int room = 30;

            @Override
            public boolean onStartNestedScroll(View child, View target, int axes) {
                return true;
            }

            @Override
            public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
                // Worked case: the first move drags 30 px up (300 to 270), so dy is 30, consumed
                // is 30, room drops to 0 and the child's top becomes -30; later moves consume 0,
                // and a downward drag (negative dy) also consumes 0.
                consumed[1] = Math.max(0, Math.min(dy, room));
                room -= consumed[1];
                target.offsetTopAndBottom(-consumed[1]);
            }

            @Override
            public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
                // Records what the child reports it scrolled itself after the pre-scroll.
                parentToldConsumed.add(dyConsumed);
            }
        };
        ExtendedWebView web = new ExtendedWebView(activity);
        parent.addView(web);
        activity.setContentView(parent);
        // The page engine reads each event it is handed while it obtains events of its own.
        final List<Float> pageY = new ArrayList<>();
        // WebView forwards touch handling through mProvider's view delegate; wrapping both lets
        // the test step in without changing ExtendedWebView.
        final Object provider = ReflectionHelpers.getField(web, "mProvider");
        final Object delegate = ReflectionHelpers.callInstanceMethod(provider, "getViewDelegate");
        final Object engine = Proxy.newProxyInstance(WebView.class.getClassLoader(), delegate.getClass().getInterfaces(),
                (p, m, a) -> {
                    if (!m.getName().equals("onTouchEvent")) return m.invoke(delegate, a);
                    // Obtaining and recycling an event of its own before reading the handed one
                    // means the Y recorded must still be intact while the event pool is in use.
                    MotionEvent own = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, -1, 0);
                    pageY.add(((MotionEvent) a[0]).getY());
                    own.recycle();
                    return true;
                });
        // Every provider call goes to the real provider except getViewDelegate, which now returns
        // the recording proxy.
        ReflectionHelpers.setField(web, "mProvider", Proxy.newProxyInstance(WebView.class.getClassLoader(),
                provider.getClass().getInterfaces(),
                (p, m, a) -> m.getName().equals("getViewDelegate") ? engine : m.invoke(provider, a)));

        long t = SystemClock.uptimeMillis();
        web.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 300, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 0, 270, 0));
        // The parent took the whole 30 px of the first move, so the view now sits 30 px above its
        // start.
        assertEquals(-30, web.getTop());
        // Drops what the page read during the setup moves, so only the three events below are
        // checked.
        pageY.clear();
        // In the moved page's own coordinates the finger holds still, then drags down 30px with
        // the page at its top; the page reads it in the coordinates the gesture began in.
        web.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 0, 300, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 0, 330, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 330, 0));
        // Each Y is shifted back by the 30 px the view moved: 300 becomes 270, and 330 becomes 300
        // for both the last move and the up.
        assertEquals(Arrays.asList(270f, 300f, 300f), pageY);
        // The parent hears back exactly once, with 0 px consumed by the child.
        assertEquals(Arrays.asList(0), parentToldConsumed);
    }
}
