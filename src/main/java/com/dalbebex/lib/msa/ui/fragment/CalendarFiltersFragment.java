/*
 * Turns the calendar filter screen's sort buttons and four spinners into string values in the
 * shared mFilters map. The constructor seeds every key with its default and builds one selection
 * listener per spinner. prepareUi, which needs the fragment's view, attaches them. Each listener
 * maps its spinner's default entry to an empty string, so an empty value means no filter, and
 * resetFilters returns both the widgets and the map to that state.
 */
package com.dalbebex.lib.msa.ui.fragment;

import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.dalbebex.core.CoreApplication;
import com.dalbebex.lib.msa.R;
import com.dalbebex.lib.msa.model.Category;
import com.dalbebex.lib.msa.model.Genre;
import com.dalbebex.lib.msa.model.Neighborhood;
import com.dalbebex.log.VvmLogger;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CalendarFiltersFragment extends BaseFiltersFragment {
	private static final String LOGTAG = "CalendarFiltersFragment";

	//Default Filter Spinner Values
	private static final String FILTERS_DEFAULT_CATEGORY = Category.getDefaultCategory().getName();
	/**
	 * The date spinner's default entry is the literal label Date, not a model object.
	 */
	private static final String FILTERS_DEFAULT_DATE = "Date";
	private static final String FILTERS_DEFAULT_GENRE = Genre.getDefaultGenre().getName();
	private static final String FILTERS_DEFAULT_NEIGHBORHOOD = Neighborhood.getDefaultNeighborhood().getName();

	// ui layout
	protected final int mFragmentLayoutId = R.layout.fragment_filters_calendar;

	//Ui Listeners
	private final AdapterView.OnItemSelectedListener mDateSpinnerListener;
	private final AdapterView.OnItemSelectedListener mCategorySpinnerListener;
	private final AdapterView.OnItemSelectedListener mGenreSpinnerListener;
	private final AdapterView.OnItemSelectedListener mNeighborhoodSpinnerListener;

	public CalendarFiltersFragment() {
		CoreApplication.getVvmLogger().d(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "NewsFiltersFragment()");
		// Seeded at construction so every key exists before the user touches a spinner; sort
		// starts as date.
		mFilters.put("category", "");
		mFilters.put("date", "");
		mFilters.put("genre", "");
		mFilters.put("neighborhood", "");
		mFilters.put("sort", "date");

		mCategorySpinnerListener = new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Names are compared with equals, so any item whose name matches the default
				// category's name also counts as no filter.
				String filter = ((Category)parent.getItemAtPosition(position)).getName();
				if (FILTERS_DEFAULT_CATEGORY.equals(filter)) {
					filter = "";
				}
				mFilters.put("category", filter);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		};

		mDateSpinnerListener = new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Date items are strings in the form "EEE, MMM dd yyyy"; a picked day is rewritten
				// as yyyy-MM-dd for the filter.
				String filter = (String)parent.getItemAtPosition(position);
				Calendar cal = Calendar.getInstance();
				// The Date label skips parsing and reaches the check below unchanged, which turns
				// it into an empty filter.
				if (!filter.contentEquals("Date")) {
					try {
						// SimpleDateFormat built without a locale reads day and month names in the
						// device's default locale.
						DateFormat formatter = new SimpleDateFormat ("EEE, MMM dd yyyy");
						cal.setTime(formatter.parse(filter));
						filter = android.text.format.DateFormat.format("yyyy-MM-dd", cal.getTime()).toString();
					} catch (ParseException e) {
						// When parsing fails, setTime never ran, so cal still holds the current
						// time and today's date is stored.
						filter = android.text.format.DateFormat.format("yyyy-MM-dd", cal.getTime()).toString();
					}
				}
				if (FILTERS_DEFAULT_DATE.equals(filter)) {
					filter = "";
				}
				mFilters.put("date", filter);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		};
		
		mGenreSpinnerListener = new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String filter = ((Genre)parent.getItemAtPosition(position)).getName();
				if (FILTERS_DEFAULT_GENRE.equals(filter)) {
					filter = "";
				}
				mFilters.put("genre", filter);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		};
		
		mNeighborhoodSpinnerListener = new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String filter = ((Neighborhood)parent.getItemAtPosition(position)).getName();
				if (FILTERS_DEFAULT_NEIGHBORHOOD.equals(filter)) {
					filter = "";
				}
				mFilters.put("neighborhood", filter);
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

		RadioButton sortButton = (RadioButton)fragment.findViewById(R.id.filter_sort_date);
		sortButton.setChecked(true);

		Spinner categorySpinner = (Spinner)fragment.findViewById(R.id.category_spinner);
		// Index 0 is the default entry of each spinner.
		categorySpinner.setSelection(0);
		
		Spinner dateSpinner = (Spinner)fragment.findViewById(R.id.date_spinner);
		dateSpinner.setSelection(0);
		
		Spinner genreSpinner = (Spinner)fragment.findViewById(R.id.genre_spinner);
		genreSpinner.setSelection(0);
		
		Spinner neighborhoodSpinner = (Spinner)fragment.findViewById(R.id.neighborhood_spinner);
		neighborhoodSpinner.setSelection(0);
		
		// The map is also written directly, so it holds the defaults without waiting on the
		// spinners' selection callbacks.
		mFilters.put("category", "");
		mFilters.put("date", "");
		mFilters.put("genre", "");
		mFilters.put("neighborhood", "");
		mFilters.put("sort", "date");
	}

	@Override
	public void selectDefaultSort() {
		View fragment = getView();
		RadioButton sortButton = (RadioButton)fragment.findViewById(R.id.filter_sort_date);
		// performClick runs the sort button's click listener set in prepareUi, so the sort change
		// takes the same path as a tap.
		sortButton.performClick();
	}

	/*
	 * UI
	 */

	@Override
	protected void prepareUi() {
		super.prepareUi();
		View fragment = getView();
		// Both sort buttons share mSortButtonClickListener.
		fragment.findViewById(R.id.filter_sort_date).setOnClickListener(mSortButtonClickListener);
		fragment.findViewById(R.id.filter_sort_distance).setOnClickListener(mSortButtonClickListener);

		Spinner categorySpinner = (Spinner)fragment.findViewById(R.id.category_spinner);
		categorySpinner.setOnItemSelectedListener(mCategorySpinnerListener);

		Spinner dateSpinner = (Spinner)fragment.findViewById(R.id.date_spinner);
		dateSpinner.setOnItemSelectedListener(mDateSpinnerListener);

		Spinner genreSpinner = (Spinner)fragment.findViewById(R.id.genre_spinner);
		genreSpinner.setOnItemSelectedListener(mGenreSpinnerListener);

		Spinner neighborhoodSpinner = (Spinner)fragment.findViewById(R.id.neighborhood_spinner);
		neighborhoodSpinner.setOnItemSelectedListener(mNeighborhoodSpinnerListener);
	}

	@Override
	protected int getFragmentLayoutId() {
		return mFragmentLayoutId;
	}
}
