/*
 * Fills a details screen for one event and lets the user dial its phone number or get map
 * directions from the options menu. onCreateView inflates the layout and keeps its root, and
 * update must run after that, because every view lookup goes through that root. update stores the
 * event and listing type, fills each text, image and web view, and hides the views whose data is
 * empty. The menu handlers read the stored event and type, so they expect update to have run at
 * least once.
 */
package com.dalbebex.lib.msa.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.squareup.picasso.Picasso;
import com.dalbebex.lib.msa.Application;
import com.dalbebex.lib.msa.R;
import com.dalbebex.lib.msa.model.Event;
import com.dalbebex.lib.msa.model.OasUrl;
import com.dalbebex.lib.msa.ui.widget.BottomAdWebView;
import com.dalbebex.lib.msa.ui.widget.YieldMoWebView;
import com.dalbebex.lib.msa.util.ActionHelper;
import com.dalbebex.util.MediaServerHelper;

import java.util.Locale;

/**
 * Displays event details
 */
public class EventDetailsFragment extends BaseFragment {
    /**
     * The event last passed to update; both menu actions read their phone, name and address from
     * it.
     */
    private Event mEvent;

    /**
     * Listing type given to update; only "calendar" and "concerts" produce a tracking hit, and any
     * other value just skips tracking.
     */
    private String mType;

    /**
     * Root of the inflated layout; update finds every child view through it.
     */
    private ViewGroup mFragmentLayout;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mFragmentLayout = (ViewGroup) inflater.inflate(
                R.layout.fragment_eventdetails, container, false);

        return mFragmentLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without this call the fragment's onCreateOptionsMenu is not invoked, so the call and
        // directions items would never appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // inflating the menu
        inflater.inflate(R.menu.options_details_listing, menu);

        // hiding the web option item
        menu.findItem(R.id.options_details_web).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the fallback branch assigns this, so the call and directions branches return false.
        boolean handled = false;

