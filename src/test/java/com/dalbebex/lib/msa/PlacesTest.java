/*
 * Checks the restaurants and bars & clubs lists against ContentData, the data set the lists are
 * expected to show, both through the UI and through the loader and client beneath it. UI tests
 * launch the app, open a list from the menu, and use places() to read Location items from the list
 * fragment's adapter. They then compare counts and objid sets with what ContentData predicts: a
 * first page holds every featured place plus PAGE search results. The remaining tests call
 * LocationDataLoader and SolrApiClient directly, overriding getResponse to record each request
 * URI. One builds a response by hand to see which incomplete records Location.getLocations keeps.
 */
package com.dalbebex.lib.msa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.dalbebex.lib.msa.io.SolrApiClient;
import com.dalbebex.lib.msa.io.SolrServerResponse;
import com.dalbebex.lib.msa.loader.LocationDataLoader;
import com.dalbebex.lib.msa.model.Location;
import com.dalbebex.lib.msa.model.OasUrl;
import com.dalbebex.lib.msa.ui.BarsAndClubsListActivity;
import com.dalbebex.lib.msa.ui.LocationDetailsActivity;
import com.dalbebex.lib.msa.ui.RestaurantsListActivity;
import com.dalbebex.stubs.ContentData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Restaurants and Bars & clubs lists, their filters and the place screen, from the app's start. */
public class PlacesTest extends AppTestBase {

    /** Results per page: BaseListFragment.DEFAULT_COUNT, the stand-in's page size. */
    private static final int PAGE = 10;

    /** The stand-in's data set, the same on every run: what the lists should show. */
    private final ContentData data = new ContentData();

    @Test
    public void restaurantsListPagesFromTheFooterAndStartsAfreshWhenReopened() {
        // launch opens the news screen, and the menu click then leads to the restaurants list.
        Activity restaurants = AppStart.click(AppStart.launch(), R.id.button_menu_restaurants);
        assertTrue(restaurants instanceof RestaurantsListActivity);
        // For example, with 3 featured restaurants the first page shows 3 + 10 = 13 places.
        int firstPage = featured(data.restaurants) + PAGE;
        assertEquals(firstPage, places(restaurants, R.id.fragment_restaurantslist).size());

        more(restaurants, R.id.fragment_restaurantslist);
        List<Location> twoPages = places(restaurants, R.id.fragment_restaurantslist);
        // One "More" adds exactly PAGE new objids. Equal list and set sizes show that no place
        // appears twice.
        assertEquals(firstPage + PAGE, ids(twoPages).size());
        assertEquals(twoPages.size(), ids(twoPages).size());

        // Back through the drawer: the new screen's first page replaces the pages gathered before.
        Activity again = AppStart.click(AppStart.click(restaurants, R.id.button_menu_news), R.id.button_menu_restaurants);
        assertEquals(firstPage, places(again, R.id.fragment_restaurantslist).size());
        more(again, R.id.fragment_restaurantslist);
        assertEquals(firstPage + PAGE, places(again, R.id.fragment_restaurantslist).size());
    }

