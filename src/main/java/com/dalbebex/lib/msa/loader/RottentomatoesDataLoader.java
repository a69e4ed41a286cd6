/*
 * Fetches film details for one object id and location and turns the response's rottentomatoes
 * section into a list of Rottentomatoes. Unlike the paging loaders, it keeps no static state, so
 * each buildList call makes its own request. A missing response, or one carrying an exception,
 * gives null. An entry that fails to parse is logged and skipped, so the list can be shorter than
 * the JSON array.
 */
package com.dalbebex.lib.msa.loader;

import android.content.Context;
import android.os.Bundle;

import com.dalbebex.core.CoreApplication;
import com.dalbebex.lib.msa.io.SolrApiClient;
import com.dalbebex.lib.msa.io.SolrServerResponse;
import com.dalbebex.lib.msa.model.Rottentomatoes;
import com.dalbebex.log.VvmLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RottentomatoesDataLoader extends AbstractDataLoader<List<Rottentomatoes>> {

	private static final String TAG = "RottentomatoesDataLoader";
		
	private SolrApiClient mSolrApiClient;
	
	private int mObjid;
	private String mLatlong;
	
	
    public RottentomatoesDataLoader(Context ctx, SolrApiClient apiClient, Bundle passedParams) {
        super(ctx);
        
        // Bundle.getInt gives 0 when "objid" is absent.
        this.mObjid = passedParams.getInt("objid");
        this.mSolrApiClient = apiClient;
        this.mLatlong = passedParams.getString("latlong");
    }
	
	@Override
    protected List<Rottentomatoes> buildList() {
        List<Rottentomatoes> rottentomatoes = null;

        SolrServerResponse response = null;
    	
        try {
        	response = this.mSolrApiClient.filmDetails(mObjid, mLatlong, "");
        } catch (Exception ex) {
    		CoreApplication.getVvmLogger().v(VvmLogger.VvmLogType.APPLICATION, TAG, "response exception: "+ex.getMessage());
    	}
    	// Null here, rather than an empty list, tells the caller the request failed.
    	if (response == null) {
    		CoreApplication.getVvmLogger().v(VvmLogger.VvmLogType.APPLICATION, TAG, "response is null");
    		return null;
    	}
        
        Exception ex = response.getException();
        
        JSONArray jsonRottentomatoes = response.getSection("rottentomatoes").getData();
        
        // A response with an exception leaves rottentomatoes null, so null is returned.
        if (response != null && ex == null) {
        	rottentomatoes = new ArrayList<Rottentomatoes>();
        	for (int i = 0; i < jsonRottentomatoes.length(); i++) {
				try {
					JSONObject jsonRottentomato = jsonRottentomatoes.getJSONObject(i);
					final Rottentomatoes rottentomato = new Rottentomatoes(jsonRottentomato);
					rottentomatoes.add(rottentomato);
				} catch (JSONException ex2) {
					// The bad entry is dropped and the loop goes on with the next one.
					CoreApplication.getVvmLogger().e(VvmLogger.VvmLogType.APPLICATION, TAG, "failed to parse rottentomatoes from json - "+ex2.getMessage());
				}
			}
        }
        return rottentomatoes;
    }

}
