/*
 * Fragment for one feed item. Its title, link, content, date and open-in-app flag travel in the
 * arguments bundle that newInstance builds. onCreateView reads them back and picks one of two
 * modes: load the link itself, or render the stored content. Only link mode turns on the options
 * menu, so the refresh item reaches onOptionsItemSelected only when the page was loaded by URL.
 */
package com.mivorio.dev137436.app280497;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * One page of the detail pager: title, relative date and the item's content in a web view, or
 * the item's page itself when links open in the app (then the menu's refresh reloads it).
 */
public class RSSContentFragment extends Fragment {
    private ExtendedWebView webView;

    /**
     * The values go into the arguments rather than fields, because the framework restores
     * arguments when it recreates the fragment through its no-argument constructor.
     */
    public static RSSContentFragment newInstance(String title, String link, String content, String date, boolean openLinkInApp) {
        RSSContentFragment fragment = new RSSContentFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("link", link);
        args.putString("content", content);
        args.putString("date", date);
        args.putBoolean("openLinkInApp", openLinkInApp);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.rss_content_fragment, container, false);
        ((TextView) view.findViewById(R.id.title)).setText(args.getString("title"));
        ((TextView) view.findViewById(R.id.date)).setText(args.getString("date"));
        String link = args.getString("link");
        webView = (ExtendedWebView) view.findViewById(R.id.webview);
        // Links followed in the page stay in this web view.
        webView.setWebViewClient(new WebViewClient());
        // Both conditions are needed: with openLinkInApp true but a null or empty link, the page
        // falls back to the stored content.
        if (args.getBoolean("openLinkInApp") && link != null && !link.equals("")) {
            setHasOptionsMenu(true);
            webView.loadUrl(link);
        } else {
            // The link is the base URL, so relative links and images in the content resolve
            // against the item's page; a null link leaves them unresolved.
            webView.loadDataWithBaseURL(link, args.getString("content"), "text/html", "utf-8", null);
        }
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            // webView is set in onCreateView, which runs before any menu item can be chosen.
            webView.reload();
            return true;
        }
        // Any other menu item is handled by the default behaviour.
        return super.onOptionsItemSelected(item);
    }
}
