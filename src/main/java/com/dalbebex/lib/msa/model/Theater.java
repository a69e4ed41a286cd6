/*
 * Extends Location with ticket data and showtimes grouped by date. The JSON constructor turns each
 * showtimes entry into a Showtime keyed by its date and also collects the dates in a sorted set.
 * The parcel path restores both collections through Java serialization after the Location fields.
 * The formatted address is always rebuilt from the inherited address fields rather than stored.
 */
package com.dalbebex.lib.msa.model;

import android.os.Parcel;
import android.text.Html;
import android.text.Spanned;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class Theater extends Location {
	
	public static final String LOGTAG = "Theater";
	
	public static final String KEY_TICKETURL = "ticketurl";
	public static final String KEY_FANDANGOID = "fandangoid";	
	public static final String KEY_SHOWTIMES = "showtimes";
	
	private String mTicketurl;
	private String mFandangoid;
	/**
	 * A second entry with the same date replaces the first in this map, while mDates holds that
	 * date once.
	 */
	private Map<String, Showtime> mShowtimes;
	/**
	 * TreeSet keeps the dates in natural String order.
	 */
	private TreeSet<String> mDates;
	private Spanned mSpannedAddress;
	
	public Theater() {
		super();
		mTicketurl = "";
		mFandangoid = "";
		mSpannedAddress = null;
	}
	
	/**
	 * Reads the Location fields first, then the two strings, then the map and the set, mirroring
	 * writeToParcel.
	 */
	public Theater(Parcel in) {
		super(in);
		mTicketurl = in.readString();
		mFandangoid = in.readString();
		// For "1 Main St", "Springfield", "IL" and "62701" this shows "1 Main St" above
		// "Springfield, IL 62701".
		mSpannedAddress = Html.fromHtml(mAddress + "<br />" + mCity + ", "
				+ mState + " " + mZipCode);
		mShowtimes = (Map<String, Showtime>) in.readSerializable();
		mDates = (TreeSet<String>) in.readSerializable();
	}

	public Theater(JSONObject theater) throws JSONException {
		super(theater);
		mTicketurl = theater.getString(KEY_TICKETURL);
		mFandangoid = theater.getString(KEY_FANDANGOID);
		mSpannedAddress = Html.fromHtml(mAddress + "<br />" + mCity + ", "
				+ mState + " " + mZipCode);
		mShowtimes = new HashMap<String, Showtime>();
		mDates = new TreeSet<String>();
		for (int i = 0; i < theater.getJSONArray(KEY_SHOWTIMES).length(); i++) {
			JSONObject jsonShowtime = theater.getJSONArray(KEY_SHOWTIMES)
					.getJSONObject(i);
			// A showtime that fails to parse is printed and skipped, and the rest still load.
			try {
				Showtime showtime = new Showtime(jsonShowtime);
				mShowtimes.put(showtime.getDate(), showtime);
				mDates.add(showtime.getDate());
			} catch (Exception e) {

				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Fills the Theater fields on the object returned by Location.getLocationFromGyro and starts
	 * it with an empty showtime map.
	 */
	protected static Theater getTheaterFromGyro(JSONObject json) {
		Theater theater = (Theater) Location.getLocationFromGyro(json);
		try {
			theater.mTicketurl = json.getString(KEY_TICKETURL);
			theater.mFandangoid = json.getString(KEY_FANDANGOID);
			theater.mShowtimes = new HashMap<String, Showtime>();
			theater.mSpannedAddress = Html.fromHtml(theater.mAddress + "<br />"
					+ theater.mCity + ", " + theater.mState + " " + theater.mZipCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return theater;
	}

	public Map<String, Showtime> getShowtimes() {
		return mShowtimes;
	}

	public Spanned getSpannedAddress() {
		return mSpannedAddress;
	}

	/**
	 * Returns null when no showtime exists for that date.
	 */
	public Showtime getShowtimesByDate(String showdate) {
		return mShowtimes.get(showdate);
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeString(mTicketurl);
		out.writeString(mFandangoid);
		out.writeSerializable((Serializable) mShowtimes);
		out.writeSerializable(mDates);
	}
	
}
