package org.dorvolia.weil.txtreader;

import static org.robolectric.Shadows.shadowOf;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ZzExploreTest {
    static byte[] epub(String[][] files) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String[] f : files) { zip.putNextEntry(new ZipEntry(f[0])); zip.write(f[1].getBytes(StandardCharsets.UTF_8)); zip.closeEntry(); }
        }
        return bytes.toByteArray();
    }
    @Test
    public void explore() throws Exception {
        String ch = "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>t</title></head><body><p>%s</p></body></html>";
        byte[] data = epub(new String[][]{
            {"mimetype", "application/epub+zip"},
            {"META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>"},
            {"OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\"><manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/><item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/><item id=\"c2\" href=\"c2.xhtml\" media-type=\"application/xhtml+xml\"/></manifest><spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>"},
            {"OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\"><navMap><navPoint id=\"n1\"><navLabel><text>Opening</text></navLabel><content src=\"c1.xhtml\"/></navPoint><navPoint id=\"n2\"><navLabel><text>Treasure</text></navLabel><content src=\"c2.xhtml\"/></navPoint></navMap></ncx>"},
            {"OEBPS/c1.xhtml", String.format(ch, "A quiet morning.")},
            {"OEBPS/c2.xhtml", String.format(ch, "They found the golden lantern at dusk.")},
        });
        MainActivity main = Books.shelf();
        Books.openWith(Books.file("book.epub", data));
        ActivityController<PlainTextViewActivity> c = Books.reader(main);
        PlainTextViewActivity a = c.get();
        System.out.println("fmt=" + a.mBookFormat + " prog=" + a.mBookProgress + " titles=" + a.epub_chapter_title);
        System.out.println("url=" + shadowOf(a.current_WebView).getLastLoadedUrl());
        androidx.appcompat.widget.SearchView sv = (androidx.appcompat.widget.SearchView) a.mMenuItem.getActionView();
        a.mMenuItem.expandActionView();
        sv.setQuery("lantern", true);
        Books.until(() -> a.search_adapter != null);
        Books.settle(300);
        System.out.println("found=" + a.search_index_map);
    }
}
