/*
 * Shows a launch layout, asks the Application to update the location, and when the handler given
 * to that call gets a message, opens NewsListActivity and finishes this screen so Back does not
 * return here.
 */
package com.dalbebex.lib.msa.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dalbebex.lib.msa.Application;
import com.dalbebex.lib.msa.R;

public class LauncherActivity extends Activity {
	public static final String LOGTAG = LauncherActivity.class.getSimpleName();
	/**
	 * Activity opened once the location update reports back.
	 */
	private static final Class<NewsListActivity> LAUNCH_ME = NewsListActivity.class;

	/**
	 * Shared static handler onto which listLauncher is posted.
	 */
	private static final Handler handler = new Application.StaticHandler();
	
	// Create runnable for posting
	private final Runnable listLauncher = new Runnable() {
	    public void run() {
			Intent i = new Intent();
			i.setClass(LauncherActivity.this, LAUNCH_ME);
			startActivity(i);
			finish();
	    }
	};	
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayout());		
				
		Application app = (Application) getApplication();
		
		app.updateLocation(new Application.StaticHandler(){
			@Override
			public void handleMessage(Message msg) {  
				// Any message, whatever its what or payload, starts the list screen.
				handler.post(listLauncher);
			  }		  
		  });						
	}	
	/**
	 * Subclasses can override this to supply a different launch layout.
	 */
	protected int getLayout() {
		return R.layout.activity_launcher;
	}
}
