package org.dorvolia.weil.txtreader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Test support: books made in a test, added and opened the way the app does it (shelf, Open with). */
public final class Books {

    private Books() {}

    /** Runs the main looper until the app's background work settles or the time runs out. */
    public static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main looper until the condition holds (or 10 s pass). */
    public static boolean until(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            settle(20);
        }
        return true;
    }

    /** Runs a page script's call as the WebView does, on its own bridge thread; what it throws there is thrown here. */
    public static void onBridge(Runnable call) throws Throwable {
        Throwable[] thrown = {null};
        Thread bridge = new Thread(() -> { try { call.run(); } catch (Throwable t) { thrown[0] = t; } });
        bridge.start();
        bridge.join();
        if (thrown[0] != null) throw thrown[0];
        settle(200);
    }

    public static File file(String name, byte[] data) throws IOException {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "incoming");
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(data); }
        return f;
    }

    public static File txt(String name, String text) throws IOException {
        return file(name, text.getBytes(StandardCharsets.UTF_8));
    }

    /** The shelf, as the launcher starts it. */
    public static MainActivity shelf() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(50);
        return main;
    }

    /** Another app's "Open with" on the file; the live shelf adds it, and opens it. */
    public static void openWith(File f) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(f));
        Robolectric.buildActivity(OpenWithFile.class, view).setup();
        settle(50);
        MainActivity main = ((TxtReader) RuntimeEnvironment.getApplication()).mainActivity;
        until(() -> !main.getProcessingIsLock());
    }

    /** Starts the reader the shelf asked for (its next started activity) and waits for its first page. */
    public static ActivityController<PlainTextViewActivity> reader(MainActivity main) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        while (intent != null && !PlainTextViewActivity.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(main).getNextStartedActivity();
        }
        ActivityController<PlainTextViewActivity> reader = Robolectric.buildActivity(PlainTextViewActivity.class, intent).setup().visible();
        settle(1500);
        // Host stand-in: Robolectric's WebView hands setFrame to a provider it leaves empty, so the page
        // views stay 0x0 after layout; they get the frame the layout measured, as a device's WebView takes it.
        PlainTextViewActivity a = reader.get();
        for (WebView page : new WebView[]{a.previous_WebView, a.current_WebView, a.next_WebView}) {
            page.setRight(page.getLeft() + page.getMeasuredWidth());
            page.setBottom(page.getTop() + page.getMeasuredHeight());
        }
        return reader;
    }

    /** Adds a TXT book made in the test through Open with, and opens it in the reader. */
    public static ActivityController<PlainTextViewActivity> openTxt(String name, String text) throws IOException {
        MainActivity main = shelf();
        openWith(txt(name, text));
        return reader(main);
    }

    /**
     * A tiny EPUB 2 file made in the test: mimetype, META-INF/container.xml, OEBPS/content.opf, OEBPS/pic.png
     * (a 1x1 PNG) and one spine chapter OEBPS/ch<n>.xhtml per body. Its OEBPS/toc.ncx lists no entry: with a
     * _chapter file the reader's chapter tab splits rows on TabFragmentList's blanked separator and fails.
     */
    public static File epub(String name, String... bodies) throws IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        StringBuilder items = new StringBuilder(), spine = new StringBuilder();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
            java.util.Map<String, byte[]> files = new java.util.LinkedHashMap<>();
            files.put("mimetype", "application/epub+zip".getBytes(StandardCharsets.UTF_8));
            files.put("META-INF/container.xml", ("<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                    + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>").getBytes(StandardCharsets.UTF_8));
            files.put("OEBPS/pic.png", java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="));
            for (int i = 1; i <= bodies.length; i++) {
                items.append("<item id=\"ch").append(i).append("\" href=\"ch").append(i).append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
                spine.append("<itemref idref=\"ch").append(i).append("\"/>");
                files.put("OEBPS/ch" + i + ".xhtml", ("<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>Chapter " + i + "</title></head><body>"
                        + bodies[i - 1] + "</body></html>").getBytes(StandardCharsets.UTF_8));
            }
            files.put("OEBPS/content.opf", ("<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\"><manifest>"
                    + "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/><item id=\"pic\" href=\"pic.png\" media-type=\"image/png\"/>"
                    + items + "</manifest><spine toc=\"ncx\">" + spine + "</spine></package>").getBytes(StandardCharsets.UTF_8));
            files.put("OEBPS/toc.ncx", ("<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\"><navMap></navMap></ncx>").getBytes(StandardCharsets.UTF_8));
            for (java.util.Map.Entry<String, byte[]> f : files.entrySet()) {
                zip.putNextEntry(new java.util.zip.ZipEntry(f.getKey()));
                zip.write(f.getValue());
                zip.closeEntry();
            }
        }
        return file(name, bytes.toByteArray());
    }

    /** What the web view last loaded (Robolectric's WebView runs no script; it records the page). */
    public static String page(WebView view) {
        org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL data = shadowOf(view).getLastLoadDataWithBaseURL();
        return data == null ? "" : data.data;
    }
}
