/*
 * Starts the app as the host does and checks that it ends on NewsListActivity, with its list
 * fragment present and at least one row loaded from the content server.
 */
package com.dalbebex.lib.msa;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dalbebex.lib.msa.ui.NewsListActivity;
import com.dalbebex.lib.msa.ui.fragment.NewsListFragment;
import org.junit.Test;

public class AppStartTest extends AppTestBase {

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
