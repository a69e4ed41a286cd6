/*
 * Tests the slideshows feature: the paged list with search, reset and a "More >" row, and the
 * details pager that puts an ad page after every fifth slide and has captions and a share menu.
 * Data flows from a Solr-shaped or MSA-shaped JSON response through Slideshow.getSlideshows, then
 * through an intent into SlideshowDetailsActivity, or through SlideshowDataLoader into the list.
 * The list mixes Slideshow items with ad rows, so helpers filter by type or shift row indexes by
 * one.
 */
package com.dalbebex.lib.msa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbebex.core.VvmFragmentActivity;
import com.dalbebex.lib.msa.io.MsaServerResponse;
import com.dalbebex.lib.msa.io.SolrApiClient;
import com.dalbebex.lib.msa.io.SolrServerResponse;
import com.dalbebex.lib.msa.loader.SlideshowDataLoader;
import com.dalbebex.lib.msa.model.OasUrl;
import com.dalbebex.lib.msa.model.Slideshow;
import com.dalbebex.lib.msa.ui.SlideshowDetailsActivity;
import com.dalbebex.lib.msa.ui.SlideshowsListActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Slideshows (J8): the list with search and more pages, and the pager of one slideshow. */
public class SlideshowsTest extends AppTestBase {

    @Test
    public void listSearchesAndLoadsMorePages() {
        // The app is opened from its launch screen and the slideshows button, so the list loads
        // its first page of data before any assertion.
        SlideshowsListActivity list = openList();
        assertEquals("Street Fair in Photos", names(list).get(0));

        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "tacos");
        // onNewIntent with ACTION_SEARCH runs a search in place, and settle lets the new result
        // load.
        list.onNewIntent(search);
        AppStart.settle();
        assertEquals("[Best Tacos of the Year]", names(list).toString());
        // The query is also shown on screen, here in the filter bar.
        assertTrue(AppStart.screenText(list).contains("tacos"));

        // the filter bar's reset starts the list over: the first page, an ad row before its third item
        AppStart.click(list, R.id.reset_filters);
        // Ten slideshow names; the ad row at adapter index 2 is counted by the adapter but not by
        // names().
        assertEquals(10, names(list).size());
        assertEquals("ADVERTISEMENT", String.valueOf(adapter(list).getItem(2)));

