/*
 * Wraps serializable data with an optional expiry a whole number of days from creation; zero or
 * negative days means it never expires.
 */
package com.dalbebex.util;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

class CacheObject implements Serializable {
	private static final long serialVersionUID = -7599736119778329254L;
	private Serializable mData;
	private Date mExpirationDate;
	
	public CacheObject(Serializable data) {
		this(data, 0);
	}
	
	public CacheObject(Serializable data, int daysToExpire) {
		mData = data;
		if (daysToExpire > 0) {
			Calendar c = Calendar.getInstance();
			// Expires at the same clock time, so 2 days from Monday 10:00 gives Wednesday 10:00.
			c.add(Calendar.DAY_OF_YEAR, daysToExpire);
			mExpirationDate = c.getTime();
		} else {
			mExpirationDate = null;
		}
	}
	
	public Object getData() {
		return mData;
	}
	
	public boolean isValid() {
		Calendar c = Calendar.getInstance();
		return (mExpirationDate == null || mExpirationDate.after(c.getTime()));
	}
}
