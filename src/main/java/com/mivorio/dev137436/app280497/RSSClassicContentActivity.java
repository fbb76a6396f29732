/*
 * Concrete detail screen that pages through a feed's items, one RSSContentFragment for each cursor
 * row. The base class loads the cursor and gives it to ClassicPagerAdapter, whose createFragment
 * builds each page from the row's title, link, best content text and a relative publish date. It
 * also passes on openLinkInApp from the launching intent. getOptionsMenuResId picks a menu with or
 * without refresh, using the same cursor and the pager's current page.
 */
package com.mivorio.dev137436.app280497;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

public class RSSClassicContentActivity extends RSSContentActivity {

    public final class ClassicPagerAdapter extends CursorPagerAdapter {
        public ClassicPagerAdapter(Context context, FragmentManager fm) {
            super(context, fm);
        }

        /**
         * The cursor must be positioned on the page's row. The content comes from getContentText,
         * which tries content, then description, then summary.
         */
        public final Fragment createFragment(Cursor cursor) {
            String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            String content = RSSContentActivity.getContentText(cursor);
            String dateString = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
            // A missing or unparseable publish date becomes an empty string. Otherwise it is shown
            // relative to the moment the fragment is built.
            if (dateString == null || dateString.equals("")) {
                dateString = "";
            } else {
                Date date = DateUtils2.parse(dateString);
                if (date == null) {
                    dateString = "";
                } else {
                    dateString = DateUtils2.formatRelativeDate(date, new Date());
                }
            }
            return RSSContentFragment.newInstance(title, link, content, dateString, RSSClassicContentActivity.this.openLinkInApp);
        }
    }

    protected final CursorPagerAdapter createPagerAdapter() {
        return new ClassicPagerAdapter(this, getSupportFragmentManager());
    }

    protected final ViewPager createViewPager() {
        // The view with the pager id must be a WebViewPager, or the cast throws
        // ClassCastException.
        return (WebViewPager) findViewById(R.id.pager);
    }

    /**
     * The refresh menu is used only when links open in-app and the current item has a non-empty
     * link. A null cursor or pager, or a page the cursor has no row for, leaves link "" and picks
     * the no-refresh menu.
     */
    protected final int getOptionsMenuResId() {
        String link = "";
        Cursor cursor = this.pagerAdapter.getCursor();
        if (cursor != null && this.viewPager != null && cursor.moveToPosition(this.viewPager.getCurrentItem())) {
            link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
        }
        if (this.openLinkInApp && link != null && !link.equals("")) {
            return R.menu.rss_content_options_menu;
        }
        return R.menu.rss_content_options_menu_no_refresh;
    }

    protected String getActivityTypeForAnalytics() {
        return "RSS Content";
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return true;
    }

    protected boolean isParentReachable() {
        return true;
    }

    /**
     * rss_details_main must hold the pager id used by createViewPager. The base onCreate also
     * looks up contentAdLayout in it.
     */
    protected void setContentView() {
        setContentView(R.layout.rss_details_main);
    }
}
