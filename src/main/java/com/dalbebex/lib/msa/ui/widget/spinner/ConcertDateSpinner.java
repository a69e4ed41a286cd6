/*
 * Fills a spinner with concert dates fetched through MsaApiClient rather than the Solr client.
 * init, called by every constructor, requests the dates with a callback. When the callback gets a
 * non-null MsaServerResponse, the model's Date.getDates converts it to a list, and a private
 * adapter shows each entry's getName() in the closed spinner. Date here is the app's model class,
 * not java.util.Date.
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
import com.dalbebex.lib.msa.io.MsaApiClient;
import com.dalbebex.lib.msa.io.MsaServerResponse;
import com.dalbebex.lib.msa.model.Date;

import java.util.List;

@SuppressWarnings("UnusedDeclaration")
public class ConcertDateSpinner extends Spinner {
    @SuppressWarnings("unused")
    public static final String LOGTAG = "VenueSpinner";

    // *********************************************************************
    // ** VIEW METHODS
    // *********************************************************************

    public ConcertDateSpinner(Context context) {
        super(context);
        // All three constructors funnel into init, so each new instance issues one dates request
        // of its own.
        init();
    }
    
    public ConcertDateSpinner(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	init();
    }

    public ConcertDateSpinner(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    	init();
    }

    // *********************************************************************
    // ** INTERNAL METHODS
    // *********************************************************************

    private void init() {
        // Whatever goes wrong inside the block is printed and swallowed, leaving the spinner with
        // no adapter.
        try {
            final MsaApiClient apiClient = MsaApiClient.newInstance(getContext());
            apiClient.dates(new Application.StaticHandler() {
                @Override
                @SuppressWarnings("unchecked")
                public void handleMessage(Message message) {
                    // The response is read from message.obj with an unchecked cast. A null object
                    // ends the callback without touching the spinner.
                    MsaServerResponse response = (MsaServerResponse)message.obj;
                    if (response != null) {
                        // If getDates returns null, the spinner stays as it was. An empty list
                        // yields an adapter with zero rows.
                        List<Date> concertDates = Date.getDates(response);
                        if (concertDates != null) {
                            ConcertDateSpinnerAdapter adapter = new ConcertDateSpinnerAdapter(getContext(), concertDates);
                            if (adapter != null) {
                                // Open-list rows use spinner_dropdown_item and ArrayAdapter's
                                // default binding, which shows each Date's toString(). Only the
                                // closed view goes through getName() in the adapter below.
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
    // ** SPINNER CONCERT DATE ADAPTER CLASS
    // *********************************************************************

    private class ConcertDateSpinnerAdapter extends ArrayAdapter<Date> {
        public ConcertDateSpinnerAdapter(Context context, List<Date> objects) {
            super(context, R.layout.spinner_item, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view;
            // A recycled view is reused as the TextView, so no inflation happens per row. A fresh
            // one requires spinner_item's root to be a TextView or the cast fails.
            if (convertView != null) {
                view = (TextView) convertView;
            } else {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                //noinspection ConstantConditions
                view = (TextView) inflater.inflate(R.layout.spinner_item, null);
            }
            Date date = getItem(position);
            if (view != null) {
                view.setText(date.getName());
            }
            return view;
        }
    }

}
