package org.dorvolia.weil.txtreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

/** EPUB pages: links, pictures, copying and sharing text (J25-J27). */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ReaderEpubTest {

    static PlainTextViewActivity open() throws Exception {
        MainActivity main = Books.shelf();
        Books.openWith(Books.epub("linked.epub",
                "<p>One <img src=\"pic.png\"/> <a href=\"ch2.xhtml\">next</a> <a href=\"http://example.com/x\">web</a> <a href=\"mailto:me@example.com\">mail</a></p>",
                "<p>Two</p>"));
        return Books.reader(main).get();
    }

    @Test
    public void probe() throws Exception {
        PlainTextViewActivity r = open();
        WebView w = r.current_WebView;
        System.out.println("fmt=" + r.mBookFormat + " url=" + shadowOf(w).getLastLoadedUrl() + " base=" + r.epub_base_url);
        boolean b = shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "file://" + r.epub_base_url + "OEBPS/ch2.xhtml");
        Books.settle(300);
        System.out.println("ret=" + b + " prog=" + r.mBookProgress + " url=" + shadowOf(r.current_WebView).getLastLoadedUrl());
        shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "http://example.com/x");
        Intent i = shadowOf(r).getNextStartedActivity();
        System.out.println("http: " + i);
        shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "mailto:me@example.com");
        i = shadowOf(r).getNextStartedActivity();
        System.out.println("mail: " + i + " " + (i == null ? "" : i.getParcelableExtra(Intent.EXTRA_INTENT)));
        // image long press
        WebView cw = r.current_WebView;
        shadowOf(cw).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "file://" + r.epub_base_url + "OEBPS/pic.png"));
        long t = SystemClock.uptimeMillis();
        cw.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Books.settle(300);
        System.out.println("pic visible=" + (r.findViewById(R.id.picture_layout).getVisibility() == View.VISIBLE) + " url=" + r.epub_current_imageView_url);
        r.onContextItemSelected(new RoboMenuItem(R.id.image_menu_share));
        i = shadowOf(r).getNextStartedActivity();
        System.out.println("share: " + i + " " + (i == null ? "" : i.getParcelableExtra(Intent.EXTRA_INTENT)));
        if (i != null) { Intent s = i.getParcelableExtra(Intent.EXTRA_INTENT); System.out.println("stream=" + s.getParcelableExtra(Intent.EXTRA_STREAM)); }
        r.onContextItemSelected(new RoboMenuItem(R.id.image_menu_save_image));
        Books.settle(100);
        System.out.println("toast=" + ShadowToast.getTextOfLatestToast() + " inserts=" + shadowOf(r.getContentResolver()).getInsertStatements().size() + " " + shadowOf(r.getContentResolver()).getInsertStatements());
        Object js = shadowOf(r.current_WebView).getJavascriptInterface("JSInterface");
        System.out.println("js=" + js);
    }
}
