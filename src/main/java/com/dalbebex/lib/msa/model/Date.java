/*
 * Builds a list of Date entries from the MSA response's result objects, in server order, with a
 * default entry in front. Each entry holds a name, a title and a filter string.
 */
package com.dalbebex.lib.msa.model;

import com.dalbebex.lib.msa.io.MsaServerResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Date
{
    private final String mName;
    private final String mTitle;
    private final String mFilter;

    private Date(JSONObject jsonDate) throws JSONException
    {
        this.mName = jsonDate.getString("name");
        this.mTitle = jsonDate.getString("title");
        this.mFilter = jsonDate.getString("filter");
    }

    private Date(String name, String title, String filter)
    {
        this.mName = name;
        this.mTitle = title;
        this.mFilter = filter;
    }

    public String getName()
    {
        return this.mName;
    }

    public String getTitle()
    {
        return this.mTitle;
    }

    public String getFilter()
    {
        return this.mFilter;
    }

    @Override
    public String toString()
    {
        return this.mName;
    }

    public static List<Date> getDates(MsaServerResponse response)
    {
        return buildDates(response.getResults());
    }

    private static List<Date> buildDates(JSONArray jsonArray)
    {
        List<Date> models = new ArrayList<Date>();
        // The default, named "Date" with an empty title and filter, always leads the list. Result
        // objects that lack any of the three keys throw and are skipped.
        models.add(getDefaultDate());
        for (int itr = 0; itr < jsonArray.length(); itr++)
        {
            try
            {
                JSONObject jsonDate = jsonArray.getJSONObject(itr);
                Date date = new Date(jsonDate);
                models.add(date);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return models;
    }

    private static Date getDefaultDate()
    {
        // The method is private, so callers get this entry only as the head of the list from
        // getDates.
        return new Date("Date", "", "");
    }
}
