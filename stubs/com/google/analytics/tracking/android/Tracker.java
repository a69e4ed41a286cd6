/*
 * Stand-in for com.google.analytics.tracking.android.Tracker of Google Analytics SDK v2 for
 * Android. Only what com.dalbebex.lib.msa.util.GaTrackerHelper calls: sendView, sendEvent and
 * sendSocial. No network: each hit is logged (android.util.Log).
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
    private static final String LOGTAG = "GaTracker";

    Tracker() { }

    public void sendView(String appScreen) {
        Log.i(LOGTAG, "view " + appScreen);
    }

    public void sendEvent(String category, String action, String label, long value) {
        Log.i(LOGTAG, "event " + category + " / " + action + " / " + label + " / " + value);
    }

    public void sendSocial(String network, String action, String target) {
        Log.i(LOGTAG, "social " + network + " / " + action + " / " + target);
    }
}
