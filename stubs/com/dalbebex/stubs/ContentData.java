/*
 * The data set of ContentServer, the stand-in for the paper's content server (see ContentServer).
 * Everything is generated in loops from the small name tables below, the same on every run; days
 * are counted from today (0 = today, negative = in the past), so events and showtimes always lie
 * ahead and articles behind, whenever the server runs.
 *
 *   articles     50: 22 in context "News", 14 "Food", 14 "Music" (medium "news", every third
 *                "blogs"), authors from AUTHORS, one or two a day going back from today
 *   events       16 calendar events (one per EVENT_TEMPLATES row, days 0..15, 3 featured today)
 *                and 24 concerts (category "Music", an artist of ARTISTS with its genre, a venue
 *                of VENUES, days 0..20, 3 featured concerts); VENUES marked sponsored are the
 *                sponsored venues
 *   restaurants  24 with cuisines, features, neighborhoods, best of / critics' pick / recommended
 *                flags, ratings, lat/lng (3 featured, every fifth with a deal)
 *   bars         18 with a genre of BAR_GENRES (2 featured)
 *   films        14 now playing, at THEATERS: film f plays at theater t when (f + t) % 3 != 0, on
 *                the days 0..4 where (f + t + day) % 4 != 3
 *   slideshows   13 with 3 to 8 slides each
 */
package com.dalbebex.stubs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds every item once, in the constructor, in a fixed order: articles, the event and venue
 * places, events and concerts, restaurants, bars, theaters, films and slideshows. add() puts each
 * item into its own list and into byId. newPlace draws region, address, zip, phone and coordinates
 * from the shared mPlaces counter, so adding a place earlier in that order would shift the place
 * fields of every later place. The event and venue places go through newPlace but not add, so they
 * appear in no list and not in byId; events copy their place fields through place(). Each item's
 * lower-case search text is filled in only after every list is built.
 */
public final class ContentData {

    public static final String CITY = "Bayport";
    public static final String STATE = "CA";
    public static final double CENTER_LAT = 37.8044;
    public static final double CENTER_LNG = -122.2712;

    public static final String[] REGIONS = {"Downtown", "Eastside", "Harbor", "Midtown", "Northgate",
            "Old Town", "Riverside", "University"};
    private static final String[] STREETS = {"Main", "Market", "Oak", "Harbor", "Pine", "Union",
            "Mill", "Church", "Grand", "Water"};

    public static final String[] CONTEXTS = {"News", "Food", "Music"};
    private static final int[] CONTEXT_COUNTS = {22, 14, 14};
    private static final String[][] TOPICS = {
            {"City Council", "Transit Plan", "School Board", "Housing Vote", "Harbor Cleanup",
                    "Budget Talks", "Park Renovation", "Police Review", "Water Rates", "Bike Lanes",
                    "Library Hours"},
            {"Taco Trucks", "Ramen Shops", "Farmers Market", "Brunch Spots", "Bakeries", "Food Halls",
                    "Coffee Roasters"},
            {"Jazz Festival", "Local Bands", "Vinyl Stores", "Summer Concerts", "Open Mics",
                    "Record Labels", "Music Venues"}};
    private static final String[] ANGLES = {"What to Know", "The Week Ahead", "A Closer Look",
            "Five Takeaways", "Who Wins, Who Loses", "Behind the Scenes"};
    public static final String[] AUTHORS = {"Ana Ruiz", "Ben Okafor", "Carla Nguyen", "Dev Patel",
            "Erin Walsh", "Frank Moreau"};

