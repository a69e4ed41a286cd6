/*
 * Shows a slideshow in a SlideshowDetailsFragment from the "slideshow" and "oasUrlMap" extras. The
 * map, with its "Top" entry removed, goes to the fragment. The share body is an absolute URL built
 * from the application's base domain and the slideshow's relative path.
 */
package com.dalbebex.lib.msa.ui;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.dalbebex.lib.msa.Application;
import com.dalbebex.lib.msa.R;
import com.dalbebex.lib.msa.model.OasUrl;
import com.dalbebex.lib.msa.model.Slideshow;
import com.dalbebex.lib.msa.ui.fragment.SlideshowDetailsFragment;

import java.util.Map;

public class SlideshowDetailsActivity extends BaseDetailsActivity {

  public static final String LOGTAG = SlideshowDetailsActivity.class.getSimpleName();

  protected Map<String, OasUrl> mOasUrlMap;

  public Slideshow mSlideshow;

  @Override
  public void onCreate(final Bundle inputState) {
    super.onCreate(inputState);
    setContentView(R.layout.activity_slideshowdetails);

    this.updateDetailsFragment();
  }

  @Override
  protected void updateDetailsFragment() {
    mOasUrlMap = (Map<String, OasUrl>) this.getIntent().getSerializableExtra("oasUrlMap");
    // Removes the "Top" entry before the fragment sees the map; for example, keys "Top" and
    // "Bottom" leave only "Bottom", and a missing "Top" changes nothing.
    mOasUrlMap.remove("Top");

    final SlideshowDetailsFragment slideshowDetails =
        (SlideshowDetailsFragment) this.getSupportFragmentManager().findFragmentById(R.id.fragment_slideshowdetails);

    mSlideshow = this.getIntent().getParcelableExtra("slideshow");

    if (slideshowDetails != null) {
      this.mSubject = mSlideshow.getName();
      this.mBody = "http://www." + ((Application) this.getApplication()).getBaseDomain() + mSlideshow.getUrl();
      slideshowDetails.update(mSlideshow, mOasUrlMap);
    }
  }

  @Override
  protected String getOASSitepage() {
    // Unlike the other detail screens, no sitepage is derived here.
    return null;
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    if (item.getItemId() == R.id.options_details_share) {
        // The event label is the slideshow's relative URL, not the full URL placed in mBody.
        Application.gaTrackerHelper.recordEventHit(this, "slideshow-detail-share", "initiated", mSlideshow.getUrl(), 0);
    }

    return super.onOptionsItemSelected(item);
  }

}
