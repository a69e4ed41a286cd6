/*
 * Builds the QA info screen from three tabs: device details, the application log and the API
 * client log. Each tab is a TabInfo that names its fragment class and is registered through the
 * parent's addTab.
 */
package com.dalbebex.core;

import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.dalbebex.util.TabInfo;

public class QaInfoActivity extends VvmTabsFragmentActivity {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
	}

	@Override
	protected void addTabs(Bundle icicle) {
		String tabName = "DeviceInfo";
		TabInfo tabInfo = new TabInfo(tabName, QaInfoDeviceFragment.class,
				icicle);
		addTab(tabName, "Device Info", tabInfo, icicle);

		tabName = "LogInfo";
		tabInfo = new TabInfo(tabName, QaInfoLogFragment.class, icicle);
		addTab(tabName, "Log", tabInfo, icicle);

		tabName = "ApiClientLog";
		tabInfo = new TabInfo(tabName, QaInfoApiClientFragment.class, icicle);
		addTab(tabName, "Api Client Log", tabInfo, icicle);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false shows no options menu on this screen.
		return false;
	}
}
