package com.dalbebex.lib.msa.loader;

import android.content.Context;
import android.os.Bundle;

import com.dalbebex.core.CoreApplication;
import com.dalbebex.lib.msa.io.SolrApiClient;
import com.dalbebex.lib.msa.io.SolrServerResponse;
import com.dalbebex.lib.msa.model.News;
import com.dalbebex.lib.msa.model.OasUrl;
import com.dalbebex.lib.msa.util.OasHelper;
import com.dalbebex.log.VvmLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;

/**
 * Gathers news page by page into one static list shared by all instances. A first page, or other
 * keywords, category or author, start it over.
 */
public class NewsDataLoader extends AbstractDataLoader<List<News>> {

	
	private static final String TAG = "NewsDataLoader";
	
	protected SolrApiClient mSolrApiClient;
	
	protected static int mTotalCount = 0;
	protected static int mReceivedCount = 0;
	protected static int mReceivedPage = 0;
	private static List<News> mNews = new ArrayList<News>();
			
	protected int mPage;
	
	protected TreeMap<String,OasUrl> mOasUrl;
	
	protected static String mCategory;
	protected static String mAuthor;
	protected static String mKeywords;
			
	
    public NewsDataLoader(Context ctx, SolrApiClient apiClient, Bundle passedParams) {
        super(ctx);
        this.mSolrApiClient = apiClient;
        this.mPage = passedParams.getInt("page");
        
        String keywords = passedParams.getString("keywords");
        String category = passedParams.getString("category");
        String author = passedParams.getString("author");
        
        // Nulls become "" for the equals checks. The static filters start as null, so the first
        // loader always clears the list.
        keywords = (keywords == null)?"":keywords;
        category = (category == null)?"":category;
        author = (author == null)?"":author;
    	
    	// A later page with the same filters is appended to the earlier ones; a first page (a new
    	// screen or a reset list) starts over.
    	if (mPage == 1 ||
    		!keywords.equals(mKeywords) ||
        	!category.equals(mCategory) ||
    		!author.equals(mAuthor)) {
        	mReceivedCount = 0;
        	mReceivedPage = 0;
        	mNews.clear();
        }
    	mKeywords = keywords;
    	mCategory = category;
    	mAuthor = author;
  
    	this.mOasUrl = (TreeMap<String, OasUrl>) passedParams.getSerializable("oas");
    }

    public int getTotalCount() {
    	return mTotalCount;
    }
    

	
	@Override
    protected List<News> buildList() {
        SolrServerResponse response = null;
    	
        // No request is made once the items held reach the last reported total. Before any
        // response, the zero check forces the first fetch.
        // A page already added is not requested again.
        if ((mReceivedCount == 0 || mReceivedCount < mTotalCount) && mPage > mReceivedPage) {

        	try {
	        	// pass the parms in to the apiclient.news call to make the REST call
        		response = mSolrApiClient.news(mPage, mCategory, mAuthor, mKeywords);
        	} catch (Exception ex) {
        		CoreApplication.getVvmLogger().v(VvmLogger.VvmLogType.APPLICATION, TAG, "response exception: "+ex.getMessage());
        	}
        	// A thrown call or a null response returns the gathered news unchanged.
        	if (response == null) {
        		CoreApplication.getVvmLogger().v(VvmLogger.VvmLogType.APPLICATION, TAG, "response is null");
        		return new ArrayList<News>(mNews);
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
	        	List<News> news = News.getNews(response); 
	        	            
	        	// Add this page of results to the existing dataset being built
	        	mNews.addAll(news);
	        	mReceivedCount = mNews.size();
	        	mReceivedPage = mPage;
	        }
        }
        // Returns a copy, so a later load does not change the list the screen holds.
        return new ArrayList<News>(mNews);
    }

}
