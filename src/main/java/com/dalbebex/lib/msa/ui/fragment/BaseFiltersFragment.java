package com.dalbebex.lib.msa.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.dalbebex.core.CoreApplication;
import com.dalbebex.lib.msa.R;
import com.dalbebex.log.VvmLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class for filters fragments, which allows viewing and modifying the key/value pairs associated with API
 * queries.
 */
public abstract class BaseFiltersFragment extends BaseFragment {

    /**
     * Tag used for every log line written by this class.
     */
    private static final String LOGTAG = "BaseFiltersFragment";

    protected static final String EMPTY = "";

    protected static final String SORT_DISTANCE = "dist";

    protected static final String FILTER_KEYWORD = "keyword";

    protected static final String FILTER_COUNT = "count";

    protected static final String FILTER_PAGE = "page";

    protected static final String FILTER_BESTOF = "bestof";

    protected static final String FILTER_CRITICS = "criticspick";

    protected static final String FILTER_RECOMMENDED = "recommended";

    protected static final String FILTER_SORT = "sort";

    protected static final int DEFAULT_COUNT = 10;

    protected static final int DEFAULT_PAGE = 1;

    /**
     * Query key/value pairs sent to listeners on submit. Count, page and keyword are always
     * present from construction onward; the sort key and the best-of, critics and recommended
     * flags are added only by user actions.
     */
    protected final Map<String, String> mFilters = new HashMap<String, String>();

    private final List<OnFiltersSubmittedListener> mFiltersSubmittedListeners;

    private final List<OnDistanceSortSelectedListener> mDistanceSortSelectedListeners;

    private final View.OnClickListener mSearchButtonClickListener;

    private final TextWatcher mKeywordsEditTextListener;

    protected final View.OnClickListener mSortButtonClickListener;

    protected int mFragmentLayoutId;

    /**
     * Sets up the default filters and the listeners for the search button, the keywords field and the sort buttons.
     */
    public BaseFiltersFragment() {
        CoreApplication.getVvmLogger().d(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "BaseFiltersFragment()");
        // Defaults go in as strings: count "10", page "1", keyword "".
        mFilters.put(FILTER_COUNT, Integer.toString(DEFAULT_COUNT));
        mFilters.put(FILTER_PAGE, Integer.toString(DEFAULT_PAGE));
        mFilters.put(FILTER_KEYWORD, EMPTY);

        mFiltersSubmittedListeners = new ArrayList<OnFiltersSubmittedListener>();
        mDistanceSortSelectedListeners = new ArrayList<OnDistanceSortSelectedListener>();

        mSearchButtonClickListener = new View.OnClickListener() {
            /**
             * {@inheritDoc}
             */
            @Override
            public void onClick(final View view) {
                final RadioGroup radioFilterSortGroup = (RadioGroup) BaseFiltersFragment.this.getView().findViewById(
                        R.id.filter_sort_group2);

                // Clear all three flags first so at most one of them is sent per submit. With no
                // radio group in the layout, or no button checked, none is sent.
                BaseFiltersFragment.this.mFilters.remove(FILTER_BESTOF);
                BaseFiltersFragment.this.mFilters.remove(FILTER_CRITICS);
                BaseFiltersFragment.this.mFilters.remove(FILTER_RECOMMENDED);

                if (radioFilterSortGroup != null) {
                    final int checkedRadioButtonId = radioFilterSortGroup.getCheckedRadioButtonId();
                    if (checkedRadioButtonId == R.id.filter_sort_bestof) {
                        BaseFiltersFragment.this.mFilters.put(FILTER_BESTOF, "1");
                    }
                    else if (checkedRadioButtonId == R.id.filter_sort_critics) {
                        BaseFiltersFragment.this.mFilters.put(FILTER_CRITICS, "1");
                    }
                    else if (checkedRadioButtonId == R.id.filter_sort_recommended) {
                        BaseFiltersFragment.this.mFilters.put(FILTER_RECOMMENDED, "1");
                    }
                }

                // Each listener gets the live map, not a copy, so a listener that changes it
                // changes this fragment's filters.
                for (final OnFiltersSubmittedListener listener : BaseFiltersFragment.this.mFiltersSubmittedListeners) {
                    listener.onFiltersSubmitted(BaseFiltersFragment.this.mFilters);
                }

            }

        };

        mKeywordsEditTextListener = new TextWatcher() {
            @Override
            public void afterTextChanged(final Editable keywords) {
                // Runs on every edit, so the keyword entry always matches the field's current
                // text.
                BaseFiltersFragment.this.mFilters.put(FILTER_KEYWORD, keywords.toString());
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                // unused
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // unused
            }
        };

        mSortButtonClickListener = new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                // The sort value is taken from the clicked view's tag, which must be a String.
                final String tag = (String) view.getTag();
                BaseFiltersFragment.this.mFilters.put(FILTER_SORT, tag);
                // Distance listeners run only after the sort key is already stored, so they see
                // "dist" in the filters.
                if (tag.equals(SORT_DISTANCE)) {
                    for (final OnDistanceSortSelectedListener listener : BaseFiltersFragment.this.mDistanceSortSelectedListeners) {
                        listener.onDistanceSortSelected();
                    }
                }
            }

        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        CoreApplication.getVvmLogger().d(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "onCreateView()");
        inflater.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(getFragmentLayoutId(), null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        // Runs after super so that getView() returns the inflated layout that prepareUi() looks
        // up.
        super.onActivityCreated(savedInstanceState);
        prepareUi();
    }

