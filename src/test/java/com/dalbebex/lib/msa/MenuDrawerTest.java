/*
 * Launches the app and checks the navigation drawer: the action bar's home item closes and reopens
 * it, each button in SECTIONS opens its expected activity and closes the drawer, and four other
 * menu buttons open nothing. The loop reopens the drawer before every click, because each click
 * leaves it closed. Every drawer assertion goes through isOpen, which draws frames and idles the
 * main looper so the slide animation has finished before the drawer's state is read.
 */
package com.dalbebex.lib.msa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;

import com.dalbebex.lib.msa.ui.BarsAndClubsListActivity;
import com.dalbebex.lib.msa.ui.CalendarListActivity;
import com.dalbebex.lib.msa.ui.ConcertsListActivity;
import com.dalbebex.lib.msa.ui.DealsActivity;
import com.dalbebex.lib.msa.ui.FilmListActivity;
import com.dalbebex.lib.msa.ui.FoodListActivity;
import com.dalbebex.lib.msa.ui.MusicListActivity;
import com.dalbebex.lib.msa.ui.NewsListActivity;
import com.dalbebex.lib.msa.ui.RestaurantsListActivity;
import com.dalbebex.lib.msa.ui.SlideshowsListActivity;

import java.time.Duration;

import org.junit.Test;

public class MenuDrawerTest extends AppTestBase {

    /**
     * Each row is {button view id, expected activity class}. The loop casts element 0 to Integer
     * and compares element 1 with the opened screen's class, so every row must keep that order and
     * those types.
     */
    private static final Object[][] SECTIONS = {
        { R.id.button_menu_food, FoodListActivity.class },
        { R.id.button_menu_music, MusicListActivity.class },
        { R.id.button_menu_calendar, CalendarListActivity.class },
        { R.id.button_menu_concerts, ConcertsListActivity.class },
        { R.id.button_menu_restaurants, RestaurantsListActivity.class },
        { R.id.button_menu_bars_clubs, BarsAndClubsListActivity.class },
        { R.id.button_menu_films, FilmListActivity.class },
        { R.id.button_menu_slideshows, SlideshowsListActivity.class },
        { R.id.button_menu_deals, DealsActivity.class },
        { R.id.button_menu_news, NewsListActivity.class },
    };

    @Test
    public void homeTogglesTheDrawerAndEachSectionOpensItsScreen() {
        Activity news = AppStart.launch();
        DrawerLayout drawer = (DrawerLayout) news.findViewById(R.id.drawer_layout);
        // After a fresh launch the drawer starts open, so the first home click is expected to
        // close it.
        assertTrue("open on the first launch", isOpen(news, drawer));

        assertTrue(shadowOf(news).clickMenuItem(android.R.id.home));
        assertFalse(isOpen(news, drawer));

        for (Object[] section : SECTIONS) {
            shadowOf(news).clickMenuItem(android.R.id.home);
            assertTrue(isOpen(news, drawer));
            // The drawer belongs to news, so its state is still read there after the new screen
            // has opened.
            Activity screen = AppStart.click(news, (Integer) section[0]);
            assertEquals(section[1], screen.getClass());
            assertFalse(isOpen(news, drawer));
        }
        // These have no screen in the app: nothing opens.
        for (int button : new int[] { R.id.button_menu_arts, R.id.button_menu_about,
                R.id.button_menu_bestof, R.id.button_menu_happyhours }) {
            // assertSame passes only if click hands back the very same news activity, meaning no
            // new screen was started.
            assertSame(news, AppStart.click(news, button));
        }
    }

    /** Draws frames, as the host does, so that the drawer's slide runs to its end. */
    private static boolean isOpen(Activity activity, DrawerLayout drawer) {
        // Drawing the decor view needs a canvas, and this 480x800 bitmap backs it.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        // 30 frames with 50 ms idled after each advance the clock by 1.5 s in total before the
        // open state is read.
        for (int i = 0; i < 30; i++) {
            activity.getWindow().getDecorView().draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // The open state is asked for the drawer's fragment_mainmenu child view.
        return drawer.isDrawerOpen(activity.findViewById(R.id.fragment_mainmenu));
    }
}
