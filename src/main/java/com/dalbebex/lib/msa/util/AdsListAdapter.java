/*
 * Base list adapter that interleaves content rows with ad rows: subclasses draw content in
 * getViewItem, while ad rows are inflated once per position, loaded into web views and cached.
 * addItem and addAdItem append in call order; the first ad becomes the top ad and later ones
 * ordinary ads. Each getView reads the hosting activity's current site page, which loadAd turns
 * into the ad request URL.
 */
package com.dalbebex.lib.msa.util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dalbebex.core.CoreApplication;
import com.dalbebex.lib.msa.Application;
import com.dalbebex.lib.msa.R;
import com.dalbebex.lib.msa.ui.BaseListActivity;
import com.dalbebex.lib.msa.ui.widget.BottomAdWebView;
import com.dalbebex.lib.msa.ui.widget.YieldMoWebView;
import com.dalbebex.log.VvmLogger;

import java.util.ArrayList;
import java.util.Random;
import java.util.TreeSet;

public abstract class AdsListAdapter extends BaseAdapter {
    public final static String LOGTAG = AdsListAdapter.class.getSimpleName();
    
    private static final int TYPE_AD = 1;
    private static final int TYPE_AD_TOP = 2;
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_MAX_COUNT = TYPE_AD_TOP + 1;

    private final Context mContext;
    private final LayoutInflater mInflater;
    private final ArrayList<Object> mData = new ArrayList<Object>();
    private final TreeSet<Integer> mAdsSet = new TreeSet<Integer>();

    /**
     * -1 means no ad has been added since construction or the last clear.
     */
    private int mAdTop = -1;
    /**
     * Ad row views keyed by list position; an existing entry is returned again without reloading
     * its ad.
     */
    private SparseArray<View> mAds;
    private String mOASSitePage;
    private String mYieldMoEmbed;

