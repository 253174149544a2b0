/*
 * Drives the app's web server service end to end. A helper switches the server setting on with a
 * free port, opening the shelf or reader then asks for the service, and run_started_service builds
 * it from that recorded intent. Each request goes out from its own thread through
 * HttpURLConnection while the test thread pumps the main looper, where the server does its work.
 * The static controller is shared with WebPagesTest and is destroyed after every test. The last
 * test calls the IP rule parser and checker directly, with no server running.
 */
package org.dorvolia.weil.txtreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

/** The web server as the shelf starts it, asked by an HTTP client on this machine (127.0.0.1). */
@RunWith(RobolectricTestRunner.class)
public class WebServerTest {

    /**
     * Static so that WebPagesTest can reach a running server through these helpers; null while
     * none is running.
     */
    static ServiceController<WebServerService> service;

    /** Turns the web server setting on with a free port; the next shelf started starts the service. */
    static int enable_server() throws Exception {
        int port;
        // Port 0 makes the system choose a free port; the socket closes at once so that the server
        // can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
        // commit() writes synchronously, so the settings are stored before the shelf reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("book_setting", 0).edit()
                .putInt("web_server_enabled", 1).putInt("web_server_port", port).commit();
        return port;
    }

    /** Runs the service the shelf asked for (Robolectric only records startService). */
    static void run_started_service() {
        // Robolectric only records the start; this takes the next recorded one and checks that it
        // is the web server.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(WebServerService.class.getName(), intent.getComponent().getClassName());
        // Delivers the recorded intent as start id 1 with no flags, so the service starts as the
        // shelf asked.
        service = Robolectric.buildService(WebServerService.class, intent).create().startCommand(0, 1);
    }

    @After
    public void stop() {
        stop_service();
    }

    static void stop_service() {
        // Resetting to null lets teardown run safely after tests that never started a server, and
        // keeps a destroyed controller from being destroyed again.
        if (service != null) service.destroy();
        service = null;
    }

    /** {status, x-start-point, body}; the main looper runs while the client waits. */
    static String[] http(int port, String path, String auth, String type, byte[] body) throws Exception {
        // The request runs on its own thread because the answer comes from the main looper;
        // blocking the test thread would leave that looper unpumped and the request unanswered.
        FutureTask<String[]> call = new FutureTask<>(() -> {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
            // Each call opens a fresh connection rather than reusing a kept-alive one.
            c.setRequestProperty("Connection", "close");
            // Basic auth sends "user:password" in Base64; NO_WRAP keeps the header value on one
            // line.
            if (auth != null) c.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(auth.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", type);
                try (OutputStream out = c.getOutputStream()) { out.write(body); }
            }
            int code = c.getResponseCode();
            // For 4xx and 5xx the body must come from getErrorStream, which can be null, hence the
            // check below.
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            if (in != null) in.transferTo(data);
            // [0] is the status as text, [1] the x-start-point header (null when absent), [2] the
            // body decoded as UTF-8.
            return new String[]{String.valueOf(code), c.getHeaderField("x-start-point"), data.toString("UTF-8")};
        });
        new Thread(call).start();
        // Fails with the path named if no answer arrives while the looper is pumped.
        assertTrue("no answer for " + path, Books.until(call::isDone));
        return call.get();
    }

    static String get(int port, String path) throws Exception {
        return http(port, path, null, null, null)[2];
    }

    @Test
    public void an_upload_from_a_browser_lands_on_the_shelf() throws Exception {
        int port = enable_server();
        MainActivity main = Books.shelf();
        run_started_service();
        assertEquals("OK", get(port, "/upload.php?method=ready"));
        // One multipart part named "file"; the closing boundary carries the extra "--".
        String boundary = "----web" + port;
        String form = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"sent.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\nA book sent from a browser.\nSecond line.\r\n--" + boundary + "--\r\n";
        String[] answer = http(port, "/upload.php", null, "multipart/form-data; boundary=" + boundary, form.getBytes(StandardCharsets.UTF_8));
        assertEquals(answer[2], "200", answer[0]);
        assertTrue(answer[2], answer[2].contains("sent.txt"));
        // The upload is added in the background, so wait until the shelf holds exactly one book
        // and its processing lock is released.
        assertTrue(Books.until(() -> main.book_list.size() == 1 && !main.getProcessingIsLock()));
        assertTrue(main.book_list.get(0).file_name.contains("sent"));
        assertTrue(((TxtReader) RuntimeEnvironment.getApplication()).list_string.contains("sent"));
    }

    @Test
    public void blocked_addresses_get_403_and_login_asks_for_credentials() throws Exception {
        int port = enable_server();
        Books.shelf();
        run_started_service();
        TxtReader app = (TxtReader) RuntimeEnvironment.getApplication();
        // the settings screen's list listener: store the list, rebuild the rules
        app.web_ip_filter = 1;
        app.web_black_list = "10.0.0.0/8\n127.0.0.1";
        WebServerService.create_ip_rule(app);
        assertEquals("403", http(port, "/upload.php?method=ready", "u:p", null, null)[0]);
        // An empty deny list lets every address in, as the last test also checks.
        app.web_black_list = "";
        WebServerService.create_ip_rule(app);
        app.web_need_login = 1;
        app.web_auth_username = "reader";
        // The password holds a colon; the test expects "reader:se:cret" to be accepted, so only
        // the first colon separates name from password.
        app.web_auth_password = "se:cret";
        assertEquals("401", http(port, "/upload.php?method=ready", null, null, null)[0]);
        assertEquals("401", http(port, "/upload.php?method=ready", "reader:wrong", null, null)[0]);
        assertEquals("200", http(port, "/upload.php?method=ready", "reader:se:cret", null, null)[0]);
    }

