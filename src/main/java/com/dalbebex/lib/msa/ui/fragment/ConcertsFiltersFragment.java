/*
 * Keeps the concert filter screen's artist, date and venue spinners in step with string values in
 * mFilters. The constructor seeds each key, including a fixed date sort, and builds the spinner
 * listeners, which prepareUi attaches once the view exists. Each listener stores an empty string
 * when its spinner's default entry is picked. resetFilters sets every spinner back to index 0 and
 * writes the defaults into the map.
 */
package com.dalbebex.lib.msa.ui.fragment;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.dalbebex.core.CoreApplication;
import com.dalbebex.lib.msa.R;
import com.dalbebex.lib.msa.model.Artist;
import com.dalbebex.lib.msa.model.Date;
import com.dalbebex.lib.msa.model.Venue;
import com.dalbebex.log.VvmLogger;

public class ConcertsFiltersFragment extends BaseFiltersFragment {
	private static final String LOGTAG = "ConcertsFiltersFragment";

	//Default Filter Spinner Values
	private static final String FILTERS_DEFAULT_ARTIST = Artist.getDefaultArtist().getName();
	private static final String FILTERS_DEFAULT_DATE = "Date";
	private static final String FILTERS_DEFAULT_VENUE = Venue.getDefaultVenue().getName();

	// ui layout
	protected final int mFragmentLayoutId = R.layout.fragment_filters_concerts;

	//Ui Listeners
	private final AdapterView.OnItemSelectedListener mDateSpinnerListener;
	private final AdapterView.OnItemSelectedListener mArtistSpinnerListener;
	private final AdapterView.OnItemSelectedListener mVenueSpinnerListener;

	public ConcertsFiltersFragment() {
		CoreApplication.getVvmLogger().d(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "ConcertsFiltersFragment()");
		mFilters.put("artist", "");
		mFilters.put("date", "");
		mFilters.put("venue", "");
		// Sort stays date: no sort buttons are wired here and selectDefaultSort does nothing.
		mFilters.put("sort", "date");

		mArtistSpinnerListener = new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String filter = ((Artist)parent.getItemAtPosition(position)).getName();
				if (FILTERS_DEFAULT_ARTIST.equals(filter)) {
					filter = "";
				}
				mFilters.put("artist", filter);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		};

		mDateSpinnerListener = new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Date items supply their filter string through getFilter, so no parsing is
				// needed; only the value Date becomes an empty filter.
				String filter = ((Date)parent.getItemAtPosition(position)).getFilter();
				
				if (FILTERS_DEFAULT_DATE.equals(filter)) {
					filter = "";
				}
				
				mFilters.put("date", filter);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		};
		
		mVenueSpinnerListener = new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Object tmp = parent.getItemAtPosition(position);
				// Items that are not Venue objects are ignored, and the previous venue filter
				// stays in place.
				if (tmp instanceof Venue) {
					String filter = ((Venue) tmp).getName();
	
					if (FILTERS_DEFAULT_VENUE.equals(filter)) {
						filter = "";
					}
					mFilters.put("venue", filter);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		};
	}

	@Override
	public void resetFilters() {
		super.resetFilters();
		// getView is used without a null check, so this must run after the fragment's view is
		// created.
		View fragment = getView();

		Spinner artistSpinner = (Spinner)fragment.findViewById(R.id.artist_spinner);
		artistSpinner.setSelection(0);
		
		Spinner dateSpinner = (Spinner)fragment.findViewById(R.id.date_spinner);
		dateSpinner.setSelection(0);
		
		Spinner venueSpinner = (Spinner)fragment.findViewById(R.id.venue_spinner);
		venueSpinner.setSelection(0);
		
		// Written directly too, so the map holds the defaults without waiting on the spinners'
		// selection callbacks.
		mFilters.put("artist", "");
		mFilters.put("date", "");
		mFilters.put("venue", "");
		mFilters.put("sort", "date");
	}

	@Override
	public void selectDefaultSort() {
	}

	/*
	 * UI
	 */

	@Override
	protected void prepareUi() {
		super.prepareUi();
		View fragment = getView();

		Spinner artistSpinner = (Spinner)fragment.findViewById(R.id.artist_spinner);
		artistSpinner.setOnItemSelectedListener(mArtistSpinnerListener);

		Spinner dateSpinner = (Spinner)fragment.findViewById(R.id.date_spinner);
		dateSpinner.setOnItemSelectedListener(mDateSpinnerListener);

		Spinner venueSpinner = (Spinner)fragment.findViewById(R.id.venue_spinner);
		venueSpinner.setOnItemSelectedListener(mVenueSpinnerListener);
	}

	@Override
	protected int getFragmentLayoutId() {
		return mFragmentLayoutId;
	}
}
