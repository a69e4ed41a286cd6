/*
 * Turns server replies into Author lists that hold only a name. MSA results are read in order from
 * each object's "name". Solr data comes from the "author" section, where each element's first key
 * is the name, blank names are removed and the rest are sorted. The "Author - All" default leads
 * every list built here, but a Solr reply lacking the section yields an empty list.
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

public class Author
{
    private final String mName;

    private Author(JSONObject jsonAuthor) throws JSONException
    {
        this.mName = jsonAuthor.getString("name");
    }

    private Author(String name)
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

    public static List<Author> getAuthors(MsaServerResponse response)
    {
        return buildAuthors(response.getResults());
    }

    public static List<Author> getAuthors(SolrServerResponse response)
    {
        ServerDataSection section = response.getSection("author");
        if (section != null)
        {
            return buildSolrAuthors(section.getData());
        }
        else
        {
            return new ArrayList<Author>();
        }
    }

    private static List<Author> buildAuthors(JSONArray jsonArray)
    {
        List<Author> models = new ArrayList<Author>();
        // The default is added ahead of the parsed entries. An object without "name" throws in the
        // constructor; its stack trace is printed and it is not added.
        models.add(getDefaultAuthor());
        for (int itr = 0; itr < jsonArray.length(); itr++)
        {
            try
            {
                JSONObject jsonAuthor = jsonArray.getJSONObject(itr);
                Author author = new Author(jsonAuthor);
                models.add(author);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return models;
    }

    private static List<Author> buildSolrAuthors(JSONArray jsonArray)
    {
        List<Author> models = new ArrayList<Author>();
        for (int itr = 0; itr < jsonArray.length(); itr++)
        {
            try
            {
                JSONObject jsonAuthor = jsonArray.getJSONObject(itr);
                Author author = getAuthorFromSolr(jsonAuthor);
                // A null from getAuthorFromSolr makes this throw, and the catch skips it. Names of
                // only whitespace, such as " ", fail the length check and are dropped.
                if (author.getName().trim().length() > 0)
                {
                    models.add(author);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // The sort is case-sensitive, by String.compareTo: "bob", "Alice" end up as "Alice",
        // "bob". Duplicate names are kept.
        Collections.sort(models, new Comparator<Author>()
        {
            @Override
            public int compare(Author lhs, Author rhs)
            {
                return lhs.getName().compareTo(rhs.getName());
            }
        });

        // The default is added after sorting so it stays at index 0.
        models.add(0, getDefaultAuthor());
        return models;
    }

    private static Author getAuthorFromSolr(JSONObject element)
    {
        Author author = null;
        JSONArray names = element.names();
        try
        {
            // An element with no keys has null names(), so this throws and null is returned.
            author = new Author(names.getString(0));
        }
        catch (Exception e)
        {
        }
        return author;
    }

    public static Author getDefaultAuthor()
    {
        return new Author("Author - All");
    }
}
