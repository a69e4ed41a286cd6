/*
 * Sets up the app-wide helpers when the process starts: a file cache, an in-memory cache and a
 * logger, each exposed through static getters. onCreate runs in a fixed order. setCompileLevel
 * must run before setBaseDomain, which switches on the level. setBaseDomain sets LOGGING_ENABLED,
 * which the VvmLogger constructor then reads. The logger must exist before setLocalIpAddress and
 * setImageResolution, since both write to it. Subclasses pick the build flavour by overriding
 * setCompileLevel.
 */
package com.dalbebex.core;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.dalbebex.log.VvmLogger;
import com.dalbebex.util.CacheHelper;
import com.dalbebex.util.FileCacheHelper;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class CoreApplication extends Application {

	private static VvmLogger vvmLogger;
	private static CacheHelper vvmCacheHelper;
	private static FileCacheHelper vvmFileCacheHelper;

	private static final String LOGTAG = "CoreApplication";

	protected String ipAddress;
	protected String baseDomain;
	/**
	 * Stays null until setBaseDomain runs; only the RELEASE level turns logging off.
	 */
	public static Boolean LOGGING_ENABLED;

	protected int imageResolution;
	protected CompileLevel compileLevel;

	protected enum CompileLevel {
		DEBUG, QA, RELEASE, RC
	}

	@Override
	public void onCreate() {
		super.onCreate();
		vvmFileCacheHelper = new FileCacheHelper(this);
		vvmCacheHelper = new CacheHelper();

		setCompileLevel();
		setBaseDomain();

		vvmLogger = new VvmLogger(this, LOGGING_ENABLED);
		vvmLogger.clearLog();

		vvmLogger.v(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "Compile level set to "
				+ compileLevel);
		vvmLogger.v(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "Base domain: "
				+ baseDomain);

		setLocalIpAddress();
		setImageResolution();
	}

	public String getBaseDomain() {
		return baseDomain;
	}

	public String getLocalIpAddress() {
		return ipAddress;
	}

	public int getImageResolution() {
		return imageResolution;
	}

	public CompileLevel getCompileLevel() {
		return compileLevel;
	}

	private void setBaseDomain() {
		// Switching on a null enum throws NullPointerException, so compileLevel must already be
		// set. RC uses the release domain but keeps logging on, unlike RELEASE.
		switch (compileLevel) {

		case DEBUG:
			baseDomain = getString(R.string.base_domain_debug);
			LOGGING_ENABLED = true;
			break;

		case RC:
			baseDomain = getString(R.string.base_domain_release);
			LOGGING_ENABLED = true;
			break;

		case RELEASE:
			baseDomain = getString(R.string.base_domain_release);
			LOGGING_ENABLED = false;
			break;

		case QA:
			baseDomain = getString(R.string.base_domain_qa);
			LOGGING_ENABLED = true;
			break;
		}
	}

	private void setLocalIpAddress() {
		InetAddress inetAddress = null;
		try {
			// Keeps the last non-loopback address found on any interface
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						// If every address is a loopback address, ipAddress stays null and is
						// logged as "null".
						ipAddress = inetAddress.getHostAddress().toString();
					}
				}
			}
			vvmLogger.v(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "Local Ip Address: "
					+ ipAddress);
		} catch (SocketException ex) {
			vvmLogger.e(VvmLogger.VvmLogType.APPLICATION, LOGTAG, ex.toString());
		}
	}

	private void setImageResolution() {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager mWinMgr = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);

		mWinMgr.getDefaultDisplay().getMetrics(metrics);
		int screenLayout = this.getResources().getConfiguration().screenLayout;

		vvmLogger.v(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "Metrics: "
				+ metrics.toString());

		vvmLogger.v(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "Screen Layout: "
				+ screenLayout);

		// xdpi is truncated to an int and must equal a density constant exactly. For example, an
		// xdpi of 240.7 becomes 240 and matches DENSITY_HIGH, giving 120. An xdpi of 160.4 becomes
		// 160, matches no case and gives 119.
		switch ((int) metrics.xdpi) {
		case DisplayMetrics.DENSITY_LOW:
			imageResolution = 125;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			imageResolution = 120;
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			imageResolution = 120;
			break;
		default:
			imageResolution = 119;
			break;
		}

		vvmLogger.v(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "Image Resolution: "
				+ imageResolution);
	}

	/**
	 * Defaults to DEBUG; a subclass overrides this to choose QA, RC or RELEASE.
	 */
	protected void setCompileLevel() {
		compileLevel = CompileLevel.DEBUG;
	}

	/**
	 * Calls openAdapter on every access before returning the logger. Returns null if onCreate has
	 * not created the logger yet.
	 */
	public static VvmLogger getVvmLogger() {
		if (vvmLogger != null) {
			vvmLogger.openAdapter();
			return vvmLogger;
		} else {
			return null;
		}
	}

	public static CacheHelper getCacheHelper() {
		return vvmCacheHelper;
	}

	public static FileCacheHelper getFileCacheHelper() {
		return vvmFileCacheHelper;
	}
}
