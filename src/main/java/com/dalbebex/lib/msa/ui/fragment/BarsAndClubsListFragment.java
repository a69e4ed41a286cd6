/*
 * Loads the bar and club list through a loader with the id LOCATION_LOADER. addToList packs the
 * current page, count, coordinates, keywords, sort, neighborhood, genre and OAS state into a
 * Bundle and restarts that loader with this fragment as its callbacks, so each call replaces any
 * load already running. The genre and neighborhood setters keep mParams in step with their fields,
 * and resetList either keeps these filters or clears them.
 */
package com.dalbebex.lib.msa.ui.fragment;

import android.os.Bundle;
import android.support.v4.content.Loader;

import com.dalbebex.core.CoreApplication;
import com.dalbebex.log.VvmLogger;

public class BarsAndClubsListFragment extends BaseLocationsListFragment{
    private static final String LOGTAG = "BarsAndClubsListFragment";
    private static final String GA_SCREEN_NAME = "barsclubs-list";

    /**
     * Loader id used both to restart the loader and to look it up in onCreate.
     */
    private static final int LOCATION_LOADER = 9;

    public static final String DEFAULT_NEIGHBORHOOD = "";
    public static final String DEFAULT_GENRE = "";

    private String mGenre;
    private String mNeighborhood;
    private static final int PARAMS_KEY_GENRE = 0;
    private static final int PARAMS_KEY_NEIGHBORHOOD = 2;
    private static final int PARAMS_KEY_COUNT = 2;

    // XXX: it would be nice if these could be implemented at the base list level.
    public BarsAndClubsListFragment(){
        // set the model
        mListLocationType = ListLocationType.BARS;

        // setup defaults
        mGenre = DEFAULT_GENRE;
        mNeighborhood = DEFAULT_NEIGHBORHOOD;
    }

    // register to the location loader controller
    @Override
    public void addToList(){
        CoreApplication.getVvmLogger().d(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "addToList()");

        // The coordinates are sent only when both are known, e.g. 40.7 and -74.0 give
        // "40.7,-74.0"; otherwise an empty string is sent.
        String latlng = "";
        if(mLatitude != null && mLongitude != null){
            latlng = mLatitude + "," + mLongitude;
        }

        Bundle passedParams = new Bundle();
        passedParams.putString("type", mListLocationType.toString());
        passedParams.putInt("page", mPage);
        passedParams.putInt("count", mCount);
        passedParams.putString("neighborhood", mNeighborhood);
        passedParams.putString("latlong", latlng);
        passedParams.putString("keywords", mKeywords);
        passedParams.putString("sort", mSort);
        passedParams.putString("additonalFilters", mAdditionalFilters);
        passedParams.putString("genre", mGenre);
        // putSerializable requires the OAS map's runtime type to be Serializable.
        passedParams.putSerializable("oas", mOasUrl);

        // (re)start the location loader with these params
        getLoaderManager().restartLoader(LOCATION_LOADER, passedParams, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // check for saved instance
        if(savedInstanceState == null){
            // check for task and existing loader.
            Loader<Bundle> loaderCheck = getLoaderManager().getLoader(LOCATION_LOADER);
            // With no saved state, an existing loader under this id means one was already created
            // for this fragment's manager, so it is restarted with the current params.
            if(loaderCheck != null){
                addToList();
            }
        }
    }

    @Override
    public void resetList(){
        // this is the default case.
        resetList(false);
    }

    // method reset call. reset params with a flag for keeping existing filters.
    public void resetList(boolean keepFilters){
        // The base reset always runs first; with keepFilters true nothing else changes.
        super.resetList();

        // set defaults:
        if(!keepFilters){
            setGenre(DEFAULT_GENRE);
            setNeighborhood(DEFAULT_NEIGHBORHOOD);
            // "best" matches the default sort seeded by the filters panel.
            mSort = "best";
        }
    }

    public String getGenre(){
        return mGenre;
    }
    public void setGenre(String genre){
        mGenre = genre;
        // Null or "" removes the genre entry; otherwise it stores, e.g., "rock" as "genre:rock".
        if(genre == null || genre.equals("")){
            mParams.remove(PARAMS_KEY_GENRE);
        } else {
            mParams.put(PARAMS_KEY_GENRE, "genre:"+genre);
        }
    }
    public String getNeighborhood(){
        return mNeighborhood;
    }
    public void setNeighborhood(String neighborhood){
        mNeighborhood = neighborhood;
        // Unlike setGenre, this needs a non-null value, since equals is called on the argument.
        if(!neighborhood.equals("")){
            mParams.put(PARAMS_KEY_NEIGHBORHOOD, "neighborhood:"+neighborhood);
        } else {
            mParams.remove(PARAMS_KEY_NEIGHBORHOOD);
        }
    }

    //====================================
    // Implement base
    //====================================
    @Override
    public String getBaseGAScreenName(){
        return GA_SCREEN_NAME;
    }

    @Override
    protected int getParamsCount(){
        return PARAMS_KEY_COUNT;
    }
}
