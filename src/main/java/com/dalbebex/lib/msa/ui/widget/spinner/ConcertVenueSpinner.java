/*
 * A venue picker whose list is built from the concerts facet query. The list holds an optional
 * "Sponsored Venues" header followed by the sponsored venues, then the default venue, then every
 * venue from the response. init, run by each constructor, builds that list in a callback, installs
 * SpinnerAdapter and selects the default venue. SpinnerAdapter records header positions, so header
 * rows get their own view type, are disabled, and receive the featured background in the dropdown.
 * The two overrides make the spinner report position 0 only while a click is being handled.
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
import com.dalbebex.lib.msa.model.Venue;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

@SuppressWarnings("UnusedDeclaration")
public class ConcertVenueSpinner extends Spinner {

    public static final String LOGTAG = "VenueSpinner";
    
	/**
	 * True outside click handling. performClick clears it for the length of the superclass call,
	 * so getSelectedItemPosition answers 0 during that window.
	 */
	private boolean mToggleFlag = true;

	// *********************************************************************
	// ** VIEW METHODS
	// *********************************************************************
	
    public ConcertVenueSpinner(Context context) {
        super(context);
        init();
    }
    
    public ConcertVenueSpinner(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	init();
    }

    public ConcertVenueSpinner(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    	init();
    }
    
    // *********************************************************************
    // ** OVER-RIDE METHODS
    // *********************************************************************
    
	@Override
	public int getSelectedItemPosition() {
	    // Returns the real selection normally. Calls made while super.performClick runs get 0, so
	    // whatever the opening list derives from the selection starts from the first row.
	    return mToggleFlag ? super.getSelectedItemPosition() : 0;
	}

	@Override
	public boolean performClick() {
	    mToggleFlag = false;
	    boolean ret = super.performClick();
	    // Restored before returning so that later callers see the real position again.
	    mToggleFlag = true;
	    return ret;
	}
    
    // *********************************************************************
    // ** INTERNAL METHODS
    // *********************************************************************
    
    private void init() {
    	try {
    		final SolrApiClient apiClient = SolrApiClient.newInstance(getContext());
    	    apiClient.facetsConcerts(new Application.StaticHandler() {
    	        @Override
    	    	public void handleMessage(Message message) {
    	        	// Stays 0 unless a venue list is built, so a null response still ends in
    	        	// setSelection(0).
    	        	int selectedItem = 0;
    	    		SolrServerResponse response = (SolrServerResponse) message.obj;
    	    		if (response != null) {
    	    			List<Venue> venues = Venue.getVenues(response);
        	    		List<Venue> sponsors = Venue.getSponsoredVenues(response);
    	    			if (venues != null) {
    	    				// Starts empty because rows of two kinds, header Strings and Venue
    	    				// objects, are appended in a fixed order below.
    	    				SpinnerAdapter adapter = new SpinnerAdapter(getContext(), new ArrayList<>());
    	    	    		if (sponsors.size() > 0) {
    	    	    			// The header goes in before the sponsors, so the position recorded
    	    	    			// for it (count minus one at that moment) is its own row.
    	    	    			adapter.addHeader("Sponsored Venues");
    	    	     		    for (Venue venue : sponsors) {
    	    	    				adapter.add(venue);
    	    	    			}
    	    	    		}
    	    				adapter.add(Venue.getDefaultVenue());
    	    				// Points at the default venue just added. With two sponsors, the rows
    	    				// are header 0, sponsors 1 and 2, and the default at 3, so
    	    				// selectedItem is 3. With no sponsors, the default is row 0.
    	    				selectedItem = adapter.getCount() - 1;
    	    		    	for (Venue venue : venues) {
    	    		    		adapter.add(venue);
    	    		    	}
    	    	    		if (adapter != null) {
    	    	        		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
    	    	         		setAdapter(adapter);
    	    	    		}
    	    			}
    	    		}
    	    		// Runs after setAdapter, so the index refers to the rows just installed.
    	    		setSelection(selectedItem);
    	    	}
    	    });
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    // *********************************************************************
    // ** SPINNER VENUE ADAPTER CLASS
    // *********************************************************************
    
    private class VenueSpinnerAdapter extends ArrayAdapter<Venue> {
    	public VenueSpinnerAdapter(Context context, List<Venue> objects) {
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
    		Venue venue = getItem(position);
    		if (view != null) {
    			view.setText(venue.getName());
    		}
    		return view;
    	}
    }
    
    public class SpinnerAdapter extends ArrayAdapter<Object> {

    	private Context mContext;
    	/**
    	 * Holds the positions of header rows. It stays correct only while rows are appended,
    	 * because inserting or removing earlier rows would shift positions without updating this
    	 * set.
    	 */
    	private TreeSet<Integer> mHeadersSet = new TreeSet<>();

    	private static final int TYPE_ITEM = 0;
        private static final int TYPE_HEADER = 1;
        /**
         * The framework expects view types from 0 to getViewTypeCount() minus 1, so two types give
         * a count of 2.
         */
        private static final int TYPE_MAX_COUNT = TYPE_HEADER + 1;

    	public SpinnerAdapter(Context context, List<Object> objects) {
			super(context, R.layout.spinner_item, objects);
			mContext = context;
		}

		public void addVenue(Venue venue) {
            add(venue);
            notifyDataSetChanged();
        }

        public void addHeader(String header) {
            add(header);
            // The header was just appended, so its position is the last index. Recording it at any
            // other moment would mark the wrong row.
            mHeadersSet.add(getCount() - 1);
        }
        
        @Override
        public int getItemViewType(int position) {
            return mHeadersSet.contains(position) ? TYPE_HEADER : TYPE_ITEM;
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_MAX_COUNT;
        }

        @Override
        public long getItemId(int position) {
            // The row index doubles as the id, so ids are unique within the adapter but change if
            // rows move.
            return position;
        }

		@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		TextView view;
    		if (convertView != null) {
        		view = (TextView) convertView;
    		} else {
    			LayoutInflater inflater = LayoutInflater.from(mContext);
        		//noinspection ConstantConditions
        		view = (TextView) inflater.inflate(R.layout.spinner_item, null);
    		}
    		// Header rows hold Strings and item rows hold Venues, so the row type decides which
    		// cast is used.
    		int rowType = getItemViewType(position);
    		if (rowType == TYPE_ITEM) {
    			Venue venue = (Venue) getItem(position);
        		if (view != null) {
        			view.setText(venue.getName());
        		}
    		} else {
        		view.setText((String) getItem(position));
        	}
    		return view;
    	}

        @Override
        public boolean isEnabled(int position) {
            // Header rows are disabled so they cannot be picked from the list. areAllItemsEnabled
            // returning false makes the list ask this method for each row.
            return (getItemViewType(position) != TYPE_HEADER);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // The base class inflates the dropdown resource set in init and fills it with the row
            // object's toString().
            View view = super.getDropDownView(position, convertView, parent);
            int rowType = getItemViewType(position);
            if (rowType == TYPE_ITEM) {
            	Venue venue = (Venue) getItem(position);
            	if (venue.getFeatured()) {
                    //noinspection ConstantConditions
                    view.setBackgroundResource(R.drawable.list_selector_featured_background);
            	} else {
            		// Clearing to 0 matters because a recycled dropdown row may still carry the
            		// featured background from an earlier featured venue or header.
            		view.setBackgroundResource(0);
            	}
           } else {
        	   // Header rows always get the featured background, the same one used for featured
        	   // venues.
        	   view.setBackgroundResource(R.drawable.list_selector_featured_background);
           }
           return  view;
        }
    }
}
