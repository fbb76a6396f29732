/*
 * A WebView that acts as a nested-scrolling child. Every NestedScrollingChild call is delegated to
 * a NestedScrollingChildHelper with touch type. onTouchEvent turns vertical finger motion into
 * pre-scroll and scroll dispatches to the parent. It then passes a copy of the event, shifted by
 * how far the parent moved this view, to the WebView. lastTouchY and nestedOffsetY carry state
 * through one gesture and are reset on ACTION_DOWN.
 */
package com.mivorio.dev137436.app280497;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
    public final static String TAG = NestedScrollWebView.class.getSimpleName();
	private NestedScrollingChildHelper nestedHelper;
    private int lastTouchY;
    private int nestedOffsetY;
    /**
     * Output arrays the helper fills on each dispatch and that are reused across events; only
     * index 1, the y value, is read.
     */
    private final int[] windowOffset = new int[2];
    private final int[] consumed = new int[2];

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHelper();
    }

    public NestedScrollWebView(Context context) {
        super(context);
        initHelper();
    }
    
    private void initHelper() {
		nestedHelper = new NestedScrollingChildHelper(this);
		// Enabled only after the helper exists, because this override forwards to it.
		setNestedScrollingEnabled(true);
	}


    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return nestedHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }


    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return nestedHelper.dispatchNestedPreFling(velocityX, velocityY);
    }


    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return nestedHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return nestedHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return nestedHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return nestedHelper.isNestedScrollingEnabled();
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        nestedHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return nestedHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
    }

    @Override
    public void stopNestedScroll() {
        nestedHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        boolean returnValue = false;

        // This copy receives the parent-offset corrections, so those shifts are applied to the
        // event that reaches the WebView.
        MotionEvent e = MotionEvent.obtain(ev);

        final int action = ev.getActionMasked();

        if (action == MotionEvent.ACTION_DOWN) {
            // Each new gesture starts with no accumulated parent shift.
            nestedOffsetY = 0;
        }

        int eventY = (int) ev.getY();
        // Adds the shift from earlier moves, so the WebView sees coordinates as if the view had
        // not been moved by the parent.
        e.offsetLocation(0, nestedOffsetY);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = eventY;

                // start NestedScroll
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);

                returnValue = super.onTouchEvent(e);
                break;

            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up. For example, lastTouchY 500 and eventY 480
                // give deltaY 20.
                int deltaY = lastTouchY - eventY;

                // NestedPreScroll
                if (dispatchNestedPreScroll(0, deltaY, consumed, windowOffset)) {
                    // Only what the parent left unconsumed is scrolled here.
                    deltaY -= consumed[1];
                    e.offsetLocation(0, windowOffset[1]);
                    nestedOffsetY += windowOffset[1];
                }

                // scroll
                int oldY = getScrollY();
                // Subtracting the view's own window shift makes the next delta measure finger
                // motion, not view motion.
                lastTouchY = eventY - windowOffset[1];
                // Clamped only at the top. For example, oldY 10 and deltaY -30 give newScrollY 0,
                // dyConsumed -10 and dyUnconsumed -20, which is offered to the parent.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;

                // NestedScroll
                if (dispatchNestedScroll(0, dyConsumed,
                        0, dyUnconsumed, windowOffset)) {
                    lastTouchY -= windowOffset[1];
                    e.offsetLocation(0, windowOffset[1]);
                    nestedOffsetY += windowOffset[1];
                }

                returnValue = super.onTouchEvent(e);
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
            // A second finger going down or up also ends the nested scroll.
            case MotionEvent.ACTION_POINTER_UP:
                // stop NestedScroll
                stopNestedScroll();

                returnValue = super.onTouchEvent(e);
                break;
        }

        // Only the copy is recycled; the caller's event is never modified.
        e.recycle();
        return returnValue;

    }

}
