/*
 * Converts server replies into Cuisine lists that hold one name each. MSA results keep server
 * order, and "name" is read from each object. Solr data comes from the "cuisine" section, with
 * each element's first key taken as the name, blank ones removed and the rest sorted. Each list
 * starts with the "Cuisine - All" default, except the empty list returned when the Solr reply has
 * no such section.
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

public class Cuisine
{
    private final String mName;

    private Cuisine(JSONObject jsonCuisine) throws JSONException
    {
        this.mName = jsonCuisine.getString("name");
    }

    private Cuisine(String name)
    {
        this.mName = name;
    }

    public String getName()
    {
        return this.mName;
    }

    @Override
    public String toString()
    {
        return this.mName;
    }

    public static List<Cuisine> getCuisines(MsaServerResponse response)
    {
        return buildCuisines(response.getResults());
    }

    public static List<Cuisine> getCuisines(SolrServerResponse response)
    {
        ServerDataSection section = response.getSection("cuisine");
        if (section != null)
        {
            return buildSolrCuisines(section.getData());
        }
        else
        {
            return new ArrayList<Cuisine>();
        }
    }

    private static List<Cuisine> buildCuisines(JSONArray jsonArray)
    {
        List<Cuisine> models = new ArrayList<Cuisine>();
        // The default comes first whatever the results hold. Parse failures below only print a
        // stack trace and leave that entry out.
        models.add(getDefaultCuisine());
        for (int itr = 0; itr < jsonArray.length(); itr++)
        {
            try
            {
                JSONObject jsonCuisine = jsonArray.getJSONObject(itr);
                Cuisine cuisine = new Cuisine(jsonCuisine);
                models.add(cuisine);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return models;
    }

    private static List<Cuisine> buildSolrCuisines(JSONArray jsonArray)
    {
        List<Cuisine> models = new ArrayList<Cuisine>();
        for (int itr = 0; itr < jsonArray.length(); itr++)
        {
            try
            {
                JSONObject jsonCuisine = jsonArray.getJSONObject(itr);
                Cuisine cuisine = getCuisineFromSolr(jsonCuisine);
                // This throws when getCuisineFromSolr returned null; the catch then drops the
                // element, just as a blank name is dropped.
                if (cuisine.getName().trim().length() > 0)
                {
                    models.add(cuisine);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // The sort is case-sensitive, by String.compareTo: "thai", "Indian" becomes "Indian",
        // "thai".
        Collections.sort(models, new Comparator<Cuisine>()
        {
            @Override
            public int compare(Cuisine lhs, Cuisine rhs)
            {
                return lhs.getName().compareTo(rhs.getName());
            }
        });

        // The default is inserted at 0 only after sorting, so it leads the list.
        models.add(0, getDefaultCuisine());
        return models;
    }

    private static Cuisine getCuisineFromSolr(JSONObject element)
    {
        Cuisine cuisine = null;
        JSONArray names = element.names();
        try
        {
            // An element with no keys gives null from names(), so this throws and null is
            // returned.
            cuisine = new Cuisine(names.getString(0));
        }
        catch (Exception e)
        {
        }
        return cuisine;
    }

    public static Cuisine getDefaultCuisine()
    {
        return new Cuisine("Cuisine - All");
    }
}