    /** category, event name */
    public static final String[][] EVENT_TEMPLATES = {
            {"Comedy", "Stand-Up Showcase"}, {"Comedy", "Improv Night"},
            {"Community", "Neighborhood Cleanup"}, {"Community", "Street Fair"},
            {"Dance", "Salsa Social"}, {"Dance", "Ballet in the Park"},
            {"Film", "Outdoor Movie Night"}, {"Film", "Documentary Series"},
            {"Food & Drink", "Beer Garden"}, {"Food & Drink", "Night Market"},
            {"Kids", "Story Time"}, {"Kids", "Science Fair"},
            {"Theater", "Shakespeare Matinee"}, {"Theater", "New Play Reading"},
            {"Visual Art", "Gallery Walk"}, {"Visual Art", "Sculpture Opening"}};
    private static final String[] EVENT_PLACES = {"Civic Center Plaza", "Riverside Park",
            "Old Town Gallery", "Harbor Playhouse", "Central Library", "Union Hall"};
    public static final String CONCERT_CATEGORY = "Music";
    /** artist, genre */
    public static final String[][] ARTISTS = {
            {"The Lanterns", "Indie"}, {"Marisol Vega", "Jazz"}, {"Copper Kettle", "Folk"},
            {"DJ Northstar", "Electronic"}, {"Bad Weather", "Rock"}, {"Lil Harbor", "Hip-Hop"},
            {"June and the Pines", "Country"}, {"Slow Rivers", "Blues"}, {"Neon Palms", "Electronic"},
            {"The Hollow Oaks", "Rock"}, {"Quiet Harbor Trio", "Jazz"}, {"Static Bloom", "Indie"}};
    /** concert venues; every third (index % 3 == 0) is sponsored */
    public static final String[] VENUES = {"Blue Door Club", "Harbor Ballroom", "Lantern Lounge",
            "Riverside Amphitheater", "The Basement", "The Crescent Room", "Union Street Theatre",
            "Warehouse 9"};

    public static final String[] CUISINES = {"American", "Chinese", "French", "Indian", "Italian",
            "Japanese", "Mexican", "Thai", "Vegetarian"};
    public static final String[] FEATURES = {"Brunch", "Delivery", "Full Bar", "Kid Friendly",
            "Late Night", "Outdoor Seating", "Takeout", "Wheelchair Accessible"};
    private static final String[] RESTAURANT_FIRST = {"Golden", "Blue", "Little", "Corner", "Copper",
            "Olive", "Saffron", "Harbor"};
    private static final String[] RESTAURANT_LAST = {"Spoon", "Table", "Kitchen"};
    private static final String[] DEALS = {"20% off dinner for two", "Free dessert with any entree",
            "Two-for-one happy hour", "$10 off a $40 order", "Kids eat free on Sundays"};
    public static final String[] BAR_GENRES = {"Brewpub", "Cocktail Lounge", "Dance Club",
            "Dive Bar", "Karaoke", "Live Music", "Sports Bar", "Wine Bar"};
    private static final String[] BAR_FIRST = {"Rusty", "Velvet", "Lucky", "Midnight", "Salty",
            "Golden"};
    private static final String[] BAR_LAST = {"Anchor", "Fox", "Lantern"};

    public static final String[] THEATERS = {"Bayport Cinema 8", "Grand Lake Twin",
            "Lakeshore Picture House", "Stadium 12 Cinemas", "Campus Film Center"};
    public static final String[] FILMS = {"The Last Ferry", "Paper Moons", "Quiet Harbor",
            "Night Shift", "A Summer Apart", "Iron Orchard", "The Glass Coast", "Small Hours",
            "Northern Lights", "Wild Card", "The Long Table", "Signal Lost", "Brave Little Robot",
            "Tides of August"};
    private static final String[] FILM_RATINGS = {"G", "PG", "PG-13", "R"};
    private static final String[] FILM_GENRES = {"Action", "Animation", "Comedy", "Documentary",
            "Drama", "Thriller"};
    private static final String[] PEOPLE = {"Ada Brooks", "Marco Lind", "Priya Shah", "Tom Hale",
            "Lena Ortiz", "Sam Reed", "Nora Kim", "Omar Haddad", "Ruth Keller", "Yuki Mori"};
    private static final String[] SHOW_TIMES = {"11:30am, 2:15pm, 5:00pm", "1:00pm, 4:10pm, 7:20pm",
            "6:45pm, 9:30pm", "12:10pm, 3:40pm, 7:00pm, 10:15pm"};
    public static final int SHOWTIME_DAYS = 5;