    /**
     * Adds a listener for new filters submitted.
     * 
     * @param listener the lister to add
     */
    public void addFiltersSubmittedListener(final OnFiltersSubmittedListener listener) {
        // A listener already added is skipped, so each is notified once per submit.
        if (!mFiltersSubmittedListeners.contains(listener)) {
            mFiltersSubmittedListeners.add(listener);
        }
    }

    /**
     * Unlike addFiltersSubmittedListener, duplicates are kept, so a listener added twice is
     * notified twice.
     */
    public void addDistanceSortSelectedListener(final OnDistanceSortSelectedListener listener) {
        mDistanceSortSelectedListeners.add(listener);
    }

    /**
     * Resets the filters to their initial default values.
     */
    public void resetFilters() {
        // Clearing the field also fires the keyword watcher when it is attached. The explicit puts
        // below cover layouts without the field. Sort and the best-of style flags are reset by the
        // subclasses, whose layouts hold those buttons.
        final EditText keywordsEditText = (EditText) getView().findViewById(R.id.keywords_edittext);
        if (keywordsEditText != null) {
            keywordsEditText.setText(EMPTY);
        }

        // Reset the filters.
        mFilters.put(FILTER_COUNT, Integer.toString(DEFAULT_COUNT));
        mFilters.put(FILTER_PAGE, Integer.toString(DEFAULT_PAGE));
        mFilters.put(FILTER_KEYWORD, EMPTY);
    }

    /**
     * Listener interface for selection of a sort by distance.
     */
    public interface OnDistanceSortSelectedListener {
        /**
         * To be called when user selects a sort by distance.
         */
        void onDistanceSortSelected();
    }

    /**
     * Listener interface for submitted of filters.
     */
    public interface OnFiltersSubmittedListener {
        /**
         * To be called when filters have been updated and therefore the list data may need to be refreshed.
         * 
         * @param filters the (possibly empty) New filters submitted by the user.
         */
        void onFiltersSubmitted(final Map<String, String> filters);
    }

    /**
     * Prepare the user interface, and any click listeners that are needed to respond to the user interaction with the
     * fragments full-page view.
     */
    protected void prepareUi() {
        // The layout must contain the go button; the keywords field is optional.
        getView().findViewById(R.id.button_filter_go).setOnClickListener(mSearchButtonClickListener);
        final EditText keywordsEditText = (EditText) getView().findViewById(R.id.keywords_edittext);
        if (keywordsEditText != null) {
            keywordsEditText.addTextChangedListener(mKeywordsEditTextListener);
        }
    }

    /**
     * Returns the unique resource identifier for the fragment's layout to be inflated.
     * 
     * @return The unique resource identifier for the fragment's layout
     */
    protected abstract int getFragmentLayoutId();

    /**
     * Subclasses should implement this method to provide the default sort based on the context in which the fragment
     * has been created (e.g., "Rating" for the top-rated list or "Best Of" for the best of fragment)
     */
    public abstract void selectDefaultSort();

}
