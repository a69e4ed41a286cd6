/*
 * Holds one date's showtimes text and ticket link, and precomputes a styled copy of the text with
 * a bold label in front; the constructors are package-private, so only classes in this package,
 * such as Theater, create instances.
 */
package com.dalbebex.lib.msa.model;

import android.text.Html;
import android.text.Spanned;

import org.json.JSONObject;

public class Showtime {
	
	public static final String LOGTAG = "Showtime";
	
	public static final String KEY_DATE = "date";
	public static final String KEY_SHOWTIMES = "showtimes";
	public static final String KEY_TICKETLINK = "ticketlink";

	private final String mDate;
	private final String mShowtimes;
	private final String mTicketlink;
	private final Spanned mSpannedShowtimes;

	Showtime(JSONObject showtime) throws Exception {
		mDate = showtime.getString(KEY_DATE);
		mShowtimes = showtime.getString(KEY_SHOWTIMES);
		mTicketlink = showtime.getString(KEY_TICKETLINK);
		
		// For showtimes "1:00, 4:30" this shows a bold "Showtimes:" followed by "1:00, 4:30"; any
		// HTML in the text is parsed as well.
		mSpannedShowtimes = Html.fromHtml("<strong>Showtimes:</strong> " + mShowtimes);
	}
	
	Showtime(String date, String showtimes, String ticketlink) {
		mDate = date;
		mShowtimes = showtimes;
		mTicketlink = ticketlink;
		
		mSpannedShowtimes = Html.fromHtml("<strong>Showtimes:</strong> " + mShowtimes);
	}

	public String getDate() {
		return mDate;
	}

	public String getShowtime() {
		return mShowtimes;
	}

	public Spanned getSpannedShowtime() {
		return mSpannedShowtimes;
	}
	
	public String getTicketlink() {
		return mTicketlink;

	}
}
