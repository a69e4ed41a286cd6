package com.dalbebex.lib.msa.loader;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.dalbebex.core.CoreApplication;
import com.dalbebex.lib.msa.io.SolrApiClient;
import com.dalbebex.lib.msa.io.SolrServerResponse;
import com.dalbebex.lib.msa.model.Event;
import com.dalbebex.lib.msa.model.OasUrl;
import com.dalbebex.lib.msa.util.OasHelper;
import com.dalbebex.log.VvmLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;

/**
 * Loads calendar or concert events page by page into one static list shared by every instance.
 * Results keep growing across loader instances for as long as the filters stay the same and
 * later pages are asked for; a first page starts the list over.
 */
public class EventDataLoader extends AbstractDataLoader<List<Event>> {
	
	private static final String TAG = "EventDataLoader";
		
	protected SolrApiClient mSolrApiClient;
	
	/**
	 * These counters and the list outlive each loader. After a successful page, mReceivedCount
	 * equals mEvents.size().
	 */
	private static int mTotalCount = 0;
	private static int mReceivedCount = 0;
	private static int mReceivedPage = 0;
	private static List<Event> mEvents = new ArrayList<Event>();
	
	private static String mEventType;		
	
	private static String mCategory;
	private static String mGenre;
	private static String mNeighborhood;
	private static String mDate;
	private static String mDaterange;	
	private static String mLatlong;
	private static String mSort;
	
	private static String mArtist;	
	private static String mVenue;
	
	protected static String mKeywords;
	
	private int mCount;
	private int mPage;
	protected TreeMap<String,OasUrl> mOasUrl;
	
	
    public EventDataLoader(Context ctx, SolrApiClient apiClient, Bundle passedParams) {
        super(ctx);
        this.mSolrApiClient= apiClient;
        this.mCount = passedParams.getInt("count");
        this.mPage = passedParams.getInt("page");
        
        String eventType = passedParams.getString("type");
        String category = passedParams.getString("category");
       	String genre = passedParams.getString("genre");       	
       	String neighborhood = passedParams.getString("neighborhood");
    	String date = passedParams.getString("date");
    	String daterange = passedParams.getString("daterange");
    	String latlong = passedParams.getString("latlong");
    	String sort = passedParams.getString("sort");
            	
    	String artist = passedParams.getString("artist");
    	String venue = passedParams.getString("venue");    	    	
    	String keywords = passedParams.getString("keywords");
    	
    	// Nulls become "" so the equals checks below need no null handling. The static filters
    	// start as null, so the first loader always clears the list.
    	eventType = (eventType == null)?"":eventType;
    	category = (category == null)?"":category;
    	genre = (genre == null)?"":genre;
    	neighborhood = (neighborhood == null)?"":neighborhood;
    	date = (date == null)?"":date;
    	daterange = (daterange == null)?"":daterange;
    	latlong = (latlong == null)?"":latlong;
    	sort = (sort == null)?"":sort;
    	artist = (artist == null)?"":artist;
    	venue = (venue == null)?"":venue;
    	keywords = (keywords == null)?"":keywords;
    	    	
    	// Any filter change, or a first page, drops the pages gathered so far. A later page with the
    	// same filters keeps them, so it is appended.
    	if (mPage == 1 ||
    		!eventType.equals(mEventType) ||
    		!category.equals(mCategory) ||
    		!genre.equals(mGenre) ||
    		!neighborhood.equals(mNeighborhood) ||
    		!date.equals(mDate) ||
    		!daterange.equals(mDaterange) ||
    		!latlong.equals(mLatlong) ||
    		!sort.equals(mSort) ||
    		!artist.equals(mArtist) ||
    		!venue.equals(mVenue) ||
    		!keywords.equals(mKeywords)) {
        	mReceivedCount = 0;
        	mReceivedPage = 0;
        	mEvents.clear();
        }
    	mEventType = eventType;
    	mKeywords = keywords;
    	mCategory = category;
    	mGenre = genre;
    	mNeighborhood = neighborhood;
    	mDate = date;
    	mDaterange = daterange;
    	mLatlong = latlong;
    	mSort = sort;
    	mArtist = artist;
    	mVenue = venue;
    	    	
    	mOasUrl = (TreeMap<String, OasUrl>) passedParams.getSerializable("oas");
    }
    

	
	@Override
    protected List<Event> buildList() {
        SolrServerResponse response = null;
    	
        // Fetches only before the first page or while fewer items are held than the server last
        // reported. For example, 40 held of a total of 45 fetches again; 45 held returns the list
        // without a request.
        // A page already added is not requested again.
        if ((mReceivedCount == 0 || mReceivedCount < mTotalCount) && mPage > mReceivedPage) {
	        try {
	        	// Only "CALENDAR" and "CONCERTS" make a request. Concerts use artist and venue
	        	// instead of category, genre, neighborhood and daterange. Any other type leaves
	        	// response null, so the current list comes back unchanged.
	        	if ("CALENDAR".equals(mEventType)) {
	        		response = mSolrApiClient.calendar(mCount, mPage, mCategory, mGenre, mNeighborhood, mDate, mDaterange, mLatlong, mKeywords, mSort);
	        	} else if ("CONCERTS".equals(mEventType)) {
	        		response = mSolrApiClient.concerts(mCount, mPage, mArtist, mVenue, mDate, mLatlong, mKeywords, mSort);
	        	} else {
	        		Log.e(TAG, "Invalid EventType passed");
	        	}
	        } catch (Exception ex) {
	        	CoreApplication.getVvmLogger().v(VvmLogger.VvmLogType.APPLICATION, TAG, "response exception: "+ex.getMessage());
	        }
	        // A thrown call or a null response returns what has been gathered so far and leaves
	        // the counters as they are.
	        if (response == null) {
	        	CoreApplication.getVvmLogger().v(VvmLogger.VvmLogType.APPLICATION, TAG, "response is null");
	        	return new ArrayList<Event>(mEvents);
	        }
	        
	        Exception ex = response.getException();
	        if (ex == null) {
	        	// The total is taken only from a response without an exception.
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
	        	List<Event> events = Event.getEvents(response); 
	        	            
	        	// Add this page of results to the existing dataset being built
	        	mEvents.addAll(events);
	        	mReceivedCount = mEvents.size();
	        	mReceivedPage = mPage;
	        }
        }
        // Returns a copy of the shared list, which later loads with the same filters keep
        // growing, so they do not change the list the screen holds.
        return new ArrayList<Event>(mEvents);
    }

    public int getTotalCount() {
    	return mTotalCount;
    }
}