    @Test
    public void restaurantsFiltersApplyFeatureAndBestOfAndTheBarResetClearsThem() {
        Activity restaurants = AppStart.click(AppStart.launch(), R.id.button_menu_restaurants);
        openFilters(restaurants);
        Spinner features = (Spinner) restaurants.findViewById(R.id.feature_spinner);
        // Counts the "Feature - All" entries. Exactly one, at position 0, shows the default entry
        // was not added twice.
        int defaults = 0;
        for (int i = 0; i < features.getCount(); i++) {
            if (features.getItemAtPosition(i).toString().equals("Feature - All")) defaults++;
        }
        assertEquals("Feature - All", features.getItemAtPosition(0).toString());
        assertEquals(1, defaults);
        // Position 1 is the first real feature. Its label is kept to build the expected ids and
        // the bar text.
        String feature = features.getItemAtPosition(1).toString();
        features.setSelection(1);
        ((RadioButton) restaurants.findViewById(R.id.filter_sort_bestof)).setChecked(true);
        restaurants.findViewById(R.id.button_filter_go).performClick();
        AppStart.settle();

        Set<Integer> expected = new TreeSet<Integer>();
        for (ContentData.Item it : data.restaurants) {
            // The expected ids are the places that are both best-of and carry the chosen feature.
            if (it.bestof && it.features.contains(feature)) expected.add(it.objid);
        }
        // A non-empty expectation stops the comparison below from passing on an empty list.
        assertFalse(expected.isEmpty());
        // Comparing id sets ignores row order but requires exactly the matching places, featured
        // ones included.
        assertEquals(expected, ids(places(restaurants, R.id.fragment_restaurantslist)));
        // The bar describes the active filters as "BestOf with <feature>".
        assertTrue(AppStart.screenText(restaurants).contains("BestOf with " + feature));

        restaurants.findViewById(R.id.reset_filters).performClick();
        AppStart.settle();
        // Reset restores the unfiltered first page, featured places plus one page.
        assertEquals(featured(data.restaurants) + PAGE,
                places(restaurants, R.id.fragment_restaurantslist).size());
        assertFalse(AppStart.screenText(restaurants).contains("BestOf"));

        // The reset panel no longer holds the flag, so the next search does not send it again.
        openFilters(restaurants);
        restaurants.findViewById(R.id.button_filter_go).performClick();
        AppStart.settle();
        assertEquals(featured(data.restaurants) + PAGE,
                places(restaurants, R.id.fragment_restaurantslist).size());
        assertFalse(AppStart.screenText(restaurants).contains("BestOf"));
    }

    @Test
    public void barsAndClubsListFiltersByNeighborhoodAndOpensTheBarsPlaceScreen() {
        Activity bars = AppStart.click(AppStart.launch(), R.id.button_menu_bars_clubs);
        assertTrue(bars instanceof BarsAndClubsListActivity);
        assertEquals(featured(data.bars) + PAGE, places(bars, R.id.fragment_barsandclubslist).size());

        openFilters(bars);
        Spinner hoods = (Spinner) bars.findViewById(R.id.neighborhood_spinner);
        // Selects the entry labelled "Harbor"; if there is none, the spinner keeps its current
        // selection.
        for (int i = 0; i < hoods.getCount(); i++) {
            if (hoods.getItemAtPosition(i).toString().equals("Harbor")) hoods.setSelection(i);
        }
        bars.findViewById(R.id.button_filter_go).performClick();
        AppStart.settle();
        Set<Integer> expected = new TreeSet<Integer>();
        for (ContentData.Item it : data.bars) {
            // The shown ids must equal every Harbor bar. So no featured bar from another region
            // may appear, and all Harbor bars must fit in what is shown.
            if (it.region.equals("Harbor")) expected.add(it.objid);
        }
        List<Location> shown = places(bars, R.id.fragment_barsandclubslist);
        assertEquals(expected, ids(shown));
        assertTrue(AppStart.screenText(bars).contains("in Harbor"));

        Activity place = openRow(bars, R.id.fragment_barsandclubslist, 0);
        assertTrue(place instanceof LocationDetailsActivity);
        // The place screen learns its kind from the "type" extra.
        assertEquals(LocationDetailsActivity.TYPE_BARSANDCLUBS, place.getIntent().getStringExtra("type"));
        // The place screen's text begins with the place's name.
        assertTrue(AppStart.screenText(place).startsWith(shown.get(0).getName()));
    }

