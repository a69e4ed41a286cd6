/*
 * Base for paged list fragments that load results in pages of mCount items. onCreate restores the
 * page, fetches the API clients from the Application and builds the default thumbnail and the
 * footer button; onActivityCreated reads the location and onStart attaches the scroll listener. A
 * footer click or a scroll near the end increments mPage and calls the subclass's addToList. The
 * handler from createHandler then updates the list, resets the footer and clears mIsLoading.
 * getFilters joins mParams, mSort and mKeywords into one '+'-separated string.
 */
package com.dalbebex.lib.msa.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.dalbebex.core.CoreApplication;
import com.dalbebex.core.VvmListFragment;
import com.dalbebex.lib.msa.Application;
import com.dalbebex.lib.msa.R;
import com.dalbebex.lib.msa.io.MsaApiClient;
import com.dalbebex.lib.msa.io.SolrApiClient;
import com.dalbebex.lib.msa.model.OasUrl;
import com.dalbebex.lib.msa.ui.dialog.NetworkErrorDialog;
import com.dalbebex.log.VvmLogger;
import com.dalbebex.util.ApiClient;

import java.util.TreeMap;

public abstract class BaseListFragment extends VvmListFragment {

	public static final String LOGTAG = "BaseListFragment";

	/** default number of results per page */
	public static final int DEFAULT_COUNT = 10;

	/** default first page */
	public static final int DEFAULT_PAGE = 1;

	/** color for the list footer button */
	private static final int FOOTER_TEXT_COLOR = 0xFF333333;

	protected enum SortFilters {
		Best, Rating, Dist, Date, Relevance
	}

	/*
	 * Member vars
	 */
	protected Bitmap mDefaultThumbBitmap;

	protected Drawable mDefaultThumbDrawable;

	protected int mIntCityId;

	protected int mTotalCount;

	protected String mLatitude;

	protected String mLongitude;

	protected int mCount;

	protected String mSort;

	protected int mPage;

	protected String mKeywords = "";

	/**
	 * First visible index at the last scroll-triggered load; the next load needs the list to
	 * scroll half a screen past it. resetList sets it back to 0.
	 */
	protected int mPreviousFirstVisibleItem;

	protected boolean mIdle = true;

	/**
	 * Set true by the scroll listener before it requests a page and set false by the handler after
	 * each message, so onScroll skips further loads in between.
	 */
	protected boolean mIsLoading = false;

	protected ApiClient mApiClient;

	protected MsaApiClient mMsaApiClient;

	protected SolrApiClient mSolrApiClient;

	/**
	 * Static, so one value is shared by every instance; each onCreate overwrites it with the
	 * looked-up resource id.
	 */
	protected static int mDefaultThumb;

	protected SparseArray<String> mParams = new SparseArray<String>();

	/**
	 * Highest index of mParams that getFilters reads; the loop includes this index.
	 */
	protected abstract int getParamsCount();

	protected String[] mPaperUrls;

	protected TreeMap<String, OasUrl> mOasUrl;

	protected NetworkErrorDialog mNetworkErrorDialog;

	protected GoogleAnalyticsTracker mTracker;

	public abstract String getBaseGAScreenName();

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		CoreApplication.getVvmLogger().d(VvmLogger.VvmLogType.APPLICATION, LOGTAG,
				"onAttach()");
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CoreApplication.getVvmLogger().d(VvmLogger.VvmLogType.APPLICATION, LOGTAG,
				"onCreate()");

		mCount = DEFAULT_COUNT;

		// Reads the page under the "page" key that onSaveInstanceState writes, so a recreated
		// fragment keeps its paging position.
		if (savedInstanceState != null) {
			mPage = savedInstanceState.getInt("page");
		} else {
			mPage = DEFAULT_PAGE;
		}

		initApiClient();

		// The drawable is resolved by name in the host activity's package rather than through this
		// library's R class.
		mDefaultThumb = getResources().getIdentifier("drawable/thumb", null,
				getActivity().getPackageName());

		mDefaultThumbBitmap = BitmapFactory.decodeResource(getResources(),
				mDefaultThumb);
		mDefaultThumbDrawable = new BitmapDrawable(getResources(),
				mDefaultThumbBitmap);

		// The footer's text, clickability and visibility are changed later by
		// listFooterClickAction and setListFooterView.
		footerButton = new Button(getActivity());
		footerButton.setBackgroundResource(R.drawable.list_selector);
		footerButton.setText("More >");
		footerButton.setTextColor(FOOTER_TEXT_COLOR);

		mNetworkErrorDialog = new NetworkErrorDialog();

		mPaperUrls = getActivity().getResources().getStringArray(
				R.array.paper_urls);

