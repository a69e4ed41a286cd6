/*
 * Sizes an AdWebView as a 320 by 50 bottom ad, with both dimensions passed through the base
 * class's fixAdDimension and a fixed maximum width of 640. After every loadUrl, the background is
 * reset to an opaque near-black ARGB colour.
 */
package com.dalbebex.lib.msa.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.dalbebex.core.ui.widget.AdWebView;

public class BottomAdWebView extends AdWebView {

    private static final int BACKGROUND_COLOR = 0xff111111;
    private static final int AD_WIDTH = 320;
    private static final int AD_HEIGHT = 50;
    private static final int MAX_AD_WIDTH = 640;

    public BottomAdWebView(Context context) {
        super(context);
    }

    public BottomAdWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomAdWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void loadUrl(String url) {
        super.loadUrl(url);
        // Applied after the base loadUrl, so the colour is set again on each load instead of once
        // at construction.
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
