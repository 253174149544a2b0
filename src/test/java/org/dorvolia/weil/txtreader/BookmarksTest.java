/*
 * Robolectric tests that drive PlainTextViewActivity's bookmark tab (tab2) as a user would. Each
 * test opens a book with Books.openTxt, turns pages with play_next and play_previous, and opens
 * the tab with button7_onclick_bookmark. It then adds, jumps to or deletes bookmarks through the
 * tab's buttons and dialogs. The checks cover bookmarkItemList, the list rows, mBookProgress and
 * the _mark file. The helpers wait with Books.settle or Books.until after each action, so a check
 * never reads state from before the action took effect.
 */
package org.dorvolia.weil.txtreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.regex.Pattern;

/** Bookmarks (J14): added from the bookmark tab, listed, jumped to and deleted; and their _mark file. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

    /**
     * DIVIDER joins the fields inside one _mark record and DIVIDER2 joins whole records. Both are
     * matched literally through Pattern.quote when the file is split.
     */
    static final String DIVIDER = "\r\n\r\n<!----WhiteBirchForumTeam-Reader-App-Divider---->\r\n\r\n";
    static final String DIVIDER2 = "\r\n\r\n<!----WhiteBirchForumTeam-Reader-App-Divider2---->\r\n\r\n";

    /** Presses the bookmark tab's add button; with confirm_rename_bookmark on, types the name and confirms. */
    static void add_bookmark(PlainTextViewActivity reader, String name) {
        // The count is taken before the click so that the final wait passes only once exactly one
        // more entry is listed.
        int before = reader.tab2.bookmarkItemList.size();
        reader.tab2.getView().findViewById(R.id.floatingActionButton_addbookmark).performClick();
        Books.settle(100);
        // A null name means the caller has set confirm_rename_bookmark to 0, so no name dialog is
        // expected.
        if (name != null) {
            // The rename dialog is the latest one shown. Its custom view holds a group whose first
            // child's first child is the EditText.
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            ((EditText) ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0)).setText(name);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        assertTrue(Books.until(() -> reader.tab2.bookmarkItemList.size() == before + 1));
    }

    static void delete_bookmark(PlainTextViewActivity reader, int row) {
        int before = reader.tab2.bookmarkItemList.size();
        // The delete button sits inside the chosen row, and confirm() accepts the dialog that asks
        // before deleting.
        ReaderSearchChaptersTest.row(reader.tab2.getView().findViewById(R.id.listview_bookmark), row).findViewById(R.id.imageButton_delete).performClick();
        ReaderSearchChaptersTest.confirm();
        assertTrue(Books.until(() -> reader.tab2.bookmarkItemList.size() == before - 1));
    }

    /** Turns a page forward or back, without animation. */
    static void turn(PlainTextViewActivity reader, boolean next) {
        // anim_type is set to 0 before every turn so the page changes without animation, and the
        // 300 ms settle covers the redraw.
        reader.txtReader.anim_type = 0;
        if (next) reader.play_next(); else reader.play_previous();
        Books.settle(300);
    }

    /** A long press as a finger makes it: down, held past the long-press time, up. */
    static void long_press(View view) {
        // Both events share the same down time, so the view sees them as one gesture. Idling the
        // main looper past the long-press timeout lets the pending long-press callback run before
        // the up arrives.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        Books.settle(200);
    }

    static File mark_file(PlainTextViewActivity reader) {
        // The file sits under Book_Data/<md5>/ and is named from the first 8 characters of the
        // md5. For example, an md5 starting "0123abcd" gives "0123abcd_mark".
        return new File(reader.getExternalFilesDir(null), "Book_Data/" + reader.mBookMd5 + "/" + reader.mBookMd5.substring(0, 8) + "_mark");
    }

    @Test
    public void bookmark_on_page_three_is_listed_jumps_back_and_is_deleted() throws Exception {
        PlainTextViewActivity reader = Books.openTxt("marks.txt", ReaderSearchChaptersTest.book()).get();
        turn(reader, true);
        turn(reader, true);
        // After two turns, mBookProgress is page three's text offset. Checking that it is above 0
        // proves the pages really moved.
        int page3 = reader.mBookProgress;
        String page3_text = ReaderSearchChaptersTest.shown(reader.current_WebView);
        assertTrue(page3 > 0);

        reader.button7_onclick_bookmark(null);
        Books.settle(200);
        // Tab position 1 is the bookmark tab.
        assertEquals(1, ((TabLayout) reader.findViewById(R.id.tabLayout)).getSelectedTabPosition());
        add_bookmark(reader, "山頂");
        RecyclerView list = reader.tab2.getView().findViewById(R.id.listview_bookmark);
        assertEquals("山頂", ((TextView) ReaderSearchChaptersTest.row(list, 0).findViewById(R.id.simpleitem_textview_prog)).getText().toString());

        turn(reader, false);
        turn(reader, false);
        // Two turns back return to offset 0, so the jump that follows is the only way progress can
        // reach page3 again.
        assertEquals(0, reader.mBookProgress);
        ReaderSearchChaptersTest.row(list, 0).performClick();
        ReaderSearchChaptersTest.confirm();
        assertEquals(page3, reader.mBookProgress);
        assertEquals(page3_text, ReaderSearchChaptersTest.shown(reader.current_WebView));

        reader.button7_onclick_bookmark(null);
        Books.settle(200);
        delete_bookmark(reader, 0);
        // Deleting the only bookmark removes the file rather than leaving it empty.
        assertTrue(!mark_file(reader).exists());
        assertEquals(0, list.getChildCount());
    }

    /**
     * Each record is progress, text length, add time (s), name ("\t" + typed name, or "-1" for an
     * automatic title) and a preview, joined by Divider; records are joined by Divider2. Deleting
     * one record leaves the other byte for byte.
     */
    @Test
    public void mark_file_keeps_the_other_record_whole_when_one_is_deleted() throws Exception {
        String text = ReaderSearchChaptersTest.book();
        PlainTextViewActivity reader = Books.openTxt("marks.txt", text).get();
        reader.button7_onclick_bookmark(null);
        Books.settle(200);
        add_bookmark(reader, "甲");
        // This snapshot holds only the named record and is compared against later reads of the
        // file.
        String first = new String(Files.readAllBytes(mark_file(reader).toPath()), StandardCharsets.UTF_8);

        turn(reader, true);
        int page2 = reader.mBookProgress;
        ((TxtReader) reader.getApplicationContext()).confirm_rename_bookmark = 0;
        reader.button7_onclick_bookmark(null);
        Books.settle(200);
        add_bookmark(reader, null);

        // The limit -1 keeps trailing empty strings, so a stray trailing DIVIDER2 would show up as
        // a third record and fail the count.
        String[] records = new String(Files.readAllBytes(mark_file(reader).toPath()), StandardCharsets.UTF_8).split(Pattern.quote(DIVIDER2), -1);
        assertEquals(2, records.length);
        assertEquals(first, records[0]);
        String[] named = records[0].split(Pattern.quote(DIVIDER), -1);
        String[] auto = records[1].split(Pattern.quote(DIVIDER), -1);
        assertEquals(5, named.length);
        assertEquals(5, auto.length);
        // The named bookmark was added on the first page, so its progress is 0. Its second field
        // is the whole text length.
        assertEquals("0", named[0]);
        assertEquals(String.valueOf(page2), auto[0]);
        assertEquals(String.valueOf(text.length()), named[1]);
        // The add time is stored in seconds and must lie within a minute of now.
        assertTrue(Math.abs(Long.parseLong(auto[2]) - System.currentTimeMillis() / 1000) < 60);
        assertEquals("\t甲", named[3]);
        assertEquals("-1", auto[3]);
        // Each preview starts at its bookmark's offset. For example, with page2 = 120, auto[4]
        // must begin with text.substring(120, 123).
        assertTrue(named[4], named[4].startsWith(text.substring(0, 8)) && auto[4].startsWith(text.substring(page2, page2 + 3)));

        // the automatic one is listed by its position; it is deleted, the named one stays whole
        int auto_row = reader.tab2.bookmarkItemList.get(0).title.equals("甲") ? 1 : 0;
        assertTrue(reader.tab2.bookmarkItemList.get(auto_row).title.startsWith("位置"));
        delete_bookmark(reader, auto_row);
        // After the delete, the file must equal the first snapshot byte for byte.
        assertEquals(first, new String(Files.readAllBytes(mark_file(reader).toPath()), StandardCharsets.UTF_8));
        assertEquals("甲", reader.tab2.bookmarkItemList.get(0).title);
    }

    /**
     * Issue 21, finds 10 and 18: a long press on a bookmark opens its menu and does not also jump to it; the
     * button bar that scrolling down the list hid comes back when the bookmark tab is opened again.
     */
    @Test
    public void long_press_only_opens_the_menu_and_the_hidden_bar_comes_back() throws Exception {
        PlainTextViewActivity reader = Books.openTxt("marks.txt", ReaderSearchChaptersTest.book()).get();
        // Both confirmations are off, so adds need no name and a jump would happen at once. A
        // stray jump from the long press would therefore show as a change in mBookProgress.
        reader.txtReader.confirm_rename_bookmark = 0;
        reader.txtReader.confirm_jump = 0;
        reader.button7_onclick_bookmark(null);
        Books.settle(200);
        // Each bookmark is added before the turn, so the four bookmarks sit on four earlier pages
        // and none matches the current page.
        for (int i = 0; i < 4; i++) {
            add_bookmark(reader, null);
            turn(reader, true);
        }
        int page = reader.mBookProgress;
        RecyclerView list = reader.tab2.getView().findViewById(R.id.listview_bookmark);
        long_press(ReaderSearchChaptersTest.row(list, 1));
        assertEquals(page, reader.mBookProgress);
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        ShadowAlertDialog.getLatestDialog().dismiss();

        View bar = reader.tab2.getView().findViewById(R.id.fab_ext_container);
        // The list is given a real 1000 × 150 size and layout so that scrollBy can move it and
        // trigger the bar's hide behaviour.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 150);
        list.scrollBy(0, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // A hidden bar is moved down by twice its height.
        assertTrue(bar.getHeight() > 0 && bar.getTranslationY() == 2 * bar.getHeight());
        // Pressing the bookmark button twice opens the tab again, and the 400 ms idle lets the
        // bar's return finish before the check.
        reader.button7_onclick_bookmark(null);
        reader.button7_onclick_bookmark(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(0f, bar.getTranslationY(), 0.5f);
    }
}
