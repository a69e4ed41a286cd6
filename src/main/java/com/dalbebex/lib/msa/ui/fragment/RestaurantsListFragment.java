package com.dalbebex.lib.msa.ui.fragment;

import android.os.Bundle;
import android.support.v4.content.Loader;

import com.dalbebex.core.CoreApplication;
import com.dalbebex.log.VvmLogger;

/**
 * Restaurant list. Each filter is kept twice: as a field sent to the loader, and as a "key:value"
 * entry in mParams.
 */
public class RestaurantsListFragment extends BaseLocationsListFragment {

    // log tag
    private static final String LOGTAG = "RestaurantsListFragment";

    public static final String DEFAULT_CUISINE = "";
    public static final String DEFAULT_NEIGHBORHOOD = "";
    public static final String DEFAULT_FEATURE = "";
    
 
    private String mCuisine = DEFAULT_CUISINE;
    private String mNeighborhood = DEFAULT_NEIGHBORHOOD;
    private String mFeature = DEFAULT_FEATURE;

    /**
     * Slots in mParams. Each must stay below PARAMS_KEY_COUNT, which getParamsCount reports.
     */
    private static final int PARAMS_KEY_CUISINE = 0;
    private static final int PARAMS_KEY_NEIGHBORHOOD = 1;
    private static final int PARAMS_KEY_FEATURE = 2;
  

    /* Number of keys for the mParams SparseArray. */
    private static final int PARAMS_KEY_COUNT = 3;

    protected static final int LOCATION_LOADER = 8;

    private static final String GA_SCREEN_NAME = "restaurants-list";

    public RestaurantsListFragment() {
        super();

        mListLocationType = ListLocationType.RESTAURANTS;

    }



    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Only on a fresh create, and only if the loader already exists, is the list reloaded with
        // the current settings.
        if (savedInstanceState == null) {
            Loader<?> loader = getLoaderManager().getLoader(LOCATION_LOADER);
            if (loader != null) {

                // reset the loader and renew
                addToList();
            }

        } 

    }

    @Override
    public void addToList() {

        CoreApplication.getVvmLogger().d(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "addToList()");
        
        // Stays empty unless both coordinates are set. For example, 40.7 and -74.0 give
        // "40.7,-74.0".
        String latlong = "";
        if(mLatitude != null && mLongitude != null)
        {
        	latlong=mLatitude+","+mLongitude;
        }
        Bundle extras = new Bundle();
        extras.putString("type", mListLocationType.toString());
        extras.putInt("page", mPage);
        extras.putInt("count", mCount);
        extras.putString("cuisine", mCuisine);
        extras.putString("neighborhood", mNeighborhood);
        extras.putString("feature", mFeature);
        extras.putString("latlong", latlong);
        extras.putString("keywords", mKeywords);
        extras.putString("sort", mSort);
        extras.putString("additonalFilters", mAdditionalFilters);
        extras.putSerializable("oas", mOasUrl);
        // Restarting drops any load in progress under the same id and starts a new one with these
        // extras.
        getLoaderManager().restartLoader(LOCATION_LOADER, extras, this);

    }
    
    
    @Override
    public void resetList() {
        resetList(false);
    }

    
    /**
     * With keepFilters true, only the base reset runs. With false, cuisine, neighborhood, feature
     * and the best of / critics' pick / recommended flag return to empty and sort to "best".
     */
    public void resetList(boolean keepFilters) {
        super.resetList();

        if (!keepFilters) {
            setCuisine(DEFAULT_CUISINE);
            setNeighborhood(DEFAULT_NEIGHBORHOOD);
            setFeature(DEFAULT_FEATURE);
            setAdditionalFilters("");
            mSort = "best";
        }
    }



    public String getCuisine() {

        return this.mCuisine;

    }

    public void setCuisine(String cuisine) {

        this.mCuisine = cuisine;

        // An empty value removes the slot, while "Thai" stores "cuisine:Thai". A null argument
        // throws NullPointerException here.
        if (!cuisine.equals("")) {
            mParams.put(PARAMS_KEY_CUISINE, "cuisine:" + cuisine);
        } else {
            mParams.remove(PARAMS_KEY_CUISINE);
        }

    }

    public String getNeighborhood() {
        return this.mNeighborhood;
    }

    public void setNeighborhood(String neighborhood) {
        this.mNeighborhood = neighborhood;
     
        // Same rule as cuisine: empty removes the slot, and anything else stores "neighborhood:"
        // plus the value.
        if (!neighborhood.equals("")) {
            mParams.put(PARAMS_KEY_NEIGHBORHOOD, "neighborhood:" + neighborhood);
        } else {
            mParams.remove(PARAMS_KEY_NEIGHBORHOOD);
        }

    }

    public String getFeature() {
        return this.mFeature;
    }

    public void setFeature(String feature) {
        this.mFeature = feature;
      
        // Same rule as cuisine: empty removes the slot, and anything else stores "feature:" plus
        // the value.
        if (!feature.equals("")) {
            mParams.put(PARAMS_KEY_FEATURE, "feature:" + feature);
        } else {
            mParams.remove(PARAMS_KEY_FEATURE);
        }

    }



    /**
     * Returns the base level Google Analytics screen name for this fragment. The base level screen
     * name is used to generate more detailed screen name based on the state of this fragment at the
     * time of the screen hit are sent.
     * 
     * @return - Base level google analytics screen name. Never {@code null}.
     */
    @Override
    public String getBaseGAScreenName() {
        return GA_SCREEN_NAME;
    }

    @Override
    protected int getParamsCount() {
        return PARAMS_KEY_COUNT;
    }

}
