package org.dorvolia.weil.txtreader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import androidx.appcompat.widget.SearchView;

@RunWith(RobolectricTestRunner.class)
public class ZzExploreTest {
    @Test
    public void explore() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 300; i++) sb.append("Line ").append(i).append(" of the book").append(i % 97 == 5 ? " needle here" : "").append(".\n");
        ActivityController<PlainTextViewActivity> c = Books.openTxt("explore.txt", sb.toString());
        PlainTextViewActivity a = c.get();
        System.out.println("prog=" + a.mBookProgress + " next=" + a.mBookProgress_next + " len=" + a.mBookTextLength + " menu=" + a.mMenuItem);
        System.out.println("page=" + Books.page(a.current_WebView));
        System.out.println("md5=" + a.mBookMd5 + " w=" + a.txtReader.width_text_length + " lines=" + a.txtReader.line_count);
    }
}
