/*
 * Stand-in for com.google.android.apps.analytics.GoogleAnalyticsTracker, the tracker of Google's
 * early Analytics SDK for Android. Only what com.dalbebex.lib.msa.Application calls: getInstance()
 * and startNewSession(account, dispatch period, context). No network: the session start is logged.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {
    private static final String LOGTAG = "GoogleAnalyticsTracker";
    private static GoogleAnalyticsTracker instance;

    private GoogleAnalyticsTracker() { }

    public static synchronized GoogleAnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new GoogleAnalyticsTracker();
        }
        return instance;
    }

    /** Logs the session start; nothing is queued or dispatched. */
    public void startNewSession(String accountId, int dispatchPeriod, Context context) {
        Log.i(LOGTAG, "startNewSession account=" + accountId + " dispatchPeriod=" + dispatchPeriod + "s (stand-in, no network)");
    }
}
