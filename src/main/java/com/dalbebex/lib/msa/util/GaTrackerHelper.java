/*
 * Sends screen, event and social hits to the EasyTracker tracker and logs each at debug level. The
 * city id is static, so every instance shares one value.
 */
package com.dalbebex.lib.msa.util;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.dalbebex.core.CoreApplication;
import com.dalbebex.lib.msa.Application;
import com.dalbebex.log.VvmLogger;

public class GaTrackerHelper {
    public final static String LOGTAG = GaTrackerHelper.class.getSimpleName();
    protected static String mCityId;
    protected Tracker tracker;

    public GaTrackerHelper(String cityId) {
        // Each construction with a city id replaces the shared value; null falls back to
        // Application.mUaCityId, while the no-argument constructor leaves it untouched.
        mCityId = cityId;
        if(mCityId == null) {
            mCityId = Application.mUaCityId;
        }
    }
    
    public GaTrackerHelper() { }

    public void recordScreenHit(Context context, String screen) {
        // The context is set before each tracker lookup, so every call needs a current context.
        EasyTracker.getInstance().setContext(context);
        tracker = EasyTracker.getTracker();
        tracker.sendView(screen);
        CoreApplication
        .getVvmLogger()
        .d(VvmLogger.VvmLogType.GA, LOGTAG,
                "Record screen hit " + screen);
    }

    public void recordEventHit(Context context, String category, String action) {
        // Sends an empty label and the value 0.
        this.recordEventHit(context, category, action, "", 0);
    }

    public void recordEventHit(Context context, String category, String action, String label, long value) {
        EasyTracker.getInstance().setContext(context);
        tracker = EasyTracker.getTracker();
        tracker.sendEvent(category, action, label, value);
        CoreApplication
        .getVvmLogger()
        .d(VvmLogger.VvmLogType.GA, LOGTAG,
                "Record event hit " + category + " - " + action + " - " + label);
    }
    
    public void recordSocialHit(String network, String action, String target){
        // Unlike the other two methods, this one does not set the EasyTracker context before
        // getting the tracker.
        tracker = EasyTracker.getTracker();
        tracker.sendSocial(network, action, target);
        CoreApplication
        .getVvmLogger()
        .d(VvmLogger.VvmLogType.GA, LOGTAG,
                "Record event hit " + network + " - " + action + " - " + target);
        
    }
}
