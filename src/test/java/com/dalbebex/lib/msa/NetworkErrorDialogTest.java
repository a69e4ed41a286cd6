/*
 * Tests the network error dialog while the server is taken down with stopServer and brought back
 * with startServer. One test fails a news search and checks the dialog's message. It then restarts
 * the server and taps Retry, expecting the dialog gone and the results shown. A second failed
 * search is closed instead, and its results must stay absent. The other test opens the calendar
 * while the server is down and expects the dialog there. Each test restarts the server in finally,
 * so a failed assertion cannot leave it stopped.
 */
package com.dalbebex.lib.msa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.dalbebex.lib.msa.ui.NewsListActivity;
import com.dalbebex.lib.msa.ui.dialog.NetworkErrorDialog;

import java.io.IOException;

import org.junit.Test;

public class NetworkErrorDialogTest extends AppTestBase {

    @Test
    public void failedLoadShowsTheDialogWhoseRetryReloadsAndCloseDismisses() throws IOException {
        NewsListActivity news = (NewsListActivity) AppStart.launch();
        // The server is stopped only after launch, so the launch loads normally and only the
        // search below fails.
        stopServer();
        try {
            NetworkErrorDialog dialog = search(news, "Transit");
            assertEquals("Can't load data. Check your connection.", ((TextView) dialog.getDialog()
                    .findViewById(R.id.dialog_network_error_message)).getText().toString());
            // The server has to be running again before Retry, so that the reload can succeed.
            startServer();
            dialog.getDialog().findViewById(R.id.dialog_network_error_retry).performClick();
            // settle lets the reload finish before the dialog and screen text are checked.
            AppStart.settle();
            assertFalse(dialog.isAdded());
            assertTrue(AppStart.screenText(news).contains("Transit Plan: What to Know"));

            stopServer();
            dialog = search(news, "Housing");
            dialog.getDialog().findViewById(R.id.dialog_network_error_close).performClick();
            AppStart.settle();
            assertFalse(dialog.isAdded());
            // Close dismisses without reloading, so the Housing results never reach the screen.
            assertFalse(AppStart.screenText(news).contains("Housing Vote"));
        } finally {
            startServer();
        }
    }

    @Test
    public void calendarOpenedWhileTheServerIsDownShowsTheDialog() throws IOException {
        Activity news = AppStart.launch();
        stopServer();
        try {
            // The calendar's dialog sits in the calendar activity's own fragment manager, not in
            // the news activity's.
            FragmentActivity calendar = (FragmentActivity) AppStart.click(news, R.id.button_menu_calendar);
            NetworkErrorDialog dialog = (NetworkErrorDialog) calendar.getSupportFragmentManager()
                    .findFragmentByTag(NetworkErrorDialog.FRAGMENT_TAG);
            assertTrue(dialog.getDialog().isShowing());
        } finally {
            startServer();
        }
    }

    /** Searches as the action bar's SearchView does, and returns the error dialog it shows. */
    private static NetworkErrorDialog search(NewsListActivity news, String keywords) {
        // Calling onNewIntent directly hands the ACTION_SEARCH intent, with the query in
        // SearchManager.QUERY, to the running activity instead of starting another one.
        news.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, keywords));
        AppStart.settle();
        NetworkErrorDialog dialog = (NetworkErrorDialog) news.getSupportFragmentManager()
                .findFragmentByTag(NetworkErrorDialog.FRAGMENT_TAG);
        // The test fails with an exception if no fragment has the tag or it has no dialog, and
        // fails the assertion if the dialog is not showing.
        assertTrue(dialog.getDialog().isShowing());
        return dialog;
    }
}
