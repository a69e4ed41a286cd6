/*
 * Shows one restaurant or bar/club in a LocationDetailsFragment, built from the "type", "location"
 * and "oasUrl" extras of the launching intent. onCreate stores the three extras and sets
 * OAS_SITEPAGE from the OasUrl before pushing the data to the fragment, so that step must come
 * last. The type string also chooses the analytics screen name and which share event category is
 * recorded.
 */
package com.dalbebex.lib.msa.ui;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.dalbebex.core.CoreApplication;
import com.dalbebex.lib.msa.Application;
import com.dalbebex.lib.msa.R;
import com.dalbebex.lib.msa.model.Location;
import com.dalbebex.lib.msa.model.OasUrl;
import com.dalbebex.lib.msa.ui.fragment.LocationDetailsFragment;
import com.dalbebex.log.VvmLogger;

public class LocationDetailsActivity extends BaseDetailsActivity {

  public static final String LOGTAG = LocationDetailsActivity.class.getSimpleName();

  /**
   * Compared against the "type" extra; RestaurantsListActivity returns this from getType.
   */
  public static final String TYPE_RESTAURANTS = "restaurants";

  /**
   * Only this exact value selects the bars/clubs share event; every other type is logged as
   * restaurants.
   */
  public static final String TYPE_BARSANDCLUBS = "barsclubs";
  
  private String mType;
  private Location mLocation;
  private OasUrl mOasUrl;


  @Override
  public void onCreate(final Bundle inputState) {
    super.onCreate(inputState);
    setContentView(R.layout.activity_locationdetails);

    // Don't show title in details view
    final ActionBar actionBar = this.getSupportActionBar();
    actionBar.setDisplayShowTitleEnabled(false);

    final Intent intent = this.getIntent();

    mType = intent.getStringExtra("type");

    mLocation = intent.getParcelableExtra("location");
    
    mOasUrl = intent.getParcelableExtra("oasUrl");
    // The intent must carry an "oasUrl" extra, since getOasUrl is called on it directly; the
    // result is what getOASSitepage returns.
    OAS_SITEPAGE = mOasUrl.getOasUrl();
    CoreApplication.getVvmLogger().e(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "OAS_SITEPAGE: " + OAS_SITEPAGE);

    // Runs after the fields are read because it uses mLocation, mType and mOasUrl.
    this.updateDetailsFragment();

    actionBar.show();
  }


  @Override
  protected void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean("viewed", true);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Screen name is the type plus "-detail", for example "barsclubs" gives "barsclubs-detail".
    Application.gaTrackerHelper.recordScreenHit(this, mType + "-detail");
  }

 @Override
 public boolean onCreateOptionsMenu(final com.actionbarsherlock.view.Menu menu) {
   // inflate a menu with all the items
   final com.actionbarsherlock.view.MenuInflater mi = this.getSupportMenuInflater();
   mi.inflate(R.menu.options_settings, menu);
   return true;
 }

  @Override
  protected void updateDetailsFragment() {
    final LocationDetailsFragment locationDetails = (LocationDetailsFragment) this.getSupportFragmentManager().findFragmentById(R.id.fragment_locationdetails);

    // If the layout has no such fragment, mSubject and mBody are left as they were.
    if (locationDetails != null) {
      mSubject = mLocation.getName();
      mBody = mLocation.getUrl();
      locationDetails.update(mLocation, mType, mOasUrl);
    }
  }
  
 @Override
  protected String getOASSitepage() {
	  return OAS_SITEPAGE;
  }
 
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.options_details_share) {
        // A non-null type is required here because equals is called on it.
        if(mType.equals(TYPE_BARSANDCLUBS)) {
          Application.gaTrackerHelper.recordEventHit(this, TYPE_BARSANDCLUBS+"-detail-share", "initiated", mLocation.getUrl(), 0);
        } else {
          Application.gaTrackerHelper.recordEventHit(this, TYPE_RESTAURANTS+"-detail-share", "initiated", mLocation.getUrl(), 0);
        }
    }

    // The share event is only logged; the base class still handles the item.
    return super.onOptionsItemSelected(item);
  }


}
