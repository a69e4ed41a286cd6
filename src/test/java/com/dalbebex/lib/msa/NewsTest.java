/*
 * Drives the news, food and article screens from a real launch and reads what the
 * NewsListFragment's adapter holds. The helpers find the fragment by its id and reduce the adapter
 * to News items, so ad rows and the footer never count toward article totals. The tests cover
 * paging from the footer and by scrolling, search with and without matches, resetting the filter
 * bar, the Food category, opening and sharing an article, and building a News from one MSA API
 * record. Loads are awaited with AppStart.settle before the list is read.
 */
package com.dalbebex.lib.msa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbebex.lib.msa.io.MsaServerResponse;
import com.dalbebex.lib.msa.model.News;
import com.dalbebex.lib.msa.ui.BaseListActivity;
import com.dalbebex.lib.msa.ui.FoodListActivity;
import com.dalbebex.lib.msa.ui.NewsDetailsActivity;
import com.dalbebex.lib.msa.ui.NewsListActivity;
import com.dalbebex.lib.msa.ui.fragment.NewsListFragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** News, Food and Music lists (NewsListFragment, NewsDataLoader) and the article screen. */
public class NewsTest extends AppTestBase {

    /**
     * The list must sit in the fragment with id fragment_newslist; the cast fails if a fragment of
     * another type is there.
     */
    private static NewsListFragment list(Activity activity) {
        return (NewsListFragment) ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.fragment_newslist);
    }

    /** The articles of the list's rows, ad rows left out. */
    private static List<News> news(Activity activity) {
        ListAdapter adapter = list(activity).getListAdapter();
        List<News> news = new ArrayList<News>();
        // Ad rows and the footer hold other item types, so only articles pass the instanceof test.
        // Because an ad sits at position 2, adapter positions and article indexes differ from that
        // row on.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof News) {
                news.add((News) adapter.getItem(i));
            }
        }
        return news;
    }

    /** The list's "More" footer, the last row of the list view. */
    private static TextView footer(Activity activity) {
        ListView listView = list(activity).getListView();
        // getCount() - 1 is the footer's adapter position. The tests keep the returned view and
        // read its visibility after later clicks, so the adapter must hand back the same footer
        // instance.
        return (TextView) listView.getAdapter().getView(listView.getAdapter().getCount() - 1, null, listView);
    }

    private static boolean filterBarShown(Activity activity) {
        // The bar counts as shown only when its fragment's view is VISIBLE; GONE and INVISIBLE
        // both read as hidden.
        return ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.fragment_filterbar).getView().getVisibility() == View.VISIBLE;
    }

    @Test
    public void newsListShowsRowsAndAdsAndLoadsNextPagesFromTheFooter() {
        Activity activity = AppStart.launch();
        assertTrue(activity instanceof NewsListActivity);
        // The first page holds 10 articles.
        assertEquals(10, news(activity).size());

        // A row binds title and author; an ad row stands at position 2 and loads the "Top" ad.
        ListView listView = list(activity).getListView();
        News first = news(activity).get(0);
        View row = listView.getAdapter().getView(0, null, listView);
        assertEquals(first.getTitle(), ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals(first.getAuthor(), ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertTrue(first.getAuthor().startsWith("By "));
        // Position 2 is an adapter position, not an article index: news() skips the ad row there.
        View ad = listView.getAdapter().getView(2, null, listView);
        String adUrl = shadowOf((WebView) ad.findViewById(R.id.webview_ad)).getLastLoadedUrl();
        // getOasFromPosition("Top") must yield exactly the URL the ad's WebView last loaded.
        assertEquals(list(activity).getOasFromPosition("Top"), adUrl);
        assertTrue(adUrl.endsWith("/ads/articles/Top"));

        // 22 News articles: the footer loads pages 2 and 3, then hides.
        TextView footer = footer(activity);
        assertEquals(View.VISIBLE, footer.getVisibility());
        footer.performClick();
        AppStart.settle();
        // One footer click appends page 2: 10 + 10 = 20.
        assertEquals(20, news(activity).size());
        assertEquals("More >", footer.getText().toString());
        assertTrue(footer.isClickable());
        footer.performClick();
        AppStart.settle();
        // Page 3 adds the last 2 articles (20 + 2 = 22). After that the footer is GONE because
        // nothing is left to load.
        assertEquals(22, new HashSet<Object>(news(activity)).size());
        assertEquals(View.GONE, footer.getVisibility());

        // Opening the list anew starts over at the first page instead of adding it again.
        Activity again = AppStart.launch();
        // A second launch shows 10 again, not 22 or 32, so pages gathered by the first launch are
        // not carried over.
        assertEquals(10, news(again).size());
        assertEquals(first.getTitle(), news(again).get(0).getTitle());
    }

    @Test
    public void scrollingNearTheEndOfTheListLoadsTheNextPage() {
        Activity activity = AppStart.launch();
        ListView listView = list(activity).getListView();
        AbsListView.OnScrollListener scroll = shadowOf(listView).getOnScrollListener();

        // The arguments are view, first visible row, visible count and total count. Row 0 with 5
        // of 12 visible is far from the end, so no page is loaded.
        scroll.onScroll(listView, 0, 5, 12); // still at the top
        AppStart.settle();
        assertEquals(10, news(activity).size());

        // First visible row 6 with 5 visible reaches row 11 of 12, close enough to the end to load
        // page 2.
        scroll.onScroll(listView, 6, 5, 12); // within two screens of the end
        AppStart.settle();
        assertEquals(20, news(activity).size());
    }

    @Test
    public void searchFiltersTheListAndResetReloadsItUnfiltered() {
        Activity activity = AppStart.launch();
        assertFalse(filterBarShown(activity));

        ((BaseListActivity) activity).onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Transit"));
        AppStart.settle();
        List<News> found = news(activity);
        // Exactly two articles in the served data have "Transit" in their title.
        assertEquals(2, found.size());
        for (News n : found) {
            assertTrue(n.getTitle(), n.getTitle().contains("Transit"));
        }
        assertTrue(filterBarShown(activity));
        // The filter bar shows the keywords in quotes.
        assertTrue(AppStart.screenText(activity).contains("\"Transit\""));
        // No footer is offered for the two search results.
        assertEquals(View.GONE, footer(activity).getVisibility());

        AppStart.click(activity, R.id.reset_filters);
        assertFalse(filterBarShown(activity));
        // Reset empties the fragment's keywords, and the unfiltered first page of 10 comes back
        // with its footer visible.
        assertEquals("", list(activity).getKeywords());
        assertEquals(10, news(activity).size());
        assertEquals(View.VISIBLE, footer(activity).getVisibility());
    }

    @Test
    public void searchWithNoMatchShowsNoResultsFoundInsteadOfTheProgressBar() {
        Activity activity = AppStart.launch();
        ((BaseListActivity) activity).onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "zeppelin"));
        AppStart.settle();
        assertEquals(0, news(activity).size());
        assertTrue(AppStart.screenText(activity).contains("No results found."));
        // Once an empty result arrives, the progress bar must be GONE and only the "No results
        // found." text remains.
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void foodListShowsFoodArticles() {
        Activity food = AppStart.click(AppStart.launch(), R.id.button_menu_food);
        assertTrue(food instanceof FoodListActivity);
        // The food screen uses the same NewsListFragment with the category "Food".
        assertEquals("Food", list(food).getCategory());
        assertEquals(10, news(food).size());
        for (News n : news(food)) {
            // news rows name their category, blog rows their blog ("Food Blog")
            assertTrue(n.getName(), n.getName().startsWith("Food"));
        }
    }

    @Test
    public void rowOpensTheArticleAndShareSendsTitleAndUrl() {
        Activity activity = AppStart.launch();
        ListView listView = list(activity).getListView();
        News news = news(activity).get(1);
        // Position 1 is an article row because the ad sits at 2, so news(activity).get(1) is the
        // article that was clicked.
        listView.performItemClick(listView.getAdapter().getView(1, null, listView), 1, 1);
        // follow returns the activity that the click started.
        Activity details = AppStart.follow(activity);
        assertTrue(details instanceof NewsDetailsActivity);
        String screen = AppStart.screenText(details);
        assertTrue(screen, screen.contains(news.getTitle()) && screen.contains(news.getAuthor()));

        assertTrue(shadowOf(details).clickMenuItem(R.id.options_details_share));
        // Share starts a chooser whose EXTRA_INTENT holds the ACTION_SEND intent.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The subject is the paper name, " - ", then the title.
        assertEquals(Application.getPaperName() + " - " + news.getTitle(),
                send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(news.getUrl().startsWith("http"));
        // The shared text ends with a space followed by the article URL.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + news.getUrl()));
    }

    @Test
    public void articlesFromTheMsaApiHaveTheirSpannedNameTitleAndThumbnail() throws Exception {
        // Builds a one-record response from an inline JSON array. org.json's lenient parser
        // accepts the unquoted keys and values. The 1 is passed to the MsaServerResponse
        // constructor along with the array.
        News news = News.getNews(new MsaServerResponse(new JSONArray("[{blog_name:Eats,blog_title:'<b>New</b> Cafe',"
                + "blog_author_name:A,blog_entry_created:D,blog_entry_text:T,blog_entry_text_more:M,"
                + "blog_description_text:X,blog_url:U,blog_photo:'/original/a.jpg',blog_context:C}]"), 1)).get(0);
        assertEquals("Eats", news.getSpannedName().toString());
        // The <b> tags become spans, so the title's plain text drops them.
        assertEquals("New Cafe", news.getSpannedTitle().toString());
        // getImageThumb turns the photo path's "/original/" segment into "/story/".
        assertEquals("/story/a.jpg", news.getImageThumb());
    }
}
