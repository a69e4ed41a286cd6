package com.dalbebex.lib.msa.model;

import com.dalbebex.lib.msa.io.SolrServerResponse;
import com.dalbebex.models.ServerDataSection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Venue filter option of the concerts facets. Sponsored venues are featured. toString returns the
 * name.
 */
public class Venue {

	private final String mName;
	private final boolean mFeatured;

	private Venue(final String name, final boolean featured) {
		mName = name;
		mFeatured = featured;
	}

	public String getName() {
		return mName;
	}

	public boolean getFeatured() {
		return mFeatured;
	}

	@Override
	public String toString() {
		return mName;
	}

	/**
	 * The venues of the "venue" facet, sorted by name, without the default entry.
	 */
	public static List<Venue> getVenues(final SolrServerResponse response) {
		return buildSolrVenues(response.getSection("venue"), false);
	}

	public static List<Venue> getSponsoredVenues(final SolrServerResponse response) {
		return buildSolrVenues(response.getSection("sponsoredVenues"), true);
	}

	/**
	 * Like the other Solr facets, each entry carries the venue name as its first key. A missing
	 * section gives an empty list; blank names are dropped.
	 */
	private static List<Venue> buildSolrVenues(final ServerDataSection section, final boolean featured) {
		final List<Venue> venues = new ArrayList<Venue>();
		if (section == null) {
			return venues;
		}
		final JSONArray data = section.getData();
		for (int i = 0; i < data.length(); ++i) {
			try {
				final JSONObject jsonVenue = data.getJSONObject(i);
				final String name = jsonVenue.names().getString(0);
				if (name.trim().length() > 0) {
					venues.add(new Venue(name, featured));
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
		Collections.sort(venues, new Comparator<Venue>() {
			@Override
			public int compare(final Venue lhs, final Venue rhs) {
				return lhs.getName().compareTo(rhs.getName());
			}
		});
		return venues;
	}

	public static Venue getDefaultVenue() {
		return new Venue("Venue - All", false);
	}
}
