/*
 * Builds query URIs for a search web service and turns its JSON replies into SolrServerResponse
 * objects. Each search method fills a fresh parameter map and keeps only non-blank filters. Some
 * also add coordinates through addLatLong, and every one passes the result of buildUri to
 * getResponse. The facet methods come in pairs: the Handler form runs getAsyncResponse on a new
 * thread and posts the result, while the plain form blocks the caller. Both response paths share
 * the application cache, keyed by the full URI, and both hand the HTTP body to processResponse for
 * parsing.
 */
package com.dalbebex.lib.msa.io;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;

import com.dalbebex.core.CoreApplication;
import com.dalbebex.lib.msa.R;
import com.dalbebex.log.VvmLogger.VvmLogType;
import com.dalbebex.util.ApiClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

public class SolrApiClient extends ApiClient {

	private static final String LOGTAG = "SolrApiClient";
	
	protected int mTotalCount;
	
	public SolrApiClient(String baseDomain) {
		super(baseDomain);
		CoreApplication.getVvmLogger().d(VvmLogType.APPLICATION, LOGTAG, "ApiClient constructor");
	}
	
	/**
	 * Picks the base domain by indexing the paper_urls string array with the int_city_id integer
	 * resource. For an index of 2 the third URL is used, and an index past the end of the array
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static SolrApiClient newInstance(Context context) {
		Resources res = context.getResources();
		String paper_urls[] = res.getStringArray(R.array.paper_urls);
		int iCityId = res.getInteger(R.integer.int_city_id);
		String baseDomain = paper_urls[iCityId];
		return new SolrApiClient(baseDomain);
	}
	
	/**
	 * Changes and returns the same map. The location string must be exactly two comma-separated
	 * parts: "40.7,-74.0" gives lat=40.7 and lng=-74.0, while "" or "1,2,3" adds no coordinates. A
	 * null string throws NullPointerException from split.
	 */
	public Map<String, String> addLatLong(Map<String, String> params, String latlong){
		String[] latlongParts = latlong.split(",");
		if (latlongParts.length == 2){
			params.put("lat", latlongParts[0]);
			params.put("lng", latlongParts[1]);
		} else {
			// Distance sorting needs a location
			if (params.get("sort")!= null && params.get("sort").equals("dist")){
				params.remove("sort");
			}
		}
		return params;
	}

	/**
	 * page is sent only when positive, so a page of 0 leaves it out. sort, keywords, genre and
	 * neighborhood must be non-null because they are lowercased or trimmed, and blank filters are
	 * left out of the query.
	 */
	public SolrServerResponse barsAndClubs(int count, int page, final String genre, 
			final String neighborhood, final String latlong, final String keywords, final String sort, String criticspickorrecommended) throws Exception {
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("type", "bars");
		if (page > 0)
			params.put("page", Integer.toString(page));
		params.put("sort", sort.toLowerCase());
		
		if (keywords.trim().length() > 0)
			params.put("keyword", keywords);
		if (genre.trim().length() > 0)
			params.put("eventgenre", genre);
		if (neighborhood.trim().length() > 0)
			params.put("region", neighborhood);
		if(criticspickorrecommended != ""){
			// Only the first matching value sets a flag, so at most one of criticspick, bestof or
			// recommended is sent as "1", and any other value adds none.
			if(criticspickorrecommended.contentEquals("criticspick")){
				params.put("criticspick", "1");
			}else if(criticspickorrecommended.contentEquals("bestof")){
				params.put("bestof", "1");
			}else if(criticspickorrecommended.contentEquals("recommended")){
				params.put("recommended", "1");
			}
		
		}
		// Runs after sort is set, so a "dist" sort can still be dropped when the location is not a
		// valid pair.
		addLatLong(params, latlong);
		return getResponse(buildUri("mobileapi/search", params));
	}

	/**
	 * Uses the events type like concerts but without the concertcalendar flag, and sends the genre
	 * as musicgenre rather than the eventgenre used for bars. Every string argument must be
	 * non-null, and trimmed values are sent.
	 */
	public SolrServerResponse calendar(int count, int page, String category,
			final String genre, final String neighborhood, final String date,
			final String dateRange, final String latlong, final String keywords, final String sort) throws Exception {
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("type", "events");
		if (page > 0)
			params.put("page", Integer.toString(page));
		params.put("sort", sort.toLowerCase());

		// "Upcoming" and the empty string both mean no date filter, so eventdate is left out.
		if (!date.contentEquals("Upcoming") && !date.contentEquals("")){
			params.put("eventdate", date);

		}
		if (keywords.trim().length() > 0)
			params.put("keyword", keywords.trim());
		if (category.trim().length() > 0)
			params.put("eventtype", category.trim());
		if (genre.trim().length() > 0)
			params.put("musicgenre", genre.trim());
		if (neighborhood.trim().length() > 0)
			params.put("region", neighborhood.trim());
	
		addLatLong(params, latlong);
		
		return getResponse(buildUri("mobileapi/search", params));
	}

