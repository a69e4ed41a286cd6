/*
 * Stand-in for com.facebook.android.FacebookError of the old Facebook SDK for Android: the error
 * that Facebook.DialogListener.onFacebookError receives (MyVoiceNation reads getMessage()).
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FacebookError(String message) {
        super(message);
    }
}
