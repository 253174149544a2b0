/*
 * Runs the reader's page script in headless Chromium on a generated long chapter and checks what
 * it reports. The page defines a JSInterface object whose methods, like the test's own probes,
 * append "key=value;" to a data-calls attribute on the html element. Chromium's --dump-dom prints
 * the DOM after the load handler has run, so the test recovers that attribute from stdout and
 * parses it into a map. The map's values then prove the page count, the scroll offset of page 3
 * and the page that holds the search marker.
 */
package org.dorvolia.weil.txtreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Runs the asset weil-epub-page.js in Debian's headless Chromium on a long chapter page, calls it
 * as PlainTextViewActivity does, and reads the JSInterface calls and results back from the dumped DOM.
 */
public class EpubPageScriptTest {

    @Test
    public void paginates_scrolls_and_finds_the_search_marker() throws Exception {
        // Sixty paragraphs of six sentences each overflow a 400x600 window many times over. Only
        // paragraph 40 carries the empty hereiskeyword span, about two thirds of the way in, so
        // its page must come after page 1.
        StringBuilder chapter = new StringBuilder();
        for (int i = 0; i < 60; i++) {
            chapter.append("<p>Paragraph ").append(i).append(". ");
            if (i == 40) chapter.append("<span id=\"hereiskeyword\"></span>");
            for (int j = 0; j < 6; j++) chapter.append("The quick brown fox jumps over the lazy dog. ");
            chapter.append("</p>\n");
        }
        // The path is relative, so the test only finds the asset when it runs with the module
        // directory as its working directory.
        String script = new String(Files.readAllBytes(Paths.get("src/main/assets/weil-epub-page.js")), StandardCharsets.UTF_8);
        // The stand-in JSInterface and the results are written into an attribute of <html>.
        String page = "<html><head><title>chapter</title></head><body>" + chapter
                + "<script>function rec(k,v){var h=document.documentElement;h.setAttribute('data-calls',(h.getAttribute('data-calls')||'')+k+'='+v+';');}"
                + "var JSInterface={set_MaxPage:function(m,i){rec('set_MaxPage',m+','+i);},"
                + "scroll_via_java:function(p,i){rec('scroll_via_java',p+','+i);}};</script>"
                + "<script>" + script + "</script>"
                + "<script>window.addEventListener('load',function(){"
                + "init('Loading',window.innerWidth,window.innerHeight,1,false,0,'rgba(128, 128, 128, 1.0)',true,20,20,20,20);"
                + "rec('width',window.innerWidth);"
                + "scroll_to_page(3);rec('scrollX3',window.scrollX);"
                + "var p=getSearchPage();rec('search',p);scroll_to_page(p);"
                + "rec('markerLeft',Math.floor(document.getElementById('hereiskeyword').getBoundingClientRect().left));"
                + "});</script></body></html>";
        // The temporary directory holds both the page and Chromium's profile, so each run starts
        // from an empty profile.
        Path dir = Files.createTempDirectory("epub-page");
        Path html = dir.resolve("chapter.html");
        Files.write(html, page.getBytes(StandardCharsets.UTF_8));

        // The window size fixes window.innerWidth, which is the page width the script paginates
        // by. Stderr is discarded so that Chromium's log output cannot fill a pipe that nobody
        // reads.
        Process chromium = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu",
                "--disable-background-networking", "--disable-component-update", "--disable-sync", "--no-first-run",
                "--user-data-dir=" + dir.resolve("profile"), "--window-size=400,600", "--dump-dom", html.toUri().toString())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Stdout is read to its end before waitFor. That read returns only when Chromium closes
        // the stream, so the timeout that follows guards the exit alone.
        String dom = new String(chromium.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue("chromium did not finish", chromium.waitFor(60, TimeUnit.SECONDS));

        // The recorded text has no double quotes, so the attribute value ends at the first quote.
        Matcher attribute = Pattern.compile("data-calls=\"([^\"]*)\"").matcher(dom);
        assertTrue("no calls recorded: " + dom.length() + " chars of DOM", attribute.find());
        Map<String, String> calls = new HashMap<>();
        // Splitting on ';' drops the trailing empty piece. Each record splits at its first '=', so
        // "set_MaxPage=7,1" gives the key set_MaxPage and the value "7,1". A key that was recorded
        // twice keeps its last value.
        for (String call : attribute.group(1).split(";")) {
            calls.put(call.substring(0, call.indexOf('=')), call.substring(call.indexOf('=') + 1));
        }
        // A key that was never recorded gives null here, and the test then fails with an exception
        // rather than an assertion message.
        String[] max_page = calls.get("set_MaxPage").split(",");
        int width = Integer.parseInt(calls.get("width"));
        int search_page = Integer.parseInt(calls.get("search"));
        int marker_left = Integer.parseInt(calls.get("markerLeft"));

        // a long chapter is more than one page, reported for web view 1
        assertTrue("pages " + max_page[0], Integer.parseInt(max_page[0]) > 1);
        // The second field is compared as text, exactly as the page recorded it.
        assertEquals("1", max_page[1]);
        // scroll_to_page(3) shows the third page: two page widths to the left
        assertEquals(2 * width, Integer.parseInt(calls.get("scrollX3")));
        // scroll_to_page moves the window itself in this run, so no call back through
        // scroll_via_java is expected.
        assertTrue(!calls.containsKey("scroll_via_java"));
        // the marker in paragraph 40 lies past page 1, and its page brings it into view
        assertTrue("search page " + search_page, search_page > 1 && search_page <= Integer.parseInt(max_page[0]));
        // The page rounds the marker's left edge down. A value in [0, width) means the marker lies
        // on the page that is shown after scroll_to_page(search).
        assertTrue("marker at x=" + marker_left, marker_left >= 0 && marker_left < width);
    }
}
