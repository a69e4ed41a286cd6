/*
 * Offers restaurant neighborhoods in a drop-down, filled asynchronously from the restaurant facets
 * request. Every constructor runs init, which starts that request and hands it a handler. When the
 * reply is delivered, the handler extracts a Neighborhood list and installs the inner adapter with
 * the shared spinner item and drop-down layouts. A null response or a null list leaves the spinner
 * with no adapter, so it shows no entries.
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

public class RestaurantNeighborhoodSpinner extends Spinner {
	public static final String LOGTAG = "RestaurantNeighborhoodSpinner";

	public RestaurantNeighborhoodSpinner(Context context) {
		super(context);
		init();
	}

	public RestaurantNeighborhoodSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RestaurantNeighborhoodSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		try {
			// The try guards only the call that starts the request; the handler body runs
			// afterwards, outside it.
			SolrApiClient.newInstance(getContext()).facetsRestaurants(new Application.StaticHandler() {
				@Override
				public void handleMessage(Message msg) {
					// msg.obj is expected to hold a SolrServerResponse or null; another type makes
					// the cast throw.
					SolrServerResponse response = (SolrServerResponse) msg.obj;
					if(response != null) {
						List<Neighborhood> neighborhoods = Neighborhood.getNeighborhoods(response);
						if(neighborhoods != null) {
							NeighborhoodSpinnerAdapter neighborhoodSpinnerAdapter = new NeighborhoodSpinnerAdapter(getContext(), neighborhoods);
							if(neighborhoodSpinnerAdapter != null){
								neighborhoodSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
								setAdapter(neighborhoodSpinnerAdapter);
							}
						}
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class NeighborhoodSpinnerAdapter extends ArrayAdapter<Neighborhood> {
		public NeighborhoodSpinnerAdapter(Context context, List<Neighborhood> neighborhoodList) {
			super(context, R.layout.spinner_item, neighborhoodList);
		}

		/**
		 * Overrides only the closed view, which shows getName(); drop-down rows use ArrayAdapter's
		 * default view showing toString(). Inflating with no parent skips the root's layout
		 * params, and the root of spinner_item must be a TextView for the casts below.
		 */
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if(view != null) {
				TextView row = (TextView) view;
				view = row;
			} else {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				view = inflater.inflate(R.layout.spinner_item, null);
			}

			Neighborhood neighborhood = getItem(position);
			TextView name = (TextView) view;

			if(name != null) {
			    name.setText(neighborhood.getName());
			}

			return view;
		}
	}
}
