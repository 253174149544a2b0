package org.dorvolia.weil.txtreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The reader's search (J11), chapter list (J12, J13), status line (J29) and custom render (J43). */
@RunWith(RobolectricTestRunner.class)
public class ReaderSearchChaptersTest {

    /** 150 short lines; the word 寶藏 stands in lines 5, 60 and 115. */
    static String book() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 150; i++) text.append("第").append(i).append("行，").append(i % 55 == 5 ? "找到寶藏了。" : "山高水長。").append("\n");
        return text.toString();
    }

    /** The text a web view page shows: its body without tags and line breaks. */
    static String shown(android.webkit.WebView view) {
        return Books.page(view).replaceAll("(?s).*<body[^>]*>", "").replaceAll("<[^>]*>", "").replace("\n", "");
    }

    /** Row i of a list, brought on screen and laid out as the next frame would. */
    static View row(RecyclerView list, int i) {
        list.scrollToPosition(i);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    /** Presses the positive button of the dialog shown last. */
    static void confirm() {
        Books.settle(100);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Books.settle(400);
    }

    static void search(PlainTextViewActivity reader, String word) {
        reader.mMenuItem.expandActionView();
        ((SearchView) reader.mMenuItem.getActionView()).setQuery(word, true);
        assertTrue(Books.until(() -> reader.search_adapter != null));
        Books.settle(200);
    }

    @Test
    public void search_lists_every_place_of_the_word_and_jumps_to_one() throws Exception {
        String text = book();
        PlainTextViewActivity reader = Books.openTxt("search.txt", text).get();
        search(reader, "寶藏");
        RecyclerView results = reader.recyclerview_search;
        assertEquals(View.VISIBLE, reader.findViewById(R.id.floatWindow_search).getVisibility());
        assertEquals("找到【3】個結果", ((TextView) reader.findViewById(R.id.searchTextView)).getText().toString());
        assertEquals(3, results.getAdapter().getItemCount());
        String third = ((TextView) row(results, 2).findViewById(R.id.search_txt_textview)).getText().toString();
        assertTrue(third, third.contains("第115行，找到寶藏了。"));
        row(results, 2).performClick();
        confirm();
        // the page now shown holds the third place of the word
        int at = text.indexOf("第115行");
        assertTrue(reader.mBookProgress + " " + at, reader.mBookProgress <= at && at < reader.mBookProgress_next);
        assertTrue(shown(reader.current_WebView), shown(reader.current_WebView).contains("找到寶藏了。"));
    }

    @Test
    public void epub_search_marks_the_place_it_jumps_to() throws Exception {
        MainActivity main = Books.shelf();
        Books.openWith(Books.epub("search.epub", "<p>A quiet morning.</p>", "<p>They found the <b>lantern</b> at dusk; a lantern hung there.</p><p>The lantern glowed.</p>"));
        PlainTextViewActivity reader = Books.reader(main).get();
        search(reader, "LANTERN");
        assertEquals(3, reader.recyclerview_search.getAdapter().getItemCount());
        row(reader.recyclerview_search, 2).performClick();
        confirm();
        assertEquals(1, reader.mBookProgress);
        assertTrue(Books.page(reader.current_WebView).contains("<span id=\"hereiskeyword\"></span>lantern glowed"));
    }

    /**
     * Opens a book of 5001 chapters with its chapter list file (the lines write_indexmap writes:
     * title, then start offset). Chapters 1 to 4999 are one line; 5000 and 5001 run over pages.
     * Up to 5000 rows, TabFragmentList.create_depth_via_title_array runs chapter_type_detect and
     * isVolume, which rest on blanked literals and throw; a longer list skips them.
     */
    static PlainTextViewActivity open_with_chapters() throws Exception {
        StringBuilder text = new StringBuilder();
        StringBuilder list = new StringBuilder();
        for (int i = 1; i <= 5001; i++) {
            String title = "第" + i + "章" + (i == 5000 ? " 終章" : i == 5001 ? " 尾聲" : "");
            list.append(i == 1 ? "" : "\n").append(title).append("\n").append(text.length());
            text.append(title).append(i < 5000 ? "，山高水長。" : "").append("\n");
            for (int j = 0; i >= 5000 && j < 40; j++) text.append("　　這是第").append(j).append("段，風雨如晦，雞鳴不已。\n");
        }
        MainActivity main = Books.shelf();
        Books.openWith(Books.txt("chapters.txt", text.toString()));
        String md5 = new File(main.getExternalFilesDir(null), "Book_Data").listFiles(File::isDirectory)[0].getName();
        Files.write(list_file(md5).toPath(), list.toString().getBytes(StandardCharsets.UTF_8));
        PlainTextViewActivity reader = Books.reader(main).get();
        assertEquals(text.toString(), reader.book_whole_text);
        return reader;
    }

    static File list_file(String md5) {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Book_Data/" + md5 + "/" + md5.substring(0, 8) + "_list");
    }

    static String chapter(PlainTextViewActivity reader) {
        return ((TextView) reader.findViewById(R.id.bookchapter_textView)).getText().toString();
    }

    @Test
    public void chapter_list_jumps_to_the_chapter_clicked() throws Exception {
        PlainTextViewActivity reader = open_with_chapters();
        // the jump's confirm dialog has blanked button labels; the user turns it off with its check box
        reader.txtReader.confirm_jump = 0;
        reader.button4_onclick_list(null);
        Books.settle(200);
        assertEquals(0, ((TabLayout) reader.findViewById(R.id.tabLayout)).getSelectedTabPosition());
        // row 0 is the book's group; chapter k is row k
        row(reader.tab1.getView().findViewById(R.id.listview_list), 5000).performClick();
        Books.settle(500);
        assertEquals(reader.book_whole_text.indexOf("第5000章 終章"), reader.mBookProgress);
        assertTrue(shown(reader.current_WebView), shown(reader.current_WebView).startsWith("第５０００章　終章"));
        assertEquals("第5000章 終章", chapter(reader));
        assertEquals(View.GONE, reader.findViewById(R.id.floatWindow).getVisibility());
    }

    /** Long-presses row i of the chapter list (the press is consumed: no click follows, issue 21) and picks the popup entry with the request code (its label is blanked). */
    static void popup(RecyclerView list, int i, int request_code) {
        assertTrue(row(list, i).performLongClick());
        pick(request_code);
    }

    /** Picks the entry with the request code in the popup shown last. */
    static void pick(int request_code) {
        Books.settle(100);
        ViewGroup items = (ViewGroup) ((ViewGroup) ((ViewGroup) ShadowAlertDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0);
        for (int k = 0; k < items.getChildCount(); k++) {
            if (((CustomPopupWindow.ItemValues) items.getChildAt(k).getTag()).request_code == request_code) items.getChildAt(k).performClick();
        }
    }

    /**
     * Issue 21, find 19: the reader is closed while chapter detection works in the background; the detection
     * ends without its screen. Method 0 rests on blanked patterns and finds nothing, so it ends with "fail".
     */
    @Test
    public void chapter_detection_ends_quietly_when_the_reader_closes_meanwhile() throws Exception {
        ActivityController<PlainTextViewActivity> controller = Books.openTxt("detect.txt", book());
        PlainTextViewActivity reader = controller.get();
        reader.button4_onclick_list(null);
        Books.settle(200);
        reader.tab1.getView().findViewById(R.id.chapter_detect_method_textview).performClick();
        pick(0);
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        reader.tab1.getView().findViewById(R.id.button_find_list).performClick();
        controller.pause().stop().destroy();
        assertNull(reader.tab1.getActivity());
        assertEquals(1, background.size());
        background.get(0).run();
        Books.settle(200);
    }

    /** The add, delete and clear dialogs have blanked button labels (AlertDialog hides such buttons); confirm() presses them. */
    @Test
    public void chapter_is_added_at_the_page_deleted_and_the_list_cleared() throws Exception {
        PlainTextViewActivity reader = open_with_chapters();
        File file = list_file(reader.mBookMd5);
        reader.onFragmentInteraction(new String[]{"jump", String.valueOf(reader.book_whole_text.indexOf("第5000章 終章"))});
        Books.settle(300);
        BookmarksTest.turn(reader, true);
        int page = reader.mBookProgress;
        String line = reader.book_whole_text.substring(page, reader.book_whole_text.indexOf("\n", page)).trim();

        reader.button4_onclick_list(null);
        Books.settle(200);
        RecyclerView list = reader.tab1.getView().findViewById(R.id.listview_list);
        // the add dialog offers the line at the page's start and the page's offset
        popup(list, 5000, 1);
        confirm();
        assertEquals(5002, reader.chapter_index_map.size());
        assertEquals(Arrays.asList(line, String.valueOf(page)), reader.chapter_index_map.get(5000));
        String written = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(written.contains("第5000章 終章\n" + reader.chapter_index_map.get(4999).get(1) + "\n" + line + "\n" + page + "\n第5001章 尾聲\n"));
        assertEquals(line, chapter(reader));

        popup(list, 5001, 2);
        confirm();
        assertEquals(5001, reader.chapter_index_map.size());
        assertTrue(!new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains(line));
        assertEquals("第5000章 終章", chapter(reader));

        reader.tab1.getView().findViewById(R.id.floatingActionButton).performClick();
        confirm();
        assertTrue(!file.exists());
        assertEquals(0, reader.chapter_index_map.size());
        assertEquals("", chapter(reader));
        assertEquals(View.VISIBLE, reader.tab1.getView().findViewById(R.id.no_list_widget).getVisibility());
    }

    @Test
    public void status_line_shows_the_chapter_and_its_progress_in_each_method() throws Exception {
        PlainTextViewActivity reader = open_with_chapters();
        String text = reader.book_whole_text;
        int start = text.indexOf("第5000章 終章");
        int all = text.indexOf("第5001章 尾聲") - start;
        TextView page = reader.findViewById(R.id.bookpage_textView);
        TextView prog = reader.findViewById(R.id.show_prog_textView);
        reader.onFragmentInteraction(new String[]{"jump", String.valueOf(start)});
        Books.settle(300);
        for (int method = 0; method <= 2; method++) {
            reader.txtReader.display_status_method = method;
            BookmarksTest.turn(reader, true);
            int read = reader.mBookProgress_next - start;
            String in_chapter = method == 1 ? PlainTextViewActivity.get_percent_str(String.valueOf(BaseActivity.round(read * 100.0 / all, 3))) + " %" : read + "/" + all;
            String in_book = PlainTextViewActivity.get_percent_str(String.valueOf(BaseActivity.round(reader.mBookProgress_next * 100.0 / text.length(), 3))) + " %";
            assertEquals("第5000章 終章", chapter(reader));
            // method 0 shows the chapter's read/all beside the chapter and the book's percent apart; 1 and 2 the other way
            assertEquals(in_chapter, (method == 0 ? page : prog).getText().toString());
            assertEquals(in_book, (method == 0 ? prog : page).getText().toString());
            // the status bar values the web page reads
            assertEquals("第5000章 終章", reader.display_screen_variable_value.get("screen_value_chapter_name"));
            assertEquals(in_book, reader.display_screen_variable_value.get("screen_value_book_prog_percent"));
        }
    }

    /** The text a custom render shows: its line views, one after another. */
    static String rendered(CustomRender render) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < render.textContainer.getChildCount(); i++) text.append(((TextView) render.textContainer.getChildAt(i)).getText());
        return text.toString();
    }

    @Test
    public void custom_render_shows_the_page_and_the_next_one() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("book_setting", Context.MODE_PRIVATE).edit()
                .putInt("txt_custom_render", 1).putInt("display_tofulltext", 0).commit();
        String text = book();
        PlainTextViewActivity reader = Books.openTxt("render.txt", text).get();
        assertTrue(reader.current_Render.getParent() == reader.current_WebView);
        String page1 = rendered(reader.current_Render);
        assertEquals(text.substring(0, reader.mBookProgress_next).replace("\n", ""), page1);
        assertTrue(page1, reader.mBookProgress_next > 100);
        View line = reader.current_Render.textContainer.getChildAt(0);
        int left = ((ViewGroup.MarginLayoutParams) line.getLayoutParams()).leftMargin;
        assertTrue(left + " + " + line.getMeasuredWidth(), left >= 0 && left + line.getMeasuredWidth() <= reader.screen_width);
        BookmarksTest.turn(reader, true);
        assertEquals(text.substring(reader.mBookProgress, reader.mBookProgress_next).replace("\n", ""), rendered(reader.current_Render));
        assertEquals(page1, rendered(reader.previous_Render));
    }
}
