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
import com.dalbebex.lib.msa.loader.FilmDataLoader;
import com.dalbebex.lib.msa.model.Film;
import com.dalbebex.lib.msa.model.OasUrl;
import com.dalbebex.lib.msa.ui.dialog.NetworkErrorDialog;
import com.dalbebex.lib.msa.util.AdsListAdapter;
import com.dalbebex.log.VvmLogger;

import java.util.List;
import java.util.TreeMap;

/**
 * Paged film list that mixes ad rows into the films and reports the selected film with its OAS url
 * to the hosting activity.
 */
public class FilmListFragment extends BaseListFragment implements
		NetworkErrorDialog.NetworkConnectionLostListener, LoaderManager.LoaderCallbacks<List<Film>> {

	public static final String DEFAULT_CATEGORY = "";
	public static final String DEFAULT_AUTHOR = "";

	private static final String LOGTAG = "FilmListFragment";

	/**
	 * The same id is used to look up the loader in onCreate and to restart it in addToList, so the
	 * two must stay equal.
	 */
	private static final int FILM_LOADER = 4;

	private static final String GA_SCREEN_NAME = "films-list";

	// keys for data params
	private static final int PARAMS_KEY_CATEGORY = 0;
	private static final int PARAMS_KEY_AUTHOR = 1;


	/**
	 * Number of filter keys, category (0) and author (1). getParamsCount reports it.
	 */
	private static final int PARAMS_KEY_COUNT = 2;

	// data
	private String mCategory = DEFAULT_CATEGORY;
	private String mAuthor = DEFAULT_AUTHOR;

	// adapter handling display of ads in list
	private FilmAdsListAdapter mFilmAdsListAdapter;

	/*
	 * === View holder cache ===
	 */

	/**
	 * Optimization of views by ViewHolder pattern
	 */
	static class ViewHolder {
		private TextView title;
		private TextView rating;
		private TextView running_time;
		private TextView release_date;
		private TextView description;
		private TextView criticsPick;
		private ImageView thumb;
	}

	/*
	 * === Fragment setup ===
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// add a listener for network connection lost to our dialog
		mNetworkErrorDialog.addNetworkConnectionListener(this);

		// reinit mOasUrl collection
		mOasUrl = new TreeMap<String, OasUrl>();

        // reload the list if the film loader already exists
        if (savedInstanceState == null) {
        	
        	// On a fresh create, if the LoaderManager still holds a film loader, the list is
        	// reloaded with the current parameters.
        	Loader<Object> loader = getLoaderManager().getLoader(FILM_LOADER);
        	if (loader != null) {
        		addToList();
        	}
        }		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The hosting activity must implement OnFilmSelectedListener, or this cast fails.
		OnFilmSelectedListener filmSelectedListener = (OnFilmSelectedListener) getActivity();
		Film film = (Film) this.getListAdapter().getItem(position);
		// Ad urls are keyed by the film's objid as a decimal string. Otherwise the first key in
		// string order is used, so "10" sorts before "9". With no ad urls at all, an empty one is
		// passed, since the details screen needs one.
		OasUrl oasUrl = mOasUrl.get(Integer.toString(film.getObjid()));
		if (oasUrl == null) {
			oasUrl = mOasUrl.isEmpty() ? new OasUrl("", "") : mOasUrl.get(mOasUrl.firstKey());
		}
		filmSelectedListener.onFilmSelected(film, oasUrl);
	}

	/*
	 * === Getters / Setters ====
	 */

	public String getCategory() {
		return mCategory;
	}

	/**
	 * Add the category filter to the solr query
	 * 
	 * @param category
	 */
	public void setCategory(String category) {
		mCategory = category;

		// The empty string means no filter, and then the key is removed. For example, category
		// "drama" stores "context:drama".
		if (!DEFAULT_CATEGORY.equals(category)) {
			mParams.put(PARAMS_KEY_CATEGORY, "context:" + category);
		} else {
			mParams.remove(PARAMS_KEY_CATEGORY);
		}
	}

	public String getAuthor() {
		return mAuthor;
	}

	/**
	 * Add the author filter to the solr query
	 * 
	 * @param author
	 */
	public void setAuthor(String author) {
		mAuthor = author;

		if (!DEFAULT_AUTHOR.equals(author)) {
			mParams.put(PARAMS_KEY_AUTHOR, "author:" + author);

		} else {
			mParams.remove(PARAMS_KEY_AUTHOR);
		}
	}

	/**
	 * Resets contents of this fragment and resets the active filters
	 */
	@Override
	public void resetList() {
		resetList(false);
	}

	/**
	 * Resets the view Replaces the contents of the list with data from the
	 * first page
	 * 
	 * @param keepFilters
	 *            if set to <code>true</code>, the active filters will be kept.
	 *            Otherwise they are reset.
	 */
	public void resetList(boolean keepFilters) {
		// The base list is reset first, then the filters. The adapter is only recreated while
		// attached to an activity.
		super.resetList();
		
		if (!keepFilters) {
			setCategory(DEFAULT_CATEGORY);
			setAuthor(DEFAULT_AUTHOR);
		}
		
		if (getActivity() == null) {
			CoreApplication
					.getVvmLogger()
					.d(VvmLogger.VvmLogType.APPLICATION, LOGTAG,
							"getActivity() is null");
		} else {
			mFilmAdsListAdapter = new FilmAdsListAdapter(getActivity());
		}
	}
	

	/*
	 * === methods ===
	 */

	/**
	 * Overrides BaseListFragment.addToList and restarts the film loader with
	 * the current query parameters
	 */
	@Override
	public void addToList() {

		CoreApplication.getVvmLogger()
				.d(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "addToList()");

		// Stays empty unless both coordinates are set. For example, 40.7 and -74.0 give
		// "40.7,-74.0".
		String latlong = "";
		if (mLatitude != null && mLongitude != null) {
			latlong = mLatitude + "," + mLongitude;
		}

		// create local bundle for loader and pass parameters
		Bundle bundle = new Bundle();
		bundle.putString("type", "LIST");
		bundle.putInt("page", mPage);
		bundle.putString("keywords", mKeywords);
		bundle.putString("latlong", latlong);
		bundle.putSerializable("oas", mOasUrl);


		// Replaces any load running under FILM_LOADER with one using this bundle. The results
		// arrive in onLoadFinished.
		getLoaderManager().restartLoader(FILM_LOADER, bundle, this);

		CoreApplication.getVvmLogger()
				.d(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "addToList()");
	}

	/*
	 * === (Network)ErrorDialog listener methods ===
	 */

	/**
	 * Handle connection lost received from dialog
	 */
	@Override
	public void onConnectionLost() {
		addToList();
	}

	/*
	 * === base methods concerning adapter ===
	 */

	/**
	 * Makes a base screen name for this content type.
	 * E.g. if this is "movies-list", the filter query might add "movies-list/category/all"
	 */
	@Override
	public String getBaseGAScreenName() {
		return GA_SCREEN_NAME;
	}

	@Override
	protected int getParamsCount() {
		return PARAMS_KEY_COUNT;
	}

	/**
	 * The callback interface the activity has to implement to react on films
	 * selected in the list
	 */
	public interface OnFilmSelectedListener {

		/**
		 * A film element has been selected
		 * 
		 * @param film
		 *            The film element itself
		 * @param oasUrl
		 *            The corresponding url to load ads from OAS
		 */
		public void onFilmSelected(Film film, OasUrl oasUrl);
	}

	//
	// public methods to implement the LoaderManager.LoaderCallbacks interface
	//

	@Override
	public Loader<List<Film>> onCreateLoader(int id, Bundle passedParams) {
		return new FilmDataLoader(getActivity(), mSolrApiClient, passedParams);
	}
	
	@Override
	public void onLoadFinished(Loader<List<Film>> loader,
			List<Film> filmList) {

		// The adapter is attached only once. It is created here if resetList ran without an
		// activity.
		if (getListAdapter() == null) {
			// reuse or create a new FilmCollection
			if (mFilmAdsListAdapter == null) {
				mFilmAdsListAdapter = new FilmAdsListAdapter(getActivity());
			}
			this.setListAdapter(mFilmAdsListAdapter);
		}

		if (filmList != null) {

			// Each finished load replaces the whole list instead of appending to it.
			mFilmAdsListAdapter.clear();

			for (Film filmItem : filmList) {

				// An ad goes before the film at index i when (i - 2) % mCount == 0. With mCount 5
				// that is indices 2, 7 and 12. With mCount 1 or 2, index 0 also qualifies, and a
				// zero mCount throws. indexOf gives the first match, so equal films share one
				// index.
				if ((filmList.indexOf(filmItem) - 2) % mCount == 0) {
					// insert one ad item after 'mCount' listItems
					mFilmAdsListAdapter.addAdItem();
				}
				mFilmAdsListAdapter.addItem(filmItem);
			}

			mFilmAdsListAdapter.notifyDataSetChanged();
			mTotalCount = ((FilmDataLoader) loader).getTotalCount();
			setListFooterView();
			showNoResultsFound();
		} else {
			Log.e(LOGTAG, "slideshow response is null");
			showNetworkErrorDialog();
		}

		// Cleared even when the list is null, so later loads can still be requested.
		mIsLoading = false;
	}

	@Override
	public void onLoaderReset(Loader<List<Film>> listLoader) {
		
	}

	/*
	 * === Inner class definitions ====
	 */

	/**
	 * Adapter for ListView to display ads at a certain rate in a list of
	 * FilmItems
	 */
	private class FilmAdsListAdapter extends AdsListAdapter {

		private final Context mContext;

		public FilmAdsListAdapter(Activity context) {
			super(context);
			mContext = context;
		}

		@Override
		public View getViewItem(View convertView, int position) {

			Film filmItem = (Film) getItem(position);

			// a ViewHolder keeps references to the row's views so that
			// we can elide the call to findViewById() on each row
			ViewHolder viewHolder;

			if (convertView == null) {
				convertView = FilmListFragment.this.mInflater.inflate(
						R.layout.fragment_filmlist_listview_row, null);
				// Creates a ViewHolder and store references to the children
				// views
				viewHolder = new ViewHolder();
				viewHolder.title = (TextView) convertView
						.findViewById(R.id.title);
				viewHolder.rating = (TextView) convertView
						.findViewById(R.id.rating);
				viewHolder.running_time = (TextView) convertView
						.findViewById(R.id.running_time);
				viewHolder.release_date = (TextView) convertView
						.findViewById(R.id.release_date);
				viewHolder.description = (TextView) convertView
						.findViewById(R.id.description);
				viewHolder.criticsPick = (TextView) convertView
						.findViewById(R.id.critics_pick);

				viewHolder.thumb = (ImageView) convertView
						.findViewById(R.id.thumb);

				convertView.setTag(viewHolder);
			}

			// Read back for both newly inflated and recycled rows.
			viewHolder = (ViewHolder) convertView.getTag();

			if (filmItem != null) {

				viewHolder.title.setText(filmItem.getTitle());
				viewHolder.rating.setText(filmItem.getRating());
				viewHolder.running_time.setText(filmItem.getRunTime());
				viewHolder.release_date.setText(filmItem.getSpannedReleaseDate());
				viewHolder.description.setText(filmItem.getCapsule());

				// Rows are recycled, so the visibility must be set for every film, not only when
				// showing the label.
				viewHolder.criticsPick.setText("Critics Pick");

				boolean hasCriticsPick = filmItem.hasCriticsPick();

				if (hasCriticsPick == false) {
					viewHolder.criticsPick.setVisibility(View.GONE);
				} else {
					viewHolder.criticsPick.setVisibility(View.VISIBLE);
				}

				String thumbUrl = filmItem.getImage();

				// With a null or empty url the default bitmap is set directly. Otherwise Picasso
				// shows the default drawable while the image loads.
				if (thumbUrl == null || thumbUrl.isEmpty()) {
					Picasso.with(mContext).cancelRequest(viewHolder.thumb);
					viewHolder.thumb.setImageBitmap(FilmListFragment.this.mDefaultThumbBitmap);
				} else {
					Picasso.with(mContext).load(thumbUrl)
							.placeholder(FilmListFragment.this.mDefaultThumbDrawable)
							.into(viewHolder.thumb);
				}
				
			}
			return convertView;
		}
	}
}
