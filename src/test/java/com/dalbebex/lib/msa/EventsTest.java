/*
 * Robolectric tests that drive the calendar and concerts screens through AppStart and check what
 * they show against the events in ContentData. Most tests open a screen from the launch menu and
 * act on views or menu items. After each step they call AppStart.settle() so that queued work
 * finishes before anything is read. They then compare the event ids found in the list adapter with
 * ids worked out from DATA. The helpers ids, pages and distinctIds turn both sides into sets, so
 * order within a page is not checked, and distinctIds also fails when an event appears twice. The
 * parcel and JSON tests call the model classes directly, with no screen.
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
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalbebex.lib.msa.io.SolrApiClient;
import com.dalbebex.lib.msa.io.SolrServerResponse;
import com.dalbebex.lib.msa.model.Event;
import com.dalbebex.lib.msa.ui.EventDetailsActivity;
import com.dalbebex.lib.msa.ui.fragment.BaseEventsListFragment;
import com.dalbebex.lib.msa.util.AdsListAdapter;
import com.dalbebex.stubs.ContentData;
import com.dalbebex.stubs.ContentData.Item;

import java.net.URLEncoder;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Calendar and Concerts lists, their filters panels, distance sort and the event screen. */
public class EventsTest extends AppTestBase {

    /**
     * The tests only read this: its events list, its byId map and its constants give the expected
     * names, venues, days and ids.
     */
    private static final ContentData DATA = new ContentData();

    @Test
    public void calendarListsFeaturedEventsFirstAndMorePagesFromTheFooter() {
        FragmentActivity calendar = open(R.id.button_menu_calendar);
        ListView list = listView(calendar, R.id.fragment_calendarlist);

        List<Event> firstPage = events(list);
        Set<Integer> featured = ids(it -> it.featured);
        // The first featured.size() rows must be exactly the featured events, in any order within
        // that block.
        assertEquals(featured, new HashSet<Integer>(ids(firstPage.subList(0, featured.size()))));
        // Page one holds every featured event plus the first ten others by day and minute, as
        // computed by pages().
        assertEquals(pages(1, it -> true, it -> it.featured), distinctIds(firstPage));
        // The first event is featured and gets the featured selector. The event at index
        // featured.size() is the first ordinary one and gets the plain selector.
        assertEquals(R.drawable.list_selector_featured, rowBackground(list, firstPage.get(0)));
        assertEquals(R.drawable.list_selector, rowBackground(list, firstPage.get(featured.size())));

        ListAdapter rows = list.getAdapter();
        // The last adapter position is the footer. Building its view and clicking it asks for the
        // next page, and settle lets that load finish.
        rows.getView(rows.getCount() - 1, null, list).performClick();  // the "More >" footer
        AppStart.settle();
        // After the second page the list holds the featured events plus twenty others, still with
        // no event repeated.
        assertEquals(pages(2, it -> true, it -> it.featured), distinctIds(events(list)));

        // Opened again, the calendar starts over from its first page.
        calendar = (FragmentActivity) AppStart.click(calendar, R.id.button_menu_calendar);
        // Reopening through the menu button must discard the second page, so the list again
        // matches a single page.
        assertEquals(pages(1, it -> true, it -> it.featured),
                distinctIds(events(listView(calendar, R.id.fragment_calendarlist))));
    }

    @Test
    public void calendarFiltersNarrowTheListAndTheBarResetClearsBoth() {
        FragmentActivity calendar = open(R.id.button_menu_calendar);
        View panel = panel(calendar);
        // The filters panel starts hidden and the search menu item shows it.
        assertEquals(View.GONE, panel.getVisibility());
        shadowOf(calendar).clickMenuItem(R.id.options_list_search);
        AppStart.settle();
        assertEquals(View.VISIBLE, panel.getVisibility());
        calendar.onBackPressed();
        AppStart.settle();
        assertEquals(View.GONE, panel.getVisibility());
        // Back only closes the panel; the activity must not finish.
        assertFalse(calendar.isFinishing());

        shadowOf(calendar).clickMenuItem(R.id.options_list_search);
        select(panel, R.id.category_spinner, "Comedy");
        // Date position 2 is tomorrow, which the expected ids below match as Item.day == 1.
        select(panel, R.id.date_spinner, 2);  // tomorrow
        panel.findViewById(R.id.button_filter_go).performClick();
        AppStart.settle();

        ListView list = listView(calendar, R.id.fragment_calendarlist);
        // Pressing Go closes the panel again before the filtered list is shown.
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(ids(it -> it.category.equals("Comedy") && it.day == 1), distinctIds(events(list)));
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        // The bar reads as the full US English weekday, a comma, then month/day with no zero
        // padding, followed by " by Date".
        assertEquals(tomorrow.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US) + ", "
                + tomorrow.getMonthValue() + "/" + tomorrow.getDayOfMonth() + " by Date",
                filterBarText(calendar));

