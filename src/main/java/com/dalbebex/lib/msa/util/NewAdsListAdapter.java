/*
 * Adapter that reports zero rows, so a list bound to it draws nothing; getItem and getView return
 * null and every id is 0.
 */
package com.dalbebex.lib.msa.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class NewAdsListAdapter extends BaseAdapter {
	public final static String LOGTAG = NewAdsListAdapter.class.getSimpleName();
	
	private static final int TYPE_AD = 1;
	private static final int TYPE_AD_TOP = 2;
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_MAX_COUNT = TYPE_AD_TOP + 1;

	private final Context mContext;

	public NewAdsListAdapter(Context context) {
		mContext = context;
	}
	
	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// With getCount at 0 a list never asks for a row, so this null is not reached in normal
		// list use.
		return null;
	}

}
