/*
 * Sizes an AdWebView as a 300 by 250 interstitial ad, with both dimensions adjusted through
 * fixAdDimension and a maximum width of 640. Each loadUrl is followed by resetting the background
 * to an opaque light-grey ARGB colour.
 */
package com.dalbebex.lib.msa.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.dalbebex.core.ui.widget.AdWebView;

public class InterstitialAdWebView extends AdWebView {

    private static final int BACKGROUND_COLOR = 0xffeeeeee;
    private static final int AD_WIDTH = 300;
    private static final int AD_HEIGHT = 250;
    /**
     * Returned as-is by getMaxAdWidth, unlike the width and height, which go through
     * fixAdDimension.
     */
    private static final int MAX_AD_WIDTH = 640;

    public InterstitialAdWebView(Context context) {
        super(context);
    }

    public InterstitialAdWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterstitialAdWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void loadUrl(String url) {
        super.loadUrl(url);
        // Set after the base load on every call, so the colour is reapplied each time a URL is
        // loaded.
        this.setBackgroundColor(BACKGROUND_COLOR);
    }

    @Override
    protected int getAdHeight() {
        return super.fixAdDimension(AD_HEIGHT);
    }

    @Override
    protected int getAdWidth() {
        return super.fixAdDimension(AD_WIDTH);
    }

    @Override
    protected int getMaxAdWidth() {
        return MAX_AD_WIDTH;
    }
}