		mIntCityId = getActivity().getResources().getInteger(
				R.integer.int_city_id);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		CoreApplication.getVvmLogger().d(VvmLogger.VvmLogType.APPLICATION, LOGTAG,
				"onCreateView()");
		CoreApplication.getVvmLogger().v(VvmLogger.VvmLogType.APPLICATION, LOGTAG,
				"inflator:" + inflater.getContext().toString());
		inflater.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		return inflater.inflate(R.layout.fragment_baselist_listview,
				null);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		CoreApplication.getVvmLogger().d(VvmLogger.VvmLogType.APPLICATION, LOGTAG,
				"onActivityCreated()");

		final Application application = (Application) getActivity()
				.getApplication();
		setLocation(application);

		getListView().setCacheColorHint(Color.WHITE);
	}

	@Override
	public void onStart() {
		super.onStart();
		CoreApplication.getVvmLogger().d(VvmLogger.VvmLogType.APPLICATION, LOGTAG,
				"onStart()");

		// The scroll listener is attached on every start, so infinite scrolling only works once
		// the list view exists.
		getListView().setOnScrollListener(mScrollListener);
	}

	@Override
	public void onResume() {
		super.onResume();
		CoreApplication.getVvmLogger().d(VvmLogger.VvmLogType.APPLICATION, LOGTAG,
				"onResume()");

		// Fetches the clients from the Application again on each resume, replacing the references
		// taken in onCreate.
		initApiClient();
	}

	@Override
	public void onPause() {
		super.onPause();
		CoreApplication.getVvmLogger().d(VvmLogger.VvmLogType.APPLICATION, LOGTAG,
				"onPause()");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		CoreApplication.getVvmLogger().d(VvmLogger.VvmLogType.APPLICATION, LOGTAG,
				"onDestroyView()");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		CoreApplication.getVvmLogger().d(VvmLogger.VvmLogType.APPLICATION, LOGTAG,
				"onDestroy()");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		CoreApplication.getVvmLogger().d(VvmLogger.VvmLogType.APPLICATION, LOGTAG,
				"onDetach()");
	}

	@Override
	public void onSaveInstanceState(final Bundle outBundle) {

		// Restored in onCreate, where a missing bundle falls back to DEFAULT_PAGE.
		outBundle.putInt("page", mPage);

		super.onSaveInstanceState(outBundle);
	}

	@Override
	protected void createHandler() {
		listHandler = new Application.StaticHandler() {

			@Override
			public void handleMessage(final Message msg) {

				// Order matters: the list is updated first, then the footer is shown or hidden
				// from mTotalCount, then the progress bar is swapped for the empty text.
				// mIsLoading is cleared last, which re-enables scroll loading.
				updateListFromMessage(msg);

				setListFooterView();

				showNoResultsFound();
				mIsLoading = false;
			}
		};
	}

	protected void setListFooterView() {
		CoreApplication.getVvmLogger().d(VvmLogger.VvmLogType.APPLICATION, LOGTAG,
				"mTotalCount: " + mTotalCount);
		CoreApplication.getVvmLogger().d(VvmLogger.VvmLogType.APPLICATION, LOGTAG,
				"mCount * mPage: " + (mCount * mPage));

		if (footerButton != null) {
			footerButton.setText("More >");
			footerButton.setClickable(true);
		}

		// The footer hides once the pages loaded cover the total. With mTotalCount 25 and mCount
		// 10, page 2 gives 25 > 20, so it stays visible; page 3 gives 25 <= 30, so it hides.
		if (footerButton != null && mTotalCount <= (mCount * mPage)) {
			// All results have been loaded, so hide the footer
			footerButton.setVisibility(View.GONE);
		} else {
			footerButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Initializes the API clients.
	 */
	@Override
	protected void initApiClient() {
		final Application app = (Application) getActivity().getApplication();
		mApiClient = app.getApiClient();

		mMsaApiClient = app.getMsaApiClient();
		mSolrApiClient = app.getSolrApiClient();
	}

	@Override
	public abstract void addToList();

	@Override
	protected void listFooterClickAction(final View v) {
		// The button stays disabled and shows "Loading..." until the handler calls
		// setListFooterView. mPage is incremented before addToList so the subclass requests the
		// next page. The view argument is not read, which lets the scroll listener pass null.
		footerButton.setText("Loading...");
		footerButton.setClickable(false);
		mPage++;
		addToList();
	}

	protected AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScroll(final AbsListView view,
				final int firstVisibleItem, final int visibleItemCount,
				final int totalItemCount) {

			// skip while a request is still loading
			if (mIsLoading) {
				return;
			}

			// check if firstVisibleItem is above 0
			if (firstVisibleItem > 0) {
				if (visibleItemCount > 0 && totalItemCount > 0) {
					// load more once within two screens of the end and
					// scrolled half a screen past the last trigger
					if (visibleItemCount * 2 + firstVisibleItem >= totalItemCount) {
						if (firstVisibleItem >= mPreviousFirstVisibleItem
								+ visibleItemCount / 2) {
							mIsLoading = true;
							listFooterClickAction(null);
							// Records where this load fired; the half-screen check above compares
							// against it.
							mPreviousFirstVisibleItem = firstVisibleItem;
						}
					}
				}
			}
		}

		@Override
		public void onScrollStateChanged(final AbsListView view,
				final int scrollState) {
			// Tracks whether the list is at rest; no method here reads mIdle.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				mIdle = true;
			} else {
				mIdle = false;
			}
		}
	};

	public void setLocation(final Application application) {
		// get location
		final Location loc = application.getLocation();

		// A null location leaves the previous coordinates unchanged, which may still be null
		// before any fix.
		if (loc != null) {
			mLatitude = String.valueOf(loc.getLatitude());
			mLongitude = String.valueOf(loc.getLongitude());
		}
	}

	public void setCount(final int count) {
		mCount = count;
	}

	public void setLatitude(final String lat) {
		mLatitude = lat;
	}

	public void setLongitude(final String lon) {
		mLongitude = lon;
	}

	public void setKeywords(final String keywords) {
		mKeywords = keywords;
	}

	public void setPage(final int page) {
		mPage = page;
	}

	public void setSort(final String sort) {
		mSort = sort;
	}

	public void incrementPage() {
		mPage++;
	}

	public String getKeywords() {
		return mKeywords;
	}

	/**
	 * Only the adapter, paging and keywords are reset; mSort, mParams and mTotalCount keep their
	 * values. The null adapter makes the next updateListFromMessage run the layout animation.
	 */
	public void resetList() {
		setListAdapter(null);
		mPreviousFirstVisibleItem = 0;
		setPage(DEFAULT_PAGE);
		setCount(DEFAULT_COUNT);
		setKeywords("");
		showProgressIndicator();
	}

	/**
	 * Convenience method to hide the "no results found" text and display the
	 * progress indicator. Does nothing if the view has not been created yet.
	 */
	public void showProgressIndicator() {
		final View root = getView();
		if (root != null) {
			final View progressBar = root.findViewById(R.id.progress_bar);
			final View emptyText = root.findViewById(R.id.empty_text);
			if (progressBar != null && emptyText != null) {
				progressBar.setVisibility(View.VISIBLE);
				emptyText.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Convenience method to hide the progress indicator and show the "no
	 * results" text; this should be called only <em>after</em> the search
	 * results data has been returned. Does nothing if the view has not been
	 * created yet.
	 */
	public void showNoResultsFound() {
		final View root = getView();
		if (root != null) {
			final View progressBar = root.findViewById(R.id.progress_bar);
			final View emptyText = root.findViewById(R.id.empty_text);
			if (progressBar != null && emptyText != null) {
				progressBar.setVisibility(View.GONE);
				emptyText.setVisibility(View.VISIBLE);
			}
		}
	}

	protected void updateListFromMessage(final Message msg) {
		try {
			// The animation runs only when the list is filled for the first time. getListView
			// throws IllegalStateException if the content view is not yet created, and that case
			// is ignored.
			if (getListAdapter() == null) {
				getListView().startLayoutAnimation();
			}
		} catch (final IllegalStateException e) {
			// the list view may not have been created yet
		}
	}

	public String getFilters() {
		String filters = "";
		boolean isFirstParam = true;

		// Empty and null params are skipped. For example, {0:"a", 1:"", 2:"b"} with sort "dist"
		// and keywords "pizza" gives "a+b+sort:dist+keywords:pizza". With no params, sort alone
		// gives "+sort:dist".
		for (int i = 0; i <= getParamsCount(); i++) {
			if (mParams.get(i) != null && !"".equals(mParams.get(i))) {
				if (!isFirstParam) {
					filters += "+";
				} else {
					isFirstParam = false;
				}
				filters += mParams.get(i);
			}
		}

		if (mSort != null && !"".equals(mSort)) {
			filters += "+sort:" + mSort;
		}

		if (mKeywords != null && !"".equals(mKeywords)) {
			filters += "+keywords:" + mKeywords;
		}
		return filters;
	}

	public String getOasFromPosition(final String position) {
		// Returns null when the map has no entry for the position.
		if (mOasUrl.containsKey(position)) {
			return mOasUrl.get(position).getOasUrl();
		}
		return null;
	}

	public TreeMap<String, OasUrl> getOasUrlMap() {
		return mOasUrl;
	}

	/**
	 * Shows mNetworkErrorDialog, whose retry reloads the list. It is added with
	 * commitAllowingStateLoss, since show() may not commit inside onLoadFinished.
	 */
	protected void showNetworkErrorDialog() {
		// Checking isAdded keeps the single dialog instance from being added a second time while
		// it is already showing.
		if (!mNetworkErrorDialog.isAdded()) {
			getFragmentManager().beginTransaction().add(mNetworkErrorDialog, NetworkErrorDialog.FRAGMENT_TAG)
					.commitAllowingStateLoss();
		}
	}
}
