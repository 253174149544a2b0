package org.dorvolia.weil.txtreader;

/**
 * Runs 2000 ms after a "reloadall" and reloads the next view by page.
 */
class PlainTextViewActivity$62$1$1 implements Runnable {
    final PlainTextViewActivity$62$1 owner;

    PlainTextViewActivity$62$1$1(PlainTextViewActivity$62$1 owner) {
        this.owner = owner;
    }

    public void run() {
        // Reads position and page at run time, so later changes to them are used.
        owner.owner.activity.background_load_resource_webview(owner.owner.activity.next_WebView_pos, owner.owner.activity.next_WebView_page, owner.owner.activity.next_WebView, "page", false);
    }
}
