/*
 * Opens system choosers from the held Activity, one for map directions to an address and one for
 * sending plain text. Both methods only log a debug line when either argument is null. Both show a
 * short toast when no app can take the intent.
 */
package com.dalbebex.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.widget.Toast;

import com.dalbebex.core.CoreApplication;
import com.dalbebex.log.VvmLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ActionHelper {
	private static final String LOGTAG = "ActionHelper";
	private final Activity mActivity;
	
	public ActionHelper(Activity activity) {
		mActivity = activity;
	}
	
	/**
	 * Encodes the address as UTF-8 form data, so "1 Main St" becomes "1+Main+St", and sets it as
	 * the daddr query of the directions URI; the name only titles the chooser.
	 */
	public void map(String name, String address) {
		if (name != null && address != null) {
			try {
				// Directions URI with the encoded address as destination
				String googleMapsUri = "http://maps.google.com/maps?daddr="+URLEncoder.encode(address, "UTF-8");
				
				Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(googleMapsUri));
	            try {
	            	// The chooser title passes through Html.fromHtml, so markup in the name is
	            	// rendered rather than shown as literal text.
	            	mActivity.startActivity(Intent.createChooser(mapIntent, Html.fromHtml("Map to: "+name)));
	            }
	            catch (android.content.ActivityNotFoundException ex) 
	            {
	            	CharSequence noMapping = "No apps available for mapping...";
	            	Toast.makeText(mActivity, noMapping, Toast.LENGTH_SHORT).show();
	            }
			} catch (UnsupportedEncodingException e) {
				// Only the stack trace is printed here, so the user sees nothing.
				e.printStackTrace();
			}
		} else {
			CoreApplication.getVvmLogger().d(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "name: "+name+" address: "+address);
		}
	}
	
	/**
	 * Sends the subject and body as EXTRA_SUBJECT and EXTRA_TEXT of a text/plain ACTION_SEND
	 * intent; the subject also titles the chooser.
	 */
	public void share(String subject, String body) {
		if (subject != null && body != null) {
			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
			 
	        try {
	        	mActivity.startActivity(Intent.createChooser(sharingIntent, Html.fromHtml("Sharing: "+subject)));
	        } catch (ActivityNotFoundException ex) {
	            CharSequence noSharing = "No apps available for sharing...";
	        	Toast.makeText(mActivity, noSharing, Toast.LENGTH_SHORT).show();
	        }
		} else {
			CoreApplication.getVvmLogger().d(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "subject: "+subject+" body: "+body);
		}
	}
}