    public static final String[] SLIDESHOWS = {"Street Fair in Photos", "Best Tacos of the Year",
            "Jazz Festival Night One", "Harbor Sunset Sail", "Gallery Walk Highlights",
            "Farmers Market Faces", "Pride Parade", "Winter Lights", "Food Truck Rally",
            "Opening Night at the Playhouse", "Dog Beach Day", "Record Store Day", "Mural Tour"};
    private static final String[] SLIDESHOW_CATEGORIES = {"News", "Food", "Music", "Arts"};

    /** One item of any kind. Unused fields keep their empty defaults. */
    public static final class Item {
        public final String kind;
        public final int objid;
        public final String name;
        public String description = "";
        public String context = "";
        public String author = "";
        public String medium = "";
        public String category = "";
        public String genre = "";
        public String artist = "";
        public String venue = "";
        public String price = "";
        public String rating = "";
        public String deal = "";
        /** place fields: restaurants, bars, theaters, and the place of an event */
        public String region = "";
        public String address = "";
        public String zip = "";
        public String phone = "";
        public String website = "";
        public double lat;
        public double lng;
        /** day from today; minute of the day */
        public int day;
        public int minute;
        public int stars;
        public int runtime;
        public int rtScore;
        public int slides;
        public boolean concert;
        public boolean featured;
        public boolean featuredConcert;
        public boolean sponsored;
        public boolean bestof;
        public boolean criticspick;
        public boolean recommended;
        public final List<String> cuisines = new ArrayList<String>();
        public final List<String> features = new ArrayList<String>();
        public final List<String> genres = new ArrayList<String>();
        public final List<String> cast = new ArrayList<String>();
        public String director = "";
        /** lower-case text that keyword searches look in */
        public String text = "";

        Item(String kind, int objid, String name) {
            this.kind = kind;
            this.objid = objid;
            this.name = name;
        }

        /** A slug of the name, e.g. "Old Town Gallery" gives "old-town-gallery". */
        public String slug() {
            return name.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        }

        private Item place(Item place) {
            region = place.region;
            address = place.address;
            zip = place.zip;
            phone = place.phone;
            website = place.website;
            lat = place.lat;
            lng = place.lng;
            return this;
        }
    }

    public final List<Item> articles = new ArrayList<Item>();
    public final List<Item> events = new ArrayList<Item>();
    public final List<Item> restaurants = new ArrayList<Item>();
    public final List<Item> bars = new ArrayList<Item>();
    public final List<Item> films = new ArrayList<Item>();
    public final List<Item> theaters = new ArrayList<Item>();
    public final List<Item> slideshows = new ArrayList<Item>();
    public final Map<Integer, Item> byId = new LinkedHashMap<Integer, Item>();
    private int mPlaces;

