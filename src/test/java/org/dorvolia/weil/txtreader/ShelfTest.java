/*
 * Robolectric tests of the shelf: adding TXT and EPUB books through Open with, reading them in
 * PlainTextViewActivity, refusing empty files, decoding GBK text, deleting a book with its data
 * folder, and the EPUB image album that sends the reader to a chapter. A book's files live in a
 * folder named by its md5_k under get_book_data_path, and the EPUB index files carry the first 8
 * characters of md5_k as a prefix. epub_with_toc builds a small EPUB in memory so the
 * table-of-contents parsing can be checked. The last test reads and writes TxtReader settings by
 * field name.
 */
package org.dorvolia.weil.txtreader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The shelf (J1), Open with (J2), the image album (J28) and settings by name (issue 5). */
@RunWith(RobolectricTestRunner.class)
public class ShelfTest {

    final TxtReader app = (TxtReader) RuntimeEnvironment.getApplication();

    /**
     * CJK text, used for the TXT book.
     */
    static final String POEM = "第一章春眠不覺曉處處聞啼鳥\n夜來風雨聲花落知多少\n";

    /**
     * An EPUB made here with a table of contents: two spine chapters and two navPoints. (The reader cannot open
     * a book with a _chapter file: TabFragmentList splits its rows on a blanked separator. Books.epub has no toc.)
     */
    static File epub_with_toc() throws Exception {
        // Each pair is a zip entry name and its text. The mimetype entry comes first, as EPUB
        // expects. The second navPoint points into its file with "#top".
        String[][] files = {
                {"mimetype", "application/epub+zip"},
                {"META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                        + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>"},
                {"OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\"><manifest>"
                        + "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                        + "<item id=\"c1\" href=\"text/one.xhtml\" media-type=\"application/xhtml+xml\"/>"
                        + "<item id=\"c2\" href=\"text/two.xhtml\" media-type=\"application/xhtml+xml\"/>"
                        + "</manifest><spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>"},
                {"OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\"><navMap>"
                        + "<navPoint id=\"n1\"><navLabel><text>Spring</text></navLabel><content src=\"text/one.xhtml\"/></navPoint>"
                        + "<navPoint id=\"n2\"><navLabel><text>Rain</text></navLabel><content src=\"text/two.xhtml#top\"/></navPoint>"
                        + "</navMap></ncx>"},
                {"OEBPS/text/one.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>Spring sleep knows no dawn.</p></body></html>"},
                {"OEBPS/text/two.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p id=\"top\">Wind and rain.</p></body></html>"},
        };
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // try-with-resources closes the stream before toByteArray, so the zip's central directory
        // has been written when the bytes are taken.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String[] f : files) {
                zip.putNextEntry(new ZipEntry(f[0]));
                zip.write(f[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return Books.file("poem.epub", bytes.toByteArray());
    }

    static String words(PlainTextViewActivity reader) {
        // Strips tags and all whitespace, so checks on the words do not depend on where rows
        // break.
        return Books.page(reader.current_WebView).replaceAll("<[^>]*>|\\s", "");
    }

    static File folder(MainActivity main, BookItem book) {
        // Each book's data folder is named by its md5_k.
        return new File(main.get_book_data_path() + "/" + book.md5_k);
    }

    @Test
    public void txt_and_epub_join_the_shelf_and_open_in_the_reader() throws Exception {
        MainActivity main = Books.shelf();
        Books.openWith(Books.txt("poem.txt", POEM));
        PlainTextViewActivity txt_reader = Books.reader(main).get();
        assertTrue(words(txt_reader), words(txt_reader).contains("第一章春眠不覺曉處處聞啼鳥"));

        Books.openWith(epub_with_toc());
        // The EPUB is added after the TXT, so it is at index 1; type 1 marks it as an EPUB.
        assertEquals(2, main.book_list.size());
        BookItem book = main.book_list.get(1);
        assertEquals(1, book.type);
        // The spine and the table of contents: one row per navPoint, with its spine index and title.
        String prefix = folder(main, book) + "/" + book.md5_k.substring(0, 8);
        assertTrue(BaseActivity.BytetoString(BaseActivity.readFile_bg(prefix + "_info")).contains("text/two.xhtml"));
        String[] toc = BaseActivity.fast_split(BaseActivity.BytetoString(BaseActivity.readFile_bg(prefix + "_chapter")), "\n");
        assertEquals(2, toc.length);
        // The second navPoint points at two.xhtml, the spine's index 1, so its row starts with
        // "1", then FIELD_DIV, and then holds the title.
        assertTrue(toc[1], toc[1].startsWith("1" + MainActivity.FIELD_DIV) && toc[1].contains("Rain"));
        // The latest started intent is the one for the EPUB, carrying its md5 and format 1.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(book.md5_k, opened.getStringExtra("mBookMd5"));
        assertEquals(1, opened.getIntExtra("mBookFormat", -1));

        // A tap on the shelf's first book opens it again.
        RecyclerView list = main.findViewById(R.id.book_list_recyclerview);
        assertEquals(2, list.getAdapter().getItemCount());
        // Position 0 is the TXT book, so the new intent carries book_list.get(0)'s md5.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent again = shadowOf(main).getNextStartedActivity();
        assertEquals(main.book_list.get(0).md5_k, again.getStringExtra("mBookMd5"));
    }

    @Test
    public void empty_file_is_refused_gbk_text_is_decoded_and_a_removed_book_leaves_no_folder() throws Exception {
        MainActivity main = Books.shelf();
        Books.openWith(Books.file("empty.txt", new byte[0]));
        // An empty file gives this toast and leaves nothing saved: no list entry, an empty
        // list_string and no book folders.
        assertEquals("Cannot open this file as a TXT or EPUB book.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, main.book_list.size());
        assertEquals("", app.list_string);
        File[] folders = new File(main.get_book_data_path()).listFiles(File::isDirectory);
        // listFiles gives null when the data folder does not exist, which is counted as 0.
        assertEquals(0, folders == null ? 0 : folders.length);

        // Simplified Chinese in GBK: the detector finds the encoding and the reader shows the words.
        StringBuilder gbk = new StringBuilder();
        // The verse is repeated 20 times so the file has enough text for the encoding detector.
        for (int i = 0; i < 20; i++) gbk.append("春眠不觉晓，处处闻啼鸟。夜来风雨声，花落知多少。\n");
        Books.openWith(Books.file("gbk.txt", gbk.toString().getBytes(Charset.forName("GBK"))));
        String shown = words(Books.reader(main).get());
        assertTrue(shown, shown.contains("春眠不觉晓，处处闻啼鸟。"));

        // Long press, confirm: the book and its Book_Data folder are gone.
        BookItem book = main.book_list.get(0);
        assertTrue(folder(main, book).isDirectory());
        RecyclerView list = main.findViewById(R.id.book_list_recyclerview);
        // A long press opens a confirmation dialog; its positive button removes the book, its
        // folder and its entry in data_list.dat.
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Books.settle(100);
        assertFalse(folder(main, book).exists());
        assertEquals(0, main.book_list.size());
        assertEquals("", BaseActivity.BytetoString(BaseActivity.readFile_bg(main.get_book_data_path() + "/data_list.dat")));
    }

    /** Issue 21, find 13: a file gone before it is read fails every route, and the read gives null. */
    @Test
    public void a_file_gone_before_it_is_read_reads_as_null() {
        MainActivity main = Books.shelf();
        // The URI points to a cache file that was never created, and readFile_bg returns null.
        assertNull(main.readFile_bg(Uri.fromFile(new File(main.getCacheDir(), "gone.txt"))));
    }

    /** J28: the reader's Images button lists the EPUB's pictures; a tap goes back to the chapter holding it. */
    @Test
    public void album_lists_the_epub_image_and_jumps_to_its_chapter() throws Exception {
        MainActivity main = Books.shelf();
        Books.openWith(Books.epub("album.epub", "<p>Spring sleep knows no dawn.</p>", "<p>Wind and rain.</p><img src=\"pic.png\"/>"));
        PlainTextViewActivity reader = Books.reader(main).get();
        String book_dir = main.get_book_data_path() + "/" + reader.mBookMd5 + "/";
        // The reader loads the first chapter file from the book's unpacked folder.
        assertEquals("file://" + book_dir + "OEBPS/ch1.xhtml", shadowOf(reader.current_WebView).getLastLoadedUrl());

        TableRow buttons = (TableRow) ((TableLayout) reader.findViewById(R.id.tableLayout)).getChildAt(0);
        // The second button in the table's first row opens the album, using request code 10003.
        buttons.getChildAt(1).performClick();
        ShadowActivity.IntentForResult album = shadowOf(reader).getNextStartedActivityForResult();
        assertEquals(10003, album.requestCode);
        assertEquals(ImageGridViewerActivity.class.getName(), album.intent.getComponent().getClassName());

        ImageGridViewerActivity grid = Robolectric.buildActivity(ImageGridViewerActivity.class, album.intent).setup().get();
        // Images are collected after setup, so the test polls for them; the book has exactly one.
        assertTrue(Books.until(() -> grid.imageList.size() > 0));
        assertEquals(1, grid.imageList.size());
        GridView view = grid.findViewById(R.id.gridView);
        // The image comes from the second chapter, and the grid returns chapter 1, a zero-based
        // index.
        view.performItemClick(view.getAdapter().getView(0, null, view), 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(grid).getResultCode());
        assertEquals(1, shadowOf(grid).getResultIntent().getIntExtra("chapter", -1));

        // The album's result is passed back to the reader, which sets mBookProgress to 1 and loads
        // ch2.xhtml.
        shadowOf(reader).receiveResult(album.intent, Activity.RESULT_OK, shadowOf(grid).getResultIntent());
        Books.settle(300);
        assertEquals(1, reader.mBookProgress);
        assertEquals("file://" + book_dir + "OEBPS/ch2.xhtml", shadowOf(reader.current_WebView).getLastLoadedUrl());
    }

    /** Issue 5: a setting is reached by the name of its TxtReader field. */
    @Test
    public void settings_are_reached_by_field_name() {
        // The setter writes the field that has this name, and the getter reads it back.
        app.setGlobalVarByKey("tts_sleep_timer_minutes", 25);
        assertEquals(25, app.tts_sleep_timer_minutes);
        assertEquals(25, app.getGlobalVarByKey("tts_sleep_timer_minutes"));
        app.web_server_port = 8090;
        // A value set directly on the field is read by the getter too.
        assertEquals(8090, app.getGlobalVarByKey("web_server_port"));
        // No such int field: -1, and setting it changes nothing.
        assertEquals(-1, app.getGlobalVarByKey("no_such_setting"));
        assertEquals(-1, app.getGlobalVarByKey("font_face"));
        // An unknown name is ignored by the setter, so the getter still gives -1.
        app.setGlobalVarByKey("no_such_setting", 3);
        assertEquals(-1, app.getGlobalVarByKey("no_such_setting"));
    }
}