        if (item.getItemId() == R.id.options_details_call) {
            // Makes a call when the user selects the call option from the menu
            String phone = PhoneNumberUtils.stripSeparators(mEvent.getPhone());

            // Separators are stripped first, so "(555) 123-4567" becomes "5551234567", whose
            // length is 10, and the dialer opens; any other length, such as an 11-digit number
            // with a leading 1, does nothing.
            if (phone.trim().length() == 10) {
                phone = "tel:" + phone;
                // ACTION_DIAL opens the dialer with the number filled in rather than placing the
                // call.
                Intent intent = new Intent(Intent.ACTION_DIAL,
                        Uri.parse(phone));

                // The tracking hit is recorded before the dialer launches and carries the event's
                // objid as its label.
                if (mType.equals("calendar")) {
                    Application.gaTrackerHelper.recordEventHit(getActivity(), "calendar-detail",
                            "initiated", "call", mEvent.getObjid());
                } else if (mType.equals("concerts")) {
                    Application.gaTrackerHelper.recordEventHit(getActivity(), "concerts-detail",
                            "initiated", "call", mEvent.getObjid());
                }

                startActivity(intent);
            }
        } else if (item.getItemId() == R.id.options_details_directions) {
            // Launches a maps activity when the user selects the directions
            // option from the menu
            if (mType.equals("calendar")) {
                Application.gaTrackerHelper.recordEventHit(getActivity(), "calendar-detail",
                        "initiated", "map", mEvent.getObjid());
            } else if (mType.equals("concerts")) {
                Application.gaTrackerHelper.recordEventHit(getActivity(), "concerts-detail",
                    "initiated", "map", mEvent.getObjid());
            }

            ActionHelper helper = new ActionHelper(getActivity());

            // The address is joined into one line, e.g. "12 Main St Springfield, IL 62701", and
            // passed with the event name to the map helper.
            helper.map(mEvent.getName(),
                    mEvent.getAddress() + " " + mEvent.getCity() + ", "
                            + mEvent.getState() + " " + mEvent.getZipCode());
        } else {
            // Items other than call and directions are left to the base class.
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Updates the details view with event details
     * 
     * @param event
     *            the event to display
     * @param type
     *            the listing type, used for tracking
     * @param oasUrl
     *            the ad url to load
     */
    public void update(Event event, String type, OasUrl oasUrl) {
        // Kept so the menu handlers can act on the event shown here.
        mEvent = event;
        mType = type;

        String name = event.getName();
        TextView titleTextView = (TextView) mFragmentLayout
                .findViewById(R.id.name);
        // The name is parsed as HTML so entities and tags in it render instead of showing as raw
        // text.
        titleTextView.setText(Html.fromHtml(name));

        // Sets the date and location for the listing
        TextView date = (TextView) mFragmentLayout.findViewById(R.id.date);
        date.setText(mEvent.getDate());

        TextView location = (TextView) mFragmentLayout
                .findViewById(R.id.location);
        location.setText("@ " + mEvent.getLocation());

        // setting the address section. Displays multiple lines.
        Spanned addr = Html.fromHtml(event.getAddress() + "<br>"
                + mEvent.getCity() + ", " + mEvent.getState() + " "
                + mEvent.getZipCode());
        TextView address = (TextView) mFragmentLayout
                .findViewById(R.id.address);
        // The <br> in the string built above splits the address into a street line and a "City, ST
        // zip" line once Html.fromHtml parses it.
        address.setText(addr);

        // Populates the Phone label
        String phone = PhoneNumberUtils.stripSeparators(mEvent.getPhone());

        // Same 10-digit test as the call action, so the label appears only for numbers that the
        // menu can dial; it shows the number with its original formatting, not the stripped
        // digits.
        if (phone.trim().length() == 10) {
            TextView phoneView = (TextView) mFragmentLayout
                    .findViewById(R.id.phone);
            phoneView.setText(mEvent.getPhone());
        } else {
            mFragmentLayout.findViewById(R.id.phone).setVisibility(View.GONE);
        }

        // Populates the price description
        String price = mEvent.getPrice();

        // A price of only whitespace counts as no price and hides the view.
        if (price.trim().equals("")) {
            mFragmentLayout.findViewById(R.id.price).setVisibility(View.GONE);
        } else {
            TextView priceView = (TextView) mFragmentLayout
                    .findViewById(R.id.price);
            priceView.setText(price);
        }

        // Load the event listing image
        ImageView image = (ImageView) mFragmentLayout.findViewById(R.id.image);
        // The image reference is first rewritten with version 28; if that yields null but the raw
        // value is not blank, a full URL is built from it as a filename instead.
        String url = MediaServerHelper.replaceImageVersion(event.getImage(),
                28);

        if (url == null && mEvent.getImage().trim().length() > 0) {
            url = mEvent.getImage();
            // The base URL is picked from the paper_urls array at the index held in int_city_id,
            // so that array must have an entry at that index.
            String[] paperUrls = getActivity().getResources().getStringArray(
                    R.array.paper_urls);
            int intCityId = getActivity().getResources().getInteger(
                    R.integer.int_city_id);

            url = MediaServerHelper.buildUrlFromFilename(url,
                    28, paperUrls[intCityId]);
        }

        // If there is still no URL, or an empty one, the image view is hidden instead of left empty.
        if (url != null && url.trim().length() > 0) {
            // Picasso fetches the image in the background and sets it on the view when it arrives.
            Picasso.with(getActivity()).load(url).into(image);
        } else {
            image.setVisibility(View.GONE);
        }

        // Populates the listing description
        String description = mEvent.getDescription();

        // Description is HTML; a blank one hides its view.
        if (description.trim().length() > 0) {
            TextView descriptionView = (TextView) mFragmentLayout
                    .findViewById(R.id.description);
            descriptionView.setText(Html.fromHtml(description));
        } else {
            mFragmentLayout.findViewById(R.id.description).setVisibility(
                    View.GONE);
        }

        // Populates the listing byline
        String byline = mEvent.getByline();

        // Byline follows the same rule as the description: rendered as HTML, or hidden when blank.
        if (byline.trim().length() > 0) {
            TextView bylineView = (TextView) mFragmentLayout
                    .findViewById(R.id.byline);
            bylineView.setText(Html.fromHtml(byline));
        } else {
            mFragmentLayout.findViewById(R.id.byline)
                    .setVisibility(View.GONE);
        }

        // The divider line should not show up if there is no price,
        // description and byline info. Removes the horizontal line here.
        if (price.trim().length() == 0 && description.trim().length() == 0
                && byline.trim().length() == 0) {
            // The divider is hidden only when price, description and byline are all blank, since
            // it has nothing to separate.
            mFragmentLayout.findViewById(R.id.price).setVisibility(View.GONE);
            mFragmentLayout.findViewById(R.id.divider_description)
                    .setVisibility(View.GONE);
        }

        // Builds a page name from the event name
        String page = event.getName().toLowerCase(Locale.getDefault());
        page = page.replace(" ", "-");
        // Example: "Jazz Night @ Blue Room!" is lowercased, its spaces become hyphens, giving
        // "jazz-night-@-blue-room!", and then everything but letters, digits and hyphens is
        // removed, giving "jazz-night--blue-room".
        page = page.replaceAll("[^A-Za-z0-9\\-]", "");

        YieldMoWebView ympPreprod = (YieldMoWebView) mFragmentLayout
                .findViewById(R.id.webview_yieldmo);
        // A fixed HTML page is loaded with a null base URL into the YieldMoWebView.
        ympPreprod.loadDataWithBaseURL(null,
                "<html><head></head><body><div id=\"ym_YIELDMO_PLACEMENT_ID\" class=\"ym\"></div><script type=\"text/javascript\">(function(e,t){if(t._ym===void 0){t._ym=\"\";var m=e.createElement(\"script\");m.type=\"text/javascript\",m.async=!0,m.src=\"http://static.yieldmo.com/ym.m4.js\",(e.getElementsByTagName(\"head\")[0]||e.getElementsByTagName(\"body\")[0]).appendChild(m)}else t._ym instanceof String||void 0===t._ym.chkPls||t._ym.chkPls()})(document,window);</script></body></html>",
                "text/html", "utf-8", null);

        BottomAdWebView webView = (BottomAdWebView) mFragmentLayout
                .findViewById(R.id.webview_ad);
        webView.size();
        // The bottom ad view loads the URL held by oasUrl, so callers must pass a non-null oasUrl.
        webView.loadUrl(oasUrl.getOasUrl());
    }
}
