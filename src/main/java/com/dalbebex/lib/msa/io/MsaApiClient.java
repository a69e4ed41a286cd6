/*
 * Builds query URIs for a city site's API endpoints and fetches them on a background thread,
 * handing each result to an Android Handler. Each endpoint method fills a parameter map and passes
 * the result of buildUri to getAsyncResponse, which a subclass may override; newInstance returns
 * the caching subclass. On the worker thread the GET is sent, processResponse pulls the JSON array
 * out of the body and stores the "total" field in mTotalCount, and the array and count are wrapped
 * in an MsaServerResponse. mTotalCount is instance state written by processResponse and read just
 * after it, so the count paired with a result is the value last written on this client.
 */
package com.dalbebex.lib.msa.io;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;

import com.dalbebex.core.CoreApplication;
import com.dalbebex.lib.msa.R;
import com.dalbebex.lib.msa.util.FileCacheHelper;
import com.dalbebex.log.VvmLogger.VvmLogType;
import com.dalbebex.util.ApiClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsaApiClient extends ApiClient {

	private static final String LOGTAG = "ApiClient";
	/**
	 * Set by processResponse to the body's "total" value, or to 0 when that key is absent or the
	 * body is a bare array; left unchanged whenever processResponse returns null before reaching
	 * those branches.
	 */
	protected int mTotalCount;

	/**
	 * @param baseDomain base URL of the city's site
	 */
	public MsaApiClient(String baseDomain) {
		super(baseDomain);
		
		CoreApplication.getVvmLogger().d(VvmLogType.APPLICATION, LOGTAG, "ApiClient constructor");
	}
	
	//Returns a caching client for the city configured in the app's resources.
	public static MsaApiClient newInstance(Context context) {
		// The base domain is chosen by using int_city_id as an index into the paper_urls array, so
		// the id must be a valid index; an id of 2 selects the third URL.
		Resources res = context.getResources();
		final String[] citySpecificPropertiesUrl = res.getStringArray(R.array.paper_urls);
		final int cityId = res.getInteger(R.integer.int_city_id);
		final String baseDomain = citySpecificPropertiesUrl[cityId];

		return new CachingApiClient(baseDomain, new FileCacheHelper(context));
	}

	public void barsAndClubs(int count,
			int page,
			String latlong,
			String keywords,
			Handler handler) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		map.put("count", Integer.toString(count));
		map.put("page", Integer.toString(page));
		map.put("latlong", latlong);
		map.put("keywords", keywords);

		getAsyncResponse(handler, buildUri("api/barsAndClubs", map));
	}

	public void calendar(int count, 
			int page, 
			int category, 
			String date, 
			String dateRange,
			String latlong, 
			String keywords, 
			Handler handler) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		map.put("count", Integer.toString(count));
		map.put("page", Integer.toString(page));
		map.put("category", Integer.toString(category));
		// Only the exact text "Upcoming" sends dateRange in place of date, so the request carries
		// one of the two keys and never both; date must not be null because contentEquals is
		// called on it.
		if (date.contentEquals("Upcoming"))
			map.put("dateRange", dateRange);			
		else
			map.put("date", date);
		map.put("latlong", latlong);
		map.put("keywords", keywords);

		getAsyncResponse(handler, buildUri("api/calendar", map));
	}

	public void categories(Handler handler) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		map.put("minCount", "1");

		getAsyncResponse(handler, buildUri("api/categories", map));
	}

	public void genres(Handler handler) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		map.put("type", "concert");

		getAsyncResponse(handler, buildUri("api/genres", map));
	}

	public void artists(Handler handler) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		map.put("type", "concert");

		getAsyncResponse(handler, buildUri("api/artists", map));
	}

	public void dates(Handler handler) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		map.put("type", "concert");

		getAsyncResponse(handler, buildUri("api/dates", map));
	}

	public void neighborhoods(Handler handler) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		map.put("type", "concert");

		getAsyncResponse(handler, buildUri("api/regionsWithEvents", map));
	}

	public void venues(Handler handler) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		map.put("type", "concert");

		getAsyncResponse(handler, buildUri("api/venue", map));
	}

	public void cuisines(Handler handler) throws Exception {
		// Uses the buildUri overload without a parameter map, so no query keys are added.
		getAsyncResponse(handler, buildUri("api/cuisines"));
	}

	public void music(int count, 
			int page, 
			int genre, 
			String date, 
			String dateRange,
			String latlong, 
			String keywords, 
			Handler handler) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		map.put("count", Integer.toString(count));
		map.put("page", Integer.toString(page));
		map.put("genre", Integer.toString(genre));
		// Same rule as in calendar: "Upcoming" sends dateRange, any other non-null date is sent as
		// date.
		if (date.contentEquals("Upcoming"))
			map.put("dateRange", dateRange);			
		else
			map.put("date", date);
		map.put("latlong", latlong);
		map.put("keywords", keywords);

		getAsyncResponse(handler, buildUri("api/music", map));
	}

	public void restaurants(int count, 
			int page, 
			String cuisine, 
			String latlong, 
			String keywords, 
			Handler handler) throws Exception {
		// A null cuisine or the placeholder text "Cuisine" is sent as an empty cuisine value
		// rather than being left out.
		String cuisineString = (cuisine == null || cuisine.equals("Cuisine")) ? "" : cuisine;			

		Map<String, String> map = new HashMap<String, String>();
		map.put("count", Integer.toString(count));
		map.put("page", Integer.toString(page));
		map.put("cuisine", cuisineString);
		map.put("latlong", latlong);
		map.put("keywords", keywords);

		getAsyncResponse(handler, buildUri("api/restaurants", map));
	}

	public void slideshows(int count, int page, Handler handler) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		map.put("count", Integer.toString(count));
		map.put("page", Integer.toString(page));

		getAsyncResponse(handler, buildUri("api/slideshows", map));
	}

	public void news(int offset,
			String category,
			String keywords,
			Handler handler) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		map.put("offset", Integer.toString(offset));
		map.put("category", category);
		map.put("q", keywords);

		getAsyncResponse(handler, buildUri("api/blogs", map));
	}

	public void concerts(int count,
			int page,
			String artist,
			int genre,
			int neighborhood,
			int venue,
			String date,
			String latlong,
			String keywords,
			Handler handler) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		map.put("count", Integer.toString(count));
		map.put("page", Integer.toString(page));
		map.put("artist", artist);
		map.put("latlong", latlong);
		map.put("genre", Integer.toString(genre));
		// The neighborhood argument goes out under the "region" key.
		map.put("region", Integer.toString(neighborhood));
		map.put("venue", Integer.toString(venue));
		map.put("date", date);
		map.put("keywords", keywords);

		getAsyncResponse(handler, buildUri("api/concerts", map));
	}
	
	public void deals(Handler handler) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		map.put("platform", "android");

		getAsyncResponse(handler, buildUri("mobileapi/deals", map));
	}
	
	@Override
	protected void getAsyncResponse(final Handler handler, final String uri) {
		CoreApplication.getVvmLogger().d(VvmLogType.APPLICATION, LOGTAG, "begin ApiClient.getAsyncResponse()");
		CoreApplication.getVvmLogger().d(VvmLogType.APPLICATION, LOGTAG, uri);

		// On success the handler gets an MsaServerResponse as msg.obj. On any failure the error is
		// logged and the handler gets a message whose obj is null.
		final Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				if (handler == null) {
					CoreApplication.getVvmLogger().e(VvmLogType.APPLICATION, LOGTAG, "handler is null");
				}
				else {
					// The message is taken before the request so that the success path and the
					// failure path send the same message object.
					final Message msg = handler.obtainMessage();

					try	{
						JSONArray jsonResponse = processResponse(sendRequest(new HttpGet(uri)));
						// A null result from processResponse makes this constructor throw. The
						// catch below then logs it and sends the message without a response.
						msg.obj = new MsaServerResponse(jsonResponse, mTotalCount);
	
						if (handler != null)
							handler.sendMessage(msg);
					} catch (Exception e) {
						String errorMessage = e.getMessage();
						if (errorMessage == null) errorMessage = "getAsyncResponse(): Error trying to process Msa Server Response";
						CoreApplication.getVvmLogger().e(VvmLogType.APPLICATION, LOGTAG, errorMessage);
						handler.sendMessage(msg);
					}
				}
			}
		}, "ApiClientGetAsyncResponse");
		// Each call starts its own thread, so several calls run side by side and their replies may
		// reach the handler in any order.
		t.start();
	}

	/**
	 * Reads the whole body into one string, then tries it as a JSON object and, if that parse
	 * throws, as a bare JSON array. Returns null when the object has none of the three expected
	 * keys or when any step throws, so callers get no exception from here.
	 */
	protected JSONArray processResponse(HttpResponse response) throws Exception {
		try {		
			InputStream instream = response.getEntity().getContent();

			BufferedReader reader = new BufferedReader(new InputStreamReader(instream), 8192);
			StringBuilder builder = new StringBuilder();	
			String line = null;

			while ((line = reader.readLine()) != null) {
				// readLine drops the line terminator, so a newline is put back after each line;
				// the JSON parsers treat it as whitespace.
				builder.append(line + "\n");
			}

			instream.close();

			String jsonResponse = builder.toString();
			CoreApplication.getVvmLogger().d(VvmLogType.APPLICATION, LOGTAG, "json response: " + jsonResponse);

			try	{
				JSONObject jsonObject = new JSONObject(jsonResponse);
				CoreApplication.getVvmLogger().d(VvmLogType.APPLICATION, LOGTAG, "json object: " + jsonObject.toString());

				Boolean resultsPresent = jsonObject.has("results");
				Boolean docsPresent = jsonObject.has("docs");
				Boolean dealsPresent = jsonObject.has("sections");

				// The keys are checked in order "results", "docs", then "sections"; an object
				// holding both "docs" and "sections" returns the "docs" array.
				if (resultsPresent || docsPresent || dealsPresent) {
					mTotalCount = 0;
					if (jsonObject.has("total")) {
						// If "total" is not a number, getInt throws a JSONException that the inner
						// catch takes; parsing the object text as an array then fails too, so the
						// outer catch logs and null is returned with mTotalCount already reset to
						// 0.
						mTotalCount = jsonObject.getInt("total");
					}

					if (resultsPresent) {
						return jsonObject.getJSONArray("results");
					}
					else if (docsPresent) {
						return jsonObject.getJSONArray("docs");
					}
					if (dealsPresent) {
						CoreApplication.getVvmLogger().d(VvmLogType.APPLICATION, LOGTAG, "deals present");
						return jsonObject.getJSONArray("sections");
					}
				}
			} catch (JSONException e) {
				// Not a JSON object; the response may be a bare array
				CoreApplication.getVvmLogger().e(VvmLogType.APPLICATION, LOGTAG, "Error parsing JSON Response");
				// A body such as [1,2] fails the object parse and is returned here with a total of
				// 0; if it is not an array either, this throws to the outer catch and null is
				// returned.
				JSONArray jsonArray = new JSONArray(jsonResponse);
				mTotalCount = 0;
				return jsonArray;
			}		
		} catch (Exception e) {
			String errorMessage = e.getMessage();
			if (errorMessage == null) errorMessage = "processResponse(): Error processing Server Response";
			CoreApplication.getVvmLogger().e(VvmLogType.APPLICATION, LOGTAG, "ApiClient.processResponse() exception: " + errorMessage);
		}

		return null;
	}
}
