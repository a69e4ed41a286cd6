/*
 * Robolectric tests for the film list and the film screen, with its review and showtimes tabs.
 * Most tests open the film list from the launch menu through AppStart and open a film by its
 * title. They then compare what the screens show with the films and theaters in ContentData.
 * Showtimes tests first call showShowtimes, because theaterRows finds the showtimes fragment by
 * the tag the pager gives its second page. Expected theater lists come from expectedTheaters,
 * sorted by name ignoring case, and filterBar spells out "Today " as a date label so that the two
 * can be compared. The last test builds JSON and parcels directly.
 */
package com.dalbebex.lib.msa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbebex.lib.msa.io.SolrServerResponse;
import com.dalbebex.lib.msa.loader.TheaterDataLoader;
import com.dalbebex.lib.msa.model.Film;
import com.dalbebex.lib.msa.model.Theater;
import com.dalbebex.lib.msa.ui.FilmDetailsActivity;
import com.dalbebex.lib.msa.ui.FilmListActivity;
import com.dalbebex.lib.msa.ui.fragment.FilmDetailsFragment;
import com.dalbebex.lib.msa.ui.fragment.FilmListFragment;
import com.dalbebex.lib.msa.ui.fragment.FilmShowtimesFragment;
import com.dalbebex.stubs.ContentData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Films: the list from the menu drawer, and the film screen with its review and showtimes. */
public class FilmsTest extends AppTestBase {

    /**
     * The tests only read this: its films, theaters and showtimes give the expected titles and
     * theater lists.
     */
    private static final ContentData DATA = new ContentData();

