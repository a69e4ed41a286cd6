/*
 * Stand-in for com.facebook.android.DialogError of the old Facebook SDK for Android: the error
 * that Facebook.DialogListener.onError receives (MyVoiceNation reads getMessage()).
 */
package com.facebook.android;

public class DialogError extends Throwable {
    private static final long serialVersionUID = 1L;

    public DialogError(String message) {
        super(message);
    }
}
