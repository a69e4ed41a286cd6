/*
 * Tests the QA info screen reached from the deals menu: its action bar has three tabs, first the
 * device facts and then two log lists, each a ListFragment whose CursorAdapter reads one log type
 * from VvmLogger's table. The first test walks the tabs and checks that each log tab shows only
 * its own kind of entry. The second restarts the screen and then closes the logger's adapter,
 * checking that the list is read again and that logging still writes. Each tab switch needs
 * AppStart.settle before the cursor is read.
 */
package com.dalbebex.lib.msa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.os.Build;
import android.support.v4.app.ListFragment;
import android.widget.CursorAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.dalbebex.core.CoreApplication;
import com.dalbebex.core.QaInfoActivity;
import com.dalbebex.lib.msa.ui.DealsActivity;
import com.dalbebex.log.VvmLogger.VvmLogType;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class QaInfoTest extends AppTestBase {

    @Test
    public void qaInfoItemOpensTabsOfDeviceAndBothLogs() {
        Activity deals = AppStart.click(AppStart.launch(), R.id.button_menu_deals);
        assertTrue(deals instanceof DealsActivity);

        // clickMenuItem returns true only when the activity handled the item, so this asserts the
        // QA entry exists in the deals menu.
        assertTrue(shadowOf(deals).clickMenuItem(R.id.qainfo));
        // AppStart.follow gives the activity that the menu click started, which the cast requires
        // to be the QA screen.
        QaInfoActivity qa = (QaInfoActivity) AppStart.follow(deals);
        ActionBar bar = qa.getSupportActionBar();
        assertEquals(3, bar.getTabCount());
        String device = AppStart.screenText(qa);
        // The device tab prints each label and its value on lines of their own, so the test looks
        // for label, newline, value, newline.
        assertTrue(device, device.contains("Model\n" + Build.MODEL + "\n"));
        assertTrue(device, device.contains("Manufacturer\n" + Build.MANUFACTURER + "\n"));

        // Tab 1 is the general log; settle lets its cursor load before the adapter is read.
        bar.selectTab(bar.getTabAt(1));
        AppStart.settle();
        assertEquals("Log", bar.getSelectedTab().getText());
        List<String> log = messages(qa, "LogInfo");
        assertTrue(log.toString(), log.contains("Compile level set to DEBUG"));
        // The API request URL is logged only under the API client type, so its absence shows this
        // tab filters by log type.
        assertFalse(log.contains("http://localhost%3A8089/mobileapi/deals"));

        bar.selectTab(bar.getTabAt(2));
        AppStart.settle();
        assertEquals("Api Client Log", bar.getSelectedTab().getText());
        List<String> api = messages(qa, "ApiClientLog");
        assertTrue(api.toString(), api.contains("http://localhost%3A8089/mobileapi/deals"));
        assertFalse(api.contains("Compile level set to DEBUG"));
    }

    @Test
    public void logTabListsAgainWhenTheScreenComesBackAndLoggingGoesOnAfterTheAdapterCloses() {
        // setup() runs create, start and resume, so the action bar and its tabs exist on the next
        // line.
        ActivityController<QaInfoActivity> controller = Robolectric.buildActivity(QaInfoActivity.class).setup();
        QaInfoActivity qa = controller.get();
        qa.getSupportActionBar().selectTab(qa.getSupportActionBar().getTabAt(1));
        AppStart.settle();
        // A full stop and restart cycle; the log tab must still list its rows afterwards, not an
        // empty or closed cursor.
        controller.pause().stop().restart().start().resume();
        AppStart.settle();
        assertTrue(messages(qa, "LogInfo").contains("Compile level set to DEBUG"));

        // After closeAdapter, v() must still write, and getLogByLogtype must still return a
        // readable cursor holding the new row.
        CoreApplication.getVvmLogger().closeAdapter();
        CoreApplication.getVvmLogger().v(VvmLogType.APPLICATION, "QaInfoTest", "logged after a close");
        assertTrue(messages(CoreApplication.getVvmLogger().getLogByLogtype(VvmLogType.APPLICATION))
                .contains("logged after a close"));
    }

    /** The messages a log tab lists, as its adapter reads them from VvmLogger's table. */
    private static List<String> messages(QaInfoActivity qa, String tag) {
        ListFragment tab = (ListFragment) qa.getSupportFragmentManager().findFragmentByTag(tag);
        // The tab's adapter must be a CursorAdapter; its current cursor is read directly, not
        // through the list's views.
        return messages(((CursorAdapter) tab.getListAdapter()).getCursor());
    }

    private static List<String> messages(Cursor rows) {
        List<String> messages = new ArrayList<String>();
        // On an empty cursor moveToFirst leaves it after the last row, so the loop adds nothing
        // and an empty list is returned.
        for (rows.moveToFirst(); !rows.isAfterLast(); rows.moveToNext()) {
            messages.add(rows.getString(rows.getColumnIndex("logmsg")));
        }
        return messages;
    }
}
