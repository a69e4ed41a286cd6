/*
 * Shows a paged list of slideshows with ad rows mixed in, loaded through a LoaderManager loader
 * with the id SLIDESHOW_LOADER. addToList packs the current page, keywords and ad-URL map into a
 * Bundle and restarts the loader, and onCreateLoader turns that Bundle into a SlideshowDataLoader.
 * onLoadFinished rebuilds the adapter from the result, inserts ad rows, and updates the total
 * count and footer; on a null result it shows the network error dialog instead. A lost connection
 * runs addToList again, and a tap passes the chosen Slideshow to the hosting activity.
 */
package com.dalbebex.lib.msa.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.dalbebex.core.CoreApplication;
import com.dalbebex.lib.msa.R;
import com.dalbebex.lib.msa.loader.SlideshowDataLoader;
import com.dalbebex.lib.msa.model.Slideshow;
import com.dalbebex.lib.msa.ui.dialog.NetworkErrorDialog;
import com.dalbebex.lib.msa.util.AdsListAdapter;
import com.dalbebex.log.VvmLogger;

import java.util.List;
import java.util.TreeMap;

public class SlideshowsListFragment extends BaseListFragment implements NetworkErrorDialog.NetworkConnectionLostListener,
        LoaderManager.LoaderCallbacks<List<Slideshow>> {
    private static final String GA_SCREEN_NAME = "slideshow-list";
    private static final String LOGTAG = "SlideshowsListFragment";

    private SlideshowsAdsListAdapter mSlideshowsAdsListAdapter;

    /**
     * Loader id used by both getLoader in onCreate and restartLoader in addToList; both must use
     * the same id so the existing loader is found and replaced.
     */
    private static int SLIDESHOW_LOADER = 10;

    /**
     * Callback the hosting activity must implement; onListItemClick casts getActivity() to it, so
     * an activity without it throws ClassCastException on the first tap.
     */
    public interface OnSlideshowSelectedListener {
        void onSlideshowSelected(Slideshow slideshow);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers this fragment so the network error dialog can call onConnectionLost, which
        // retries the load.
        mNetworkErrorDialog.addNetworkConnectionListener(this);
        // Each fragment instance starts with an empty sorted ad-URL map; TreeMap is Serializable,
        // which putSerializable in addToList requires.
        mOasUrl = new TreeMap<>();

        // Only on a fresh creation: if the LoaderManager already holds a slideshow loader,
        // addToList restarts it with this fragment's parameters rather than reusing its earlier
        // result.
        if (savedInstanceState == null) {
            Loader<List<Slideshow>> loader = getLoaderManager().getLoader(SLIDESHOW_LOADER);

            if (loader != null) {
                addToList();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds a fresh adapter before the base view is created, so each new view starts from an
        // empty list.
        resetList();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        OnSlideshowSelectedListener listener = (OnSlideshowSelectedListener) getActivity();
        listener.onSlideshowSelected((Slideshow) getListAdapter().getItem(position));
    }

    @Override
    public void resetList() {
        super.resetList();

        // Without an attached activity no adapter can be built, so the previous adapter stays and
        // the case is only logged.
        if (getActivity() == null) {
            CoreApplication.getVvmLogger().d(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "getActivity() is null");
        } else {
            mSlideshowsAdsListAdapter = new SlideshowsListFragment.SlideshowsAdsListAdapter(getActivity());
        }
    }

    @Override
    public void addToList() {
        CoreApplication.getVvmLogger().d(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "addToList()");

        Bundle passedParams = new Bundle();
        passedParams.putInt("page", this.mPage);
        passedParams.putString("keywords", this.mKeywords);
        passedParams.putSerializable("oas", this.mOasUrl);

        // restartLoader discards any loader already running under this id and calls onCreateLoader
        // with the new Bundle, so every call starts a fresh fetch, even while one is in flight.
        getLoaderManager().restartLoader(SLIDESHOW_LOADER, passedParams, this);
    }

    @Override
    public void onConnectionLost() {
        // Retries by reloading with the same page, keywords and ad map.
        addToList();
    }

    @Override
    public String getBaseGAScreenName() {
        return GA_SCREEN_NAME;
    }

    @Override
    protected int getParamsCount() {
        return 0;
    }

    @Override
    public Loader<List<Slideshow>> onCreateLoader(int loaderId, Bundle passedParams) {
        // The Bundle built in addToList reaches the loader unchanged, together with the inherited
        // Solr client.
        return new SlideshowDataLoader(getActivity(), mSolrApiClient, passedParams);
    }

    @Override
    public void onLoadFinished(Loader<List<Slideshow>> listLoader, List<Slideshow> slideshows) {
        // Attaches the adapter lazily on the first result, creating it here if resetList could not
        // because no activity was attached at that time.
        if (getListAdapter() == null) {
            if (mSlideshowsAdsListAdapter == null) {
                mSlideshowsAdsListAdapter = new SlideshowsAdsListAdapter(getActivity());
            }

            setListAdapter(mSlideshowsAdsListAdapter);
        }

        if (slideshows != null) {
            // The adapter is cleared and rebuilt from this result alone.
            mSlideshowsAdsListAdapter.clear();

            for (Slideshow slideshowItem : slideshows) {
                // An ad row goes before each item whose index i satisfies (i - 2) % mCount == 0.
                // With mCount 10 that is before items 2, 12 and 22, while indexes 0 and 1 give -2
                // and -1 in Java and get no ad. mCount must be non-zero, or the modulo throws
                // ArithmeticException.
                if (((slideshows.indexOf(slideshowItem) - 2) % this.mCount) == 0) {
                    mSlideshowsAdsListAdapter.addAdItem();
                }

                mSlideshowsAdsListAdapter.addItem(slideshowItem);
            }

            mSlideshowsAdsListAdapter.notifyDataSetChanged();
            // The cast holds because onCreateLoader only ever creates SlideshowDataLoader
            // instances.
            mTotalCount = ((SlideshowDataLoader) listLoader).getTotalCount();
            setListFooterView();
            showNoResultsFound();
        } else {
            Log.e(LOGTAG, "slideshow response is null");
            // A null list is treated as a failed fetch and reported through the network error
            // dialog.
            showNetworkErrorDialog();
        }

        // Cleared on both the success path and the failure path.
        mIsLoading = false;
    }

    /**
     * Nothing is released here, so the adapter keeps the rows it already holds.
     */
    @Override
    public void onLoaderReset(Loader<List<Slideshow>> listLoader) {
    }

    /**
     * Binds slideshow rows on top of the AdsListAdapter base; getViewItem reuses convertView and
     * caches its child views in a ViewHolder stored as the view's tag.
     */
    private class SlideshowsAdsListAdapter extends AdsListAdapter {
        private final Context mContext;

        public SlideshowsAdsListAdapter(Activity context) {
            super(context);
            this.mContext = context;
        }

        @Override
        public View getViewItem(View convertView, int position) {
            View view = convertView;
            final Slideshow slideshow = (Slideshow) getItem(position);

            if (view == null) {
                // Inflated with a null parent, so the layout_* attributes on the row's root are
                // not applied against the list.
                view = SlideshowsListFragment.this.mInflater.inflate(R.layout.fragment_slideshowslist_listview_row, null);
                final ViewHolder viewHolder = new ViewHolder();
                viewHolder.name = (TextView) view.findViewById(R.id.name);
                viewHolder.category = (TextView) view.findViewById(R.id.category);
                viewHolder.thumb = (ImageView) view.findViewById(R.id.thumb);
                view.setTag(viewHolder);
            }

            ViewHolder viewHolder = (ViewHolder) view.getTag();

            if (slideshow != null) {
                viewHolder.name.setText(slideshow.getSpannedName());
                viewHolder.category.setText(slideshow.getCategory());

                final String thumbUrl = slideshow.getImageThumb();

                // With a URL, Picasso shows the default drawable until the image arrives. Without
                // one, any pending request on this recycled ImageView is cancelled first, so a
                // late load started for an earlier row cannot overwrite the default bitmap.
                if (thumbUrl != null) {
                    Picasso.with(this.mContext)
                            .load(thumbUrl)
                            .placeholder(SlideshowsListFragment.this.mDefaultThumbDrawable)
                            .into(viewHolder.thumb);
                } else {
                    Picasso.with(this.mContext).cancelRequest(viewHolder.thumb);
                    viewHolder.thumb.setImageBitmap(SlideshowsListFragment.this.mDefaultThumbBitmap);
                }
            }

            return view;
        }
    }

    /**
     * Holds the row's child views so findViewById runs only when a row is first inflated.
     */
    static class ViewHolder {
        private TextView name;
        private TextView category;
        private ImageView thumb;
    }
}
