/*
 * Hosts the slideshow list fragment and turns its selections into launches of the details screen,
 * carrying the selected slideshow and the fragment's OAS url map as intent extras. The fragment is
 * looked up by the id from getListFragmentId each time it is needed, so onResume, the sitepage
 * lookups, resetFilters and onSlideshowSelected all rely on the layout holding a
 * SlideshowsListFragment under that id. Search intents arriving through onNewIntent and taps on
 * the search action are recorded with gaTrackerHelper. The options menu ties its search widget to
 * this activity's searchable configuration.
 */
package com.dalbebex.lib.msa.ui;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.dalbebex.core.CoreApplication;
import com.dalbebex.lib.msa.Application;
import com.dalbebex.lib.msa.R;
import com.dalbebex.lib.msa.model.Slideshow;
import com.dalbebex.lib.msa.ui.fragment.BaseListFragment;
import com.dalbebex.lib.msa.ui.fragment.SlideshowsListFragment;
import com.dalbebex.log.VvmLogger;

/**
 * Displays a list of slideshows
 */
public class SlideshowsListActivity extends BaseListActivity implements SlideshowsListFragment.OnSlideshowSelectedListener{
    private static final String LOGTAG = "SlideshowsListActivity";
    protected static final String OAS_SITEPAGE = "android-slideshows";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflates the layout that must contain the fragment found later through
        // getListFragmentId.
        setContentView(R.layout.activity_slideshows);

        // pull drawer setup
        initDrawerLayout();
    }

    @Override
    public void onResume(){
        super.onResume();

        SlideshowsListFragment slideshowsListFragment = (SlideshowsListFragment) getSupportFragmentManager().findFragmentById(getListFragmentId());
        slideshowsListFragment.getBaseGAScreenName();
    }

    @Override
    public boolean onSearchRequested(){
        return super.onDefaultSearchRequested();
    }

    @Override
    protected int getListFragmentId(){
        // Id of the list fragment in this activity's layout; every fragment lookup in this class
        // goes through it.
        return R.id.fragment_slideshowslist;
    }

    // interface callback method.
    @Override
    public void onSlideshowSelected(Slideshow slideshow){
        // A null selection is only logged and no screen is launched.
        if(slideshow == null){
            CoreApplication.getVvmLogger().d(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "slideshow is null");
        } else {
            Intent intent = new Intent();

            // setup params
            intent.setClass(SlideshowsListActivity.this, SlideshowDetailsActivity.class);
            // Passing the slideshow as an extra requires Slideshow to be Serializable or
            // Parcelable.
            intent.putExtra("slideshow", slideshow);
            // The OAS url map is read from the fragment at click time, so it reflects whatever the
            // list has loaded by then.
            intent.putExtra("oasUrlMap", ((SlideshowsListFragment) getSupportFragmentManager().findFragmentById(getListFragmentId())).getOasUrlMap());

            // show new activity
            startActivity(intent);
        }
    }

    /*
     * Returns the OAS sitepage taken from the list fragment's oas url map.
     */
    @Override
    public String getOASSitepage(){
        // Without a position the sitepage for "Top" is returned.
        return getOASSitepage("Top");
    }
    public String getOASSitepage(String position){
        SlideshowsListFragment fragment = ((SlideshowsListFragment) getSupportFragmentManager().findFragmentById(getListFragmentId()));
        // The result depends entirely on which positions the fragment's OAS map holds.
        return fragment.getOasFromPosition(position);
    }


    //====================================
    // Options menu
    //====================================
    /**
     * Reset all filters
     */
    @Override
    protected void resetFilters(){
        SlideshowsListFragment slideshowsListFragment = (SlideshowsListFragment) getSupportFragmentManager().findFragmentById(getListFragmentId());
        // Restores empty keywords and the base count and page defaults on the fragment; no reload
        // is started here.
        slideshowsListFragment.setKeywords("");
        slideshowsListFragment.setCount(BaseListFragment.DEFAULT_COUNT);
        slideshowsListFragment.setPage(BaseListFragment.DEFAULT_PAGE);
    }

    /**
     * Handles search intents sent to this activity and records the search for tracking.
     */
    @Override
    public void onNewIntent(Intent intent){
        // Only search actions are tracked; the query is logged as "keywords:" plus the text, e.g.
        // "keywords:jazz". Every intent is still handed to the base class afterwards.
        if(Intent.ACTION_SEARCH.equals(intent.getAction())){
            String query = intent.getStringExtra(SearchManager.QUERY);
            Application.gaTrackerHelper.recordEventHit(this, "slideshow-filter", "executed", "keywords:"+query, 0L);
        }

        super.onNewIntent(intent);
    }

    /**
     * Prepares options menu for lists, which have searching capabilities.
     */
    @Override
    protected boolean prepareOptionsMenu(Menu menu){
        // The menu is cleared first so that preparing it again does not add the items a second
        // time.
        menu.clear();

        // inflate
        getSupportMenuInflater().inflate(R.menu.options_list_searchview, menu);

        // pull in the drawers
        prepareOptionsMenuForDrawer(menu);

        // setup search widget
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        // The search item's action view must be the ActionBarSherlock SearchView for this cast to
        // hold.
        SearchView searchView = (SearchView) menu.findItem(R.id.options_list_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        return true;
    }

    /**
     * Handles selected items in options menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean success = false;

        // The search item is consumed here after recording "opened" and returns true without
        // reaching the base class; every other item is left to the base handler.
        if(item.getItemId() == R.id.options_list_search){
            // start GA tracking for this event.
            Application.gaTrackerHelper.recordEventHit(this, "slideshow-filter", "opened");

            success = true;
        } else {
            // default
            success = super.onOptionsItemSelected(item);
        }

        return success;
    }
}
