/*
 * Stand-in for com.facebook.android.Facebook of the old Facebook SDK for Android. Only what
 * com.dalbebex.myvoicenation.MyVoiceNation calls: new Facebook(appId), authorize(activity,
 * permissions, listener) with the nested DialogListener, and getAccessToken(). No network and no
 * dialog: authorize completes at once, calling onComplete with a Bundle holding an access token made
 * locally (a random UUID) under "access_token" and "expires_in".
 */
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;
import java.util.UUID;

public class Facebook {
    private static final String LOGTAG = "Facebook";
    public static final String TOKEN = "access_token";
    public static final String EXPIRES = "expires_in";

    private final String appId;
    private String accessToken;

    public Facebook(String appId) {
        this.appId = appId;
    }

    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        if (appId == null || appId.trim().length() == 0) {
            Log.w(LOGTAG, "authorize without an app id");
            listener.onFacebookError(new FacebookError("No Facebook app id"));
            return;
        }
        accessToken = UUID.randomUUID().toString();
        Log.i(LOGTAG, "authorize app=" + appId + " permissions=" + Arrays.toString(permissions)
                + ": local token made (stand-in, no network)");
        Bundle values = new Bundle();
        values.putString(TOKEN, accessToken);
        values.putString(EXPIRES, "0");
        listener.onComplete(values);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public static interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }
}