    @Test
    public void distanceSortOrdersThePlacesFromTheDevicesLocation() {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        android.location.Location here = new android.location.Location(LocationManager.GPS_PROVIDER);
        // The device is placed 0.03 degrees of latitude (about 3.3 km) north of ContentData's
        // centre.
        here.setLatitude(ContentData.CENTER_LAT + 0.03);
        here.setLongitude(ContentData.CENTER_LNG);
        here.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Robolectric's LocationManager shadow reports this fix as the last known GPS location,
        // with the provider enabled.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        Activity bars = AppStart.click(AppStart.launch(), R.id.button_menu_bars_clubs);
        openFilters(bars);
        // Picking the distance sort runs app code of its own, which may toast and fall back, so it
        // is settled before Go is clicked.
        bars.findViewById(R.id.filter_sort_distance).performClick();
        AppStart.settle();
        bars.findViewById(R.id.button_filter_go).performClick();
        AppStart.settle();

        List<Double> miles = new ArrayList<Double>();
        for (Location place : places(bars, R.id.fragment_barsandclubslist)) {
            // Featured places are left out; only the PAGE search results are required to ascend by
            // distance.
            if (!place.getFeatured()) miles.add(place.getRawDistance());
        }
        // All PAGE results must carry a distance for the order to be checked.
        assertEquals(PAGE, miles.size());
        List<Double> sorted = new ArrayList<Double>(miles);
        Collections.sort(sorted);
        assertEquals(sorted, miles);
        assertTrue(AppStart.screenText(bars).contains("by Distance"));
    }

    @Test
    public void distanceSortWithoutALocationFallsBackToRating() {
        Activity restaurants = AppStart.click(AppStart.launch(), R.id.button_menu_restaurants);
        openFilters(restaurants);
        restaurants.findViewById(R.id.filter_sort_distance).performClick();
        AppStart.settle();
        // No location was given to the shadow here, so the distance choice is refused with this
        // toast.
        assertEquals("Your location is currently unavailable.", ShadowToast.getTextOfLatestToast());
        // The sort falls back to the rating button.
        assertTrue(((RadioButton) restaurants.findViewById(R.id.filter_sort_rating)).isChecked());

        // The filters hold the default sort again, as the bar tells after a search.
        restaurants.findViewById(R.id.button_filter_go).performClick();
        AppStart.settle();
        String bar = AppStart.screenText(restaurants);
        // After the search, the bar must read "by Rating" and never "by Distance".
        assertTrue(bar, bar.contains("by Rating") && !bar.contains("by Distance"));
    }

