package org.dorvolia.weil.txtreader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Reading a book: open (TXT paged, free scroll, EPUB), turn pages, keep the place. */
@RunWith(RobolectricTestRunner.class)
public class ReaderScratch {

    static final String TEXT;
    static {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 300; i++) b.append("Line").append(i).append(" alpha beta gamma delta\n");
        TEXT = b.toString();
    }

    /** The words a TXT page shows, without spaces and line breaks. */
    static String words(WebView view) {
        return Books.page(view).replaceAll("(?s).*<body[^>]*>", "").replaceAll("<[^>]*>", "").replaceAll("[\\s\\u3000]", "");
    }

    static final String ALL = TEXT.replaceAll("\\s", "");

    static void pref(String key, int value) {
        RuntimeEnvironment.getApplication().getSharedPreferences("book_setting", Context.MODE_PRIVATE).edit().putInt(key, value).commit();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Books.settle(100);
    }

    static void tap(PlainTextViewActivity a, float x, float y) {
        long t = SystemClock.uptimeMillis();
        a.current_WebView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        a.current_WebView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(500);
    }

    static void key(PlainTextViewActivity a, int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle(1000);
    }

    static int visible(PlainTextViewActivity a) {
        int n = 0;
        for (WebView w : new WebView[]{a.previous_WebView, a.current_WebView, a.next_WebView}) if (w.getVisibility() == View.VISIBLE) n++;
        return n;
    }

    @Before
    public void plain_text() {
        pref("display_tofulltext", 0);
    }

    @org.junit.Ignore @Test
    public void txt_opens_paged_on_its_first_words() throws Exception {
        PlainTextViewActivity a = Books.openTxt("book.txt", TEXT).get();
        String first = words(a.current_WebView);
        assertTrue(first, first.startsWith("Line0alphabeta") && ALL.startsWith(first));
        assertEquals(View.VISIBLE, a.current_WebView.getVisibility());
        assertEquals(1, visible(a));
        // the next view holds the page that follows
        assertTrue(ALL.startsWith(first + words(a.next_WebView)));
    }

    @org.junit.Ignore @Test
    public void txt_free_scroll_lists_the_lines() throws Exception {
        pref("txt_freescroll", 1);
        PlainTextViewActivity a = Books.openTxt("book.txt", TEXT).get();
        RecyclerView list = a.findViewById(R.id.recyclerview);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertTrue(list.getChildCount() > 1);
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.txtLine_textView)).getText().toString().replaceAll("\\s", "").endsWith("Line0alphabetagammadelta"));
        assertEquals("Line1 alpha beta gamma delta", ((TextView) list.getChildAt(1).findViewById(R.id.txtLine_textView)).getText().toString().trim());
    }

    @org.junit.Ignore @Test
    public void turns_by_tap_fling_and_keys() throws Exception {
        pref("vol_flip", 1);
        pref("anim_type", 0);
        PlainTextViewActivity a = Books.openTxt("book.txt", TEXT).get();
        String page1 = words(a.current_WebView);
        int w = a.screen_width, h = a.screen_height;
        tap(a, w * 0.9f, h / 2f);
        String page2 = words(a.current_WebView);
        assertTrue(page2, !page2.isEmpty() && ALL.startsWith(page1 + page2));
        tap(a, w * 0.1f, h / 2f);
        assertEquals(page1, words(a.current_WebView));
        // fling to the left: next
        long t = SystemClock.uptimeMillis();
        a.current_WebView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.8f, h / 2f, 0));
        a.current_WebView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, w * 0.5f, h / 2f, 0));
        a.current_WebView.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, w * 0.2f, h / 2f, 0));
        idle(500);
        assertEquals(page2, words(a.current_WebView));
        key(a, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(page1, words(a.current_WebView));
        key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(page2, words(a.current_WebView));
    }

    @Test
    public void each_animation_lands_on_the_next_page() throws Exception {
        pref("vol_flip", 1);
        PlainTextViewActivity a = Books.openTxt("book.txt", TEXT).get();
        String page1 = words(a.current_WebView);
        String page2 = words(a.next_WebView);
        View d = a.getWindow().getDecorView();
        System.out.println("SIZES decor " + d.getWidth() + "x" + d.getHeight() + " cur " + a.current_WebView.getWidth() + "x" + a.current_WebView.getHeight() + " next " + a.next_WebView.getWidth() + " parent " + ((View) a.current_WebView.getParent()).getWidth() + " screen " + a.screen_width + "x" + a.screen_height);
        for (View v = a.current_WebView; v != null && v.getParent() instanceof View; v = (View) v.getParent()) System.out.println("  " + v + " " + v.getWidth() + "x" + v.getHeight() + " vis " + v.getVisibility() + " lr " + v.isLayoutRequested());
        android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) a.current_WebView.getLayoutParams();
        System.out.println("LP " + lp.width + "x" + lp.height + " rules " + java.util.Arrays.toString(lp.getRules()) + " measured " + a.current_WebView.getMeasuredWidth() + "x" + a.current_WebView.getMeasuredHeight() + " margins " + lp.leftMargin + "," + lp.topMargin + "," + lp.rightMargin + "," + lp.bottomMargin + " x " + a.current_WebView.getX() + " scale " + a.current_WebView.getScaleX());
        System.out.println("ROOT " + d.getViewRootImpl() + " lr " + d.isLayoutRequested());
        d.requestLayout(); idle(200);
        System.out.println("AFTER " + a.current_WebView.getWidth() + "x" + a.current_WebView.getHeight()+ " lr " + a.current_WebView.isLayoutRequested());
        a.current_WebView.requestLayout(); idle(200);
        System.out.println("AFTER2 " + a.current_WebView.getWidth() + "x" + a.current_WebView.getHeight()+ " lr " + a.current_WebView.isLayoutRequested());
        ((View) a.current_WebView.getParent()).measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        ((View) a.current_WebView.getParent()).layout(0, 0, 320, 470);
        System.out.println("LAID " + a.current_WebView.getWidth() + " " + a.current_WebView.getLeft() + "," + a.current_WebView.getTop() + "," + a.current_WebView.getRight() + "," + a.current_WebView.getBottom());
        a.current_WebView.layout(0, 56, 320, 470);
        System.out.println("SUPP " + a.current_WebView.isLayoutSuppressed() + " tr " + a.current_WebView.getLayoutTransition() + " cls " + a.current_WebView.getClass().getSuperclass());
        System.out.println("LAID2 " + a.current_WebView.getWidth());
        System.out.println("MEAS " + a.current_WebView.getMeasuredWidth() + "x" + a.current_WebView.getMeasuredHeight());
        for (int type = 0; type <= 7; type++) {
            a.txtReader.anim_type = type;
            key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
            assertEquals("anim " + type, page2, words(a.current_WebView));
            assertEquals("anim " + type, View.VISIBLE, a.current_WebView.getVisibility());
            assertEquals("anim " + type, 1, visible(a));
            key(a, KeyEvent.KEYCODE_VOLUME_UP);
            assertEquals("anim " + type, page1, words(a.current_WebView));
            assertEquals("anim " + type, 1, visible(a));
        }
    }
}
