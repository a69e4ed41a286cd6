package com.dalbebex.lib.msa.loader;

import android.content.Context;
import android.os.Bundle;

import com.dalbebex.core.CoreApplication;
import com.dalbebex.lib.msa.io.SolrApiClient;
import com.dalbebex.lib.msa.io.SolrServerResponse;
import com.dalbebex.lib.msa.model.Film;
import com.dalbebex.lib.msa.model.OasUrl;
import com.dalbebex.lib.msa.util.OasHelper;
import com.dalbebex.log.VvmLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;

/**
 * Gathers film results page by page into one static list shared by all instances. The first page,
 * or other keywords or latlong, start that list over.
 */
public class FilmDataLoader extends AbstractDataLoader<List<Film>> {
	
	private static final String TAG = "FilmDataLoader";
	
	protected SolrApiClient mSolrApiClient;
	
	private static int mTotalCount = 0;
	private static int mReceivedCount = 0;
	private static int mReceivedPage = 0;
	private static List<Film> mFilms = new ArrayList<Film>();
	
	private static String mLatlong;
	
	private static String mKeywords;
	private String mFilmType;
	private int mPage;
	protected TreeMap<String,OasUrl> mOasUrl;
			
	
    public FilmDataLoader(Context ctx, SolrApiClient apiClient, Bundle passedParams) {
        super(ctx);
        this.mSolrApiClient = apiClient;
        this.mFilmType = passedParams.getString("type");
        this.mPage = passedParams.getInt("page");
        
        String keywords = passedParams.getString("keywords");
        String latlong = passedParams.getString("latlong");

        // Nulls become "" so equals works. mKeywords starts as null, so the first loader always
        // clears the list.
        keywords = (keywords == null)?"":keywords;
        latlong = (latlong == null)?"":latlong;
        
    	// A later page with the same keywords and latlong keeps earlier pages, so this page is
    	// appended. The first page starts over.
    	if (mPage == 1 || !keywords.equals(mKeywords) || !latlong.equals(mLatlong)) {
        	mReceivedCount = 0;
        	mReceivedPage = 0;
        	mFilms.clear();
        }
    	mKeywords = keywords;
    	mLatlong = latlong;
                
    	mOasUrl = (TreeMap<String, OasUrl>) passedParams.getSerializable("oas");
    }

	
	@Override
    protected List<Film> buildList() {
        SolrServerResponse response = null;
    	
        // Requests only before the first page or while fewer films are held than the last reported
        // total.
        // A page already added is not requested again.
        if ((mReceivedCount == 0 || mReceivedCount < mTotalCount) && mPage > mReceivedPage) {
	        try {
	        	response = mSolrApiClient.film(mPage, mKeywords, mLatlong);
	        } catch (Exception ex) {
	        	CoreApplication.getVvmLogger().v(VvmLogger.VvmLogType.APPLICATION, TAG, "response exception: "+ex.getMessage());
	        }
	        // On a thrown call or a null response, the films gathered so far are returned
	        // unchanged.
	        if (response == null) {
	        	CoreApplication.getVvmLogger().v(VvmLogger.VvmLogType.APPLICATION, TAG, "response is null");
	        	return new ArrayList<Film>(mFilms);
	        }
	        
	        Exception ex = response.getException();
	        if (ex == null) {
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
	        	List<Film> films = Film.getFilm(response); 
	        	            
	        	// Add this page of results to the existing dataset being built
	        	mFilms.addAll(films);
	        	mReceivedCount = mFilms.size();
	        	mReceivedPage = mPage;
	        }
        }
        return new ArrayList<Film>(mFilms);
    }

    public int getTotalCount() {
    	return mTotalCount;
    }
}
