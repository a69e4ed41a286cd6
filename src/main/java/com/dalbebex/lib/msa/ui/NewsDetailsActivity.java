/*
 * Shows one news article in a NewsDetailsFragment, taken from the "news" and "oasUrl" extras that
 * the list activities put on the intent. onCreate sets OAS_SITEPAGE from the OasUrl before
 * updating the fragment, which copies the article title and URL into mSubject and mBody. Resume
 * and share events are recorded for analytics.
 */
package com.dalbebex.lib.msa.ui;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.dalbebex.core.CoreApplication;
import com.dalbebex.lib.msa.Application;
import com.dalbebex.lib.msa.R;
import com.dalbebex.lib.msa.model.News;
import com.dalbebex.lib.msa.model.OasUrl;
import com.dalbebex.lib.msa.ui.fragment.NewsDetailsFragment;
import com.dalbebex.log.VvmLogger;

public class NewsDetailsActivity extends BaseDetailsActivity {

  public static final String LOGTAG = EventDetailsActivity.class.getSimpleName();

  private static final String GA_SCREEN_NAME = "news-detail";
  
  private News news;
  /**
   * The default is replaced in onCreate by the value from the intent's OasUrl.
   */
  private String OAS_SITEPAGE = "android-news";
  private OasUrl mOasUrl;

  @Override
  public void onCreate(final Bundle inputState) {
    super.onCreate(inputState);
    setContentView(R.layout.activity_newsdetails);

    // Don't show title in details view
    final ActionBar actionBar = this.getSupportActionBar();
    actionBar.setDisplayShowTitleEnabled(false);
    
    final Intent intent = this.getIntent();

    mOasUrl = intent.getParcelableExtra("oasUrl");
    // The intent must carry an "oasUrl" extra, since getOasUrl is called on it directly.
    OAS_SITEPAGE = mOasUrl.getOasUrl();
    CoreApplication.getVvmLogger().e(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "OAS_SITEPAGE: " + OAS_SITEPAGE);

    this.updateDetailsFragment();

    actionBar.show();
  }

  @Override
  public void onResume() {
    super.onResume();
    Application.gaTrackerHelper.recordScreenHit(this, GA_SCREEN_NAME);
  }
  
  @Override
  protected void updateDetailsFragment() {
    final NewsDetailsFragment newsDetails = (NewsDetailsFragment) this.getSupportFragmentManager().findFragmentById(R.id.fragment_newsdetails);

         // Read whether or not the fragment exists, so the share handler can use the article
         // later.
         news = this.getIntent().getParcelableExtra("news");

    if (newsDetails != null) {
      mSubject = news.getTitle();
      mBody = news.getUrl();
      newsDetails.update(news, mOasUrl);
    }
  }
  
 @Override
  protected String getOASSitepage() {
	  return OAS_SITEPAGE;
  }
 
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    if (item.getItemId() == R.id.options_details_share) {
      // Prefixing "" turns the object id into the string label the event needs.
      Application.gaTrackerHelper.recordEventHit(this, "article-detail-share", "initiated", "" + news.getObjid(), 0);
    }
    
    return super.onOptionsItemSelected(item);
  }
}
