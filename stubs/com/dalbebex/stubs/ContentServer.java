/*
 * Stand-in for the paper's content server, the one that SolrApiClient and MsaApiClient (through
 * com.dalbebex.util.ApiClient) read from the domains in the app's settings (paper_urls and
 * base_domains_qa, pointed at localhost:8089). JDK only (com.sun.net.httpserver), no other
 * library; it builds its JSON text itself.
 *
 * Requests come as the clients build them: /ENDPOINT/key:value/key:value/ with the keys sorted, each
 * value URL-encoded (ISO-8859-1) after its '/' were replaced by '+', and platform:android added.
 * Every answer is computed from the data set of ContentData and the request:
 *   /mobileapi/search    type articles | events (concertcalendar:1 for concerts) | restaurants |
 *                        bars | movies | images; filters keyword, context, author, eventtype,
 *                        musicgenre, eventgenre, region, eventdate, artist, venue, cuisine,
 *                        features, bestof, criticspick, recommended; sort date | dist (from lat and
 *                        lng) | best | rating | name; page (from 1; count is 10 unless a count is
 *                        sent). Sections: "searchResults" (total, offset, perPage, data), "oas"
 *                        and on the first page "featuredEvents" / "featuredLocations" (the
 *                        featured matches, which the later pages then skip; the searchResults
 *                        total counts them).
 *   /mobileapi/facets    per type, counted over the items that match the request's filters:
 *                        articles author, context; events eventcategory, genre, region; concerts
 *                        bandname, venue, sponsoredVenues, genre, region; restaurants cuisine,
 *                        features, region; bars eventgenre, region; movies genre, rating; images
 *                        category. Each entry is {"<value>": count}.
 *   /mobileapi/filmDetails  objid (keyword on theater names, lat/lng): sections film, theaters
 *                        (each with its showtimes for the film), showtimes, rottentomatoes.
 *   /mobileapi/deals     sections [{"name":"deals","data":[{html_url, app_url, web_url, ...}]}]
 *   /api/...             the endpoints of MsaApiClient, answered as {"results": [...], "total": n}.
 *   /images/..., /ads/..., /items/..., /deals.html   the placeholder images (a solid-colour PNG made
 *                        here), ad pages, item pages and the deals page that the answers link to.
 * Anything else answers 404.
 *
 * Run: java com.dalbebex.stubs.ContentServer [port]   (8089 by default)
 */
package com.dalbebex.stubs;

import com.dalbebex.stubs.ContentData.Item;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Each GET or HEAD request runs on one of eight pool threads. serve() splits the raw path into
 * segments and sends it to the images, the HTML pages or the API. For the API it decodes the
 * key:value segments into a sorted TreeMap and wraps them in a Request, which also holds the
 * caller's location. answer() then picks the endpoint handler. The handlers filter and sort copies
 * of the shared ContentData lists, so they only read the data. They build answers from
 * insertion-ordered maps, which Json.write turns into text with their keys in the order they were
 * put.
 */
public final class ContentServer {

