/*
 * Shows a list of locations with ad rows mixed in and hands the tapped location to the hosting
 * activity. A LocationDataLoader built from the Bundle given to onCreateLoader delivers the list
 * to onLoadFinished. That method refills the inner adapter and places ad rows among the locations,
 * and getViewItem then binds each location row. The ad URL map created in onCreate is read on each
 * tap to choose the URL sent along with the location. A lost connection reported by the network
 * error dialog asks for the list again through addToList.
 */
package com.dalbebex.lib.msa.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.dalbebex.core.CoreApplication;
import com.dalbebex.lib.msa.R;
import com.dalbebex.lib.msa.loader.LocationDataLoader;
import com.dalbebex.lib.msa.model.Location;
import com.dalbebex.lib.msa.model.OasUrl;
import com.dalbebex.lib.msa.ui.dialog.NetworkErrorDialog;
import com.dalbebex.lib.msa.util.AdsListAdapter;
import com.dalbebex.log.VvmLogger;
import com.dalbebex.util.MediaServerHelper;

import java.util.List;
import java.util.TreeMap;

public abstract class BaseLocationsListFragment extends BaseListFragment implements 
                                NetworkErrorDialog.NetworkConnectionLostListener, 
                                LoaderManager.LoaderCallbacks<List<Location>> {
	public static final String LOGTAG = "BaseLocationsListFrag";
	
	/**
	 * Defaults to an empty string; setAdditionalFilters replaces it.
	 */
	protected String mAdditionalFilters = "";
	/**
	 * Null or BARS hides the cuisine line in every row; only RESTAURANTS shows it.
	 */
	protected ListLocationType mListLocationType;
	
	private LocationsAdsListAdapter mLocationsAdsListAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registering here makes onConnectionLost fire when the dialog reports a lost connection.
		mNetworkErrorDialog.addNetworkConnectionListener(this);
		// A sorted map, so firstKey in onListItemClick gives the smallest key as the fallback
		// entry.
		mOasUrl = new TreeMap<String, OasUrl>();
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The hosting activity must implement OnLocationSelectedListener, or this cast throws
		// ClassCastException.
		OnLocationSelectedListener locationSelectedListener = (OnLocationSelectedListener)getActivity();
		Location location = (Location)getListAdapter().getItem(position);
		// Ad URLs are keyed by the location's objid as a string. A location without its own entry
		// gets the first entry instead, and if the map is empty, an empty one, since the details
		// screen needs one.
		OasUrl oasUrl = mOasUrl.get(Integer.toString(location.getObjid()));
		if (oasUrl == null) {
			oasUrl = mOasUrl.isEmpty() ? new OasUrl("", "") : mOasUrl.get(mOasUrl.firstKey());
		}
		locationSelectedListener.onLocationSelected(location, oasUrl);
	}
	
	@Override
	public void resetList() {
		super.resetList();
		// Without an attached activity there is no context for a new adapter, so the old one is
		// kept and the case is only logged.
		if (getActivity() == null) {
			CoreApplication.getVvmLogger().d(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "getActivity() is null");
		} else {
			mLocationsAdsListAdapter = new LocationsAdsListAdapter(getActivity());
		}
	};
	
	protected int getListViewLayout() {
		return R.layout.fragment_locationslist_listview_row;
	}
	
	@Override
	public void onConnectionLost() {
		// A lost connection triggers a fresh load of the list.
		addToList();
	}

	public void setAdditionalFilters(String filters) {
		mAdditionalFilters = filters;
	}
	
	/*
	 * Location loader
	 */
	
	@Override
	public Loader<List<Location>> onCreateLoader(int id, Bundle passedParams) {
		// The Bundle holds the query built by the subclass; onLoadFinished relies on this being a
		// LocationDataLoader when it reads the total count.
		return new LocationDataLoader(getActivity(), mSolrApiClient, passedParams);
	}
	
	@Override
	public void onLoadFinished(Loader<List<Location>> listLoader, List<Location> locations) {
		// The adapter is attached only once and reused by later loads; it is created here if none
		// exists yet.
		if (getListAdapter() == null) {
			if (mLocationsAdsListAdapter == null) {
				mLocationsAdsListAdapter = new LocationsAdsListAdapter(getActivity());
			}
			setListAdapter(mLocationsAdsListAdapter);
		}
		if (locations != null) {
			mLocationsAdsListAdapter.clear();
			// Ad rows go where (index - adPlacement) is a multiple of mCount. With mCount 10 and
			// no featured items, ads land before indexes 2, 12, 22 and so on; a featured item at
			// index 0 moves them to 3, 13, 23. mCount must not be zero, or the remainder throws
			// ArithmeticException.
			int adPlacement = 2;
			for (Location location : locations) {
				// Each featured item shifts the ad placement by one
				if (location.getFeatured()) adPlacement++;
				// indexOf searches the list on each pass and returns the position of the first
				// equal element.
				if ((locations.indexOf(location) - adPlacement) % mCount == 0) {
					mLocationsAdsListAdapter.addAdItem();
				}
				mLocationsAdsListAdapter.addItem(location);
			}
			// One notify after all rows are added redraws the list once.
			mLocationsAdsListAdapter.notifyDataSetChanged();
			mTotalCount = ((LocationDataLoader) listLoader).getTotalCount();
			setListFooterView();
			showNoResultsFound();
		} else {
			Log.e(LOGTAG, "event response is null");
			// A null list counts as a failed load, and the network error dialog is shown in place
			// of new rows.
			showNetworkErrorDialog();
		}
		// Cleared on both paths, so the loading flag never stays set after a result is delivered.
		mIsLoading = false;
	}
	
	@Override
	public void onLoaderReset(Loader<List<Location>> listLoader) {
		// nothing to do here
	}

	/*
	 * Adapter
	 */
	static class ViewHolder {
		private TextView name;
		private TextView description;
		private TextView distance;
		private ImageView thumb;
		private ImageView pick;
		private TextView cuisine;
	}
	
	/**
	 * Adds the binding of location rows to AdsListAdapter, which holds the items and ad rows.
	 */
	private class LocationsAdsListAdapter extends AdsListAdapter {
		
		private final Context mContext;
		
		public LocationsAdsListAdapter(Activity context) {
			super(context);
			mContext = context;
		}
		
		@Override
		public View getViewItem(View convertView, int position) {
			View v = convertView;
			ViewHolder holder;
			Location location = (Location)getItem(position);
			// A new row is inflated and its child views cached in a ViewHolder tag; a recycled row
			// reuses the cached views, so each field below is set on both outcomes to overwrite
			// the previous row's state.
			if (v == null) {
				v = BaseLocationsListFragment.this.mInflater.inflate(getListViewLayout(), null);
				holder = new ViewHolder();
				holder.name = (TextView)v.findViewById(R.id.name);
				holder.description = (TextView)v.findViewById(R.id.description);
				holder.distance = (TextView)v.findViewById(R.id.distance);
				holder.thumb = (ImageView)v.findViewById(R.id.thumb);
				holder.pick = (ImageView)v.findViewById(R.id.pick);
				holder.cuisine = (TextView)v.findViewById(R.id.cuisine);
				v.setTag(holder);
			} else {
				holder = (ViewHolder)v.getTag();
			}
			// A null item leaves the row's old content in place.
			if (location != null) {
				holder.name.setText(location.getSpannedName());
				holder.description.setText(location.getSpannedDescription());
				// Distance appears only when both coordinates are known; GONE removes its space.
				if (mLatitude != null && mLongitude != null) {
					holder.distance.setVisibility(View.VISIBLE);
					holder.distance.setText(location.getDistance());
				} else {
					holder.distance.setVisibility(View.GONE);
				}
				// INVISIBLE keeps the badge's space, so rows line up whether or not they are
				// picks.
				if (location.getPick()) {
					holder.pick.setVisibility(View.VISIBLE);
				} else {
					holder.pick.setVisibility(View.INVISIBLE);
				}
				if (location.getFeatured()) {
					v.setBackgroundResource(R.drawable.list_selector_featured);
				}
				else {
					v.setBackgroundResource(R.drawable.list_selector);
				}
				
				String imageFilename;
				// The thumbnail name wins; the full image name is used only when the thumbnail is
				// null, not when it is empty.
				if (location.getImageThumb() == null) {
					imageFilename = location.getImage();
				} else {
					imageFilename = location.getImageThumb();
				}
				if (imageFilename != null && !imageFilename.isEmpty()) {
					String imageUri;
					imageUri = MediaServerHelper.buildUrlFromFilename(imageFilename,
							176,
							mPaperUrls[mIntCityId]);
					// The placeholder shows until the image arrives; a later load into the same
					// ImageView replaces a pending one.
					Picasso.with(mContext)
			            .load(imageUri)
			            .placeholder(mDefaultThumbDrawable)
	            		.into(holder.thumb);
				} else {
					// A fetch still pending for the location this row showed before is cancelled.
					Picasso.with(mContext).cancelRequest(holder.thumb);
					holder.thumb.setImageBitmap(mDefaultThumbBitmap);
				}
				String cuisine = location.getCuisine();
				// The cuisine line is shown only for restaurant lists with a non-null cuisine.
				if (mListLocationType != null && mListLocationType.equals(ListLocationType.RESTAURANTS) && cuisine != null) {
					holder.cuisine.setVisibility(View.VISIBLE);
					holder.cuisine.setText(cuisine);
				} else {
					holder.cuisine.setVisibility(View.GONE);
				}
				
			}
			return v;
		}
	}
	
	public static enum ListLocationType {
		BARS, RESTAURANTS
	}
	/*
	 * Callback
	 */
	public interface OnLocationSelectedListener {
		/**
		 * Callback for selecting a location from the list.
		 * 
		 * @param location the location that was selected from the list.
		 * @param oasUrl corresponding OasUrl for the location.
		 */
		public abstract void onLocationSelected(Location location, OasUrl oasUrl);
	}
}
