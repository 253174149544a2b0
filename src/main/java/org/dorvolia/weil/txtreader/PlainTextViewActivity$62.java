package org.dorvolia.weil.txtreader;

/**
 * Carries one reload request. run() hands it to the UI thread, so it can be called from any
 * thread.
 */
class PlainTextViewActivity$62 implements Runnable {
    final PlainTextViewActivity activity;
    final String reloadMode;
    final int sliceProgress;
    final int page;
    final boolean anim;

    PlainTextViewActivity$62(PlainTextViewActivity activity, String reloadMode, int sliceProgress, int page, boolean anim) {
        this.activity = activity;
        this.reloadMode = reloadMode;
        this.sliceProgress = sliceProgress;
        this.page = page;
        this.anim = anim;
    }

    public void run() {
        activity.runOnUiThread(new PlainTextViewActivity$62$1(this));
    }
}
