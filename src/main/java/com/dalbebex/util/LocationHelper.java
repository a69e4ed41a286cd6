/*
 * Finds the device's location once per request and sends it to every waiting Handler as a message
 * with what set to 1 and the Location, or null, as its object. getLocation registers the caller
 * and, unless a request is already running, picks a provider and either answers at once from the
 * saved fix or asks the LocationManager for updates. The first update from locationListener, or
 * the 5-second locationTimeout if no update arrives first, answers every waiting handler, clears
 * the list and ends the request. All three share lastLocation, gettingLocation, timeout and
 * mHandlers.
 */
package com.dalbebex.util;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dalbebex.core.CoreApplication;
import com.dalbebex.log.VvmLogger.VvmLogType;

import java.util.ArrayList;

public class LocationHelper {
	public static final String LOGTAG = "LocationHelper";
	public static final long TWO_MINUTES = 1000 * 60 * 2;
	public static final float ONE_MILE_IN_METERS = 1609.34f;
	private LocationManager locationManager;
	private boolean timeout = false;
	/**
	 * While true, later callers only join mHandlers and receive the answer of the running request.
	 */
	private boolean gettingLocation = false;
	private Location lastLocation;
	private ArrayList<Handler> mHandlers;
	/**
	 * Built without a Looper, so the timeout runs on the thread that constructed this helper.
	 */
	private Handler timeoutHandler = new Handler();
	
	public LocationHelper(LocationManager locationManager) {
		this.locationManager = locationManager;		
		mHandlers = new ArrayList<Handler>();
	}

	public void getLocation() {
		getLocation(null);
	}
	
	/**
	 * A handler already in the list is not added twice. With no provider enabled, every waiting
	 * handler receives null at once.
	 */
	public void getLocation(Handler handler) {
		if(handler != null && !mHandlers.contains(handler)) {
			mHandlers.add(handler);
		}
		
		//If we've already called this method within this class instance and haven't gotten the location back yet - queue this handler up
		if(!gettingLocation) {
			gettingLocation = true;
			long currentTime = System.currentTimeMillis();
			String provider = getLocationProvider();
			if(provider != null) {
				CoreApplication.getVvmLogger().v(VvmLogType.APPLICATION, LOGTAG, "Location Provider: " + provider);
			} else {
				CoreApplication.getVvmLogger().v(VvmLogType.APPLICATION, LOGTAG, "Location services are not enabled");
				Message msgTemp;
				for (Handler h : mHandlers) {
					msgTemp=h.obtainMessage(1, null);
					h.sendMessage(msgTemp);
				}
				mHandlers.clear();
				gettingLocation = false;
				return;
			}
			
			// The saved fix is reused only if it came from the same provider and is at most 120000
			// ms old. For example, a fix 90 seconds old is sent at once, while one 3 minutes old
			// starts a new request.
			if (lastLocation == null || !lastLocation.getProvider().equals(provider) || currentTime - lastLocation.getTime() > TWO_MINUTES) {
				timeout = true;
				
				//Stop checking for location after 5 seconds
				timeoutHandler.postDelayed(locationTimeout, 5000);
				// A minimum time and distance of 0 ask for every update. The listener unregisters
				// after the first one.
				locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
			} else {
				CoreApplication.getVvmLogger().v(VvmLogType.APPLICATION, LOGTAG, "Using saved location");

				Message msgTemp;
				for (Handler h : mHandlers) {
					msgTemp=h.obtainMessage(1, lastLocation);
					h.sendMessage(msgTemp);
				}
				mHandlers.clear();
				gettingLocation = false;
			}
		}	
	}
	
	public Location getLastKnownLocation() {
		return lastLocation;
	}
	
	/**
	 * GPS wins when both providers are enabled. The result is null when neither is.
	 */
	public String getLocationProvider() {
		String locationProvider = null;
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			locationProvider = LocationManager.GPS_PROVIDER;
		} else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			locationProvider = LocationManager.NETWORK_PROVIDER;
		}

		return locationProvider;
	}

    private Runnable locationTimeout = new Runnable() {
		@Override
		public void run() {
			locationManager.removeUpdates(locationListener);
			Message msgTemp;
			// Stays false once a fix has arrived, so a late run does not send a second answer.
			if(timeout) {
				String provider = getLocationProvider();
				// May be null when the provider has no fix or no provider is still enabled, and
				// handlers then receive null.
				lastLocation = provider == null ? null : locationManager.getLastKnownLocation(provider);
				for (Handler h : mHandlers) {
					msgTemp=h.obtainMessage(1, lastLocation);
					h.sendMessage(msgTemp);
				}
				mHandlers.clear();				
				gettingLocation = false;
				CoreApplication.getVvmLogger().v(VvmLogType.APPLICATION, LOGTAG, "Location request timed out. Trying to use last known location");
				
			}
		}
    };

	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			timeout = false;
			
			//Only update the location if its been at least a mile away from its last location
			if(lastLocation == null || location.distanceTo(lastLocation) >= ONE_MILE_IN_METERS) {
				lastLocation = location;
			}
			
			Message msgTemp;
			for (Handler h : mHandlers) {
				msgTemp=h.obtainMessage(1, lastLocation);
				h.sendMessage(msgTemp);
			}
			mHandlers.clear();	
			gettingLocation = false;
			locationManager.removeUpdates(locationListener);
			// This request is answered, so its timer must not cut short a later one.
			timeoutHandler.removeCallbacks(locationTimeout);
			
			CoreApplication.getVvmLogger().v(VvmLogType.APPLICATION, LOGTAG, "Getting fresh location");
		}

		@Override
		public void onProviderDisabled(String provider) {}
		
		@Override
		public void onProviderEnabled(String provider) {}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};

}
