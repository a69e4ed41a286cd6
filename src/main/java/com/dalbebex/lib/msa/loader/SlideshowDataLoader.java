package com.dalbebex.lib.msa.loader;

import android.content.Context;
import android.os.Bundle;

import com.dalbebex.core.CoreApplication;
import com.dalbebex.lib.msa.io.SolrApiClient;
import com.dalbebex.lib.msa.io.SolrServerResponse;
import com.dalbebex.lib.msa.model.OasUrl;
import com.dalbebex.lib.msa.model.Slideshow;
import com.dalbebex.lib.msa.util.OasHelper;
import com.dalbebex.log.VvmLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;

/**
 * Gathers slideshows page by page into one static list shared by all instances. A first page, or
 * other keywords, start it over.
 */
public class SlideshowDataLoader extends AbstractDataLoader<List<Slideshow>> {

	
	private static final String TAG = "SlideshowDataLoader";
	
	protected SolrApiClient mSolrApiClient;
	
	protected static int mTotalCount = 0;
	protected static int mReceivedCount = 0;
	protected static int mReceivedPage = 0;
	private static List<Slideshow> mSlideshows = new ArrayList<Slideshow>();
			
	protected int mPage;
	/**
	 * Starting at null makes the first comparison fail, so the first loader always clears the
	 * list.
	 */
	protected static String mKeywords = null;
	protected TreeMap<String,OasUrl> mOasUrl;
	
			
	
    public SlideshowDataLoader(Context ctx, SolrApiClient apiClient, Bundle passedParams) {
        super(ctx);
        this.mSolrApiClient = apiClient;
        this.mPage = passedParams.getInt("page");
        String keywords = passedParams.getString("keywords");
        keywords = (keywords == null)?"":keywords;
        // A new page with the same keywords is appended to the earlier pages; a first page (a new
        // screen or a reset list) starts over.
        if (mPage == 1 || !keywords.equals(mKeywords)) {
        	mReceivedCount = 0;
        	mReceivedPage = 0;
        	mSlideshows.clear();
        }
    	mKeywords = keywords;
        this.mOasUrl = (TreeMap<String, OasUrl>) passedParams.getSerializable("oas");
    }
    

	
	@Override
    protected List<Slideshow> buildList() {
        SolrServerResponse response = null;
    	
        // Requests only before the first page or while fewer slideshows are held than the last
        // reported total.
        // A page already added is not requested again.
        if ((mReceivedCount == 0 || mReceivedCount < mTotalCount) && mPage > mReceivedPage) {

        	try {
	        	// pass the parms in to the apiclient.slideshows call to make the REST call
        		response = mSolrApiClient.slideshows(0, mPage, mKeywords);
        	} catch (Exception ex) {
        		CoreApplication.getVvmLogger().v(VvmLogger.VvmLogType.APPLICATION, TAG, "response exception: "+ex.getMessage());
        	}
        	// On a thrown call or a null response, the gathered slideshows come back unchanged.
        	if (response == null) {
        		CoreApplication.getVvmLogger().v(VvmLogger.VvmLogType.APPLICATION, TAG, "response is null");
        		return new ArrayList<Slideshow>(mSlideshows);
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
	        	List<Slideshow> slideshows = Slideshow.getSlideshows(response); 
	        	            
	        	// Add this page of results to the existing dataset being built
	        	mSlideshows.addAll(slideshows);
	        	mReceivedCount = mSlideshows.size();
	        	mReceivedPage = mPage;
	        }
        }
        // Returns a copy, so a later load does not change the list the screen holds.
        return new ArrayList<Slideshow>(mSlideshows);
    }

    public int getTotalCount() {
    	return mTotalCount;
    }
}
