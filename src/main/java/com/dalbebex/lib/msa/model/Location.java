/*
 * Models a listed place built from one of three JSON layouts or from a Parcel, holding text,
 * address, price, flags, image and distance fields. getLocations picks the parser by response
 * type: MSA results and Solr featured locations go through getLocationFromGyro, and Solr search
 * results go through getLocationFromSolr. The protected JSON constructor reads a third layout with
 * literal keys name, zipcode, url, pick and image, and it leaves the Spanned name, Spanned
 * description and thumbnail null, which the other paths build. writeToParcel and the Parcel
 * constructor must keep the same field order, and parceling rebuilds those derived fields instead
 * of writing them.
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
import com.dalbebex.models.ServerDataSection;
import com.dalbebex.models.ServerResponse;
import com.dalbebex.util.MediaServerHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Location implements Parcelable {
	
	public static final String LOGTAG = "Location";

	/**
	 * Keys of the Solr layout; the JSON constructor shares several of them but reads name,
	 * zipcode, url, pick and image under literal keys.
	 */
	public static final String KEY_OBJID = "objid";
	public static final String KEY_NAME = "title";
	public static final String KEY_DESCRIPTION = "description";
	public static final String KEY_ADDRESS = "address";
	public static final String KEY_CITY = "city";
	public static final String KEY_STATE = "state";
	public static final String KEY_ZIPCODE = "zip";
	public static final String KEY_PRICE = "price";
	public static final String KEY_PHONE = "phone";
	public static final String KEY_URL = "link";
	public static final String KEY_WEBSITE = "website";
	public static final String KEY_PICK = "criticspick";
	public static final String KEY_RECOMMENDED = "recommended";
	public static final String KEY_FEATURED = "featured";
	public static final String KEY_IMAGE = "img";
	public static final String KEY_DISTANCE = "distance";
	public static final String KEY_DISTANCE_MILES = "miles";
	public static final String KEY_DISTANCE_KILOMETERS = "kilometers";
	public static final String KEY_HASBESTOFAWARDS = "hasBestOf";
	public static final String KEY_CUISINE = "cuisine";
	

	/** Gyro JSON keys */
	public static final String KEY_GYRO_OBJID = "legacyobjid";
	public static final String KEY_GYRO_NAME = "title";
	public static final String KEY_GYRO_DESCRIPTION = "description";
	public static final String KEY_GYRO_ADDRESS = "address";
	public static final String KEY_GYRO_CITY = "city";
	public static final String KEY_GYRO_STATE = "state";
	public static final String KEY_GYRO_ZIPCODE = "zip";
	public static final String KEY_GYRO_PRICE = "price";
	public static final String KEY_GYRO_PHONE = "phone";
	public static final String KEY_GYRO_URL = "link";
	public static final String KEY_GYRO_WEBSITE = "website";
	public static final String KEY_GYRO_PICK = "criticspick";
	public static final String KEY_GYRO_RECOMMENDED = "recommended";
	/**
	 * The Gyro image value is an array, and only its first entry is used.
	 */
	public static final String KEY_GYRO_IMAGE = "image";
	public static final String KEY_GYRO_DISTANCE = "distance";
	public static final String KEY_GYRO_DISTANCE_MILES = "miles";
	public static final String KEY_GYRO_DISTANCE_KILOMETERS = "kilometers";
	public static final String KEY_GYRO_HASBESTOFAWARDS = "hasBestOf";
	
	
	
	protected int mObjid;
	protected String mName;
	protected String mDescription;
	protected String mAddress;
	protected String mCity;
	protected String mState;
	protected String mZipCode;
	protected String mPrice;
	protected String mPhone;
	protected String mUrl;
	protected String mWebsite;
	/**
	 * The Boolean flags can be null only on objects from the JSON constructor, where a JSON null
	 * or absent flag stays null and mBestofaward is never set.
	 */
	protected Boolean mPick;
	protected Boolean mRecommended;
	protected Boolean mFeatured;
	protected String mImage;
	/**
	 * mDistance is display text such as "12.5 miles", or "" when the miles are not above zero;
	 * mRawDistance holds those miles and may be NaN, or null from the JSON constructor.
	 */
	protected String mDistance;
	protected Double mRawDistance;
	protected Boolean mBestofaward;
	protected String mCuisine;
	
	/**
	 * Derived display values: HTML-rendered name and description and a thumbnail URL, set by the
	 * Gyro, Solr and Parcel paths.
	 */
	protected Spanned mSpannedName;
	protected Spanned mSpannedDescription;
	protected String mImageThumb;
	
	/**
	 * Every field except the derived ones gets a non-null default, so a parser that stops partway,
	 * as getLocationFromGyro may, returns empty strings and false flags rather than nulls.
	 */
	protected Location() {
		mObjid = 0;
		mName = "";
		mDescription = "";
		mAddress = "";
		mCity = "";
		mState = "";
		mZipCode = "";
		mPrice = "";
		mPhone = "";
		mUrl = "";
		mWebsite = "";
		mPick = false;
		mRecommended = false;
		mFeatured = false;
		mImage = "";
		mDistance = "";
		mRawDistance = 0d;
		mBestofaward = false;
		mCuisine = "";
	}
	
	/**
	 * Every string key and objid are required, so a missing one throws JSONException to the caller
	 * instead of being logged.
	 */
	protected Location(final JSONObject jsonLocation) throws JSONException {
		mObjid = jsonLocation.getInt(KEY_OBJID);
		mName = jsonLocation.getString("name");
		mDescription = jsonLocation.getString(KEY_DESCRIPTION);
		mAddress = jsonLocation.getString(KEY_ADDRESS);
		mCity = jsonLocation.getString(KEY_CITY);
		mState = jsonLocation.getString(KEY_STATE);
		mZipCode = jsonLocation.getString("zipcode");
		mPrice = jsonLocation.getString(KEY_PRICE);
		mPhone = jsonLocation.getString(KEY_PHONE);
		mUrl = jsonLocation.getString("url");
		mWebsite = jsonLocation.getString(KEY_WEBSITE);
		// A flag that is JSON null or absent stays null; any nonzero number, such as 2, becomes
		// true.
		if(!jsonLocation.isNull("pick")) {
			if (jsonLocation.getInt("pick") != 0){
				mPick = true;
			}
			else{
				mPick = false;
			}
		}
		else{
			mPick = null;
		}
		if(!jsonLocation.isNull(KEY_RECOMMENDED)) {
			if (jsonLocation.getInt(KEY_RECOMMENDED) != 0){
				mRecommended = true;
			}
			else{
				mRecommended = false;
			}
		}
		else{
			mRecommended = null;
		}
		if(!jsonLocation.isNull(KEY_FEATURED)) {
			if (jsonLocation.getInt(KEY_FEATURED) != 0){
				mFeatured = true;
			}
			else{
				mFeatured = false;
			}
		}
		else{
			mFeatured = null;
		}
		mImage = jsonLocation.getString("image");
		String distance = "";
		// distance must be an object; a number or string there makes optJSONObject return null,
		// leaving the text "" and mRawDistance null.
		if(!jsonLocation.isNull(KEY_DISTANCE)) {
			JSONObject jsonDistance = jsonLocation.optJSONObject(KEY_DISTANCE);
			if(jsonDistance != null) {
				mRawDistance = jsonDistance.optDouble(KEY_DISTANCE_MILES);
				// optDouble gives NaN for a missing "miles" key, and NaN fails this test. The
				// "#.#" pattern rounds 12.46 to "12.5 miles" and gives 3.0 as "3 miles".
				if(mRawDistance > 0d)
					distance = new DecimalFormat("#.#").format(mRawDistance) + " miles";
			}
		}
		mDistance = distance;
	}
	
	/**
	 * Reads in the exact order writeToParcel writes; flags come back as 1 or 0, so a flag that was
	 * null arrives as false.
	 */
	public Location(Parcel in) {
		mObjid = in.readInt();
		mName = in.readString();
		mDescription = in.readString();
		mAddress = in.readString();
		mCity = in.readString();
		mState = in.readString();
		mZipCode = in.readString();
		mPrice = in.readString();
		mPhone = in.readString();
		mUrl = in.readString();
		mWebsite = in.readString();
		if (in.readInt() == 1) mPick = true;
		else mPick = false;
		if (in.readInt() == 1) mRecommended = true;
		else mRecommended = false;
		if (in.readInt() == 1) mFeatured = true;
		else mFeatured = false;
		mImage = in.readString();
		mDistance = in.readString();
		mRawDistance = in.readDouble();
		if(in.readInt() == 1) mBestofaward = true;
		else mBestofaward = false;
		mCuisine = in.readString();
		// Derived fields are recomputed rather than parceled, so here the thumbnail is rebuilt
		// with replaceImageVersion(mImage, 176) even for a Gyro object whose thumbnail was the
		// full image.
		mSpannedName = Html.fromHtml(mName);
		mSpannedDescription = Html.fromHtml(mDescription);
		mImageThumb = MediaServerHelper.replaceImageVersion(mImage, 176);
	}
	
	/**
	 * Parses one Gyro entry. On a JSONException the error is logged and the partly filled object
	 * is still returned: fields read before the failing key keep their values, and later ones keep
	 * the constructor defaults. mFeatured is always true here, and mPhone, mWebsite, mBestofaward
	 * and mCuisine are never read.
	 */
	protected static Location getLocationFromGyro(final JSONObject jsonLocation) {
		final Location location = new Location();
		try {
			location.mObjid = jsonLocation.getInt(KEY_GYRO_OBJID);
			location.mName = jsonLocation.getString(KEY_GYRO_NAME);
			location.mSpannedName = Html.fromHtml(location.mName);
			// A description that is the text "null" in any letter case, such as "NULL", becomes
			// "".
			location.mDescription = jsonLocation.getString(KEY_GYRO_DESCRIPTION).toLowerCase().equals("null") ? "" : jsonLocation.getString(KEY_GYRO_DESCRIPTION);
			location.mSpannedDescription = Html.fromHtml(location.mDescription);
			location.mAddress = jsonLocation.getString(KEY_GYRO_ADDRESS);
			location.mCity = jsonLocation.getString(KEY_GYRO_CITY);
			location.mState = jsonLocation.getString(KEY_GYRO_STATE);
			location.mZipCode = jsonLocation.getString(KEY_GYRO_ZIPCODE);
			
			// Joins the price array from last to first: ["$", "$$"] becomes "$$, $", and an empty
			// array leaves mPrice as "".
			final JSONArray jsonPrices = jsonLocation.getJSONArray(KEY_GYRO_PRICE);
			for(int i = (jsonPrices.length() - 1); i >= 0; i--) {
				if (i == (jsonPrices.length() - 1))
					location.mPrice = jsonPrices.getString(i);
				else
					location.mPrice = location.mPrice + ", " + jsonPrices.getString(i);
			}
			
			// optString gives "" for a missing link instead of ending the parse.
			location.mUrl = jsonLocation.optString(KEY_GYRO_URL);
			location.mPick = jsonLocation.getInt(KEY_GYRO_PICK) == 1;
			location.mRecommended = jsonLocation.getInt(KEY_GYRO_RECOMMENDED) == 1;
			location.mFeatured = true;
			// The thumbnail is the first image unchanged; an empty array keeps mImage as "" and
			// mImageThumb null.
			final JSONArray jsonImages = jsonLocation.getJSONArray(KEY_GYRO_IMAGE);
			if(jsonImages.length() > 0) {
				location.mImage = jsonImages.getString(0);
				location.mImageThumb = location.mImage;
			}
			final JSONObject jsonDistance = jsonLocation.optJSONObject(KEY_GYRO_DISTANCE);
			String distance = "";
			// A missing "miles" yields NaN and a missing distance object keeps 0, so the distance
			// text stays "".
			if(jsonDistance != null)
				location.mRawDistance = jsonDistance.optDouble(KEY_GYRO_DISTANCE_MILES);
			if(location.mRawDistance > 0d)
				distance = new DecimalFormat("#.#").format(location.mRawDistance) + " miles";
			location.mDistance = distance;
		}
		catch(final JSONException jsone) {
			CoreApplication.getVvmLogger().e(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "Error trying to build location from solr");
		}
		return location;
	}

	/**
	 * Parses one Solr search result. Unlike the Gyro path, it returns null on any JSONException,
	 * so a missing distance object, miles value or hasBestOf number drops the whole entry. Flags
	 * are true only for the string "Yes", and mFeatured is always false.
	 */
	protected static Location getLocationFromSolr(final JSONObject jsonLocation){
		Location location = new Location();
		try {
			location.mObjid = jsonLocation.getInt(KEY_OBJID);
			// A title that reads "null" in any case becomes "", as with the description below.
			location.mName = jsonLocation.getString(KEY_NAME).toLowerCase().equals("null") ? "" : jsonLocation.getString(KEY_NAME);
			location.mSpannedName = Html.fromHtml(location.mName);
			location.mDescription = jsonLocation.getString(KEY_DESCRIPTION).toLowerCase().equals("null") ? "" : jsonLocation.getString(KEY_DESCRIPTION);
			location.mSpannedDescription = Html.fromHtml(location.mDescription);
			location.mAddress = jsonLocation.getString(KEY_ADDRESS);
			location.mCity = jsonLocation.getString(KEY_CITY);
			location.mState = jsonLocation.getString(KEY_STATE);
			location.mZipCode = jsonLocation.getString(KEY_ZIPCODE);
			
			final JSONArray jsonPrices = jsonLocation.getJSONArray(KEY_PRICE);
			for(int i = (jsonPrices.length() - 1); i >= 0; i--) {
				if (i == (jsonPrices.length() - 1))
					location.mPrice = jsonPrices.getString(i);
				else
					location.mPrice = location.mPrice + ", " + jsonPrices.getString(i);
			}

			location.mPhone = jsonLocation.getString(KEY_PHONE);
			location.mUrl = jsonLocation.getString(KEY_URL);
			location.mWebsite = jsonLocation.getString(KEY_WEBSITE);
			location.mPick = jsonLocation.getString(KEY_PICK).equals("Yes");
			location.mRecommended = jsonLocation.getString(KEY_RECOMMENDED).equals("Yes");
			location.mFeatured = false;
			location.mImage = jsonLocation.getString(KEY_IMAGE);
			location.mImageThumb = MediaServerHelper.replaceImageVersion(location.mImage, 176);
			

			final JSONObject jsonDistance = jsonLocation.getJSONObject(KEY_DISTANCE);
			String distance = "";
			// getDouble requires miles, and a value of 0 or below leaves the distance text empty.
			location.mRawDistance = jsonDistance.getDouble(KEY_DISTANCE_MILES);
			if(location.mRawDistance > 0d)
				distance = new DecimalFormat("#.#").format(location.mRawDistance) + " miles";
			location.mDistance = distance;

			location.mBestofaward = jsonLocation.getInt(KEY_HASBESTOFAWARDS) == 1;
			
			// Cuisine is optional; when present it is joined from last to first like prices, so
			// ["Thai", "Lao"] becomes "Lao, Thai".
			if (jsonLocation.has(KEY_CUISINE)){
				final JSONArray jsonCuisines = jsonLocation.getJSONArray(KEY_CUISINE);
				for(int i = (jsonCuisines.length() - 1); i >= 0; i--) {
					if (i == (jsonCuisines.length() - 1))
						location.mCuisine = jsonCuisines.getString(i);
					else
						location.mCuisine = location.mCuisine + ", " + jsonCuisines.getString(i);
				}
			}

		}
		catch (final JSONException jsone){
			CoreApplication.getVvmLogger().e(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "Error trying to build location from solr");
			location = null;
		}
		return location;
	}
	
	/**
	 * Dispatches on the runtime type; any other ServerResponse yields an empty list.
	 */
	public static List<Location> getLocations(final ServerResponse response) {
		if(response instanceof MsaServerResponse)
			return getLocations((MsaServerResponse)response);
		else if(response instanceof SolrServerResponse)
			return getLocations((SolrServerResponse)response);
		return new ArrayList<Location>();
	}
	
	/**
	 * MSA results are parsed with the Gyro layout.
	 */
	public static List<Location> getLocations(final MsaServerResponse response) {
		return buildLocations(response.getResults());
	}
	
	/**
	 * Featured locations come first when that section exists and are parsed as Gyro entries;
	 * search results follow through the Solr parser, so one list mixes both layouts and their
	 * different mFeatured values.
	 */
	public static List<Location> getLocations(final SolrServerResponse response){
		final List<Location> locations = new ArrayList<Location>();
		ServerDataSection section = response.getSection("featuredLocations");
		if(section != null)
			locations.addAll(buildLocations(response.getSection("featuredLocations").getData()));
		locations.addAll(buildSolrLocations(response.getSection("searchResults").getData()));
		return locations;
	}

	/**
	 * A null array gives an empty list. A non-object entry is skipped, but because
	 * getLocationFromGyro catches its own JSONException, a malformed object still adds a partly
	 * filled Location.
	 */
	protected static List<Location> buildLocations(final JSONArray apiResults) {
		final List<Location> newLocations = new ArrayList<Location>();
		if(apiResults != null) { 
			for(int i = 0; i < apiResults.length(); ++i) {
				JSONObject jsonLocation;
				try {
					jsonLocation = apiResults.getJSONObject(i);
					newLocations.add(getLocationFromGyro(jsonLocation));
				} catch(final Exception e) {
					e.printStackTrace();
				}
			}
		}
		return newLocations;
	}
	
	/**
	 * The array must be non-null. A null from getLocationFromSolr is left out of the list.
	 */
	protected static List<Location> buildSolrLocations(final JSONArray apiResults){
		final List<Location> newLocations = new ArrayList<Location>();
		for(int i = 0; i < apiResults.length(); ++i) {
			try {
				final JSONObject jsonLocation = apiResults.getJSONObject(i);
				final Location location = getLocationFromSolr(jsonLocation);
				if(location != null)
					newLocations.add(location);
			}
			catch (final Exception e){
				e.printStackTrace();
			}
		}
		return newLocations;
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

	public Spanned getSpannedDescription() {
		return mSpannedDescription;
	}

	public String getAddress() {
		return mAddress;
	}

	public String getCity() {
		return mCity;
	}

	public String getState() {
		return mState;
	}

	public String getZipCode() {
		return mZipCode;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getPhone() {
		return mPhone;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getWebsite(){
		return mWebsite;
	}

	public Boolean getPick() {
		return mPick;
	}

	public Boolean getRecommended() {
		return mRecommended;
	}

	public Boolean getFeatured() {
		return mFeatured;
	}

	public String getImage() {
		return mImage;
	}


	/**
	 * Null from the JSON constructor or from a Gyro entry with no images.
	 */
	public String getImageThumb() {
		return mImageThumb;
	}

	public String getDistance() {
		return mDistance;
	}

	public Double getRawDistance(){
		return mRawDistance;
	}

	/**
	 * Set from data only on the Solr and Parcel paths; Gyro leaves it false and the JSON
	 * constructor leaves it null.
	 */
	public Boolean hasBestOfAward(){
		return mBestofaward;
	}

	public String getCuisine(){ return mCuisine; }


	
	/**
	 * No file descriptors are written, so no content flags are reported.
	 */
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Android rebuilds Locations from a Parcel through this field, which calls the Parcel
	 * constructor; newArray sizes arrays of them.
	 */
	public static final Parcelable.Creator<Location> CREATOR = new Parcelable.Creator<Location>() {
        public Location createFromParcel(Parcel in) {
            return new Location(in);
        }
 
        public Location[] newArray(int size) {
            return new Location[size];
        }
    };

	/**
	 * Write order must match the Parcel constructor. A null Boolean field, as the JSON constructor
	 * leaves it, is written as false, and a null raw distance as NaN.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(mObjid);
		out.writeString(mName);
		out.writeString(mDescription);
		out.writeString(mAddress);
		out.writeString(mCity);
		out.writeString(mState);
		out.writeString(mZipCode);
		out.writeString(mPrice);
		out.writeString(mPhone);
		out.writeString(mUrl);
		out.writeString(mWebsite);
		if(Boolean.TRUE.equals(mPick)) out.writeInt(1);
		else out.writeInt(0);
		if(Boolean.TRUE.equals(mRecommended)) out.writeInt(1);
		else out.writeInt(0);
		if(Boolean.TRUE.equals(mFeatured)) out.writeInt(1);
		else out.writeInt(0);
		out.writeString(mImage);
		out.writeString(mDistance);
		out.writeDouble(mRawDistance != null ? mRawDistance : Double.NaN);
		if(Boolean.TRUE.equals(mBestofaward)) out.writeInt(1);
		else out.writeInt(0);
		out.writeString(mCuisine);
	}

}
