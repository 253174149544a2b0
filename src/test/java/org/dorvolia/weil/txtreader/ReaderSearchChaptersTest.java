package org.dorvolia.weil.txtreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Search (J11), chapter list (J12, J13) and status line (J29) of the reader, from their controls. */
@RunWith(RobolectricTestRunner.class)
public class ReaderSearchChaptersTest {

    /** 150 short lines; the word 寶藏 stands in lines 5, 60 and 120. */
    static String book() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 150; i++) {
            text.append("第").append(i).append("行，").append(i == 5 || i == 60 || i == 120 ? "找到寶藏了。" : "山高水長。").append("\n");
        }
        return text.toString();
    }

    /** The text a web view page shows: its body without tags and line breaks. */
    static String shown(android.webkit.WebView view) {
        return Books.page(view).replaceAll("(?s).*<body[^>]*>", "").replaceAll("<[^>]*>", "").replace("\n", "");
    }

    /** Brings row i of a list on screen and lays the list out, as the next frame would. */
    static void lay_out(RecyclerView list, int i) {
        list.scrollToPosition(i);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
    }

    /** Clicks row i of a list, as a finger does, and confirms the dialog it asks. */
    static void click_row(RecyclerView list, int i) {
        lay_out(list, i);
        list.findViewHolderForAdapterPosition(i).itemView.performClick();
        Books.settle(100);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Books.settle(500);
    }

    /**
     * Opens a book of 5001 chapters and its chapter list file (the lines write_indexmap writes:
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
        File book_dir = new File(main.getExternalFilesDir(null), "Book_Data").listFiles(File::isDirectory)[0];
        Files.write(list_file(book_dir.getName()).toPath(), list.toString().getBytes(StandardCharsets.UTF_8));
        PlainTextViewActivity reader = Books.reader(main).get();
        assertEquals(text.toString(), reader.book_whole_text);
        return reader;
    }

    static File list_file(String md5) {
        return new File(org.robolectric.RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Book_Data/" + md5 + "/" + md5.substring(0, 8) + "_list");
    }

    /** Long-presses row i of the chapter list and picks the popup entry with the request code. */
    static void popup(RecyclerView list, int i, int request_code) {
        lay_out(list, i);
        list.findViewHolderForAdapterPosition(i).itemView.performLongClick();
        Books.settle(100);
        ViewGroup items = (ViewGroup) ((ViewGroup) ((ViewGroup) ShadowAlertDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0);
        for (int k = 0; k < items.getChildCount(); k++) {
            if (((CustomPopupWindow.ItemValues) items.getChildAt(k).getTag()).request_code == request_code) items.getChildAt(k).performClick();
        }
        Books.settle(100);
    }

    /** Presses the positive button of the dialog shown last (its label is blanked, so AlertDialog hides it). */
    static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Books.settle(300);
    }

    @Test
    public void chapter_list_jumps_to_the_chapter_clicked() throws Exception {
        PlainTextViewActivity reader = open_with_chapters();
        // the jump's confirm dialog has blanked button labels; the user turns it off with its check box
        ((TxtReader) reader.getApplicationContext()).confirm_jump = 0;
        reader.button4_onclick_list(null);
        Books.settle(200);
        assertEquals(0, ((com.google.android.material.tabs.TabLayout) reader.findViewById(R.id.tabLayout)).getSelectedTabPosition());
        RecyclerView list = reader.tab1.getView().findViewById(R.id.listview_list);
        // row 0 is the book's group; chapter k is row k
        lay_out(list, 5000);
        list.findViewHolderForAdapterPosition(5000).itemView.performClick();
        Books.settle(500);
        assertEquals(reader.book_whole_text.indexOf("第5000章 終章"), reader.mBookProgress);
        assertTrue(shown(reader.current_WebView), shown(reader.current_WebView).startsWith("第５０００章　終章"));
        assertEquals("第5000章 終章", ((TextView) reader.findViewById(R.id.bookchapter_textView)).getText().toString());
        assertEquals(View.GONE, reader.findViewById(R.id.floatWindow).getVisibility());
    }

    @Test
    public void chapter_is_added_at_the_page_deleted_and_the_list_cleared() throws Exception {
        PlainTextViewActivity reader = open_with_chapters();
        File file = list_file(reader.mBookMd5);
        TextView chapter = reader.findViewById(R.id.bookchapter_textView);
        reader.onFragmentInteraction(new String[]{"jump", String.valueOf(reader.book_whole_text.indexOf("第5000章 終章"))});
        Books.settle(300);
        reader.txtReader.anim_type = 0;
        reader.play_next();
        Books.settle(300);
        int page = reader.mBookProgress;
        String line = reader.book_whole_text.substring(page, reader.book_whole_text.indexOf("\n", page)).trim();

        reader.button4_onclick_list(null);
        Books.settle(200);
        RecyclerView list = reader.tab1.getView().findViewById(R.id.listview_list);
        popup(list, 5000, 1);
        // the add dialog offers the line at the page's start and the page's offset
        confirm();
        assertEquals(5002, reader.chapter_index_map.size());
        assertEquals(java.util.Arrays.asList(line, String.valueOf(page)), reader.chapter_index_map.get(5000));
        String written = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(written.contains("第5000章 終章\n" + reader.chapter_index_map.get(4999).get(1) + "\n" + line + "\n" + page + "\n第5001章 尾聲\n"));
        assertEquals(line, chapter.getText().toString());

        popup(list, 5001, 2);
        confirm();
        assertEquals(5001, reader.chapter_index_map.size());
        assertTrue(!new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains(line));
        assertEquals("第5000章 終章", chapter.getText().toString());

        reader.tab1.getView().findViewById(R.id.floatingActionButton).performClick();
        Books.settle(100);
        confirm();
        assertTrue(!file.exists());
        assertEquals(0, reader.chapter_index_map.size());
        assertEquals("", chapter.getText().toString());
        assertEquals(View.VISIBLE, reader.tab1.getView().findViewById(R.id.no_list_widget).getVisibility());
    }

    @Test
    public void epub_search_marks_the_place_it_jumps_to() throws Exception {
        MainActivity main = Books.shelf();
        Books.openWith(Books.epub("search.epub", "<p>A quiet morning.</p>", "<p>They found the golden lantern at dusk.</p><p>The lantern glowed.</p>"));
        PlainTextViewActivity reader = Books.reader(main).get();
        reader.mMenuItem.expandActionView();
        ((SearchView) reader.mMenuItem.getActionView()).setQuery("LANTERN", true);
        assertTrue(Books.until(() -> reader.search_adapter != null));
        Books.settle(200);
        assertEquals(2, reader.recyclerview_search.getAdapter().getItemCount());
        click_row(reader.recyclerview_search, 1);
        assertEquals(1, reader.mBookProgress);
        assertTrue(Books.page(reader.current_WebView), Books.page(reader.current_WebView).contains("<span id=\"hereiskeyword\"></span>lantern glowed"));
    }

    @Test
    public void search_lists_every_place_of_the_word_and_jumps_to_one() throws Exception {
        String text = book();
        PlainTextViewActivity reader = Books.openTxt("search.txt", text).get();

        reader.mMenuItem.expandActionView();
        ((SearchView) reader.mMenuItem.getActionView()).setQuery("寶藏", true);
        assertTrue(Books.until(() -> reader.search_adapter != null));
        Books.settle(200);

        RecyclerView results = reader.recyclerview_search;
        assertEquals(View.VISIBLE, reader.findViewById(R.id.floatWindow_search).getVisibility());
        assertEquals(3, results.getAdapter().getItemCount());
        assertEquals("找到【3】個結果", ((TextView) reader.findViewById(R.id.searchTextView)).getText().toString());
        click_row(results, 2);
        TextView row = results.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.search_txt_textview);
        assertTrue(row.getText().toString(), row.getText().toString().contains("第120行，找到寶藏了。"));

        // the reader now shows the page that holds the third place of the word
        int third = text.indexOf("第120行");
        assertTrue(reader.mBookProgress + " " + third, reader.mBookProgress <= third && third < reader.mBookProgress_next);
        assertTrue(shown(reader.current_WebView), shown(reader.current_WebView).contains("找到寶藏了。"));
    }
}
