/*
 * Shows news restricted to the "Food" category through a NewsListFragment and opens
 * NewsDetailsActivity for the story the user picks, passing "news" and "oasUrl" extras. The
 * category is set right after the layout is inflated. A later filter submission replaces it with
 * whatever category the filters carry. The options menu is rebuilt with a search view bound to
 * this activity's searchable configuration. Filter use is recorded as "news-filter" tracking
 * events, and the ad site page comes from the fragment's "Top" position.
 */
package com.dalbebex.lib.msa.ui;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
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

/**
 * Food news list screen. Handle interaction with fragments.
 *
 */
public class FoodListActivity extends BaseListActivity implements
        NewsListFragment.OnNewsSelectedListener {
    /**
     * Public key name; it is not read anywhere in this class.
     */
    private static final String LOGTAG = "FoodListActivity";
    public static final String KEY_INITIAL_LAUNCH = "INITIAL_LAUNCH";

    // OAS stuff
    protected static String OAS_SITEPAGE = "android-blogs";

    /**
     * This is the Android callback that is called when the activity is
     * launched.
     * <p/>
     * All we do is hookup the layout and the navigation drawer, then
     * restrict the list to the "Food" category.
     *
     * @param savedInstanceState If non-null, this activity is being re-initialized after
     *                           previously being shut down, and this object holds the most
     *                           recent data it supplied to {@link #onSaveInstanceState}.
     *                           Otherwise, this object is null.
     * @see android.app.Activity for more
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Copies this class's static value into the inherited field of the same name, which this
        // static field hides.
        super.OAS_SITEPAGE = OAS_SITEPAGE;
        setContentView(R.layout.activity_news);
        initDrawerLayout();
        final NewsListFragment fragment = (NewsListFragment) getSupportFragmentManager()
                .findFragmentById(getListFragmentId());
        // Must follow setContentView, since the fragment is declared in the layout and is only
        // found after inflation.
        fragment.setCategory("Food");
    }

    @Override
    public void onResume() {
        super.onResume();
        final NewsListFragment fragment = (NewsListFragment) getSupportFragmentManager()
                .findFragmentById(getListFragmentId());
        // Repeated on every resume; the returned name is not used here.
        fragment.getBaseGAScreenName();
    }

    @Override
    public void onNewsSelected(final News news, final OasUrl oasUrl) {
        // A null story is logged and ignored, so no details screen opens.
        if (news == null) {
            CoreApplication.getVvmLogger().d(VvmLogger.VvmLogType.APPLICATION, LOGTAG,
                    "news is null");
        } else {
            final Intent i = new Intent();
            i.setClass(this, NewsDetailsActivity.class);
            // Keys under which the story and ad page are passed to NewsDetailsActivity.
            i.putExtra("news", news);
            i.putExtra("oasUrl", oasUrl);

            startActivity(i);
        }
    }


    @Override
    public void onFiltersSubmitted(final Map<String, String> filters) {
        super.onFiltersSubmitted(filters);

        final NewsListFragment fragment = (NewsListFragment) getSupportFragmentManager()
                .findFragmentById(getListFragmentId());

        fragment.setAuthor(filters.get("author"));
        // This replaces the "Food" category set in onCreate. If the filters carry no "category"
        // key, the fragment receives null.
        fragment.setCategory(filters.get("category"));
        fragment.addToList();
        fragment.getBaseGAScreenName();
        // The label is the fragment's filter summary, recorded under the news category rather than
        // a food-specific one.
        Application.gaTrackerHelper.recordEventHit(this, "news-filter", "executed",
                fragment.getFilters(), 0);
    }

    @Override
    public void onFilterBarReset() {
        super.onFilterBarReset();

        final NewsListFragment fragment = (NewsListFragment) getSupportFragmentManager()
                .findFragmentById(getListFragmentId());
        fragment.getBaseGAScreenName();
        Application.gaTrackerHelper.recordEventHit(this, "news-filter", "reset");
    }

    @Override
    protected int getListFragmentId() {
        return R.id.fragment_newslist;
    }

    @Override
    public String getOASSitepage() {
        final NewsListFragment fragment = (NewsListFragment) getSupportFragmentManager()
                .findFragmentById(getListFragmentId());
        return fragment.getOasFromPosition("Top");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.options_list_search) {
            Application.gaTrackerHelper.recordEventHit(this, "news-filter", "opened");
        }

        return super.onOptionsItemSelected(menuItem);
    }


    @Override
    protected boolean prepareOptionsMenu(final Menu menu) {
        // The menu is cleared first so repeated preparation does not stack duplicate items.
        menu.clear();
       getSupportMenuInflater().inflate(R.menu.options_list_searchview, menu);
        // Drawer-related menu changes are applied after inflation so they act on the new items.
        prepareOptionsMenuForDrawer(menu);
        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final SearchView searchView = (SearchView) menu
                .findItem(R.id.options_list_search)
                .getActionView();
        // Binds the search view to this activity's searchable info, so submitted queries are sent
        // to the component the system resolves for it.
        searchView.setSearchableInfo(searchManager
                .getSearchableInfo(getComponentName()));


        // Returning true lets the menu be displayed.
        return true;
    }
}
