/*
 * Shows one film on two pages, a review and its showtimes, in a ViewPager that is kept in step
 * with two action-bar tabs. A filter bar fragment is visible only while the showtimes page (index
 * 1) is selected. Search intents and the showtimes fragment's sort and date callbacks write into
 * the shared mFilters map, which is then pushed whole to the filter bar. updateDetailsFragment
 * re-reads the film from the intent and builds a "lat,lng" string from the app's location. It then
 * updates both pager fragments, found by the tags FragmentPagerAdapter gives them, and loads the
 * ad URL into the bottom web view.
 */
package com.dalbebex.lib.msa.ui;

import android.app.SearchManager;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dalbebex.core.CoreApplication;
import com.dalbebex.lib.msa.Application;
import com.dalbebex.lib.msa.R;
import com.dalbebex.lib.msa.model.Film;
import com.dalbebex.lib.msa.model.OasUrl;
import com.dalbebex.lib.msa.ui.fragment.FilmDetailsFragment;
import com.dalbebex.lib.msa.ui.fragment.FilmShowtimesFragment;
import com.dalbebex.lib.msa.ui.fragment.FilterBarFragment;
import com.dalbebex.lib.msa.ui.widget.BottomAdWebView;
import com.dalbebex.lib.msa.util.VersionHelper;
import com.dalbebex.log.VvmLogger;

import java.util.HashMap;
import java.util.Map;

public class FilmDetailsActivity extends BaseDetailsActivity implements FilterBarFragment.OnFilterBarResetListener, FilmShowtimesFragment.onFilmSortChangedListener, FilmShowtimesFragment.onFilmDateFilterChangedListener {

    private static final String LABEL_REVIEW = "Review";
    private static final String LABEL_SHOWTIMES = "Showtimes";
    private static final String GA_SCREEN_NAME = "film-detail";

    public static final String LOGTAG = "FilmDetailsActivity";

    private Film mFilm;
    private OasUrl mOasUrl;
    /**
     * Index of the selected pager page. 1 means showtimes. onResume uses it to restore the filter
     * bar's visibility.
     */
    private int mPosition;

    /**
     * Null until the first search or filter reset. A reset sets it to "" rather than null.
     */
    private String mKeywords;
    /**
     * Starts as "android-film" and is replaced in onCreate by the page from the intent's OasUrl.
     */
    private String OAS_SITEPAGE="android-film";
    private ViewPager mPager;
    /**
     * Holds the filters currently in force under the keys "keyword", "sort" and "date". A put on
     * an existing key replaces its value, so each key holds at most one value.
     */
    private final Map<String, String> mFilters = new HashMap<String, String>();

    private final ActionBar.TabListener mTabListener = new ActionBar.TabListener() {
        @Override
        public void onTabUnselected(ActionBar.Tab tab,
                                    FragmentTransaction fragmentTransaction) {
            // Do nothing
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab,
                                  FragmentTransaction fragmentTransaction) {
            // Tab positions equal pager indices, so selecting a tab switches to the matching page.
            mPager.setCurrentItem(tab.getPosition());
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab,
                                    FragmentTransaction fragmentTransaction) {
            // Do nothing
        }
    };

