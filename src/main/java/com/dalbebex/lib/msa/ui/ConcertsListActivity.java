/*
 * Concerts screen for events. It sets its layout and drawer in onCreate and applies artist, date
 * and venue from a filters submission to the list fragment before loading. Submitting filters,
 * resetting the bar and picking the search menu item each record a tracker event in the
 * "concerts-filter" category. Its sitepage string comes from the list fragment for a given
 * position, "Top" by default.
 */
package com.dalbebex.lib.msa.ui;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.dalbebex.core.CoreApplication;
import com.dalbebex.lib.msa.Application;
import com.dalbebex.lib.msa.R;
import com.dalbebex.lib.msa.ui.fragment.ConcertsListFragment;
import com.dalbebex.log.VvmLogger;

import java.util.Map;

/**
 * An activity representing a list of Concerts.
 */
public class ConcertsListActivity extends BaseEventsListActivity {

    private static final String LOGTAG = "ConcertsListActivity";
    
    protected static final String OAS_SITEPAGE = "android-concerts";

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CoreApplication.getVvmLogger().d(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "onCreate()");

        setContentView(R.layout.activity_concerts);
        // The drawer is set up after setContentView, since it works on views from this layout.
        initDrawerLayout();
    }

    @Override
    public void onResume() {
        super.onResume();

        ConcertsListFragment concertsListFragment = (ConcertsListFragment) getSupportFragmentManager().findFragmentById(getListFragmentId());
        concertsListFragment.getBaseGAScreenName();
    }
    
    @Override
    public void onFiltersSubmitted(Map<String, String> filters) {
        // super runs first so that its work on the list is done before the concert fields are set;
        // addToList then loads with all of them.
        super.onFiltersSubmitted(filters);
        
        ConcertsListFragment concertsListFragment = (ConcertsListFragment) getSupportFragmentManager().findFragmentById(getListFragmentId());
        concertsListFragment.setArtist((filters.get("artist")));
        concertsListFragment.setDate(filters.get("date"));
        concertsListFragment.setVenue(filters.get("venue"));
        concertsListFragment.addToList();
        
        concertsListFragment.getBaseGAScreenName();

		// The executed event also carries the fragment's getFilters() result and a value of 0.
		Application.gaTrackerHelper.recordEventHit(this, "concerts-filter", "executed",
				concertsListFragment.getFilters(), 0L);
    }
    
    @Override
    public void onFilterBarReset() {
	super.onFilterBarReset();
	  
	ConcertsListFragment concertsListFragment = (ConcertsListFragment) getSupportFragmentManager().findFragmentById(getListFragmentId());
		
	concertsListFragment.getBaseGAScreenName();
	 
	// The reset event is recorded only after super.onFilterBarReset has returned.
	Application.gaTrackerHelper.recordEventHit(this, "concerts-filter", "reset");
    }

    @Override
    protected int getListFragmentId() {
        return R.id.fragment_concertslist;
    }

    @Override
    public String getOASSitepage() {
        return this.getOASSitepage("Top");
    }

    /**
     * Delegates to the list fragment; e.g. getOASSitepage() asks it for position "Top".
     */
    public String getOASSitepage(String pos) {
        ConcertsListFragment baseListFragment = (ConcertsListFragment) getSupportFragmentManager().findFragmentById(
                getListFragmentId());
        return baseListFragment.getOasFromPosition(pos);
    }

    @Override
    protected String getType() {
        // Reports the fixed type string "concert".
        return "concert";
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	// Only the search item records the "opened" event, and every item is then passed on to super.
	if (item.getItemId() == R.id.options_list_search) {
	    Application.gaTrackerHelper.recordEventHit(this, "concerts-filter", "opened");
	}
	
	return super.onOptionsItemSelected(item);
    }
}
