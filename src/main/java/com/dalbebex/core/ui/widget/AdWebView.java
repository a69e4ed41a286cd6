/*
 * Scales an ad to fit the screen inside a WebView. Subclasses supply the ad's native width and
 * height and a maximum width. size() fits the ad to the screen width, capped at that maximum, then
 * writes the result into the parent layout's size and the WebView's initial zoom. Every
 * constructor calls init(), which installs a client that hides the view while a page loads and
 * shows it when loading finishes. Once a page has finished, further link navigation is handed to
 * an external browsable activity.
 */
package com.dalbebex.core.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalbebex.core.CoreApplication;
import com.dalbebex.log.VvmLogger;

public abstract class AdWebView extends WebView {

    private static final String LOGTAG = "AdWebView";

    /**
     * fixAdDimension adds this padding on both sides, so a 300 px dimension becomes 316.
     */
    private final int WEBKIT_PADDING = 8;
    private int mCalculatedInitialScale;
    private int mCalculatedWidth;
    private int mCalculatedHeight;
    private DisplayMetrics mDisplayMetrics;
    /**
     * Set false by onPageStarted and true by onPageFinished. shouldOverrideUrlLoading uses it to
     * choose between loading in place and opening an external activity.
     */
    private boolean mIsLoaded = false;

    public AdWebView(Context context) {
        super(context);
        init();
    }

    public AdWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AdWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The parent must be a ViewGroup with layout params already set. Worked example: screen 720
     * px, max 640, ad 320x50 gives width 640, scale 2.0, height 100 and initial scale 200 percent.
     */
    public void size() {
        CoreApplication.getVvmLogger().v(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "ad height: " + getAdHeight());
        CoreApplication.getVvmLogger().v(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "ad width: " + getAdWidth());
        mDisplayMetrics = getResources().getDisplayMetrics();
        final int maxAdWidth = getMaxAdWidth();
        if (mDisplayMetrics.widthPixels > maxAdWidth) {
            mCalculatedWidth = maxAdWidth;
        } else {
            mCalculatedWidth = mDisplayMetrics.widthPixels;
        }
        CoreApplication.getVvmLogger().v(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "calculated width: " + mCalculatedWidth);
        // Floating-point division keeps a fractional scale; the later intValue calls truncate
        // rather than round.
        Double scale = Double.valueOf(mCalculatedWidth) / Double.valueOf(getAdWidth());
        Double height = getAdHeight() * scale;
        mCalculatedHeight = height.intValue();
        CoreApplication.getVvmLogger().v(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "calculated height: " + mCalculatedHeight);
        mCalculatedInitialScale = Double.valueOf(scale * 100).intValue();
        CoreApplication.getVvmLogger().v(VvmLogger.VvmLogType.APPLICATION, LOGTAG, "calculated initial scale: " + mCalculatedInitialScale);
        // The parent container is resized, not this view, so the WebView fills whatever box the
        // parent gets.
        ViewGroup adParent = (ViewGroup) getParent();
        adParent.getLayoutParams().height = mCalculatedHeight;
        adParent.getLayoutParams().width = mCalculatedWidth;
        setInitialScale(mCalculatedInitialScale);
    }

    private WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // URL loads that come before the first page finishes, such as redirects, stay inside
            // this view.
            if (!mIsLoaded) {
                view.loadUrl(url);
            } else {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse(url));
                getContext().startActivity(intent);
            }
            // Returning true in both branches tells WebView the client has handled the URL itself.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            mIsLoaded = true;
            view.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            mIsLoaded = false;
            view.setVisibility(View.GONE);
        }
    };

    /**
     * mWebViewClient is initialized before any constructor body runs, so it is non-null here. A
     * subclass override of init still runs before that subclass's own field initializers.
     */
    @SuppressLint("SetJavaScriptEnabled")
    protected void init() {
        setWebViewClient(mWebViewClient);
        getSettings().setJavaScriptEnabled(true);
    }

    protected int fixAdDimension(int dimension) {
        return (dimension + (WEBKIT_PADDING * 2));
    }

    protected abstract int getAdHeight();
    protected abstract int getAdWidth();
    protected abstract int getMaxAdWidth();
}
