/*
 * Base for single-item screens: subclasses fill mSubject and mBody, the share item passes them to
 * ActionHelper.share, and every other item falls through to BaseActivity.
 */
package com.dalbebex.lib.msa.ui;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dalbebex.lib.msa.R;
import com.dalbebex.lib.msa.util.ActionHelper;

/**
 * A screen showing one item, whose share item sends the item's subject and body.
 */
public abstract class BaseDetailsActivity extends BaseActivity {

    protected String OAS_SITEPAGE;
    protected String mSubject;
    protected String mBody;

    protected abstract void updateDetailsFragment();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.options_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.options_details_share) {
            new ActionHelper(this).share(mSubject, mBody);
            // Returning true marks the share as handled, so the superclass does not see it.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
