/*
 * Opens the deals screen from the launched app's main menu and checks that the web view loads the
 * deals page. It then checks that the download and web buttons each start a VIEW intent for the
 * same page, with view=app and view=web.
 */
package com.dalbebex.lib.msa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.dalbebex.lib.msa.ui.DealsActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Deals (J9): the deals page in the web view, the download and web buttons. */
public class DealsTest extends AppTestBase {

    @Test
    public void dealsShowsThePageAndOpensTheAppAndWebLinks() {
        Activity deals = AppStart.click(AppStart.launch(), R.id.button_menu_deals);
        assertTrue(deals instanceof DealsActivity);
        WebView page = (WebView) deals.findViewById(R.id.webview_deals);
        assertEquals("http://localhost:8089/deals.html", shadowOf(page).getLastLoadedUrl());

        deals.findViewById(R.id.button_download).performClick();
        assertEquals("http://localhost:8089/deals.html?view=app", opened());
        deals.findViewById(R.id.button_web).performClick();
        assertEquals("http://localhost:8089/deals.html?view=web", opened());
    }

    /**
     * Takes the next activity the app started, checks it is a VIEW intent and returns its URL;
     * each click has to be followed by one call.
     */
    private static String opened() {
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getDataString();
    }
}
