/*
 * Turns server JSON into event records that screens can pass around as Parcelables. getEvents
 * picks a parser by response type. MSA results and Solr featured sections use the Gyro layout,
 * Solr search results use the Solr layout, and any other response gives an empty list. Both list
 * parsers start from the private no-argument constructor's empty-string defaults and overwrite
 * fields as they read them. writeToParcel and the Parcel constructor must keep the same field
 * order; the spanned name and thumbnail are not written but rebuilt when an event is read back.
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
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Event implements Parcelable {
	public static final String LOGTAG = "Event";

	// MSA constants
	public final static String KEY_OBJID = "objid";
	public final static String KEY_NAME = "name";
	public final static String KEY_TITLE = "title";
	public final static String KEY_DESCRIPTION = "description";
	public final static String KEY_PRICE = "eventprice";
	public final static String KEY_PHONE = "phone";
	public final static String KEY_URL = "link";
	public final static String KEY_GENRE = "genre";
	public final static String KEY_BYLINE = "byline";
	public final static String KEY_FEATURED = "featured";
	public final static String KEY_PICK = "criticspick";
	public final static String KEY_RECOMMENDED = "recommended";
	public final static String KEY_LOCATION = "locationname";
	public final static String KEY_ADDRESS = "locationaddress";
	public final static String KEY_CITY = "locationcity";
	public final static String KEY_STATE = "locationstate";
	public final static String KEY_ZIPCODE = "locationzip";
	public final static String KEY_WEBSITE = "website";
	public final static String KEY_IMAGE = "img";
	public final static String KEY_DISTANCE = "distance";
	public final static String KEY_DATE = "date";
	public final static String KEY_DATES = "dates";

	public final static String KEY_DISTANCE_MILES = "miles";
	public final static String KEY_DISTANCE_KILOMETERS = "kilometers";

	// GYRO constants
	public final static String KEY_GYRO_OBJID = "objid";
	public final static String KEY_GYRO_NAME = "Title";
	public final static String KEY_GYRO_FEATURED = "FeaturedToday";
	public final static String KEY_GYRO_FEATURED_CONCERT = "FeaturedConcert";
	public final static String KEY_GYRO_DESCRIPTION = "CapsuleDescription";
	public final static String KEY_GYRO_LOCATION = "Location";
	/**
	 * These Gyro keys are read from the nested Location object, not from the top level of the
	 * event.
	 */
	public final static String KEY_GYRO_LOCATION_NAME = "Name";
	public final static String KEY_GYRO_PHONE = "Phone";
	public final static String KEY_GYRO_ADDRESS = "Address";
	public final static String KEY_GYRO_CITY = "City";
	public final static String KEY_GYRO_STATE = "State";
	public final static String KEY_GYRO_ZIPCODE = "ZipCode";
	public final static String KEY_GYRO_IMAGE = "CapsuleImage";
	public final static String KEY_GYRO_DISTANCE = "Distance";
	public final static String KEY_GYRO_DISTANCE_MILES = "miles";
	public final static String KEY_GYRO_DISTANCE_KILOMETERS = "kilometers";
	public final static String KEY_GYRO_DATE = "FeaturedDate";
	public final static String KEY_GYRO_BYLINE = "Byline";
	public final static String KEY_GYRO_LINK = "URL";
	public final static String KEY_GYRO_PRICE = "Price";
	

	private int mObjid;
	private String mName;
	private String mTitle;
	private Spanned mSpannedName;
	private String mDescription;
	private String mPrice;
	private String mPhone;
	private String mUrl;
	private String mGenre;
	private String mByline;
	/**
	 * Boxed so the JSON constructor can store null when the featured key is null; the other paths
	 * store true or false.
	 */
	private Boolean mFeatured;
	private String mLocation;
	private String mAddress;
	private String mCity;
	private String mState;
	private String mZipCode;
	private String mImage;
	private String mDistance;
	private String mDate;

	/**
	 * Thumbnail URL. The Solr and Parcel paths derive it at size 176 through MediaServerHelper,
	 * while the Gyro path reuses the main image URL.
	 */
	private String mImageThumb;

	/**
	 * Required by the Parcelable contract; each event is rebuilt through the Parcel constructor.
	 */
	public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
		public Event createFromParcel(Parcel in) {
			return new Event(in);
		}

		public Event[] newArray(int size) {
			return new Event[size];
		}
	};

	/**
	 * Empty-string defaults mean fields a parser never reaches still read as blank. mTitle,
	 * mSpannedName and mImageThumb are left null.
	 */
	private Event() {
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
		mFeatured = false;
		mImage = "";
		mDistance = "";
		mDate = "";
		mByline = "";
		mLocation = "";
		mGenre = "";
	}

	/**
	 * Constructor used to build an MSA based event.
	 * 
	 * @param event
	 * @throws JSONException
	 */
	private Event(JSONObject event) throws JSONException {
		mObjid = event.getInt(KEY_OBJID);
		mName = event.getString(KEY_NAME);
		mTitle = event.getString(KEY_TITLE);

		// Only the first entry of the time array is kept; an empty array throws JSONException and
		// the constructor fails.
		JSONArray dates = event.getJSONArray("time");
		mDate = dates.getString(0);

		mDescription = event.getString(KEY_DESCRIPTION);
		mPrice = event.getString("price");
		mPhone = event.getString(KEY_PHONE);
		mUrl = event.getString("url");
		// A JSON null genre becomes an empty string rather than null.
		if (!event.isNull(KEY_GENRE))
			mGenre = event.getString(KEY_GENRE);
		else
			mGenre = "";

		mByline = event.getString(KEY_BYLINE);

		// Any non-zero integer counts as featured; a JSON null leaves mFeatured null rather than
		// false.
		if (!event.isNull(KEY_FEATURED)) {
			if (event.getInt(KEY_FEATURED) != 0)
				mFeatured = true;
			else
				mFeatured = false;
		} else {
			mFeatured = null;
		}

		mLocation = event.getString("location");
		mAddress = event.getString("address");
		mCity = event.getString("city");
		mState = event.getString("state");
		mZipCode = event.getString("zipcode");
		mImage = event.getString("image");

		String distance = "";
		// Example: 3.46 formats to "3.5 miles". A zero, negative or null distance leaves the field
		// empty, and the unit is always the plural here.
		if (!event.isNull(KEY_DISTANCE)) {
			Double miles = event.getDouble(KEY_DISTANCE);
			if (miles > 0) {
				DecimalFormat df = new DecimalFormat("#.#");
				distance = df.format(miles);
				distance = distance + " miles";
			}
		}

		mDistance = distance;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; any mismatch shifts every later
	 * field. The featured flag travels as an int, where 1 means true.
	 */
	public Event(Parcel in) {
		mObjid = in.readInt();
		mName = in.readString();
		mTitle = in.readString();
		mDate = in.readString();
		mDescription = in.readString();
		mPrice = in.readString();
		mPhone = in.readString();
		mUrl = in.readString();
		mGenre = in.readString();
		mByline = in.readString();
		if (in.readInt() == 1)
			mFeatured = true;
		else
			mFeatured = false;
		mLocation = in.readString();
		mAddress = in.readString();
		mCity = in.readString();
		mState = in.readString();
		mZipCode = in.readString();
		mImage = in.readString();
		mDistance = in.readString();

		// Neither value is parceled, so both are derived again here. The thumbnail is rebuilt from
		// the image at size 176 even for Gyro events, whose thumb was the main image.
		mSpannedName = Html.fromHtml(mName);

		mImageThumb = MediaServerHelper.replaceImageVersion(mImage, 176);

	}

	/**
	 * Dispatches on the runtime type, so a caller holding a plain ServerResponse still reaches the
	 * matching overload.
	 */
	public static List<Event> getEvents(ServerResponse response) {
		if (response instanceof MsaServerResponse) {
			return getEvents((MsaServerResponse) response);
		} else if (response instanceof SolrServerResponse) {
			return getEvents((SolrServerResponse) response);
		} else {
			return new ArrayList<Event>();
		}
	}

	public static List<Event> getEvents(MsaServerResponse response) {
		return buildEvents(response.getResults());
	}

	/**
	 * Featured events come first and are parsed with the Gyro layout, then search results follow
	 * with the Solr layout. A missing featuredEvents section just contributes nothing.
	 */
	public static List<Event> getEvents(SolrServerResponse response) {
		List<Event> events = new ArrayList<Event>();

		ServerDataSection featuredSection = response.getSection("featuredEvents");
		if (featuredSection != null) {
			events.addAll(buildEvents(response.getSection("featuredEvents").getData()));
		}

		events.addAll(buildSolrEvents(response.getSection("searchResults").getData()));

		return events;
	}

	/**
	 * A bad array element is skipped, and so is an element whose fields fail to parse, for which
	 * getEventFromGyro returns null.
	 */
	private static List<Event> buildEvents(JSONArray results) {
		List<Event> events = new ArrayList<Event>();
		for (int i = 0; i < results.length(); i++) {
			try {
				JSONObject jsonEvent = results.getJSONObject(i);
				Event event = getEventFromGyro(jsonEvent);
				if (event != null)
					events.add(event);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return events;
	}

	/**
	 * No null check is needed, since getEventFromSolr returns an event even after a JSON error.
	 * Only a non-object element or a non-JSON exception during parsing is logged and skipped.
	 */
	private static List<Event> buildSolrEvents(JSONArray results) {
		List<Event> events = new ArrayList<Event>();
		for (int i = 0; i < results.length(); i++) {
			try {
				JSONObject jsonEvent = results.getJSONObject(i);
				events.add(getEventFromSolr(jsonEvent));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return events;
	}

	/**
	 * Reads the Gyro layout. Any JSONException, including a missing key, is logged and discards
	 * the whole event by returning null.
	 */
	private static Event getEventFromGyro(JSONObject json) {
		Event event = new Event();

		try {
			event.mObjid = json.getInt(KEY_GYRO_OBJID);

			event.mName = json.getString(KEY_GYRO_NAME);
			event.mSpannedName = Html.fromHtml(event.mName);

			// the server may return the string "null" instead of null, so check for that
			event.mDescription = (json.getString(KEY_GYRO_DESCRIPTION).toLowerCase().equals("null")) ? ""
					: json.getString(KEY_GYRO_DESCRIPTION);
			// An empty description, including one that was the text "null" in any case, falls back
			// to RetailDescription with the same "null" check.
			if (event.mDescription.equals(""))
				event.mDescription = (json.getString("RetailDescription").toLowerCase().equals("null")) ? ""
						: json.getString("RetailDescription");

			// get the location info
			JSONObject jsonLocation = json.getJSONObject(KEY_GYRO_LOCATION);
			event.mLocation = jsonLocation.getString(KEY_GYRO_LOCATION_NAME);
			event.mPhone = jsonLocation.getString(KEY_GYRO_PHONE);
			event.mAddress = jsonLocation.getString(KEY_GYRO_ADDRESS);
			event.mCity = jsonLocation.getString(KEY_GYRO_CITY);
			event.mState = jsonLocation.getString(KEY_GYRO_STATE);
			event.mZipCode = jsonLocation.getString(KEY_GYRO_ZIPCODE);

			// Distance is not read from this layout, so it stays blank.
			event.mDistance = "";

			event.mPrice = json.getString(KEY_GYRO_PRICE);

			// get the date, falling back to the first display time
			event.mDate = json.getString(KEY_GYRO_DATE);
			// Only a lowercase "null" triggers the fallback, unlike the case-insensitive
			// description check. An empty Time array throws and the event is dropped.
			if (event.mDate.equals("") || event.mDate.equals("null")) {
				event.mDate = json.getJSONArray("Time").getJSONObject(0).getString("display");
			}

			event.mByline = json.getString(KEY_GYRO_BYLINE);

			event.mFeatured = false;

			// get the image
			event.mImage = json.getString(KEY_GYRO_IMAGE);
			// Only an empty CapsuleImage falls back; the text "null" is kept as the image.
			if (event.mImage.equals("")) {
				event.mImage = json.getString("RetailImage");
			}
			// we don't get the thumb image so set it as the main image
			event.mImageThumb = event.mImage;

			// an event is featured when it is featured today or a featured concert
			if (json.getInt(KEY_GYRO_FEATURED) == 1 || json.getInt(KEY_GYRO_FEATURED_CONCERT) == 1) {
				event.mFeatured = true;
			} else {
				event.mFeatured = false;
			}

			// optString gives an empty string when URL is absent, so a missing link never drops
			// the event.
			event.mUrl = json.optString(KEY_GYRO_LINK);

		} catch (JSONException ex) {
			ex.printStackTrace();
			CoreApplication.getVvmLogger().e(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "Error trying to build location from GYRO");
			return null;
		}
		return event;
	}

	/**
	 * A JSONException stops filling fields but still returns the event. Fields not yet reached
	 * keep their constructor defaults.
	 */
	private static Event getEventFromSolr(JSONObject json) {
		Event event = new Event();

		try {
			// Every getString below throws on a missing key, which stops filling at that point.
			event.mObjid = json.getInt(KEY_OBJID);

			// Name and title holding the text "null" in any case become empty. The spanned name is
			// built after this replacement.
			event.mName = (json.getString(KEY_NAME).toLowerCase().equals("null")) ? "" : json.getString(KEY_NAME);
			event.mTitle = (json.getString(KEY_TITLE).toLowerCase().equals("null")) ? "" : json.getString(KEY_TITLE);
			event.mSpannedName = Html.fromHtml(event.mName);

			event.mDescription = (json.getString(KEY_DESCRIPTION).toLowerCase().equals("null")) ? "" : json
					.getString(KEY_DESCRIPTION);

			event.mAddress = json.getString(KEY_ADDRESS);
			event.mCity = json.getString(KEY_CITY);
			event.mState = json.getString(KEY_STATE);
			event.mZipCode = json.getString(KEY_ZIPCODE);

			event.mPrice = json.getString(KEY_PRICE);

			// set dates
			if (!json.isNull(KEY_DATES)) {
				JSONArray dates = json.getJSONArray(KEY_DATES);
				for (int i = 0; i < dates.length(); i++) {
					if (i == 0) {
						event.mDate = dates.getString(i);
					} else {
						event.mDate = event.mDate + ", " + dates.getString(i);
					}
				}
			}
			// otherwise get the single date
			else if (!json.isNull(KEY_DATE)) {
				event.mDate = json.getString(KEY_DATE);

				// Only decides whether to reformat. The parse below also needs the string to
				// start in "yyyy-MM-dd HH:mm:ss" form, or the date is kept as sent.
				Pattern p = Pattern.compile("((19|20)\\d{2})-([1-9]|0[1-9]|1[0-2])-(0[1-9]|[1-9]|[12][0-9]|3[01])");
				Matcher m = p.matcher(event.mDate);

				// has a date in the date string, convert them to legible format
				if (m.find()) {
					// Locale.US keeps month names and AM/PM markers in English whatever the device
					// locale.
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
					// This ParsePosition overload returns null instead of throwing when the text
					// doesn't match, and the next statement then keeps the raw string.
					java.util.Date inputDate = simpleDateFormat.parse(event.mDate, new ParsePosition(0));

					simpleDateFormat = new SimpleDateFormat("MMMM d, yyyy h:mm aa", Locale.US);
					String dateString = (inputDate != null) ? simpleDateFormat.format(inputDate) : event.mDate;
					event.mDate = dateString;
				}
			}

			// locationname is an array whose entries are joined with ", "; an empty array leaves
			// the default empty location.
			JSONArray locationNames = json.getJSONArray(KEY_LOCATION);
			for (int i = 0; i < locationNames.length(); i++) {
				if (i == 0) {
					event.mLocation = locationNames.getString(i);
				} else {
					event.mLocation += ", " + locationNames.getString(i);
				}
			}

			// The phone comes from the nested location object under the Gyro Phone key, while the
			// address fields above come from the top level.
			JSONObject location = json.getJSONObject("location");
			event.mPhone = location.getString(KEY_GYRO_PHONE);

			event.mUrl = json.optString(KEY_URL);

			// Unlike the other paths, a null genre stays null here rather than becoming empty.
			event.mGenre = (!json.isNull(KEY_GENRE)) ? json.getString(KEY_GENRE) : null;
			event.mFeatured = false;

			event.mImage = json.getString(KEY_IMAGE);
			event.mImageThumb = MediaServerHelper.replaceImageVersion(event.mImage, 176);
			String distance = "";
			Double miles = 0.0;
			// distance is either an object holding miles or a plain number
			try {
				JSONObject jsonDistance = json.getJSONObject(KEY_DISTANCE);
				miles = jsonDistance.getDouble(KEY_DISTANCE_MILES);
			} catch (JSONException ex) {
				// When distance is not an object it is read as a number. If that fails too, the
				// outer catch ends parsing and the distance stays empty.
				miles = json.getDouble(KEY_DISTANCE);
			}
			
			// Example: 1.04 and 0.96 both format to "1" and read "1 mile", while 2.36 becomes "2.4
			// miles". Zero or negative leaves the distance empty.
			if (miles > 0) {
				DecimalFormat df = new DecimalFormat("#.#");
				distance = df.format(miles);

				if (distance.equals("1")) {
					distance = distance + " mile";
				} else {
					distance = distance + " miles";
				}

			}
			
			event.mDistance = distance;

		} catch (JSONException ex) {
			ex.printStackTrace();
			CoreApplication.getVvmLogger().e(VvmLogger.VvmLogType.APPLICATION, LOGTAG,
					"Error trying to build location from solr");
		}
		return event;
	}

	public int getObjid() {
		return mObjid;
	}

	public String getName() {
		return mName;
	}

	public String getTitle() {
		return mTitle;
	}

	public Spanned getSpannedName() {
		return mSpannedName;
	}

	public String getDate() {
		return mDate;
	}

	public String getDescription() {
		return mDescription;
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

	public String getGenre() {
		return mGenre;
	}

	public String getByline() {
		return mByline;
	}

	/**
	 * Returns null only for events built by the JSON constructor with a null featured key.
	 */
	public Boolean getFeatured() {
		return mFeatured;
	}

	public String getLocation() {
		return mLocation;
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

	public String getImage() {
		return mImage;
	}

	public String getImageThumb() {
		return mImageThumb;
	}

	public String getDistance() {
		return mDistance;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Field order must match the Parcel constructor. mSpannedName and mImageThumb are not written,
	 * and mFeatured is encoded as 1 or 0.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(mObjid);
		out.writeString(mName);
		out.writeString(mTitle);
		out.writeString(mDate);
		out.writeString(mDescription);
		out.writeString(mPrice);
		out.writeString(mPhone);
		out.writeString(mUrl);
		out.writeString(mGenre);
		out.writeString(mByline);
		if (mFeatured)
			out.writeInt(1);
		else
			out.writeInt(0);
		out.writeString(mLocation);
		out.writeString(mAddress);
		out.writeString(mCity);
		out.writeString(mState);
		out.writeString(mZipCode);
		out.writeString(mImage);
		out.writeString(mDistance);
	}

}
