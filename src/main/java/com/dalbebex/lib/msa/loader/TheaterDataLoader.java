/*
 * Loads the theater list for one item. The constructor pulls an integer "objid" and a "latlong"
 * string out of the passed Bundle. buildList sends both to the Solr client's filmDetails request
 * and turns each object in the response's "theaters" section into a Theater. A thrown exception, a
 * null response or a response that reports an exception all give null. A single entry that fails
 * to parse is logged and skipped, so the rest still load.
 */
package com.dalbebex.lib.msa.loader;

import android.content.Context;
import android.os.Bundle;

import com.dalbebex.core.CoreApplication;
import com.dalbebex.lib.msa.io.SolrApiClient;
import com.dalbebex.lib.msa.io.SolrServerResponse;
import com.dalbebex.lib.msa.model.Theater;
import com.dalbebex.log.VvmLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TheaterDataLoader extends AbstractDataLoader<List<Theater>>
{
    private static final String TAG = "TheaterDataLoader";

    private SolrApiClient mSolrApiClient;
    private int           mObjid;
    private String        mLatlong;

    public TheaterDataLoader(final Context context, SolrApiClient solrApiClient, Bundle passedParams)
    {
        super(context);
        // Bundle.getInt gives 0 when "objid" is absent, and getString gives null for a missing
        // "latlong"; both values go to the request as they are.
        mObjid = passedParams.getInt("objid");
        mSolrApiClient = solrApiClient;
        mLatlong = passedParams.getString("latlong");
    }

    @Override
    protected List<Theater> buildList()
    {
        SolrServerResponse response = null;
        try
        {
            response = mSolrApiClient.filmDetails(mObjid, mLatlong, "");
        }
        catch (Exception e)
        {
            // The exception is only logged at verbose level; response stays null and the check
            // below returns null for it.
            CoreApplication.getVvmLogger().v(VvmLogger.VvmLogType.APPLICATION, TAG, "response exception: " + e.getMessage());
        }

        if (response == null)
        {
            CoreApplication.getVvmLogger().v(VvmLogger.VvmLogType.APPLICATION, TAG, "response is null");
            return null;
        }

        Exception exception = response.getException();
        List<Theater> theaters = null;
        // A response that carries an exception yields null, not an empty list. It has no
        // sections, so the theaters are read only after this check.
        if (response != null && exception == null)
        {
            JSONArray jsonTheaters = response.getSection("theaters").getData();
            theaters = new ArrayList<Theater>();
            for (int itr=0; itr < jsonTheaters.length(); itr++)
            {
                try
                {
                    JSONObject theater = jsonTheaters.getJSONObject(itr);
                    theaters.add(new Theater(theater));
                }
                catch (JSONException e)
                {
                    // Only this entry is lost; the loop carries on with the next index.
                    CoreApplication.getVvmLogger().e(VvmLogger.VvmLogType.APPLICATION, TAG, "failed to parse theater from json - " + e.getMessage());
                }
            }
        }

        return theaters;
    }
}