    public AdsListAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(mAds == null) {   
            mAds = new SparseArray<View>();
        }
        mYieldMoEmbed = mContext.getResources().getString(R.string.yield_mo);
    }

    public void addItem(final Object item) {
        mData.add(item);
        notifyDataSetChanged();
    }

    public void addAdItem() {
        // A fixed placeholder holds the ad's slot, so positions and getCount include ad rows.
        // Example: addItem, addAdItem, addItem, addAdItem gives mAdTop 1 and mAdsSet {3}, leaving
        // rows 0 and 2 as items.
        mData.add("ADVERTISEMENT");
        if(mAdTop == -1) {
            mAdTop = mData.size() - 1;
        } else {
            mAdsSet.add(mData.size() - 1);
        }
        notifyDataSetChanged();
    }
    
    /**
     * Clears the rows and the ad positions, so a reload places its ads afresh. The cached ad views
     * are kept per position, and no change notification is sent: the callers notify once they have
     * added the new rows.
     */
    public void clear() {
        mData.clear();
        mAdTop = -1;
        mAdsSet.clear();
    }

    @Override
    public int getItemViewType(int position) {
        // mAdTop is checked first, so the top position never reports TYPE_AD; all three values
        // stay below TYPE_MAX_COUNT, as getViewTypeCount requires.
        return mAdTop == position ? TYPE_AD_TOP : mAdsSet.contains(position) ? TYPE_AD : TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        int type = getItemViewType(position);
        // The context must be a BaseListActivity, or this cast throws on every row.
        String oasSitePage = ((BaseListActivity) mContext).getOASSitepage();

        // Refreshed before the switch so loadAd, which reads the field, builds ads from the latest
        // site page.
        if(mOASSitePage == null || mOASSitePage != oasSitePage) {
            mOASSitePage = oasSitePage;
        }

        switch (type) {
        case TYPE_ITEM:
            view = getViewItem(view, position);
            break;
        case TYPE_AD:
            // Ad rows ignore convertView and come from the per-position cache.
            view = getAdItem(position);
            break;
        case TYPE_AD_TOP:
            view = getTopAdItem(position);
            break;
        default:
            break;
        }
        return view;
    }

    public abstract View getViewItem(View view, int position);

    public View getAdItem(int position) {
        View adRowView = mAds.get(position);

        if(adRowView == null) {
            adRowView = mInflater.inflate(R.layout.fragment_listview_ad, null);
            loadAd(adRowView, false);
            mAds.put(position, adRowView);
        }

        return adRowView;
    }

    public View getTopAdItem(int position) {
        View topAdRowView = mAds.get(position);

        if(topAdRowView == null) {
            topAdRowView = mInflater.inflate(R.layout.fragment_listview_ad_top, null);
            loadAd(topAdRowView, true);
            mAds.put(position, topAdRowView);
        }

        return topAdRowView;
    }
    
    private void loadAd(View rowView, boolean isTop) {
        // Both ad layouts must hold webview_ad as a BottomAdWebView and webview_yieldmo as a
        // YieldMoWebView for these casts.
        BottomAdWebView theAd = (BottomAdWebView) rowView.findViewById(R.id.webview_ad);
        String adUrl = null;

        // With no site page nothing is loaded, and because the view is already cached the row
        // stays blank at that position.
        if(mOASSitePage == null){
            Log.e(LOGTAG, "OASSitePage is null");
        } else {
            // A site page that already holds an http URL, plain or with an encoded colon, is used
            // as the ad URL unchanged.
            if(mOASSitePage.contains("http://") || mOASSitePage.contains("http%3A//")) {
                adUrl = mOASSitePage;
            } else {
                Log.e(LOGTAG, "sitepage issue:" + mOASSitePage);
                // nextInt(899999999) returns 0..899999998, so cacheBuster falls in
                // 1000000000..1899999998 and stays within int range.
                Random rand = new Random();
                // Random ten-digit cache buster for the ad request path
                int cacheBuster = rand.nextInt(899999999) + 1000000000;

                Application application = (Application) mContext.getApplicationContext();
                String zipcode = application.getZipCode();
                String localIpAddress = application.getIpv4Ip();
                String top = "@Top";
                if(!isTop) {
                    top += "1";
                }

                Uri.Builder oasUriBuilder = new Uri.Builder().scheme("http")
                        .authority(application.getOasDomain())
                        .path("RealMedia/ads/adstream_sx.ads/www.app." + application.getBaseDomain() + "/v2/" + mOASSitePage + "/" + cacheBuster + top)
                        .appendQueryParameter("_RM_IP_", localIpAddress);

                // A known zip code adds a geo override such as "us:10001"; without one the
                // parameter is omitted.
                if(zipcode != null) {
                    oasUriBuilder.appendQueryParameter("_OAS_GEO_OVERRIDE_", "us:" + zipcode);
                }

                // ".qa-mobile" is removed wherever it appears in the whole URL string, host or
                // path.
                adUrl = oasUriBuilder.toString().replace(".qa-mobile", "");
            }

            CoreApplication
            .getVvmLogger()
            .d(VvmLogger.VvmLogType.APPLICATION, LOGTAG,
                    adUrl);

            theAd.size();

            theAd.loadUrl(adUrl);
            
            YieldMoWebView theYieldMoAd = (YieldMoWebView) rowView.findViewById(R.id.webview_yieldmo);
            // The second web view gets a fixed inline HTML page with no base URL, whatever the
            // site page is.
            theYieldMoAd.loadDataWithBaseURL(null,
                    "<html><head></head><body><div id=\"ym_YIELDMO_PLACEMENT_ID\" class=\"ym\"></div><script type=\"text/javascript\">(function(e,t){if(t._ym===void 0){t._ym=\"\";var m=e.createElement(\"script\");m.type=\"text/javascript\",m.async=!0,m.src=\"http://static.yieldmo.com/ym.m4.js\",(e.getElementsByTagName(\"head\")[0]||e.getElementsByTagName(\"body\")[0]).appendChild(m)}else t._ym instanceof String||void 0===t._ym.chkPls||t._ym.chkPls()})(document,window);</script></body></html>",
                    "text/html", "utf-8", null);
        }
    }
}