    @Test
    public void filmListPagesAndSearchesAndOpensAFilm() {
        FilmListActivity list = openFilmList();
        assertEquals("The Last Ferry", films(list).get(0).getTitle());
        // The first page holds ten films, and one more page brings in every film in
        // ContentData.FILMS.
        assertEquals(10, films(list).size());
        more(list);
        assertEquals(ContentData.FILMS.length, films(list).size());

        // Searching comes in as a new ACTION_SEARCH intent. It narrows the list to one film and
        // shows the query in quotes in the filter bar.
        list.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "harbor"));
        AppStart.settle();
        assertEquals(1, films(list).size());
        assertTrue(text(list, R.id.filters).contains("\"harbor\""));
        assertTrue(AppStart.screenText(openFilmDetails(list, "Quiet Harbor")).contains("PG-13, 99 minutes"));

        // with no ad urls at all for the list, a film still opens
        ((FilmListFragment) list.getSupportFragmentManager().findFragmentById(R.id.fragment_filmlist))
                .getOasUrlMap().clear();
        assertTrue(AppStart.screenText(openFilmDetails(list, "Quiet Harbor")).contains("PG-13, 99 minutes"));
    }

    @Test
    public void filmListOpenedAgainStartsOverAndStillOpensAFilm() {
        FilmListActivity list = openFilmList();
        more(list);
        // Clicking the Films button again must discard the second page.
        FilmListActivity again = (FilmListActivity) AppStart.click(list, R.id.button_menu_films);
        java.util.Set<String> titles = new java.util.HashSet<String>();
        for (Film film : films(again)) {
            titles.add(film.getTitle());
        }
        assertEquals(10, films(again).size());
        // Ten distinct titles prove that no rows of the old pages were kept next to the new first
        // page.
        assertEquals(10, titles.size());
        assertTrue(AppStart.screenText(openFilmDetails(again, "The Last Ferry")).contains("G, 85 minutes"));
    }

    @Test
    public void reviewShowsTheFilmAndItsRottenTomatoesScore() {
        FilmListActivity list = openFilmList();
        // Quiet Harbor scores 66 (tomato), The Last Ferry 40 (splat).
        FilmDetailsActivity review = openFilmDetails(list, "Quiet Harbor");
        String screen = AppStart.screenText(review);
        assertTrue(screen.contains("Quiet Harbor"));
        assertTrue(screen.contains("Cast: Priya Shah, Nora Kim"));
        assertTrue(screen.contains("BY CARLA NGUYEN"));
        TextView score = (TextView) review.findViewById(R.id.rottentomato_rating);
        assertTrue(score.isShown());
        assertEquals("66%", score.getText().toString());
        // 66 shows the tomato icon; the splat case is checked with The Last Ferry below.
        assertEquals(R.drawable.ic_rt_tomato_large, iconOf(score));
        // a score below zero hides the rating, and a later one above 60 shows it again
        FilmDetailsFragment fragment = (FilmDetailsFragment) review.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.film_pager + ":0");
        fragment.update(-1, "");
        // A score below zero hides the rating view.
        assertFalse(score.isShown());
        fragment.update(66, "http://www.rottentomatoes.com/m/quiet_harbor");
        assertTrue(score.isShown());
        // With a score and a URL, clicking the rating opens that URL.
        score.performClick();
        Intent rt = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("http://www.rottentomatoes.com/m/quiet_harbor", rt.getDataString());

        // Finishes this screen before the next film is opened from the same list.
        review.finish();
        TextView splat = (TextView) openFilmDetails(list, "The Last Ferry").findViewById(R.id.rottentomato_rating);
        assertEquals("40%", splat.getText().toString());
        assertEquals(R.drawable.ic_rt_splat_large, iconOf(splat));
    }

    @Test
    public void showtimesTabListsTheatersByNameAndDate() {
        FilmDetailsActivity details = openFilmDetails(openFilmList(), "The Last Ferry");
        showShowtimes(details);
        // No location: sorted by name, no distance, today's showtimes.
        assertEquals(expectedTheaters("The Last Ferry", 0), theaters(details));
        // With no location, theaters are sorted by name. filterBar turns "Today " into the date
        // label, so day(0) matches.
        assertEquals(day(0) + "by Name", filterBar(details));
        assertFalse(details.findViewById(R.id.distance).isShown());

        // The second date item stands for tomorrow, offset 1.
        shadowOf(details).clickMenuItem(R.id.options_list_date_2);
        AppStart.settle();
        assertEquals(expectedTheaters("The Last Ferry", 1), theaters(details));
        assertEquals(day(1) + "by Name", filterBar(details));

        // Paging back to the review follows with its tab and hides the filter bar.
        ((android.support.v4.view.ViewPager) details.findViewById(R.id.film_pager)).setCurrentItem(0);
        AppStart.settle();
        assertEquals(0, details.getSupportActionBar().getSelectedNavigationIndex());
        assertFalse(details.findViewById(R.id.filters).isShown());
    }

    @Test
    public void showtimesKeepTheirRowsWhileAnotherDateIsFiltered() {
        FilmDetailsActivity details = openFilmDetails(openFilmList(), "The Last Ferry");
        showShowtimes(details);
        List<Runnable> filterings = new ArrayList<Runnable>();
        // AsyncTask work is collected here rather than run, so the test decides the order in which
        // the two filterings run.
        ShadowPausedAsyncTask.overrideExecutor(filterings::add);
        shadowOf(details).clickMenuItem(R.id.options_list_date_2);
        // Runs the background part of tomorrow's filtering; its result waits on the main looper.
        filterings.remove(0).run();
        shadowOf(details).clickMenuItem(R.id.options_list_date_1);
        // Delivers tomorrow's rows before today's filtering has run.
        shadowOf(Looper.getMainLooper()).idle(); // tomorrow's rows are shown
        filterings.remove(0).run(); // today's filtering runs meanwhile
        // Today's filtering has run but its result is not yet delivered, so tomorrow's rows must
        // stay.
        assertEquals(expectedTheaters("The Last Ferry", 1), theaters(details));
        AppStart.settle();
        // Once settled, today's result replaces them.
        assertEquals(expectedTheaters("The Last Ferry", 0), theaters(details));
    }

    @Test
    public void leavingWhileTheShowtimesAreFilteredIsSafe() {
        // A fresh activity built from the same intent, so that the test can drive its lifecycle.
        ActivityController<FilmDetailsActivity> controller = controlFilmDetails("The Last Ferry");
        showShowtimes(controller.get());
        // Sorting starts a filtering. The screen is then destroyed before it ends, and the test
        // passes if settling afterwards throws nothing.
        shadowOf(controller.get()).clickMenuItem(R.id.options_list_sort_name);
        controller.pause().stop().destroy();
        AppStart.settle();
    }

    @Test
    public void showtimesWithALocationSortByDistanceOrName() {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(ContentData.CENTER_LAT);
        here.setLongitude(ContentData.CENTER_LNG);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Setting a last known location before the screen opens makes the showtimes sort by
        // distance from the start.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        FilmDetailsActivity details = openFilmDetails(openFilmList(), "The Last Ferry");
        showShowtimes(details);
        assertTrue(text(details, R.id.filters).endsWith("by Distance"));
        List<Theater> byDistance = theaterRows(details);
        for (int i = 1; i < byDistance.size(); i++) {
            // Raw distances must never decrease down the list.
            assertTrue(byDistance.get(i - 1).getRawDistance() <= byDistance.get(i).getRawDistance());
        }
        // findViewById returns the first distance view it finds, and it must end in " miles".
        assertTrue(text(details, R.id.distance).endsWith(" miles"));

        shadowOf(details).clickMenuItem(R.id.options_list_sort_name);
        AppStart.settle();
        assertEquals(expectedTheaters("The Last Ferry", 0), theaters(details));
        assertTrue(text(details, R.id.filters).endsWith("by Name"));
    }

    @Test
    public void showtimesSearchAndFilterBarResetClearingKeywordAndDate() {
        FilmDetailsActivity details = openFilmDetails(openFilmList(), "The Last Ferry");
        showShowtimes(details);
        shadowOf(details).clickMenuItem(R.id.options_list_date_2);
        AppStart.settle();

        // The query is in capitals while named() matches on "lake", so the search must ignore
        // case. It must also keep tomorrow's date filter.
        details.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "LAKE"));
        AppStart.settle();
        assertEquals(named(expectedTheaters("The Last Ferry", 1), "lake"), theaters(details));
        // The bar shows the query in quotes, as typed.
        assertTrue(text(details, R.id.filters).startsWith("\"LAKE\" "));
        details.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "nowhere"));
        AppStart.settle();
        assertTrue(theaters(details).isEmpty());
        assertTrue(details.findViewById(R.id.empty_text).isShown());
        // With nothing matching, the empty view shows this message.
        assertEquals("No showtimes available.", text(details, R.id.empty_text));

        // Reset clears both the keyword and the date: today's theaters, by name.
        details.findViewById(R.id.reset_filters).performClick();
        AppStart.settle();
        assertEquals(expectedTheaters("The Last Ferry", 0), theaters(details));
        assertEquals(day(0) + "by Name", filterBar(details));
    }

    @Test
    public void theaterAddressMapsAndShowtimesOpenTickets() {
        FilmDetailsActivity details = openFilmDetails(openFilmList(), "The Last Ferry");
        showShowtimes(details);
        // The address and showtimes views below are found by id, which gives those of the first
        // row, so this is the theater they belong to.
        Theater first = theaterRows(details).get(0);

        details.findViewById(R.id.address).performClick();
        Intent map = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The address click starts a chooser titled with the theater name, wrapping a maps
        // directions intent.
        assertEquals("Map to: " + first.getName(), map.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent view = map.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(view.getDataString().startsWith("http://maps.google.com/maps?daddr="));

        details.findViewById(R.id.showtimes).performClick();
        Intent tickets = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Clicking the showtimes opens the ticket link for today's date key.
        assertEquals(first.getShowtimesByDate(date(0)).getTicketlink(), tickets.getDataString());
    }

    @Test
    public void shareSendsTheFilmsTitleAndLink() {
        FilmListActivity list = openFilmList();
        Film film = films(list).get(0);
        FilmDetailsActivity details = openFilmDetails(list, film.getTitle());
        shadowOf(details).clickMenuItem(R.id.options_details_share);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Application.getPaperName() + " - " + film.getTitle(),
                send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The subject joins the paper name and the title; the text ends with a space and the
        // film's link.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + film.getLink()));
    }

    @Test
    public void filmsAndTheatersWithMissingPartsStillLoadAndParcel() throws Exception {
        Application app = (Application) RuntimeEnvironment.getApplication();
        JSONObject film = new JSONObject(app.getSolrApiClient().film(1, "", "")
                .getSection("searchResults").getData().getJSONObject(0).toString());
        // The first release date is parseable and the second is not; the film must still load.
        film.put("releasedate", new JSONArray().put("2015-06-12T00:00:00Z").put("soon"));
        List<Film> films = Film.getFilm(SolrServerResponse.getServerResponseFromJSON(new JSONObject().put("sections",
                new JSONArray().put(new JSONObject().put("name", "searchResults").put("data", new JSONArray().put(film))))));
        assertEquals(1, films.size());
        // Formatted as two-digit month/day/year from the first entry.
        assertEquals("06/12/15", films.get(0).getSpannedReleaseDate());

        // No distance, no best-of flag and null flags, as the server may send a theater.
        Theater theater = new Theater(new JSONObject("{objid:1,name:T,description:D,address:A,city:C,state:S,"
                + "zipcode:Z,price:'',phone:P,url:U,website:W,pick:null,recommended:null,featured:null,image:I,"
                + "ticketurl:T,fandangoid:F,showtimes:[]}"));
        Parcel parcel = Parcel.obtain();
        theater.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // A null pick flag comes back from the parcel as false.
        assertFalse(new Theater(parcel).getPick());

        Bundle params = new Bundle();
        params.putInt("objid", -1);
        params.putString("latlong", "");
        // With the server stopped the loader's request fails and loadInBackground returns null.
        // The finally block restarts the server so that it stays up after this test.
        stopServer();
        try {
            assertNull(new TheaterDataLoader(app, app.getSolrApiClient(), params).loadInBackground());
        } finally {
            startServer();
        }
    }

    // ------------------------------------------------------------------ helpers

    private static FilmListActivity openFilmList() {
        // Launches the app and clicks the Films menu button.
        return (FilmListActivity) AppStart.click(AppStart.launch(), R.id.button_menu_films);
    }

    /** Clicks the list footer ("More >") for the next page. */
    private static void more(FilmListActivity list) {
        // The footer is the last adapter position; building its view and clicking it loads the
        // next page.
        ListAdapter adapter = listView(list).getAdapter();
        adapter.getView(adapter.getCount() - 1, null, listView(list)).performClick();
        AppStart.settle();
    }

    private static ListView listView(FilmListActivity list) {
        return ((FilmListFragment) list.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_filmlist)).getListView();
    }

    private static List<Film> films(FilmListActivity list) {
        List<Film> films = new ArrayList<Film>();
        ListAdapter adapter = listView(list).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Only Film items count, so the footer and any other rows are skipped.
            if (adapter.getItem(i) instanceof Film) {
                films.add((Film) adapter.getItem(i));
            }
        }
        return films;
    }

    private static FilmDetailsActivity openFilmDetails(FilmListActivity list, String title) {
        ListView listView = listView(list);
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            Object item = listView.getAdapter().getItem(i);
            // Takes the first row whose title matches exactly and clicks it with a null view; a
            // missing title fails the test.
            if (item instanceof Film && ((Film) item).getTitle().equals(title)) {
                listView.performItemClick(null, i, i);
                return (FilmDetailsActivity) AppStart.follow(list);
            }
        }
        throw new AssertionError("no film " + title);
    }

    /** The film's screen under a controller, for a test that takes it through its lifecycle. */
    private static ActivityController<FilmDetailsActivity> controlFilmDetails(String title) {
        Intent intent = openFilmDetails(openFilmList(), title).getIntent();
        // setup() takes the new activity through create, start and resume, then settle lets its
        // loads finish.
        ActivityController<FilmDetailsActivity> controller =
                Robolectric.buildActivity(FilmDetailsActivity.class, intent).setup();
        AppStart.settle();
        return controller;
    }

    /** Chooses the Showtimes tab as a person would; the pager and the filter bar follow. */
    private static void showShowtimes(FilmDetailsActivity details) {
        // Selects tab 1, then checks that the pager followed and that the filter bar is shown.
        details.getSupportActionBar().getTabAt(1).select();
        AppStart.settle();
        assertEquals(1, ((android.support.v4.view.ViewPager) details.findViewById(R.id.film_pager))
                .getCurrentItem());
        assertTrue(details.findViewById(R.id.filters).isShown());
    }

    private static List<Theater> theaterRows(FilmDetailsActivity details) {
        FilmShowtimesFragment showtimes = (FilmShowtimesFragment) details.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.film_pager + ":1");
        List<Theater> theaters = new ArrayList<Theater>();
        ListAdapter adapter = showtimes.getListView().getAdapter();
        // The adapter is null until the showtimes load, and then this returns an empty list.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Theater) {
                theaters.add((Theater) adapter.getItem(i));
            }
        }
        return theaters;
    }

    private static List<String> theaters(FilmDetailsActivity details) {
        List<String> names = new ArrayList<String>();
        for (Theater theater : theaterRows(details)) {
            names.add(theater.getName());
        }
        return names;
    }

    /** The stand-in's theaters that show the film on the day, by name. */
    private static List<String> expectedTheaters(String film, int day) {
        List<String> names = new ArrayList<String>();
        for (ContentData.Item theater : DATA.theaters) {
            for (ContentData.Item item : DATA.films) {
                if (item.name.equals(film) && DATA.showtimes(item, theater).containsKey(day)) {
                    names.add(theater.name);
                }
            }
        }
        java.util.Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    private static List<String> named(List<String> names, String word) {
        List<String> kept = new ArrayList<String>();
        for (String name : names) {
            // Lowercases names in the US locale, so the word must already be lowercase.
            if (name.toLowerCase(Locale.US).contains(word)) {
                kept.add(name);
            }
        }
        return kept;
    }

    private static String date(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, days);
        // yyyy-MM-dd, the key format passed to getShowtimesByDate.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
    }

    /** The filter bar's label of a day other than today. */
    private static String day(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, days);
        // Full US weekday, a comma, month/day without zero padding, then a trailing space so that
        // "by Name" can follow.
        return calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US) + ", "
                + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.DATE) + " ";
    }

    private static String text(android.app.Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    /** The filter bar's text; the host's clock is not the stand-in's, so "Today" is spelt out. */
    private static String filterBar(FilmDetailsActivity details) {
        // Replaces the bar's "Today " with day(0), so today's label matches the expected text.
        return text(details, R.id.filters).replace("Today ", day(0));
    }

    private static int iconOf(TextView view) {
        // Index 0 of getCompoundDrawables is the left drawable; its resource id tells tomato from
        // splat.
        Drawable icon = view.getCompoundDrawables()[0];
        return shadowOf(icon).getCreatedFromResId();
    }
}
