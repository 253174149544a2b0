package org.dorvolia.weil.txtreader;

import android.webkit.WebView;

/**
 * Carries the text and page-state marker for one WebView load. run posts to the UI thread because
 * WebView must be driven from there.
 */
class PlainTextViewActivity$66 implements Runnable {
    final PlainTextViewActivity activity;
    final boolean showLoadingText;
    final WebView webView;
    final String strText; final String strHit;

    PlainTextViewActivity$66(final PlainTextViewActivity activity, final boolean showLoadingText, final WebView webView, final String strText, final String strHit) {
        this.activity = activity;
        this.showLoadingText = showLoadingText;
        this.webView = webView;
        this.strText = strText;
        this.strHit = strHit;
    }

    @Override
    public void run() {

        activity.runOnUiThread(new PlainTextViewActivity$66$1(this));
    }
}
