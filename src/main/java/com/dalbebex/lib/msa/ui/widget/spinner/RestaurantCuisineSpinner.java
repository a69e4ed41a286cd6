/*
 * Fills a drop-down with cuisines once a restaurant facets request answers. Every constructor
 * calls init, which starts the request and passes a handler. When the reply arrives, the handler
 * turns the response into a Cuisine list, wraps it in the inner adapter and installs it. Until
 * then, or if the response or list is null, the spinner has no adapter and shows nothing.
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
import com.dalbebex.lib.msa.model.Cuisine;

import java.util.List;

public class RestaurantCuisineSpinner extends Spinner {
	public static final String LOGTAG = "RestaurantCuisineSpinner";

	public RestaurantCuisineSpinner(Context context) {
		super(context);
		init();
	}

	public RestaurantCuisineSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RestaurantCuisineSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		try {
			// The try covers only starting the request; the handler body runs later, so an
			// exception thrown there is not caught here.
			SolrApiClient.newInstance(getContext()).facetsRestaurants(new Application.StaticHandler() {
				@Override
				public void handleMessage(Message msg) {
					// msg.obj must be a SolrServerResponse or null; any other object makes this
					// cast throw.
					SolrServerResponse response = (SolrServerResponse) msg.obj;
					if(response != null) {
						List<Cuisine> cuisines = Cuisine.getCuisines(response);
						if(cuisines != null) {
							CuisineSpinnerAdapter cuisineSpinnerAdapter = new CuisineSpinnerAdapter(getContext(), cuisines);
							if(cuisineSpinnerAdapter != null){
								cuisineSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
								setAdapter(cuisineSpinnerAdapter);
							}
						}
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class CuisineSpinnerAdapter extends ArrayAdapter<Cuisine> {
		public CuisineSpinnerAdapter(Context context, List<Cuisine> cuisineList) {
			super(context, R.layout.spinner_item, cuisineList);
		}

		/**
		 * Only the closed view is overridden to show getName(); drop-down rows come from
		 * ArrayAdapter's own view with the item's toString() text. The spinner_item root must be a
		 * TextView, since recycled and inflated views are both cast to one.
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

			Cuisine cuisine = getItem(position);
			TextView name = (TextView) view;

			if(name != null) {
			    name.setText(cuisine.getName());
			}

			return view;
		}
	}
}
