package com.dalbebex.util;

import android.os.Bundle;

/**
 * One tab of a VvmTabsFragmentActivity: its tag, the fragment class it shows and that fragment's
 * arguments.
 */
public class TabInfo {
	private final String tag;
	private final Class<?> clss;
	private final Bundle args;

	public TabInfo(String tag, Class<?> clss, Bundle args) {
		this.tag = tag;
		this.clss = clss;
		this.args = args;
	}

	public String getTag() {
		return tag;
	}

	public Class<?> getFragmentClass() {
		return clss;
	}

	public Bundle getArgs() {
		return args;
	}
}
