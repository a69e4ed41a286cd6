/*
 * Models a slideshow and builds lists of them from MSA or Solr responses, in the same way News
 * does. MSA results go through the JSONObject constructor, which needs every key and keeps the
 * slide data as one images array. Solr results go through getSlideshowFromSolr, which stores
 * captions, credits and filenames as three parallel arrays and keeps partly filled objects on
 * error. Which arrays are filled decides whether getSlides or getSolrSlides yields slides. In a
 * parcel the four JSON arrays travel as their string form and are parsed back on reading.
 */
package com.dalbebex.lib.msa.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;

import com.dalbebex.core.CoreApplication;
import com.dalbebex.lib.msa.io.MsaServerResponse;
import com.dalbebex.lib.msa.io.SolrServerResponse;
import com.dalbebex.log.VvmLogger;
import com.dalbebex.models.ServerResponse;
import com.dalbebex.util.MediaServerHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Slideshow implements Parcelable {
	
	public static final String LOGTAG = "Slideshow";
	
	public static final String KEY_OBJID = "objid";
	public static final String KEY_CATEGORY = "category";
	public static final String KEY_NAME = "title";
	public static final String KEY_DESCRIPTION = "description";
	public static final String KEY_URL = "link";
	public static final String KEY_IMAGE = "images";
	public static final String KEY_CAPTIONS = "captions";
	public static final String KEY_CREDITS = "credits";
	public static final String KEY_FILENAMES = "filename";
	public static final String KEY_PUBDATE = "pubdate";
	
	private int mObjid;
	private String mName;
	private Spanned mSpannedName;
	private String mDescription;
	private String mPubdate;
	private String mImage;
	private String mImageThumb;
	private String mUrl;
	private String mCategory;
	/**
	 * Filled only by the MSA path and by parcels; the Solr path leaves the empty array set by the
	 * default constructor.
	 */
	private JSONArray mRawImages;
	/**
	 * Captions, credits and filenames are parallel arrays matched by index.
	 */
	private JSONArray mCaptions;
	private JSONArray mCredits;
	private JSONArray mFilenames;

    /**
     * Arrays start empty rather than null, so getSlides, getSolrSlides and writeToParcel can use
     * fields the Solr path never sets; mSpannedName and mImageThumb are not set here.
     */
    private Slideshow() {
		mObjid = 0;
		mName = "";
		mDescription = "";
		mPubdate = "";
		mImage = "";
		mUrl = "";
		mCategory = "";
		mRawImages = new JSONArray();
		mCaptions = new JSONArray();
		mCredits = new JSONArray();
		mFilenames = new JSONArray();
	}
	
	/**
	 * A missing key, a non-array value or an objid that is not an int throws, and buildSlideshows
	 * then skips the item.
	 */
	private Slideshow(JSONObject slideshow) throws JSONException {
		mObjid = slideshow.getInt("objid");
		mName = slideshow.getString("name");
		mDescription = slideshow.getString("description");
		mPubdate = slideshow.getString("pubdate");
		mImage = slideshow.getString("image");
		mUrl = slideshow.getString("url");
		mCategory = slideshow.getString("category");
		mRawImages = slideshow.getJSONArray("images");
		mCaptions = slideshow.getJSONArray("captions");
		mCredits = slideshow.getJSONArray("credits");
		mFilenames = slideshow.getJSONArray("filenames");
		mSpannedName = Html.fromHtml(mName);
		mImageThumb = MediaServerHelper.replaceImageVersion(mImage, 176);
	}

	public Slideshow(Parcel in) {
		mObjid = in.readInt();
		mName = in.readString();
		mDescription = in.readString();
		mPubdate = in.readString();
		mImage = in.readString();
		mUrl = in.readString();
		mCategory = in.readString();
		// Each array arrives as the JSON text written by toString in writeToParcel and is parsed
		// back into a JSONArray.
		try {
			mRawImages = new JSONArray(in.readString());
			mCaptions = new JSONArray(in.readString());
			mCredits = new JSONArray(in.readString());
			mFilenames = new JSONArray(in.readString());
		} catch (JSONException e) {
			
		}
		mSpannedName = Html.fromHtml(mName);
        mImageThumb = MediaServerHelper.replaceImageVersion(mImage, 176);
	}

	/**
	 * Name and description are cleared when they read null in any letter case. A JSONException is
	 * logged and the partial object is still returned, with fields after the failing key left at
	 * their defaults.
	 */
	private static Slideshow getSlideshowFromSolr(JSONObject json) {
		Slideshow slideshow = new Slideshow();

		try {
			slideshow.mObjid = json.getInt(KEY_OBJID);
			slideshow.mName = json.getString(KEY_NAME).toLowerCase()
					.equals("null") ? "" : json.getString(KEY_NAME);
			slideshow.mSpannedName = Html.fromHtml(slideshow.mName);
            slideshow.mDescription = json.getString(KEY_DESCRIPTION)
            		.toLowerCase().equals("null") ? "" : json
            				.getString(KEY_DESCRIPTION);
            slideshow.mPubdate = json.getString(KEY_PUBDATE);
			// Only the first image becomes the cover; an empty array leaves mImage as "".
			JSONArray imageArray = json.getJSONArray(KEY_IMAGE);
			if (imageArray.length() > 0) {
				slideshow.mImage = imageArray.getString(0);
                
			}
            slideshow.mImageThumb = MediaServerHelper.replaceImageVersion(slideshow.mImage, 176);
			slideshow.mUrl = json.getString(KEY_URL);
			slideshow.mCategory = json.getString(KEY_CATEGORY);
			slideshow.mCaptions = json.getJSONArray(KEY_CAPTIONS);
			slideshow.mCredits = json.getJSONArray(KEY_CREDITS);
			// The Solr key is the singular filename, unlike the filenames key the MSA constructor
			// reads.
			slideshow.mFilenames = json.getJSONArray(KEY_FILENAMES);
		} catch (JSONException e) {
			CoreApplication
					.getVvmLogger()
					.e(VvmLogger.VvmLogType.APPLICATION, LOGTAG,
							"Error trying to buils slideshow from solr");
		}

		return slideshow;
	}
	
	/**
	 * The casts route to the type-specific overloads; an unknown response type yields an empty
	 * list.
	 */
	public static List<Slideshow> getSlideshows(ServerResponse response) {
		if (response instanceof MsaServerResponse) {
			return getSlideshows((MsaServerResponse) response);
		} else if (response instanceof SolrServerResponse) {
			return getSlideshows((SolrServerResponse) response);
		} else {
			return new ArrayList<Slideshow>();
		}
	}
	
	public static List<Slideshow> getSlideshows(MsaServerResponse response) {
		return buildSlideshows(response.getResults());
	}
	
	public static List<Slideshow> getSlideshows(SolrServerResponse response) {
		return buildSolrSlideshows(response.getSection("searchResults").getData());
	}
	
	private static List<Slideshow> buildSlideshows(JSONArray results) {
		List<Slideshow> slideshows = new ArrayList<Slideshow>();
		// Items whose constructor throws are printed and skipped.
		for (int i = 0; i < results.length(); i++) {
			try {
				JSONObject jsonSlideshow = results.getJSONObject(i);
				slideshows.add(new Slideshow(jsonSlideshow));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return slideshows;
	}
	
	private static List<Slideshow> buildSolrSlideshows(JSONArray results) {
		List<Slideshow> slideshows = new ArrayList<Slideshow>();
		// getSlideshowFromSolr handles its own JSON errors, so only an element that is not an
		// object is skipped here.
		for (int i = 0; i < results.length(); i++) {
			try {
				JSONObject jsonSlideshow = results.getJSONObject(i);
				slideshows.add(getSlideshowFromSolr(jsonSlideshow));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return slideshows;
	}

	public int getObjid() {
		return mObjid;
	}

	public String getName() {
		return mName;
	}
	
	public Spanned getSpannedName() {
		return mSpannedName;
	}

	public String getDescription() {
		return mDescription;
	}
	
	public String getPubdate() {
		return mPubdate;
	}

	public String getImage() {
		return mImage;
	}
	
	public String getImageThumb() {
		return mImageThumb;
	}

	public String getUrl() {
		return mUrl;
	}
	
	public String getCategory() {
		return mCategory;
	}
	
	/**
	 * For Solr-built slideshows mRawImages is the empty array, so this returns an empty list;
	 * those slideshows use getSolrSlides.
	 */
	public List<Slide> getSlides() {
		return Slide.getSlides(mRawImages);
	}
	
	/**
	 * Pairs the three arrays by index, with the length of filenames setting how many slides there
	 * are.
	 */
	public List<Slide> getSolrSlides() {
		return Slide.getSlides(mCaptions, mCredits, mFilenames);
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * The order must match the Parcel constructor: seven scalar fields, then the four arrays as
	 * JSON text.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mObjid);
		dest.writeString(mName);
		dest.writeString(mDescription);
		dest.writeString(mPubdate);
		dest.writeString(mImage);
		dest.writeString(mUrl);
		dest.writeString(mCategory);
		dest.writeString(mRawImages.toString());
		dest.writeString(mCaptions.toString());
		dest.writeString(mCredits.toString());
		dest.writeString(mFilenames.toString());
	}
	
	public static final Parcelable.Creator<Slideshow> CREATOR = new Parcelable.Creator<Slideshow>() {
		public Slideshow createFromParcel(Parcel in) {
			return new Slideshow(in);
		}

		public Slideshow[] newArray(int size) {
			return new Slideshow[size];
		}
	};
}
