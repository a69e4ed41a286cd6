/*
 * Keeps the restaurant filter choices in the inherited mFilters string map under the keys
 * "cuisine", "feature", "neighborhood" and "sort". The constructor seeds these keys with empty
 * strings and "best", and resetFilters writes the same values back after resetting the widgets.
 * prepareUi looks the widgets up through getView(), so it needs the fragment's view to exist; it
 * attaches the sort click listener and three spinner listeners. Each spinner listener stores the
 * chosen model name, or an empty string when the model's default entry is picked.
 */
package com.dalbebex.lib.msa.ui.fragment;

import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.dalbebex.core.CoreApplication;
import com.dalbebex.lib.msa.R;
import com.dalbebex.lib.msa.model.Cuisine;
import com.dalbebex.lib.msa.model.Feature;
import com.dalbebex.lib.msa.model.Neighborhood;
import com.dalbebex.log.VvmLogger;

public class RestaurantsFiltersFragment extends BaseFiltersFragment {

	// log tag
	private static final String LOGTAG = "ConcertsFiltersFragment";
	/**
	 * Resolved once when the class loads; the spinner listeners compare selected names against
	 * these to detect the entry that means no filter.
	 */
	private static final String FILTERS_DEFAULT_CUISINE = Cuisine
			.getDefaultCuisine().getName();
	private static final String FILTERS_DEFAULT_FEATURE = Feature
			.getDefaultFeature().getName();
	private static final String FILTERS_DEFAULT_NEIGHBORHOOD = Neighborhood
			.getDefaultNeighborhood().getName();

	protected final int mFragmentLayoutId = R.layout.fragment_filters_restaurants;

	@Override
	public void resetFilters() {
		super.resetFilters();

		// Reset Sort Method
		View view = getView();
		RadioButton rb = (RadioButton) view.findViewById(R.id.filter_sort_rating);
		// The rating button is checked and the second radio group is cleared, so only one sort
		// option stays selected across the two groups.
		rb.setChecked(true);
		((RadioGroup) view.findViewById(R.id.filter_sort_group2)).clearCheck();
		

		// reset Cuisine
		Spinner spinner = (Spinner) view.findViewById(R.id.cuisine_spinner);
		// Position 0 is simply the first entry in the spinner; the filter values are written
		// directly below, so they hold whether or not the selection listener fires.
		spinner.setSelection(0);

		// reset Feature
		spinner = (Spinner) view.findViewById(R.id.feature_spinner);
		spinner.setSelection(0);

		// reset Neighborhoods
		spinner = (Spinner) view.findViewById(R.id.neighborhood_spinner);
		spinner.setSelection(0);
		
		// The same four values the constructor seeds, so a reset matches a fresh fragment.
		mFilters.put("cuisine", "");
		mFilters.put("feature", "");
		mFilters.put("neighborhood", "");
		mFilters.put("sort", "best");
		


	}

	
	/**
	 * performClick, unlike setChecked, also runs the click listener attached in prepareUi.
	 */
	@Override
	public void selectDefaultSort() {
		((RadioButton) getView().findViewById(R.id.filter_sort_rating))
				.performClick();
	}

	@Override
	protected int getFragmentLayoutId() {
		return mFragmentLayoutId;
	}
	private final AdapterView.OnItemSelectedListener mCuisineSpinnerListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			String result = "";

			// The cast assumes the spinner's adapter holds Cuisine objects; any other item type
			// throws ClassCastException here.
			result = ((Cuisine) parent.getItemAtPosition(position)).getName();

			// the default entry means "no filter"
			if (FILTERS_DEFAULT_CUISINE.equals(result)) {
				result = "";
			}

		
			mFilters.put("cuisine", result);
		}

		// Leaves the last stored cuisine value unchanged.
		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	private final AdapterView.OnItemSelectedListener mFeatureSpinnerListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			String result = "";

			// If the default Feature entry is picked, its name matches FILTERS_DEFAULT_FEATURE and
			// the stored filter becomes "".
			result = ((Feature) parent.getItemAtPosition(position)).getName();

			// the default entry means "no filter"
			if (FILTERS_DEFAULT_FEATURE.equals(result)) {
				result = "";
			}

			mFilters.put("feature", result);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	private final AdapterView.OnItemSelectedListener mNeighborhoodSpinnerListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			String result = "";

			// Same default-to-empty mapping as the other two listeners, stored under
			// "neighborhood".
			result = ((Neighborhood) parent.getItemAtPosition(position))
					.getName();

			// the default entry means "no filter"
			if (FILTERS_DEFAULT_NEIGHBORHOOD.equals(result)) {
				result = "";
			}

			mFilters.put("neighborhood", result);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	/**
	 * Seeds mFilters before any view exists, so the filter values can be read before the spinners
	 * ever report a selection.
	 */
	public RestaurantsFiltersFragment(){
		CoreApplication.getVvmLogger().d(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "BarsAndClubsFiltersFragment()");
		mFilters.put("cuisine", "");
		mFilters.put("feature", "");
		mFilters.put("neighborhood", "");
		mFilters.put("sort", "best");
		
	}
	
	@Override
	protected void prepareUi() {
		super.prepareUi();

		View view = getView();

		// Hook up sort radio buttons to listeners
		view.findViewById(R.id.filter_sort_rating).setOnClickListener(mSortButtonClickListener);
		// Both sort buttons share the inherited mSortButtonClickListener.
		view.findViewById(R.id.filter_sort_distance).setOnClickListener(mSortButtonClickListener);
	

		// Sets spinners' OnItemSelectedListener event
		Spinner spinner = (Spinner) view.findViewById(R.id.cuisine_spinner);
		spinner.setOnItemSelectedListener(mCuisineSpinnerListener);

		spinner = (Spinner) view.findViewById(R.id.feature_spinner);
		spinner.setOnItemSelectedListener(mFeatureSpinnerListener);
		spinner = (Spinner) view.findViewById(R.id.neighborhood_spinner);
		spinner.setOnItemSelectedListener(mNeighborhoodSpinnerListener);
	

	}


}
