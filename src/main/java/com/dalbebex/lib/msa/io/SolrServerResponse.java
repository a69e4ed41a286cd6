/*
 * Holds one reply from the search service in one of two forms. One form is the status, name,
 * params and named sections parsed by getServerResponseFromJSON; the other is a raw result array
 * with a total count. It also carries any exception the client hit, so callers check getException
 * or isError instead of catching. It is Serializable, and the caching client reads it back from
 * files with ObjectInputStream.
 */
package com.dalbebex.lib.msa.io;

import com.dalbebex.core.CoreApplication;
import com.dalbebex.log.VvmLogger.VvmLogType;
import com.dalbebex.models.ServerDataSection;
import com.dalbebex.models.ServerResponse;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SolrServerResponse extends ServerResponse implements Serializable {
	
	private static final String LOGTAG = "ServerResponse";
	private static final long serialVersionUID = 1L;
	private static final int NO_ERROR = -1;
	private int mErrorCode;
	private String mJsonResponse;
	private Exception mException;
	private int mTotalCount;
	
	//Constructor for getServerResponseFromJSON
	public SolrServerResponse() {
		// Only this constructor creates the inherited params and sections maps, which
		// getServerResponseFromJSON then fills.
		_params = new HashMap<>();
		_sections = new HashMap<>();
	}
	
	public SolrServerResponse(JSONArray response, int total) {
		// The array is kept as text and parsed again by getResults on each call.
		mJsonResponse = response.toString();
		mErrorCode = NO_ERROR;
		mTotalCount = total;
	}

	public SolrServerResponse(int errorCode) {
		mErrorCode = errorCode;
	}
	
	public void setException(Exception ex) {
		mException = ex;
	}
	
	public Exception getException() {
		return mException;
	}
	
	public int getTotalCount(){
		return mTotalCount;
	}
	
	/**
	 * Logs the error and returns null when no array text is stored or the text does not parse.
	 */
	public JSONArray getResults(){
		JSONArray arr = null;
		try {
			arr = new JSONArray(mJsonResponse);
		} catch (Exception e) {
			CoreApplication.getVvmLogger().e(VvmLogType.APPLICATION, LOGTAG, "new JSONArray(mJsonResponse) failed: ");
			e.printStackTrace();
		}
		return arr;
	}
	
	/**
	 * True unless the error code equals the NO_ERROR sentinel of -1, which the JSONArray
	 * constructor sets.
	 */
	public Boolean isError() {
		return (mErrorCode != NO_ERROR);
	}
	
	public static SolrServerResponse getServerResponseFromJSON(JSONObject jsonObj) throws Exception{
		
		SolrServerResponse resp = new SolrServerResponse();
	    try {
	         if (jsonObj.has("status")) {
	        	 resp._status = jsonObj.getInt("status");
	         }
	     
	         if (jsonObj.has("name")) {
	        	 resp._name = jsonObj.getString("name");
	         }
	     
	         // Each params entry must be an object with a string name and value.
	         // [{"name":"type","value":"bars"}] becomes type→bars, and a repeated name keeps its
	         // last value.
	         if (jsonObj.has("params")) {
	        	 JSONArray jayParams = jsonObj.getJSONArray("params");
	             int numParams = jayParams.length();
	             for (int i = 0; i < numParams; i++) {
	            	 JSONObject o = jayParams.getJSONObject(i);
	            	 resp._params.put(o.getString("name"), o.getString("value"));
	             }
	         }
	     
	         // Sections are keyed by their own name, so a later section with the same name
	         // replaces an earlier one. Absent top-level keys are skipped, while a malformed entry
	         // throws to the caller.
	         if (jsonObj.has("sections")) {
	        	 JSONArray jaySections = jsonObj.getJSONArray("sections");
	             int numberOfSections = jaySections.length();
	             for (int x = 0; x < numberOfSections; x++){
	            	 ServerDataSection sec = new ServerDataSection();
	            	 JSONObject o = jaySections.getJSONObject(x);
	            	 sec = ServerDataSection.getServerDataSectionFromJSON(o);
	            	 resp._sections.put(sec.getName(), sec);
	             }
	         }
	     }
	     catch (Exception e) {
	    	 throw e;
	     }
	    
	    return resp;
	}

}
