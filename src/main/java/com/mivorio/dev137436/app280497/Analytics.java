/*
 * Static helpers that send page_view and banner_ad events tagged with package_name, and end the
 * session, doing nothing unless a.a() returns true.
 */
package com.mivorio.dev137436.app280497;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

public final class Analytics
{
    public static void logPageView(String page)
    {
        if (a.a())
        {
            Map<String,String> parameters = new HashMap<>();
            parameters.put("package_name", "com.mivorio.dev137436.app280497");
            // A null or empty page still logs the event, only without an activity_type entry.
            if (page != null && !page.equals(""))
            {
                parameters.put("activity_type", page);
            }

            a.a("page_view", parameters);
        }
    }

    public static boolean isEnabled()
    {
        return a.a();
    }

    public static void endSession()
    {
        if (a.a())
        {
            a.b();
        }
    }

    public static void logBannerAd()
    {
        if (a.a())
        {
            Map<String, String> parameters = new HashMap<>();
            parameters.put("package_name", "com.mivorio.dev137436.app280497");
            a.a("banner_ad", parameters);
        }
    }
}
