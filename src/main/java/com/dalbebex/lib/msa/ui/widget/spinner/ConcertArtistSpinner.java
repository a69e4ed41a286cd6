/*
 * Fills a spinner with artists drawn from the concerts facet query of the Solr client.
 * Construction triggers init, which sends the request with a callback. A non-null response is
 * turned into a list by Artist.getArtists and wrapped in a private adapter that labels closed rows
 * with each artist's name. A null response or null list leaves the spinner without an adapter,
 * while an empty list installs an adapter with no rows.
 */
package com.dalbebex.lib.msa.ui.widget.spinner;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalbebex.lib.msa.Application;
import com.dalbebex.lib.msa.R;
import com.dalbebex.lib.msa.io.SolrApiClient;
import com.dalbebex.lib.msa.io.SolrServerResponse;
import com.dalbebex.lib.msa.model.Artist;

import java.util.List;

@SuppressWarnings("UnusedDeclaration")
public class ConcertArtistSpinner extends Spinner {

	public static final String LOGTAG = "ArtistSpinner";
	
	// *********************************************************************
	// ** VIEW METHODS 
	// *********************************************************************
	
    public ConcertArtistSpinner(Context context) {
        super(context);
        // Runs once per instance, from whichever constructor the caller or the layout inflater
        // uses.
        init();
    }
    
    public ConcertArtistSpinner(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	init();
    }

    public ConcertArtistSpinner(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    	init();
    }
    
    // *********************************************************************
    // ** INTERNAL METHODS
    // *********************************************************************
    
    private void init() {
    	// Exceptions raised inside the block are only printed, so a failed client setup or request
    	// leaves the spinner empty instead of stopping the view's creation.
    	try {
    		final SolrApiClient apiClient = SolrApiClient.newInstance(getContext());
    	    apiClient.facetsConcerts(new Application.StaticHandler() {
    	        @Override
    	    	public void handleMessage(Message message) {
    	    		SolrServerResponse response = (SolrServerResponse) message.obj;
    	    		if (response != null) {
    	    			// Artist.getArtists decides which part of the response becomes rows, and
    	    			// the list order it returns is the order shown in the spinner.
    	    			List<Artist> artists = Artist.getArtists(response);
    	    			if (artists != null) {
    	    				ArtistSpinnerAdapter adapter = 
			    		    	new ArtistSpinnerAdapter(getContext(), artists);
    	    	    		if (adapter != null) {
    	    	        		// The dropdown layout applies only to the open list. Those rows
    	    	        		// are bound by ArrayAdapter's default code, which uses each
    	    	        		// artist's toString() rather than getName().
    	    	        		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
    	    	         		setAdapter(adapter);
    	    	    		}
    	    			}
    	    		}
    	    	}
    	    });
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    // *********************************************************************
    // ** SPINNER ARTIST ADAPTER CLASS
    // *********************************************************************
    
    private class ArtistSpinnerAdapter extends ArrayAdapter<Artist> {
    	public ArtistSpinnerAdapter(Context context, List<Artist> objects) {
            super(context, R.layout.spinner_item, objects);
        }

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		TextView view;
    		if (convertView != null) {
        		view = (TextView) convertView;
    		} else {
    			LayoutInflater inflater = LayoutInflater.from(getContext());
    			//noinspection ConstantConditions
    			view = (TextView) inflater.inflate(R.layout.spinner_item, null);
    		}
    		// getItem returns the artist at this index of the list passed to the constructor, and
    		// its getName supplies the label of the closed spinner.
    		Artist artist = getItem(position);
        	if (view != null) {
        		view.setText(artist.getName());
        	}
    		return view;
    	}
    }
    
}
