/*
 * Shows one Location's details and turns the options menu into call, directions and website
 * actions. onCreateView inflates the layout, then the host calls update, which stores the location
 * and its type string in fields and fills the name, address, phone, price, image, pick marker,
 * description, cuisine and two ad web views. onOptionsItemSelected reads those same fields, so
 * update must run before any menu item is chosen. When the type is "restaurants" or "barsclubs",
 * each action also records an event through Application.gaTrackerHelper before it starts its
 * intent.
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
import com.dalbebex.lib.msa.model.Location;
import com.dalbebex.lib.msa.model.OasUrl;
import com.dalbebex.lib.msa.ui.widget.BottomAdWebView;
import com.dalbebex.lib.msa.ui.widget.YieldMoWebView;
import com.dalbebex.lib.msa.util.ActionHelper;
import com.dalbebex.util.MediaServerHelper;

import java.util.Locale;

public class LocationDetailsFragment extends BaseFragment {
    private ViewGroup mFragmentLayout;
    /**
     * Both fields are set only by update and read by onOptionsItemSelected. Until update runs they
     * are null.
     */
    private Location mLocation;
    private String mType;

    public LocationDetailsFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view. The
        // reference is kept so update can look up child views in it.
        mFragmentLayout = (ViewGroup) inflater.inflate(R.layout.fragment_locationdetails, container, false);

        return mFragmentLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without this call the fragment would never be asked for its menu, and
        // onCreateOptionsMenu would not run.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.options_details_listing, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        int menuId = item.getItemId();

        if (menuId == R.id.options_details_call) {

            // stripSeparators drops formatting characters, so "(555) 123-4567" becomes
            // "5551234567". That is 10 characters, so the dialer opens. A number of any other
            // length starts nothing and records no event.
            String phoneNumberClean = PhoneNumberUtils.stripSeparators(mLocation.getPhone());
            if (phoneNumberClean.trim().length() == 10) {

                String telephoneString = "tel:" + phoneNumberClean;
                // ACTION_DIAL opens the dialer with the number filled in and leaves placing the
                // call to the user. The event below is recorded only for the two known types, and
                // any other type dials without one.
                Intent telephoneIntent =
                    new Intent(Intent.ACTION_DIAL, Uri.parse(telephoneString));

              //Event Type
    	      if (mType.equals("restaurants")) {
    	    	  Application.gaTrackerHelper.recordEventHit(getActivity(),
    					  "restaurants-detail", "initiated", "call",
    					  mLocation.getObjid());
    	      }
    	      else if (mType.equals("barsclubs")) {
	    	      Application.gaTrackerHelper.recordEventHit(getActivity(),
	    	    		  "barsclubs-detail", "initiated", "call",
	    	    		  mLocation.getObjid());
    	      }

                startActivity(telephoneIntent);
            }

            handled = false;
        } else if (menuId == R.id.options_details_directions) {
    	    //Event Type
    	    if (mType.equals("restaurants")) {
    		      Application.gaTrackerHelper.recordEventHit(getActivity(),
    				  "restaurants-detail", "initiated", "map",
    				  mLocation.getObjid());
    	    }
    	    else if (mType.equals("barsclubs")) {
        	      Application.gaTrackerHelper.recordEventHit(getActivity(),
        	    		  "barsclubs-detail", "initiated", "map",
        	    		  mLocation.getObjid());
    	    }

            // The address is passed as one line, "street city, state zip", for example "12 Main St
            // Springfield, IL 62701".
            ActionHelper actionHelper = new ActionHelper(getActivity());
            actionHelper.map(mLocation.getName(),
                mLocation.getAddress() + " " +
                mLocation.getCity() + ", " +
                mLocation.getState() + " " +
                mLocation.getZipCode());

            handled = false;
        } else if (menuId == R.id.options_details_web) {

            String webaddress = mLocation.getWebsite();
            // An empty or whitespace-only website opens nothing and records no event.
            if (webaddress.trim().length() > 0) {

                Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(webaddress));

                //Event Type
    	    if (mType.equals("restaurants")) {
    	    	  Application.gaTrackerHelper.recordEventHit(getActivity(),
    					  "restaurants-detail", "initiated", "website",
    					  mLocation.getObjid());
    	    }
    	    else if (mType.equals("barsclubs")) {
	    	      Application.gaTrackerHelper.recordEventHit(getActivity(),
	    	    		  "barsclubs-detail", "initiated", "website",
	    	    		  mLocation.getObjid());
    	      }
    								 
                startActivity(intent);
            }

            handled = false;
        } else {
            // Menu ids this fragment does not own go to BaseFragment.
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Requires onCreateView to have run, so mFragmentLayout is set, and the fragment to be
     * attached, because getActivity() supplies resources and the Picasso context. oasUrl supplies
     * the bottom banner's URL.
     */
    public void update(Location location, String type, OasUrl oasUrl) {
        mLocation = location;
        mType = type;

        // Set values
        TextView nameTextView = (TextView) mFragmentLayout.findViewById(R.id.name);
        nameTextView.setText(Html.fromHtml(location.getName()));

        // The text is parsed as HTML so "<br>" puts the street on one line and "city, state zip"
        // on the next.
        Spanned addressText = Html.fromHtml(location.getAddress() + "<br>" +
            location.getCity() + ", " + location.getState() + " " +
            location.getZipCode());
        TextView addressTextView = (TextView) mFragmentLayout.findViewById(R.id.address);
        addressTextView.setText(addressText);

        String phoneNumberClean = PhoneNumberUtils.stripSeparators(mLocation.getPhone());
        // The phone row shows only when the stripped number has exactly 10 characters, and it
        // displays the original formatted string. Otherwise GONE removes the row so it takes no
        // space.
        if (phoneNumberClean.trim().length() == 10) {
            TextView phoneTextView = (TextView) mFragmentLayout.findViewById(R.id.phone);
            phoneTextView.setText(mLocation.getPhone());
        }
        else {
        	mFragmentLayout.findViewById(R.id.phone).setVisibility(View.GONE);
        }

        String price = location.getPrice();
        // An empty or blank price hides the price row entirely.
        if (price.trim().length() == 0) {
        	mFragmentLayout.findViewById(R.id.price).setVisibility(View.GONE);
            
        }
        else {
        	TextView priceTextView = (TextView) mFragmentLayout.findViewById(R.id.price);
        	priceTextView.setText(price);
        }

        // The paper_urls array is indexed by the int_city_id resource, so that integer must be a
        // valid index into the array.
        String[] paperUrls = getActivity().getResources().getStringArray(R.array.paper_urls);
        int intCityId = getActivity().getResources().getInteger(R.integer.int_city_id);
        // The image filename becomes a full URL on the selected base, and the same argument 28 is
        // passed to both helper calls.
        String image = MediaServerHelper.replaceImageVersion(
                MediaServerHelper.buildUrlFromFilename(location.getImage(), 28, paperUrls[intCityId]),
                28);

        ImageView iv = (ImageView)mFragmentLayout.findViewById(R.id.image);
        // A null URL hides the image view instead of leaving an empty frame.
        if (image != null) {
            Picasso
              .with(getActivity())
              .load(image)
              .into(iv);
        }
        else {
            iv.setVisibility(View.GONE);
        }

        // When the location is not a pick, the marker keeps whatever visibility the layout gives
        // it.
        if (location.getPick()) {
        	mFragmentLayout.findViewById(R.id.pick).setVisibility(View.VISIBLE);
        }

        String description = location.getDescription();
        TextView descriptionTextView = (TextView) mFragmentLayout.findViewById(R.id.description);
        descriptionTextView.setText(Html.fromHtml(description));

        TextView cuisineTextView = (TextView) mFragmentLayout.findViewById(R.id.cuisine);
        // Cuisine is switched both ways, so a blank cuisine hides the view.
        if (location.getCuisine().trim().length() > 0) {
        	cuisineTextView.setVisibility(View.VISIBLE);
        	cuisineTextView.setText(location.getCuisine());
        }
        else {
        	cuisineTextView.setVisibility(View.GONE);
        }
        
        // Lowercases the name with the default locale, turns spaces into hyphens and then drops
        // everything except letters, digits and hyphens. For example, "Joe's Bar & Grill" becomes
        // "joe's-bar-&-grill" and then "joes-bar--grill".
        String yieldmoName = location.getName().toLowerCase(Locale.getDefault()).replace(" ", "-").replaceAll("[^A-Za-z0-9\\-]", "");
        
        YieldMoWebView webview = (YieldMoWebView) mFragmentLayout.findViewById(R.id.webview_yieldmo);
        // Loads a fixed inline HTML snippet into this web view, with no base URL and no history
        // URL.
        webview.loadDataWithBaseURL (null, "<html><head></head><body><div id=\"ym_927407916880436399\" class=\"ym\"></div><script type=\"text/javascript\">(function(e,t){if(t._ym===void 0){t._ym=\"\";var m=e.createElement(\"script\");m.type=\"text/javascript\",m.async=!0,m.src=\"http://static.yieldmo.com/ym.m4.js\",(e.getElementsByTagName(\"head\")[0]||e.getElementsByTagName(\"body\")[0]).appendChild(m)}else t._ym instanceof String||void 0===t._ym.chkPls||t._ym.chkPls()})(document,window);</script></body></html>", "text/html", "utf-8", null);

        BottomAdWebView bannerWebView = (BottomAdWebView) mFragmentLayout.findViewById(R.id.webview_ad);
        bannerWebView.size();
        bannerWebView.loadUrl(oasUrl.getOasUrl());

    }

}
