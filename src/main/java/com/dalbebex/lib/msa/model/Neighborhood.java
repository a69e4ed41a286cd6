/*
 * Holds a neighborhood choice with an id, a display name and a count, and toString returns the
 * name. The MSA path reads objid, name and count from each result. The Solr path reads the
 * "region" section, where each object's first key is the name and the id and count are 0. Both
 * list builders put the default "Neighborhood - All" entry first and skip entries that fail to
 * parse.
 */
package com.dalbebex.lib.msa.model;

import com.dalbebex.lib.msa.io.MsaServerResponse;
import com.dalbebex.lib.msa.io.SolrServerResponse;
import com.dalbebex.models.ServerDataSection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Neighborhood {
	
	private final int mObjid;
	private final String mName;
	private final int mCount;
	
	/**
	 * Every key is required; a missing one throws, and buildNeighborhoods skips that entry.
	 */
	private Neighborhood(final JSONObject jsonNeighborhood) throws JSONException {
		mObjid = jsonNeighborhood.getInt("objid");
		mName = jsonNeighborhood.getString("name");
		mCount = jsonNeighborhood.getInt("count");
	}
	
	private Neighborhood(final int objid, final String name, final int count) {
		mObjid = objid;
		mName = name;
		mCount = count;
	}
	
	public int getObjid() {
		return mObjid;
	}
	
	public String getName() {
		return mName;
	}
	
	public int getCount() {
		return mCount;
	}
	
	@Override
	public String toString() {
		return mName;
	}
	
	public static List<Neighborhood> getNeighborhoods(final MsaServerResponse response) {
		return buildNeighborhoods(response.getResults());
	}
	public static List<Neighborhood> getNeighborhoods(final SolrServerResponse response) {
		final ServerDataSection neighborhoodsSection = response.getSection("region");
		if(neighborhoodsSection != null) {
			return buildSolrNeighborhoods(neighborhoodsSection.getData());
		}
		// A missing region section gives an empty list without the default entry.
		return new ArrayList<Neighborhood>();
	}
	

	private static List<Neighborhood> buildNeighborhoods(final JSONArray apiResults) {
		final List<Neighborhood> newNeighborhoods = new ArrayList<Neighborhood>();
		newNeighborhoods.add(getDefaultNeighborhood());
		// apiResults must be non-null; entries keep server order after the default.
		for(int i = 0; i < apiResults.length(); ++i) {
			JSONObject jsonNeighborhood;
			try {
				jsonNeighborhood = apiResults.getJSONObject(i);
				newNeighborhoods.add(new Neighborhood(jsonNeighborhood));
			} catch(final Exception e) {
				e.printStackTrace();
			}
		}
		return newNeighborhoods;
	}

	private static List<Neighborhood> buildSolrNeighborhoods(final JSONArray apiResults) {
		final List<Neighborhood> newNeighborhoods = new ArrayList<Neighborhood>();
		for(int i = 0; i < apiResults.length(); ++i) {
			try {
				final JSONObject jsonNeighborhood = apiResults.getJSONObject(i);
				final Neighborhood neighborhood = getNeighborhoodFromSolr(jsonNeighborhood);
				// A null from getNeighborhoodFromSolr makes getName throw, and the catch below
				// turns that into a skipped entry; blank names such as "  " are skipped too.
				if (neighborhood.getName().trim().length() > 0){
					newNeighborhoods.add(neighborhood);
				}
			} catch(final Exception e) {
				e.printStackTrace();
			}
		}
	    // String.compareTo is case-sensitive, so "Zoo" sorts before "alpha".
	    Collections.sort(newNeighborhoods, new Comparator<Neighborhood>() {
	        @Override
	        public int compare(final Neighborhood hood1, final Neighborhood hood2) {
	        	return hood1.getName().compareTo(hood2.getName());
	        }
	     });
	    // Inserted after sorting so the default stays at index 0 whatever its name.
	    newNeighborhoods.add(0, getDefaultNeighborhood());
		return newNeighborhoods;
	}

	
	/**
	 * Returns null when the object has no keys or reading them fails.
	 */
	private static Neighborhood getNeighborhoodFromSolr(JSONObject jsonNeighborhood){
		Neighborhood neighborhood = null;
		try {
			// the neighborhood name is the first key of the object
			JSONArray keys = jsonNeighborhood.names();
			neighborhood = new Neighborhood(0, keys.getString(0), 0);
		}
		catch (Exception e){
		}
		return neighborhood;
	}

	public static Neighborhood getDefaultNeighborhood() {
		return new Neighborhood(0, "Neighborhood - All", 0);
	}

}
