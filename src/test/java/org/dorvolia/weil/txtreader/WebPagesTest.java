package org.dorvolia.weil.txtreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The pages web/read.html and web/upload.html, as the app's server sends them, run in Debian's headless
 * Chromium against that server. Chromium opens each page from a file with a base pointing at the server
 * (so a few lines of script can click for it) and is told to allow that file to call the server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebPagesTest {

    @After
    public void stop() {
        WebServerTest.stop_service();
    }

    /** The served page, based at the server, with a driver script at its end; returns the DOM Chromium dumps. */
    static String browse(int port, String path, String driver) throws Exception {
        String html = WebServerTest.get(port, path).replace("<head>", "<head><base href=\"http://127.0.0.1:" + port + "/\">")
                .replace("</body>", "<script>" + driver + "</script></body>");
        Path dir = Files.createTempDirectory("web-page");
        Path file = dir.resolve("page.html");
        Files.write(file, html.getBytes(StandardCharsets.UTF_8));
        Process chromium = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu",
                "--disable-background-networking", "--disable-component-update", "--disable-sync", "--no-first-run",
                "--user-data-dir=" + dir.resolve("profile"), "--disable-web-security", "--virtual-time-budget=5000",
                "--dump-dom", file.toUri().toString()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        FutureTask<String> dom = new FutureTask<>(() -> new String(chromium.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        new Thread(dom).start();
        // the server's work on the main looper runs while Chromium waits for it
        long end = System.currentTimeMillis() + 60000;
        while (!dom.isDone() && System.currentTimeMillis() < end) Books.settle(20);
        chromium.destroy();
        assertTrue("chromium did not finish", dom.isDone());
        return dom.get();
    }

    static String attribute(String dom, String name) {
        Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(dom);
        return m.find() ? m.group(1) : "";
    }

    @Test
    public void read_page_shows_the_book_and_turns_it_and_upload_page_adds_a_book() throws Exception {
        int port = WebServerTest.enable_server();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 300; i++) text.append("Line ").append(i).append(" of the book read in a browser.\n");
        PlainTextViewActivity reader = Books.openTxt("browser.txt", text.toString()).get();
        WebServerTest.run_started_service();

        // read.html: its first image is the reader's page; then its own "Next" (move(1)) shows the next one
        String dom = browse(port, "/read.html", "var page=document.getElementById('page'),h=document.documentElement;"
                + "page.addEventListener('load',function(){var n=h.getAttribute('data-shown')||'';"
                + "h.setAttribute('data-shown',n+page.naturalWidth+' '+page.src.substring(0,60)+'|');if(!n)move(1);});");
        String[] shown = attribute(dom, "data-shown").split("\\|");
        assertEquals(dom, 2, shown.length);
        assertTrue(shown[0], shown[0].matches("[1-9]\\d* http://127.0.0.1:\\d+/getScreenShot.php\\?page=init.*"));
        assertTrue(shown[1], shown[1].matches("[1-9]\\d* data:image/png;base64,.*"));
        assertTrue(reader.mBookProgress > 0);

        // upload.html: a file given to its chooser and its "Upload" button is sent and lands on the shelf
        MainActivity main = ((TxtReader) RuntimeEnvironment.getApplication()).mainActivity;
        dom = browse(port, "/upload.html", "window.addEventListener('load',function(){var files=new DataTransfer();"
                + "files.items.add(new File(['Sent by the upload page.\\nSecond line.\\n'],'from-page.txt',{type:'text/plain'}));"
                + "document.getElementById('files').files=files.files;document.getElementById('send').click();});");
        assertTrue(dom, Pattern.compile("<div class=\"answer\">[^<]*from-page.txt[^<]*</div>").matcher(dom).find());
        assertTrue(Books.until(() -> main.book_list.size() == 2 && !main.getProcessingIsLock()));
    }
}
