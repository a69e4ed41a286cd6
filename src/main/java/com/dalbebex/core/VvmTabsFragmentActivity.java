/*
 * Puts the action bar into tab mode and has subclasses add tabs through addTab. Each tab's
 * listener owns one fragment, built from its TabInfo and added to the content view on first
 * selection. It is detached when another tab is selected and reattached when its tab returns, so
 * the same instance and its state are kept rather than rebuilt.
 */
package com.dalbebex.core;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.dalbebex.util.TabInfo;

/**
 * An activity whose action bar tabs each show one fragment, created when its tab is first
 * selected and detached while another tab is shown.
 */
public abstract class VvmTabsFragmentActivity extends VvmFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		addTabs(savedInstanceState);
	}

	/**
	 * Subclasses add their tabs here with addTab.
	 */
	protected abstract void addTabs(Bundle icicle);

	protected void addTab(String tag, String label, final TabInfo tabInfo, Bundle icicle) {
		ActionBar actionBar = getSupportActionBar();
		actionBar.addTab(actionBar.newTab().setTag(tag).setText(label)
				.setTabListener(new ActionBar.TabListener() {
					private Fragment mFragment;

					@Override
					public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
						// The fragment is created only once per listener, under the TabInfo tag;
						// detach drops its view but keeps it in the fragment manager, which is why
						// later selections attach instead of adding.
						if (mFragment == null) {
							mFragment = Fragment.instantiate(VvmTabsFragmentActivity.this,
									tabInfo.getFragmentClass().getName(), tabInfo.getArgs());
							ft.add(android.R.id.content, mFragment, tabInfo.getTag());
						} else {
							ft.attach(mFragment);
						}
					}

					@Override
					public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
						if (mFragment != null) {
							ft.detach(mFragment);
						}
					}

					@Override
					public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
					}
				}));
	}
}
