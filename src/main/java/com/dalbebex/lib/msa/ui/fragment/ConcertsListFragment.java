package com.dalbebex.lib.msa.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;

import com.dalbebex.core.CoreApplication;
import com.dalbebex.lib.msa.model.Event;
import com.dalbebex.log.VvmLogger;

import java.util.List;

/**
 * Concerts list fragment
 * 
 */
public class ConcertsListFragment extends BaseEventsListFragment implements
		LoaderManager.LoaderCallbacks<List<Event>> {
	private static final String LOGTAG = "ConcertsListFragment";

	private static final String GA_SCREEN_NAME = "concerts-list";

	/**
	 * One loader id is looked up in onCreate and restarted in addToList, so a new instance of this
	 * fragment finds a loader that the LoaderManager kept from an earlier one.
	 */
	private static int EVENT_LOADER = 7;

	/**
	 * These are keys into mParams for the artist and venue filters. PARAMS_KEY_COUNT is one more
	 * than the highest key, and getParamsCount reports it.
	 */
	private static final int PARAMS_KEY_ARTIST = 0;
	private static final int PARAMS_KEY_VENUE = 1;
	private static final int PARAMS_KEY_COUNT = 2;

	/**
	 * An empty string means no filter. setArtist and setVenue remove their mParams entry when
	 * given these values.
	 */
	private static final String DEFAULT_ARTIST = "";
	private static final String DEFAULT_DATE = "";
	private static final String DEFAULT_VENUE = "";

	private String mArtist = DEFAULT_ARTIST;
	private String mDate = DEFAULT_DATE;
	private String mVenue = DEFAULT_VENUE;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This runs only on a fresh create. If a loader with EVENT_LOADER already exists,
		// addToList restarts it with the current field values.
		if (savedInstanceState == null) {
			// Reload the list if a loader already exists
			Loader loader = getLoaderManager().getLoader(
					EVENT_LOADER);

			if (loader != null) {
				addToList();
			}
		}
	}

	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		getListView().setOnScrollListener(null);
	}

	@Override
	public void resetList() {
		super.resetList();
		// This also clears the filters and sort. Call resetList(true) to keep them.
		resetList(false);
	}

	/**
	 * Resets the list with the option to remove the list of the filters set by
	 * the user.
	 * 
	 * @param keepFilters
	 *            If an additional set of filters has been used, maintain them.
	 */
	public void resetList(boolean keepFilters) {
		super.resetList();

		if (!keepFilters) {
			this.setArtist(DEFAULT_ARTIST);
			this.setDate(DEFAULT_DATE);
			this.setVenue(DEFAULT_VENUE);
			// The sort goes back to "date" only together with the filters. With keepFilters the
			// current sort is kept as well.
			super.mSort = "date";
		}
	}

	@Override
	public void addToList() {
		CoreApplication.getVvmLogger().d(VvmLogger.VvmLogType.APPLICATION, LOGTAG,
				"addToList()");

		String latlong = "";
		// Both coordinates must be set, giving for example "40.7,-74.0". Otherwise the loader gets
		// an empty string.
		if (mLatitude != null && mLongitude != null) {
			latlong = mLatitude + "," + mLongitude;
		}

		// Start the loader with basic parameters
		Bundle bundle = new Bundle();
		bundle.putString("type", "CONCERTS");
		bundle.putInt("page", mPage);
		bundle.putInt("count", mCount);
		bundle.putString("keywords", mKeywords);
		bundle.putSerializable("oas", mOasUrl);
		bundle.putString("date", mDate);
		bundle.putString("latlong", latlong);
		bundle.putString("sort", mSort);
		bundle.putString("venue", mVenue);
		bundle.putString("artist", mArtist);

		// restartLoader discards any loader with this id, so each call loads again with the new
		// bundle.
		getLoaderManager().restartLoader(EVENT_LOADER, bundle, this);
	}

	/**
	 * Returns the artist used for filtering
	 */
	public String getArtist() {
		return mArtist;
	}

	/**
	 * Sets the artist used for filtering
	 */
	public void setArtist(String artist) {
		mArtist = artist;

		// artist must not be null, since equals is called on it. A filter value of "Band" is
		// stored as "artist:Band".
		if (!artist.equals(DEFAULT_ARTIST)) {
			mParams.put(PARAMS_KEY_ARTIST, "artist:" + artist);
		} else {
			mParams.remove(PARAMS_KEY_ARTIST);
		}
	}

	/**
	 * Returns the date used for filtering
	 */
	public String getDate() {
		return mDate;
	}

	/**
	 * Sets the date used for filtering
	 */
	public void setDate(String date) {
		// Date gets no mParams entry, unlike artist and venue. It reaches the loader only through
		// the bundle in addToList.
		mDate = date;
	}

	/**
	 * Returns the venue used for filtering
	 */
	public String getVenue() {
		return mVenue;
	}

	/**
	 * Sets the venue used for filtering
	 */
	public void setVenue(String venue) {
		mVenue = venue;

		if (!venue.equals(DEFAULT_VENUE)) {
			mParams.put(PARAMS_KEY_VENUE, "venue:" + venue);
		} else {
			mParams.remove(PARAMS_KEY_VENUE);
		}
	}

	@Override
	protected void setListFooterView() {
		// No footer is shown in the concerts list
		footerButton.setVisibility(View.GONE);
	}

	@Override
	protected int getParamsCount() {
		return PARAMS_KEY_COUNT;
	}

	@Override
	public String getBaseGAScreenName() {
		return GA_SCREEN_NAME;
	}
}
