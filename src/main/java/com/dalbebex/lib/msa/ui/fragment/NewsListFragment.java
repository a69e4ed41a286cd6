/*
 * Lists News entries fetched by a NewsDataLoader, with ad rows mixed in, and reports a tapped
 * entry and its ad URL to the host activity. The query state lives in base-class fields (page,
 * keywords, mParams, mOasUrl) plus the category and author set here. addToList packs that state
 * into a Bundle and restarts NEWS_LOADER, and onCreateLoader builds the loader from that Bundle.
 * onLoadFinished rebuilds the adapter contents and then updates the total count, footer and
 * loading flag. A lost connection runs addToList again, and the host activity must implement
 * OnNewsSelectedListener.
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
import com.dalbebex.lib.msa.loader.NewsDataLoader;
import com.dalbebex.lib.msa.model.News;
import com.dalbebex.lib.msa.model.OasUrl;
import com.dalbebex.lib.msa.ui.dialog.NetworkErrorDialog;
import com.dalbebex.lib.msa.util.AdsListAdapter;
import com.dalbebex.log.VvmLogger;

import java.util.List;
import java.util.TreeMap;

public class NewsListFragment extends BaseListFragment implements
    NetworkErrorDialog.NetworkConnectionLostListener,
    LoaderManager.LoaderCallbacks<List<News>> {
    /**
     * An empty string means no filter, and the setters remove the matching mParams entry for it.
     */
    public static final String DEFAULT_CATEGORY = "";
    public static final String DEFAULT_AUTHOR = "";

    private static final String GA_SCREEN_NAME = "news-list";
    private static final String LOGTAG = "NewsListFragment";

    private NewsAdsListAdapter mNewsAdsListAdapter;
    private String mCategory = DEFAULT_CATEGORY;
    private String mAuthor = DEFAULT_AUTHOR;

    /**
     * These are keys into the base-class mParams. PARAMS_KEY_COUNT is returned by getParamsCount
     * and equals the number of keys above it.
     */
    private static final int PARAMS_KEY_CATEGORY = 0;
    private static final int PARAMS_KEY_AUTHOR = 1;
    private static final int PARAMS_KEY_COUNT = 2;

    /**
     * onCreate looks up the loader by this same id and addToList restarts it, so the two must
     * match.
     */
    private static final int NEWS_LOADER = 5;
    
    public interface OnNewsSelectedListener {
        public void onNewsSelected(News newsEntry, OasUrl oasUrl);
    }

    /**
     * Caches a row's child views and is stored as the row's tag, so a recycled row skips
     * findViewById.
     */
    static class ViewHolder {
        private TextView name;
        private TextView title;
        private ImageView thumb;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registering here makes onConnectionLost reach this fragment, and that method retries the
        // load.
        mNetworkErrorDialog.addNetworkConnectionListener(this);
        // A TreeMap keeps its keys in String order, which onListItemClick relies on when it falls
        // back to firstKey().
        mOasUrl = new TreeMap<String, OasUrl>();
        

        /* Restart an existing loader if not recreating a destroyed fragment. */
        if (savedInstanceState == null) {
            Loader<List<News>> loader = getLoaderManager().getLoader(NEWS_LOADER);
            if (loader != null) {
                addToList();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Throws ClassCastException if the host activity does not implement
        // OnNewsSelectedListener.
        OnNewsSelectedListener newsSelectedListener = (OnNewsSelectedListener) getActivity();
        News newsEntry = (News) getListAdapter().getItem(position);
        // The ad URL is looked up by the entry's objid as a string. If there is no match, the
        // first key in String order is used. For example, objid 42 with keys "10" and "7" picks
        // "10", because "1" sorts before "7". An empty map gives an OasUrl built from two empty
        // strings.
        OasUrl oasUrl = mOasUrl.get(Integer.toString(newsEntry.getObjid()));
        if (oasUrl == null) {
        	oasUrl = mOasUrl.isEmpty() ? new OasUrl("", "") : mOasUrl.get(mOasUrl.firstKey());
        }
        newsSelectedListener.onNewsSelected(newsEntry, oasUrl);
    }
    
    public String getCategory() {
        return mCategory;
    }

    public void setCategory(String category) {
        mCategory = category;

        if (!DEFAULT_CATEGORY.equals(category)) {
            // Setting the category "music" stores "context:music" under key 0. Resetting to
            // DEFAULT_CATEGORY removes the key.
            mParams.put(PARAMS_KEY_CATEGORY, "context:" + category);
        }
        else {
            mParams.remove(PARAMS_KEY_CATEGORY);
        }
    }

    public String getAuthor() {
        return mAuthor;
    }

    public void setAuthor(String author) {
        mAuthor = author;

        if (!DEFAULT_AUTHOR.equals(author)) {
            // Setting the author "Smith" stores "author:Smith" under key 1, and DEFAULT_AUTHOR
            // removes it.
            mParams.put(PARAMS_KEY_AUTHOR, "author:" + author);
        }
        else {
            mParams.remove(PARAMS_KEY_AUTHOR);
        }
    }

    @Override
    public void resetList() {
        super.resetList();

        if (getActivity() == null) {
            CoreApplication.getVvmLogger().d(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "getActivity() is null");
        }
        else {
            mNewsAdsListAdapter = new NewsAdsListAdapter(getActivity());
        }
    }

    @Override
    public void addToList() {
        CoreApplication.getVvmLogger().d(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "addToList()");

        // restartLoader drops any running NEWS_LOADER and calls onCreateLoader with this Bundle,
        // so the values current at this call are what the new loader receives.
        Bundle restartBundle = new Bundle();
        restartBundle.putInt("page", this.mPage);
        restartBundle.putString("keywords", this.mKeywords);
        restartBundle.putString("category", this.mCategory);
        restartBundle.putString("author", this.mAuthor);
        // The TreeMap is Serializable, so it can travel in the Bundle under "oas".
        restartBundle.putSerializable("oas", mOasUrl);
        
        getLoaderManager().restartLoader(NEWS_LOADER, restartBundle, NewsListFragment.this);
    }
    
    @Override
    public void onConnectionLost() {
        // A lost connection simply repeats the current query.
        addToList();
    }

    @Override
    public String getBaseGAScreenName() {
        return GA_SCREEN_NAME;
    }

    @Override
    protected int getParamsCount() {
        // Tells the base class how many mParams slots this list uses, which here is two: category
        // and author.
        return PARAMS_KEY_COUNT;
    }

    private class NewsAdsListAdapter extends AdsListAdapter {
        final private Context mContext;

        public NewsAdsListAdapter(Activity context) {
            super(context);

            this.mContext = context;
        }

        /**
         * Reuses convertView when one is given. Otherwise it inflates a row, with no parent, and
         * attaches a new ViewHolder as its tag.
         */
        @Override
        public View getViewItem(View convertView, int position) {
            View rowView = convertView;

            News newsEntry = (News) getItem(position);

            if (rowView == null) {
                rowView = NewsListFragment.this.mInflater.inflate(R.layout.fragment_newslist_listview_row, null);
                // configure view holder
                NewsListFragment.ViewHolder viewHolder = new NewsListFragment.ViewHolder();
                viewHolder.name = (TextView) rowView.findViewById(R.id.name);
                viewHolder.title = (TextView) rowView.findViewById(R.id.title);
                viewHolder.thumb = (ImageView) rowView.findViewById(R.id.thumb);
                rowView.setTag(viewHolder);
            }

            // fill data
            ViewHolder holder = (ViewHolder) rowView.getTag();

            // A null entry leaves the row showing whatever it held before.
            if (newsEntry != null) {
                holder.name.setText(newsEntry.getAuthor());

                holder.title.setText(newsEntry.getSpannedTitle());
                String thumb = newsEntry.getImageThumb();

                // With a thumbnail URL, Picasso shows the default drawable until the image
                // arrives. Without one, any pending request for this recycled ImageView is
                // cancelled, so an older image cannot land on it, and the default bitmap is shown.
                if (thumb != null) {
                    Picasso
                      .with(mContext)
                      .load(thumb)
                      .placeholder(NewsListFragment.this.mDefaultThumbDrawable)
                      .into(holder.thumb);
                }
                else {
                    Picasso.with(mContext).cancelRequest(holder.thumb);
                    holder.thumb.setImageBitmap(NewsListFragment.this.mDefaultThumbBitmap);
                }
            }

            return rowView;
        }
    }

    @Override
    public Loader<List<News>> onCreateLoader(int id, Bundle passedParams) {
        return new NewsDataLoader(getActivity(), mSolrApiClient, passedParams);
    }

    @Override
    public void onLoadFinished(Loader<List<News>> loader, List<News> data) {
        // The adapter is attached lazily on the first result. It is created here if resetList
        // never made one.
        if (getListAdapter() == null) {

            if (mNewsAdsListAdapter == null)
            {
                mNewsAdsListAdapter = new NewsAdsListAdapter(getActivity());
            }

            setListAdapter(mNewsAdsListAdapter);
        }

        if (data != null) {
            // Each result replaces the whole list, so data must hold every entry to show, not just
            // a new page.
            mNewsAdsListAdapter.clear();

            for (News news : data) {

				// An ad goes before each item whose index minus 2 divides evenly by mCount. With
				// mCount 5, ads go before indices 2, 7 and 12. Index 0 gives -2 % 5 = -2, so there
				// is no ad. mCount must be non-zero. indexOf returns the first equal element, so a
				// duplicate entry takes the index of its first copy.
				if ((data.indexOf(news) - 2) % mCount == 0) {
					mNewsAdsListAdapter.addAdItem();
				}
				
                mNewsAdsListAdapter.addItem(news);
            }

            mNewsAdsListAdapter.notifyDataSetChanged();
        }
        else {
            Log.e(LOGTAG, "news response is null");
            // A null result leaves the adapter untouched and shows the network error dialog.
            showNetworkErrorDialog();
        }

        // This runs for null data too. The cast holds because onCreateLoader always returns a
        // NewsDataLoader.
        mTotalCount = ((NewsDataLoader) loader).getTotalCount();
        setListFooterView();
        showNoResultsFound();
        mIsLoading = false;
    }

    /**
     * No adapter state depends on the old loader's data, so nothing is cleared on reset.
     */
    @Override
    public void onLoaderReset(Loader<List<News>> loader) {
    }
    
}
