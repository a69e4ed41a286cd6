/*
 * Stand-in for com.google.analytics.tracking.android.EasyTracker of Google Analytics SDK v2 for
 * Android. Only what com.dalbebex.lib.msa.util.GaTrackerHelper calls: getInstance(),
 * setContext(Context) and the static getTracker(). No network; see Tracker.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class EasyTracker {
    private static final EasyTracker instance = new EasyTracker();
    private static final Tracker tracker = new Tracker();

    private Context context;

    private EasyTracker() { }

    public static EasyTracker getInstance() {
        return instance;
    }

    public void setContext(Context ctx) {
        context = ctx;
    }

    public static Tracker getTracker() {
        return tracker;
    }
}
