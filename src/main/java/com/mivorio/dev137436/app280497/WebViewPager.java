/*
 * A ViewPager that lets an ExtendedWebView child decide whether a horizontal drag scrolls the web
 * content or turns the page.
 */
package com.mivorio.dev137436.app280497;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class WebViewPager extends ViewPager {

    public WebViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected final boolean canScroll(final View v, final boolean checkV, final int dx, final int x, final int y) {
        if (v instanceof ExtendedWebView) {
            // dx is the finger movement, which is opposite to the content scroll direction, so it
            // is negated before asking the web view.
            return ((ExtendedWebView) v).canScrollSideways(-dx);
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
