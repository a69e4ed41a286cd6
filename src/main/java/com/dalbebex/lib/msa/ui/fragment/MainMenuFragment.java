/*
 * Builds the main menu screen and turns a click on any of its fourteen buttons into a string tag
 * sent to every registered listener. onActivityCreated calls prepareMainMenu, which finds each
 * button in the inflated view, stores a MENU_ITEM_TAG_ constant as its view tag and attaches one
 * shared click listener. That listener reads the tag back and passes it, in registration order, to
 * each OnMenuItemSelectedListener added through addMenuItemSelectedListener. A listener only hears
 * clicks made after it is added.
 */
package com.dalbebex.lib.msa.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalbebex.core.CoreApplication;
import com.dalbebex.lib.msa.R;
import com.dalbebex.log.VvmLogger;

import java.util.ArrayList;
import java.util.List;

public class MainMenuFragment extends BaseFragment {
    /**
     * These strings are the exact values listeners receive. Note that MENU_ITEM_TAG_BARS_CLUBS is
     * "bars".
     */
    public static final String MENU_ITEM_TAG_CONCERTS = "concerts";
    public static final String MENU_ITEM_TAG_CALENDAR = "calendar";
    public static final String MENU_ITEM_TAG_ARTS = "arts";
    public static final String MENU_ITEM_TAG_ABOUT = "about";
    public static final String MENU_ITEM_TAG_FOOD = "food";
    public static final String MENU_ITEM_TAG_MUSIC = "music";
    public static final String MENU_ITEM_TAG_NEWS = "news";
    public static final String MENU_ITEM_TAG_DEALS = "deals";
    public static final String MENU_ITEM_TAG_RESTAURANTS = "restaurants";
    public static final String MENU_ITEM_TAG_BARS_CLUBS = "bars";
    public static final String MENU_ITEM_TAG_SLIDESHOWS = "slideshows";
    public static final String MENU_ITEM_TAG_FILMS = "films";
    public static final String MENU_ITEM_TAG_BESTOF = "bestof";
    public static final String MENU_ITEM_TAG_HAPPYHOURS = "happyhours";

    private static final String LOGTAG = "MainMenuFragment";

    /**
     * The link argument is the tag string of the clicked button.
     */
    public interface OnMenuItemSelectedListener {
        public void onMenuItemSelected(String link);
    }

    /**
     * Holds listeners in the order they were added. addMenuItemSelectedListener keeps out
     * duplicates.
     */
    private final List<OnMenuItemSelectedListener> mListeners =
        new ArrayList<OnMenuItemSelectedListener>();

    public MainMenuFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CoreApplication.getVvmLogger().d(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "onCreateView()");

        inflater.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.fragment_mainmenu, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // prepareMainMenu uses getView(), which is non-null here because onCreateView has already
        // returned the inflated layout.
        prepareMainMenu();
    }

    /**
     * Registers a callback to be invoked when a menu item is clicked.
     *
     * @param listener The callback that will run.
     */
    public void addMenuItemSelectedListener(OnMenuItemSelectedListener listener) {
        // contains compares with equals, so registering the same listener twice still gives one
        // callback per click.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /**
     * Each button id must exist in fragment_mainmenu. If findViewById returns null, the setTag
     * call after it throws a NullPointerException.
     */
    private void prepareMainMenu() {
        View rootView = getView();
        View button = null;

        button = rootView.findViewById(R.id.button_menu_about);
        button.setTag(MENU_ITEM_TAG_ABOUT);
        button.setOnClickListener(mMenuItemClickListener);

        button = rootView.findViewById(R.id.button_menu_bars_clubs);
        button.setTag(MENU_ITEM_TAG_BARS_CLUBS);
        button.setOnClickListener(mMenuItemClickListener);

        button = rootView.findViewById(R.id.button_menu_calendar);
        button.setTag(MENU_ITEM_TAG_CALENDAR);
        button.setOnClickListener(mMenuItemClickListener);

        button = rootView.findViewById(R.id.button_menu_concerts);
        button.setTag(MENU_ITEM_TAG_CONCERTS);
        button.setOnClickListener(mMenuItemClickListener);

        button = rootView.findViewById(R.id.button_menu_deals);
        button.setTag(MENU_ITEM_TAG_DEALS);
        button.setOnClickListener(mMenuItemClickListener);

        button = rootView.findViewById(R.id.button_menu_news);
        button.setTag(MENU_ITEM_TAG_NEWS);
        button.setOnClickListener(mMenuItemClickListener);

        button = rootView.findViewById(R.id.button_menu_food);
        button.setTag(MENU_ITEM_TAG_FOOD);
        button.setOnClickListener(mMenuItemClickListener);

        button = rootView.findViewById(R.id.button_menu_music);
        button.setTag(MENU_ITEM_TAG_MUSIC);
        button.setOnClickListener(mMenuItemClickListener);

        button = rootView.findViewById(R.id.button_menu_arts);
        button.setTag(MENU_ITEM_TAG_ARTS);
        button.setOnClickListener(mMenuItemClickListener);

        button = rootView.findViewById(R.id.button_menu_restaurants);
        button.setTag(MENU_ITEM_TAG_RESTAURANTS);
        button.setOnClickListener(mMenuItemClickListener);

        button = rootView.findViewById(R.id.button_menu_slideshows);
        button.setTag(MENU_ITEM_TAG_SLIDESHOWS);
        button.setOnClickListener(mMenuItemClickListener);

        button = rootView.findViewById(R.id.button_menu_films);
        button.setTag(MENU_ITEM_TAG_FILMS);
        button.setOnClickListener(mMenuItemClickListener);

        button = rootView.findViewById(R.id.button_menu_bestof);
        button.setTag(MENU_ITEM_TAG_BESTOF);
        button.setOnClickListener(mMenuItemClickListener);

        button = rootView.findViewById(R.id.button_menu_happyhours);
        button.setTag(MENU_ITEM_TAG_HAPPYHOURS);
        button.setOnClickListener(mMenuItemClickListener);
    }

    /**
     * One instance serves every button. The tag stored in prepareMainMenu tells the buttons apart,
     * so the happy hours button yields "happyhours".
     */
    private final View.OnClickListener mMenuItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String tag = view.getTag().toString();
            // Uses a for-each loop over an ArrayList, so adding a listener from inside a callback
            // throws ConcurrentModificationException.
            for (OnMenuItemSelectedListener listener : mListeners) {
                listener.onMenuItemSelected(tag);
            }
        }
    };
}