    @Test
    public void the_open_book_is_read_and_turned_from_a_browser() throws Exception {
        int port = enable_server();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 300; i++) text.append("Line ").append(i).append(" of the book read through the web.\n");
        ActivityController<PlainTextViewActivity> controller = Books.openTxt("web.txt", text.toString());
        run_started_service();
        PlainTextViewActivity reader = controller.get();
        // "1" here means the server sees an open reader.
        assertEquals("1", get(port, "/command.php?method=ready"));

        // Method 1 turns a page forward; the body, the header and the reader's progress must all
        // show the same new start offset.
        String[] next = http(port, "/command.php?method=1", null, null, null);
        assertTrue(next[2], Integer.parseInt(next[2]) > 0);
        assertEquals(next[2], next[1]);
        assertEquals(next[2], String.valueOf(reader.mBookProgress));
        // Lets the reader finish its UI work before the next turn.
        Books.settle(300);
        http(port, "/command.php?method=1", null, null, null);
        Books.settle(300);
        // back one page: the TXT backward turn sets the start later, on the UI thread
        String[] back = http(port, "/command.php?method=2", null, null, null);
        // After two forward turns, one backward turn must land on the first turn's offset.
        assertEquals(next[2], back[2]);
        assertEquals(next[2], String.valueOf(reader.mBookProgress));

        String[] shot = http(port, "/getScreenShot.php?page=current", null, null, null);
        assertTrue(shot[2].startsWith("data:image/png;base64,"));
        assertEquals(String.valueOf(reader.mBookProgress), shot[1]);
        // The chapter index is given as [title, offset] pairs; method 5 returns it as JSON keyed
        // by entry, with the title under "0".
        reader.onFragmentInteraction_sendIndexMap(Arrays.asList(Arrays.asList("Opening", "0"), Arrays.asList("Middle", next[2])));
        JSONObject chapters = new JSONObject(get(port, "/command.php?method=5&value=0"));
        assertEquals("ok", chapters.getString("result"));
        assertEquals("Middle", chapters.getJSONObject("chapter").getJSONObject("1").getString("0"));
        // A known texture is served; an unknown number gets 404.
        assertEquals("200", http(port, "/texture13.png", null, null, null)[0]);
        assertEquals("404", http(port, "/texture99.png", null, null, null)[0]);
    }

    @Test
    public void ip_rules_allow_and_deny_as_listed() {
        // Rejected: an octet above 255, a leading zero, a non-hex IPv6 group and a group longer
        // than four digits.
        assertTrue(WebServerService.isValidIP("192.168.1.1"));
        assertFalse(WebServerService.isValidIP("256.1.1.1"));
        assertFalse(WebServerService.isValidIP("01.2.3.4"));
        assertTrue(WebServerService.isValidIP("::1"));
        assertTrue(WebServerService.isValidIP("fe80::1:2"));
        assertFalse(WebServerService.isValidIP("fe80::g"));
        assertFalse(WebServerService.isValidIP("2001:0db8:0000:0000:0000:0000:0000:00001"));

        // deny list: CIDR, a range given high-low, a single IPv4 and IPv6 address, an IPv6 prefix; "*" adds nothing
        List deny = WebServerService.create_ip_rule(1, "10.0.0.0/8\n192.168.1.20-192.168.1.10\n172.16.0.5\n*\nfe80::1\n2001:db8::/32");
        // The range written high-low still covers both ends, and an IPv6 zone suffix such as
        // %wlan0 does not stop a match.
        String[] denied = {"10.0.0.0", "10.255.255.255", "10.1.2.3", "192.168.1.10", "192.168.1.15", "192.168.1.20",
                "172.16.0.5", "fe80::1", "fe80::1%wlan0", "2001:db8::5", "2001:db8:ffff::1"};
        String[] allowed = {"9.255.255.255", "11.0.0.0", "192.168.1.9", "192.168.1.21", "172.16.0.4", "172.16.0.6",
                "fe80::2", "2001:db9::1", "::1"};
        for (String ip : denied) assertFalse(ip, WebServerService.isIPAllowed(1, deny, ip));
        for (String ip : allowed) assertTrue(ip, WebServerService.isIPAllowed(1, deny, ip));

        // allow list: only what is listed gets in
        List allow = WebServerService.create_ip_rule(0, "192.168.0.0/16\n::1\n10.0.0.1-10.0.0.3");
        for (String ip : new String[]{"192.168.0.0", "192.168.200.7", "::1", "10.0.0.2", "10.0.0.3"}) {
            assertTrue(ip, WebServerService.isIPAllowed(0, allow, ip));
        }
        for (String ip : new String[]{"192.169.0.0", "192.167.255.255", "::2", "10.0.0.4", "fe80::1"}) {
            assertFalse(ip, WebServerService.isIPAllowed(0, allow, ip));
        }
        // a line with a mistyped address (an octet above 255) adds no rule, none from the zero address up
        for (String typo : new String[]{"10.0.0.1-10.0.0.300", "10.0.0.300/8\n20.0.0.0/8", "10.0.0.300"}) {
            List rule = WebServerService.create_ip_rule(0, typo);
            assertFalse(typo, WebServerService.isIPAllowed(0, rule, "::"));
            assertFalse(typo, WebServerService.isIPAllowed(0, rule, "9.0.0.1"));
        }
        // With an empty list, allow mode lets nothing in while deny mode blocks nothing.
        assertFalse(WebServerService.isIPAllowed(0, WebServerService.create_ip_rule(0, ""), "192.168.1.1"));
        assertTrue(WebServerService.isIPAllowed(1, WebServerService.create_ip_rule(1, ""), "192.168.1.1"));
    }
}
