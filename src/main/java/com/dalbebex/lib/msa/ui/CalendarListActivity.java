/*
 * Calendar screen for events. It sets its layout and drawer in onCreate and turns a filters
 * submission into list criteria (category, date, genre, neighborhood, sort) before loading the
 * list. Submitting filters, resetting the bar and picking the search menu item each record a
 * tracker event in the "calendar-filter" category. Its sitepage string comes from the list
 * fragment for a given position, "Top" by default.
 */
package com.dalbebex.lib.msa.ui;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.dalbebex.lib.msa.Application;
import com.dalbebex.lib.msa.R;
import com.dalbebex.lib.msa.ui.fragment.CalendarListFragment;

import java.util.Map;

public class CalendarListActivity extends BaseEventsListActivity {

    public static final String LOGTAG = "CalendarListActivity";
    
    protected static final String OAS_SITEPAGE = "android-events";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_calendar);
        // The drawer is set up after setContentView, since it works on views from this layout.
        initDrawerLayout();
    }

    @Override
    public void onResume() {
        super.onResume();

        CalendarListFragment calendarListFragment = (CalendarListFragment) getSupportFragmentManager().findFragmentById(getListFragmentId());
        calendarListFragment.getBaseGAScreenName();
    }
    
    @Override
    public void onFiltersSubmitted(Map<String, String> filters) {
        // super runs first, so the list is cleared and the keyword set before the category, date,
        // genre, neighborhood and sort are applied. The load comes last.
        super.onFiltersSubmitted(filters);
        
        CalendarListFragment calendarListFragment = (CalendarListFragment) getSupportFragmentManager().findFragmentById(getListFragmentId());
        calendarListFragment.setCategory((filters.get("category")));
        calendarListFragment.setDate(filters.get("date"));
        calendarListFragment.setGenre(filters.get("genre"));
        calendarListFragment.setNeighborhood(filters.get("neighborhood"));
        calendarListFragment.setSort(filters.get("sort"));
        calendarListFragment.addToList();

        calendarListFragment.getBaseGAScreenName();

		// The executed event also carries the fragment's getFilters() result and a value of 0.
		Application.gaTrackerHelper.recordEventHit(this, "calendar-filter", "executed",
				calendarListFragment.getFilters(), 0L);
    }
    
    @Override
    public void onFilterBarReset() {
	super.onFilterBarReset();
	
	CalendarListFragment calendarListFragment = (CalendarListFragment) getSupportFragmentManager().findFragmentById(getListFragmentId());
  		
	calendarListFragment.getBaseGAScreenName();

	// The reset event is recorded only after super.onFilterBarReset has returned.
	Application.gaTrackerHelper.recordEventHit(this, "calendar-filter", "reset");
    }

    @Override
    protected int getListFragmentId() {
        return R.id.fragment_calendarlist;
    }

    @Override
    public String getOASSitepage() {
        return this.getOASSitepage("Top");
    }

    /**
     * Delegates to the list fragment; e.g. getOASSitepage() asks it for position "Top".
     */
    public String getOASSitepage(String pos) {
        CalendarListFragment baseListFragment = (CalendarListFragment) getSupportFragmentManager().findFragmentById(
                getListFragmentId());
        return baseListFragment.getOasFromPosition(pos);
    }

    @Override
    protected String getType() {
        return EventDetailsActivity.TYPE_CALENDAR;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Only the search item records the "opened" event, and every item is then passed on to
    	// super.
    	if (item.getItemId() == R.id.options_list_search) {
			Application.gaTrackerHelper.recordEventHit(this, "calendar-filter", "opened");
		}
    	
		return super.onOptionsItemSelected(item);
    }
}
