/*
 * Implements com.flurry.android.b: its a() callback passes the package name to a.a, then logs an
 * app_launch event with the same package_name parameter.
 */
package com.mivorio.dev137436.app280497;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

final class LaunchCallback implements com.flurry.android.b
{
    @Override
    public final void a()
    {
        a.a("package_name", "com.mivorio.dev137436.app280497");
        Map<String, String> parameters = new HashMap<>();
        parameters.put("package_name", "com.mivorio.dev137436.app280497");
        a.a("app_launch", parameters);
    }
}