    public static final int DEFAULT_PORT = 8089;
    /** Results per page when the request sends no count: the app's BaseListFragment.DEFAULT_COUNT. */
    public static final int PER_PAGE = 10;

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Pattern ISO_DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
    private static final DateTimeFormatter SQL_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);
    private static final DateTimeFormatter ISO_DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.US);
    private static final DateTimeFormatter LONG_TIME = DateTimeFormatter.ofPattern("MMMM d, yyyy h:mm a", Locale.US);
    private static final DateTimeFormatter LONG_DAY = DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US);

    private final ContentData mData = new ContentData();
    private final HttpServer mServer;
    private final ExecutorService mExecutor;

    private ContentServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64);
        mExecutor = Executors.newFixedThreadPool(8);
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::serve);
    }

    /** Binds 127.0.0.1:port (0 picks a free port, see getPort) and starts serving. */
    public static ContentServer start(int port) throws IOException {
        ContentServer server = new ContentServer(port);
        server.mServer.start();
        return server;
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public ContentData getData() {
        return mData;
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        final ContentServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("ContentServer listening on http://127.0.0.1:" + server.getPort() + "/");
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        new CountDownLatch(1).await();
    }

    // ---------------------------------------------------------------- requests

    /** One request: its endpoint parameters, the URL base its links use and the caller's location. */
    private static final class Request {
        final Map<String, String> params;
        final String base;
        double lat = Double.NaN;
        double lng = Double.NaN;

        Request(Map<String, String> params, String base) {
            this.params = params;
            this.base = base;
            setLocation(get("lat"), get("lng"));
        }

        String get(String key) {
            String value = params.get(key);
            return value == null ? "" : value.trim();
        }

        int num(String key, int fallback) {
            try {
                return Integer.parseInt(get(key));
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        /** Non-numeric values (the app can send "null") leave no location. */
        void setLocation(String latText, String lngText) {
            try {
                lat = Double.parseDouble(latText);
                lng = Double.parseDouble(lngText);
            } catch (NumberFormatException e) {
                lat = lng = Double.NaN;
            }
        }

        boolean located() {
            return !Double.isNaN(lat) && !Double.isNaN(lng);
        }

        double miles(Item it) {
            if (!located() || (it.lat == 0 && it.lng == 0)) return 0;
            double dLat = Math.toRadians(it.lat - lat), dLng = Math.toRadians(it.lng - lng);
            double a = Math.pow(Math.sin(dLat / 2), 2)
                    + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(it.lat)) * Math.pow(Math.sin(dLng / 2), 2);
            return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            if (!"GET".equals(method) && !"HEAD".equals(method)) {
                send(ex, 405, "text/plain", "GET only".getBytes(UTF8));
                return;
            }
            // The app's Uri.Builder.authority(..) sends "localhost%3A8089"; links go back decoded.
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? URLDecoder.decode(host, "ISO-8859-1") : "127.0.0.1:" + getPort());
            String path = ex.getRequestURI().getRawPath();
            List<String> segs = new ArrayList<String>();
            for (String s : path.split("/")) {
                if (s.length() > 0) segs.add(s);
            }
            if (segs.size() >= 1 && segs.get(0).equals("images")) {
                image(ex, segs);
            } else if (segs.size() >= 2 && (segs.get(0).equals("ads") || segs.get(0).equals("items"))
                    || path.equals("/deals.html")) {
                page(ex, segs, base);
            } else if (segs.size() >= 2 && (segs.get(0).equals("mobileapi") || segs.get(0).equals("api"))) {
                Map<String, String> params = new TreeMap<String, String>();
                for (String s : segs.subList(2, segs.size())) {
                    int colon = s.indexOf(':');
                    if (colon <= 0) {
                        notFound(ex, path);
                        return;
                    }
                    // The client encoded the value after turning each '/' into '+'.
                    params.put(s.substring(0, colon),
                            URLDecoder.decode(s.substring(colon + 1), "ISO-8859-1").replace('+', '/'));
                }
                Object answer = answer(segs.get(0) + "/" + segs.get(1), new Request(params, base));
                if (answer == null) {
                    notFound(ex, path);
                } else {
                    send(ex, 200, "application/json; charset=utf-8", Json.write(answer).getBytes(UTF8));
                }
            } else {
                notFound(ex, path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8",
                    Json.write(Json.obj("status", 500, "error", String.valueOf(e))).getBytes(UTF8));
        } finally {
            ex.close();
        }
    }

    private void notFound(HttpExchange ex, String path) throws IOException {
        send(ex, 404, "application/json; charset=utf-8",
                Json.write(Json.obj("status", 404, "error", "not found: " + path)).getBytes(UTF8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /** The JSON answer of an endpoint, or null for an unknown endpoint or item. */
    private Object answer(String endpoint, Request r) {
        if (endpoint.equals("mobileapi/search")) return search(r);
        if (endpoint.equals("mobileapi/facets")) return facets(r);
        if (endpoint.equals("mobileapi/filmDetails")) return filmDetails(r);
        if (endpoint.equals("mobileapi/deals")) return deals(r);
        if (endpoint.startsWith("api/")) return api(endpoint.substring(4), r);
        return null;
    }

    // ---------------------------------------------------------------- search and facets

    /** The items of a search type, or null for an unknown type. */
    private List<Item> pool(Request r) {
        String type = r.get("type");
        if (type.equals("articles")) return mData.articles;
        if (type.equals("events")) return r.get("concertcalendar").equals("1") ? concerts() : mData.events;
        if (type.equals("restaurants")) return mData.restaurants;
        if (type.equals("bars")) return mData.bars;
        if (type.equals("movies")) return mData.films;
        if (type.equals("images")) return mData.slideshows;
        return null;
    }

    private List<Item> concerts() {
        List<Item> list = new ArrayList<Item>();
        for (Item it : mData.events) {
            if (it.concert) list.add(it);
        }
        return list;
    }

    private Object search(Request r) {
        List<Item> pool = pool(r);
        if (pool == null) return null;
        List<Item> matches = sorted(filter(pool, r), r);
        boolean concerts = r.get("concertcalendar").equals("1");
        String featuredName = pool == mData.restaurants || pool == mData.bars ? "featuredLocations"
                : pool == mData.events || concerts ? "featuredEvents" : null;
        List<Item> featured = new ArrayList<Item>();
        if (featuredName != null) {
            for (Item it : matches) {
                if (concerts ? it.featuredConcert : it.featured) featured.add(it);
            }
            matches.removeAll(featured);
        }
        int page = Math.max(1, r.num("page", 1));
        int perPage = Math.max(1, r.num("count", PER_PAGE));
        int from = Math.min(matches.size(), (page - 1) * perPage);
        List<Item> shown = matches.subList(from, Math.min(matches.size(), from + perPage));

        List<Object> sections = new ArrayList<Object>();
        List<Object> data = new ArrayList<Object>();
        for (Item it : shown) {
            data.add(solr(it, r));
        }
        sections.add(Json.obj("name", "searchResults", "total", featured.size() + matches.size(),
                "offset", from, "perPage", perPage, "data", data));
        List<Item> onPage = new ArrayList<Item>(shown);
        if (featuredName != null && page == 1) {
            List<Object> featuredData = new ArrayList<Object>();
            for (Item it : featured) {
                featuredData.add(it.kind.equals("event") ? gyroEvent(it, r) : gyroLocation(it, r));
            }
            sections.add(section(featuredName, featuredData));
            onPage.addAll(0, featured);
        }
        sections.add(oas(r, onPage));
        return envelope("search", r, sections);
    }

    private List<Item> filter(List<Item> pool, Request r) {
        List<Item> matches = new ArrayList<Item>();
        for (Item it : pool) {
            if (passes(it, r)) matches.add(it);
        }
        return matches;
    }

    /** Whether an item passes every filter of the request; parameters that are no filter are passed over. */
    private static boolean passes(Item it, Request r) {
        for (String key : r.params.keySet()) {
            String v = r.get(key);
            if (v.length() == 0) continue;
            boolean ok;
            if (key.equals("keyword")) ok = hasWords(it.text, v);
            else if (key.equals("context")) ok = it.context.equalsIgnoreCase(v);
            else if (key.equals("author")) ok = it.author.equalsIgnoreCase(v);
            else if (key.equals("eventtype")) ok = it.category.equalsIgnoreCase(v);
            else if (key.equals("musicgenre") || key.equals("eventgenre")) ok = it.genre.equalsIgnoreCase(v);
            else if (key.equals("region")) ok = it.region.equalsIgnoreCase(v);
            else if (key.equals("artist")) ok = it.artist.equalsIgnoreCase(v);
            else if (key.equals("venue")) ok = it.venue.equalsIgnoreCase(v);
            else if (key.equals("cuisine")) ok = containsIgnoreCase(it.cuisines, v);
            else if (key.equals("features")) ok = containsIgnoreCase(it.features, v);
            else if (key.equals("bestof")) ok = !v.equals("1") || it.bestof;
            else if (key.equals("criticspick")) ok = !v.equals("1") || it.criticspick;
            else if (key.equals("recommended")) ok = !v.equals("1") || it.recommended;
            else if (key.equals("eventdate")) ok = onDates(it, v);
            else ok = true;
            if (!ok) return false;
        }
        return true;
    }

    private static boolean hasWords(String text, String keywords) {
        for (String word : keywords.toLowerCase(Locale.US).split("\\s+")) {
            if (!text.contains(word)) return false;
        }
        return true;
    }

    private static boolean containsIgnoreCase(List<String> values, String value) {
        for (String v : values) {
            if (v.equalsIgnoreCase(value)) return true;
        }
        return false;
    }

    /** One yyyy-MM-dd date matches that day; two (in any text, e.g. "2024-05-01,2024-05-07") a range. */
    private static boolean onDates(Item it, String value) {
        List<LocalDate> dates = new ArrayList<LocalDate>();
        Matcher m = ISO_DATE.matcher(value);
        while (m.find()) {
            try {
                dates.add(LocalDate.parse(m.group(), ISO_DAY));
            } catch (Exception e) {
                return false;
            }
        }
        if (dates.isEmpty()) return false;
        LocalDate day = day(it);
        LocalDate last = dates.get(dates.size() - 1);
        return !day.isBefore(dates.get(0)) && !day.isAfter(last);
    }

    private static List<Item> sorted(List<Item> items, Request r) {
        String sort = r.get("sort").toLowerCase(Locale.US);
        String kind = items.isEmpty() ? "" : items.get(0).kind;
        Comparator<Item> byTime = Comparator.comparingInt(it -> it.day * 1440 + it.minute);
        Comparator<Item> order;
        if (sort.equals("dist") && r.located()) {
            order = Comparator.comparingDouble(r::miles);
        } else if (sort.equals("name")) {
            order = (a, b) -> 0;
        } else if (sort.equals("rating")) {
            order = Comparator.comparingInt(it -> -it.stars);
        } else if (sort.equals("best") || kind.equals("restaurant") || kind.equals("bar")) {
            order = Comparator.comparing((Item it) -> !it.bestof).thenComparing(it -> !it.criticspick)
                    .thenComparing(it -> !it.recommended).thenComparingInt(it -> -it.stars);
        } else if (kind.equals("event")) {
            order = byTime;
        } else {
            order = byTime.reversed();  // articles, films and slideshows: newest first
        }
        List<Item> list = new ArrayList<Item>(items);
        Collections.sort(list, order.thenComparing(it -> it.name, String.CASE_INSENSITIVE_ORDER));
        return list;
    }

    private Object facets(Request r) {
        List<Item> pool = pool(r);
        if (pool == null) return null;
        List<Item> items = filter(pool, r);
        List<Object> sections = new ArrayList<Object>();
        String type = r.get("type");
        if (type.equals("articles")) {
            sections.add(facet("author", items, field("author")));
            sections.add(facet("context", items, field("context")));
        } else if (type.equals("events") && r.get("concertcalendar").equals("1")) {
            sections.add(facet("bandname", items, field("artist")));
            sections.add(facet("venue", items, field("venue")));
            List<Item> sponsored = new ArrayList<Item>();
            for (Item it : items) {
                if (it.sponsored) sponsored.add(it);
            }
            sections.add(facet("sponsoredVenues", sponsored, field("venue")));
            sections.add(facet("genre", items, field("genre")));
            sections.add(facet("region", items, field("region")));
        } else if (type.equals("events")) {
            sections.add(facet("eventcategory", items, field("category")));
            sections.add(facet("genre", items, field("genre")));
            sections.add(facet("region", items, field("region")));
        } else if (type.equals("restaurants")) {
            sections.add(facet("cuisine", items, field("cuisines")));
            sections.add(facet("features", items, field("features")));
            sections.add(facet("region", items, field("region")));
        } else if (type.equals("bars")) {
            sections.add(facet("eventgenre", items, field("genre")));
            sections.add(facet("region", items, field("region")));
        } else if (type.equals("movies")) {
            sections.add(facet("genre", items, field("genres")));
            sections.add(facet("rating", items, field("rating")));
        } else {
            sections.add(facet("category", items, field("category")));
        }
        return envelope("facets", r, sections);
    }

    /** The values of one field of an item, for facets and the api lists. */
    private static Function<Item, List<String>> field(String name) {
        return it -> {
            if (name.equals("cuisines")) return it.cuisines;
            if (name.equals("features")) return it.features;
            if (name.equals("genres")) return it.genres;
            String v = name.equals("author") ? it.author : name.equals("context") ? it.context
                    : name.equals("artist") ? it.artist : name.equals("venue") ? it.venue
                    : name.equals("genre") ? it.genre : name.equals("region") ? it.region
                    : name.equals("rating") ? it.rating : it.category;
            return v.length() == 0 ? Collections.<String>emptyList() : Collections.singletonList(v);
        };
    }

    /** value -> number of items, most frequent first, then by name. */
    private static Map<String, Integer> count(Collection<Item> items, Function<Item, List<String>> values) {
        Map<String, Integer> counts = new TreeMap<String, Integer>();
        for (Item it : items) {
            for (String v : values.apply(it)) {
                counts.put(v, counts.containsKey(v) ? counts.get(v) + 1 : 1);
            }
        }
        List<String> keys = new ArrayList<String>(counts.keySet());
        Collections.sort(keys, (a, b) -> counts.get(b) - counts.get(a));
        Map<String, Integer> ordered = new LinkedHashMap<String, Integer>();
        for (String k : keys) {
            ordered.put(k, counts.get(k));
        }
        return ordered;
    }

    private static Map<String, Object> facet(String name, List<Item> items, Function<Item, List<String>> values) {
        List<Object> data = new ArrayList<Object>();
        for (Map.Entry<String, Integer> e : count(items, values).entrySet()) {
            data.add(Json.obj(e.getKey(), e.getValue()));
        }
        return section(name, data);
    }

    // ---------------------------------------------------------------- film details and deals

    private Object filmDetails(Request r) {
        Item film = mData.byId.get(r.num("objid", -1));
        if (film == null || !film.kind.equals("film")) return null;
        List<Item> theaters = new ArrayList<Item>();
        for (Item t : mData.theaters) {
            if (!mData.showtimes(film, t).isEmpty() && hasWords(t.name.toLowerCase(Locale.US), r.get("keyword"))) {
                theaters.add(t);
            }
        }
        Map<String, String> order = new TreeMap<String, String>(r.params);
        order.put("sort", r.located() ? "dist" : "name");
        theaters = sorted(theaters, new Request(order, r.base));
        List<Object> theaterData = new ArrayList<Object>();
        List<Object> showtimeData = new ArrayList<Object>();
        for (Item t : theaters) {
            theaterData.add(theater(t, film, r));
            for (Map.Entry<Integer, String> e : mData.showtimes(film, t).entrySet()) {
                showtimeData.add(Json.obj("theater", t.name, "theaterid", t.objid,
                        "date", ISO_DAY.format(today().plusDays(e.getKey())), "showtimes", e.getValue(),
                        "ticketlink", ticketLink(r, film, t, e.getKey())));
            }
        }
        List<Object> sections = new ArrayList<Object>();
        sections.add(section("film", Collections.<Object>singletonList(solr(film, r))));
        sections.add(section("theaters", theaterData));
        sections.add(section("showtimes", showtimeData));
        sections.add(section("rottentomatoes", Collections.<Object>singletonList(Json.obj(
                "rt_score", film.rtScore, "rt_link", "http://www.rottentomatoes.com/m/" + film.slug().replace('-', '_'),
                "title", film.name))));
        return envelope("filmDetails", r, sections);
    }

    private Object deals(Request r) {
        List<Object> offers = new ArrayList<Object>();
        for (Item it : mData.restaurants) {
            if (it.deal.length() > 0) {
                offers.add(Json.obj("objid", it.objid, "title", it.name, "deal", it.deal,
                        "address", it.address, "img", image(r, it)));
            }
        }
        Map<String, Object> deal = Json.obj("title", "Deals in " + ContentData.CITY, "count", offers.size(),
                "html_url", r.base + "/deals.html", "app_url", r.base + "/deals.html?view=app",
                "web_url", r.base + "/deals.html?view=web", "deals", offers);
        List<Object> sections = new ArrayList<Object>();
        sections.add(section("deals", Collections.<Object>singletonList(deal)));
        return envelope("deals", r, sections);
    }

    // ---------------------------------------------------------------- api/* (MsaApiClient)

    private Object api(String name, Request r) {
        List<Item> concerts = concerts();
        boolean concertType = r.get("type").equals("concert");
        List<Item> events = concertType ? concerts : mData.events;
        List<String> categories = names(mData.events, field("category"));
        List<String> genres = names(mData.events, field("genre"));
        List<String> artists = names(concerts, field("artist"));
        List<String> regions = Arrays.asList(ContentData.REGIONS);
        List<String> venues = Arrays.asList(ContentData.VENUES);
        List<Object> results = new ArrayList<Object>();

        if (name.equals("categories")) {
            Map<String, Integer> counts = count(mData.events, field("category"));
            for (String c : categories) {
                if (counts.get(c) >= r.num("minCount", 1)) {
                    results.add(Json.obj("objid", categories.indexOf(c) + 1, "name", c, "count", counts.get(c)));
                }
            }
            return results(results, results.size());
        }
        if (name.equals("genres") || name.equals("artists") || name.equals("regionsWithEvents")
                || name.equals("venue") || name.equals("cuisines")) {
            boolean cuisines = name.equals("cuisines");
            List<String> table = name.equals("genres") ? genres : name.equals("artists") ? artists
                    : name.equals("venue") ? venues : cuisines ? Arrays.asList(ContentData.CUISINES) : regions;
            Map<String, Integer> counts = count(cuisines ? mData.restaurants : events, field(
                    name.equals("genres") ? "genre" : name.equals("artists") ? "artist"
                            : name.equals("venue") ? "venue" : cuisines ? "cuisines" : "region"));
            for (String v : table) {
                if (!counts.containsKey(v)) continue;
                Map<String, Object> o = Json.obj("objid", table.indexOf(v) + 1, "name", v, "count", counts.get(v));
                if (name.equals("artists")) o.put("title", v);
                if (name.equals("venue")) o.put("sponsored", venues.indexOf(v) % 3 == 0 ? 1 : 0);
                results.add(o);
            }
            return results(results, results.size());
        }
        if (name.equals("dates")) {
            TreeSet<Integer> days = new TreeSet<Integer>();
            for (Item e : events) {
                days.add(e.day);
            }
            for (int d : days) {
                LocalDate day = today().plusDays(d);
                results.add(Json.obj("name", DateTimeFormatter.ofPattern("EEE, MMM d", Locale.US).format(day),
                        "title", DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy", Locale.US).format(day),
                        "filter", ISO_DAY.format(day)));
            }
            return results(results, results.size());
        }

        // The lists: their filters become the search filters above.
        Map<String, String> p = new TreeMap<String, String>();
        String[] latlong = r.get("latlong").split(",");
        Request q = new Request(p, r.base);
        if (latlong.length == 2) q.setLocation(latlong[0], latlong[1]);
        p.put("keyword", r.get(name.equals("blogs") ? "q" : "keywords"));
        String date = r.get("date").length() > 0 ? r.get("date") : r.get("dateRange");
        List<Item> pool;
        if (name.equals("calendar") || name.equals("music") || name.equals("concerts")) {
            pool = name.equals("calendar") ? mData.events : concerts;
            if (!date.equalsIgnoreCase("upcoming")) p.put("eventdate", date);
            p.put("eventtype", byId(categories, r.num("category", 0)));
            p.put("musicgenre", byId(genres, r.num("genre", 0)));
            p.put("region", byId(regions, r.num("region", 0)));
            p.put("venue", byId(venues, r.num("venue", 0)));
            String artist = r.get("artist");
            p.put("artist", artist.matches("\\d+") ? byId(artists, Integer.parseInt(artist)) : artist);
        } else if (name.equals("restaurants")) {
            pool = mData.restaurants;
            p.put("cuisine", r.get("cuisine"));
        } else if (name.equals("barsAndClubs")) {
            pool = mData.bars;
        } else if (name.equals("slideshows")) {
            pool = mData.slideshows;
        } else if (name.equals("blogs")) {
            pool = mData.articles;
            p.put("context", r.get("category"));
        } else {
            return null;
        }
        List<Item> matches = sorted(filter(pool, q), q);
        int count = Math.max(1, r.num("count", PER_PAGE));
        int from = name.equals("blogs") ? Math.max(0, r.num("offset", 0)) : (Math.max(1, r.num("page", 1)) - 1) * count;
        for (Item it : matches.subList(Math.min(from, matches.size()), Math.min(from + count, matches.size()))) {
            results.add(it.kind.equals("event") ? gyroEvent(it, q) : it.kind.equals("article") ? blog(it, q)
                    : it.kind.equals("slideshow") ? msaSlideshow(it, q) : gyroLocation(it, q));
        }
        return results(results, matches.size());
    }

    /** The name of a 1-based id in a table; 0 or no number is "" (no filter), an unknown id matches nothing. */
    private static String byId(List<String> table, int id) {
        if (id <= 0) return "";
        return id <= table.size() ? table.get(id - 1) : "#" + id;
    }

    private static List<String> names(List<Item> items, Function<Item, List<String>> values) {
        return new ArrayList<String>(new TreeMap<String, Integer>(count(items, values)).keySet());
    }

    private static Map<String, Object> results(List<Object> results, int total) {
        return Json.obj("status", 200, "total", total, "results", results);
    }

    // ---------------------------------------------------------------- the JSON shapes the models read

    private static Map<String, Object> envelope(String name, Request r, List<Object> sections) {
        List<Object> params = new ArrayList<Object>();
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            params.add(Json.obj("name", e.getKey(), "value", e.getValue()));
        }
        return Json.obj("status", 200, "name", name, "params", params, "sections", sections);
    }

    private static Map<String, Object> section(String name, List<Object> data) {
        return Json.obj("name", name, "total", data.size(), "offset", 0, "perPage", data.size(), "data", data);
    }

    /** "Top" for the list, and one interstitial per item shown, keyed by objid (OasHelper.processOasReturn). */
    private static Map<String, Object> oas(Request r, List<Item> items) {
        String type = r.get("type") + (r.get("concertcalendar").equals("1") ? "-concerts" : "");
        List<Object> data = new ArrayList<Object>();
        data.add(Json.obj("oas_position", "Top", "oas_url", r.base + "/ads/" + type + "/Top"));
        Map<String, Object> interstitials = new LinkedHashMap<String, Object>();
        for (Item it : items) {
            interstitials.put(String.valueOf(it.objid), Json.obj("objid", String.valueOf(it.objid),
                    "oas_position", "Middle", "oas_url", r.base + "/ads/" + type + "/" + it.objid));
        }
        if (!interstitials.isEmpty()) data.add(Json.obj("interstitials", interstitials));
        return section("oas", data);
    }

    private static LocalDate today() {
        return LocalDate.now();
    }

    private static LocalDate day(Item it) {
        return today().plusDays(it.day);
    }

    private static LocalDateTime time(Item it) {
        return day(it).atStartOfDay().plusMinutes(it.minute);
    }

    private static String image(Request r, Item it) {
        return r.base + "/images/original/" + it.kind + "-" + it.objid + ".png";
    }

    private static String link(Request r, Item it) {
        return r.base + "/items/" + it.objid + "/" + it.slug();
    }

    private static String ticketLink(Request r, Item film, Item theater, int day) {
        return r.base + "/items/" + theater.objid + "/tickets?film=" + film.objid + "&day=" + day;
    }

    private static Map<String, Object> distance(Request r, Item it) {
        double miles = r.miles(it);
        return Json.obj("miles", Math.round(miles * 100) / 100.0, "kilometers", Math.round(miles * 160.9344) / 100.0);
    }

    /** The "searchResults" shape of each kind (News, Event, Location, Film and Slideshow from Solr). */
    private static Map<String, Object> solr(Item it, Request r) {
        String img = image(r, it);
        if (it.kind.equals("article")) {
            String blurb = it.description;
            String body = "<p>" + it.description + "</p>\n<p>" + it.name + ". More from " + it.author
                    + " in the " + it.context + " section.</p>";
            boolean news = it.medium.equals("news");
            return Json.obj("objid", it.objid, "medium", it.medium, "category", it.context,
                    "context", it.context, "blog", it.context + " Blog", "webtitle", it.name,
                    "author", it.author, "date", SQL_TIME.format(time(it)), "blurb", blurb,
                    "webdescription", news ? body : blurb, "description", body, "link", link(r, it),
                    "img", img, "thumb_src", ContentData.list(img));
        }
        if (it.kind.equals("event")) {
            return Json.obj("objid", it.objid, "name", it.name, "title", it.name, "description", it.description,
                    "category", it.category, "genre", it.genre.length() > 0 ? it.genre : null,
                    "artist", it.artist, "venue", it.venue, "region", it.region,
                    "locationname", ContentData.list(it.venue), "locationaddress", it.address,
                    "locationcity", ContentData.CITY, "locationstate", ContentData.STATE, "locationzip", it.zip,
                    "location", Json.obj("Name", it.venue, "Phone", it.phone, "lat", it.lat, "lng", it.lng),
                    "eventprice", it.price, "date", SQL_TIME.format(time(it)), "link", link(r, it),
                    "img", img, "distance", distance(r, it), "featured", it.featured ? 1 : 0,
                    "sponsored", it.sponsored ? 1 : 0);
        }
        if (it.kind.equals("restaurant") || it.kind.equals("bar")) {
            Map<String, Object> o = Json.obj("objid", it.objid, "title", it.name, "description", it.description,
                    "address", it.address, "city", ContentData.CITY, "state", ContentData.STATE, "zip", it.zip,
                    "region", it.region, "lat", it.lat, "lng", it.lng, "price", ContentData.list(it.price),
                    "phone", it.phone, "link", link(r, it), "website", it.website,
                    "criticspick", it.criticspick ? "Yes" : "No", "recommended", it.recommended ? "Yes" : "No",
                    "hasBestOf", it.bestof ? 1 : 0, "rating", it.stars, "img", img, "distance", distance(r, it));
            if (it.kind.equals("restaurant")) {
                o.put("cuisine", it.cuisines);
                o.put("features", it.features);
            } else {
                o.put("genre", it.genre);
            }
            return o;
        }
        if (it.kind.equals("film")) {
            String release = ISO_DAY.format(day(it)) + "T00:00:00Z";
            return Json.obj("objid", it.objid, "cinemasourceid", "cs" + it.objid, "score", String.valueOf(it.rtScore),
                    "citycode", "BAY", "date", ISO_DAY.format(day(it)), "description", it.description,
                    "hastrailer", it.objid % 2 == 0, "medium", "movies", "poster", img, "rating", it.rating,
                    "spell", it.name.toLowerCase(Locale.US), "title", it.name, "uniqueid", "film-" + it.objid,
                    "webdescription", "<p>" + it.description + "</p>", "blurb", it.description, "img", img,
                    "link", link(r, it), "rdate", ISO_DAY.format(day(it)), "runningtime", String.valueOf(it.runtime),
                    "trailerlink", it.objid % 2 == 0 ? link(r, it) + "/trailer" : "",
                    "showtimeslink", link(r, it) + "/showtimes", "criticspick", it.criticspick ? "1" : "0",
                    "attributes", it.objid % 3 == 0 ? ContentData.list("Closed Captioned") : ContentData.list(),
                    "cast", it.cast, "director", ContentData.list(it.director), "genre", it.genres,
                    "producer", ContentData.list(it.author), "writer", ContentData.list(it.director),
                    "capsule", it.name + ": " + it.description, "reviewer", it.author,
                    "advisory", "Rated " + it.rating, "releasedate", ContentData.list(release));
        }
        // slideshow
        List<String> captions = new ArrayList<String>(), credits = new ArrayList<String>(), files = new ArrayList<String>();
        for (int k = 1; k <= it.slides; k++) {
            captions.add(it.name + ", photo " + k + " of " + it.slides);
            credits.add("Photo: " + it.author);
            files.add(r.base + "/images/original/slide-" + it.objid + "-" + k + ".png");
        }
        return Json.obj("objid", it.objid, "title", it.name, "description", it.description,
                "pubdate", LONG_DAY.format(day(it)), "images", ContentData.list(files.get(0)),
                "link", "/items/" + it.objid + "/" + it.slug(), "category", it.category,
                "captions", captions, "credits", credits, "filename", files);
    }

    /** Event.getEventFromGyro: the "featuredEvents" section and the api event lists. */
    private static Map<String, Object> gyroEvent(Item it, Request r) {
        String when = LONG_TIME.format(time(it));
        return Json.obj("objid", it.objid, "Title", it.name, "CapsuleDescription", it.description,
                "RetailDescription", it.description,
                "Location", Json.obj("Name", it.venue, "Phone", it.phone, "Address", it.address,
                        "City", ContentData.CITY, "State", ContentData.STATE, "ZipCode", it.zip),
                "Price", it.price, "FeaturedDate", when, "Time", ContentData.list(),
                "Byline", it.category + (it.artist.length() > 0 ? ": " + it.artist : ""),
                "CapsuleImage", image(r, it), "RetailImage", image(r, it),
                "FeaturedToday", it.featured ? 1 : 0, "FeaturedConcert", it.featuredConcert ? 1 : 0,
                "URL", link(r, it), "distance", distance(r, it));
    }

    /** Location.getLocationFromGyro: the "featuredLocations" section and the api place lists. */
    private static Map<String, Object> gyroLocation(Item it, Request r) {
        return Json.obj("legacyobjid", it.objid, "title", it.name, "description", it.description,
                "address", it.address, "city", ContentData.CITY, "state", ContentData.STATE, "zip", it.zip,
                "price", ContentData.list(it.price), "phone", it.phone, "website", it.website, "link", link(r, it),
                "criticspick", it.criticspick ? 1 : 0, "recommended", it.recommended ? 1 : 0,
                "image", ContentData.list(image(r, it)), "distance", distance(r, it));
    }

    /** Theater(JSONObject) with its Showtime entries for one film. */
    private Map<String, Object> theater(Item t, Item film, Request r) {
        List<Object> showtimes = new ArrayList<Object>();
        for (Map.Entry<Integer, String> e : mData.showtimes(film, t).entrySet()) {
            showtimes.add(Json.obj("date", ISO_DAY.format(today().plusDays(e.getKey())),
                    "showtimes", e.getValue(), "ticketlink", ticketLink(r, film, t, e.getKey())));
        }
        return Json.obj("objid", t.objid, "name", t.name, "description", t.description, "address", t.address,
                "city", ContentData.CITY, "state", ContentData.STATE, "zipcode", t.zip, "price", "",
                "phone", t.phone, "url", link(r, t), "website", t.website, "pick", 0, "recommended", 0,
                "featured", 0, "image", image(r, t), "distance", distance(r, t),
                "ticketurl", r.base + "/items/" + t.objid + "/tickets", "fandangoid", "fd" + t.objid,
                "showtimes", showtimes);
    }

    /** News(JSONObject): api/blogs. */
    private static Map<String, Object> blog(Item it, Request r) {
        return Json.obj("blog_name", it.context + " Blog", "blog_title", it.name, "blog_author_name", it.author,
                "blog_entry_created", SQL_TIME.format(time(it)), "blog_entry_text", it.description,
                "blog_entry_text_more", "", "blog_description_text", it.description, "blog_url", link(r, it),
                "blog_photo", image(r, it), "blog_context", it.context);
    }

    /** Slideshow(JSONObject) with Slide(JSONObject) entries: api/slideshows. */
    private static Map<String, Object> msaSlideshow(Item it, Request r) {
        Map<String, Object> solr = solr(it, r);
        List<Object> images = new ArrayList<Object>();
        for (int k = 0; k < it.slides; k++) {
            images.add(Json.obj("url", ((List<?>) solr.get("filename")).get(k),
                    "caption", ((List<?>) solr.get("captions")).get(k), "credit", ((List<?>) solr.get("credits")).get(k)));
        }
        return Json.obj("objid", it.objid, "name", it.name, "description", it.description,
                "pubdate", solr.get("pubdate"), "image", ((List<?>) solr.get("images")).get(0),
                "url", solr.get("link"), "category", it.category, "images", images,
                "captions", solr.get("captions"), "credits", solr.get("credits"), "filenames", solr.get("filename"));
    }

    // ---------------------------------------------------------------- pages and images

    /** /ads/TYPE/POSITION, /items/OBJID[/...] and /deals.html: small HTML pages. */
    private void page(HttpExchange ex, List<String> segs, String base) throws IOException {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>");
        if (segs.get(0).equals("ads")) {
            String name = segs.get(1) + "-" + segs.get(segs.size() - 1);
            html.append("<a href=\"").append(base).append("/deals.html\"><img src=\"").append(base)
                    .append("/images/ad/").append(esc(name)).append(".png\" alt=\"Advertisement\"></a>");
        } else if (segs.get(0).equals("items")) {
            Item it = null;
            try {
                it = mData.byId.get(Integer.parseInt(segs.get(1)));
            } catch (NumberFormatException e) {
                // no such item
            }
            if (it == null) {
                notFound(ex, ex.getRequestURI().getRawPath());
                return;
            }
            html.append("<h1>").append(esc(it.name)).append("</h1><img src=\"").append(base).append("/images/big/")
                    .append(it.kind).append('-').append(it.objid).append(".png\"><p>").append(esc(it.description))
                    .append("</p>");
        } else {
            html.append("<h1>Deals in ").append(ContentData.CITY).append("</h1><ul>");
            for (Item it : mData.restaurants) {
                if (it.deal.length() > 0) {
                    html.append("<li><b>").append(esc(it.name)).append("</b>: ").append(esc(it.deal))
                            .append(" (").append(esc(it.address)).append(")</li>");
                }
            }
            html.append("</ul>");
        }
        send(ex, 200, "text/html; charset=utf-8", html.append("</body></html>").toString().getBytes(UTF8));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** /images/[VERSION/]NAME.png: a solid-colour PNG, its colour from NAME, its size from VERSION. */
    private void image(HttpExchange ex, List<String> segs) throws IOException {
        String file = segs.get(segs.size() - 1);
        if (segs.size() < 2 || segs.size() > 3 || !file.endsWith(".png")) {
            notFound(ex, ex.getRequestURI().getRawPath());
            return;
        }
        String version = segs.size() == 3 ? segs.get(1) : "";
        int width = version.equals("original") ? 320 : version.equals("big") ? 480 : version.equals("story") ? 176
                : version.equals("ad") ? 320 : 120;
        int height = version.equals("ad") ? 50 : width * 3 / 4;
        int rgb = 0x303030 | (file.hashCode() & 0xbfbfbf);
        send(ex, 200, "image/png", png(width, height, rgb));
    }

    static byte[] png(int width, int height, int rgb) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(pixels);
        byte[] row = new byte[1 + width * 3];
        for (int x = 0; x < width; x++) {
            row[1 + x * 3] = (byte) (rgb >> 16);
            row[2 + x * 3] = (byte) (rgb >> 8);
            row[3 + x * 3] = (byte) rgb;
        }
        for (int y = 0; y < height; y++) {
            deflater.write(row);
        }
        deflater.close();
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(width);
        h.writeInt(height);
        h.write(new byte[] {8, 2, 0, 0, 0});  // 8-bit RGB
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] name = type.getBytes(UTF8);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        d.writeInt(data.length);
        d.write(name);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    // ---------------------------------------------------------------- JSON text

    /** Writes maps, lists, strings, numbers, booleans and null as JSON text. */
    static final class Json {
        private Json() {
        }

        /** An ordered object from alternating keys and values. */
        static Map<String, Object> obj(Object... keysAndValues) {
            Map<String, Object> o = new LinkedHashMap<String, Object>();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                o.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            return o;
        }

        static String write(Object value) {
            StringBuilder sb = new StringBuilder();
            write(sb, value);
            return sb.toString();
        }

        private static void write(StringBuilder sb, Object v) {
            if (v == null) {
                sb.append("null");
            } else if (v instanceof Number || v instanceof Boolean) {
                sb.append(v);
            } else if (v instanceof Map) {
                sb.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    sb.append(sep);
                    quote(sb, String.valueOf(e.getKey()));
                    sb.append(':');
                    write(sb, e.getValue());
                    sep = ",";
                }
                sb.append('}');
            } else if (v instanceof Collection) {
                sb.append('[');
                String sep = "";
                for (Object o : (Collection<?>) v) {
                    sb.append(sep);
                    write(sb, o);
                    sep = ",";
                }
                sb.append(']');
            } else {
                quote(sb, v.toString());
            }
        }

        private static void quote(StringBuilder sb, String s) {
            sb.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c == '\n') sb.append("\\n");
                else if (c == '\r') sb.append("\\r");
                else if (c == '\t') sb.append("\\t");
                else if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }
}
