/*
 * Stand-in for com.google.analytics.tracking.android.EasyTracker of Google Analytics SDK v2 for
 * Android. Only what com.dalbebex.lib.msa.util.GaTrackerHelper calls: getInstance(),
 * setContext(Context) and the static getTracker(). No network; see Tracker.
 */
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

public class EasyTracker {
    static final String LOGTAG = "EasyTracker";
    private static EasyTracker instance;
    private static final Tracker tracker = new Tracker();

    private volatile Context context;

    private EasyTracker() { }

    public static synchronized EasyTracker getInstance() {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    /** Keeps the application context; hits sent before any context is set are dropped. */
    public void setContext(Context ctx) {
        if (ctx == null) {
            Log.w(LOGTAG, "setContext(null) ignored");
            return;
        }
        Context app = ctx.getApplicationContext();
        context = app != null ? app : ctx;
    }

    public static Tracker getTracker() {
        return tracker;
    }

    static boolean hasContext() {
        return instance != null && instance.context != null;
    }
}