	public SolrServerResponse restaurants(int count, int page, String cuisine,
			final String neighborhood, final String feature, final String latlong, final String keywords, final String sort, final String criticspickorrecommended) throws Exception {

		// A null cuisine or the literal "Cuisine" is treated as no cuisine filter, which makes
		// cuisine the one string argument here that may be null.
		if (cuisine == null || cuisine.equals("Cuisine"))
			cuisine = "";
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("type", "restaurants");
		if (page > 0)
			params.put("page", Integer.toString(page));
		params.put("sort", sort.toLowerCase());

		if (keywords.trim().length() > 0)
			params.put("keyword", keywords.trim());
		if (cuisine.trim().length() > 0)
			params.put("cuisine", cuisine.trim());
		if (neighborhood.trim().length() > 0)
			params.put("region", neighborhood.trim());
		if (feature.trim().length() > 0)
			params.put("features", feature);
		
		if(criticspickorrecommended != ""){
			if(criticspickorrecommended.contentEquals("criticspick")){
				params.put("criticspick", "1");
			}else if(criticspickorrecommended.contentEquals("bestof")){
				params.put("bestof", "1");
			}else if(criticspickorrecommended.contentEquals("recommended")){
				params.put("recommended", "1");
			}
		
		}

		addLatLong(params, latlong);
		return getResponse(buildUri("mobileapi/search", params));
	}

	/**
	 * keywords may be null here, and image searches send no sort or location parameters.
	 */
	public SolrServerResponse slideshows(int count, int page, String keywords)
			throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("type", "images");
		if (page > 0)
			params.put("page", Integer.toString(page));

		if (keywords != null && keywords.trim().length() > 0)
			params.put("keyword", keywords.trim());

