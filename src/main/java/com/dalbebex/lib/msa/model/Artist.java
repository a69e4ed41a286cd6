/*
 * Builds Artist lists from two kinds of server reply. From an MSA response each result object
 * supplies objid, name and title, kept in server order. From a Solr response the "bandname"
 * section is read, each element's first key becomes a name, blank names are dropped and the rest
 * are sorted. Both paths put the "Artist - All" default at index 0, but a Solr reply without the
 * section gives an empty list with no default.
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

public class Artist
{
    private final int mObjid;
    private final String mName;
    private final String mTitle;

    private Artist(JSONObject jsonArtist) throws JSONException
    {
        this.mObjid = jsonArtist.getInt("objid");
        this.mName = jsonArtist.getString("name");
        this.mTitle = jsonArtist.getString("title");
    }

    private Artist(int objid, String name, String title)
    {
        this.mObjid = objid;
        this.mName = name;
        this.mTitle = title;
    }

    public int getObjid()
    {
        return this.mObjid;
    }

    public String getName()
    {
        return this.mName;
    }

    public String getTitle()
    {
        return this.mTitle;
    }

    @Override
    public String toString()
    {
        return this.mName;
    }

    public static List<Artist> getArtists(MsaServerResponse response)
    {
        return buildArtists(response.getResults());
    }

    public static List<Artist> getArtists(SolrServerResponse response)
    {
        ServerDataSection section = response.getSection("bandname");
        if (section != null)
        {
            return buildSolrArtists(section.getData());
        }
        else
        {
            return new ArrayList<Artist>();
        }
    }

    private static List<Artist> buildArtists(JSONArray jsonArray)
    {
        List<Artist> models = new ArrayList<Artist>();
        // The default goes in before the loop, so it stays first; an object missing objid, name or
        // title throws and the catch skips it.
        models.add(getDefaultArtist());
        for (int itr = 0; itr < jsonArray.length(); itr++)
        {
            try
            {
                JSONObject jsonArtist = jsonArray.getJSONObject(itr);
                Artist artist = new Artist(jsonArtist);
                models.add(artist);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return models;
    }

    private static List<Artist> buildSolrArtists(JSONArray jsonArray)
    {
        List<Artist> models = new ArrayList<Artist>();
        for (int itr = 0; itr < jsonArray.length(); itr++)
        {
            try
            {
                JSONObject jsonArtist = jsonArray.getJSONObject(itr);
                Artist artist = getArtistFromSolr(jsonArtist);
                // When getArtistFromSolr returns null, this call throws a NullPointerException,
                // and the catch turns that into a skipped entry.
                if (artist.getName().trim().length() > 0)
                {
                    models.add(artist);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // String.compareTo orders by character code, so capitals sort before lower case: "Zed",
        // "abba", "Beta" become "Beta", "Zed", "abba".
        Collections.sort(models, new Comparator<Artist>()
        {
            @Override
            public int compare(Artist lhs, Artist rhs)
            {
                return lhs.getName().compareTo(rhs.getName());
            }
        });

        // The default is inserted after sorting, so it stays first instead of being sorted in
        // among the names.
        models.add(0, getDefaultArtist());
        return models;
    }

    private static Artist getArtistFromSolr(JSONObject element)
    {
        Artist artist = null;
        JSONArray names = element.names();
        try
        {
            // The element's first key, not any value, becomes the name, with objid 0 and title "".
            // An element with no keys makes names() null, this throws, and null is returned.
            artist = new Artist(0, names.getString(0), "");
        }
        catch (Exception e)
        {
        }
        return artist;
    }

    public static Artist getDefaultArtist()
    {
        // Unlike Solr-built artists, the default has a null title; each call returns a new
        // instance.
        return new Artist(0, "Artist - All", null);
    }
}
