/*
 * Base for screens with the main menu drawer. A static table maps each menu item tag to the
 * activity it opens, and initDrawerLayout ties a DrawerLayout to an ActionBarDrawerToggle on the
 * home button. The lifecycle hooks keep the toggle's indicator in step with the drawer. Screens
 * that never call initDrawerLayout leave both fields null, and each method here that uses them
 * checks for that first.
 */
package com.dalbebex.lib.msa.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.actionbarsherlock.view.MenuItem;
import com.dalbebex.core.VvmFragmentActivity;
import com.dalbebex.lib.msa.R;
import com.dalbebex.lib.msa.ui.fragment.MainMenuFragment;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of every screen: holds the menu drawer of the list screens and opens the screen of each
 * main menu item.
 */
public abstract class BaseActivity extends VvmFragmentActivity implements MainMenuFragment.OnMenuItemSelectedListener {

    // arts, about, bestof and happyhours have no screen in this app.
    private static final Map<String, Class<?>> MENU_SCREENS = new HashMap<String, Class<?>>();
    static {
        // onMenuItemSelected looks a link up in this table, so a tag not put here starts no screen
        // and only closes the drawer.
        MENU_SCREENS.put(MainMenuFragment.MENU_ITEM_TAG_NEWS, NewsListActivity.class);
        MENU_SCREENS.put(MainMenuFragment.MENU_ITEM_TAG_FOOD, FoodListActivity.class);
        MENU_SCREENS.put(MainMenuFragment.MENU_ITEM_TAG_MUSIC, MusicListActivity.class);
        MENU_SCREENS.put(MainMenuFragment.MENU_ITEM_TAG_CALENDAR, CalendarListActivity.class);
        MENU_SCREENS.put(MainMenuFragment.MENU_ITEM_TAG_CONCERTS, ConcertsListActivity.class);
        MENU_SCREENS.put(MainMenuFragment.MENU_ITEM_TAG_RESTAURANTS, RestaurantsListActivity.class);
        MENU_SCREENS.put(MainMenuFragment.MENU_ITEM_TAG_BARS_CLUBS, BarsAndClubsListActivity.class);
        MENU_SCREENS.put(MainMenuFragment.MENU_ITEM_TAG_FILMS, FilmListActivity.class);
        MENU_SCREENS.put(MainMenuFragment.MENU_ITEM_TAG_SLIDESHOWS, SlideshowsListActivity.class);
        MENU_SCREENS.put(MainMenuFragment.MENU_ITEM_TAG_DEALS, DealsActivity.class);
    }

    protected DrawerLayout mDrawerLayout;
    protected ActionBarDrawerToggle mDrawerToggle;

    protected abstract String getOASSitepage();

    /**
     * Sets up the drawer of the current layout and its toggle on the action bar's home item. Call
     * after setContentView.
     */
    protected void initDrawerLayout() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer,
                R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // The options menu is rebuilt on each open and close so its items can follow the
                // drawer's state.
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                supportInvalidateOptionsMenu();
            }
        };
        // As the drawer's listener, the toggle moves its indicator as the drawer slides.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the activity's state is restored, so the indicator matches whether the drawer
        // was left open.
        if (null != mDrawerToggle) {
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (null != mDrawerToggle) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    /**
     * The drawer toggle takes Android's own MenuItem: this one answers the item's id and nothing
     * else.
     */
    protected android.view.MenuItem getMenuItem(final MenuItem item) {
        // Every method but getItemId returns null, so calling one with a primitive return type,
        // such as isChecked, throws a NullPointerException from the proxy; pass the result only to
        // code that reads the id.
        return (android.view.MenuItem) Proxy.newProxyInstance(getClassLoader(),
                new Class<?>[] { android.view.MenuItem.class }, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return "getItemId".equals(method.getName()) ? item.getItemId() : null;
                    }
                });
    }

    @Override
    public void onMenuItemSelected(String link) {
        Class<?> screen = MENU_SCREENS.get(link);
        if (null != screen) {
            Intent intent = new Intent();
            intent.setClass(this, screen);
            startActivity(intent);
        }
        // The drawer is closed whether or not a screen was started, but only when this screen set
        // one up.
        if (null != mDrawerLayout) {
            mDrawerLayout.closeDrawer(findViewById(R.id.fragment_mainmenu));
        }
    }
}
