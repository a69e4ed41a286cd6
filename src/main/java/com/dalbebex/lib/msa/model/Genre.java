/*
 * Builds genre lists for a filter from two response formats, putting a catch-all "Genre - All"
 * entry first in each list. Entries from the MSA format carry an objid and a name and are kept in
 * server order. Entries from the Solr format use their first key as the name; they get objid 0,
 * blank names are dropped, and the rest are sorted alphabetically.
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

public class Genre {
    private final int mObjid;
    private final String mName;

    /**
     * Throws JSONException when objid or name is missing; buildGenres catches it and skips that
     * entry.
     */
    private Genre(JSONObject genre) throws JSONException {
        mObjid = genre.getInt("objid");
        mName = genre.getString("name");
    }

    private Genre(int objID, String name) {
        mObjid = objID;
        mName = name;
    }

    public int getObjid() {
        return mObjid;
    }

    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        return mName;
    }

    public static List<Genre> getGenres(MsaServerResponse serverResponse) {
        return buildGenres(serverResponse.getResults());
    }

    /**
     * Tries the "genre" section first and falls back to "eventgenre". Returns null, not an empty
     * list, when neither section exists.
     */
    public static List<Genre> getGenres(SolrServerResponse serverResponse) {
        ServerDataSection section = serverResponse.getSection("genre");
        if (section == null) {
            section = serverResponse.getSection("eventgenre");
            if (section == null) {
                return null;
            }
        }
        return buildSolrGenres(section.getData());
    }

    /**
     * Keeps the server's order and puts the default entry first.
     */
    private static List<Genre> buildGenres(JSONArray results) {
        List<Genre> genres = new ArrayList<Genre>();
        genres.add(getDefaultGenre());
        for (int i = 0; i < results.length(); i++) {
            try {
                JSONObject jsonGenre = results.getJSONObject(i);
                genres.add(new Genre(jsonGenre));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return genres;
    }

    private static List<Genre> buildSolrGenres(JSONArray results) {
        List<Genre> genres = new ArrayList<Genre>();
        for (int i = 0; i < results.length(); i++) {
            try {
                JSONObject jsonGenre = results.getJSONObject(i);
                Genre genre = getGenreFromSolr(jsonGenre);
                // Drops names made only of whitespace. A null genre makes getName throw, and the
                // catch below skips that entry.
                if (genre.getName().trim().length() > 0) {
                    genres.add(genre);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Sort into alphabetical order
        Collections.sort(genres, new Comparator<Genre>() {
            @Override
            public int compare(Genre lhs, Genre rhs) {
                // String.compareTo is case-sensitive, so names starting with an uppercase letter
                // sort before those starting with a lowercase one.
                return lhs.getName().compareTo(rhs.getName());
            }
        });
        // Inserted after sorting so that the catch-all entry stays first whatever its name would
        // sort as.
        genres.add(0, Genre.getDefaultGenre());
        return genres;
    }

    /**
     * Takes the object's first key as the genre name and sets objid to 0. If reading that key
     * fails, the exception is swallowed and the method returns null.
     */
    private static Genre getGenreFromSolr(JSONObject json) {
        JSONArray names = json.names();
        Genre genre = null;
        try {
            genre = new Genre(0, names.getString(0));
        } catch (Exception e) {
        }
        return genre;
    }

    /**
     * Returns a new instance on each call. Its objid of 0 is the same as every genre built from
     * Solr data.
     */
    public static Genre getDefaultGenre() {
        return new Genre(0, "Genre - All");
    }
}