		return getResponse(buildUri("mobileapi/search", params));
	}

	/**
	 * offset is sent as the page number only when positive. The category, author and keywords
	 * checks below run whatever the offset is, despite their indentation. category maps to the
	 * context parameter, and all three must be non-null.
	 */
	public SolrServerResponse news(int offset, String category, String author, String keywords) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("type", "articles");
		if (offset > 0)
		   params.put("page", Integer.toString(offset));
		   if (category.trim().length() > 0)
			   params.put("context", category);
		   if (author.trim().length() > 0)
			   params.put("author", author);
		   if(keywords.trim().length() > 0)
			   params.put("keyword",keywords);

		return getResponse(buildUri("mobileapi/search", params));
	}

	/**
	 * concertcalendar=1 together with type=events is what separates this query from calendar, and
	 * facetsConcerts sends the same pair.
	 */
	public SolrServerResponse concerts(int count, int page, final String artist, final String venue, final String date, final String latlong, final String keywords, final String sort) throws Exception {
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("concertcalendar", "1");
		params.put("type", "events");
		if (page > 0)
			params.put("page", Integer.toString(page));
		params.put("sort", sort.toLowerCase());

		if (artist.trim().length() > 0)
			params.put("artist", artist.trim());
		if (venue.trim().length() > 0)
			params.put("venue", venue.trim());
		if (date.trim().length() > 0)
			params.put("eventdate", date.trim());
		if (keywords.trim().length() > 0)
			params.put("keyword", keywords.trim());
	
		addLatLong(params, latlong);
		
		return getResponse(buildUri("mobileapi/search", params));
	}

	public SolrServerResponse film(int page, String keywords, String latlong)
			throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("type", "movies");
		if (page > 0)
			params.put("page", Integer.toString(page));

		if (keywords.trim().length() > 0)
			params.put("keyword", keywords);

		addLatLong(params, latlong);
		
		return getResponse(buildUri("mobileapi/search", params));
	}

	/**
	 * Returns at once. The facet result, or a response carrying the exception, arrives later as
	 * Message.obj on the given handler.
	 */
	public void facetsBars(Handler handler) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("type", "bars");
		getAsyncResponse(handler, buildUri("mobileapi/facets", params));
	}
	
	/**
	 * Blocking counterpart of the Handler form. In this class both forms request the same URI, so
	 * they share cache entries.
	 */
	public SolrServerResponse facetsBars() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("type", "bars");
		return getResponse(buildUri("mobileapi/facets", params));
	}
	
	public void facetsConcerts(Handler handler) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("type", "events");
		params.put("concertcalendar", "1");

		getAsyncResponse(handler, buildUri("mobileapi/facets", params));
	}

	public SolrServerResponse facetsConcerts() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("type", "events");
		params.put("concertcalendar", "1");

		return getResponse(buildUri("mobileapi/facets", params));
	}


	public void facetsEvents(Handler handler) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("type", "events");
		getAsyncResponse(handler, buildUri("mobileapi/facets", params));
	}
	
	public SolrServerResponse facetsEvents() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("type", "events");
		return getResponse(buildUri("mobileapi/facets", params));
	}

	public void facetsRestaurants(Handler handler) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("type", "restaurants");
		getAsyncResponse(handler, buildUri("mobileapi/facets", params));
	}
	
	public SolrServerResponse facetsRestaurants() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("type", "restaurants");
		return getResponse(buildUri("mobileapi/facets", params));
	}

	public void facetsNews(Handler handler) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("type", "articles");
		getAsyncResponse(handler, buildUri("mobileapi/facets", params));
	}
	public SolrServerResponse facetsNews() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("type", "articles");
		return getResponse(buildUri("mobileapi/facets", params));
	}
	
	/**
	 * Requests one film by objid with platform=android. A null or blank keywords value is skipped
	 * here instead of throwing.
	 */
	public SolrServerResponse filmDetails(int objid, String latlong, String keywords)
			throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("objid", String.valueOf(objid));
		if (keywords != null){
			String keyword = keywords.trim();
			if (keyword.length() > 0)
				params.put("keyword", keyword);
		}
		params.put("platform", "android");
		addLatLong(params, latlong);
		return getResponse(buildUri("mobileapi/filmDetails", params));
	}

	
	/**
	 * Starts one new thread per call. A cached response is reused; otherwise the body is fetched,
	 * parsed and stored under the URI. A failure is logged and replaced by an empty
	 * SolrServerResponse holding the exception, which is posted but not cached, so the next call
	 * goes to the network again. With a null handler the fetch and caching still happen, but
	 * nothing is posted.
	 */
	@Override
	protected void getAsyncResponse(final Handler handler, final String uri) {
		CoreApplication.getVvmLogger().d(VvmLogType.APPLICATION, LOGTAG, uri);
		new Thread(new Runnable() {
			@Override
			public void run() {
				SolrServerResponse response;
				// Check the cache
				response = (SolrServerResponse) CoreApplication.getCacheHelper().get(uri);
				try {
					if (response == null) {
						response = processResponse(sendRequest(new HttpGet(uri)));
						CoreApplication.getCacheHelper().put(uri, response);
					} else
						CoreApplication.getVvmLogger().v(VvmLogType.API, LOGTAG, "Using cache for " + uri);
				} catch (Exception ex) {
					String message = ex.getMessage();
					if (message == null)
						message = "Error getting Solr Server Response asynchronously";
					CoreApplication.getVvmLogger().e(VvmLogType.API, LOGTAG, message);
					response = new SolrServerResponse();
					response.setException(ex);
				}
				
				if (handler != null) {
					Message msg = handler.obtainMessage();
					msg.obj = response;
					handler.sendMessage(msg);
				}
			}
		}, "ApiClientGetAsyncResponse").start();
	}
	
	/**
	 * Runs the same cache-then-network steps as getAsyncResponse, but on the calling thread.
	 * Network and parse failures come back inside the result, through getException, rather than as
	 * thrown exceptions.
	 */
	protected SolrServerResponse getResponse(final String uri){
		CoreApplication.getVvmLogger().d(VvmLogType.APPLICATION, LOGTAG, uri);
		SolrServerResponse response;
		// Check the cache
		response = (SolrServerResponse) CoreApplication.getCacheHelper().get(uri);
		try {
			if (response == null) {
				response = processResponse(sendRequest(new HttpGet(uri)));
				CoreApplication.getCacheHelper().put(uri, response);
			} else
				CoreApplication.getVvmLogger().v(VvmLogType.API, LOGTAG, "Using cache for " + uri);
		} catch (Exception ex) {
			String message = ex.getMessage();
			if (message == null)
				message = "Error getting Solr Server Response asynchronously";
			CoreApplication.getVvmLogger().e(VvmLogType.API, LOGTAG, message);
			response = new SolrServerResponse();
			response.setException(ex);
		}
		
		return response;
	}
	
	/**
	 * Reads the whole body into a string line by line, using an 8192-character buffer and
	 * appending a newline after each line. A body that is not a JSON object is logged and gives
	 * null instead of throwing. Read errors propagate to getResponse or getAsyncResponse, which
	 * wrap them.
	 */
	protected SolrServerResponse processResponse(HttpResponse httpResponse) throws Exception {

		SolrServerResponse serverResponse = null;
		
		// Get entire response as text
		try {
			InputStream is = httpResponse.getEntity().getContent();
			BufferedReader rd = new BufferedReader(new InputStreamReader(is), 8192);
			String line;
			StringBuilder sb = new StringBuilder();
			while ((line = rd.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();
			
			// Parse JSON string to JSON object
			String json_response = sb.toString();
			try {
				JSONObject json = new JSONObject(json_response);
			
				serverResponse = SolrServerResponse.getServerResponseFromJSON(json);
				
			} catch (JSONException ex) {
				String message = ex.getMessage();
				if (message == null)
					message = "Error parsing Solr server response";
				CoreApplication.getVvmLogger().e(VvmLogType.API, LOGTAG, message);
			}
			

		} catch (Exception ex) {
			throw ex;
		}
		
		return serverResponse;
	}
}
