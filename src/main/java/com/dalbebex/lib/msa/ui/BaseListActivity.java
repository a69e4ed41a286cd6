/*
 * Runs a list screen made of a list fragment, an optional filters panel, an optional filter bar
 * and a drawer menu, all looked up by layout id. In onStart the activity registers itself as
 * listener on the panel, the bar and the menu. Their callbacks (filters submitted, distance sort
 * chosen, bar reset) and incoming search intents then drive the list: they reset it, set keywords
 * or coordinates, and load it with addToList. Showing and hiding the panel or bar goes through
 * toggle methods that only add hide or show to a transaction the caller commits. Subclasses supply
 * the list fragment id and the sitepage, and apply their own filter fields after this class's
 * onFiltersSubmitted.
 */
package com.dalbebex.lib.msa.ui;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dalbebex.core.CoreApplication;
import com.dalbebex.lib.msa.Application;
import com.dalbebex.lib.msa.R;
import com.dalbebex.lib.msa.ui.fragment.BaseFiltersFragment;
import com.dalbebex.lib.msa.ui.fragment.BaseListFragment;
import com.dalbebex.lib.msa.ui.fragment.FilterBarFragment;
import com.dalbebex.lib.msa.ui.fragment.MainMenuFragment;
import com.dalbebex.log.VvmLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * An activity representing a list of items, with a filters panel and a filter bar.
 */
