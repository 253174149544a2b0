package org.dorvolia.weil.txtreader;

/**
 * Hides both side views (4 is View.INVISIBLE) before a backward rotation.
 */
class PlainTextViewActivity$62$1$4 implements Runnable {
    final PlainTextViewActivity$62$1 owner;

    PlainTextViewActivity$62$1$4(PlainTextViewActivity$62$1 owner) {
        this.owner = owner;
    }

    public void run() {
        owner.owner.activity.previous_WebView.setVisibility(4);
        owner.owner.activity.next_WebView.setVisibility(4);
    }
}