    private final ViewPager.SimpleOnPageChangeListener mPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // The page index is stored before anything else so that onResume can later show or
            // hide the filter bar to match.
            mPosition = position;

            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            final Fragment filterBarFragment = getSupportFragmentManager()
                    .findFragmentById(R.id.fragment_filterbar);
            switch (position) {
                case 1:
                    // The showtimes page shows the bar only if it is hidden. Every other page
                    // hides it.
                    if (!isFilterBarVisible()) {
                        ft.show(filterBarFragment);
                    }
                    break;
                default:
                    ft.hide(filterBarFragment);
                    break;
            }
            ft.commit();
            // Moves the tab to match when the user swipes, completing the two-way sync with
            // mTabListener.
            getSupportActionBar().setSelectedNavigationItem(position);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filmdetails);


        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Setup view pager
        mPager = (ViewPager) findViewById(R.id.film_pager);
        // With only two pages, a limit of 2 keeps both fragments created. This lets
        // updateDetailsFragment find either one by tag.
        mPager.setOffscreenPageLimit(2);
        mPager.setOnPageChangeListener(mPageChangeListener);
        mPager.setAdapter(new FilmDetailsAdapter(getSupportFragmentManager()));

        // Tabs must be added in adapter order (0 Review, 1 Showtimes) because tab position is used
        // directly as the page index.
        actionBar.addTab(actionBar.newTab()
                .setText(LABEL_REVIEW)
                .setTabListener(mTabListener));
        actionBar.addTab(actionBar.newTab()
                .setText(LABEL_SHOWTIMES)
                .setTabListener(mTabListener));

        final Intent intent = getIntent();
        mOasUrl = intent.getParcelableExtra("oasUrl");
        // The "oasUrl" extra must be present; its page becomes the value returned by
        // getOASSitepage.
        OAS_SITEPAGE=mOasUrl.getOasUrl();
        CoreApplication.getVvmLogger().e(VvmLogger.VvmLogType.APPLICATION, LOGTAG,
                "OAS_SITEPAGE: " + OAS_SITEPAGE);
        final FilterBarFragment barFragment = (FilterBarFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_filterbar);
        if (barFragment != null) {
            // Registers this activity so that onFilterBarReset runs when the bar's reset is used.
            barFragment.addFilterBarResetListener(this);
        }
        // Execute pending transactions
        getSupportFragmentManager().executePendingTransactions();

        // Update the detail fragment again after a delay
        final Handler handler = new Handler();
        // The pager may not have added its fragments when the immediate call below runs, so its
        // tag lookups can return null. A second pass after 500 ms updates whichever fragments
        // exist by then.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateDetailsFragment();
            }
        }, 500);

        updateDetailsFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        // mPosition starts at 0, so on first resume the bar is hidden. After returning to the
        // showtimes page it is shown again.
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        final FilterBarFragment barFragment = (FilterBarFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_filterbar);
        if (barFragment != null) {
            if (mPosition == 1) {
                ft.show(barFragment);
            } else {
                ft.hide(barFragment);
            }
        }
        ft.commit();

        Application.gaTrackerHelper.recordScreenHit(this, GA_SCREEN_NAME);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the "viewed" flag is written here; mPosition and mFilters are not saved.
        outState.putBoolean("viewed", true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.options_settings, menu);
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The search is tracked first with its raw keywords, e.g. "keywords:drama". The second
        // check below then applies the search.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            final String keywords = intent.getStringExtra(SearchManager.QUERY);
            Application.gaTrackerHelper.recordEventHit(this, "films-filter", "executed",
                    "keywords:" + keywords, 0);
        }

        CoreApplication.getVvmLogger().d(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "onNewIntent()");
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {

            mKeywords = intent.getStringExtra(SearchManager.QUERY);
            // The keyword is stored in mFilters and shown on the filter bar. The fragments are
            // refreshed only when the showtimes page fragment already exists.
            addFilter("keyword", mKeywords);
            final FilmShowtimesFragment filmshowtimesFragment = (FilmShowtimesFragment) getSupportFragmentManager()
                    .findFragmentByTag(makeFragmentName(R.id.film_pager, 1));
            if (filmshowtimesFragment != null) {
                updateDetailsFragment();
            }
        }
    }


    @Override
    protected void updateDetailsFragment() {
        // onNewIntent does not replace the activity's intent, so this always reads the film from
        // the intent that launched the screen.
        mFilm = getIntent().getParcelableExtra("film");

        if (mFilm == null) {
            CoreApplication.getVvmLogger().e(VvmLogger.VvmLogType.APPLICATION, LOGTAG,
                    "mFilm is null");
        } else {
            mSubject = mFilm.getTitle();
            mBody = mFilm.getLink();
            // With a location of 1.5, 2.5 latlng becomes "1.5,2.5". Without a location lat and lng
            // stay "", they pass the non-null check, and latlng becomes ",".
            String latlng="",lat="",lng="";

            ((Application) getApplication()).getSolrApiClient();
            Location location = ((Application) getApplication()).getLocation();


            if(location != null){
                lat = String.valueOf(location.getLatitude());
                lng = String.valueOf(location.getLongitude());}

            if(lat != null && lng != null){
                latlng = lat + "," + lng;}

            // The tag format matches FragmentPagerAdapter's naming, so index 0 finds the review
            // fragment the adapter created.
            final FilmDetailsFragment detailFragment = (FilmDetailsFragment) getSupportFragmentManager()
                    .findFragmentByTag(makeFragmentName(R.id.film_pager, 0));
            if (detailFragment != null) {
                detailFragment.update(mFilm);
                detailFragment.setObjid(mFilm.getObjid(),latlng);
            }

            final FilmShowtimesFragment showtimesFragment = (FilmShowtimesFragment) getSupportFragmentManager()
                    .findFragmentByTag(makeFragmentName(R.id.film_pager, 1));
            if (showtimesFragment != null) {
                // mKeywords is null until the first search or reset. It is set before setObjid,
                // whose redelivered theaters filter the list again with it.
                showtimesFragment.setKeywords(mKeywords);
                showtimesFragment.setObjid(mFilm.getObjid());
            }


            final FilterBarFragment barFragment = (FilterBarFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.fragment_filterbar);

            // Pushes the current mFilters to the filter bar on every update, so the bar reflects
            // keyword, sort and date together.
            barFragment.setFilters(mFilters);
            BottomAdWebView oasWebview = (BottomAdWebView) findViewById(R.id.webview_ad);
            // The ad is reloaded from mOasUrl on every call, including the delayed second pass
            // from onCreate.
            oasWebview.size();
            oasWebview.loadUrl(mOasUrl.getOasUrl());
        }
    }

    /**
     * Builds "android:switcher:<viewId>:<index>", the tag FragmentPagerAdapter assigns. For
     * example, the pager id with index 1 names the showtimes fragment.
     */
    private static String makeFragmentName(int viewId, int index) {
        return "android:switcher:" + viewId + ":" + index;
    }

    @Override
    protected String getOASSitepage() {
        return OAS_SITEPAGE;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.options_details_share) {
            // The film's objid is the tracked label; the superclass still performs the share.
            Application.gaTrackerHelper.recordEventHit(this,
                    "films-detail-share", "initiated", "" + mFilm.getObjid(), 0);
        }


        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Flips the filter bar between shown and hidden with slide animations. It only queues the
     * change on ft, so the caller must commit the transaction.
     */
    protected void toggleFilterBar(final FragmentTransaction ft) {
        final Fragment filterBarFragment = getSupportFragmentManager().findFragmentById(
                R.id.fragment_filterbar);

        if (filterBarFragment != null) {
            ft.setCustomAnimations(R.anim.slide_up, R.anim.slide_down);

            if (filterBarFragment.getView().getVisibility() == View.VISIBLE) {
                ft.hide(filterBarFragment);
            } else {
                ft.show(filterBarFragment);
            }
        }
    }

    protected boolean isFilterBarVisible() {
        final Fragment filterBarFragment = getSupportFragmentManager().findFragmentById(
                R.id.fragment_filterbar);

        // The bar counts as visible only when the fragment exists and its view is VISIBLE.
        return (filterBarFragment != null && filterBarFragment.getView().getVisibility() == View.VISIBLE);

    }

    /**
     * Clears the keyword to "" and refreshes the action-bar menu on Honeycomb and later. It then
     * tells the showtimes fragment to reset. Finally it re-runs updateDetailsFragment, which
     * passes the empty keyword on through setKeywords.
     */
    @Override
    public void onFilterBarReset() {
        final FilmShowtimesFragment fragment = (FilmShowtimesFragment) getSupportFragmentManager()
                .findFragmentByTag(makeFragmentName(R.id.film_pager, 1));
        mKeywords="";
        addFilter("keyword", mKeywords);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            VersionHelper.refreshActionBarMenu(FilmDetailsActivity.this);
        }

        fragment.filterBarReset();
        updateDetailsFragment();
    }

    /**
     * Passes the given map straight to the filter bar without touching mFilters.
     */
    protected void setFilters(final Map<String, String> filters) {
        final FilterBarFragment fragment = (FilterBarFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_filterbar);

        fragment.setFilters(filters);
    }

    /**
     * Records the value in the shared map first and then hands the whole map to the bar, so
     * earlier filters stay visible.
     */
    public void addFilter(final String filter, final String value) {
        final FilterBarFragment fragment = (FilterBarFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_filterbar);
        mFilters.put(filter, value);

        fragment.setFilters(mFilters);
    }

    /**
     * Called by the showtimes fragment; the chosen sort is shown on the filter bar under "sort".
     */
    @Override
    public void onFilmSortChanged(String sort) {
        addFilter("sort", sort);
}

    /**
     * Called by the showtimes fragment; the chosen date is shown on the filter bar under "date".
     */
    @Override
    public void onFilmDateFilterChanged(String date) {
        addFilter("date", date);
    }

    /**
     * Supplies page 0 (film details) and page 1 (showtimes). Any other position throws.
     */
    private class FilmDetailsAdapter extends FragmentPagerAdapter {
        public FilmDetailsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            CoreApplication.getVvmLogger().d(VvmLogger.VvmLogType.APPLICATION, LOGTAG,
                    "getItem() position: " + position);

            Fragment fragment = null;

            switch (position) {
                case 0:
                    fragment = FilmDetailsFragment.newInstance();
                    break;
                case 1:
                    final FilmShowtimesFragment showtimesFragment = FilmShowtimesFragment.newInstance();
                    // The showtimes fragment is wired to this activity when it is created here, so
                    // its date and sort changes reach addFilter.
                    showtimesFragment.addFilmDateFilterChangedListener(FilmDetailsActivity.this);
                    showtimesFragment.addFilmSortChangeListener(FilmDetailsActivity.this);
                    fragment = showtimesFragment;
                    break;
                default:
                    throw new IndexOutOfBoundsException("position = " + position);
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // Must stay in step with the two tabs added in onCreate and with the cases in getItem
            // and getPageTitle.
            return 2;
        }

        @Override
        public String getPageTitle(final int position) {
            final String title;
            switch (position) {
                case 0:
                    title = LABEL_REVIEW;
                    break;
                case 1:
                    title = LABEL_SHOWTIMES;
                    break;
                default:
                    throw new IndexOutOfBoundsException("position = " + position);
            }

            return title;
        }

        /**
         * POSITION_NONE makes the pager re-check every page whenever notifyDataSetChanged is
         * called.
         */
        @Override
        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_NONE;
        }
    }
}
