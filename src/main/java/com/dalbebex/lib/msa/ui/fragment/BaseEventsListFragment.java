package com.dalbebex.lib.msa.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.format.DateFormat;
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
import com.dalbebex.lib.msa.loader.EventDataLoader;
import com.dalbebex.lib.msa.model.Event;
import com.dalbebex.lib.msa.model.OasUrl;
import com.dalbebex.lib.msa.ui.dialog.NetworkErrorDialog;
import com.dalbebex.lib.msa.util.AdsListAdapter;
import com.dalbebex.log.VvmLogger;
import com.dalbebex.util.MediaServerHelper;

import java.util.Calendar;
import java.util.List;
import java.util.TreeMap;

/**
 * Common base for various kinds of events
 */
public abstract class BaseEventsListFragment extends BaseListFragment implements NetworkErrorDialog.NetworkConnectionLostListener, LoaderManager.LoaderCallbacks<List<Event>> {
    /**
     * Base for event lists: loads events through EventDataLoader, mixes ad rows into the list, and
     * reloads when the network dialog's retry is pressed.
     */
    public final static String LOGTAG = "BaseEventsListFragment";

    // TODO: FIXME: Reverse logic for setDate.  Doing it the other way is confusing.
    protected String mDate;
    protected String mDateRange;

    private EventsAdsListAdapter mEventsAdsListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // setup date range
        Calendar c = Calendar.getInstance();
        mDate = ""; // guards against incorrect state
        // mDateRange becomes "start,end" in yyyy-MM-dd, from today to 14 days later. Calendar
        // carries the add across month and year ends.
        mDateRange = DateFormat.format("yyyy-MM-dd", c.getTime()).toString();
        c.add(Calendar.DAY_OF_YEAR, 14); // number of default days out
        mDateRange += ",";
        mDateRange += DateFormat.format("yyyy-MM-dd", c.getTime()).toString();

        CoreApplication.getVvmLogger().v(VvmLogger.VvmLogType.APPLICATION, "dateSpinner", mDateRange);

        // set default dialog listener
        mNetworkErrorDialog.addNetworkConnectionListener(this);

        // Each create starts with an empty map. onListItemClick relies on it being filled before a
        // row is clicked.
        mOasUrl = new TreeMap<String, OasUrl>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    //====================================
    // list interaction
    //====================================
    @Override
    public void onListItemClick(ListView listView, View view, int position, long id){
        // set the oas url.
        OnEventSelectedListener onEventSelectedListener = (OnEventSelectedListener) getActivity();
        Event eventItem = (Event)getListAdapter().getItem(position);
        // Keys are event objids as strings. An event without its own entry falls back to the first
        // key in string order.
        OasUrl eventOasUrl = mOasUrl.get(Integer.toString(eventItem.getObjid()));
        if(eventOasUrl == null){
            // With no ad urls at all, an empty one is passed, since the details screen needs one.
            eventOasUrl = mOasUrl.isEmpty() ? new OasUrl("", "") : mOasUrl.get(mOasUrl.firstKey());
        }
        // The host activity, cast above, must implement OnEventSelectedListener, or that cast
        // throws ClassCastException.
        onEventSelectedListener.onEventSelected(eventItem, eventOasUrl);
    }

    @Override
    public void resetList(){
        super.resetList();

        // setup custom array adapter which pulls in the ads.
        if(getActivity() == null){
            CoreApplication.getVvmLogger().d(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "getActivity() is null");
        } else {
            mEventsAdsListAdapter = new EventsAdsListAdapter(getActivity());
        }
    }
    public String getDate(){
        return mDate;
    }
    public void setDate(String date){
        mDate = date;
    }
    public String getDateRange(){
        return mDateRange;
    }
    public void setDateRange(String dateRange){
        mDateRange = dateRange;
    }

    //====================================
    // interface to views
    //====================================
    /**
     * Returns the layout used for list events.  This allows subclasses to
     * add flexibility to the layout, without having to duplicate code.
     *
     * @return R.layout id
     */
    protected int getListViewLayout(){
        return R.layout.fragment_eventslist_listview_row;
    }

    //====================================
    // interface to controllers
    //====================================
    /**
     * Callback method from the dialog listener
     */
    @Override
    public void onConnectionLost(){
        // Retry in the error dialog calls addToList() again with the current parameters.
        addToList();
    }

    @Override
    public Loader<List<Event>> onCreateLoader(int id, Bundle passedParams){
        // create a loader of events
        return new EventDataLoader(getActivity(), mSolrApiClient, passedParams);
    }

