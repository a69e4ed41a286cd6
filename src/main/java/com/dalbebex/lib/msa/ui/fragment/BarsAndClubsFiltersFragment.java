/*
 * Filter panel for bars and clubs that keeps its choices in the mFilters map inherited from
 * BaseFiltersFragment, under the keys "neighborhood" and "sort". The constructor seeds these with
 * "" and "best" and builds the neighborhood spinner listener, while prepareUi attaches that
 * listener and the shared sort click listener to the views once they exist. resetFilters puts both
 * the widgets and the map entries back to the same defaults.
 */
package com.dalbebex.lib.msa.ui.fragment;

import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.dalbebex.core.CoreApplication;
import com.dalbebex.lib.msa.R;
import com.dalbebex.lib.msa.model.Neighborhood;
import com.dalbebex.log.VvmLogger;

public class BarsAndClubsFiltersFragment extends BaseFiltersFragment {
    private static final String LOGTAG = "ConcertsFiltersFragment";

    // view stuff
    private static final String DEFAULT_NEIGHBORHOOD = Neighborhood.getDefaultNeighborhood().getName();
    protected final int mFragmentLayoutId = R.layout.fragment_filters_barsandclubs;
    private final AdapterView.OnItemSelectedListener mNeighborhoodSpinnerListener;

    public BarsAndClubsFiltersFragment(){
        super();
        CoreApplication.getVvmLogger().d(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "BarsAndClubsFiltersFragment()");

        // put some defaults
        mFilters.put("neighborhood", "");
        mFilters.put("sort", "best");

        // setup listeners for spinners
        mNeighborhoodSpinnerListener = new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
                // The spinner's items must be Neighborhood objects or this cast fails.
                String neighborhood = ((Neighborhood) parent.getItemAtPosition(position)).getName();
                // Picking the default neighborhood stores "", the same value as no filter at all;
                // any other pick stores its name.
                if(DEFAULT_NEIGHBORHOOD.equals(neighborhood)){
                    neighborhood = "";
                }
                mFilters.put("neighborhood", neighborhood);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent){}
        };
    }

    //====================================
    // Override base methods
    //====================================
    @Override
    public void resetFilters(){
        super.resetFilters();

        // setup and reset view stuff:  XXX FIXME: we shouldn't touch views in here in case getView is null
        View view = getView();
        ((RadioButton) view.findViewById(R.id.filter_sort_rating)).setChecked(true);
        ((Spinner) view.findViewById(R.id.neighborhood_spinner)).setSelection(0);

        // filters
        mFilters.put("neighborhood", "");
        // The map is written after the widgets change, so it ends on the defaults whatever
        // callbacks those changes trigger.
        mFilters.put("sort", "best");
    }

    /**
     * performClick is used instead of setChecked so that the button's click listener runs as if
     * the user had tapped it.
     */
    @Override
    public void selectDefaultSort(){
        ((RadioButton) getView().findViewById(R.id.filter_sort_rating)).performClick();
    }

    @Override
    protected void prepareUi(){
        super.prepareUi();
        View view = getView();

        // Both sort buttons share one click listener supplied by the base class.
        view.findViewById(R.id.filter_sort_rating).setOnClickListener(mSortButtonClickListener);
        view.findViewById(R.id.filter_sort_distance).setOnClickListener(mSortButtonClickListener);

        ((Spinner) view.findViewById(R.id.neighborhood_spinner)).setOnItemSelectedListener(mNeighborhoodSpinnerListener);
    }

    @Override
    protected int getFragmentLayoutId(){
        return mFragmentLayoutId;
    }
}
