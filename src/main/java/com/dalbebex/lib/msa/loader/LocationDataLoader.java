package com.dalbebex.lib.msa.loader;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.dalbebex.core.CoreApplication;
import com.dalbebex.lib.msa.io.SolrApiClient;
import com.dalbebex.lib.msa.io.SolrServerResponse;
import com.dalbebex.lib.msa.model.Location;
import com.dalbebex.lib.msa.model.OasUrl;
import com.dalbebex.lib.msa.util.OasHelper;
import com.dalbebex.log.VvmLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;

/**
 * Gathers restaurant or bar results page by page into one static list shared by all instances. The
 * list is reset for a first page and whenever any filter differs from the previous loader's.
 */
public class LocationDataLoader extends AbstractDataLoader<List<Location>> {
	
	private static final String TAG = "LocationDataLoader";
		
	protected SolrApiClient mSolrApiClient;
	
	/**
	 * Counters and filters are static so the next loader can compare against them. mReceivedCount
	 * tracks mLocations.size() after each successful page.
	 */
	protected static int mTotalCount = 0;
	protected static int mReceivedCount = 0;
	protected static int mReceivedPage = 0;
	private static List<Location> mLocations = new ArrayList<Location>();
	
	protected static String mLocationType;
	protected static String mCuisine;
	protected static String mNeighborhood;
	protected static String mFeature;
	protected static String mLatlong;
	protected static String mKeywords;
	protected static String mAdditionalFilters;
	protected static String mGenre;
	protected static String mSort;
			
	protected int mCount;
	protected int mPage;
	protected TreeMap<String,OasUrl> mOasUrl;
	
	
    public LocationDataLoader(Context ctx, SolrApiClient apiClient, Bundle passedParams) {
        super(ctx);
        this.mSolrApiClient = apiClient;
        this.mCount = passedParams.getInt("count");
        this.mPage = passedParams.getInt("page");
        
        String locationType = passedParams.getString("type");
        String cuisine = passedParams.getString("cuisine");
        String neighborhood = passedParams.getString("neighborhood");
        String feature = passedParams.getString("feature");
        String latlong = passedParams.getString("latlong");
        String keywords = passedParams.getString("keywords");
        String additionalFilters = passedParams.getString("additonalFilters");
        String genre = passedParams.getString("genre");
        String sort = passedParams.getString("sort");

        // Null becomes "" so equals can compare. The static filters start as null, which forces a
        // clear on first use.
        locationType = (locationType == null)?"":locationType;
        cuisine = (cuisine == null)?"":cuisine;
        neighborhood = (neighborhood == null)?"":neighborhood;
        feature = (feature == null)?"":feature;
        latlong = (latlong == null)?"":latlong;
        keywords = (keywords == null)?"":keywords;
        additionalFilters = (additionalFilters == null)?"":additionalFilters;
        genre = (genre == null)?"":genre;
        sort = (sort == null)?"":sort;
        
        // Count is not part of this check, and page only as the first page: moving to the next
        // page appends to the existing list, while a first page starts it afresh.
        if (mPage == 1 ||
        	!locationType.equals(mLocationType) ||
        	!cuisine.equals(mCuisine) ||
        	!neighborhood.equals(mNeighborhood) ||
        	!feature.equals(mFeature) ||
        	!latlong.equals(mLatlong) ||
        	!keywords.equals(mKeywords) ||
        	!additionalFilters.equals(mAdditionalFilters) ||
        	!genre.equals(mGenre) ||
        	!sort.equals(mSort)) {
        	mReceivedCount = 0;
        	mReceivedPage = 0;
        	mLocations.clear();
        }
        mLocationType = locationType;
        mCuisine = cuisine;
        mNeighborhood = neighborhood;
        mFeature = feature;
        mLatlong = latlong;
        mKeywords = keywords;
        mAdditionalFilters = additionalFilters;
        mGenre = genre;
        mSort = sort;
                
        mOasUrl = (TreeMap<String, OasUrl>) passedParams.getSerializable("oas");
    }
    

	
	@Override
    protected List<Location> buildList() {
        SolrServerResponse response = null;
    	
        // Skips the request once as many locations are held as the last reported total. For
        // example, 20 held of 20 returns the list as it is.
        // A page already added is not requested again.
        if ((mReceivedCount == 0 || mReceivedCount < mTotalCount) && mPage > mReceivedPage) {
	        try {
	        	// "RESTAURANTS" uses cuisine and feature, while "BARS" uses genre instead. Other
	        	// types send no request, and the list comes back unchanged.
	        	if ("RESTAURANTS".equals(mLocationType)) {
	        		response = mSolrApiClient.restaurants(mCount, mPage, mCuisine, mNeighborhood, mFeature, mLatlong, mKeywords, mSort, mAdditionalFilters);
	        	} else if ("BARS".equals(mLocationType)) {
	        		response = mSolrApiClient.barsAndClubs(mCount, mPage, mGenre, mNeighborhood, mLatlong, mKeywords, mSort, mAdditionalFilters);
	        	} else {
	        		Log.e(TAG, "Invalid LocationType passed");
	        	}
	        } catch (Exception ex) {
	        	CoreApplication.getVvmLogger().v(VvmLogger.VvmLogType.APPLICATION, TAG, "response exception: "+ex.getMessage());
	        }
	        // A thrown call or a null response returns the gathered locations without touching the
	        // counters.
	        if (response == null) {
	        	CoreApplication.getVvmLogger().v(VvmLogger.VvmLogType.APPLICATION, TAG, "response is null");
	        	return new ArrayList<Location>(mLocations);
	        }
	        
	        Exception ex = response.getException();
	        if (ex == null) {
	        	// The total is updated only from a response without an exception.
	        	mTotalCount = response.getSection("searchResults").getTotal();
	        } else {
	        	// A failed request gives null, for which the list shows NetworkErrorDialog.
	        	return null;
	        }
	        
	        if (response.getSection("oas") != null) {
	        	JSONArray oasArray = response.getSection("oas").getData();
	    		mOasUrl.putAll(OasHelper.processOasReturn(oasArray));
	        }
	        
	        if (response != null && ex == null) {
	        	List<Location> locations = Location.getLocations(response); 
	        	            
	        	// Add this page of results to the existing dataset being built
	        	mLocations.addAll(locations);
	        	mReceivedCount = mLocations.size();
	        	mReceivedPage = mPage;
	        }
        }
        // The returned list is a copy of the shared static one, so a later load does not change
        // the list the screen holds.
        return new ArrayList<Location>(mLocations);
    }

    public int getTotalCount() {
    	return mTotalCount;
    }
}
