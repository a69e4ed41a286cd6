/*
 * Builds a sorted list of feature filter names from a Solr response, with a fixed "Feature - All"
 * entry first. The first key of each object in the features section is taken as the feature name.
 * Blank names and unreadable elements are dropped, the rest are sorted in plain string order, and
 * then the default entry is inserted at index 0. A missing features section gives an empty list
 * without the default entry.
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

public class Feature {
	private final String mName;

	private Feature(JSONObject jsonFeature) throws JSONException {
		mName = jsonFeature.getString("name");
	}

	private Feature(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}

	@Override
	public String toString() {
		return mName;
	}

	public static List<Feature> getFeatures(MsaServerResponse response) {
		return null;
	}

	public static List<Feature> getFeatures(SolrServerResponse response) {
		ServerDataSection dataSection = response.getSection("features");

		if (dataSection != null) {
			return buildSolrFeatures(dataSection.getData());
		} else {
			return new ArrayList<Feature>();
		}
	}

	private static List<Feature> buildSolrFeatures(JSONArray results) {
		List<Feature> features = new ArrayList<Feature>();
		for (int i = 0; i < results.length(); i++) {
			try {
				JSONObject jsonFeature = results.getJSONObject(i);
				Feature feature = getFeatureFromSolr(jsonFeature);
				// A null feature throws here and is skipped by the catch, as are whitespace-only
				// names.
				if (feature.getName().trim().length() > 0) {
					features.add(feature);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// compareTo is case-sensitive, so uppercase names sort before lowercase ones, e.g. "Zoo"
		// before "art".
		Collections.sort(features, new Comparator<Feature>() {
			@Override
			public int compare(Feature c1, Feature c2) {
				return c1.getName().compareTo(c2.getName());
			}
		});
		features.add(0, getDefaultFeature());
		return features;
	}

	// the feature name is the first key of the object
	private static Feature getFeatureFromSolr(JSONObject json) {
		// names() gives null for an object with no keys; the resulting exception is swallowed and
		// null is returned.
		JSONArray names = json.names();
		Feature feature = null;
		try {
			feature = new Feature(names.getString(0));
		} catch (Exception e) {
		}
		return feature;
	}

	public static Feature getDefaultFeature() {
		return new Feature("Feature - All");
	}
}