    /**
     * Finshed loading events.
     */
    @Override
    public void onLoadFinished(Loader<List<Event>> eventLoader, List<Event> events){
        // The adapter is attached on the first finished load, and created here if resetList had no
        // activity.
        if(getListAdapter() == null){
            if(mEventsAdsListAdapter == null){
                mEventsAdsListAdapter = new EventsAdsListAdapter(getActivity());
            }
            setListAdapter(mEventsAdsListAdapter);
        }

        // for pre-existing data.
        if(events != null){
            // Each load replaces the rows instead of appending to them.
            mEventsAdsListAdapter.clear();
            // adNumber offsets the ad positions; featured events shift it by one each
            int adNumber = 2;
            for(Event event : events){
                if(event.getFeatured()){
                    adNumber += 1;
                }
                // With mCount 10 and no featured events, ads go before indexes 2, 12 and 22. A
                // featured event at index 0 moves them to 3, 13 and 23. mCount must not be 0,
                // since % then throws ArithmeticException. indexOf gives the first equal element's
                // position, so an event equal to an earlier one is placed as that one.
                if(((events.indexOf(event) - adNumber) % mCount) == 0){
                    mEventsAdsListAdapter.addAdItem();
                }

                mEventsAdsListAdapter.addItem(event);
            }
            mEventsAdsListAdapter.notifyDataSetChanged();
            mTotalCount = ((EventDataLoader) eventLoader).getTotalCount();
            setListFooterView();
            showNoResultsFound();
        } else {
            Log.e(LOGTAG, "location response is null");
            showNetworkErrorDialog();
        }

        // Cleared on both paths, so a null result does not block the next load.
        mIsLoading = false;
    }

    @Override
    public void onLoaderReset(Loader<List<Event>> eventLoader){
        // TODO: Maybe clear a list?
    }

    /**
     * Interface for launching events from this list.
     */
    public interface OnEventSelectedListener {
        public void onEventSelected(Event event, OasUrl oasUrl);
    }

    //====================================
    // Custom ArrayAdapter for ListView
    //====================================
    static class ViewHolder{
          /**
           * Cached child views of one row, stored as the row's tag.
           */
          private TextView name;
          private TextView date;
          private TextView location;
          private TextView distance;
          private ImageView thumb;
    }

    private class EventsAdsListAdapter extends AdsListAdapter {
        private final Context mContext;

        public EventsAdsListAdapter(Activity activity) {
            super(activity);
            mContext = activity;
        }

        @Override
        public View getViewItem(View convertView, int position) {
            // get event item
            Event event = (Event) getItem(position);

            // view logic
            if (convertView == null) {
                // inflate with layout.
                convertView = BaseEventsListFragment.this.mInflater.inflate(getListViewLayout(), null);

                // Creates a ViewHolder and store references to the children views.
                ViewHolder holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.date = (TextView) convertView.findViewById(R.id.date);
                holder.location = (TextView) convertView.findViewById(R.id.location);
                holder.distance = (TextView) convertView.findViewById(R.id.distance);
                holder.thumb = (ImageView) convertView.findViewById(R.id.thumb);

                // Storing the holder lets recycled rows skip findViewById.
                convertView.setTag(holder);
            }

            // Get the ViewHolder back from the View
            ViewHolder holder = (ViewHolder) convertView.getTag();
            // Bind the data efficiently with the holder.
            if(event != null){
                holder.name.setText(event.getSpannedName());
                holder.date.setText(event.getDate());
                holder.location.setText(event.getLocation());
                // Distance shows only when both coordinates are known.
                if(mLatitude != null && mLongitude != null){
                    holder.distance.setVisibility(View.VISIBLE);
                    holder.distance.setText(event.getDistance());
                } else {
                    holder.distance.setVisibility(View.GONE);
                }

                // handle featured events
                if(event.getFeatured()){
                    // Both branches set a background because a recycled row may still carry the
                    // featured one.
                    convertView.setBackgroundResource(R.drawable.list_selector_featured);
                } else {
                    convertView.setBackgroundResource(R.drawable.list_selector);
                }

                // XXX FIXME: we can probably make this more efficient
                String imageUrl = null;
                // The thumbnail wins, and the full image is used only when there is no thumbnail.
                // An empty thumbnail string is kept and then shows the default bitmap.
                if(event.getImageThumb() == null){
                    imageUrl = event.getImage();
                } else {
                    imageUrl = event.getImageThumb();
                }
                if(imageUrl == null || imageUrl.isEmpty()){
                    Picasso.with(mContext).cancelRequest(holder.thumb);
                    holder.thumb.setImageBitmap(mDefaultThumbBitmap);
                } else {
                    // XXX: make this dynamic!
                    imageUrl = MediaServerHelper.buildUrlFromFilename(imageUrl, 176, mPaperUrls[mIntCityId]);
                    Picasso.with(mContext).load(imageUrl).placeholder(mDefaultThumbDrawable).into(holder.thumb);
                }
            }
            return convertView;
        }
    }
}
