/*
 * Shows a slideshow in a ViewPager, with an advertisement page inserted after every fifth slide
 * except after the last slide. The pager updates the slideshow name, description, caption and
 * credit, and sets the action bar title to "n of total". update() has to run after onCreateView,
 * because it finds the pager inside mSlideshowDetails. It stores the slides and the ad URL map,
 * installs the adapter and selects page 0. Ad pages are null entries in the adapter list. Each ad
 * page that is built takes the next key from a shared iterator over the map, restarting when the
 * keys run out, so the ads cycle. Tapping an image toggles the metadata overlay, and any page
 * scroll hides it.
 */
package com.dalbebex.lib.msa.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.squareup.picasso.Picasso;
import com.dalbebex.core.CoreApplication;
import com.dalbebex.lib.msa.Application;
import com.dalbebex.lib.msa.R;
import com.dalbebex.lib.msa.model.OasUrl;
import com.dalbebex.lib.msa.model.Slide;
import com.dalbebex.lib.msa.model.Slideshow;
import com.dalbebex.lib.msa.ui.widget.SlideshowAdWebView;
import com.dalbebex.log.VvmLogger;
import com.dalbebex.util.MediaServerHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class SlideshowDetailsFragment extends BaseFragment implements ViewPager.OnPageChangeListener {

	// log tag
	private static final String LOGTAG = "SlideshowDetailsFragment";

	private static final String GA_SCREEN_NAME = "slideshow-detail";

	/**
	 * Root view from onCreateView; every later view lookup goes through it, so it must be set
	 * before update or onPageSelected run.
	 */
	private ViewGroup mSlideshowDetails;
	private Slideshow mSlideshow;
	private List<Slide> mSlides;
	private boolean mShowMeta = false;
	private Map<String, OasUrl> mOasUrlMap;
	/**
	 * Shared across instantiateItem calls so that successive ad pages take successive keys.
	 */
	private Iterator<String> mSlideshowAdKeyIterator;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mSlideshowDetails = (ViewGroup) inflater.inflate(
				R.layout.fragment_slideshowdetails, container, false);

		return mSlideshowDetails;

	}

	public void refreshCurrentSlide() {
		ViewPager slideshowViewPager = (ViewPager) mSlideshowDetails
				.findViewById(R.id.details);
		// Because getItemPosition returns POSITION_NONE, this makes the pager discard and rebuild
		// its live pages.
		slideshowViewPager.getAdapter().notifyDataSetChanged();
	}

	public void update(Slideshow slideshow, Map<String, OasUrl> map) {
		mSlideshow = slideshow;

		mSlides = mSlideshow.getSolrSlides();

		mOasUrlMap = map;
		Set<String> keys = mOasUrlMap.keySet();
		mSlideshowAdKeyIterator = keys.iterator();

		SlideshowPagerAdapter slideshowPagerAdapter = new SlideshowPagerAdapter(
				mSlides);
		ViewPager slideshowViewPager = (ViewPager) mSlideshowDetails
				.findViewById(R.id.details);
		slideshowViewPager.setAdapter(slideshowPagerAdapter);
		slideshowViewPager.setOnPageChangeListener(this);

		// Assumes at least one slide; an empty list throws IndexOutOfBoundsException here.
		updateSlideMeta(mSlides.get(0));
		// The pager does not report the initial page when the adapter is set, so page 0 is
		// reported by hand; this records its screen hit and refreshes the metadata again.
		onPageSelected(0);
	}

	protected void updateSlideMeta(Slide slide) {

		// Any exception, for example a null field passed to Html.fromHtml, abandons the rest of
		// the update and leaves views set so far as they are.
		try {
			Spanned name = Html.fromHtml(mSlideshow.getName());
			Spanned description = Html.fromHtml(mSlideshow.getDescription());
			Spanned pubdate = Html.fromHtml(mSlideshow.getPubdate());

			Spanned caption = Html.fromHtml(slide.getCaption());
			Spanned credit = Html.fromHtml(slide.getCredit());

			// Indexes mSlides, which has no ad entries, so ads do not count: with 12 slides,
			// adapter position 6 holds slide 6 and the title reads "6 of 12".
			final int current = mSlides.indexOf(slide) + 1;
			final int total = mSlides.size();

			String capCred = "";

			// Text of one character or less counts as absent: caption "Sunset" with credit "Staff"
			// gives "Sunset - Staff", caption "Sunset" with an empty credit gives "Sunset", and
			// caption "A" with credit "Staff" gives "Staff".
			if (caption.length() > 1) {
				if (credit.length() > 1) {
					capCred += caption + " - " + credit;
				} else {
					capCred += caption;
				}
			} else {
				capCred += credit;
			}

			TextView slideshowName = (TextView) mSlideshowDetails
					.findViewById(R.id.name);
			slideshowName.setText(name);

			TextView slideshowPubdate = (TextView) mSlideshowDetails
					.findViewById(R.id.pubdate);
			slideshowPubdate.setText("Published on " + pubdate);

			TextView slideshowDescription = (TextView) mSlideshowDetails
					.findViewById(R.id.description);
			if (description.length() == 0) {
				slideshowDescription.setVisibility(View.GONE);
			} else {
				slideshowDescription.setText(description);
			}

			TextView slideshowCapCred = (TextView) mSlideshowDetails
					.findViewById(R.id.capcred);
			if (capCred.length() == 0) {
				slideshowCapCred.setVisibility(View.GONE);
			} else {
				slideshowCapCred.setText(capCred);
				// Made visible again because an earlier slide may have hidden it.
				slideshowCapCred.setVisibility(View.VISIBLE);
			}

			ActionBar actionBar = getSherlockActivity().getSupportActionBar();
			actionBar.setTitle(current + " of " + total);

		} catch (Exception e) {
			// ignore
		}

	}

	/**
	 * Flips mShowMeta with a fade; the analytics event is recorded only when the overlay is shown.
	 */
	private void toggleMetaDisplay() {
		View wrapperName = mSlideshowDetails.findViewById(R.id.wrapper_name);

		if (mShowMeta) {
			Animation animation = AnimationUtils.loadAnimation(getActivity(),
					android.R.anim.fade_out);
			wrapperName.startAnimation(animation);
			wrapperName.setVisibility(View.GONE);
			mShowMeta = false;
		} else {
			Animation animation = AnimationUtils.loadAnimation(getActivity(),
					android.R.anim.fade_in);
			wrapperName.startAnimation(animation);
			wrapperName.setVisibility(View.VISIBLE);
			mShowMeta = true;

			// Track the event
			Application.gaTrackerHelper.recordEventHit(getActivity(),
					GA_SCREEN_NAME, "initiated", "overlay", 0l);

		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Any scroll movement hides an open overlay.
		if (mShowMeta) {
			toggleMetaDisplay();
		}

	}

	@Override
	public void onPageSelected(int index) {
		ViewPager slideshowViewPager = (ViewPager) mSlideshowDetails
				.findViewById(R.id.details);
		SlideshowPagerAdapter spa = (SlideshowPagerAdapter) slideshowViewPager
				.getAdapter();
		// A null entry marks an ad page.
		Slide slide = spa.getSlide(index);

		if (slide != null) {
			// Get the name of the slideshow and cook it
			String slideshowName = mSlideshow.getName().toLowerCase(
					Locale.getDefault());
			slideshowName = slideshowName.replace(" ", "-");
			
			final int current = mSlides.indexOf(slide) + 1;

			// Screen name becomes, for example, "slideshow-detail-3" for the third real slide.
			Application.gaTrackerHelper.recordScreenHit(getActivity(),
					GA_SCREEN_NAME+"-"+current);

			updateSlideMeta(slide);
		} else {
			// We are on an interstitial slide
			ActionBar actionBar = getSherlockActivity().getSupportActionBar();
			actionBar.setTitle("Advertisement");

		}

	}

	private class SlideshowPagerAdapter extends PagerAdapter {
		private final List<Slide> mAdapterSlides;
		private final View.OnClickListener mImageListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleMetaDisplay();
			}

		};

		public SlideshowPagerAdapter(List<Slide> slides) {
			mAdapterSlides = new ArrayList<Slide>();

			final int size = slides.size();

			// a null entry after every fifth slide marks an ad page
			for (int i = 1; i <= size; ++i) {
				mAdapterSlides.add(slides.get(i - 1));
				if (i % 5 == 0) {
					if (i < size) {
						mAdapterSlides.add(null);
					}
				}
			}
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);

		}

		@Override
		public int getCount() {
			return mAdapterSlides.size();
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE marks every page as changed, so notifyDataSetChanged rebuilds them
			// all.
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			LayoutInflater inflater = (LayoutInflater) container.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View slideWrapper = inflater.inflate(R.layout.slide, null);

			Slide slide = mAdapterSlides.get(position);

			if (slide == null) {

				// Restarts over the map keys once exhausted; an empty map makes next() throw
				// NoSuchElementException.
				if (!mSlideshowAdKeyIterator.hasNext()) {
					Set<String> keys = mOasUrlMap.keySet();

					mSlideshowAdKeyIterator = keys.iterator();
				}
				String key = mSlideshowAdKeyIterator.next();

				String oasUrl = "";
				oasUrl = mOasUrlMap.get(key).getOasUrl();

				slideWrapper = inflater.inflate(R.layout.interstitial_slideshow,
						null);
				((ViewPager) container).addView(slideWrapper);
				SlideshowAdWebView slideshowWebView = (SlideshowAdWebView) slideWrapper
						.findViewById(R.id.webview_slideshow_ad);
				slideshowWebView.size();
				slideshowWebView.loadUrl(oasUrl);

				CoreApplication.getVvmLogger().d(VvmLogger.VvmLogType.APPLICATION,LOGTAG,
						"oas url: " + oasUrl);
			} else {
				String filename = slide.getImage();
				CoreApplication.getVvmLogger().d(VvmLogger.VvmLogType.APPLICATION,LOGTAG, filename);

				int imageVersion = ((Application) getActivity()
						.getApplication()).getImageResolution();

				if (filename.contains("http://")) { // full URL: normalise it and swap in the image version
					filename = filename.replace("//", "/").replace(":/", "://");
					filename = filename.replace(".47.", "." + imageVersion + ".");
				} else { // bare filename: build the URL on the media server
					// The base URL is chosen from the paper_urls array by the int_city_id integer
					// resource.
					String[] paperUrls = getActivity().getResources().getStringArray(R.array.paper_urls);
					
					int intCityId = getActivity().getResources().getInteger(
							R.integer.int_city_id);
					
					// Build the URL and assign the output to 'filename'
					filename = MediaServerHelper.buildUrlFromFilename(filename,
							imageVersion, paperUrls[intCityId]);
				}

				ImageView slideshowImage = (ImageView) slideWrapper
						.findViewById(R.id.image);

				// Picasso loads the image asynchronously into the view after the page is returned.
				Picasso.with(getActivity()).load(filename)
						.into(slideshowImage);
				slideshowImage.setOnClickListener(mImageListener);

				((ViewPager) container).addView(slideWrapper);

			}

			return slideWrapper;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Parcelable saveState() {
			// Returning null means the adapter keeps no state of its own across recreation.
			return null;
		}

		/**
		 * Returns null for ad positions; callers use that to tell ads from slides.
		 */
		public Slide getSlide(int position) {
			return mAdapterSlides.get(position);
		}
	};

}
