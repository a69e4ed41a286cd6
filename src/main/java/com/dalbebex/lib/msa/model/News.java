/*
 * Models a news or blog item and builds lists of them from two kinds of server response. getNews
 * dispatches on the response type. MSA results go through buildNews and the JSONObject
 * constructor, which reads blog_* keys and drops any item missing one of them. Solr search results
 * go through buildSolrNews and getNewsFromSolr, which map fields by the item's medium and keep
 * partly filled items when a key is missing. Items are passed around as a Parcelable, and the
 * Spanned name, Spanned title and thumbnail URL are never written to the parcel but recomputed
 * when it is read.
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

public class News implements Parcelable {
	
	public static final String LOGTAG = "News";
	
	public static final String KEY_OBJID = "objid";
	public static final String KEY_BLURB = "blurb";
	public static final String KEY_NAME = "blog";
	public static final String KEY_MEDIUM = "medium";
	public static final String KEY_CATEGORY = "category";
	public static final String KEY_TITLE = "webtitle";
	public static final String KEY_DESCRIPTION = "description";
	public static final String KEY_URL = "link";
	public static final String KEY_ENTRY = "webdescription";
	public static final String KEY_IMAGE = "thumb_src";
	public static final String KEY_CONTEXT = "context";
	public static final String KEY_HEADLINE = "headline";
	public static final String KEY_AUTHOR = "author";
	public static final String KEY_DATE = "date";
	public static final String KEY_IMAGE_NEWS = "img";
	
	/**
	 * Stays 0 for items built from MSA results; only the Solr path and the parcel set it.
	 */
	private int mObjid;
	private String mName;
	private Spanned mSpannedName;
	private String mTitle;
	private Spanned mSpannedTitle;
	private String mAuthor;
	private String mDate;
	private String mEntry;
	private String mDescription;
	private String mUrl;
	private String mImage;
	private String mImageThumb;
	private String mContext;

	/**
	 * Starting point for the Solr path: String fields start as "" so fields the chosen medium
	 * never sets read as empty rather than null; the Spanned fields and mImageThumb are not set
	 * here.
	 */
	private News() {
		mObjid = 0;
		mName = "";
		mTitle = "";
		mAuthor = "";
		mDate = "";
		mEntry = "";
        mDescription = "";
		mUrl = "";
		mImage = "";
		mContext = "";
	}
	
	/**
	 * A missing key makes getString throw, and buildNews then drops the whole item. The entry text
	 * joins blog_entry_text and blog_entry_text_more with nothing between them.
	 */
	private News(JSONObject news) throws JSONException {
		mObjid = 0;
		mName = news.getString("blog_name");
		mTitle = news.getString("blog_title");
		mAuthor = news.getString("blog_author_name");
		mDate = news.getString("blog_entry_created");
		mEntry = news.getString("blog_entry_text") + news.getString("blog_entry_text_more");
		mDescription = news.getString("blog_description_text");
		mUrl = news.getString("blog_url");
		mImage = news.getString("blog_photo");	
		mContext = news.getString("blog_context");
		mSpannedName = Html.fromHtml(mName);
		mSpannedTitle = Html.fromHtml(mTitle);
		mImageThumb = MediaServerHelper.replaceImageVersion(mImage, 176);
	}

	/**
	 * Reads values in exactly the order writeToParcel writes them; changing one order without the
	 * other shifts every later field.
	 */
	public News(Parcel in) {
		mObjid = in.readInt();
		mName = in.readString();
		mTitle = in.readString();
		mAuthor = in.readString();
		mDate = in.readString();
		mEntry = in.readString();
		mDescription = in.readString();
		mUrl = in.readString();
		mImage = in.readString();
		mContext = in.readString();
		// Derived fields are rebuilt from the restored strings instead of being parcelled.
		mSpannedName = Html.fromHtml(mName);
		mSpannedTitle = Html.fromHtml(mTitle);
        mImageThumb = MediaServerHelper.replaceImageVersion(mImage, 176);
	}
	
	/**
	 * Only a medium of "news" or "blogs" fills the content fields; any other medium yields an item
	 * with only mObjid and the thumbnail set. A JSONException is logged and the partly filled item
	 * is still returned, so fields after the failing key keep their defaults.
	 */
	private static News getNewsFromSolr(JSONObject json) {
		News news = new News();
		
		try {
			String medium = json.getString(KEY_MEDIUM);
			news.mObjid = json.getInt(KEY_OBJID);
	
			if (medium.equals("news")) {
				news.mName = json.getString(KEY_CATEGORY);
        		news.mSpannedName = Html.fromHtml(news.mName);			
        		// The title is dropped when it reads null in any letter case, so "NULL" and "Null"
        		// both become an empty string.
        		news.mTitle = json.getString(KEY_TITLE).toLowerCase()
        				.equals("null") ? "" : json.getString(KEY_TITLE);
        		news.mSpannedTitle = Html.fromHtml(news.mTitle);
        		// An author value X is stored as "By X".
        		news.mAuthor = "By " + json.getString(KEY_AUTHOR);
        		news.mDate = json.getString(KEY_DATE);
        		news.mEntry = json.getString(KEY_BLURB);
        		news.mDescription = json.getString(KEY_ENTRY);
        		news.mUrl = json.getString(KEY_URL);
        		// News items take one image string from img, while blogs take the first element of
        		// the thumb_src array; mContext is filled only for blogs.
        		news.mImage = json.getString(KEY_IMAGE_NEWS);
			} else if (medium.equals("blogs")) {
				news.mName = json.getString(KEY_NAME);
        		news.mSpannedName = Html.fromHtml(news.mName);			
        		news.mTitle = json.getString(KEY_TITLE).toLowerCase()
        				.equals("null") ? "" : json.getString(KEY_TITLE);
        		news.mSpannedTitle = Html.fromHtml(news.mTitle);
        		news.mAuthor = "By " + json.getString(KEY_AUTHOR);
        		news.mDate = json.getString(KEY_DATE);
        		news.mEntry = json.getString(KEY_ENTRY);
        		news.mDescription = json.getString(KEY_DESCRIPTION);
        		news.mUrl = json.getString(KEY_URL);
        		JSONArray imagesArray = json.getJSONArray(KEY_IMAGE);
                // An empty array leaves mImage as the empty string set by the default constructor.
                if (imagesArray.length() > 0) {
                    news.mImage = imagesArray.getString(0);
                }
                news.mContext = json.getString(KEY_CONTEXT);
			}
			
            news.mImageThumb = MediaServerHelper.replaceImageVersion(news.mImage, 176);
            // Unlike the title check these are case-sensitive: only the exact text "null" is
            // cleared.
            if (news.mEntry.equals("null")) news.mEntry = "";
            if (news.mDescription.equals("null")) news.mDescription = "";
		} catch (JSONException e) {
			CoreApplication.getVvmLogger().e(VvmLogger.VvmLogType.APPLICATION, LOGTAG,
					"Error trying to build news object from solr");
		}
		
		return news;
	}
	
	/**
	 * The casts pick the type-specific overloads at compile time; without them the call would
	 * resolve back to this method. Any other response type gives an empty list.
	 */
	public static List<News> getNews(ServerResponse response) {
		if (response instanceof MsaServerResponse) {
			return getNews((MsaServerResponse) response);
		} else if (response instanceof SolrServerResponse) {
			return getNews((SolrServerResponse) response);
		}
		
		return new ArrayList<News>();
	}
	
	public static List<News> getNews(MsaServerResponse response) {
		return buildNews(response.getResults());
	}
	
	public static List<News> getNews(SolrServerResponse response) {
		// Solr items sit under the searchResults section.
		return buildSolrNews(response.getSection("searchResults").getData());
	}
	
	private static List<News> buildNews(JSONArray results) {
		List<News> news = new ArrayList<News>();
		// An item whose constructor throws is printed and skipped, so the list can be shorter than
		// results.
		for (int i = 0; i < results.length(); i++) {
			try {
				JSONObject jsonNews = results.getJSONObject(i);
				news.add(new News(jsonNews));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return news;
	}
	
	private static List<News> buildSolrNews(JSONArray results) {
		List<News> news = new ArrayList<News>();
		// Only getJSONObject can throw here, since getNewsFromSolr catches its own errors, so Solr
		// items with missing keys are kept in partial form rather than skipped.
		for (int i = 0; i < results.length(); i++) {
			try {
				JSONObject jsonNews = results.getJSONObject(i);
				news.add(getNewsFromSolr(jsonNews));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return news;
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

	public String getTitle() {
		return mTitle;
	}

	public Spanned getSpannedTitle() {
		return mSpannedTitle;
	}

	public String getAuthor() {
		return mAuthor;
	}
	
	public String getDate() {
		return mDate;
	}

	public String getEntry() {
		return mEntry;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getImage() {
		return mImage;
	}
	
	public String getImageThumb() {
		return mImageThumb;
	}

	public String getContext() {
		return mContext;
	}

	/**
	 * No file descriptors are parcelled, so no content flags are reported.
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes ten values; the order must match the Parcel constructor.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mObjid);
		dest.writeString(mName);
		dest.writeString(mTitle);
		dest.writeString(mAuthor);
		dest.writeString(mDate);
		dest.writeString(mEntry);
		dest.writeString(mDescription);
		dest.writeString(mUrl);
		dest.writeString(mImage);
		dest.writeString(mContext);
	}

	/**
	 * Android looks up this static CREATOR field to rebuild News objects from a parcel.
	 */
	public static final Parcelable.Creator<News> CREATOR = new Parcelable.Creator<News>() {
		public News createFromParcel(Parcel in) {
			return new News(in);
		}

		public News[] newArray(int size) {
			return new News[size];
		}
	};

}
