/*
 * Serves the reader's local-network web interface on NanoHTTPD. serve() checks every request
 * against the app's IP filter and, when login is on, against HTTP Basic credentials, then hands it
 * to getResponse(), which routes by method and path. GET paths return cached HTML assets, drawable
 * images, reading-state text or JSON, and snapshots of the reading screen drawn on the main
 * thread; a POST to /upload.php stores the uploaded files in the external cache folder and passes
 * them to the main activity. Shared state lives in the TxtReader application object (settings
 * flags, current activities) plus this server's busy flag and last upload time. startServer() must
 * succeed before any request is answered, and stopServer() ends serving.
 */
package org.dorvolia.weil.txtreader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import fi.iki.elonen.NanoFileUpload;
import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.json.JSONObject;

/**
 * Requests are handled off the main thread by the library's async runner, so any view drawing or
 * page jump is posted to the main looper and then awaited with a time limit.
 */
public class HTTPServer extends NanoHTTPD {
    Context context;
    /**
     * Maps an asset path to its decoded text. getAsset fills it lazily and nothing removes
     * entries, so each asset is read from the APK at most once per server instance once a read
     * succeeds.
     */
    HashMap html_cache = new HashMap();
    public HTTPServer(Context context, int port) {
        super(port);
        this.context = context;
        System.out.println("===WBReader HTTP Server Created===");
    }
    /**
     * Refreshed by every GET /upload.php?method=ready from the main activity's processing lock; it
     * is set to false whenever no main activity exists.
     */
    public boolean isBusy = false;
    /**
     * Time in milliseconds of the last successful upload. At -1 the ready check's difference is
     * huge, so the first check is never held back by the cool-down.
     */
    public long last_time_upload = -1;
    /**
     * Mirrors only the outcome of the latest startServer or stopServer call.
     */
    public boolean server_running = false;
    /**
     * Returns a two-element status array: {"1","0"} when the listener started, or {"0", exception
     * message} when start threw IOException, for example because the port is already taken.
     */
    public String[] startServer() {
        String[] result;
        try {
            // Passed to NanoHTTPD.start as the socket read timeout; the false argument starts the
            // listener thread as a non-daemon thread.
            final int timeout_ms = 5000;
            start(timeout_ms, false);
            System.out.println("===WBReader HTTP Server Started===");
            result = new String[]{"1", "0"};
            // Set only after start returned without throwing, so a failed bind leaves the flag
            // false.
            server_running = true;
        }catch(IOException e) {
            server_running = false;
            Log.e("HTTPServer",e.getMessage());
            e.printStackTrace();
            result = new String[]{"0",e.getMessage()};
        }
        return result;
    }
    public void stopServer() {
        // Cleared before stop() so anything polling the flag sees the server as down while its
        // sockets are being closed.
        server_running = false;
        stop();
        System.out.println("===WBReader HTTP Server Stopped===");
    }
    /**
     * Reads an asset file once and keeps its text in html_cache. On IOException nothing is cached,
     * so the read is tried again on the next call and the caller gets "" meanwhile.
     */
    public String getAsset(String fileName) {
        try {
            if (!html_cache.containsKey(fileName)) {
                InputStream is = context.getAssets().open(fileName);
                byte[] buffer = new byte[is.available()];
                is.read(buffer);
                is.close();
                html_cache.put(fileName, BaseActivity.BytetoString(buffer));
            }
        }catch(IOException e) {
            e.printStackTrace();
        }
        String html = (String) html_cache.get(fileName);
        // Turns a missing cache entry into "", so callers can always wrap the result in a response
        // without a null check.
        if (html == null) html = "";
        return html;
    }
    /**
     * NanoHTTPD's getParameters maps each name to a list of values; this returns the last one, so
     * ?method=1&method=2 yields "2", and a null or empty list yields "".
     */
    public String getValue(List list) {
        if (list != null && list.size() > 0) {
            return (String) list.get(list.size() - 1);
        } else {
            return "";
        }
    }
    /**
     * Decodes a drawable resource and re-encodes it at quality 100 as a PNG or JPEG stream for the
     * image routes.
     */
    public InputStream getDrawableFromId(int icon_id, boolean use_png) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Turning off inScaled keeps the bitmap at its stored pixel size instead of scaling it to
        // the device density.
        options.inScaled = false;
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), icon_id, options);
        return bitmapToInputStream(icon, use_png, 100);
    }
    /**
     * Compresses the whole bitmap into memory and wraps the bytes in a stream. Quality matters
     * only for JPEG, since PNG compression is lossless and ignores it.
     */
    public static InputStream bitmapToInputStream(Bitmap bitmap, boolean use_png, int quality) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if (use_png) {
            bitmap.compress(Bitmap.CompressFormat.PNG, quality, bos);
        }else{
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
        }
        return new ByteArrayInputStream(bos.toByteArray());
    }
    /**
     * Writes one string into the private "web_setting" preferences file; note the argument order
     * is value first, then key.
     */
    public void set_config_str(String value, String key) {
        final SharedPreferences sp = context.getSharedPreferences("web_setting", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.commit();
        editor.apply();
    }
    /**
     * Reads from the same "web_setting" file that set_config_str writes, returning default_return
     * when the key was never stored.
     */
    public String read_config_str(String key, String default_return) {
        final SharedPreferences sp = context.getSharedPreferences("web_setting", Context.MODE_PRIVATE);
        return sp.getString(key, default_return);
    }
    /**
     * Entry point for every request. The IP filter runs first and rejects with 403; when login is
     * required, only a matching Basic header replaces the preset 401 reply with the routed
     * response.
     */
    @Override
    public Response serve(IHTTPSession session) {
        // Preset reply: every login failure path below simply falls through to return this 401.
        Response result = newFixedLengthResponse(Response.Status.UNAUTHORIZED, "text/plain", "401 UNAUTHORIZED!");
        final TxtReader txtReader = (TxtReader) context.getApplicationContext();
        // Runs before the IP and login checks, so even requests that are about to be rejected
        // trigger this call.
        if (txtReader.web_server_enabled == 1) MainActivity.safeStartWebService(txtReader);
        String web_auth_username = txtReader.web_auth_username;
        String web_auth_password = txtReader.web_auth_password;
        String ip = session.getRemoteIpAddress();
        // A false result ends the request with 403 before any credentials are read, and the reply
        // text echoes the caller's address.
        boolean web_auth_success = WebServerService.isIPAllowed(txtReader.web_ip_filter, txtReader.ipRangeList, ip);
        if (!web_auth_success) {
            System.out.println("Banned IP : "+ip);
            return newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "403 Deny from your IP ("+ip+")!");
        }
        if (txtReader.web_need_login==1) {
            String parts[];
            String auth_code = "";
            // The header goes on the preset 401 so browsers show a login prompt; a successful
            // login replaces result with getResponse's reply, which does not carry it.
            result.addHeader("WWW-Authenticate", "Basic realm=\"Restricted Access\"");
            // NanoHTTPD stores request header names in lower case, which is why the lookup uses
            // "authorization".
            if (session.getHeaders().containsKey("authorization")) {
                auth_code = session.getHeaders().get("authorization");
                if (auth_code != null && auth_code.startsWith("Basic ")) {
                    // 6 is the length of the "Basic " prefix, leaving only the Base64 credential
                    // text.
                    auth_code = auth_code.substring(6);
                    try {
                        // basic:[auth_code]
                        String decoded_auth = BaseActivity.BytetoString(Base64.decode(auth_code, Base64.NO_WRAP));
                        parts = ProcessText.fast_split(decoded_auth, ":", 2);
                        // Only a two-part result is compared with the stored name and password;
                        // anything else leaves the 401 in place.
                        if (parts.length==2) {
                            if (web_auth_username.equals(parts[0]) && web_auth_password.equals(parts[1])) {
                                result = getResponse(session);
                            }
                        }
                    } catch (Exception e) {
                        // A malformed Base64 value throws here and is only logged, so the client
                        // still receives the 401.
                        e.printStackTrace();
                    }
                }
            }
        }else{
            // With login turned off, a request that passed the IP filter is routed directly.
            result = getResponse(session);
        }
        return result;
    }
    /**
     * Wraps a message in a small HTML page with the given status. The page loads texture13.png and
     * txt_reader_logo_text.png back from this server, which the texture branch and logo case of
     * getResponse serve.
     */
    public Response getDefaultResponse(Response.IStatus status, String result) {
        return newFixedLengthResponse(status, "text/html", "<!DOCTYPE HTML>\n<html><head><title>"+context.getString(R.string.app_name)+"</title><style>body{background-color:#b9f6ca}body::after {content: \"\";background: url(texture13.png);background-size: 250px;opacity: 0.2;top: 0;left: 0;bottom: 0;right: 0;position: fixed;z-index: -1;}</style></head><body><center><h1><a href=\"/upload.html\"><img src=\"txt_reader_logo_text.png\" style=\"max-height:50px;\" alt=\"白樺閱讀器\"></a></h1><h2>"+result+"</h2></center></body></html>");
    }
    /**
     * Encodes the bitmap as a PNG data URI in a text reply so the page can use it directly as an
     * image source; the page's text start position rides in the x-start-point header, and a null
     * bitmap gives 400.
     */
    public Response getBase64Image(Bitmap bitmap, int start_point) {
        if (bitmap!=null) {
            try{
                ByteArrayOutputStream byte_image = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, byte_image);
                String result = "data:image/png;base64,"+Base64.encodeToString(byte_image.toByteArray(), Base64.NO_WRAP);
                Response response = newFixedLengthResponse(Response.Status.OK, "text/plain", result);
                response.addHeader("x-start-point", String.valueOf(start_point));
                return response;
            }catch(Exception e){
                e.printStackTrace();
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "500");
            }
        }else{
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "Bad Request");
        }
    }
    /**
     * Routes a request that has passed the access checks: GET by path, POST only for /upload.php,
     * and any other method falls to the 500 reply at the end.
     */
    public Response getResponse(IHTTPSession session) {
        final TxtReader txtReader = (TxtReader) context.getApplicationContext();
        String ip_addr = session.getRemoteIpAddress();
        // The method enum's name in upper case, such as "GET" or "POST", compared as a string
        // below.
        String method = session.getMethod().name().toUpperCase();
        String uri = session.getUri();
        String query = session.getQueryParameterString();
        // Logs the caller, method and path, adding "?query" only when a query string exists.
        System.out.println(ip_addr+" - "+method+" - "+uri+((query!=null)?"?"+query:""));
        if (method.equals("GET")) {
            switch(uri) {
                // http://xxx
                case "/":
                    // The root path picks the reading page while a book is open and visible,
                    // otherwise the upload page; each choice is gated by its own enable setting.
                    if (txtReader.plainTextViewActivityVisible && txtReader.plainTextViewActivity!=null) {
                        if(txtReader.web_server_for_read==0) {
                            return getDefaultResponse(Response.Status.FORBIDDEN, context.getString(R.string.web_you_disabled_web_read_function));
                        }
                        return newFixedLengthResponse(getAsset("web/read.html"));
                    }else{
                        if(txtReader.web_server_for_upload==0) {
                            return getDefaultResponse(Response.Status.FORBIDDEN, context.getString(R.string.web_you_disabled_web_upload_function));
                        }
                        return newFixedLengthResponse(getAsset("web/upload.html"));
                    }

                // Fixed images are decoded from drawables on every request and streamed with
                // chunked encoding, since no length is known in advance.
                case "/error.png":
                    return newChunkedResponse(Response.Status.OK, "image/png", getDrawableFromId(R.drawable.error_pic, true));
                case "/loading.png":
                    return newChunkedResponse(Response.Status.OK, "image/png", getDrawableFromId(R.drawable.loading, true));
                case "/icon_cross.png":
                    return newChunkedResponse(Response.Status.OK, "image/png", getDrawableFromId(R.drawable.icon_cross, true));
                case "/button4_list.png":
                    return newChunkedResponse(Response.Status.OK, "image/png", getDrawableFromId(R.drawable.button4_list, true));
                case "/txt_reader_logo_text.png":
                    return newChunkedResponse(Response.Status.OK, "image/png", getDrawableFromId(R.drawable.txt_reader_logo_text, true));
                case "/favicon.ico":
                    // The favicon is streamed straight from a raw resource without re-encoding.
                    return newChunkedResponse(Response.Status.OK, "image/vnd.microsoft.icon", context.getResources().openRawResource(R.raw.txt_reader_logo_32x32));


                // http://xxx/upload.html
                case "/upload.html":
                case "/upload":
                case "/u":
                    // The three upload aliases share one gate on the upload setting.
                    if(txtReader.web_server_for_upload==0) {
                        return getDefaultResponse(Response.Status.FORBIDDEN, context.getString(R.string.web_you_disabled_web_upload_function));
                    }
                    return newFixedLengthResponse(getAsset("web/upload.html")); //上傳用HTML
                case "/read.html":
                case "/read":
                case "/r":
                    // The three read aliases check the read setting before checking whether a book
                    // is open.
                    if(txtReader.web_server_for_read==0) {
                        return getDefaultResponse(Response.Status.FORBIDDEN, context.getString(R.string.web_you_disabled_web_read_function));
                    }
                    if (txtReader.plainTextViewActivityVisible && txtReader.plainTextViewActivity!=null) {
                        return newFixedLengthResponse(getAsset("web/read.html")); //讀取用HTML
                    }else{
                        // Waiting page shown when no book is open: its script polls
                        // command.php?method=ready once per second and reloads when the reply is
                        // exactly "1"; rnd makes each poll URL unique so no cached answer is
                        // reused.
                        return newFixedLengthResponse("<!DOCTYPE HTML>\n<html><head><title>"+context.getString(R.string.app_name)+"</title><style>body{background-color:#b9f6ca}body::after {content: \"\";background: url(texture13.png);background-size: 250px;opacity: 0.2;top: 0;left: 0;bottom: 0;right: 0;position: fixed;z-index: -1;}</style></head><body><center><h1><a href=\"/read.html\"><img src=\"txt_reader_logo_text.png\" style=\"max-height:50px;\" alt=\"白樺閱讀器\"></a></h1><h2>"+context.getString(R.string.web_currently_do_not_read_any_book)+"</h2></center><script>function connect(){\nvar http = new XMLHttpRequest();\nhttp.onreadystatechange = function(){\nif (http.readyState==4){\nif (http.status==200 && http.responseText=='1'){\nwindow.location.reload();\n}else{\nsetTimeout(function(){connect()},1000);\n}\n}\n}\nhttp.open(\"GET\",\"command.php?method=ready&rnd=\"+Math.random(),true);\nhttp.send();\n}\nconnect();</script></body></html>");
                    }


                // http://xxx/command.php
                case "/command.php":
                    // Command endpoint for the reading page. Without a query or a method parameter
                    // the reply is 404; with a method but no visible book, or with an unknown
                    // method, it is "999".
                    if(txtReader.web_server_for_read==0) {
                        return getDefaultResponse(Response.Status.FORBIDDEN, context.getString(R.string.web_you_disabled_web_read_function));
                    }
                    if (query!=null) {
                        Map parameters = session.getParameters();
                        if (parameters.containsKey("method")) {
                            String method_str = getValue((List) parameters.get("method"));
                            if (txtReader.plainTextViewActivityVisible && txtReader.plainTextViewActivity != null) {
                                int bookFormat = txtReader.plainTextViewActivity.mBookFormat;
                                // For plain text (format 0) without free scrolling, scroll actions
                                // are turned off; the page learns this from the last line of
                                // method 0.
                                boolean disable_scroll_operation = bookFormat == 0 && txtReader.txt_freescroll == 0;
                                switch (method_str) {
                                    // Reaching this case already means a book is visible, so "1"
                                    // tells the waiting page to reload; without a book the request
                                    // ends in "999" instead.
                                    case "ready":
                                        return newFixedLengthResponse("1");


                                    // http://xxx/command.php?method=0
                                    case "0":
                                        // Newline-separated settings whose order the page relies
                                        // on: "1", font colour, background colour, stored screen
                                        // size (may be ""), texture type, texture alpha, status
                                        // font size, then the scroll-off flag as 1 or 0.
                                        return newFixedLengthResponse("1\n"
                                                + BaseActivity.getHtmlColor_by_int(txtReader.font_color) + "\n"
                                                + BaseActivity.getHtmlColor_by_int(txtReader.bg_color) + "\n"
                                                + read_config_str("main_screen_size", "") + "\n"
                                                + txtReader.texture_type + "\n"
                                                + txtReader.texture_alpha + "\n"
                                                + txtReader.display_status_font_size + "\n"
                                                + (disable_scroll_operation?1:0));


                                    // http://xxx/command.php?method=3&value=int,int
                                    case "3":
                                        // Stores a "width,height" pair with each side raised to at
                                        // least 240, e.g. "100,800" becomes "240,800"; an empty
                                        // value clears the stored size. Success answers "1"; a
                                        // missing value or any exception while parsing or saving
                                        // answers "0".
                                        if (parameters.containsKey("value")) {
                                            String value = getValue((List) parameters.get("value"));
                                            try {
                                                if (!value.equals("")) {
                                                    String[] parts = ProcessText.fast_split(value, ",", 2);
                                                    int width = BaseActivity.str_to_int(parts[0]);
                                                    int height = BaseActivity.str_to_int(parts[1]);
                                                    if (width <= 240) width = 240;
                                                    if (height <= 240) height = 240;
                                                    String new_value = String.valueOf(width) + "," + String.valueOf(height);
                                                    set_config_str(new_value, "main_screen_size");
                                                } else {
                                                    set_config_str("", "main_screen_size");
                                                }
                                                return newFixedLengthResponse("1");
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        return newFixedLengthResponse("0");


                                    // http://xxx/command.php?method=2
                                    case "1": // for player - next
                                    case "2": // for player - prev
                                        // Methods 1 and 2 turn one page with play_next or
                                        // play_previous; the body is the start point those calls
                                        // return, and x-start-point here carries mBookProgress
                                        // after the move rather than a screenshot's start
                                        // position.
                                        int start_point = -1;
                                        boolean prev = method_str.equals("2");
                                        if (prev) {
                                            start_point = txtReader.plainTextViewActivity.play_previous(false);
                                        } else {
                                            start_point = txtReader.plainTextViewActivity.play_next(false);

                                        }
                                        int current_progress = txtReader.plainTextViewActivity.mBookProgress;
                                        Response response = newFixedLengthResponse(String.valueOf(start_point));
                                        response.addHeader("x-start-point", String.valueOf(current_progress));
                                        return response;


                                    // http://xxx/command.php?method=4
                                    case "4":
                                        // Chapter id sent last: for plain text it is the second
                                        // element of the current chapter entry when
                                        // chapter_current_index is within the list, otherwise
                                        // "-1"; for other formats the progress number is used when
                                        // it is a key of the chapter title map.
                                        String chapter = "-1";
                                        if (bookFormat == 0) {
                                            int chapter_pos = txtReader.plainTextViewActivity.chapter_current_index;
                                            List chapter_index_map = txtReader.plainTextViewActivity.chapter_index_map;
                                            if (chapter_pos >= 0 && chapter_pos < chapter_index_map.size()) {
                                                chapter = (String) ((List) chapter_index_map.get(chapter_pos)).get(1);
                                            }
                                        } else {
                                            int chapter_pos = txtReader.plainTextViewActivity.mBookProgress;
                                            Map chapter_index = txtReader.plainTextViewActivity.epub_chapter_title;
                                            if (chapter_index.containsKey(String.valueOf(chapter_pos))) chapter = String.valueOf(chapter_pos);
                                        }
                                        // Each status slot name from the screen config is looked
                                        // up in the activity's variable values; an unknown slot or
                                        // value comes out as the text "null".
                                        Map variable_name_val = txtReader.plainTextViewActivity.display_screen_variable_value;
                                        Map screen_config = txtReader.display_screen_config;
                                        // Nine lines: "1", the six status texts (top left, centre,
                                        // right, then bottom), the top and bottom layout values,
                                        // and the chapter id.
                                        return newFixedLengthResponse("1\n"
                                                + (String) variable_name_val.get(screen_config.get("screen_top_left")) + "\n"
                                                + (String) variable_name_val.get(screen_config.get("screen_top_center")) + "\n"
                                                + (String) variable_name_val.get(screen_config.get("screen_top_right")) + "\n"
                                                + (String) variable_name_val.get(screen_config.get("screen_bottom_left")) + "\n"
                                                + (String) variable_name_val.get(screen_config.get("screen_bottom_center")) + "\n"
                                                + (String) variable_name_val.get(screen_config.get("screen_bottom_right")) + "\n"
                                                + (String) screen_config.get("screen_layout_top") + "\n"
                                                + (String) screen_config.get("screen_layout_bottom") + "\n"
                                                + chapter);


                                    // http://xxx/command.php?method=5&value=[1|0]
                                    case "5":
                                        // Answers JSON; only value "0" fills it, giving
                                        // {"result":"ok","current":id,"chapter":{...}}. Any other
                                        // value, or no value, returns {"result":"null"}.
                                        Json result = new Json();
                                        result.put("result", "null");
                                        if (parameters.containsKey("value")) {
                                            String value = getValue((List) parameters.get("value"));
                                            Json chapter_list = new Json();
                                            if (value.equals("0")) {
                                                String current_chapter = "-1";
                                                if (bookFormat == 0) {
                                                    int chapter_pos = txtReader.plainTextViewActivity.chapter_current_index;
                                                    List chapter_index_map = txtReader.plainTextViewActivity.chapter_index_map;
                                                    // For plain text each chapter entry is keyed by its
                                                    // list index, with "0" and "1" holding the entry's
                                                    // first two elements.
                                                    for (int i = 0; i < chapter_index_map.size(); i++) {
                                                        Json chapter_info = new Json();
                                                        chapter_info.put("0", ((List) chapter_index_map.get(i)).get(0));
                                                        chapter_info.put("1", ((List) chapter_index_map.get(i)).get(1));
                                                        chapter_list.put(String.valueOf(i), chapter_info.getJsonObject());
                                                    }
                                                    if (chapter_pos >= 0 && chapter_pos < chapter_index_map.size()) {
                                                        current_chapter = (String) ((List) chapter_index_map.get(chapter_pos)).get(1);
                                                    }
                                                } else {
                                                    int chapter_pos = txtReader.plainTextViewActivity.mBookProgress;
                                                    Map chapter_index = txtReader.plainTextViewActivity.epub_chapter_title;
                                                    // For other formats each chapter is keyed by its map
                                                    // key, with "0" the mapped value and "1" the key, in
                                                    // the map's own iteration order.
                                                    Iterator<String> it = chapter_index.keySet().iterator();
                                                    while (it.hasNext()) {
                                                        String chapter_key = it.next();
                                                        Json chapter_info = new Json();
                                                        chapter_info.put("0", chapter_index.get(chapter_key));
                                                        chapter_info.put("1", chapter_key);
                                                        chapter_list.put(chapter_key, chapter_info.getJsonObject());
                                                    }

                                                    if (chapter_index.containsKey(String.valueOf(chapter_pos))) {
                                                        current_chapter = String.valueOf(chapter_pos);
                                                    }
                                                }
                                                result.put("result", "ok");
                                                result.put("current", current_chapter);
                                                result.put("chapter", chapter_list.getJsonObject());
                                            }
                                        }
                                        return newFixedLengthResponse(result.toString());


                                    // http://xxx/command.php?method=6&value=(int)
                                    case "6":
                                        // Jump request: the values "null", "undefined" and "" are
                                        // ignored and fall through to "999", while any other value
                                        // is sent to the reader as a jump to that position.
                                        if (parameters.containsKey("value")) {
                                            String pos_str = getValue((List) parameters.get("value"));
                                            if (!pos_str.equals("null") && !pos_str.equals("undefined") && !pos_str.equals("")) {
                                                final int pos = BaseActivity.str_to_int(pos_str);
                                                final BackgroundTask.Await await = new BackgroundTask.Await();
                                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        txtReader.plainTextViewActivity.onFragmentInteraction(new String[]{"jump", String.valueOf(pos)});
                                                        // Only plain text marks the wait as finished, so for
                                                        // other formats the request waits the full time
                                                        // limit before answering "1".
                                                        if (bookFormat == 0) await.done = true;
                                                    }
                                                });
                                                // wait for the jump on the main thread, at most 1.3 seconds
                                                await.wait_until_done(1300);
                                                return newFixedLengthResponse("1");
                                            }
                                        }
                                        break;


                                    default:
                                        break;
                                }
                            }
                            // Reached for an unknown method, an ignored jump value, or when no
                            // book is visible.
                            return newFixedLengthResponse("999");
                        }
                    }
                    // Reached when the query string is missing or has no method parameter.
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "404");

                // http://xxx/getScreenShot.php
                case "/getScreenShot.php":
                    // Screenshot endpoint; it is gated by the read setting, and a page parameter
                    // is required.
                    if(txtReader.web_server_for_read==0) {
                        return getDefaultResponse(Response.Status.FORBIDDEN, context.getString(R.string.web_you_disabled_web_read_function));
                    }
                    if (query!=null) {
                        Map parameters = session.getParameters();
                        if (parameters.containsKey("page")) {
                            if (txtReader.plainTextViewActivityVisible && txtReader.plainTextViewActivity != null) {
                                String page = getValue((List)parameters.get("page"));
                                // "init" streams a raw PNG with x-start-point; "next", "prev" and
                                // "current" return a data URI through getBase64Image. Any other
                                // page value leaves the switch and ends in the 404 below.
                                switch(page) {
                                    case "init":
                                        // Mode 0 selects the current page view; next uses mode 1
                                        // and prev mode 2.
                                        ViewPoint init_view = getReadingActivityView(txtReader, 0);
                                        Bitmap init_bitmap = getReadingActivityViewBitmap(init_view);
                                        if (init_bitmap!=null) {
                                            InputStream init_screen_shot = getScreenShotInputStream(init_bitmap);
                                            Response response = newChunkedResponse(Response.Status.OK, "image/png", init_screen_shot);
                                            response.addHeader("x-start-point", String.valueOf(init_view.start_point));
                                            return response;
                                        }else{
                                            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "Bad Request");
                                        }


                                    case "next":
                                        ViewPoint next_view = getReadingActivityView(txtReader, 1);
                                        return getBase64Image(getReadingActivityViewBitmap(next_view), next_view.start_point);

                                    case "prev":
                                        ViewPoint prev_view = getReadingActivityView(txtReader, 2);
                                        return getBase64Image(getReadingActivityViewBitmap(prev_view), prev_view.start_point);

                                    case "current":
                                        ViewPoint current_view = getReadingActivityView(txtReader, 0);
                                        return getBase64Image(getReadingActivityViewBitmap(current_view), current_view.start_point);
                                }
                            }else{
                                // A screenshot request with no visible book gives 400 rather than
                                // 404.
                                return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "Bad Request");
                            }
                        }
                    }
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "404");

                // http://xxx/upload.php?method=ready
                case "/upload.php":
                    // Readiness probe the upload page calls before sending files: "OK" when idle,
                    // 503 "BUSY" otherwise.
                    if (query!=null) {
                        Map parameters = session.getParameters();
                        if (parameters.containsKey("method") && getValue((List) parameters.get("method")).equals("ready")) {
                            MainActivity mainActivity = txtReader.mainActivity;
                            if (txtReader.isMainActivityCreated && mainActivity != null) {
                                // Busy state mirrors the main activity's processing lock when that
                                // activity exists.
                                isBusy = mainActivity.getProcessingIsLock();
                                System.out.println("Read busy state ("+isBusy+") from existed mainActivity.");
                            }else{
                                isBusy = false;
                                System.out.println("MainActivity does not exist!");
                            }
                            long now = System.currentTimeMillis();
                            // Also holds uploads 100 ms apart: after a success at t=1000, a probe
                            // at t=1050 gives 1050-1000=50 and "BUSY", while one at t=1100 gives
                            // 100 and "OK".
                            if (!isBusy && now - last_time_upload >= 100) {
                                return newFixedLengthResponse("OK");
                            }
                            return newFixedLengthResponse(Response.Status.SERVICE_UNAVAILABLE, "text/plain", "BUSY");
                        }
                    }
                    // Any GET to /upload.php other than method=ready gets this 400.
                    return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "<METHOD ERROR>");

                default:
                    // texture
                    if (uri.startsWith("/texture") && uri.endsWith(".png")) {
                        // "/texture" is 8 characters and ".png" 4, so "/texture13.png" yields
                        // "13", which is then converted to a number and looked up.
                        String texture_id = uri.substring(8, uri.length()-4);
                        int icon_id = PlainTextViewActivity.get_texture_id(BaseActivity.str_to_int(texture_id));
                        // A lookup result of -1 means no such texture and falls through to 404.
                        if (icon_id!=-1) {
                            return newChunkedResponse(Response.Status.OK, "image/png", getDrawableFromId(icon_id, true));
                        }
                    }
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "404");
            }



        } else if (method.equals("POST")) {
            // These values carry over across file items, so after the loop filename and filesize
            // hold the last file item's values while file_uri lists every saved file.
            String return_msg = "";
            String filename = "";
            long filesize = 0;
            String file_uri = "";

            if (uri.equals("/upload.php")) {
                // Rejected with 400 and a text message, not with the HTML page that the GET routes
                // use.
                if (txtReader.web_server_for_upload == 0)
                    return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", context.getString(R.string.web_code_message) + "：" + context.getString(R.string.web_you_disabled_web_upload_function));


                // Create a factory for disk-based file items
                DiskFileItemFactory factory = new DiskFileItemFactory();
                try {
                    // Create a new file upload handler
                    NanoFileUpload upload = new NanoFileUpload(factory);

                    // Parse the request
                    List<FileItem> fileItems = upload.parseRequest(session);
                    // Each file item is saved on its own; a failure records its error in
                    // return_msg and the loop goes on with the next item.
                    for (FileItem item : fileItems) {
                        // a plain form field beside the file is no upload
                        if (item.isFormField()) continue;
                        try {
                            // Process a file upload
                            filename = item.getName();
                            // keep only the base name so the file stays inside the shared folder
                            if (filename != null) filename = new File(filename).getName();
                            // get() loads the whole upload into memory; delete() then releases
                            // whatever storage the factory kept for the item.
                            byte[] fileContents = item.get();
                            item.delete();
                            filesize = fileContents.length;

                            String shared_folder = context.getApplicationContext().getExternalCacheDir().getAbsolutePath() + "/local_network/";
                            String dest_file = shared_folder + filename;
                            // An existing file is never overwritten: a new name from
                            // file_name_generate is used instead.
                            if (new File(dest_file).exists()) dest_file = shared_folder + BaseActivity.file_name_generate(filename);
                            BaseActivity.writeFile_bg(fileContents, dest_file);
                            file_uri += "file://" + dest_file + "\n";
                            System.out.println("fileName=" + filename);
                            System.out.println("fileSize=" + filesize);

                        } catch (Exception e) {
                            e.printStackTrace();
                            return_msg = e.toString();
                        }
                    }

                    if (file_uri.endsWith("\n")) file_uri = file_uri.substring(0, file_uri.length()-1);
                    // Books are added once for the whole request, and config_changed records that
                    // the library changed.
                    if (!file_uri.equals("")) {
                        add_book(file_uri);
                        txtReader.config_changed = 1;
                    }
                    // The status reflects only the last file item: with no file items, filename
                    // stays "" and the reply is 400, and a zero-byte last file also gives 400 even
                    // when earlier files were saved.
                    if (filesize == 0 || filename.equals("")) {
                        return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", context.getString(R.string.web_code_message) + "：" + context.getString(R.string.web_code_receive_error) + "<br>" + return_msg);
                    }else{
                        // Starts the 100 ms cool-down that the readiness probe checks.
                        last_time_upload = System.currentTimeMillis();
                        return newFixedLengthResponse(Response.Status.OK, "text/plain", (
                                context.getString(R.string.web_code_message)+"："+context.getString(R.string.web_code_receive_success)+"<br>"+
                                        context.getString(R.string.web_code_filename)+"："+filename+"<br>" +
                                        context.getString(R.string.web_code_filesize)+"："+BaseActivity.get_readable_size_str(filesize)
                                ));
                    }

                } catch (Exception e) {
                    // Reached when parsing the multipart body throws; no file from this request is
                    // added.
                    e.printStackTrace();
                    return_msg = e.toString();
                    return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", context.getString(R.string.web_code_message) + "：" + context.getString(R.string.web_code_receive_error) + "<br>" + return_msg);
                }

            }else{
                // /upload.php is the only POST path.
                return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "404");
            }

        }
        // Reached only for methods other than GET and POST, since every GET and POST branch
        // returns earlier.
        return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Error encountered while processing request.");
    }

    /**
     * Used for the "init" screenshot, which is sent as a PNG stream rather than as a data URI.
     */
    public static InputStream getScreenShotInputStream(Bitmap bitmap) {
        return bitmapToInputStream(bitmap, true, 100);
    }


    /**
     * The view to capture, the text position its page starts at (-1 when unknown), and a size
     * override where 0 means the view's own width or height.
     */
    static class ViewPoint {
        public View view;
        public int width;
        public int height;
        public int start_point;
        public ViewPoint(View view, int start_point, int width, int height) {
            this.view = view;
            this.start_point = start_point;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Chooses which view to capture. Plain text with free scroll uses the recycler view, ignores
     * the mode and keeps start -1; plain text shown in web views (custom render off or vertical)
     * and every other format use the current, next or previous web view; horizontal custom render
     * uses the render's scroll views.
     */
    public static ViewPoint getReadingActivityView(TxtReader txtReader, int mode) {
        // mode == 1 -> next page
        // mode == 2 -> previous page
        View view = null;
        int start_point = -1;
        int width = 0;
        int height = 0;
        PlainTextViewActivity activity = txtReader.plainTextViewActivity;
        int bookFormat = activity.mBookFormat;
        boolean txt_custom_render = txtReader.txt_custom_render != 0;
        int txt_freescroll = txtReader.txt_freescroll;
        int txt_display_vertical = txtReader.display_vertically;
        // Mode values other than 1 and 2 fall to the default branches, i.e. the current page.
        if (bookFormat==0) {
            if (txt_freescroll==1) {
                view = activity.recyclerview;
            }else {
                if (!txt_custom_render || txt_display_vertical==1) {
                    switch(mode) {
                        case 1:
                            view = activity.next_WebView;
                            start_point = ((CustomWebView) view).txt_pos_start;
                            break;

                        case 2:
                            view = activity.previous_WebView;
                            start_point = ((CustomWebView) view).txt_pos_start;
                            break;

                        default:
                            view = activity.current_WebView;
                            start_point = ((CustomWebView) view).txt_pos_start;
                    }
                }else{
                    switch(mode) {
                        case 1:
                            view = activity.next_Render.scrollView;
                            start_point = activity.next_Render.txt_pos_start;
                            break;

                        case 2:
                            view = activity.previous_Render.scrollView;
                            start_point = activity.previous_Render.txt_pos_start;
                            break;

                        default:
                            view = activity.current_Render.scrollView;
                            start_point = activity.current_Render.txt_pos_start;
                    }

                    // The current render's size is applied to all three modes, so next and
                    // previous captures match the current page's dimensions.
                    width = activity.current_Render.getWidth();
                    height = activity.current_Render.getHeight();
                }
            }
        }else{
            switch(mode) {
                case 1:
                    view = activity.next_WebView;
                    start_point = ((CustomWebView) view).txt_pos_start;
                    break;

                case 2:
                    view = activity.previous_WebView;
                    start_point = ((CustomWebView) view).txt_pos_start;
                    break;

                default:
                    view = activity.current_WebView;
                    start_point = ((CustomWebView) view).txt_pos_start;
            }
        }
        return new ViewPoint(view, start_point, width, height);
    }

    /**
     * Draws the chosen view into a new ARGB_8888 bitmap on the main thread, waiting at most 2000
     * ms for the draw to signal done, and returns null only when no view was chosen.
     */
    public static Bitmap getReadingActivityViewBitmap(ViewPoint viewPoint) {
        View view = viewPoint.view;
        int width = viewPoint.width;
        int height = viewPoint.height;
        if (view!=null) {
            // A zero override takes the view's laid-out size; a view not yet laid out reports 0,
            // which Bitmap.createBitmap rejects with IllegalArgumentException.
            Bitmap bitmap = Bitmap.createBitmap(width==0 ? view.getWidth() : width, height==0 ? view.getHeight() : height, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bitmap);
            final BackgroundTask.Await await = new BackgroundTask.Await();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Views must be drawn on the main thread, which is why drawing is posted there
                    // while this request thread waits.
                    view.draw(canvas);
                    await.done = true;
                }
            });
            await.wait_until_done(2000);
            return bitmap;
        }else{
            return null;
        }
    }

    /**
     * Hands newline-separated file URIs to the existing main activity, or else tears down the
     * reading screens and starts MainActivity fresh with the files passed as intent extras.
     */
    public void add_book(String uri) {
        final TxtReader txtReader = (TxtReader) context.getApplicationContext();
        if (txtReader.isMainActivityCreated && txtReader.mainActivity != null) {
            System.out.println("MainActivity exist! Add file = "+uri);
            txtReader.mainActivity.add_book_via_abs_file_path(uri);
        }else{
            System.out.println("Destroy mainActivity && restart!");
            // Reading-related activities are finished only when the reading screen is visible;
            // their references are nulled so the server's other routes stop using them.
            if (txtReader.plainTextViewActivityVisible) {
                if (txtReader.fontActivity != null) {
                    txtReader.fontActivity.finish();
                    txtReader.fontActivity = null;
                }
                if (txtReader.imageGridViewerActivity != null) {
                    txtReader.imageGridViewerActivity.finish();
                    txtReader.imageGridViewerActivity = null;
                }
                if (txtReader.plainTextViewActivity != null) {
                    txtReader.plainTextViewActivity.finish();
                    txtReader.plainTextViewActivity = null;
                    txtReader.plainTextViewActivityVisible = false;
                }
            }
            if (txtReader.mainActivity != null) {
                txtReader.mainActivity.finish();
            }
            // Cleared even when mainActivity was null, so the created flag and the reference stay
            // consistent for the next request.
            txtReader.mainActivity = null;
            txtReader.isMainActivityCreated = false;
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("add_book", true);
            intent.putExtra("file_uri", uri);
            intent.putExtra("exec_hash", OpenWithFile.get_unique_hash(txtReader, uri));
            // NEW_TASK lets the start work from a non-Activity context, and CLEAR_TASK removes
            // whatever remains of the old task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }


    /**
     * Thin wrapper over JSONObject: put returns this for chaining and turns the checked
     * JSONException into an unchecked one.
     */
    public class Json {
        JSONObject jsonObject;
        Json() {
            jsonObject = new JSONObject();
        }

        public Json put(String key, Object value) {
            try {
                // JSONObject.put throws for a null key or a non-finite number; here that surfaces
                // as a RuntimeException.
                jsonObject.put(key, value);
            }catch(Exception e) {
                throw new RuntimeException(e);
            }
            return this;
        }

        /**
         * Returns the wrapped object itself, which is how one Json is nested inside another in
         * method 5.
         */
        public JSONObject getJsonObject() {
            return jsonObject;
        }

        @Override
        public String toString() {
            return jsonObject.toString();
        }
    }

    /**
     * AsyncRunner that runs each client handler on a caller-supplied ExecutorService and tracks
     * the live handlers so closeAll can close them.
     */
    public static class BoundRunner implements NanoHTTPD.AsyncRunner {
        /**
         * Synchronized because handlers are added on the accept thread and removed from worker
         * threads.
         */
        private final List running = Collections.synchronizedList(new ArrayList());
        private ExecutorService executorService;
        public BoundRunner(ExecutorService executorService) {
            this.executorService = executorService;
        }

        @Override
        public void closeAll() {
            // Iterates over a copy because handlers can be removed through closed() while this
            // loop is still running.
            for (ClientHandler clientHandler : new ArrayList<ClientHandler>(running)) {
                clientHandler.close();
            }
        }

        @Override
        public void closed(ClientHandler clientHandler) {
            running.remove(clientHandler);
        }

        @Override
        public void exec(ClientHandler code) {
            // Listed before it runs, so a handler that ends at once finds itself for closed().
            running.add(code);
            // The executor itself is never shut down here; its lifecycle stays with whoever
            // supplied it.
            executorService.submit(code);
        }
    }
}
