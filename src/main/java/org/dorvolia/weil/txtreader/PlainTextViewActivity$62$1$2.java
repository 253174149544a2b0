package org.dorvolia.weil.txtreader;

/**
 * Runs 2000 ms after a "reloadall" and reloads the previous view by page.
 */
class PlainTextViewActivity$62$1$2 implements Runnable {
    final PlainTextViewActivity$62$1 owner;

    PlainTextViewActivity$62$1$2(PlainTextViewActivity$62$1 owner) {
        this.owner = owner;
    }

    public void run() {
        // Reads position and page at run time, so later changes to them are used.
        owner.owner.activity.background_load_resource_webview(owner.owner.activity.previous_WebView_pos, owner.owner.activity.previous_WebView_page, owner.owner.activity.previous_WebView, "page", false);
    }
}
