/*
 * Base activity that shows the main layout. From the options menu it handles only the qainfo item,
 * which opens QaInfoActivity; every other item goes to the superclass. Subclasses therefore get
 * the QA screen entry without handling it themselves.
 */
package com.dalbebex.core;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

public class VvmFragmentActivity extends SherlockFragmentActivity {

	public static final String LOGTAG = "CoreFragmentActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		int action = item.getItemId();
		if (action == R.id.qainfo) {
			Intent qainfoIntent = new Intent();
			qainfoIntent.setClass(getApplicationContext(),
					QaInfoActivity.class);
			startActivity(qainfoIntent);
			result = true;
		} else {
			// Returns whatever the superclass reports about handling items other than qainfo.
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
}
