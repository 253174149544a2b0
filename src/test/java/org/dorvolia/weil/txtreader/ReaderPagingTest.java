/*
 * Robolectric tests of reading a book: a TXT opens paged or, with free scroll, as a list of lines,
 * and an EPUB opens on its first extracted chapter file. Pages turn by tap, swipe and keys under
 * every animation type, the first and last pages refuse to turn, and the saved place comes back
 * when the book is reopened from the shelf. Preferences are written to book_setting before a
 * reader is opened, because the reader reads them as it starts. Pages are compared by their words
 * with whitespace removed. The package-visible helpers (pref, open, words, key, idle, touch) are
 * also used by the EPUB tests.
 */
package org.dorvolia.weil.txtreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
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

import java.io.File;
import java.time.Duration;

/** Reading: open a TXT (paged, free scroll) or EPUB book, turn pages, keep the place (J3-J8). */
@RunWith(RobolectricTestRunner.class)
public class ReaderPagingTest {

    static final String TEXT;
    static {
        // The 300 lines are numbered, so any page's text is unique and its place in the book can
        // be checked by prefix.
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 300; i++) b.append("Line").append(i).append(" alpha beta gamma delta\n");
        TEXT = b.toString();
    }
    /**
     * Example: the line "Line0 alpha beta gamma delta" becomes "Line0alphabetagammadelta". Pages
     * can then be compared with ALL however the reader wraps or spaces the text.
     */
    static final String ALL = TEXT.replaceAll("\\s", "");

    static void pref(String key, int value) {
        // commit writes synchronously, so the value is in place before the next activity reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("book_setting", Context.MODE_PRIVATE).edit().putInt(key, value).commit();
    }

    @Before
    public void plain_text() {
        // Every test starts with display_tofulltext at 0. A test that needs another value sets it
        // after this runs.
        pref("display_tofulltext", 0);
    }

    /** The words a TXT page shows, without spaces and line breaks. */
    static String words(WebView view) {
        // The first pattern uses (?s) so that . crosses line breaks and everything through the
        // opening body tag is dropped. Then the tags go, then whitespace and the ideographic space
        // U+3000.
        return Books.page(view).replaceAll("(?s).*<body[^>]*>", "").replaceAll("<[^>]*>", "").replaceAll("[\\s\\u3000]", "");
    }

    static void idle(long ms) {
        // This advances the main looper's clock by ms, running the delayed tasks that fall due,
        // such as page-turn animations.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Books.settle(100);
    }

    static PlainTextViewActivity open() throws Exception {
        return Books.openTxt("book.txt", TEXT).get();
    }

    static void touch(PlainTextViewActivity a, float x1, float x2) {
        // Touches sit at mid height, so only their x positions decide whether the gesture goes
        // back or forward.
        float y = a.screen_height / 2f;
        long t = SystemClock.uptimeMillis();
        a.current_WebView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y, 0));
        // Equal x values make a tap of down and up only. Different ones add a move at the
        // midpoint, 20 ms in, so the gesture reads as a swipe from x1 to x2.
        if (x1 != x2) a.current_WebView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, y, 0));
        a.current_WebView.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x2, y, 0));
        // The 1 s idle lets any turn animation finish before the caller inspects the views.
        idle(1000);
    }

    static void key(PlainTextViewActivity a, int code) {
        // Keys go through the activity rather than a view, so the result does not depend on which
        // view has focus.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle(1000);
    }

    /** The current page view is the one seen: shown, opaque, in place, and any other shown view is off screen or under it. */
    static void only_current_seen(PlainTextViewActivity a, String msg) {
        WebView c = a.current_WebView;
        // At rest the current view must be visible, fully opaque, at x 0, unscaled and unrotated,
        // so no animation leaves it half done.
        assertTrue(msg, c.getVisibility() == View.VISIBLE && c.getAlpha() == 1f && c.getX() == 0f && c.getScaleX() == 1f && c.getRotationY() == 0f);
        for (WebView w : new WebView[]{a.previous_WebView, a.next_WebView}) {
            // Another view counts as unseen if it is hidden, fully transparent, moved by at least
            // its own width, or below the current view in Z.
            assertTrue(msg, w.getVisibility() != View.VISIBLE || w.getAlpha() == 0f || Math.abs(w.getX()) >= w.getWidth() || w.getZ() < c.getZ());
        }
    }

    @Test
    public void txt_opens_paged_on_its_first_words() throws Throwable {
        PlainTextViewActivity a = open();
        String first = words(a.current_WebView);
        assertTrue(first, first.startsWith("Line0alphabeta") && ALL.startsWith(first));
        only_current_seen(a, "open");
        assertEquals(View.GONE, a.findViewById(R.id.recyclerview).getVisibility());
        // the next view already holds the page that follows
        assertTrue(ALL.startsWith(first + words(a.next_WebView)));
        // the page script reports its progress on the WebView's bridge thread
        TextView total = a.findViewById(R.id.editTextNumberTotal);
        // The box is cleared first, so the assert below proves the bridge call wrote the progress
        // into it.
        total.setText("");
        Books.onBridge(() -> a.txt_js_controller.set_ScrollProgress(true));
        assertEquals(String.valueOf(a.mBookProgress), total.getText().toString());
    }

    @Test
    public void txt_free_scroll_lists_the_lines() throws Exception {
        pref("txt_freescroll", 1);
        PlainTextViewActivity a = Books.openTxt("book.txt", TEXT).get();
        RecyclerView list = a.findViewById(R.id.recyclerview);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertTrue(list.getChildCount() > 1);
        // The first row is matched with endsWith after removing whitespace, while the second row
        // must equal its line exactly.
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.txtLine_textView)).getText().toString().replaceAll("\\s", "").endsWith("Line0alphabetagammadelta"));
        assertEquals("Line1alphabetagammadelta", ((TextView) list.getChildAt(1).findViewById(R.id.txtLine_textView)).getText().toString().replaceAll("\\s", ""));
    }

    @Test
    public void epub_opens_its_first_chapter_file() throws Exception {
        MainActivity main = Books.shelf();
        Books.openWith(Books.epub("book.epub", "<p>First chapter.</p>", "<p>Second chapter.</p>"));
        PlainTextViewActivity a = Books.reader(main).get();
        assertEquals(1, a.mBookFormat);
        String url = shadowOf(a.current_WebView).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file://") && url.endsWith("/OEBPS/ch1.xhtml"));
        // The loaded URL must name a real extracted file on disk, not a path inside the archive.
        assertTrue(new File(url.substring("file://".length())).isFile());
        // the book's own scripts may read no other file and reach no other origin
        assertFalse(a.current_WebView.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(a.current_WebView.getSettings().getAllowUniversalAccessFromFileURLs());
        assertEquals(View.VISIBLE, a.current_WebView.getVisibility());
    }

    @Test
    public void reopening_from_the_shelf_shows_the_saved_page() throws Exception {
        // With the exit confirmation off, back finishes the reader at once, as asserted below.
        pref("confirm_exit", 0);
        pref("vol_flip", 1);
        pref("anim_type", 0);
        MainActivity main = Books.shelf();
        Books.openWith(Books.txt("book.txt", TEXT));
        ActivityController<PlainTextViewActivity> reader = Books.reader(main);
        PlainTextViewActivity a = reader.get();
        key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
        String page2 = words(a.current_WebView);
        // mBookProgress is the text offset where the shown page starts, so it is above 0 after one
        // turn.
        int start = a.mBookProgress;
        assertTrue(start > 0);
        a.onBackPressed();
        assertTrue(a.isFinishing());
        // The whole lifecycle runs so the reader stores its progress under the book's md5 key in
        // book_progress.
        reader.pause().stop().destroy();
        assertEquals(start, RuntimeEnvironment.getApplication().getSharedPreferences("book_progress", Context.MODE_PRIVATE).getInt(a.mBookMd5, -1));

        RecyclerView shelf = main.findViewById(R.id.book_list_recyclerview);
        // The shelf's first row is the book just opened. Clicking it opens a new reader that must
        // start at the saved offset and show the same page.
        shelf.getChildAt(0).performClick();
        PlainTextViewActivity again = Books.reader(main).get();
        assertEquals(start, again.mBookProgress);
        assertEquals(page2, words(again.current_WebView));
    }

    @Test
    public void turns_by_tap_fling_and_keys() throws Exception {
        pref("vol_flip", 1);
        pref("anim_type", 0);
        PlainTextViewActivity a = open();
        String page1 = words(a.current_WebView);
        int w = a.screen_width;
        // Taps at 90% and 10% of the width turn forward and back. The swipe from 80% to 20% goes
        // forward, and 20% to 80% goes back. Volume down goes forward and D-pad up goes back.
        touch(a, w * 0.9f, w * 0.9f);
        String page2 = words(a.current_WebView);
        assertTrue(page2, !page2.isEmpty() && ALL.startsWith(page1 + page2));
        touch(a, w * 0.1f, w * 0.1f);
        assertEquals(page1, words(a.current_WebView));
        touch(a, w * 0.8f, w * 0.2f);
        assertEquals(page2, words(a.current_WebView));
        touch(a, w * 0.2f, w * 0.8f);
        assertEquals(page1, words(a.current_WebView));
        key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(page2, words(a.current_WebView));
        key(a, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(page1, words(a.current_WebView));
    }

    @Test
    public void each_animation_turns_to_the_same_page_and_shows_only_it() throws Exception {
        pref("vol_flip", 1);
        PlainTextViewActivity a = open();
        String page1 = words(a.current_WebView);
        String page2 = words(a.next_WebView);
        for (int type = 0; type <= 7; type++) {
            // The animation type is set on the live reader, so all eight types, 0 to 7, run in one
            // session without reopening.
            a.txtReader.anim_type = type;
            key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
            assertEquals("anim " + type, page2, words(a.current_WebView));
            only_current_seen(a, "next, anim " + type);
            key(a, KeyEvent.KEYCODE_VOLUME_UP);
            assertEquals("anim " + type, page1, words(a.current_WebView));
            only_current_seen(a, "previous, anim " + type);
        }
    }

    @Test
    public void first_and_last_page_refuse_to_turn_and_keep_the_views() throws Exception {
        pref("vol_flip", 1);
        PlainTextViewActivity a = open();
        WebView first = a.current_WebView;
        String page1 = words(first);
        key(a, KeyEvent.KEYCODE_VOLUME_UP);
        // Turning back from the first page shows the first-page toast and keeps the same view
        // object with the same words.
        assertEquals(a.getString(R.string.code_reach_first_page), ShadowToast.getTextOfLatestToast());
        assertSame(first, a.current_WebView);
        assertEquals(page1, words(a.current_WebView));
        only_current_seen(a, "first page");

        // Jumping to 200 characters before the end leaves only a few pages. The loop below stops
        // at hit_end or after 10 presses, so it cannot run forever.
        a.onFragmentInteraction(new String[]{"jump", String.valueOf(TEXT.length() - 200)});
        idle(1000);
        for (int i = 0; i < 10 && !a.hit_end; i++) key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
        WebView last = a.current_WebView;
        String last_page = words(last);
        // The last page must hold the book's final 50 characters, without spaces.
        assertTrue(last_page, last_page.contains(ALL.substring(ALL.length() - 50)));
        // The reset ensures the toast checked next comes from the refused turn and not an earlier
        // one.
        ShadowToast.reset();
        key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(a.getString(R.string.code_reach_last_page), ShadowToast.getTextOfLatestToast());
        assertSame(last, a.current_WebView);
        assertEquals(last_page, words(a.current_WebView));
        only_current_seen(a, "last page");
        assertNotEquals(page1, last_page);
    }
}
