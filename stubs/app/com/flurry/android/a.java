package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the analytics agent (not served): keeps the session and the events logged into it
 * in memory. a(Context, b) starts the session and tells the listener; a() says whether a session
 * runs; a(name, value) sets a session parameter; a(event, parameters) logs an event; b() ends the
 * session.
 */
public final class a {
    private static boolean sessionActive;
    private static final Map<String, String> sessionParameters = new HashMap<>();
    private static final List<Map.Entry<String, Map<String, String>>> events = new ArrayList<>();

    private a() {
    }

    public static synchronized void a(Context context, b listener) {
        sessionActive = true;
        if (listener != null) {
            listener.a();
        }
    }

    public static synchronized boolean a() {
        return sessionActive;
    }

    public static synchronized void a(String name, String value) {
        sessionParameters.put(name, value);
    }

    public static synchronized void a(String event, Map<String, String> parameters) {
        events.add(new java.util.AbstractMap.SimpleImmutableEntry<>(event,
                Collections.unmodifiableMap(new HashMap<>(parameters))));
    }

    public static synchronized void b() {
        sessionActive = false;
    }

    /** The events logged so far, oldest first. */
    public static synchronized List<Map.Entry<String, Map<String, String>>> events() {
        return new ArrayList<>(events);
    }
}
