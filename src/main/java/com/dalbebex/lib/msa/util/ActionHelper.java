/*
 * Starts other apps on behalf of one activity: map opens a directions URL for an address, share
 * sends plain text branded with the paper name, and viewUrl opens a link. map and share go through
 * a titled chooser and show a short toast when no app can handle the intent; if either of their
 * arguments is null they only log at debug level and start nothing.
 */
package com.dalbebex.lib.msa.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.widget.Toast;

import com.dalbebex.core.CoreApplication;
import com.dalbebex.lib.msa.Application;
import com.dalbebex.log.VvmLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ActionHelper {
    private static final String LOGTAG = ActionHelper.class.getSimpleName();
    private final Activity mActivity;
    private final String mPaperName;

    public ActionHelper(Activity activity) {
        mActivity = activity;
        // The paper name is read once here, so a later change to it does not reach an existing
        // helper.
        mPaperName = Application.getPaperName();
    }

    public void map(String name, String address) {
        if (name != null && address != null) {
            String uri;
            try {
                // The address is URL-encoded so it survives as the daddr value, e.g. "1 Main St"
                // becomes "1+Main+St".
                uri = "http://maps.google.com/maps?daddr="
                        + URLEncoder.encode(address, "UTF-8");
                Intent map = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                try {
                    // The chooser title goes through Html.fromHtml, so markup in name is rendered
                    // rather than shown literally.
                    mActivity.startActivity(Intent.createChooser(map,
                            Html.fromHtml("Map to: " + name)));
                } catch (ActivityNotFoundException ex) {
                    CharSequence text = "No apps available for mapping...";
                    int duration = Toast.LENGTH_SHORT;
                    Toast toast = Toast.makeText(mActivity, text, duration);
                    toast.show();
                }
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
        } else {
            CoreApplication
                    .getVvmLogger()
                    .d(VvmLogger.VvmLogType.APPLICATION, LOGTAG,
                            "name: " + name + " address: " + address);
        }
    }

    public void share(String subject, String body) {
        if (subject != null && body != null) {
            Intent sharing = new Intent(Intent.ACTION_SEND);
            sharing.setType("text/plain");
            sharing.putExtra(Intent.EXTRA_SUBJECT, mPaperName + " - " + subject);
            sharing.putExtra(Intent.EXTRA_TEXT, "I found this on " + mPaperName + " " + body);
            try {
                mActivity.startActivity(Intent.createChooser(sharing,
                        Html.fromHtml("Sharing: " + subject)));
            } catch (ActivityNotFoundException ex) {
                CharSequence text = "No apps available for sharing...";
                int duration = Toast.LENGTH_SHORT;
                Toast toast = Toast.makeText(mActivity, text, duration);
                toast.show();
            }
        } else {
            CoreApplication
                    .getVvmLogger()
                    .d(VvmLogger.VvmLogType.APPLICATION, LOGTAG,
                            "subject: " + subject + " body: " + body);
        }
    }

    public void viewUrl(String url) {
        // Unlike map and share, nothing is caught here, so a URL no app handles throws
        // ActivityNotFoundException to the caller.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        mActivity.startActivity(i);
    }
}
