/*
 * Makes an activity rebuild its options menu; lint's new-API warning is suppressed here.
 */
package com.dalbebex.lib.msa.util;

import android.annotation.SuppressLint;
import android.app.Activity;

public class VersionHelper {

    @SuppressLint("NewApi")
    public static void refreshActionBarMenu(Activity activity) {
        activity.invalidateOptionsMenu();
    }

}
