/*
 * Base class for paged list screens. In onActivityCreated a subclass first builds its handler,
 * then its API client. The fragment instance is retained across configuration changes. If
 * footerButton has been set, it is added as the list footer, and its clicks reach
 * listFooterClickAction through listFooterListener. page and perPage give subclasses a starting
 * page of 1 and a page size of 25.
 */
package com.dalbebex.core;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockListFragment;
import com.dalbebex.util.ApiClient;

public abstract class VvmListFragment extends SherlockListFragment {

	public static final String LOGTAG = "VvmListFragment";

	protected ApiClient apiClient;

	protected LayoutInflater mInflater;
	protected View listHeader;
	protected Button footerButton;

	protected Handler listHandler;

	/**
	 * Starts at 1, so the first page number is 1, not 0.
	 */
	protected int page = 1;
	protected int perPage = 25;

	protected abstract void listFooterClickAction(View v);

	protected abstract void addToList();

	protected abstract void initApiClient();

	protected abstract void createHandler();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		createHandler();
		initApiClient();

		// Keep this fragment instance across configuration changes
		setRetainInstance(true);

		mInflater = LayoutInflater.from(this.getActivity());
		
		// footerButton must already be assigned by the subclass, or no footer is added.
		if (footerButton != null) {
			footerButton.setOnClickListener(listFooterListener);
			getListView().addFooterView(footerButton);
		}
	}

	/**
	 * Created as a field initializer, so it already exists when onActivityCreated attaches it.
	 */
	protected android.view.View.OnClickListener listFooterListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			listFooterClickAction(v);
		}
	};
}
