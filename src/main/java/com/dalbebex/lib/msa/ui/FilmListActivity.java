/*
 * Lists films through a FilmListFragment and opens FilmDetailsActivity for the film the user
 * picks. The "film" and "oasUrl" extras it puts on the intent are the keys that
 * FilmDetailsActivity reads. Filter submissions and resets are forwarded to the list fragment and
 * recorded as "films-filter" tracking events. The ad site page comes from the fragment's "Top"
 * position rather than from the static field.
 */
package com.dalbebex.lib.msa.ui;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dalbebex.core.CoreApplication;
import com.dalbebex.lib.msa.Application;
import com.dalbebex.lib.msa.R;
import com.dalbebex.lib.msa.model.Film;
import com.dalbebex.lib.msa.model.OasUrl;
import com.dalbebex.lib.msa.ui.fragment.FilmListFragment;
import com.dalbebex.log.VvmLogger;

import java.util.Map;

/**
 * Film list screen. Handle interaction with fragments.
 *
 */
public class FilmListActivity extends BaseListActivity implements
        FilmListFragment.OnFilmSelectedListener {
    /**
     * Public key name; it is not read anywhere in this class.
     */
    private static final String LOGTAG = "FilmListActivity";
    public static final String KEY_INITIAL_LAUNCH = "INITIAL_LAUNCH";

    // OAS stuff
    protected static String OAS_SITEPAGE = "android-blogs";

    /**
     * This is the Android callback that is called when the activity is
     * launched.
     * <p/>
     * All we do is hookup the layout and the navigation drawer.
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
        setContentView(R.layout.activity_film);
        // Runs after setContentView because the drawer is part of the inflated layout.
        initDrawerLayout();
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Hides the search item only when the superclass has prepared the menu. Returning false
        // otherwise keeps the menu from being shown.
        if (super.onPrepareOptionsMenu(menu)) {
            final MenuItem searchItem = menu.findItem(R.id.options_list_search);
            searchItem.setVisible(false);
            return true;
        }

        return false;
    }

    @Override
    public void onFilmSelected(final Film film, final OasUrl oasUrl) {
        // A null film is logged and ignored, so no details screen opens.
        if (film == null) {
            CoreApplication.getVvmLogger().d(VvmLogger.VvmLogType.APPLICATION, LOGTAG,
                    "film is null");
        } else {
            final Intent i = new Intent();
            i.setClass(this, FilmDetailsActivity.class);
            // These keys must match what FilmDetailsActivity reads in onCreate and
            // updateDetailsFragment.
            i.putExtra("film", film);
            i.putExtra("oasUrl", oasUrl);

            startActivity(i);
        }
    }

    @Override
    public void onFiltersSubmitted(final Map<String, String> filters) {
        super.onFiltersSubmitted(filters);

        final FilmListFragment fragment = (FilmListFragment) getSupportFragmentManager()
                .findFragmentById(getListFragmentId());

        // Map.get gives null for a missing "author" or "category" key, and that null is passed on
        // as is.
        fragment.setAuthor(filters.get("author"));
        fragment.setCategory(filters.get("category"));
        // Called after the author and category are set, so the list uses the new values. The
        // tracking label is the fragment's own filter summary.
        fragment.addToList();
        fragment.getBaseGAScreenName();
        Application.gaTrackerHelper.recordEventHit(this, "films-filter", "executed",
                fragment.getFilters(), 0);
    }

    @Override
    public void onFilterBarReset() {
        super.onFilterBarReset();

        final FilmListFragment fragment = (FilmListFragment) getSupportFragmentManager()
                .findFragmentById(getListFragmentId());
        fragment.getBaseGAScreenName();
        Application.gaTrackerHelper.recordEventHit(this, "films-filter", "reset");

    }

    @Override
    protected int getListFragmentId() {
        return R.id.fragment_filmlist;
    }

    /**
     * Asks the list fragment for the "Top" position's site page instead of returning OAS_SITEPAGE.
     */
    @Override
    public String getOASSitepage() {
        final FilmListFragment fragment = (FilmListFragment) getSupportFragmentManager()
                .findFragmentById(getListFragmentId());
        return fragment.getOasFromPosition("Top");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only opening the search is tracked here; the superclass still handles the item.
        if (menuItem.getItemId() == R.id.options_list_search) {
            Application.gaTrackerHelper.recordEventHit(this, "films-filter", "opened");
        }

        return super.onOptionsItemSelected(menuItem);
    }


}
