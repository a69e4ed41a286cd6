/*
 * Shows one event passed in the launching intent, together with an ad site page taken from the
 * intent's OasUrl. onCreate reads the "type", "event" and "oasUrl" extras and then hands them to
 * the EventDetailsFragment declared in the layout. That same step also fills the inherited share
 * subject and body from the event. onResume and the share menu item record tracking hits whose
 * names depend on the type that onCreate normalizes into mType.
 */
package com.dalbebex.lib.msa.ui;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dalbebex.core.CoreApplication;
import com.dalbebex.lib.msa.Application;
import com.dalbebex.lib.msa.R;
import com.dalbebex.lib.msa.model.Event;
import com.dalbebex.lib.msa.model.OasUrl;
import com.dalbebex.lib.msa.ui.fragment.EventDetailsFragment;
import com.dalbebex.log.VvmLogger;

public class EventDetailsActivity extends BaseDetailsActivity {
    public static final String LOGTAG = "EventDetailsActivity";

    private Event mEvent;
    private OasUrl mOasUrl;
    /**
     * After onCreate this holds TYPE_CALENDAR or TYPE_CONCERTS, or stays null when the "type"
     * extra matches neither.
     */
    private String mType;
    public static final String TYPE_CALENDAR = "calendar";
    public static final String TYPE_CONCERTS = "concerts";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eventdetails);


        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);

        final String type = getIntent().getStringExtra("type");

        // The intent value "concert" is mapped to TYPE_CONCERTS ("concerts"), so tracking names
        // use the plural form.
        if (type.equals(TYPE_CALENDAR)) {
            mType = TYPE_CALENDAR;
        } else if (type.equals("concert")) {
            mType = TYPE_CONCERTS;
        }

        Intent intent = getIntent();
        mEvent = intent.getParcelableExtra("event");
        mOasUrl= intent.getParcelableExtra("oasUrl");
        // Replaces the inherited OAS_SITEPAGE with the page carried by the intent; getOASSitepage
        // returns this value.
        OAS_SITEPAGE=mOasUrl.getOasUrl();
        CoreApplication.getVvmLogger().e(VvmLogger.VvmLogType.APPLICATION, LOGTAG,
                "OAS_SITEPAGE: " + OAS_SITEPAGE);
        // Must come after mEvent, mOasUrl and mType are read, because it passes all three to the
        // fragment.
        updateDetailsFragment();
        getSupportActionBar().show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen name is built from the type, e.g. "calendar" gives "calendar-detail".
        Application.gaTrackerHelper.recordScreenHit(this, mType + "-detail");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("viewed", true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.options_settings, menu);
        return true;
    }

    @Override
    protected void updateDetailsFragment() {

        // The fragment is looked up by its layout id. When it is absent, the share subject and
        // body are left unchanged and nothing is displayed.
        final EventDetailsFragment eventDetails = (EventDetailsFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_eventdetails);
        if (eventDetails != null) {
            mSubject = mEvent.getName();
            mBody = mEvent.getUrl();
            eventDetails.update(mEvent, mType,mOasUrl);

        }

    }


    @Override
    protected String getOASSitepage() {
        return OAS_SITEPAGE;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the share item is tracked, under a category chosen by mType. The item itself is
        // still handled by the superclass call below.
        if (menuItem.getItemId() == R.id.options_details_share) {
            if (mType.equals(TYPE_CALENDAR)) {
                Application.gaTrackerHelper.recordEventHit(this,
                        "event-detail-share", "initiated", mEvent.getUrl(), 0);
            } else if (mType.equals(TYPE_CONCERTS)) {
                Application.gaTrackerHelper.recordEventHit(this,
                        "concert-detail-share", "initiated", mEvent.getUrl(), 0);
            }
        }

        return super.onOptionsItemSelected(menuItem);
    }

}
