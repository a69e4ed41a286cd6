/*
 * Turns a JSON array of ad settings into OasUrl objects keyed for lookup. A plain entry is keyed
 * by its oas_position, and each value of an entry's interstitials object is keyed by its objid. A
 * later entry with the same key replaces an earlier one in the map.
 */
package com.dalbebex.lib.msa.util;

import com.dalbebex.core.CoreApplication;
import com.dalbebex.lib.msa.model.OasUrl;
import com.dalbebex.log.VvmLogger;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OasHelper {
    private static final String LOGTAG = OasHelper.class.getSimpleName();

    public static HashMap<String, OasUrl> processOasReturn(JSONArray oasArray) {
        HashMap<String, OasUrl> mOasUrl = new HashMap<String, OasUrl>();
        
        final int oasLength = oasArray.length();
        JSONObject oas = null;
        for(int i = 0; i < oasLength; i++){
            try {
                // Elements that are not objects are logged and skipped; the continue also keeps
                // the previous pass's oas from being used again.
                oas = oasArray.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
                continue;
            }
            if(oas.has("interstitials")) {
                try {
                    JSONObject interstitials = oas.getJSONObject("interstitials");
                    Iterator<?> itr = interstitials.keys();
                    // A missing field in one interstitial stops the rest of this object, but
                    // entries already put stay in the map.
                    while(itr.hasNext()) {
                        Object element = itr.next();
                        JSONObject ele = interstitials.getJSONObject(element.toString());

                        OasUrl url = new OasUrl(ele.getString("oas_position"), ele.getString("oas_url"));
                        mOasUrl.put(ele.getString("objid"),url);
                        CoreApplication
                        .getVvmLogger()
                        .v(VvmLogger.VvmLogType.APPLICATION, LOGTAG,
                                        ele.getString("objid") + ": " + url);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // Example: {"oas_position":"Top","oas_url":"u1"} maps "Top" to an OasUrl of
                    // "Top" and "u1"; an empty array yields an empty map.
                    OasUrl url = new OasUrl(oas.getString("oas_position"), oas.getString("oas_url"));
                    mOasUrl.put(oas.getString("oas_position"), url);
                    CoreApplication
                    .getVvmLogger()
                    .v(VvmLogger.VvmLogType.APPLICATION, LOGTAG,
                                    "Top: " + url);
                } catch (JSONException e) { 
                    e.printStackTrace();
                }
            }
        }
        
        return mOasUrl;
    }
}
