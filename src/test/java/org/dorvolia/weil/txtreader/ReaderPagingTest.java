package org.dorvolia.weil.txtreader;

import static org.junit.Assert.*;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ReaderPagingTest {

    static String text() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 400; i++) b.append("Line").append(i).append(" alpha beta gamma delta\n");
        return b.toString();
    }

    @Test
    public void txt_opens_paged() throws Exception {
        ActivityController<PlainTextViewActivity> c = Books.openTxt("book.txt", text());
        PlainTextViewActivity a = c.get();
        System.out.println("cur=" + a.current_WebView + " pos=" + a.current_WebView_pos + " next=" + a.mBookProgress_next);
        for (WebView w : new WebView[]{a.previous_WebView, a.current_WebView, a.next_WebView}) {
            System.out.println("view " + w.getId() + " vis=" + w.getVisibility() + " page=" + Books.page(w).length() + " :" + Books.page(w).substring(0, Math.min(300, Books.page(w).length())));
        }
    }
}
