/*
 * Robolectric tests that open a two-chapter EPUB through the shelf activity and drive the reader
 * the way the page and the user would. They cover links handled by the WebView client, a
 * long-pressed picture that is shown, shared and saved to the media store, page-script calls
 * through the JavaScriptInterface on the bridge thread, and copying, sharing and the long-press
 * lock. Each test starts from open(). Started activities are read from the activity's queue in
 * order, with chosen() unwrapping any chooser. The picture's decoding by file descriptor relies on
 * the shadow class below, registered through @Config.
 */
package org.dorvolia.weil.txtreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

/** EPUB pages: links, pictures, copying and sharing text (J25-J27). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderEpubTest.HostImageDecoder.class)
public class ReaderEpubTest {

    /** Host stand-in: Robolectric's legacy ImageDecoder lacks the sdk 35 file entry that MediaStore.insertImage uses. */
    @Implements(ImageDecoder.class)
    public static class HostImageDecoder extends ShadowImageDecoder {
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean animated, ImageDecoder.Source source) throws IOException {
            // Reads the descriptor as a stream and hands it to the parent shadow's stream-based
            // entry, so a file opened by descriptor is decoded the same way as an input stream.
            // The 16384-byte array is the scratch buffer that entry takes.
            return ShadowImageDecoder.nCreate(new FileInputStream(fd), new byte[16384], animated, source);
        }
    }

    private static PlainTextViewActivity open() throws Exception {
        MainActivity main = Books.shelf();
        // The first chapter carries the four kinds of target the tests exercise: a picture, a link
        // to the second chapter, a web link and a mail link. The second chapter exists only to be
        // loaded.
        Books.openWith(Books.epub("linked.epub",
                "<p>One <img src=\"pic.png\"/> <a href=\"ch2.xhtml\">next</a> <a href=\"http://example.com/x\">web</a>"
                        + " <a href=\"mailto:me@example.com\">mail</a></p>",
                "<p>Two</p>"));
        return Books.reader(main).get();
    }

    private static Intent chosen(PlainTextViewActivity r) {
        // This takes the next queued started activity, so each call consumes one, and calls must
        // follow the order in which the reader started them.
        Intent chooser = shadowOf(r).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void linksLoadTheChapterOrGoToBrowserAndMail() throws Exception {
        PlainTextViewActivity r = open();
        WebView w = r.current_WebView;
        assertTrue(shadowOf(w).getLastLoadedUrl().endsWith("/OEBPS/ch1.xhtml"));
        WebViewClient client = shadowOf(w).getWebViewClient();

        // A true return means the reader handled the URL itself. A file URL under epub_base_url
        // that names a chapter turns into a chapter change, here to index 1.
        assertTrue(client.shouldOverrideUrlLoading(w, "file://" + r.epub_base_url + "OEBPS/ch2.xhtml"));
        // The chapter load runs on posted work, so progress is checked only after the looper has
        // settled.
        Books.settle(300);
        assertEquals(1, r.mBookProgress);
        assertTrue(shadowOf(r.current_WebView).getLastLoadedUrl().endsWith("/OEBPS/ch2.xhtml"));

        assertTrue(client.shouldOverrideUrlLoading(w, "http://example.com/x"));
        Intent web = shadowOf(r).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("http://example.com/x"), web.getData());
        assertTrue(web.hasCategory(Intent.CATEGORY_BROWSABLE));
        // Leaving the book for the browser does not move the reading progress.
        assertEquals(1, r.mBookProgress);

        assertTrue(client.shouldOverrideUrlLoading(w, "mailto:me@example.com"));
        // Unlike the web link, the mail link goes through a chooser, so the SENDTO intent is
        // unwrapped from it.
        Intent mail = chosen(r);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("me@example.com", mail.getData().getSchemeSpecificPart());

        // a table-of-contents entry outside the chapter list loads its file at the anchor
        r.onFragmentInteraction(new String[]{"jump_chapter_fragment", "-1", "OEBPS/ch2.xhtml#part"});
        assertTrue(shadowOf(r.current_WebView).getLastLoadedUrl().endsWith("/OEBPS/ch2.xhtml#part"));
    }

    @Test
    public void longPressedPictureOpensTheViewerAndIsSharedOrSaved() throws Exception {
        PlainTextViewActivity r = open();
        String pic = r.epub_base_url + "OEBPS/pic.png";
        WebView w = r.current_WebView;
        // The hit-test result makes the reader see this touch as resting on a picture with that
        // file URL.
        shadowOf(w).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "file://" + pic));
        long t = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, and the 1000 ms idle passes the long-press timeout with no
        // ACTION_UP, so the press becomes a long press.
        w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Books.settle(300);
        assertEquals(View.VISIBLE, r.findViewById(R.id.picture_layout).getVisibility());
        assertEquals(pic, r.epub_current_imageView_url);
        // the picture is decoded off the UI thread: its path is set again while the UI thread waits
        r.new Load_img().execute("file://" + pic);
        // The test polls at most 250 × 20 ms, about 5 s, for the background load to set the path.
        // It does not block the main looper, which the load may need.
        for (int i = 0; i < 250 && !pic.equals(r.epub_current_imageView_url); i++) Thread.sleep(20);
        assertEquals(pic, r.epub_current_imageView_url);
        Books.settle(100);

        r.onContextItemSelected(new RoboMenuItem(R.id.image_menu_share));
        Intent share = chosen(r);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // The picture is shared through the app's content provider rather than as a file URL, and
        // its path keeps the book-relative file path.
        assertEquals("org.dorvolia.weil.txtreader.provider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/OEBPS/pic.png"));

        // the gallery's entries take the picture (the host cannot close a real descriptor); the first one fails
        ShadowContentResolver store = shadowOf(r.getContentResolver());
        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        // Insert ids start from this value, so the two saves below are expected to reach the
        // entries registered as 1 and 2, in that order.
        store.setNextDatabaseIdForInserts(0);
        store.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), new OutputStream() {
            @Override public void write(int b) {}
            // Throwing on close makes the first save fail after its bytes were written, which must
            // surface as the failure toast.
            @Override public void close() throws IOException { throw new IOException("full"); }
        });
        store.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "2"), gallery);
        r.onContextItemSelected(new RoboMenuItem(R.id.image_menu_save_image));
        Books.settle(100);
        assertEquals("\u5132\u5b58\u5931\u6557\uff01", ShadowToast.getTextOfLatestToast());
        r.onContextItemSelected(new RoboMenuItem(R.id.image_menu_save_image));
        Books.settle(100);
        // Index 1 is the second insert, the save that succeeds.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, store.getInsertStatements().get(1).getUri());
        assertTrue(gallery.size() > 0);
        assertEquals("\u5df2\u5132\u5b58\u5230\u76f8\u7c3f\uff01", ShadowToast.getTextOfLatestToast());
    }

    private static int index(WebView page) {
        // Each page view carries its index as a tag. parseInt throws if the tag is missing or not
        // a number.
        return Integer.parseInt(page.getTag(R.string.constant_webview_id_tag).toString());
    }

    @Test
    public void pageScriptCallsOnTheBridgeThreadTurnScrollAndReportTheChapter() throws Throwable {
        // vol_flip lets the volume key at the end turn pages. txt_freescroll is switched on to
        // show that it does not turn an EPUB into a scrolling list.
        ReaderPagingTest.pref("vol_flip", 1);
        ReaderPagingTest.pref("txt_freescroll", 1);
        PlainTextViewActivity r = open();
        PlainTextViewActivity.JavaScriptInterface js = r.epub_js_controller;
        int current = index(r.current_WebView), next = index(r.next_WebView);
        // the page views report their page counts; a key on the page while no view holds focus turns nothing
        r.getWindow().getDecorView().findFocus().clearFocus();
        // Both page views report 3 pages before play_next, so turning from the first page to index
        // 1 stays inside the chapter.
        Books.onBridge(() -> { js.set_MaxPage(3, current); js.set_MaxPage(3, next); js.play_next(current); });
        assertEquals(1, r.mBookPage);
        Books.onBridge(() -> { js.scroll_via_java(2, current); js.set_Progress(2); });
        assertEquals(r.current_WebView.getWidth() + 1, r.current_WebView.getScrollX());
        assertEquals("2", ((TextView) r.findViewById(R.id.editTextNumberPage)).getText().toString());
        // scroll reports: half the chapter; one for a chapter outside the list is dropped; 0 of 0 is the chapter start
        Books.onBridge(() -> js.set_ScrollProgress(100, 200, current, true));
        // A report of 100 of 200 is half the chapter, so the temporary progress becomes positive.
        assertTrue(r.epub_scroll_temp_progress_value > 0);
        // Index 9 is past the book's two chapters, so the same report must be ignored.
        r.mBookProgress = 9;
        Books.onBridge(() -> js.set_ScrollProgress(100, 200, current, true));
        r.mBookProgress = 0;
        Books.onBridge(() -> js.set_ScrollProgress(0, 0, current, true));
        // 0 of 0 would be 0/0 if divided directly, which gives NaN or throws. The asserted 0 shows
        // the chapter start is returned for it instead.
        assertEquals(0f, r.epub_scroll_temp_progress_value, 0f);
        // free scroll is a TXT setting: a volume key turns the EPUB's page
        ReaderPagingTest.key(r, KeyEvent.KEYCODE_VOLUME_DOWN);
        // With free scroll ignored for EPUB, volume down moves the page from 1 to 2.
        assertEquals(2, r.mBookPage);
    }

    @Test
    public void selectedTextIsCopiedOrSharedAndLongPressCanBeLocked() throws Throwable {
        PlainTextViewActivity r = open();
        // The page script reaches the activity through the object registered on the view under the
        // name JSInterface.
        final PlainTextViewActivity.JavaScriptInterface js =
                (PlainTextViewActivity.JavaScriptInterface) shadowOf(r.current_WebView).getJavascriptInterface("JSInterface");
        // the page script calls in on the WebView's JavaBridge thread
        Books.onBridge(() -> { js.set_clipboard_text("copied words"); js.share_text("shared words"); });
        ClipboardManager clipboard = (ClipboardManager) r.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copied words", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Intent share = chosen(r);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("shared words", share.getStringExtra(Intent.EXTRA_TEXT));

        r.findViewById(R.id.lock_selection_textView).performClick();
        // The click toggles the preference. Reading with default 0 here and default 1 below makes
        // a missing key fail either assert.
        assertEquals(1, r.getSharedPreferences("book_setting", Context.MODE_PRIVATE).getInt("lock_onlongclick", 0));
        // WebView.performLongClick goes to the Chromium provider, so the view's listener is asked directly
        assertTrue(shadowOf(r.current_WebView).getOnLongClickListener().onLongClick(r.current_WebView));
        r.findViewById(R.id.lock_selection_textView).performClick();
        assertEquals(0, r.getSharedPreferences("book_setting", Context.MODE_PRIVATE).getInt("lock_onlongclick", 1));
    }
}
