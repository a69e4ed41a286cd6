/*
 * Stand-in for com.google.analytics.tracking.android.Tracker of Google Analytics SDK v2 for
 * Android. Only what com.dalbebex.lib.msa.util.GaTrackerHelper calls: sendView, sendEvent and
 * sendSocial. No network: each hit is logged (android.util.Log) and kept in a small list of the
 * latest hits (getHits(), for tests). A hit sent before EasyTracker has a context is dropped with a
 * warning, as the caller's comment on recordSocialHit expects.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class Tracker {
    private static final String LOGTAG = "GaTracker";
    private static final int MAX_HITS = 100;

    private final LinkedList<String> hits = new LinkedList<String>();

    Tracker() { }

    public void sendView(String appScreen) {
        hit("view " + appScreen);
    }

    public void sendEvent(String category, String action, String label, long value) {
        hit("event " + category + " / " + action + " / " + label + " / " + value);
    }

    public void sendSocial(String network, String action, String target) {
        hit("social " + network + " / " + action + " / " + target);
    }

    /** The latest hits kept (oldest first), each as "view ...", "event ..." or "social ...". */
    public synchronized List<String> getHits() {
        return new ArrayList<String>(hits);
    }

    private synchronized void hit(String hit) {
        if (!EasyTracker.hasContext()) {
            Log.w(LOGTAG, "no context set on EasyTracker, hit dropped: " + hit);
            return;
        }
        Log.i(LOGTAG, hit);
        hits.addLast(hit);
        while (hits.size() > MAX_HITS) {
            hits.removeFirst();
        }
    }
}
