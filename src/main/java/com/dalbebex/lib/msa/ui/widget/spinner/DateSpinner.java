/*
 * A spinner offering a fixed list of day labels built locally, with no request. The list is a
 * "Date" placeholder, then today, then the 14 following days, each formatted as text in
 * spinner_item_date rows.
 */
package com.dalbebex.lib.msa.ui.widget.spinner;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.dalbebex.lib.msa.R;

import java.util.Calendar;
import java.util.Date;

@SuppressWarnings("UnusedDeclaration")
public class DateSpinner extends Spinner {

	// *********************************************************************
	// ** VIEW METHODS
	// *********************************************************************

    public DateSpinner(Context context) {
        super(context);
        init();
    }

    /**
     * The mode variants pass the popup display mode (dialog or dropdown) through to Spinner. Every
     * variant still ends in init.
     */
    public DateSpinner(Context context, int mode) {
        super(context, mode);
        init();
    }

    public DateSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DateSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    } 

    public DateSpinner(Context context, AttributeSet attrs, int defStyle, int mode) {
        super(context, attrs, defStyle, mode);
        init();
    } 

    // *********************************************************************
    // ** INTERNAL METHODS 
    // *********************************************************************
    
    private void init() {
    	Calendar calendar = Calendar.getInstance();
    	ArrayAdapter<CharSequence> dates = new ArrayAdapter<>(getContext(), R.layout.spinner_item_date);
    	dates.setDropDownViewResource(R.layout.spinner_dropdown_item_date);
    	// The placeholder is row 0, so today is row 1 and the day 14 days ahead is row 15, giving
    	// 16 rows in total.
    	dates.add("Date");
    	Date date = calendar.getTime();
        dates.add(DateFormat.format("EEE, MMM dd yyyy", date).toString());
    	for (int i = 0; i < 14; i++) {
        	// Calendar.add carries over month and year ends, so a run that crosses into a new year
        	// still yields consecutive days.
        	calendar.add(Calendar.DAY_OF_YEAR, 1);
        	date = calendar.getTime();
            dates.add(DateFormat.format("EEE, MMM dd yyyy", date).toString());
    	}
    	setAdapter(dates);	
    }

}
