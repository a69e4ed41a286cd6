/*
 * Lists restaurants in a RestaurantsListFragment with a navigation drawer. Filters submitted
 * through the base class, meaning cuisine, feature, neighborhood and three on/off flags, are
 * copied onto the fragment, which then reloads. Opening, executing and resetting filters are each
 * logged as analytics events, and getType marks the selected locations as restaurants for
 * LocationDetailsActivity.
 */
package com.dalbebex.lib.msa.ui;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.dalbebex.core.CoreApplication;
import com.dalbebex.lib.msa.Application;
import com.dalbebex.lib.msa.R;
import com.dalbebex.lib.msa.ui.fragment.RestaurantsListFragment;
import com.dalbebex.log.VvmLogger;

import java.util.Map;

public class RestaurantsListActivity extends BaseLocationsListActivity {


  private static final String LOGTAG = RestaurantsListActivity.class.getSimpleName();

  /**
   * getOASSitepage here asks the fragment instead of returning this constant.
   */
  protected static final String OAS_SITEPAGE = "android-restaurants";

  @Override
  public void onCreate(final Bundle inputState) {
    super.onCreate(inputState);

    CoreApplication.getVvmLogger().d(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "onCreate()");

    setContentView(R.layout.activity_restaurants);

    // Called after setContentView so the drawer is set up on the layout just inflated.
    this.initDrawerLayout();

  }

  @Override
  public void onResume() {
    super.onResume();

    final RestaurantsListFragment listFragment = (RestaurantsListFragment) this.getSupportFragmentManager().findFragmentById(getListFragmentId());
    listFragment.getBaseGAScreenName();
  }

  @Override
  public void onFiltersSubmitted(Map<String, String> filters) {
    super.onFiltersSubmitted(filters);

    final RestaurantsListFragment listFragment = (RestaurantsListFragment) this.getSupportFragmentManager().findFragmentById(getListFragmentId());
    // Map.get yields null for an absent key, so unset filters are passed on as null.
    listFragment.setCuisine(filters.get("cuisine"));
    listFragment.setFeature(filters.get("feature"));
    listFragment.setNeighborhood(filters.get("neighborhood"));
    // Presence alone sets a flag, whatever its value; the flags are applied in the order bestof,
    // criticspick, recommended, with one call for each that is present.
    if (filters.containsKey("bestof")) {
      listFragment.setAdditionalFilters("bestof");
    }
    if (filters.containsKey("criticspick")) {
      listFragment.setAdditionalFilters("criticspick");
    }
    if (filters.containsKey("recommended")) {
      listFragment.setAdditionalFilters("recommended");
    }


    // Reloads after all the setters so the query sees every filter.
    listFragment.addToList();

    listFragment.getBaseGAScreenName();
    Application.gaTrackerHelper.recordEventHit(this, "restaurants-filter", "executed", listFragment.getFilters(), 0);
  }

  @Override
  public void onFilterBarReset() {
    super.onFilterBarReset();
    final RestaurantsListFragment listFragment = (RestaurantsListFragment) this.getSupportFragmentManager().findFragmentById(getListFragmentId());
    listFragment.getBaseGAScreenName();
    Application.gaTrackerHelper.recordEventHit(this, "restaurants-filter", "reset");
  }

  @Override
  protected int getListFragmentId() {
    return R.id.fragment_restaurantslist;
  }

  @Override
  public String getOASSitepage() {
    final RestaurantsListFragment listFragment = (RestaurantsListFragment) this.getSupportFragmentManager().findFragmentById(getListFragmentId());
    // Takes the value for the "Top" position from the fragment.
    return listFragment.getOasFromPosition("Top");  
  }

  @Override
  protected String getType() {
    // Matches the type check in LocationDetailsActivity, so shares from these details are logged
    // as restaurants.
    return LocationDetailsActivity.TYPE_RESTAURANTS;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.options_list_search) {
        // Only the search item logs an event; every item still goes to the base class.
        Application.gaTrackerHelper.recordEventHit(this, "restaurants-filter", "opened");
    }
    
    return super.onOptionsItemSelected(item);
  }

  
}
