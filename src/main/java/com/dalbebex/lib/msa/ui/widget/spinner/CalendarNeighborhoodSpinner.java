/*
 * Fills a spinner with neighborhoods taken from the events facet query of the Solr client. Each
 * constructor calls init, which sends the request along with a callback. When the callback
 * receives a non-null SolrServerResponse, Neighborhood.getNeighborhoods turns it into a list, and
 * a private ArrayAdapter subclass built on that list is installed on the spinner. Until then, or
 * if the response or the list is null, the spinner has no adapter and shows nothing.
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
import com.dalbebex.lib.msa.model.Neighborhood;

import java.util.List;

public class CalendarNeighborhoodSpinner extends Spinner {

    public static final String LOGTAG = "CalendarNeighborhoodSpinner";
	
	// *********************************************************************
	// ** VIEW METHODS
	// *********************************************************************
   
    public CalendarNeighborhoodSpinner(Context context) {
        super(context);
        // Every construction path ends in init, so each instance sends its own request, including
        // one inflated from XML through the two-argument constructor.
        init();
    }
    
    public CalendarNeighborhoodSpinner(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	init();
    }

    public CalendarNeighborhoodSpinner(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    	init();
    }

    // *********************************************************************
    // ** INTERNAL METHODS
    // *********************************************************************
    
    private void init() {
    	// Any exception thrown inside this block, such as while creating the client or issuing the
    	// request, is printed and dropped, and the spinner is left without an adapter.
    	try {
    		final SolrApiClient apiClient = SolrApiClient.newInstance(getContext());
    	    apiClient.facetsEvents(new Application.StaticHandler() {
    	        @Override
    	    	public void handleMessage(Message message) {
    	    		// The reply arrives in message.obj and is cast without a type check, so the
    	    		// client must place a SolrServerResponse or null there.
    	    		SolrServerResponse response = (SolrServerResponse) message.obj;
    	    		if (response != null) {
    	    			List<Neighborhood> neighborhoods = Neighborhood.getNeighborhoods(response);
    	    			if (neighborhoods != null) {
    	    				NeighborhoodSpinnerAdapter adapter = 
    	    		    			new NeighborhoodSpinnerAdapter(getContext(), neighborhoods);
    	    	    		if (adapter != null) {
    	    	        		// Closed rows are drawn by getView below using spinner_item. Open
    	    	        		// dropdown rows come from ArrayAdapter's own getDropDownView with
    	    	        		// spinner_dropdown_item, which shows each item's toString() rather
    	    	        		// than getName().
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
    // ** SPINNER NEIGHBORHOOD ADAPTER CLASS
    // *********************************************************************
    
    private class NeighborhoodSpinnerAdapter extends ArrayAdapter<Neighborhood> {
    	public NeighborhoodSpinnerAdapter(Context context, List<Neighborhood> objects) {
            super(context, R.layout.spinner_item, objects);
        }

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		TextView view;
    		// A recycled row is reused and only its text is replaced. Otherwise a fresh
    		// spinner_item is inflated, and its root must be a TextView for the cast to succeed.
    		if (convertView != null) {
        		view = (TextView) convertView;
    		} else {
    			LayoutInflater inflater = LayoutInflater.from(getContext());
    			//noinspection ConstantConditions
    			view = (TextView) inflater.inflate(R.layout.spinner_item, null);
    		}
        	Neighborhood neighborhood = getItem(position);
        	if (view != null) {
        		view.setText(neighborhood.getName());
        	}
    		return view;
    	}
    }

}
