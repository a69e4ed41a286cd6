package com.dalbebex.lib.msa;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dalbebex.lib.msa.ui.NewsListActivity;
import com.dalbebex.lib.msa.ui.fragment.NewsListFragment;
import com.dalbebex.stubs.ContentServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private static ContentServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ContentServer.start(AppStart.CONTENT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void launcherOpensTheNewsList() {
        Activity activity = AppStart.launch();

        assertTrue(activity instanceof NewsListActivity);
        NewsListFragment list = (NewsListFragment) ((NewsListActivity) activity)
                .getSupportFragmentManager().findFragmentById(R.id.fragment_newslist);
        assertNotNull(list);
        assertTrue(list.getListAdapter().getCount() > 0);
    }
}
