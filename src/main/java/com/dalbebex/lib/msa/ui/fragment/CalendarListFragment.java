/*
 * Loads calendar events for the list by putting the current filter state into a Bundle and
 * restarting the event loader. Category, genre and neighborhood each keep a plain field plus a
 * "key:value" entry in a numbered mParams slot, and an empty value removes that slot.
 * getParamsCount reports the three slots. resetList puts these back to their defaults unless told
 * to keep them.
 */
package com.dalbebex.lib.msa.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.dalbebex.core.CoreApplication;
import com.dalbebex.lib.msa.model.Event;
import com.dalbebex.log.VvmLogger;

import java.util.List;

public class CalendarListFragment extends BaseEventsListFragment implements
												LoaderManager.LoaderCallbacks<List<Event>> {
	private static final String LOGTAG = "CalendarListFragment";
	private static int EVENT_LOADER = 6;
	
	private static final String GA_SCREEN_NAME = "calendar-list";
	
	private static final String DEFAULT_CATEGORY = "";
	private static final String DEFAULT_GENRE = "";
	private static final String DEFAULT_NEIGHBORHOOD = "";
	
	private static final int PARAMS_KEY_CATEGORY = 0;
	private static final int PARAMS_KEY_GENRE = 1;
	private static final int PARAMS_KEY_NEIGHBORHOOD = 2;
	private static final int PARAMS_KEY_COUNT = 3;
	
	
	private String mCategory = DEFAULT_CATEGORY;
	private String mGenre = DEFAULT_GENRE;
	private String mNeighborhood = DEFAULT_NEIGHBORHOOD;
	
	@Override
	public void addToList() {
		CoreApplication.getVvmLogger().d(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "addToList()");

		String latlong = "";
		// Sent as "lat,long" only when both coordinates are set, otherwise as an empty string.
		if (mLatitude != null && mLongitude != null) {
			latlong = mLatitude + "," + mLongitude;
		}
		
		Bundle args = new Bundle();
		args.putString("type", "CALENDAR");
		args.putInt("count", mCount);
		args.putInt("page", mPage);
		args.putString("keywords", mKeywords);
		args.putSerializable("oas", mOasUrl);
		args.putString("neighborhood", mNeighborhood);

		args.putString("date", mDate);
		args.putString("daterange", mDateRange);
		
		args.putString("latlong", latlong);
		args.putString("sort", mSort);
		args.putString("category", mCategory);
		args.putString("genre", mGenre);
		
		// restartLoader replaces any existing loader with this id and starts one with these
		// arguments.
		getLoaderManager().restartLoader(EVENT_LOADER, args, this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On a fresh start with a loader already registered under this id, the list is requested
		// again with the current arguments.
		if (savedInstanceState == null) {
			Loader<Object> loader = getLoaderManager().getLoader(EVENT_LOADER);
			if (loader != null) {
				addToList();
			}
		}
	}
	
	

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void resetList() {
		// The no-argument form clears the filters too.
		resetList(false);
	}
	
	/**
	 * With keepFilters false, category, date, genre, neighborhood and sort go back to their
	 * defaults; with true they are kept.
	 */
	public void resetList(boolean keepFilters) {
		super.resetList();
		if (!keepFilters) {
			setCategory(DEFAULT_CATEGORY);
			setDate("");
			setGenre(DEFAULT_GENRE);
			setNeighborhood(DEFAULT_NEIGHBORHOOD);
			mSort = "date";
		}
	}

	public String getCategory() {
		return mCategory;
	}

	public void setCategory(String category) {
		mCategory = category;
		// A null category throws NullPointerException here; an empty one removes slot 0, any other
		// value fills it, for example "category:music".
		if (!category.equals(""))
			mParams.put(PARAMS_KEY_CATEGORY, "category:" + category);
		else
			mParams.remove(PARAMS_KEY_CATEGORY);
	}

	public String getNeighborhood() {
		return mNeighborhood;
	}

	public void setNeighborhood(String neighborhood) {
		mNeighborhood = neighborhood;
		if (!neighborhood.equals(""))
			mParams.put(PARAMS_KEY_NEIGHBORHOOD, "neighborhood:" + neighborhood);
		else
			mParams.remove(PARAMS_KEY_NEIGHBORHOOD);
	}

	public String getGenre() {
		return mGenre;
	}

	public void setGenre(String genre) {
		mGenre = genre;
		if (!genre.equals(""))
			mParams.put(PARAMS_KEY_GENRE, "genre:" + genre);
		else
			mParams.remove(PARAMS_KEY_GENRE);
	}

	// == OVERRIDE ==
	
	@Override
	public String getBaseGAScreenName() {
		return GA_SCREEN_NAME;
	}
	
	@Override
	protected int getParamsCount() {
		// Matches the three slots 0 to 2 that the setters fill.
		return PARAMS_KEY_COUNT;
	}
}
