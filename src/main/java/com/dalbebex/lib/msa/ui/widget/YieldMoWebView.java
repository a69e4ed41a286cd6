/*
 * Sizes an AdWebView at a raw 320 by 200 with a maximum width of 1080. Unlike the other ad views
 * here, it returns its dimensions without passing them through fixAdDimension and sets no
 * background colour.
 */
package com.dalbebex.lib.msa.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.dalbebex.core.ui.widget.AdWebView;

public class YieldMoWebView extends AdWebView {

    private static final int AD_WIDTH = 320;
    private static final int AD_HEIGHT = 200;
    private static final int MAX_AD_WIDTH = 1080;

    public YieldMoWebView(Context context) {
        super(context);
        // Runs the inherited init() after base construction; each of the three constructors does
        // the same.
        init();
    }

    public YieldMoWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public YieldMoWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    @Override
    protected int getAdHeight() {
        return AD_HEIGHT;
    }

    @Override
    protected int getAdWidth() {
        return AD_WIDTH;
    }

    @Override
    protected int getMaxAdWidth() {
        return MAX_AD_WIDTH;
    }
}
