package org.dorvolia.weil.txtreader;

/**
 * Hides both side views; 4 is View.INVISIBLE.
 */
class PlainTextViewActivity$65$1$2 implements Runnable {
    final PlainTextViewActivity$65$1 owner;

    PlainTextViewActivity$65$1$2(PlainTextViewActivity$65$1 owner) {
        this.owner = owner;
    }

    public void run() {
        owner.owner.activity.previous_WebView.setVisibility(4);
        owner.owner.activity.next_WebView.setVisibility(4);
    }
}