        // "More >" appends the second page (13 in all), with the next ad row before the 13th item
        ListView listView = (ListView) list.findViewById(android.R.id.list);
        // The adapter's last row is the "More >" row; clicking its view requests the next page.
        listView.getAdapter().getView(listView.getAdapter().getCount() - 1, null, listView).performClick();
        AppStart.settle();
        assertEquals(13, names(list).size());
        assertEquals("Mural Tour", names(list).get(12));
        // Adapter index 13 is an ad row, so ad rows keep being inserted as more items are
        // appended.
        assertEquals("ADVERTISEMENT", String.valueOf(adapter(list).getItem(13)));
    }

    @Test
    public void slideshowPagesThroughSlidesAndAdAndShares() {
        SlideshowsListActivity list = openList();
        int row = names(list).indexOf("Farmers Market Faces");
        // Adapter indexes after the first ad row are one higher than name indexes: a name at index
        // 3 sits at row 4, while names at 0 or 1 keep their index.
        row += row >= 2 ? 1 : 0; // the ad row before the third item
        ListView listView = (ListView) list.findViewById(android.R.id.list);
        listView.performItemClick(null, row, row);
        Activity details = AppStart.follow(list);
        assertTrue(details instanceof SlideshowDetailsActivity);

        // 8 slides: five, an ad page, three
        ViewPager pager = (ViewPager) details.findViewById(R.id.details);
        // Nine pages: eight slides plus one ad page after the fifth.
        assertEquals(9, pager.getAdapter().getCount());
        for (int page = 0; page < 9; page++) {
            pager.setCurrentItem(page);
            String title = String.valueOf(((VvmFragmentActivity) details).getSupportActionBar().getTitle());
            // Worked titles: page 0 is "1 of 8", page 4 is "5 of 8", page 5 is "Advertisement",
            // and page 6 shows "6 of 8" because the ad page has shifted each later slide by one.
            assertEquals(page == 5 ? "Advertisement" : (page < 5 ? page + 1 : page) + " of 8", title);
            if (page == 5) {
                // The ad page's WebView has loaded one of the ad URLs passed in with the
                // slideshow.
                assertTrue(adUrl(pager).contains("/ads/images/"));
            }
        }

        // tapping the slide shows its caption and credit
        pager.setCurrentItem(0);
        AppStart.settle();
        // The tap reveals the caption line, with the name, the photo position and a credit.
        slideImage(pager).performClick();
        assertTrue(AppStart.screenText(details).contains("Farmers Market Faces, photo 1 of 8 - Photo: "));

        shadowOf(details).clickMenuItem(R.id.options_details_share);
        // The share item starts a chooser, and the real ACTION_SEND intent sits inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" - Farmers Market Faces"));
        // The share text ends with the item's public page URL, which is built from the slideshow's
        // id and name.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)
                .endsWith(" http://www.localhost:8089/items/7006/farmers-market-faces"));
    }

    /**
     * As Android delivers it, parceled: an ad page after every fifth slide but not after the last;
     * a caption or credit of one character or "null" is left out of the caption line.
     */
    @Test
    public void parceledSlideshowPutsAdPagesBetweenFives() throws Exception {
        // Five slides get no ad page, since none follows the last slide; the credit "null" is
        // dropped, so only the caption shows.
        assertEquals("5 pages, c1", shown(5, "c1", "null"));
        // Ten slides get an ad after the fifth only, 11 pages in all; the caption "c" has one
        // character and is dropped.
        assertEquals("11 pages, cr", shown(10, "c", "cr"));
        // Eleven slides get ads after the fifth and the tenth, 13 pages in all, and show both
        // parts joined by " - ".
        assertEquals("13 pages, c1 - cr", shown(11, "c1", "cr"));

        // a caption after a slide with none is shown
        Activity details = start(2, "", "c2", "null");
        assertEquals(View.GONE, details.findViewById(R.id.capcred).getVisibility());
        ((ViewPager) details.findViewById(R.id.details)).setCurrentItem(1);
        assertEquals(View.VISIBLE, details.findViewById(R.id.capcred).getVisibility());
    }

    @Test
    public void slideshowFromTheMsaApiHasItsSpannedNameAndThumbnail() throws Exception {
        // org.json accepts unquoted values here; this is the MSA shape, with the keys name, url,
        // image and filenames.
        Slideshow slideshow = Slideshow.getSlideshows(new MsaServerResponse(new JSONArray("[{objid:1,"
                + "name:'<i>Fair</i>',description:d,pubdate:p,image:'/original/f.jpg',url:u,category:c,images:[],"
                + "captions:[],credits:[],filenames:[]}]"), 1)).get(0);
        assertEquals("Fair", slideshow.getSpannedName().toString());
        // The thumbnail swaps the original folder in the image path for the story folder.
        assertEquals("/story/f.jpg", slideshow.getImageThumb());
    }

    /** A page loaded again is not added twice, and a later load leaves an earlier result as it was. */
    @Test
    public void loaderAddsEachPageOnceAndHandsOutItsOwnList() throws Exception {
        final JSONObject body = new JSONObject().put("sections", new JSONArray().put(new JSONObject()
                .put("name", "searchResults").put("total", 9).put("data", new JSONArray().put(new JSONObject()))));
        // getResponse is overridden, so every request returns the same one-item body whatever URI
        // is asked for, and no network is used.
        SolrApiClient client = new SolrApiClient("localhost") {
            @Override
            protected SolrServerResponse getResponse(String uri) {
                try {
                    return SolrServerResponse.getServerResponseFromJSON(body);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        List<Slideshow> first = load(client, 1);
        // Each page adds its single item to the loader's list: page 1 gives one slideshow and page
        // 2 gives two.
        assertEquals(2, load(client, 2).size());
        // The list returned for page 1 still holds one slideshow after page 2 was added.
        assertEquals(1, first.size());
        // Loading page 2 again leaves the count at two, with no duplicate.
        assertEquals(2, load(client, 2).size());
    }

    private static List<Slideshow> load(SolrApiClient client, int page) {
        Bundle params = new Bundle();
        params.putInt("page", page);
        // The loader reads an "oas" map from its params; an empty TreeMap gives it no ads.
        params.putSerializable("oas", new TreeMap<String, OasUrl>());
        return new SlideshowDataLoader(RuntimeEnvironment.getApplication(), client, params).loadInBackground();
    }

    private static String shown(int slides, String caption, String credit) throws Exception {
        Activity details = start(slides, caption, caption, credit);
        // The result is formatted as a page count and the caption line, as "13 pages, c1 - cr".
        return ((ViewPager) details.findViewById(R.id.details)).getAdapter().getCount() + " pages, "
                + ((TextView) details.findViewById(R.id.capcred)).getText();
    }

    /**
     * Starts the slideshow screen on a slideshow of n slides, the first captioned first, its intent
     * parceled as the host does.
     */
    private static Activity start(int n, String first, String caption, String credit) throws Exception {
        // Every slide gets the same credit; only the first slide's caption can differ, which lets
        // a test hide one slide's caption and show the next one's.
        JSONArray captions = new JSONArray(), credits = new JSONArray(), files = new JSONArray();
        for (int i = 1; i <= n; i++) {
            captions.put(i == 1 ? first : caption);
            credits.put(credit);
            files.put("http://localhost:8089/images/original/slide-1-" + i + ".png");
        }
        // The Solr shape uses title, link and filename where the MSA shape uses name, url and
        // filenames.
        JSONObject show = new JSONObject().put("objid", 1).put("title", "Test show").put("description", "d")
                .put("pubdate", "today").put("images", new JSONArray().put(files.get(0))).put("link", "/items/1")
                .put("category", "News").put("captions", captions).put("credits", credits).put("filename", files);
        JSONObject body = new JSONObject().put("sections", new JSONArray().put(new JSONObject()
                .put("name", "searchResults").put("total", 1).put("data", new JSONArray().put(show))));
        Slideshow slideshow = Slideshow.getSlideshows(SolrServerResponse.getServerResponseFromJSON(body)).get(0);
        TreeMap<String, OasUrl> ads = new TreeMap<String, OasUrl>();
        // The ad map uses the same keys as OasHelper: the position "Top", or an interstitial objid
        // such as "1" whose position is "Middle".
        ads.put("Top", new OasUrl("Top", "http://localhost:8089/ads/images/Top"));
        ads.put("1", new OasUrl("Middle", "http://localhost:8089/ads/images/1"));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SlideshowDetailsActivity.class)
                .putExtra("slideshow", slideshow).putExtra("oasUrlMap", ads);
        // Writing the intent to a Parcel and reading it back sends the slideshow and the ad map
        // through their parcel or serial form, as a real activity start does.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // The read must start at the beginning of what was written.
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        // The Parcel is recycled only once the copied intent has been built from it.
        parcel.recycle();
        return AppStart.start(delivered);
    }

    private static SlideshowsListActivity openList() {
        return (SlideshowsListActivity) AppStart.click(AppStart.launch(), R.id.button_menu_slideshows);
    }

    private static ListAdapter adapter(Activity list) {
        return ((ListView) list.findViewById(android.R.id.list)).getAdapter();
    }

    /** The names of the list's slideshows, ad rows left out. */
    private static List<String> names(Activity list) {
        List<String> names = new ArrayList<String>();
        ListAdapter adapter = adapter(list);
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Slideshow) {
                names.add(((Slideshow) adapter.getItem(i)).getName());
            }
        }
        return names;
    }

    private static String adUrl(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Only the ad page's layout holds this WebView; slide pages give null.
            WebView ad = (WebView) pager.getChildAt(i).findViewById(R.id.webview_slideshow_ad);
            if (ad != null) {
                return shadowOf(ad).getLastLoadedUrl();
            }
        }
        // With no ad page among the pager's current children, the empty string makes the caller's
        // contains check fail.
        return "";
    }

    private static View slideImage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View image = pager.getChildAt(i).findViewById(R.id.image);
            if (image != null) {
                return image;
            }
        }
        // Failing here, not returning null, gives a clear message when no slide page is attached.
        throw new AssertionError("no slide shown");
    }
}