public abstract class BaseListActivity extends BaseActivity implements BaseFiltersFragment.OnDistanceSortSelectedListener,
        BaseFiltersFragment.OnFiltersSubmittedListener, FilterBarFragment.OnFilterBarResetListener {

    private static final String LOGTAG = "BaseListActivity";

    /**
     * Sitepage string for this screen. Redeclaring a field in a subclass does not override it, so
     * a subclass that wants a different value must assign this field itself.
     */
    protected String OAS_SITEPAGE = "android";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Only a fresh start loads the list here; after recreation from saved state no load is
        // started. This waits for onPostCreate because the subclasses shown call setContentView in
        // their own onCreate after super, so the list fragment exists only once that has finished.
        if (null == savedInstanceState) {
            BaseListFragment baseListFragment = (BaseListFragment) getSupportFragmentManager().findFragmentById(
                    getListFragmentId());
            baseListFragment.addToList();
        }
    }

    /**
     * The subclasses shown answer this by asking their list fragment for position "Top".
     */
    public abstract String getOASSitepage();

    @Override
    public void onStart() {
        super.onStart();

        // Registration is repeated on every start. Each fragment lookup may return null, so
        // layouts without a menu, panel or bar simply skip that step.
        MainMenuFragment mainMenuFragment = (MainMenuFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_mainmenu);
        if (null != mainMenuFragment) {
            mainMenuFragment.addMenuItemSelectedListener(this);
        }
        
        BaseFiltersFragment baseFiltersFragment = (BaseFiltersFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_filters);
        if (null != baseFiltersFragment) {
            baseFiltersFragment.addDistanceSortSelectedListener(this);
            baseFiltersFragment.addFiltersSubmittedListener(this);
        }
        
        FilterBarFragment filterBarFragment = (FilterBarFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_filterbar);
        if (null != filterBarFragment) {
            filterBarFragment.addFilterBarResetListener(this);
        }
        
        // A toggle on a visible panel hides it, so the filters panel is closed whenever the
        // activity starts again.
        if ((null != baseFiltersFragment) && isFiltersVisible()) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            toggleFilters(fragmentTransaction);
            fragmentTransaction.commit();
        }
        
        // Likewise, a bar that is showing with nothing in it is hidden; a bar with content keeps
        // its state.
        if ((null != filterBarFragment) && isFilterBarVisible() && filterBarFragment.isFilterBarEmpty()) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            toggleFilterBar(fragmentTransaction);
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onNewIntent(final Intent intent) {
    	CoreApplication.getVvmLogger().d(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "onNewIntent()");
    	
    	// Only search intents are handled and any other action is ignored. A search empties the
    	// list, sets the query as keywords and loads at once.
    	if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
    	    String keywords = intent.getStringExtra(SearchManager.QUERY);
    		BaseListFragment fragment = (BaseListFragment) getSupportFragmentManager().findFragmentById(getListFragmentId());
    		fragment.resetList();
    		fragment.setKeywords(keywords);
    		fragment.addToList();
    		
    		FilterBarFragment filterBarFragment = (FilterBarFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_filterbar);
    		// The bar gets a new map holding only the keyword, e.g. the query "jazz" gives
    		// {keyword=jazz}.
    		Map<String, String> filters = new HashMap<String, String>();
    		filters.put("keyword", keywords);
    		filterBarFragment.setFilters(filters);
    		
    		// This only ever reveals the bar: it is shown when currently hidden and it now has
    		// content.
    		if (!isFilterBarVisible() && !filterBarFragment.isFilterBarEmpty()) {
    			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
    			toggleFilterBar(fragmentTransaction);
    			fragmentTransaction.commit();
    		}
    	}
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open filters panel; only with the panel closed does it leave the
        // activity.
        if (isFiltersVisible()) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            toggleFilters(fragmentTransaction);
            fragmentTransaction.commit();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onSearchRequested() {
        // The search key opens or closes the filters panel instead of the platform search, and
        // returning true reports the request as handled.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        toggleFilters(fragmentTransaction);
        fragmentTransaction.commit();
        return true;
    }
    
    /**
     * Lets subclasses reach the platform search behaviour that onSearchRequested here replaces.
     */
    protected boolean onDefaultSearchRequested() {
        return super.onSearchRequested();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both menu callbacks share prepareOptionsMenu, so the menu is rebuilt on every prepare as
        // well as on creation; a false from the parent suppresses it.
        if (!super.onCreateOptionsMenu(menu)) {
            return false;
        } else {
            return prepareOptionsMenu(menu);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (!super.onPrepareOptionsMenu(menu)) {
            return false;
        } else {
            return prepareOptionsMenu(menu);
        }
    }

    protected boolean prepareOptionsMenu(Menu menu) {
        // Clearing before inflating keeps items from being added twice, because this runs on each
        // onPrepareOptionsMenu call.
        menu.clear();
        getSupportMenuInflater().inflate(R.menu.options_list_search, menu);
        prepareOptionsMenuForDrawer(menu);
        return true;
    }
    
    protected void prepareOptionsMenuForDrawer(Menu menu) {
        // mDrawerLayout is inherited, and the drawer checked is the one holding the main menu
        // fragment's view. Every item hides while it is open, and the settings item stays hidden
        // either way because its check runs after the drawer rule.
        boolean drawerOpen = mDrawerLayout.isDrawerOpen(findViewById(R.id.fragment_mainmenu));
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setVisible(!drawerOpen);
            
            if (item.getItemId() == R.id.options_settings) {
                item.setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // If the drawer toggle consumes the item, nothing else runs. Otherwise the search item
        // toggles the panel, and every item, including that one, still goes to the parent handler.
        if (null != mDrawerToggle && mDrawerToggle.onOptionsItemSelected(getMenuItem(item))) {
            return true;
        } else {
            int itemId = item.getItemId();
            if (itemId == R.id.options_list_search) {
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                toggleFilters(fragmentTransaction);
                fragmentTransaction.commit();
            }

            return super.onOptionsItemSelected(item);
        }
    }
    
    /**
     * Every lookup through this id is cast to BaseListFragment and used without a null check, so
     * the layout must contain that fragment.
     */
    protected abstract int getListFragmentId();

    @Override
    public void onDistanceSortSelected() {
        // The indeterminate dialog is dismissed by the location callback below on both the found
        // and the unavailable path.
        final ProgressDialog progressDialog = ProgressDialog.show(this, "", "Updating your location...", true);
        Application application = (Application) getApplication();
        application.updateLocation(new Application.StaticHandler() {
            @Override
            public void handleMessage(Message msg) {
                Location location = (Location) msg.obj;
                // With a fix, the coordinates go to the list fragment as decimal strings, e.g.
                // latitude 52.37 becomes "52.37", and no reload starts here. Without one, the user
                // sees a toast and the filters panel is told to select its default sort.
                if (null != location) {
                    String latitude = String.valueOf(location.getLatitude());
                    String longitude = String.valueOf(location.getLongitude());
                    BaseListFragment baseListFragment =(BaseListFragment) getSupportFragmentManager().findFragmentById(
                            getListFragmentId());
                    baseListFragment.setLatitude(latitude);
                    baseListFragment.setLongitude(longitude);
                } else {
                    Toast.makeText(BaseListActivity.this, "Your location is currently unavailable.", Toast.LENGTH_SHORT)
                            .show();
                    BaseFiltersFragment baseFiltersFragment = (BaseFiltersFragment) getSupportFragmentManager().findFragmentById(
                            R.id.fragment_filters);
                    baseFiltersFragment.selectDefaultSort();
                }
                progressDialog.dismiss();
            }
        });
    }

    @Override
    public void onFiltersSubmitted(final Map<String, String> filters) {
        // The panel is toggled without checking its state, so this assumes submission comes from
        // the open panel and therefore closes it.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        toggleFilters(fragmentTransaction);
        fragmentTransaction.commit();
        
        // The list is emptied and given the keyword but not loaded; the subclasses shown set their
        // own fields and then call addToList.
        BaseListFragment baseListFragment = (BaseListFragment) getSupportFragmentManager().findFragmentById(getListFragmentId());
        baseListFragment.resetList();
        baseListFragment.setKeywords(filters.get("keyword"));

        FilterBarFragment filterBarFragment = (FilterBarFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_filterbar);
        filterBarFragment.setFilters(filters);
        
        // The bar is toggled only when its visibility disagrees with its content. A hidden bar
        // that now has content is shown, and a visible bar that is now empty is hidden; the other
        // two cases are left alone.
        if ((!isFilterBarVisible() && !filterBarFragment.isFilterBarEmpty())
                || (isFilterBarVisible() && filterBarFragment.isFilterBarEmpty())) {
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
            toggleFilterBar(fragmentTransaction);
            fragmentTransaction.commit();
        }
        
        // The keyboard is hidden after submitting, and a null token is passed when no view has
        // focus.
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow((null == getCurrentFocus()) ? null : getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }
    
    @Override
    public void onFilterBarReset() {
        // The reset comes from the bar itself, so this toggle hides it. The panel fields are then
        // cleared, and the list is emptied and loaded again.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        toggleFilterBar(fragmentTransaction);
        fragmentTransaction.commit();
        
        BaseFiltersFragment baseFiltersFragment = (BaseFiltersFragment) getSupportFragmentManager().findFragmentById(
                R.id.fragment_filters);
        if (null != baseFiltersFragment) {
            baseFiltersFragment.resetFilters();
        }

        BaseListFragment baseListFragment = (BaseListFragment) getSupportFragmentManager().findFragmentById(getListFragmentId());
        baseListFragment.resetList();
        baseListFragment.addToList();
    }
    
    protected boolean isFilterBarVisible() {
        Fragment filterBarFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_filterbar);
        // Visibility is read from the fragment's root view, which must therefore exist, and a
        // missing fragment counts as hidden. The result changes only after a toggle transaction
        // has been committed.
        return (null != filterBarFragment) && (filterBarFragment.getView().getVisibility() == View.VISIBLE);
    }

    protected void toggleFilterBar(FragmentTransaction fragmentTransaction) {
        Fragment filterBarFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_filterbar);
        if (null != filterBarFragment) {
        	// Slide animations are applied, and the choice between hide and show uses the view's
        	// visibility before the caller commits.
        	fragmentTransaction.setCustomAnimations(R.anim.slide_up, R.anim.slide_down);
            if (filterBarFragment.getView().getVisibility() == View.VISIBLE) {
                fragmentTransaction.hide(filterBarFragment);
            } else {
                fragmentTransaction.show(filterBarFragment);
            }
        }
    }

    protected boolean isFiltersVisible() {
        Fragment filtersFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_filters);
        return (null != filtersFragment) && (filtersFragment.getView().getVisibility() == View.VISIBLE);
    }

    protected void toggleFilters(FragmentTransaction fragmentTransaction) {
        Fragment filtersFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_filters);
        if (null != filtersFragment) {
            // Besides adding hide or show with fade animations, this installs the click-catching
            // listener when the panel is about to show and removes it when the panel is about to
            // hide.
            fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
            if (filtersFragment.getView().getVisibility() == View.VISIBLE) {
                clearFiltersWrapperClickListener();
                fragmentTransaction.hide(filtersFragment);
            } else {
                setFiltersWrapperClickListener();
                fragmentTransaction.show(filtersFragment);
            }
        }
    }
    
    /**
     * Clears the panel's fields without changing its visibility or the list.
     */
    protected void resetFilters() {
        BaseFiltersFragment baseFiltersFragment = (BaseFiltersFragment) getSupportFragmentManager().findFragmentById(
                R.id.fragment_filters);
        if (null != baseFiltersFragment) {
            baseFiltersFragment.resetFilters();
        }
    }
    
    private void clearFiltersWrapperClickListener() {
        Fragment filtersFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_filters);
        if (null != filtersFragment) {
            filtersFragment.getView().setOnClickListener(null);
        }
    }
    
    private void setFiltersWrapperClickListener() {
        Fragment filtersFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_filters);
        if (null != filtersFragment) {
            // Setting a click listener makes the root view clickable, so taps on empty parts of
            // the panel stop there instead of reaching views behind it.
            filtersFragment.getView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Intentionally blank; consumes clicks on the filters wrapper
                }
            });
        }
    }
}
