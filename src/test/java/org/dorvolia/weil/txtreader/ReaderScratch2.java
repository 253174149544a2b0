package org.dorvolia.weil.txtreader;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
@RunWith(RobolectricTestRunner.class)
public class ReaderScratch2 {
    @Test public void t() {
        WebView w = new WebView(RuntimeEnvironment.getApplication());
        w.layout(0, 0, 100, 100);
        System.out.println("PLAIN WEBVIEW " + w.getWidth() + " " + w.getRight());
        android.widget.FrameLayout f = new android.widget.FrameLayout(RuntimeEnvironment.getApplication());
        f.layout(0, 0, 100, 100);
        System.out.println("PLAIN FRAME " + f.getWidth());
        android.widget.AbsoluteLayout al = new android.widget.AbsoluteLayout(RuntimeEnvironment.getApplication());
        al.layout(0, 0, 100, 100);
        System.out.println("PLAIN ABS " + al.getWidth());
    }
}
