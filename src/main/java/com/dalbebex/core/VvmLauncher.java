/*
 * Splash activity: it shows the splash layout, writes a log entry, then hands control to the
 * subclass's launchMainActivity. It depends on CoreApplication having created the logger first.
 */
package com.dalbebex.core;

import android.app.Activity;
import android.os.Bundle;

import com.dalbebex.log.VvmLogger;

public abstract class VvmLauncher extends Activity {

	private static final String LOGTAG = "Core Launcher";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splashscreen);
		CoreApplication.getVvmLogger().v(VvmLogger.VvmLogType.APPLICATION, LOGTAG,
				"Launching Main Activity");
		launchMainActivity();
	}

	/**
	 * Called at the end of onCreate, after the splash layout is set.
	 */
	public abstract void launchMainActivity();
}