    @Test
    public void placeScreenCallsMapsOpensTheWebSiteAndShares() {
        Activity restaurants = AppStart.click(AppStart.launch(), R.id.button_menu_restaurants);
        List<Location> shown = places(restaurants, R.id.fragment_restaurantslist);
        int row = featured(data.restaurants);  // the first search result, which has phone and web site
        Activity place = openRow(restaurants, R.id.fragment_restaurantslist, row);
        assertEquals(LocationDetailsActivity.TYPE_RESTAURANTS, place.getIntent().getStringExtra("type"));
        // byId maps the shown place's objid back to its ContentData item, so the screen can be
        // checked against the source data.
        ContentData.Item item = data.byId.get(shown.get(row).getObjid());
        String screen = AppStart.screenText(place);
        assertTrue(screen.startsWith(item.name) && screen.contains(item.address) && screen.contains(item.phone));

        Intent call = menu(place, R.id.options_details_call);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The dial URI keeps only the digits. For example, "(510) 555-0100" becomes
        // tel:5105500100.
        assertEquals("tel:" + item.phone.replaceAll("[^0-9]", ""), call.getDataString());
        // Directions also go through a chooser. In the wrapped map intent, daddr holds the address
        // with each space turned into "+".
        Intent map = menu(place, R.id.options_details_directions).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(map.getDataString().contains("daddr=" + item.address.replace(' ', '+')));
        // The web item opens the item's website URL unchanged.
        assertEquals(item.website, menu(place, R.id.options_details_web).getDataString());
        Intent share = menu(place, R.id.options_details_share).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share subject ends with " - " and the place's name.
        assertTrue(share.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" - " + item.name));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(shown.get(row).getUrl()));
    }

    @Test
    public void locationLoaderSendsTheFragmentsFiltersAndGathersPages() {
        final List<String> uris = new ArrayList<String>();
        Context context = RuntimeEnvironment.getApplication();
        // The client is pointed at the entry of paper_urls selected by the int_city_id resource.
        SolrApiClient client = new SolrApiClient(context.getResources().getStringArray(R.array.paper_urls)[
                context.getResources().getInteger(R.integer.int_city_id)]) {
            // Records each URI but still calls the real getResponse, so the loader gets real data
            // back.
            @Override
            protected SolrServerResponse getResponse(String uri) {
                uris.add(uri);
                return super.getResponse(uri);
            }
        };
        // The fragments' own keys, "additonalFilters" included.
        Bundle params = new Bundle();
        params.putString("type", "RESTAURANTS");
        params.putInt("count", 10);
        params.putString("sort", "best");
        params.putSerializable("oas", new TreeMap<String, OasUrl>());

        params.putInt("page", 1);
        params.putString("cuisine", "Thai");
        params.putString("additonalFilters", "criticspick");
        // Page 1 filtered to Thai critics' picks. The URI must carry both filters as path
        // segments, and the count must match ContentData.
        int thaiPicks = load(context, client, params);
        assertTrue(last(uris).contains("/cuisine:Thai/") && last(uris).contains("/criticspick:1/"));
        int expected = 0;
        for (ContentData.Item it : data.restaurants) {
            if (it.criticspick && it.cuisines.contains("Thai")) expected++;
        }
        // The expected count is the restaurants that are critics' picks and list Thai among their
        // cuisines.
        assertEquals(expected, thaiPicks);

        // Without filters: pages are appended until the total is held, then no request is sent.
        params.remove("cuisine");
        params.remove("additonalFilters");
        int pages = 0;
        // Each call returns how many places have been gathered so far, so after page 4 the count
        // is every restaurant.
        for (int page = 1; page <= 4; page++) {
            params.putInt("page", page);
            pages = load(context, client, params);
        }
        assertEquals(data.restaurants.size(), pages);
        // uris already held the filtered request, so 4 means only pages 1 to 3 went out; the
        // page-4 call found the total already held and sent nothing.
        assertEquals(4, uris.size());
        params.putInt("page", 1);
        // Asking for page 1 again starts over, returning one first page instead of the accumulated
        // total.
        assertEquals(featured(data.restaurants) + PAGE, load(context, client, params));

        params.putString("type", "BARS");
        params.putString("genre", data.bars.get(0).genre);
        load(context, client, params);
        // For BARS, the genre filter is sent as eventgenre.
        assertTrue(last(uris).contains("/type:bars/") && last(uris).contains("/eventgenre:"));

        params.putString("type", "THEATERS");
        assertEquals(0, load(context, client, params));
        // THEATERS yields 0 places and sends no request: the page-1 reload and the bars request
        // brought uris only to 6.
        assertEquals(6, uris.size());
    }

    @Test
    public void solrClientMapsPlaceFiltersToTheServersParameters() throws Exception {
        final List<String> uris = new ArrayList<String>();
        // Returning null means only the built URIs are checked; what the client methods return is
        // ignored.
        SolrApiClient client = new SolrApiClient("localhost") {
            @Override
            protected SolrServerResponse getResponse(String uri) {
                uris.add(uri);
                return null;
            }
        };
        // The value "Cuisine" must send no cuisine segment. The padded region and keyword are
        // trimmed, "Full Bar" becomes Full+Bar and "Dist" is lowercased. The "37.8,-122.2" pair
        // splits into lat and lng, and "recommended" becomes recommended:1.
        client.restaurants(10, 2, "Cuisine", " Harbor ", "Full Bar", "37.8,-122.2", " pizza ", "Dist", "recommended");
        String uri = last(uris);
        for (String part : new String[] {"/type:restaurants/", "/page:2/", "/region:Harbor/", "/features:Full+Bar/",
                "/keyword:pizza/", "/sort:dist/", "/lat:37.8/", "/lng:-122.2/", "/recommended:1/"}) {
            assertTrue(part + " in " + uri, uri.contains(part));
        }
        // The cuisine value "Cuisine" produces no cuisine segment.
        assertFalse(uri.contains("cuisine:"));

        // Page 0, the empty region and keyword, and a "dist" sort with no location all leave their
        // segments out. "Karaoke" goes out as eventgenre, and "bestof" becomes bestof:1.
        client.barsAndClubs(10, 0, "Karaoke", "", "", "", "dist", "bestof");
        uri = last(uris);
        assertTrue(uri.contains("/eventgenre:Karaoke/") && uri.contains("/bestof:1/"));
        assertFalse(uri.contains("page:") || uri.contains("sort:") || uri.contains("region:"));
    }

    @Test
    public void aFeaturedPlaceWithoutDistanceIsKeptAndAnUnreadableResultLeftOut() throws Exception {
        // The app's own client fetches page 1 of restaurants to supply well-formed records to
        // alter.
        SolrServerResponse page = ((Application) RuntimeEnvironment.getApplication()).getSolrApiClient()
                .restaurants(10, 1, "", "", "", "", "", "", "");
        // Each record is copied through toString, so removing a field leaves the fetched response
        // untouched.
        JSONObject featured = new JSONObject(page.getSection("featuredLocations").getData().getJSONObject(0).toString());
        featured.remove("distance");
        JSONObject result = new JSONObject(page.getSection("searchResults").getData().getJSONObject(0).toString());
        result.remove("hasBestOf");
        // The response holds one featured record without "distance" and one search result without
        // "hasBestOf". getLocations keeps the first and drops the second.
        List<Location> places = Location.getLocations(SolrServerResponse.getServerResponseFromJSON(new JSONObject().put(
                "sections", new JSONArray()
                        .put(new JSONObject().put("name", "featuredLocations").put("data", new JSONArray().put(featured)))
                        .put(new JSONObject().put("name", "searchResults").put("data", new JSONArray().put(result))))));
        assertEquals(1, places.size());
        // The kept place is the featured one, named after its "title".
        assertEquals(featured.getString("title"), places.get(0).getName());
    }

    // ---------------------------------------------------------------- helpers

    private static int load(Context context, SolrApiClient client, Bundle params) {
        // loadInBackground runs the loader synchronously on this thread; the result is how many
        // places it produced.
        return new LocationDataLoader(context, client, params).loadInBackground().size();
    }

    private static String last(List<String> uris) {
        // The most recent URI; it throws an index error if nothing was recorded.
        return uris.get(uris.size() - 1);
    }

    private static int featured(List<ContentData.Item> items) {
        int n = 0;
        for (ContentData.Item it : items) {
            if (it.featured) n++;
        }
        return n;
    }

    private static ListView list(Activity activity, int fragmentId) {
        return ((ListFragment) ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(fragmentId)).getListView();
    }

    /** The places the list shows, without its ad rows and footer. */
    private static List<Location> places(Activity activity, int fragmentId) {
        // The adapter also holds ad rows and the footer, which are not Location items and are
        // skipped.
        Adapter adapter = list(activity, fragmentId).getAdapter();
        List<Location> places = new ArrayList<Location>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Location) places.add((Location) adapter.getItem(i));
        }
        return places;
    }

    private static Set<Integer> ids(List<Location> places) {
        // A TreeSet is sorted and holds each id once. So it equals the expected set whatever the
        // row order, and a repeated place makes it smaller than the list.
        Set<Integer> ids = new TreeSet<Integer>();
        for (Location place : places) {
            ids.add(place.getObjid());
        }
        return ids;
    }

    /** Clicks the list's footer ("More >"), its last row. */
    private static void more(Activity activity, int fragmentId) {
        ListView list = list(activity, fragmentId);
        // Building the view at the last position yields the footer. Its click requests the next
        // page, and settle waits for that load.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
        AppStart.settle();
    }

    /** Opens the filters panel from the action bar's search item. */
    private static void openFilters(Activity activity) {
        shadowOf(activity).clickMenuItem(R.id.options_list_search);
        AppStart.settle();
    }

    /** Clicks the list row of the index-th place and follows the app to the place screen. */
    private static Activity openRow(Activity activity, int fragmentId, int index) {
        ListView list = list(activity, fragmentId);
        Location place = places(activity, fragmentId).get(index);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches by identity, since places() returns the adapter's own objects. The click
            // uses the adapter position, which differs from the place index when ad or featured
            // rows come first.
            if (list.getAdapter().getItem(i) == place) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        return AppStart.follow(activity);
    }

    /** Picks an item of the place screen's menu and returns the intent it started. */
    private static Intent menu(Activity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        // getNextStartedActivity removes the intent from the queue, so each call sees only the
        // intent started by this click.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(started);
        return started;
    }
}
