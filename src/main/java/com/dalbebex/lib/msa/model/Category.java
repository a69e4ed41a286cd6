/*
 * Builds Category lists, each entry an objid and a name, from server replies. From MSA results
 * each object's "objid" and "name" are read in order. From Solr, each element of the
 * "eventcategory" section is reduced to its first key, blanks are dropped and the names are
 * sorted. Both builders put the "Category - All" default first, with objid 0.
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

public class Category
{
    private final int mObjid;
    private final String mName;

    private Category(JSONObject jsonCategory) throws JSONException
    {
        // A missing or non-numeric objid throws JSONException, and buildCategories then skips that
        // object.
        this.mObjid = jsonCategory.getInt("objid");
        this.mName = jsonCategory.getString("name");
    }

    private Category(int objid, String name)
    {
        this.mObjid = objid;
        this.mName = name;
    }

    public int getObjid()
    {
        return this.mObjid;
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

    public static List<Category> getCategories(MsaServerResponse response)
    {
        return buildCategories(response.getResults());
    }

    /**
     * Categories are read from the "eventcategory" section of the Solr response. A missing section
     * (a failed request) gives an empty list.
     */
    public static List<Category> getCategories(SolrServerResponse response)
    {
        ServerDataSection section = response.getSection("eventcategory");
        if (section != null)
        {
            return buildSolrCategories(section.getData());
        }
        else
        {
            return new ArrayList<Category>();
        }
    }

    private static List<Category> buildCategories(JSONArray jsonArray)
    {
        List<Category> models = new ArrayList<Category>();
        // The default is added before parsing, so a result array of length 0 still gives a
        // one-entry list holding the default.
        models.add(getDefaultCategory());
        for (int itr = 0; itr < jsonArray.length(); itr++)
        {
            try
            {
                JSONObject jsonCategory = jsonArray.getJSONObject(itr);
                Category category = new Category(jsonCategory);
                models.add(category);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return models;
    }

    private static List<Category> buildSolrCategories(JSONArray jsonArray)
    {
        List<Category> models = new ArrayList<Category>();
        for (int itr = 0; itr < jsonArray.length(); itr++)
        {
            try
            {
                JSONObject jsonCategory = jsonArray.getJSONObject(itr);
                Category category = getCategoryFromSolr(jsonCategory);
                // A null category from getCategoryFromSolr throws here and the catch skips it;
                // names that are empty after trim are left out as well.
                if (category.getName().trim().length() > 0)
                {
                    models.add(category);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // Ordering uses String.compareTo, so it is case-sensitive: "music", "Art", "Film" sort to
        // "Art", "Film", "music".
        Collections.sort(models, new Comparator<Category>()
        {
            @Override
            public int compare(Category lhs, Category rhs)
            {
                return lhs.getName().compareTo(rhs.getName());
            }
        });

        // This runs after the sort, so the default sits at index 0 rather than among the sorted
        // names.
        models.add(0, getDefaultCategory());
        return models;
    }

    private static Category getCategoryFromSolr(JSONObject element)
    {
        Category category = null;
        JSONArray names = element.names();
        try
        {
            // Only the element's first key is used, as the name, and objid is always 0 on this
            // path. If the element has no keys, names() is null, this throws and null comes back.
            category = new Category(0, names.getString(0));
        }
        catch (Exception e)
        {
        }
        return category;
    }

    public static Category getDefaultCategory()
    {
        return new Category(0, "Category - All");
    }
}
