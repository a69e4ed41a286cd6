/*
 * Builds movie records from search-service JSON and passes them between Android components as
 * Parcelables. A response enters through getFilm, which sends each object in the "searchResults"
 * section to getFilmFromSolr. That parser strips HTML, trims text, joins name arrays into comma
 * lists and parses release-date strings into Date objects. The Parcel constructor and
 * writeToParcel must handle the same fields in the same order. The parser and the Parcel
 * constructor both rebuild the cached release-date text from the parsed list through
 * getReleaseDate.
 */
package com.dalbebex.lib.msa.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;

import com.dalbebex.core.CoreApplication;
import com.dalbebex.lib.msa.io.SolrServerResponse;
import com.dalbebex.log.VvmLogger;
import com.dalbebex.models.ServerResponse;
import com.dalbebex.util.MediaServerHelper;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Film implements Parcelable {
    public static final String LOGTAG = "Film";

    // JSON keys
    public static final String KEY_OBJID = "objid";
    public static final String KEY_CINEMASOURCEID = "cinemasourceid";
    public static final String KEY_SCORE = "score";
    public static final String KEY_CITYCODE = "citycode";
    public static final String KEY_DATE = "date";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_HASTRAILER = "hastrailer";
    public static final String KEY_MEDIUM = "medium";
    public static final String KEY_POSTER = "poster";
    public static final String KEY_RATING = "rating";
    public static final String KEY_SPELL = "spell";
    public static final String KEY_TITLE = "title";
    public static final String KEY_UNIQUEID = "uniqueid";
    public static final String KEY_WEBDESCRIPTION = "webdescription";
    public static final String KEY_WEBTITLE = "webtitle";
    public static final String KEY_BLURB = "blurb";
    public static final String KEY_IMAGE = "img";
    public static final String KEY_LINK = "link";
    public static final String KEY_RDATE = "rdate";
    public static final String KEY_RUNNING_TIME = "runningtime";
    public static final String KEY_TRAILERLINK = "trailerlink";
    public static final String KEY_SHOWTIMESLINK = "showtimeslink";
    public static final String KEY_CAST = "cast";
    public static final String KEY_DIRECTOR = "director";
    public static final String KEY_GENRE = "genre";
    public static final String KEY_PRODUCER = "producer";
    public static final String KEY_WRITER = "writer";
    public static final String KEY_CRITICSPICK = "criticspick";
    public static final String KEY_ATTRIBUTES = "attributes";
    public static final String KEY_CAPSULE = "capsule";
    public static final String KEY_REVIEWER = "reviewer";
    public static final String KEY_ADVISORY = "advisory";
    public static final String KEY_RELEASEDATE = "releasedate";

    // Member fields
    private int mObjid = 0;
    /**
     * String fields start empty. The parser sets description, web description, image and capsule
     * to null when the feed holds JSON null, so callers of those getters can receive null.
     */
    private String mCinemaSourceId = "";
    private String mScore = "";
    private String mCitycode = "";
    private String mDate = "";
    private String mDescription = "";
    private boolean mHasTrailer = false;
    private String mMedium = "";
    private String mPoster = "";
    private String mRating = "";
    private String mSpell = "";
    private String mTitle = "";
    private String mUniqueId = "";
    private String mWebDescription = "";
    private String mBlurb = "";
    private String mImage = "";
    private String mImageThumb = "";
    private String mLink = "";
    private String mRdate = "";
    private String mRunTime = "";
    private String mTrailerLink = "";
    private String mShowtimesLink = "";
    private String mCast = "";
    private String mDirector = "";
    private String mGenre = "";
    private String mProducer = "";
    private String mWriter = "";
    private boolean mCriticspick = false;
    private String mCapsule = "";
    private String mReviewer = "";
    private String mAdvisory = "";
    /**
     * Display text of mReleaseDate, computed once by the parser and by the Parcel constructor.
     * getSpannedReleaseDate returns it without reformatting.
     */
    private String mSpannedReleaseDate = "";
    /**
     * Has no initializer. The private constructor and the parser assign it, and the Parcel
     * constructor leaves it null if the parcelled text is not valid JSON.
     */
    private JSONArray mAttributes;
    /**
     * Holds only dates that parsed; getReleaseDate formats this list in its stored order.
     */
    private List<Date> mReleaseDate = new ArrayList<Date>();

    /**
     * Called only from getFilmFromSolr, so that parsed films start with an empty attribute array.
     */
    private Film() {
        mAttributes = new JSONArray();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any mismatch would shift every
     * later value into the wrong field. Booleans travel as ints, where 1 means true.
     */
    public Film(Parcel in) {
        mObjid = in.readInt();
        mCinemaSourceId = in.readString();
        mScore = in.readString();
        mCitycode = in.readString();
        mDate = in.readString();
        mDescription = in.readString();
        mHasTrailer = (in.readInt() == 1);
        mMedium = in.readString();
        mPoster = in.readString();
        mRating = in.readString();
        mSpell = in.readString();
        mTitle = in.readString();
        mUniqueId = in.readString();
        mWebDescription = in.readString();
        mBlurb = in.readString();
        mImage = in.readString();
        mImageThumb = in.readString();
        mLink = in.readString();
        mRdate = in.readString();
        mRunTime = in.readString();
        mTrailerLink = in.readString();
        mShowtimesLink = in.readString();
        mCast = in.readString();
        mDirector = in.readString();
        mGenre = in.readString();
        mProducer = in.readString();
        mWriter = in.readString();
        mCapsule = in.readString();
        mReviewer = in.readString();
        mAdvisory = in.readString();
        mCriticspick = (in.readInt() == 1);
        try {
            // A JSONException here leaves mAttributes null, which getAttributes reports as "None
            // listed".
            mAttributes = new JSONArray(in.readString());
        } catch (JSONException ex) {
        }
        // Restores the list that writeToParcel wrote as a Serializable.
        mReleaseDate = (List<Date>) in.readSerializable();
        // Recomputed from the restored dates because writeToParcel does not write the cached text.
        mSpannedReleaseDate = getReleaseDate();
    }

    /**
     * Uses getString, getInt, getBoolean and getJSONArray, which throw JSONException when a key is
     * missing or has the wrong type. Only score and criticspick use optString, which yields ""
     * when the key is absent. When an exception is thrown, the error is logged and the partly
     * filled film is still returned: fields set before the failure keep their parsed values and
     * the rest keep their defaults.
     */
    private static Film getFilmFromSolr(JSONObject json) {
        Film film = new Film();
        try {
            film.mObjid = json.getInt(KEY_OBJID);
            film.mCinemaSourceId = json.getString(KEY_CINEMASOURCEID).trim();
            film.mScore = json.optString(KEY_SCORE).trim();
            film.mCitycode = json.getString(KEY_CITYCODE).trim();
            film.mDate = json.getString(KEY_DATE).trim();
            film.mDescription = Html.fromHtml(json.getString(KEY_DESCRIPTION)).toString().trim();  // it's ok if this is null
            // getString returns JSON null as the text "null", and fromHtml keeps it as that text.
            // This check turns it into a real null.
            if (film.mDescription.equals("null")) {
                film.mDescription = null;
            }
            film.mHasTrailer = json.getBoolean(KEY_HASTRAILER);
            film.mMedium = json.getString(KEY_MEDIUM).trim();
            film.mPoster = json.getString(KEY_POSTER).trim();
            film.mRating = json.getString(KEY_RATING).trim();
            film.mSpell = json.getString(KEY_SPELL).trim();
            film.mTitle = Html.fromHtml(json.getString(KEY_TITLE)).toString().trim();
            film.mUniqueId = json.getString(KEY_UNIQUEID).trim();
            film.mWebDescription = Html.fromHtml(json.getString(KEY_WEBDESCRIPTION)).toString().trim();
            if (film.mWebDescription.equals("null")) {
                film.mWebDescription = null;
            }
            film.mBlurb = json.getString(KEY_BLURB).trim();
            film.mImage = json.getString(KEY_IMAGE).trim();
            if (film.mImage.equals("null")) {
                film.mImage = null;
            } else {
                // Normalises the image reference through MediaServerHelper with version 0. The
                // thumbnail below is derived from this result, so the order of the two steps
                // matters.
                film.mImage = MediaServerHelper.replaceImageVersion(film.mImage, 0);
            }
            film.mLink = json.getString(KEY_LINK).trim();
            film.mRdate = json.getString(KEY_RDATE).trim();
            film.mRunTime = json.getString(KEY_RUNNING_TIME).trim();
            // For example, "120" becomes "120 minutes". An empty value stays empty rather than
            // becoming " minutes".
            if (!film.mRunTime.equals("")) {
                film.mRunTime += " minutes";
            }
            film.mTrailerLink = json.getString(KEY_TRAILERLINK).trim();
            film.mShowtimesLink = json.getString(KEY_SHOWTIMESLINK).trim();
            // Only the exact string "1" counts as true; a missing key gives "" and therefore
            // false.
            film.mCriticspick = json.optString(KEY_CRITICSPICK).equals("1");
            film.mAttributes = json.getJSONArray(KEY_ATTRIBUTES);
            // join wraps string elements in quotes, so ["A","B"] joins as "A", "B" with the quote
            // marks included. Removing the quotes leaves A, B. The other name arrays below follow
            // the same pattern.
            film.mCast = json.getJSONArray(KEY_CAST)
                             .join(", ")
                             .replace("\"", "")
                             .trim();
            film.mDirector = json.getJSONArray(KEY_DIRECTOR)
                                 .join(", ")
                                 .replace("\"", "")
                                 .trim();

            // Also removes backslashes, which JSON escaping can leave in the joined text.
            film.mGenre = json.getJSONArray(KEY_GENRE)
                              .join(", ")
                              .replace("\"", "")
                              .trim()
                              .replace("\\", "");

            film.mProducer = json.getJSONArray(KEY_PRODUCER)
                                 .join(", ")
                                 .replace("\"", "")
                                 .trim();
            film.mWriter = json.getJSONArray(KEY_WRITER)
                               .join(", ")
                               .replace("\"", "")
                               .trim();
            // Same image reference requested with version 176, stored as the thumbnail.
            film.mImageThumb = MediaServerHelper.replaceImageVersion(film.mImage, 176);

            // Unlike the description and title, the capsule text is not trimmed.
            film.mCapsule = Html.fromHtml(json.getString(KEY_CAPSULE)).toString();
            if (film.mCapsule.equals("null")) {
                film.mCapsule = null;
            }
            // Reviewer and advisory are stored exactly as received, with no HTML stripping or
            // trimming.
            film.mReviewer = json.getString(KEY_REVIEWER);
            film.mAdvisory = json.getString(KEY_ADVISORY);

            film.mReleaseDate = new ArrayList<Date>();
            // The array is looked up again on every pass. An entry that fails to parse is skipped,
            // because convertDate returns null and getReleaseDate cannot format a null Date.
            for (int i = 0; i < json.getJSONArray(KEY_RELEASEDATE).length(); i++) {
                String date = json.getJSONArray(KEY_RELEASEDATE).getString(i);
                Date releaseDate = convertDate(date);
                if (releaseDate != null) {
                    film.mReleaseDate.add(releaseDate);
                }
            }
            // Must run after the loop so that the cached text reflects every date that parsed.
            film.mSpannedReleaseDate = film.getReleaseDate();
        } catch (JSONException e) {
            CoreApplication.getVvmLogger().e(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "Error trying to build film object from solr");
        }
        return film;
    }

    /**
     * Expects text with a literal T between date and time and a trailing literal Z. A new
     * formatter is built on each call. A malformed string or a null input is caught, and the
     * method returns null so the caller can skip the entry.
     */
    private static Date convertDate(String date) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        Date convertedDate = null;
        try {
            convertedDate = formatter.parse(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertedDate;
    }

    /**
     * Only Solr responses yield films; any other response type gives an empty list rather than
     * null.
     */
    public static List<Film> getFilm(ServerResponse serverResponse) {
        List<Film> films;
        if (serverResponse instanceof SolrServerResponse) {
            films = getFilm((SolrServerResponse) serverResponse);
        } else {
            films = new ArrayList<Film>();
        }
        return films;
    }

    /**
     * Reads the data array of the "searchResults" section and turns each object in it into a Film.
     */
    public static List<Film> getFilm(SolrServerResponse serverResponse) {
        return buildSolrFilm(serverResponse.getSection("searchResults")
                                           .getData());
    }

    /**
     * An entry that is not a JSON object throws here and is skipped. A JSON error inside
     * getFilmFromSolr is caught there, so that entry is still added as a partly filled film.
     */
    private static List<Film> buildSolrFilm(JSONArray results) {
        List<Film> films = new ArrayList<>();
        for (int i = 0; i < results.length(); i++) {
            try {
                JSONObject jsonFilm = results.getJSONObject(i);
                films.add(getFilmFromSolr(jsonFilm));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return films;
    }

    public int getObjid() {
        return mObjid;
    }

    public String getCinemaSourceid() {
        return mCinemaSourceId;
    }

    public String getScore() {
        return mScore;
    }

    public String getCitycode() {
        return mCitycode;
    }

    public String getDate() {
        return mDate;
    }

    public String getDescription() {
        return mDescription;
    }

    public boolean hasTrailer() {
        return mHasTrailer;
    }

    public String getMedium() {
        return mMedium;
    }

    public String getPoster() {
        return mPoster;
    }

    public String getRating() {
        return mRating;
    }

    public String getSpell() {
        return mSpell;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getUniqueId() {
        return mUniqueId;
    }

    public String getWebDescription() {
        return mWebDescription;
    }

    public String getBlurb() {
        return mBlurb;
    }

    public String getImage() {
        return mImage;
    }

    public String getImageThumb() {
        return mImageThumb;
    }

    public String getLink() {
        return mLink;
    }

    public String getRdate() {
        return mRdate;
    }

    public String getRunTime() {
        return mRunTime;
    }

    public String getTrailerLink() {
        return mTrailerLink;
    }

    public String getShowtimesLink() {
        return mShowtimesLink;
    }

    public String getCast() {
        return mCast;
    }

    public String getDirector() {
        return mDirector;
    }

    public String getGenre() {
        return mGenre;
    }

    public String getProducer() {
        return mProducer;
    }

    /**
     * Formats each date as MM/dd/yy and joins the results with a comma and two spaces. Two dates
     * give "MM/dd/yy,  MM/dd/yy", and an empty list gives "".
     */
    public String getReleaseDate() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy", Locale.US);
        ArrayList<String> releaseDates = new ArrayList<>();
        for (Date date : mReleaseDate) {
            releaseDates.add(dateFormat.format(date));
        }
        return TextUtils.join(",  ", releaseDates);
    }

    /**
     * Returns the text cached at build or unparcel time instead of formatting the list again.
     */
    public String getSpannedReleaseDate() {
        return mSpannedReleaseDate;
    }

    public String getWriter() {
        return mWriter;
    }

    public String getCapsule() {
        return mCapsule;
    }

    public boolean hasCriticsPick() {
        return mCriticspick;
    }

    public String getReviewer() {
        return mReviewer;
    }

    public String getAdvisory() {
        return mAdvisory;
    }

    /**
     * Joins the attributes with ", ". Returns "None listed" when the array is null, empty, or
     * cannot be joined.
     */
    public String getAttributes() {
        if (mAttributes != null && mAttributes.length() > 0) {
            try {
                return mAttributes.join(", ");
            } catch (JSONException e) {
            }
        }
        return "None listed";
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written to the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor field for field. mSpannedReleaseDate is not
        // written, because the reader rebuilds it.
        dest.writeInt(mObjid);
        dest.writeString(mCinemaSourceId);
        dest.writeString(mScore);
        dest.writeString(mCitycode);
        dest.writeString(mDate);
        dest.writeString(mDescription);
        dest.writeInt(mHasTrailer ? 1 : 0);
        dest.writeString(mMedium);
        dest.writeString(mPoster);
        dest.writeString(mRating);
        dest.writeString(mSpell);
        dest.writeString(mTitle);
        dest.writeString(mUniqueId);
        dest.writeString(mWebDescription);
        dest.writeString(mBlurb);
        dest.writeString(mImage);
        dest.writeString(mImageThumb);
        dest.writeString(mLink);
        dest.writeString(mRdate);
        dest.writeString(mRunTime);
        dest.writeString(mTrailerLink);
        dest.writeString(mShowtimesLink);
        dest.writeString(mCast);
        dest.writeString(mDirector);
        dest.writeString(mGenre);
        dest.writeString(mProducer);
        dest.writeString(mWriter);
        dest.writeString(mCapsule);
        dest.writeString(mReviewer);
        dest.writeString(mAdvisory);
        dest.writeInt(mCriticspick ? 1 : 0);
        dest.writeString(mAttributes.toString());
        // The cast works because every path in this class holds mReleaseDate as an ArrayList,
        // which is Serializable.
        dest.writeSerializable((Serializable) mReleaseDate);
    }

    /**
     * Android looks up this static field by name to rebuild Film objects from a Parcel.
     */
    public static final Parcelable.Creator<Film> CREATOR = new Parcelable.Creator<Film>() {
        public Film createFromParcel(Parcel in) {
            return new Film(in);
        }

        public Film[] newArray(int size) {
            return new Film[size];
        }
    };
}
