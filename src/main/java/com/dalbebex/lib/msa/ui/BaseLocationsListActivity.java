/*
 * Base for location list screens. It sets its own sitepage value and opens a details screen when
 * the list reports a selected location. After the parent has handled a filters submission, it also
 * applies the sort filter. Subclasses supply the location type and the list fragment id.
 */
package com.dalbebex.lib.msa.ui;

import android.content.Intent;
import android.os.Bundle;

import com.dalbebex.core.CoreApplication;
import com.dalbebex.lib.msa.model.Location;
import com.dalbebex.lib.msa.model.OasUrl;
import com.dalbebex.lib.msa.ui.fragment.BaseListFragment;
import com.dalbebex.lib.msa.ui.fragment.BaseLocationsListFragment;
import com.dalbebex.log.VvmLogger;

import java.util.Map;

public abstract class BaseLocationsListActivity extends BaseListActivity implements BaseLocationsListFragment.OnLocationSelectedListener {

    public static final String LOGTAG = "BaseEventsListActivity";

    protected String OAS_SITEPAGE = "android-restaurants";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This class's field hides the parent's field of the same name, so the value is copied
        // into the parent's one explicitly.
        super.OAS_SITEPAGE = this.OAS_SITEPAGE;
    }

    protected abstract String getType();

    @Override
    protected abstract int getListFragmentId();

    @Override
    public void onLocationSelected(Location location, OasUrl oasUrl) {
        // A null selection is only logged. Otherwise the location, its type and the OasUrl go as
        // intent extras to LocationDetailsActivity.
        if (location == null) {
            CoreApplication.getVvmLogger().d(VvmLogger.VvmLogType.APPLICATION, LOGTAG,
                    "Location is null");
        } else {
        	Intent intent = new Intent();
        	intent.setClass(this, LocationDetailsActivity.class);
        	intent.putExtra("location", location);
        	intent.putExtra("type", getType());
        	intent.putExtra("oasUrl", oasUrl);
            startActivity(intent);
        }
    }

    @Override
    public void onFiltersSubmitted(Map<String, String> filters) {
        super.onFiltersSubmitted(filters);
        BaseListFragment locationsListFragment = (BaseListFragment) getSupportFragmentManager().findFragmentById(
                getListFragmentId());
        // The sort is set after super has emptied the list and set the keyword, so it applies to
        // the next load.
        locationsListFragment.setSort(filters.get("sort"));
    }
}