    public ContentData() {
        for (int c = 0, i = 0; c < CONTEXTS.length; c++) {
            String[] topics = TOPICS[c];
            for (int k = 0; k < CONTEXT_COUNTS[c]; k++, i++) {
                Item a = add(articles, new Item("article", 1001 + i,
                        topics[k % topics.length] + ": " + ANGLES[k / topics.length % ANGLES.length]));
                a.context = CONTEXTS[c];
                a.author = AUTHORS[(k + c) % AUTHORS.length];
                a.medium = k % 3 == 2 ? "blogs" : "news";
                a.day = -(k / 2);
                a.minute = 8 * 60 + (k % 2) * 300 + c * 25;
                a.description = "Our " + CONTEXTS[c].toLowerCase(Locale.US) + " desk on the "
                        + topics[k % topics.length].toLowerCase(Locale.US) + " in " + CITY + ", by "
                        + a.author + ".";
            }
        }

        List<Item> eventPlaces = new ArrayList<Item>();
        for (String name : EVENT_PLACES) {
            eventPlaces.add(newPlace("place", 0, name));
        }
        List<Item> venuePlaces = new ArrayList<Item>();
        for (String name : VENUES) {
            venuePlaces.add(newPlace("place", 0, name));
        }
        for (int i = 0; i < EVENT_TEMPLATES.length; i++) {
            Item place = eventPlaces.get(i % eventPlaces.size());
            Item e = add(events, new Item("event", 2001 + i, EVENT_TEMPLATES[i][1])).place(place);
            e.category = EVENT_TEMPLATES[i][0];
            e.venue = place.name;
            e.day = i;
            e.minute = 10 * 60 + (i % 5) * 120;
            e.price = i % 3 == 0 ? "Free" : "$" + (10 + i % 5 * 5);
            e.featured = i % 6 == 1;
            e.description = e.category + " at " + place.name + ": " + e.name + " in " + CITY + ".";
        }
        for (int i = 0; i < 2 * ARTISTS.length; i++) {
            String[] artist = ARTISTS[i % ARTISTS.length];
            int v = (i * 5) % VENUES.length;
            Item c = add(events, new Item("event", 2101 + i, artist[0] + " at " + VENUES[v]))
                    .place(venuePlaces.get(v));
            c.concert = true;
            c.category = CONCERT_CATEGORY;
            c.artist = artist[0];
            c.genre = artist[1];
            c.venue = VENUES[v];
            c.sponsored = v % 3 == 0;
            c.day = (i * 2) % 21;
            c.minute = 19 * 60 + (i % 4) * 30;
            c.price = "$" + (15 + (i % 6) * 5);
            c.featuredConcert = i % 7 == 2;
            c.description = artist[1] + " from " + artist[0] + ", live at " + VENUES[v] + ".";
        }

        for (int i = 0; i < RESTAURANT_FIRST.length * RESTAURANT_LAST.length; i++) {
            Item r = newPlace("restaurant", 3001 + i,
                    RESTAURANT_FIRST[i % RESTAURANT_FIRST.length] + " " + RESTAURANT_LAST[i / RESTAURANT_FIRST.length]);
            r.cuisines.add(CUISINES[i % CUISINES.length]);
            if (i % 3 == 0) r.cuisines.add(CUISINES[(i + 4) % CUISINES.length]);
            r.features.add(FEATURES[i % FEATURES.length]);
            r.features.add(FEATURES[(i + 3) % FEATURES.length]);
            if (i % 2 == 0) r.features.add(FEATURES[(i + 5) % FEATURES.length]);
            flags(r, i);
            r.featured = i % 7 == 5;
            r.price = "$$$$".substring(0, 1 + i % 4);
            if (i % 5 == 0) r.deal = DEALS[i / 5 % DEALS.length];
            r.description = join(r.cuisines) + " cooking in " + r.region + ".";
            add(restaurants, r);
        }
        for (int i = 0; i < BAR_FIRST.length * BAR_LAST.length; i++) {
            Item b = newPlace("bar", 4001 + i, BAR_FIRST[i % BAR_FIRST.length] + " " + BAR_LAST[i / BAR_FIRST.length]);
            b.genre = BAR_GENRES[i % BAR_GENRES.length];
            flags(b, i);
            b.featured = i % 9 == 4;
            b.price = "$$$".substring(0, 1 + i % 3);
            b.description = b.genre + " in " + b.region + ".";
            add(bars, b);
        }

        for (int i = 0; i < THEATERS.length; i++) {
            Item t = add(theaters, newPlace("theater", 6001 + i, THEATERS[i]));
            t.description = "Movie theater in " + t.region + ".";
        }
        for (int i = 0; i < FILMS.length; i++) {
            Item f = add(films, new Item("film", 5001 + i, FILMS[i]));
            f.rating = FILM_RATINGS[i % FILM_RATINGS.length];
            f.genres.add(FILM_GENRES[i % FILM_GENRES.length]);
            if (i % 2 == 0) f.genres.add(FILM_GENRES[(i + 2) % FILM_GENRES.length]);
            f.cast.add(PEOPLE[i % PEOPLE.length]);
            f.cast.add(PEOPLE[(i + 4) % PEOPLE.length]);
            f.director = PEOPLE[(i + 7) % PEOPLE.length];
            f.author = AUTHORS[i % AUTHORS.length];
            f.runtime = 85 + (i * 7) % 50;
            f.day = -(i * 5);
            f.criticspick = i % 4 == 1;
            f.rtScore = 40 + (i * 13) % 60;
            f.description = join(f.genres) + " with " + join(f.cast) + ", directed by " + f.director + ".";
        }

        for (int i = 0; i < SLIDESHOWS.length; i++) {
            Item s = add(slideshows, new Item("slideshow", 7001 + i, SLIDESHOWS[i]));
            s.category = SLIDESHOW_CATEGORIES[i % SLIDESHOW_CATEGORIES.length];
            s.author = AUTHORS[(i + 2) % AUTHORS.length];
            s.slides = 3 + i % 6;
            s.day = -(i * 3);
            s.description = s.slides + " photos: " + s.name + ", by " + s.author + ".";
        }

        for (Item it : byId.values()) {
            it.text = (it.name + " " + it.description + " " + it.context + " " + it.author + " "
                    + it.category + " " + it.genre + " " + it.artist + " " + it.venue + " " + it.region
                    + " " + join(it.cuisines) + " " + join(it.features) + " " + join(it.genres) + " "
                    + join(it.cast) + " " + it.director).toLowerCase(Locale.US);
        }
    }

