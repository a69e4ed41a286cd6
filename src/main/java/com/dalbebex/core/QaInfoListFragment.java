/*
 * Base class for the QA log lists. A subclass assigns qaCursor in initCursor, and this class binds
 * four log columns to the row views through a SimpleCursorAdapter. onStop closes the cursor each
 * time. onStart then fetches a new one and swaps it into the adapter, so a subclass's initCursor
 * must always return a fresh, open cursor.
 */
package com.dalbebex.core;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.widget.SimpleCursorAdapter;

public abstract class QaInfoListFragment extends ListFragment {

	private SimpleCursorAdapter qa_adapter;

	protected Cursor qaCursor;
	/**
	 * Paired by index with column_layouts, so both arrays must keep the same length and order.
	 */
	private String[] columns = new String[] { "logdate", "logtag",
			"loglevel", "logmsg" };

	private int[] column_layouts = new int[] { R.id.qainfo_date,
			R.id.qainfo_logtag, R.id.qainfo_loglevel, R.id.qainfo_msg };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initCursor must run before the adapter is built, because the adapter takes qaCursor as
		// its data.
		initCursor();

		qa_adapter = new SimpleCursorAdapter(getActivity()
				.getApplicationContext(), R.layout.qainfo_list_item, qaCursor,
				columns, column_layouts);
		setListAdapter(qa_adapter);
	}

	@Override
	public void onStart() {
		super.onStart();
		// A screen that comes back without a new onActivityCreated gets a fresh cursor for the one
		// onStop closed.
		if (qaCursor.isClosed()) {
			initCursor();
			qa_adapter.changeCursor(qaCursor);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		qaCursor.close();
	}

	public abstract void initCursor();
}
