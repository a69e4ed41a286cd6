/*
 * Shows the theaters playing a film as a list, filtered to one chosen day and an optional name
 * keyword, and sorted by name or by distance. setObjid starts a loader with the film id and the
 * location, and its result reaches update through onLoadFinished. update keeps the full list in
 * mTheaters, clears the list and shows progress, and runs filterAndSortList on a background task.
 * It then attaches the result in mFilteredTheaters through addToList on the UI thread. Menu
 * choices change mSortType, mDateFilter and mDate and rerun update over the same mTheaters, and
 * the two listener interfaces report each new sort code or date string to the registered listener.
 */
package com.dalbebex.lib.msa.ui.fragment;

import android.app.SearchManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.dalbebex.core.CoreApplication;
import com.dalbebex.lib.msa.R;
import com.dalbebex.lib.msa.loader.TheaterDataLoader;
import com.dalbebex.lib.msa.model.Showtime;
import com.dalbebex.lib.msa.model.Theater;
import com.dalbebex.lib.msa.ui.FilmDetailsActivity;
import com.dalbebex.lib.msa.util.ActionHelper;
import com.dalbebex.lib.msa.util.VersionHelper;
import com.dalbebex.log.VvmLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("deprecation")
public class FilmShowtimesFragment extends BaseListFragment implements
		LoaderManager.LoaderCallbacks<List<Theater>> {

	/**
	 * Holds a row's text views in the row's tag, so a recycled row skips the findViewById lookups.
	 */
	static class ViewHolder {
		private TextView name;
		private TextView address;
		private TextView showtimes;
		private TextView distance;
	}

	/**
	 * Binds one Theater to each row. Rows are recycled, so every visual state that differs between
	 * theaters (icon, click listener, visibility) is set again on each call rather than only when
	 * the row is inflated.
	 */
	private class FilmShowtimesAdapter extends ArrayAdapter<Theater> {
		public FilmShowtimesAdapter(Context context, List<Theater> theaters) {
			super(context, 0, theaters);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			final Theater theater = getItem(position);

			// Only a fresh row is inflated and given a holder; a recycled convertView already
			// carries its holder in the tag read just below.
			if (view == null) {
				view = mInflater.inflate(
						R.layout.fragment_filmshowtimes_list_row, null);

				ViewHolder viewHolder = new ViewHolder();
				viewHolder.name = (TextView) view.findViewById(R.id.name);
				viewHolder.address = (TextView) view.findViewById(R.id.address);
				viewHolder.distance = (TextView) view.findViewById(R.id.distance);
				viewHolder.showtimes = (TextView) view
						.findViewById(R.id.showtimes);

				view.setTag(viewHolder);
			}

			ViewHolder viewHolder = (ViewHolder) view.getTag();

			if (theater != null) {
				CoreApplication
						.getVvmLogger()
						.d(VvmLogger.VvmLogType.APPLICATION, LOGTAG,
								"name: " + theater.getName());
				viewHolder.name.setText(theater.getName());
				viewHolder.address.setText(theater.getSpannedAddress());

				// The map query joins the address parts as "address city, state zip", so one
				// theater's row always opens the map for that theater's own location.
				viewHolder.address.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new ActionHelper(getActivity())
								.map(theater.getName(),
										theater.getAddress() + " "
												+ theater.getCity() + ", "
												+ theater.getState() + " "
												+ theater.getZipCode());
					}
				});

				// Showtimes are looked up for the selected day string mDate, so the same theater
				// row shows different text after the date filter changes.
				Showtime showtime = theater.getShowtimesByDate(mDate);
				if (showtime != null) {
					viewHolder.showtimes.setText(showtime.getSpannedShowtime());

					// With a non-empty ticket link, the showtimes text gets a money icon on its
					// right and opens the link when tapped. Otherwise both the icon and the
					// listener are cleared, because a recycled row may still hold those of another
					// theater.
					final String ticketLink = showtime.getTicketlink();
					if (ticketLink != null && !ticketLink.isEmpty()) {
						viewHolder.showtimes.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_money, 0);
						viewHolder.showtimes.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								new ActionHelper(getActivity())
								.viewUrl(ticketLink);
							}
						});
					} else {
						viewHolder.showtimes.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
						viewHolder.showtimes.setOnClickListener(null);
					}

					viewHolder.showtimes.setVisibility(View.VISIBLE);
				} else {
					viewHolder.showtimes.setVisibility(View.GONE);
				}

				// Distance is shown only when both coordinates are known, the same test that hides
				// the distance sort in onPrepareOptionsMenu.
				if (mLatitude != null && mLongitude != null) {
					viewHolder.distance.setVisibility(View.VISIBLE);
					viewHolder.distance.setText(theater.getDistance());
				} else {
					viewHolder.distance.setVisibility(View.GONE);
				}
			}

			return view;
		}
	}

	/**
	 * Loader id passed to initLoader in setObjid; initLoader reuses a loader that already has this
	 * id instead of creating a new one.
	 */
	private static final int THEATER_LOADER = 3;
	/**
	 * Selected day as yyyy-MM-dd in Locale.US, the key given to getShowtimesByDate; it is set to
	 * today in onActivityCreated and filterBarReset.
	 */
	private String mDate;
	private DateFilter mDateFilter;
	private onFilmSortChangedListener mSortListener;
	private onFilmDateFilterChangedListener mDateFilterListener;
	private SortType mSortType;
	/**
	 * Unfiltered theaters from the last update; every sort or date choice filters this same list
	 * again.
	 */
	private List<Theater> mTheaters;
	/**
	 * filterAndSortList replaces this list with a new one, so the list under an adapter that
	 * addToList attached never changes while a later filtering runs in the background.
	 */
	private volatile List<Theater> mFilteredTheaters = new ArrayList<Theater>();
	private SearchView mSearchView;

	private enum SortType {
		DISTANCE, NAME
	};

	/**
	 * The chosen menu day, today plus 0 to 3 days. It only drives which date item is checked,
	 * while mDate holds the matching date string.
	 */
	private enum DateFilter {
		TODAY, TOMORROW, DAY_AFTER_TOMORROW, DAY_AFTER_THAT
	}

	public interface onFilmDateFilterChangedListener {
		public void onFilmDateFilterChanged(String date);
	}

	public interface onFilmSortChangedListener {
		public void onFilmSortChanged(String sortType);
	}

	public static FilmShowtimesFragment newInstance() {
		return new FilmShowtimesFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = super.onCreateView(inflater, container, savedInstanceState);

		// Sets the bottom padding just before the first draw and then removes itself, so it runs
		// once; the left, top and right padding keep the values the base layout gave them.
		view.getViewTreeObserver().addOnPreDrawListener(
			    new ViewTreeObserver.OnPreDrawListener() {
			        @Override
					public boolean onPreDraw() {
			            view.getViewTreeObserver().removeOnPreDrawListener(this);
			            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), FilmShowtimesFragment.this.getResources().getDimensionPixelSize(R.dimen.film_showtimes_bottom_padding));
			            return true;
			        }});

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Clear the scroll listener
		getListView().setOnScrollListener(null);

		// The override below hides the footer button, so this list never shows one.
		setListFooterView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true);

		// The default sort follows the location: distance when both coordinates are set, otherwise
		// name. The listener receives the matching code, "dist" or "name".
		if (mLatitude != null && mLongitude != null) {
			mSortType = SortType.DISTANCE;
			if (mSortListener != null)
				mSortListener.onFilmSortChanged("dist");
		} else {
			mSortType = SortType.NAME;
			if (mSortListener != null)
				mSortListener.onFilmSortChanged("name");
		}

		mDateFilter = DateFilter.TODAY;

		// Today's date in the same yyyy-MM-dd format the showtimes are keyed by.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd",
				Locale.US);
		Date date = new Date();
		mDate = formatter.format(date);
		if (mDateFilterListener != null)
			mDateFilterListener.onFilmDateFilterChanged(mDate);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.options_details_film_showtimes, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Get searchable info
		SearchManager searchManager = (SearchManager) getActivity()
				.getSystemService(Context.SEARCH_SERVICE);
		mSearchView = (SearchView) menu.findItem(R.id.options_list_search)
				.getActionView();

		mSearchView.setSearchableInfo(searchManager
				.getSearchableInfo(getActivity().getComponentName()));

		if (mLatitude == null || mLongitude == null) {
			menu.findItem(R.id.options_list_sort_distance).setVisible(false);
		}

		// The list view hands back its adapter wrapped in a HeaderViewListAdapter, so the
		// FilmShowtimesAdapter is unwrapped to test for rows. With no adapter, as while update is
		// filtering, or with no rows, the sort menu is hidden and no check marks are set.
		final HeaderViewListAdapter hlvAdapter = (HeaderViewListAdapter) getListView()
				.getAdapter();
		FilmShowtimesAdapter listAdapter = null;
		if (hlvAdapter != null)
			listAdapter = (FilmShowtimesAdapter) hlvAdapter
					.getWrappedAdapter();
		if (listAdapter == null || listAdapter.isEmpty())
			menu.findItem(R.id.options_list_sort).setVisible(false);
		else {
			menu.findItem(R.id.options_list_sort).setVisible(true);

			switch (mDateFilter) {
			case TODAY:
				menu.findItem(R.id.options_list_date_1).setChecked(true);
				break;
			case TOMORROW:
				menu.findItem(R.id.options_list_date_2).setChecked(true);
				break;
			case DAY_AFTER_TOMORROW:
				menu.findItem(R.id.options_list_date_3).setChecked(true);
				break;
			case DAY_AFTER_THAT:
				menu.findItem(R.id.options_list_date_4).setChecked(true);
				break;
			}

			switch (mSortType) {
			case NAME:
				menu.findItem(R.id.options_list_sort_name).setChecked(true);
				break;
			case DISTANCE:
				menu.findItem(R.id.options_list_sort_distance).setChecked(true);
				break;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for the six sort and date items; any other item is left to the superclass.
		boolean handled = true;

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd",
				Locale.US);
		Calendar calendar = Calendar.getInstance();
		Date date = new Date();

		final FilmDetailsActivity activity = (FilmDetailsActivity) getActivity();

		if (item.getItemId() == R.id.options_list_sort_distance) {
			mSortType = SortType.DISTANCE;
			update(mTheaters);
			if (mSortListener != null)
				mSortListener.onFilmSortChanged("dist");

		} else if (item.getItemId() == R.id.options_list_sort_name) {
			mSortType = SortType.NAME;
			update(mTheaters);
			if (mSortListener != null)
				mSortListener.onFilmSortChanged("name");
		}

		else if (item.getItemId() == R.id.options_list_date_1) {
			mDate = dateFormat.format(date);

			mDateFilter = DateFilter.TODAY;
			update(mTheaters);
			if (mDateFilterListener != null)
				mDateFilterListener.onFilmDateFilterChanged(mDate);
		}

		else if (item.getItemId() == R.id.options_list_date_2) {
			// Adding to DAY_OF_YEAR rolls over into the next month or year, so the last day of a
			// month plus 1 gives the first day of the next month.
			calendar.setTime(date); // sets calendar time/date
			calendar.add(Calendar.DAY_OF_YEAR, 1); // adds one day
			mDate = dateFormat.format(calendar.getTime());

			mDateFilter = DateFilter.TOMORROW;
			if (mDateFilterListener != null)
				mDateFilterListener.onFilmDateFilterChanged(mDate);
			update(mTheaters);
		}

		else if (item.getItemId() == R.id.options_list_date_3) {
			calendar.setTime(date); // sets calendar time/date
			calendar.add(Calendar.DAY_OF_YEAR, 2); // adds two days
			mDate = dateFormat.format(calendar.getTime());

			mDateFilter = DateFilter.DAY_AFTER_TOMORROW;
			if (mDateFilterListener != null)
				mDateFilterListener.onFilmDateFilterChanged(mDate);
			update(mTheaters);
		}

		else if (item.getItemId() == R.id.options_list_date_4) {
			calendar.setTime(date); // sets calendar time/date
			calendar.add(Calendar.DAY_OF_YEAR, 3); // adds three days
			mDate = dateFormat.format(calendar.getTime());

			mDateFilter = DateFilter.DAY_AFTER_THAT;
			if (mDateFilterListener != null)
				mDateFilterListener.onFilmDateFilterChanged(mDate);
			update(mTheaters);
		}
		
		else {
			// Items this fragment does not own, such as search, fall through to the base handling.
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public void addToList() {
		// An empty filter result shows the "No showtimes available." text. Otherwise a new adapter
		// is attached over the list that filterAndSortList just published.
		if (mFilteredTheaters == null || mFilteredTheaters.isEmpty())
			showNoResultsFound();
		else {
			FilmShowtimesAdapter adapter = new FilmShowtimesAdapter(
					getActivity(), mFilteredTheaters);
			getListView().setAdapter(adapter);
		}
	}

	@Override
	public String getBaseGAScreenName() {
		return "film-showtimes";
	}

	@Override
	public void showNoResultsFound() {
		super.showNoResultsFound();

		TextView text = (TextView) getView().findViewById(R.id.empty_text);
		text.setText("No showtimes available.");
	}

	/**
	 * Must be called on the UI thread, since AsyncTask.execute and onPreExecute touch the list
	 * view. Each call starts a new task over the list passed in, and that list becomes mTheaters
	 * for later menu choices.
	 */
	public void update(List<Theater> theaters) {
		mTheaters = theaters;

		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
				showProgressIndicator();
				// Detaching the adapter clears the old rows while filtering runs in the
				// background.
				getListView().setAdapter(null);
			}

			@Override
			protected Void doInBackground(Void... params) {
				filterAndSortList();

				return null;
			}

			@Override
			protected void onPostExecute(Void v) {
				// A fragment that has left its activity meanwhile has no list to fill.
				if (getActivity() == null)
					return;

				// On Honeycomb and later the action bar menu is rebuilt, so the sort menu's
				// visibility and check marks follow the new state.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					VersionHelper.refreshActionBarMenu(getActivity());

				addToList();
			}
		};

		task.execute();
	}

	@Override
	protected void setListFooterView() {
		footerButton.setVisibility(View.GONE);
	}

	/**
	 * Runs on the background thread. It reads mTheaters, mDate, mKeywords and mSortType, and
	 * shares its result only through the final assignment to mFilteredTheaters.
	 */
	protected void filterAndSortList() {

		// Filter
		List<Theater> filteredTheaters = new ArrayList<Theater>();
		for (Theater theater : mTheaters) {
			Showtime showtime = theater.getShowtimesByDate(mDate);

			// A theater with no showtimes on mDate is dropped, whatever the keyword.
			if (showtime != null) {
				if (mKeywords == null || mKeywords.isEmpty()) {
					filteredTheaters.add(theater);
				} else {
					// Pattern.quote treats the keyword as literal text, so "A.B" matches only
					// "A.B". CASE_INSENSITIVE with find() then makes this a case-blind substring
					// test: the keyword "cine" keeps "Downtown Cinema".
					Matcher matcher = Pattern.compile(Pattern.quote(mKeywords),
							Pattern.CASE_INSENSITIVE).matcher(theater.getName());

					// The ones whose name contains the keyword
					if (matcher.find())
						filteredTheaters.add(theater);
				}
			}
		}

		Comparator<Theater> theaterComparator = null;
		switch (mSortType) {
		case NAME:
			theaterComparator = new Comparator<Theater>() {
				@Override
				public int compare(Theater theater1, Theater theater2) {
					// Both names are lower-cased in Locale.US before comparing, so "alpha" sorts
					// before "Beta" whatever the device locale.
					return theater1.getName().toLowerCase(Locale.US)
							.compareTo(theater2.getName().toLowerCase(Locale.US));
				}
			};
			break;

		case DISTANCE:
			theaterComparator = new Comparator<Theater>() {
				@Override
				public int compare(Theater theater1, Theater theater2) {
					final Double dist1 = theater1.getRawDistance();
					final Double dist2 = theater2.getRawDistance();

					// A theater without a raw distance sorts after those with one, and the null is
					// logged. Theaters that both lack one keep their order, since Collections.sort is
					// stable.
					int dist = 0;
					if (dist1 != null && dist2 != null) {
						dist = theater1.getRawDistance().compareTo(
								theater2.getRawDistance());
					} else {
						if (dist1 == null)
							CoreApplication
							.getVvmLogger()
							.e(VvmLogger.VvmLogType.APPLICATION,
									LOGTAG,
									"raw distance is null for theater "
											+ theater1.getName());
						else if (dist2 == null)
							CoreApplication
							.getVvmLogger()
							.e(VvmLogger.VvmLogType.APPLICATION,
									LOGTAG,
									"raw distance is null for theater "
											+ theater2.getName());
						// For example, dist1 null and dist2 2.5 gives 1, so the first theater goes
						// after. dist1 1.0 and dist2 null gives -1. Both null gives 0.
						dist = (dist1 == null) ? ((dist2 == null) ? 0 : 1) : -1;
					}

					return dist;
				}
			};
			break;
		}

		if (theaterComparator != null)
			Collections.sort(filteredTheaters, theaterComparator);
		else
			throw new IllegalStateException("SortType is null");
		// Assigned only once sorting has finished, so the volatile field never exposes a
		// half-built list to the UI thread.
		mFilteredTheaters = filteredTheaters;
	}

	/**
	 * Restores the defaults set in onActivityCreated and clears and collapses the search view. It
	 * does not call update itself, and it needs onPrepareOptionsMenu to have run first, since that
	 * is where mSearchView is set.
	 */
	public void filterBarReset() {
		if (mLatitude != null && mLongitude != null) {
			mSortType = SortType.DISTANCE;
			if (mSortListener != null)
				mSortListener.onFilmSortChanged("dist");
		} else {
			mSortType = SortType.NAME;
			if (mSortListener != null)
				mSortListener.onFilmSortChanged("name");
		}

		mDateFilter = DateFilter.TODAY;

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd",
				Locale.US);
		Date date = new Date();
		mDate = formatter.format(date);
		if (mDateFilterListener != null)
			mDateFilterListener.onFilmDateFilterChanged(mDate);

		mSearchView.setQuery("", false);
		mSearchView.setIconified(true);
	}

	@Override
	protected int getParamsCount() {
		return 0;
	}

	public void addFilmDateFilterChangedListener(
			onFilmDateFilterChangedListener listener) {
		mDateFilterListener = listener;
	}

	public void addFilmSortChangeListener(onFilmSortChangedListener listener) {
		mSortListener = listener;
	}

	/**
	 * The loader receives "objid" and a "latlong" string made of both coordinates joined by a
	 * comma.
	 */
	public void setObjid(int id) {
		Bundle passedParams = new Bundle();
		passedParams.putInt("objid", id);
		passedParams.putString("latlong", mLatitude + "," + mLongitude);

		getLoaderManager().initLoader(THEATER_LOADER, passedParams, this);
	}

	// Film theater loader
	@Override
	public Loader<List<Theater>> onCreateLoader(int loaderId, Bundle passedParams) {
		// The loader is built from the bundle given to initLoader in setObjid.
		return new TheaterDataLoader(getActivity(),
				mSolrApiClient, passedParams);
	}

	@Override
	public void onLoadFinished(Loader<List<Theater>> listLoader, List<Theater> theaters) {
		// Each loaded result runs through the same filter and sort path as a menu change.
		update(theaters);
	}

	@Override
	public void onLoaderReset(Loader<List<Theater>> listLoader) {
	}
}
