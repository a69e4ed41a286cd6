/*
 * Picks a per-paper configuration at startup. onCreate indexes several parallel resource arrays
 * with one integer city index to derive the city id, base domain, ad-server domain and paper name.
 * It also starts an analytics session, sets the file cache limit and builds the location helper.
 * The API clients are created lazily from the base domain and kept in static fields, so they must
 * first be requested after onCreate. updateLocation fills the location and postal code fields that
 * the getters return. getIpv4Ip checks the inherited address against a dotted-quad pattern before
 * returning it.
 */
package com.dalbebex.lib.msa;

import android.content.Context;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.dalbebex.core.CoreApplication;
import com.dalbebex.lib.msa.io.MsaApiClient;
import com.dalbebex.lib.msa.io.SolrApiClient;
import com.dalbebex.lib.msa.util.GaTrackerHelper;
import com.dalbebex.log.VvmLogger;
import com.dalbebex.util.ApiClient;
import com.dalbebex.util.LocationHelper;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class Application extends CoreApplication {

  private static MsaApiClient mApiClient;
  private static SolrApiClient mSolrApiClient;
  private JSONArray mCategories;
  private String mCityId;
  private LocationHelper mLocationHelper;
  private Location mLocation;
  private String mZipCode;
  private static String mPaperName;
  private String mBaseDomain;
  private String mOasDomain;
  public static String mUaCityId;
  public static String mUaAccount;
  private static final String LOGTAG = "MSA-Application";
  protected GoogleAnalyticsTracker tracker;
  public static GaTrackerHelper gaTrackerHelper;
  /**
   * Passed to the file cache helper's setCacheLimit in onCreate.
   */
  private static final int FILE_CACHE_LIMIT = 1000;

  private final String mOasAgent = "android-sdk";

  public static final String YIELD_MO =
      "<html><head></head><body><div id=\"ym_YOUR_PLACEMENT_ID\" class=\"ym\"></div>"
          + "<script type=\"text/javascript\">(function(e,t){if(t._ym===void 0)"
          + "{t._ym=\"\";var m=e.createElement(\"script\");m.type=\"text/javascript\","
          + "m.async=!0,m.src=\"http://static.yieldmo.com/ym.m4.js\",(e.getElementsBy"
          + "TagName(\"head\")[0]||e.getElementsByTagName(\"body\")[0]).appendChild(m)"
          + "}else t._ym instanceof String||void 0===t._ym.chkPls||t._ym.chkPls()})"
          + "(document,window);</script></body></html>";

  @Override
  public void onCreate() {
    super.onCreate();
    Resources res = getResources();
    String[] paperUrls = res.getStringArray(R.array.paper_urls);
    String[] baseDomains = res.getStringArray(R.array.base_domains_qa);
    String[] cityId = res.getStringArray(R.array.cityid);
    String[] paperNames = res.getStringArray(R.array.paper_names);
    // The same index is applied to all four arrays, so each needs at least intCityId + 1 entries
    // or an ArrayIndexOutOfBoundsException is thrown.
    int intCityId = res.getInteger(R.integer.int_city_id);
    mCityId = cityId[intCityId];

    // set tracker id for different paper.
    String uaAccount = res.getString(R.string.ga_trackingId);
    CoreApplication.getVvmLogger().d(VvmLogger.VvmLogType.GA, LOGTAG, "id: " + uaAccount);

    //setup tracker stuff
    tracker = GoogleAnalyticsTracker.getInstance();
    // The 30 is the tracker's dispatch period in seconds.
    tracker.startNewSession(uaAccount, 30, this);
    gaTrackerHelper = new GaTrackerHelper();

    mBaseDomain = baseDomains[intCityId];
    // For example, a paper URL of example.com yields oascentral.example.com.
    mOasDomain = "oascentral." + paperUrls[intCityId];
    mPaperName = paperNames[intCityId];
    CoreApplication.getFileCacheHelper().setCacheLimit(FILE_CACHE_LIMIT);

    CoreApplication.getVvmLogger().v(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "mCityId:" + mCityId);
    CoreApplication.getVvmLogger().v(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "mBaseDomain:" + mBaseDomain);
    CoreApplication.getVvmLogger().v(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "oasDomain:" + mOasDomain);
    CoreApplication.getVvmLogger().v(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "ipAddress:" + ipAddress);
    CoreApplication.getVvmLogger().v(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "UaAccount:" + uaAccount);
    LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
    mLocationHelper = new LocationHelper(locationManager);
  }

  public ApiClient getApiClient() {
    return getApiClient(false);
  }

  public ApiClient getApiClient(boolean solr) {
    return solr ? getSolrApiClient() : getMsaApiClient();
  }

  /**
   * The client is created on the first call and held statically, so every later caller shares it.
   * A base domain that changes afterwards does not reach it.
   */
  public MsaApiClient getMsaApiClient() {
    if (mApiClient == null) {
      mApiClient = new MsaApiClient(getBaseDomain());
    }
    return mApiClient;
  }

  /**
   * Same lazy static pattern as getMsaApiClient, kept in a separate field, so the two clients are
   * independent.
   */
  public SolrApiClient getSolrApiClient() {
    if (mSolrApiClient == null) {
      mSolrApiClient = new SolrApiClient(getBaseDomain());
    }
    return mSolrApiClient;
  }

  public String getCityId() {
    return mCityId;
  }

  @Override
  public String getBaseDomain() {
    return this.mBaseDomain;
  }

  public JSONArray getCategories() {
    return mCategories;
  }

  public String getIpAddress() {
    return ipAddress;
  }

  public Location getLocation() {
    return mLocation;
  }

  public String getZipCode() {
    return mZipCode;
  }

  public static String getPaperName() {
    return mPaperName;
  }

  /**
   * Update the user location.
   *
   * @param handler
   *          return the location object for classes that require it.
   */
  public void updateLocation(final Handler handler) {
    // The callback stores whatever location arrives, even null. It always forwards the message to
    // the caller's handler, without waiting for the postal code lookup.
    mLocationHelper.getLocation(new StaticHandler() {
      @Override
      public void handleMessage(Message msg) {
        mLocation = (Location)msg.obj;
        // Copied into a final local so the worker thread keeps this fix even if mLocation is
        // replaced by a later update.
        final Location location = mLocation;
        if (location != null) {
          new Thread(new Runnable() {
            @Override
            public void run() {
              Geocoder geo = new Geocoder(getApplicationContext());
              try {
                // getFromLocation is a blocking lookup, so it runs on this thread, not the
                // caller's. An empty result makes get(0) throw; the exception is caught and
                // mZipCode keeps its previous value.
                List<Address> listAddress = geo.getFromLocation(location.getLatitude(),
                    location.getLongitude(), 1);
                mZipCode = listAddress.get(0).getPostalCode();
              } catch (Exception e) {
                CoreApplication.getVvmLogger().e(VvmLogger.VvmLogType.APPLICATION, LOGTAG,
                    "Error trying to get postal code");
              }
            }
          }, "ApplicationGetPostalCode").start();
        }
        handler.handleMessage(msg);
      }
    });
  }

  public boolean locationServicesEnabled() {
    // True exactly when the helper reports a location provider.
    return mLocationHelper.getLocationProvider() != null ? true : false;
  }

  public String getOasAgent() {
    return mOasAgent;
  }

  public String getOasDomain() {
    return mOasDomain;
  }

  public String getIpv4Ip() {
    Matcher matcher = null;
    // In each octet, [01]?\d\d? covers 0–199, 2[0-4]\d covers 200–249 and 25[0-5] covers 250–255.
    // The ^ and $ anchors force the whole string to match.
    Pattern IP_ADDRESS = Pattern.compile(
      "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."  +
      "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");

    if (IP_ADDRESS != null) {
      if (this.getIpAddress() != null) {
        matcher = IP_ADDRESS.matcher(this.getIpAddress());
      }
    } else {
      CoreApplication.getVvmLogger().e(VvmLogger.VvmLogType.APPLICATION, LOGTAG,
          "pattern is null");
    }

    // Fallback returned when the address is null or fails the pattern.
    String ipAddress = "192.168.0.0";
    if (matcher != null) {
      if (matcher.matches()) {
        ipAddress = this.getIpAddress();
      }
    } else {
      CoreApplication.getVvmLogger().e(VvmLogger.VvmLogType.APPLICATION, LOGTAG,
          "matcher is null");
    }

    return ipAddress;
  }

  /**
   * Empty subclass that gives the location callback in updateLocation a named Handler type.
   */
  public static class StaticHandler extends Handler {
  }

  @Override
  protected void setCompileLevel(){
    // Overrides the base hook so the inherited compile level is fixed at DEBUG.
    compileLevel = CoreApplication.CompileLevel.DEBUG;
  }
}