    /** The showtimes of a film at a theater: day (0..SHOWTIME_DAYS-1) to times; empty when it does not play there. */
    public Map<Integer, String> showtimes(Item film, Item theater) {
        int f = films.indexOf(film);
        int t = theaters.indexOf(theater);
        Map<Integer, String> times = new LinkedHashMap<Integer, String>();
        if ((f + t) % 3 != 0) {
            for (int day = 0; day < SHOWTIME_DAYS; day++) {
                if ((f + t + day) % 4 != 3) times.put(day, SHOW_TIMES[(f + t + day) % SHOW_TIMES.length]);
            }
        }
        return times;
    }

    private Item newPlace(String kind, int objid, String name) {
        int n = mPlaces++;
        Item p = new Item(kind, objid, name);
        p.region = REGIONS[n % REGIONS.length];
        p.address = (100 + (n * 37) % 900) + " " + STREETS[n % STREETS.length] + " St";
        p.zip = "946" + (10 + n % REGIONS.length);
        p.phone = String.format(Locale.US, "(510) 555-%04d", 1000 + n * 17);
        p.website = "http://www." + p.slug() + ".example.com/";
        p.lat = Math.round((CENTER_LAT + ((n * 37) % 21 - 10) * 0.004) * 1e4) / 1e4;
        p.lng = Math.round((CENTER_LNG + ((n * 53) % 21 - 10) * 0.005) * 1e4) / 1e4;
        return p;
    }

    private static void flags(Item place, int i) {
        place.bestof = i % 4 == 0;
        place.criticspick = i % 3 == 1;
        place.recommended = i % 5 == 2;
        place.stars = 1 + (i * 7) % 5;
    }

    private Item add(List<Item> list, Item item) {
        list.add(item);
        byId.put(item.objid, item);
        return item;
    }

    static String join(List<String> values) {
        StringBuilder sb = new StringBuilder();
        for (String v : values) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(v);
        }
        return sb.toString();
    }

    static List<String> list(String... values) {
        return new ArrayList<String>(Arrays.asList(values));
    }
}
