package org.dorvolia.weil.txtreader;

import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.slider.Slider;

/**
 * Holds the arguments for one page turn. run only posts the work to the UI thread, so this can be
 * started from any thread. method 1 means forward and 2 means backward.
 */
class PlainTextViewActivity$65 implements Runnable {
    final PlainTextViewActivity activity ;
    final int method;
    final int progress;
    final String reloadMode;
    final boolean anim;
    final TextView pageProgTextView;
    final TextView progTextView;
    final Slider seekBar;
    final EditText editTextNumberTotal;

    PlainTextViewActivity$65(final PlainTextViewActivity activity,  int method,  int progress,  String reloadMode,  boolean anim,  TextView pageProgTextView,  TextView progTextView, Slider seekBar, EditText editTextNumberTotal) {
        this.activity = activity;
        this.method = method;
        this.progress = progress;
        this.reloadMode = reloadMode;
        this.anim = anim;
        this.pageProgTextView = pageProgTextView;
        this.progTextView = progTextView;
        this.seekBar = seekBar;
        this.editTextNumberTotal = editTextNumberTotal;
    }

    @Override
    public void run() {

        // All view and WebView changes happen in $65$1, on the UI thread.
        activity.runOnUiThread(new PlainTextViewActivity$65$1(this));
    }
}
