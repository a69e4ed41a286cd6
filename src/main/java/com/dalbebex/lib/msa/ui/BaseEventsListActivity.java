/*
 * Implements the fragment's event selection callback for event lists; each subclass names the
 * list's type, which the details screen gets beside the event.
 */
package com.dalbebex.lib.msa.ui;

import android.content.Intent;

import com.dalbebex.core.CoreApplication;
import com.dalbebex.lib.msa.model.Event;
import com.dalbebex.lib.msa.model.OasUrl;
import com.dalbebex.lib.msa.ui.fragment.BaseEventsListFragment;
import com.dalbebex.log.VvmLogger;

/**
 * A list of events whose rows open EventDetailsActivity with the event, the list's type and the
 * row's OasUrl.
 */
public abstract class BaseEventsListActivity extends BaseListActivity implements BaseEventsListFragment.OnEventSelectedListener {

    public static final String LOGTAG = "BaseEventsListActivity";

    protected abstract String getType();

    @Override
    public void onEventSelected(Event event, OasUrl oasUrl) {
        if (event == null) {
            CoreApplication.getVvmLogger().d(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "Event is null");
        } else {
            Intent intent = new Intent();
            intent.setClass(this, EventDetailsActivity.class);
            // The details screen must read the keys event, type and oasUrl; putExtra accepts the
            // event and OasUrl only because they are Parcelable or Serializable.
            intent.putExtra("event", event);
            intent.putExtra("type", getType());
            intent.putExtra("oasUrl", oasUrl);
            startActivity(intent);
        }
    }
}
