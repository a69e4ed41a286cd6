/*
 * The bars-and-clubs list screen. It hands submitted genre and neighborhood filters to its list
 * fragment, reloads the list and records filter opened, executed and reset events with the
 * analytics tracker. Every handler looks the fragment up by getListFragmentId, so the layout must
 * hold a BarsAndClubsListFragment under that id.
 */
package com.dalbebex.lib.msa.ui;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.dalbebex.core.CoreApplication;
import com.dalbebex.lib.msa.Application;
import com.dalbebex.lib.msa.R;
import com.dalbebex.lib.msa.ui.fragment.BarsAndClubsListFragment;
import com.dalbebex.log.VvmLogger;

import java.util.Map;

public class BarsAndClubsListActivity extends BaseLocationsListActivity {

  private static final String LOGTAG = BarsAndClubsListActivity.class.getSimpleName();

  @Override
  public void onCreate(final Bundle inputState) {
    super.onCreate(inputState);

    CoreApplication.getVvmLogger().d(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "onCreate()");

    setContentView(R.layout.activity_barsandclubs);

    // initDrawerLayout finds the drawer in the inflated layout, so it has to run after
    // setContentView.
    this.initDrawerLayout();
  }

  @Override
  public void onResume() {
    super.onResume();

    final BarsAndClubsListFragment listFragment = (BarsAndClubsListFragment) this.getSupportFragmentManager().findFragmentById(getListFragmentId());
    listFragment.getBaseGAScreenName();
  }

  @Override
  public void onFiltersSubmitted(Map<String, String> filters) {
    // The superclass sees the filters first; a key absent from the map passes null to the
    // fragment, and addToList then reloads with the new values.
    super.onFiltersSubmitted(filters);

    final BarsAndClubsListFragment listFragment = (BarsAndClubsListFragment) this.getSupportFragmentManager().findFragmentById(getListFragmentId());
    listFragment.setGenre(filters.get("genre"));
    listFragment.setNeighborhood(filters.get("neighborhood"));

    listFragment.addToList();

    listFragment.getBaseGAScreenName();
    // The event label is the fragment's filter string read after the new filters are set; the
    // event value is 0.
    Application.gaTrackerHelper.recordEventHit(this, "barsclubs-filter", "executed", listFragment.getFilters(), 0);
  }

  @Override
  public void onFilterBarReset() {
    super.onFilterBarReset();
    final BarsAndClubsListFragment listFragment = (BarsAndClubsListFragment) this.getSupportFragmentManager().findFragmentById(getListFragmentId());
    listFragment.getBaseGAScreenName();
    Application.gaTrackerHelper.recordEventHit(this, "barsclubs-filter", "reset");
  }

  @Override
  protected int getListFragmentId() {
    return R.id.fragment_barsandclubslist;
  }

  @Override
  public String getOASSitepage() {
    final BarsAndClubsListFragment listFragment = (BarsAndClubsListFragment) this.getSupportFragmentManager().findFragmentById(getListFragmentId());
    return listFragment.getOasFromPosition("Top");
  }

  @Override
  protected String getType() {
    return LocationDetailsActivity.TYPE_BARSANDCLUBS;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Only the search item counts as opening the filter; every item, this one included, still goes
    // on to the superclass.
    if (item.getItemId() == R.id.options_list_search) {
        Application.gaTrackerHelper.recordEventHit(this, "barsclubs-filter", "opened");
    }

    return super.onOptionsItemSelected(item);
  }
}