        calendar.findViewById(R.id.reset_filters).performClick();
        AppStart.settle();
        // Reset hides the filter bar, sets both spinners back to position 0 and reloads the
        // unfiltered first page.
        assertEquals(View.GONE, filterBar(calendar).getVisibility());
        assertEquals(0, ((Spinner) panel.findViewById(R.id.category_spinner)).getSelectedItemPosition());
        assertEquals(0, ((Spinner) panel.findViewById(R.id.date_spinner)).getSelectedItemPosition());
        assertEquals(pages(1, it -> true, it -> it.featured), distinctIds(events(list)));
    }

    @Test
    public void concertsFilteredByASponsoredVenueOpenAsConcerts() {
        FragmentActivity concerts = open(R.id.button_menu_concerts);
        ListView list = listView(concerts, R.id.fragment_concertslist);
        // Concerts use their own predicates: only events with concert set, with featuredConcert
        // marking the rows that come first.
        assertEquals(pages(1, it -> it.concert, it -> it.featuredConcert), distinctIds(events(list)));

        View panel = panel(concerts);
        shadowOf(concerts).clickMenuItem(R.id.options_list_search);
        AppStart.settle();
        Spinner venues = (Spinner) panel.findViewById(R.id.venue_spinner);
        // Position 0 is a disabled "Sponsored Venues" heading, so the default selection "Venue -
        // All" is a different row. Sponsored venue names start at position 1.
        assertEquals("Sponsored Venues", venues.getItemAtPosition(0));
        assertFalse(((android.widget.BaseAdapter) venues.getAdapter()).isEnabled(0));
        assertEquals("Venue - All", venues.getSelectedItem().toString());
        String sponsor = venues.getItemAtPosition(1).toString();
        // Guards against a vacuous check: the chosen venue must really have sponsored concerts in
        // DATA.
        assertTrue(ids(it -> it.concert && it.sponsored && it.venue.equals(sponsor)).size() > 0);
        venues.setSelection(1);
        AppStart.settle();
        panel.findViewById(R.id.button_filter_go).performClick();
        AppStart.settle();
        // The venue filter keeps every concert at that venue, sponsored or not.
        assertEquals(ids(it -> it.concert && it.venue.equals(sponsor)), distinctIds(events(list)));

        Activity details = clickRow(concerts, list, 0);
        assertTrue(details instanceof EventDetailsActivity);
        // The event screen is told through its "type" extra that it shows a concert.
        assertEquals("concert", details.getIntent().getStringExtra("type"));
        assertTrue(AppStart.screenText(details).contains("@ " + sponsor));
    }

    @Test
    public void distanceSortAsksForTheLocationAndFallsBackWithoutOne() {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // Both providers are turned off, so no location fix can be had.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        FragmentActivity calendar = open(R.id.button_menu_calendar);
        View panel = panel(calendar);
        shadowOf(calendar).clickMenuItem(R.id.options_list_search);
        AppStart.settle();

        panel.findViewById(R.id.filter_sort_distance).performClick();
        AppStart.settle();
        assertEquals("Your location is currently unavailable.", ShadowToast.getTextOfLatestToast());
        // Without a location the sort falls back, and the Date radio button is checked again.
        assertTrue(((RadioButton) panel.findViewById(R.id.filter_sort_date)).isChecked());

        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(ContentData.CENTER_LAT);
        here.setLongitude(ContentData.CENTER_LNG);
        // The fix is stamped with the current time and placed at the centre point the ContentData
        // distances are measured from.
        here.setTime(System.currentTimeMillis());
        ((RadioButton) panel.findViewById(R.id.filter_sort_distance)).performClick();
        // The location is only delivered after Distance was clicked, so the app must accept a fix
        // that arrives after it asks for one.
        shadowOf(locations).simulateLocation(here);
        AppStart.settle();
        panel.findViewById(R.id.button_filter_go).performClick();
        AppStart.settle();

        assertTrue(filterBarText(calendar).endsWith("by Distance"));
        List<Double> miles = new ArrayList<Double>();
        for (Event event : events(listView(calendar, R.id.fragment_calendarlist))) {
            // Featured rows are skipped because they lead the list whatever their distance.
            if (!event.getFeatured()) {
                // Strips " mile" or " miles", e.g. "2.4 miles" becomes 2.4 and "1 mile" becomes
                // 1.0.
                miles.add(Double.valueOf(event.getDistance().replaceAll(" miles?", "")));
            }
        }
        List<Double> nearestFirst = new ArrayList<Double>(miles);
        nearestFirst.sort(Comparator.naturalOrder());
        // At least two distances are needed for the order check to mean anything.
        assertTrue(miles.size() > 1);
        assertEquals(nearestFirst, miles);
    }

    @Test
    public void eventScreenShowsTheEventAndCallsMapsAndShares() throws Exception {
        FragmentActivity calendar = open(R.id.button_menu_calendar);
        ListView list = listView(calendar, R.id.fragment_calendarlist);
        Event event = events(list).get(0);
        // Looks up the ContentData item behind the first row by objid, to know what the screen
        // should show.
        Item item = DATA.byId.get(event.getObjid());

        Activity details = clickRow(calendar, list, 0);
        assertTrue(details instanceof EventDetailsActivity);
        String screen = AppStart.screenText(details);
        // Each expected string is checked on its own, and a failure message includes the whole
        // screen text.
        for (String shown : new String[] {item.name, "@ " + item.venue, item.address, item.phone, item.price}) {
            assertTrue(shown + " in " + screen, screen.contains(shown));
        }

        shadowOf(details).clickMenuItem(R.id.options_details_call);
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The dial URI keeps only digits, e.g. "(608) 555-0100" becomes "tel:6085550100".
        assertEquals("tel:" + item.phone.replaceAll("[^0-9]", ""), call.getDataString());

        shadowOf(details).clickMenuItem(R.id.options_details_directions);
        // Directions and share both start a chooser; chosen() checks this and unwraps the inner
        // intent.
        Intent map = chosen(nextStarted());
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The destination is the address, city, state and zip code joined by spaces and a comma,
        // then URL-encoded as UTF-8, so spaces become '+'.
        assertEquals("http://maps.google.com/maps?daddr=" + URLEncoder.encode(item.address + " "
                + ContentData.CITY + ", " + ContentData.STATE + " " + item.zip, "UTF-8"), map.getDataString());

        shadowOf(details).clickMenuItem(R.id.options_details_share);
        Intent share = chosen(nextStarted());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The subject is the paper name, " - ", then the event name. The text must end with the
        // event's URL.
        assertEquals(Application.getPaperName() + " - " + item.name, share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(event.getUrl()));
    }

    /** A device parcels the event on its way to the event screen: every field must come back. */
    @Test
    public void eventsSurviveTheParcelToTheEventScreen() throws Exception {
        // Reads one calendar page straight from the API client, with no screen involved, using the
        // "date" sort and empty string filters.
        List<Event> events = Event.getEvents(SolrApiClient.newInstance(RuntimeEnvironment.getApplication())
                .calendar(10, 1, "", "", "", "", "", "", "", "date"));
        // The page must start with a featured event and end with an ordinary one, so that both
        // kinds go through the parcel.
        assertTrue(events.get(0).getFeatured() && !events.get(events.size() - 1).getFeatured());
        for (Event event : new Event[] {events.get(0), events.get(events.size() - 1)}) {
            Parcel parcel = Parcel.obtain();
            event.writeToParcel(parcel, 0);
            // Rewinds the parcel so that createFromParcel reads from the start of what was
            // written.
            parcel.setDataPosition(0);
            Event copy = Event.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            // Compares every getter in a fixed order; a field lost or misordered in writeToParcel
            // or CREATOR shows up here.
            assertEquals(fields(event), fields(copy));
        }
    }

    @Test
    public void clearingTheRowsLeavesNoAdPositionBehind() {
        ListView list = listView(open(R.id.button_menu_calendar), R.id.fragment_calendarlist);
        // Unwraps the HeaderViewListAdapter that carries the footer to reach the AdsListAdapter
        // beneath it.
        AdsListAdapter rows = (AdsListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        List<Event> shown = events(list);
        int ad = 0;
        // View type 0 marks event rows, so this stops at the first ad position of the loaded page.
        while (rows.getItemViewType(ad) == 0) {
            ad++;
        }
        // After clear, re-adding one more event than there were positions before the ad makes the
        // list reach that old ad position.
        rows.clear();
        for (int i = 0; i <= ad; i++) {
            rows.addItem(shown.get(i));
        }
        // The position must now be an ordinary row, showing that clear dropped the ad positions it
        // had placed.
        assertEquals(0, rows.getItemViewType(ad));
    }

    @Test
    public void aDateWithoutTimeKeepsTheEventWholeAndAnUnreadableFeaturedEventIsLeftOut() throws Exception {
        SolrServerResponse page = SolrApiClient.newInstance(RuntimeEnvironment.getApplication())
                .calendar(10, 1, "", "", "", "", "", "", "", "date");
        // Copies of real rows from the server's response are edited so that only one thing differs
        // in each.
        JSONObject featured = new JSONObject(page.getSection("featuredEvents").getData().getJSONObject(0).toString());
        // Without this key the featured event cannot be read, and getEvents must leave it out
        // rather than fail.
        featured.remove(Event.KEY_GYRO_FEATURED);
        JSONObject result = new JSONObject(page.getSection("searchResults").getData().getJSONObject(0).toString());
        // Date only, with no time part.
        result.put("date", "2015-06-12");
        // Builds a response with the two named sections that getEvents reads.
        List<Event> events = Event.getEvents(SolrServerResponse.getServerResponseFromJSON(new JSONObject().put(
                "sections", new JSONArray()
                        .put(new JSONObject().put("name", "featuredEvents").put("data", new JSONArray().put(featured)))
                        .put(new JSONObject().put("name", "searchResults").put("data", new JSONArray().put(result))))));
        // Only the search result remains, so the unreadable featured event was dropped without
        // taking the other with it.
        assertEquals(1, events.size());
        assertEquals("2015-06-12", events.get(0).getDate());
        // The location is the first locationname entry, and the phone comes from the location
        // object's "Phone" field.
        assertEquals(result.getJSONArray("locationname").getString(0), events.get(0).getLocation());
        assertEquals(result.getJSONObject("location").getString("Phone"), events.get(0).getPhone());
    }

    // ------------------------------------------------------------------ helpers

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(int menuButton) {
        // Launches the app, clicks the menu button and casts the started activity to whatever type
        // the caller assigns it to.
        return (T) AppStart.click(AppStart.launch(), menuButton);
    }

    private static ListView listView(FragmentActivity activity, int fragmentId) {
        // Both lists live in a BaseEventsListFragment found by its id in the given activity.
        return ((BaseEventsListFragment) activity.getSupportFragmentManager().findFragmentById(fragmentId))
                .getListView();
    }

    private static View panel(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_filters).getView();
    }

    private static View filterBar(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_filterbar).getView();
    }

    private static String filterBarText(FragmentActivity activity) {
        // Fails if the bar is hidden, so a stale text is never returned; the text is trimmed.
        assertEquals(View.VISIBLE, filterBar(activity).getVisibility());
        return ((TextView) activity.findViewById(R.id.filters)).getText().toString().trim();
    }

    /** The events of the list's rows, without its ad rows and footer. */
    private static List<Event> events(ListView list) {
        // Checks each adapter position with instanceof, so ad rows and the footer are skipped.
        List<Event> events = new ArrayList<Event>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Event) {
                events.add((Event) list.getAdapter().getItem(i));
            }
        }
        return events;
    }

    private static int rowBackground(ListView list, Event event) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches by identity, not equals, and returns the resource the row's background
            // drawable was made from. Fails if the event has no row.
            if (list.getAdapter().getItem(i) == event) {
                return shadowOf(list.getAdapter().getView(i, null, list).getBackground()).getCreatedFromResId();
            }
        }
        throw new AssertionError("no row for " + event.getName());
    }

    private static Activity clickRow(Activity activity, ListView list, int position) {
        // Passes the child at the same index as the adapter position. These agree only while the
        // list's first row is on screen.
        list.performItemClick(list.getChildAt(position), position, position);
        // Returns the activity the click started, as AppStart.follow finds it.
        return AppStart.follow(activity);
    }

    private static void select(View panel, int spinnerId, String label) {
        Spinner spinner = (Spinner) panel.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            // The first spinner entry whose text equals the label wins; a missing label fails the
            // test.
            if (spinner.getItemAtPosition(i).toString().equals(label)) {
                select(panel, spinnerId, i);
                return;
            }
        }
        throw new AssertionError(label + " not offered");
    }

    private static void select(View panel, int spinnerId, int position) {
        ((Spinner) panel.findViewById(spinnerId)).setSelection(position);
        // Settles so that the selection listener's work is done before the next step.
        AppStart.settle();
    }

    private static Intent nextStarted() {
        // Each call takes the next intent from Robolectric's queue of started activities and fails
        // if none is left.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    private static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Asserts a chooser was started and returns the intent it wraps.
        return (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static Set<Integer> ids(Predicate<Item> which) {
        // Set of objids of DATA events that match the predicate.
        Set<Integer> ids = new HashSet<Integer>();
        for (Item it : DATA.events) {
            if (which.test(it)) {
                ids.add(it.objid);
            }
        }
        return ids;
    }

    private static List<Integer> ids(List<Event> events) {
        // Keeps list order and duplicates, which distinctIds relies on to spot repeats.
        List<Integer> ids = new ArrayList<Integer>();
        for (Event event : events) {
            ids.add(event.getObjid());
        }
        return ids;
    }

    /** The ids of the events, each shown once. */
    private static Set<Integer> distinctIds(List<Event> events) {
        // A set smaller than the list means an event was shown more than once.
        Set<Integer> ids = new HashSet<Integer>(ids(events));
        assertEquals("each event once", events.size(), ids.size());
        return ids;
    }

    /** The stand-in's first pages: its featured events, then ten others a page by time. */
    private static Set<Integer> pages(int pages, Predicate<Item> which, Predicate<Item> featured) {
        List<Item> others = new ArrayList<Item>();
        Set<Integer> ids = new HashSet<Integer>();
        for (Item it : DATA.events) {
            // Featured matches are always included, whatever their number, as they are not paged.
            if (which.test(it) && featured.test(it)) {
                ids.add(it.objid);
            } else if (which.test(it)) {
                others.add(it);
            }
        }
        // Orders by day then minute: day 1 at minute 30 gives 1470, after any day-0 item, whose
        // largest key is 1439. Ties are broken by name, ignoring case.
        others.sort(Comparator.comparingInt((Item it) -> it.day * 1440 + it.minute)
                .thenComparing(it -> it.name, String.CASE_INSENSITIVE_ORDER));
        // Ten per page, capped at what exists, e.g. two pages with 15 ordinary items yield all 15.
        for (Item it : others.subList(0, Math.min(10 * pages, others.size()))) {
            ids.add(it.objid);
        }
        return ids;
    }

    private static List<Object> fields(Event e) {
        List<Object> fields = new ArrayList<Object>();
        // The spanned name is turned into a String so that the two events are compared on its
        // text.
        for (Object f : new Object[] {e.getObjid(), e.getName(), e.getTitle(), e.getDate(), e.getDescription(),
                e.getPrice(), e.getPhone(), e.getUrl(), e.getGenre(), e.getByline(), e.getFeatured(),
                e.getLocation(), e.getAddress(), e.getCity(), e.getState(), e.getZipCode(), e.getImage(),
                e.getDistance(), String.valueOf(e.getSpannedName())}) {
            fields.add(f);
        }
        return fields;
    }
}
