/*
 * Fills a drop-down with restaurant features taken from the same facets request the cuisine
 * spinner uses. Each constructor calls init, which sends the request with a handler. The handler
 * later builds a Feature list from the response and installs an adapter over it. If the response
 * or the list is null, the spinner stays without an adapter and shows no choices.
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
import com.dalbebex.lib.msa.model.Feature;

import java.util.List;

public class RestaurantFeatureSpinner extends Spinner {
	public static final String LOGTAG = "RestaurantCuisineSpinner";

	public RestaurantFeatureSpinner(Context context) {
		super(context);
		init();
	}

	public RestaurantFeatureSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RestaurantFeatureSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		try {
			// Only the request start is guarded by this try; failures inside handleMessage happen
			// later and escape it.
			SolrApiClient.newInstance(getContext()).facetsRestaurants(new Application.StaticHandler() {
				@Override
				public void handleMessage(Message msg) {
					// A non-null msg.obj of any type other than SolrServerResponse makes this cast
					// throw.
					SolrServerResponse response = (SolrServerResponse) msg.obj;
					if(response != null) {
						List<Feature> features = Feature.getFeatures(response);
						if(features != null) {
							FeatureSpinnerAdapter featureSpinnerAdapter = new FeatureSpinnerAdapter(getContext(), features);
							if(featureSpinnerAdapter != null){
								featureSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
								setAdapter(featureSpinnerAdapter);
							}
						}
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class FeatureSpinnerAdapter extends ArrayAdapter<Feature> {
		public FeatureSpinnerAdapter(Context context, List<Feature> featureList) {
			super(context, R.layout.spinner_item, featureList);
		}

		/**
		 * The selected value shows getName(), while the drop-down list falls back to
		 * ArrayAdapter's rendering of toString(). Recycled and newly inflated views are cast to
		 * TextView, so spinner_item must have a TextView root.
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

			Feature feature = getItem(position);
			TextView name = (TextView) view;

			if(name != null) {
			    name.setText(feature.getName());
			}

			return view;
		}
	}
}
