/*
 * Lists news items in the Music category in a NewsListFragment with a navigation drawer, and opens
 * NewsDetailsActivity for a selected item. On the first resume ever, tracked in default
 * SharedPreferences, it opens the drawer once. Filters submitted through the base class are copied
 * onto the fragment, which then reloads, and opening, executing and resetting filters are each
 * recorded as analytics events. The options menu is rebuilt with a SearchView bound to this
 * activity's searchable configuration.
 */
package com.dalbebex.lib.msa.ui;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.dalbebex.core.CoreApplication;
import com.dalbebex.lib.msa.Application;
import com.dalbebex.lib.msa.R;
import com.dalbebex.lib.msa.model.News;
import com.dalbebex.lib.msa.model.OasUrl;
import com.dalbebex.lib.msa.ui.fragment.NewsListFragment;
import com.dalbebex.log.VvmLogger;

import java.util.Map;

public class MusicListActivity extends BaseListActivity implements NewsListFragment.OnNewsSelectedListener {

  private static final String LOGTAG = MusicListActivity.class.getSimpleName();
  /**
   * Copied into the base-class field in onCreate; getOASSitepage here asks the fragment instead of
   * returning this.
   */
  protected static String OAS_SITEPAGE = "android-blogs";
  /**
   * NewsListActivity uses the same key in the same default preferences, so whichever of the two
   * resumes first clears it for both.
   */
  public static final String KEY_INITIAL_LAUNCH = "INITIAL_LAUNCH";

  @Override
  public void onCreate(final Bundle inputState) {
    super.onCreate(inputState);    
    super.OAS_SITEPAGE = OAS_SITEPAGE;
    
    setContentView(R.layout.activity_news);

    initDrawerLayout();
    
    // The fragment comes from the layout just set, so it can only be found after setContentView.
    final NewsListFragment newsList = (NewsListFragment) this.getSupportFragmentManager().findFragmentById(this.getListFragmentId());
    // The default category; a filter submission later replaces it with whatever the filters hold.
    newsList.setCategory("Music");
    
  }


  @Override
  public void onResume() {
    super.onResume();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
    
    // A missing key reads as true, so a fresh install counts as the first launch.
    if(prefs.getBoolean(KEY_INITIAL_LAUNCH, true)) {
      this.mDrawerLayout.openDrawer(this.findViewById(R.id.fragment_mainmenu));
      // The toggle is told directly because the drawer was opened in code rather than by a swipe.
      this.mDrawerToggle.onDrawerOpened(this.findViewById(R.id.fragment_mainmenu));
      
      final SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean(KEY_INITIAL_LAUNCH, false);
      // commit writes synchronously, so the flag is false before any later resume checks it.
      editor.commit();
    }

    final NewsListFragment newsList = (NewsListFragment) this.getSupportFragmentManager().findFragmentById(this.getListFragmentId());
    newsList.getBaseGAScreenName();
  }
  
  @Override
  public void onNewsSelected(News news, OasUrl oasUrl) {
    // A null item is only logged and no screen opens.
    if (news == null) {
      CoreApplication.getVvmLogger().d(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "news is null");
    } else {
      final Intent i = new Intent();
      i.setClass(this, NewsDetailsActivity.class);
      // The keys "news" and "oasUrl" are the ones NewsDetailsActivity reads.
      i.putExtra("news", news);
      i.putExtra("oasUrl", oasUrl);
      this.startActivity(i);
    }
  }

  // View Events
  @Override
  public void onFiltersSubmitted(Map<String, String> filters) {
    super.onFiltersSubmitted(filters);

    final NewsListFragment newsListFragment = (NewsListFragment) this.getSupportFragmentManager().findFragmentById(getListFragmentId());
    // Map.get returns null for an absent key, so a missing author or category is passed on as
    // null.
    newsListFragment.setAuthor(filters.get("author"));
    newsListFragment.setCategory(filters.get("category"));

    // Reloads only after both setters, so the new query uses both values.
    newsListFragment.addToList();
    
    newsListFragment.getBaseGAScreenName();
    Application.gaTrackerHelper.recordEventHit(this, "news-filter", "executed", newsListFragment.getFilters(), 0);

  }

  @Override
  public void onFilterBarReset() {
    super.onFilterBarReset();
    final NewsListFragment listFragment = (NewsListFragment) this.getSupportFragmentManager().findFragmentById(getListFragmentId());
    listFragment.getBaseGAScreenName();
    Application.gaTrackerHelper.recordEventHit(this, "news-filter", "reset");
  }

  
  @Override
  protected int getListFragmentId() {
    return R.id.fragment_newslist;
  }

  @Override
  public String getOASSitepage() {
	final NewsListFragment listFragment = (NewsListFragment) this.getSupportFragmentManager().findFragmentById(getListFragmentId());
	// Takes the value for the "Top" position from the fragment.
	return listFragment.getOasFromPosition("Top");  
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Only the search item logs an event; every item still goes to the base class.
    if (item.getItemId() == R.id.options_list_search) {
        Application.gaTrackerHelper.recordEventHit(this, "news-filter", "opened");
    }
    
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected boolean prepareOptionsMenu(final Menu menu) {
    // Cleared first so that repeated preparation does not stack duplicate items.
    menu.clear();

    // Inflate a menu with all the items
    final MenuInflater mi = this.getSupportMenuInflater();
    mi.inflate(R.menu.options_list_searchview, menu);

    // Drawer-specific menu handling runs after the items exist.
    super.prepareOptionsMenuForDrawer(menu);

    // Associate searchable configuration with the SearchView
    final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
    final SearchView searchView = (SearchView) menu.findItem(R.id.options_list_search).getActionView();
    // Searches from this view are sent to the searchable configuration declared for this
    // activity's component.
    searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

    return true;
  }
  
}
