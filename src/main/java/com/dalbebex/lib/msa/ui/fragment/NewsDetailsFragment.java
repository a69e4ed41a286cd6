/*
 * Shows one News entry. update fills the title, author, date, HTML body and a bottom banner ad
 * into the layout built in onCreateView. If update arrives before that view exists, it only logs
 * and changes nothing. The date is reformatted from yyyy-MM-dd into a long month form. The body
 * goes into a WebView, with CSS added that sizes forms, tables and images to the screen width.
 */
package com.dalbebex.lib.msa.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalbebex.core.CoreApplication;
import com.dalbebex.lib.msa.R;
import com.dalbebex.lib.msa.model.News;
import com.dalbebex.lib.msa.model.OasUrl;
import com.dalbebex.lib.msa.ui.widget.BottomAdWebView;
import com.dalbebex.log.VvmLogger;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NewsDetailsFragment extends Fragment {
    private static final String LOGTAG = "NewsDetailsFragment";
    private ViewGroup mNewsDetails;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mNewsDetails = (ViewGroup) inflater.inflate(R.layout.fragment_newsdetails, container, false);

        return mNewsDetails;
    }

    public void update(News newsEntry, OasUrl oasUrl) {
        if (mNewsDetails == null) {
        	CoreApplication.getVvmLogger().d(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "eventDetails is null");
        }
        else {
            TextView title = (TextView) mNewsDetails.findViewById(R.id.title);
            title.setText(Html.fromHtml(newsEntry.getTitle()));

            TextView author = (TextView) mNewsDetails.findViewById(R.id.author);
            author.setText(newsEntry.getAuthor());

            /* Convert date to human-readable format */
            String blogEntryDateString = newsEntry.getDate();
            // Both formatters use the default locale, so the month name in the output follows the
            // device language. The output is the full month name, a two-digit day, a comma and the
            // four-digit year.
            SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat postFormater = new SimpleDateFormat("MMMM dd, yyyy");

            String blogEntryDate = "";
            // If the date cannot be parsed, the error is logged and the date view is left empty.
            try {
                Date blogEntryDateObj = curFormater.parse(blogEntryDateString);
                blogEntryDate = postFormater.format(blogEntryDateObj);
            }
            catch (Exception e) {
            	CoreApplication.getVvmLogger().e(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "Error formatting article date");
            }

            TextView date = (TextView) mNewsDetails.findViewById(R.id.date);
            date.setText(blogEntryDate);

            // Make large images fit to screen
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            // CSS pixels are density independent, so the screen's width in them is pixels over density
            float usableWidth = dm.widthPixels / dm.density;
            // On a screen 1080 pixels wide with density 3.0, usableWidth is 360.0, and the rule
            // becomes "img{width:360.0px;height:auto}". Setting height to auto keeps each image's
            // aspect ratio.
            String newsEntryBodyCss = "<style>form{width:" + usableWidth +
                "px}table{width:" + usableWidth +
                "px}img{width:" + usableWidth + "px;height:auto}</style>";

            // The body is found through the activity's view tree rather than mNewsDetails, so
            // R.id.body must be present in the activity's current layout.
            WebView body = (WebView) getActivity().findViewById(R.id.body);
            body.getSettings().setJavaScriptEnabled(true);
            /* Preserve line breaks of the description as html breaks. */
            body.loadDataWithBaseURL (null, newsEntryBodyCss + newsEntry.getDescription().replaceAll("\n", "<br />"), "text/html", "utf-8", null);
            
            // Lowercases the title with the default locale, turns spaces into hyphens and then
            // keeps only letters, digits and hyphens.
            String yieldmoName = newsEntry.getTitle().toLowerCase().replace(" ", "-").replaceAll("[^A-Za-z0-9\\-]", "");

            BottomAdWebView bannerWebView = (BottomAdWebView) mNewsDetails.findViewById(R.id.webview_ad);
            bannerWebView.size();
            bannerWebView.loadUrl(oasUrl.getOasUrl());
        }
    }

}
