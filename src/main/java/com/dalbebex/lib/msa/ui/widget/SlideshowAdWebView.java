/*
 * Sizes an AdWebView for a 320 by 480 slot shown within a slideshow, with a maximum width of 640.
 * The opaque black background is set once in each constructor, so loadUrl only delegates to the
 * base class.
 */
package com.dalbebex.lib.msa.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.dalbebex.core.ui.widget.AdWebView;

public class SlideshowAdWebView extends AdWebView {

    private static final int BACKGROUND_COLOR = 0xff000000;
    private static final int AD_WIDTH = 320;
    private static final int AD_HEIGHT = 480;
    private static final int MAX_AD_WIDTH = 640;

    public SlideshowAdWebView(Context context) {
        super(context);
        this.setBackgroundColor(BACKGROUND_COLOR);
    }

    public SlideshowAdWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setBackgroundColor(BACKGROUND_COLOR);
    }

    public SlideshowAdWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setBackgroundColor(BACKGROUND_COLOR);
    }

    @Override
    public void loadUrl(String url) {
        super.loadUrl(url);
    }

    @Override
    protected int getAdHeight() {
        // Subtracts a fixed 75 from the adjusted height, so if fixAdDimension returned 480 the
        // view would report 405.
        return super.fixAdDimension(AD_HEIGHT) - 75;
    }

    @Override
    protected int getAdWidth() {
        // Only the width goes through fixAdDimension unchanged; the height also has the fixed 75
        // taken off.
        return super.fixAdDimension(AD_WIDTH);
    }

    @Override
    protected int getMaxAdWidth() {
        return MAX_AD_WIDTH;
    }

}
