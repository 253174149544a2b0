/*
 * Drives the font screen through a full download cycle under Robolectric. Tapping a row's button
 * starts DownloadService, and the test runs that service's handler on its own thread, which
 * registers the request with the recording DownloadManager. The test then plays the system's part:
 * it writes the .part file itself and sends the completion broadcast. The three tests share state
 * through the app's downloadId map (download id to file name), its font_face fields, the
 * "book_setting" preferences and FontActivity's static size and MD5 tables. That last state is why
 * any change to the tables is undone in a finally block.
 */
package org.dorvolia.weil.txtreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;

/**
 * The font manager, started as its own screen (nothing in the sources starts it). No font server exists
 * here: the configured address is loopback and DownloadManager is Robolectric's, which only records.
 */
@RunWith(RobolectricTestRunner.class)
public class FontActivityTest {

    /**
     * Font files, their .part downloads and their .md5 sidecars all live in the font folder of the
     * external files directory.
     */
    private final TxtReader app = (TxtReader) RuntimeEnvironment.getApplication();
    private final File fonts = new File(app.getExternalFilesDir(null), "font");
    /**
     * NAIKAI is used both as the adapter position and as the index into FontActivity's builtin
     * tables; here it is the row for NaikaiFont-Regular.ttf.
     */
    private static final int NAIKAI = 1;

    private FontActivity fontScreen() {
        FontActivity f = Robolectric.buildActivity(FontActivity.class).setup().get();
        // The wait ends once an adapter is attached, and the settle after it lets the list bind
        // its rows. findViewHolderForAdapterPosition returns null for a row that has not been laid
        // out.
        Books.until(() -> ((RecyclerView) f.findViewById(R.id.listview_font)).getAdapter() != null);
        Books.settle(300);
        return f;
    }

    private static View row(FontActivity f, int i) {
        return ((RecyclerView) f.findViewById(R.id.listview_font)).findViewHolderForAdapterPosition(i).itemView;
    }

    /** Taps the row's download button and runs the download service the screen started. */
    private long download(FontActivity f, int i) {
        row(f, i).findViewById(R.id.font_family_button).performClick();
        // The click only records the service intent. Calling onHandleIntent directly runs the
        // download request to completion before this method returns.
        Intent request = shadowOf(app).getNextStartedService();
        Robolectric.buildService(DownloadService.class, request).create().get().onHandleIntent(request);
        // The first key is taken, so this relies on no other download being tracked at this point.
        return app.downloadId.keySet().iterator().next();
    }

    /** The system's completion broadcast after DownloadManager wrote the part file. */
    private void complete(long id, byte[] data) throws Exception {
        // The bytes always go to the NAIKAI row's part file, whatever id is passed.
        try (FileOutputStream out = new FileOutputStream(new File(fonts, FontActivity.builtin_font_file[NAIKAI] + ".part"))) {
            out.write(data);
        }
        // The settle gives the receiver time to check the part file and update the row.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        Books.settle(200);
    }

    @Test
    public void downloadsVerifiesAppliesAndDeletesABuiltInFont() throws Exception {
        // A loopback base address means nothing is ever fetched. The request's URI is this base
        // followed by the file name, as the later assert on the recorded request shows.
        app.getSharedPreferences("book_setting", 0).edit().putString("font_download_url", "http://127.0.0.1:18089/fonts/").commit();
        Books.shelf();
        FontActivity f = fontScreen();
        assertEquals(80, ((RecyclerView) f.findViewById(R.id.listview_font)).getAdapter().getItemCount());

        long id = download(f, NAIKAI);
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(Uri.parse("http://127.0.0.1:18089/fonts/NaikaiFont-Regular.ttf"), shadowOf(shadowOf(dm).getRequest(id)).getUri());
        assertEquals("NaikaiFont-Regular.ttf", app.downloadId.get(id));

        // The real font cannot be had: the test's bytes stand for it, with its size and MD5 as the expected ones.
        byte[] font = "a font file made in the test".getBytes("UTF-8");
        // The originals are saved first so they can be restored. The format %032x pads the digest
        // to 32 hex digits, because BigInteger drops leading zeros.
        String md5 = FontActivity.builtin_font_file_md5[NAIKAI];
        int size = FontActivity.builtin_font_file_size[NAIKAI];
        FontActivity.builtin_font_file_md5[NAIKAI] = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(font)));
        FontActivity.builtin_font_file_size[NAIKAI] = font.length;
        try {
            complete(id, font);
        } finally {
            FontActivity.builtin_font_file_md5[NAIKAI] = md5;
            FontActivity.builtin_font_file_size[NAIKAI] = size;
        }
        // A passing check leaves the final name without .part, plus an .md5 sidecar, and stops
        // tracking the id.
        File file = new File(fonts, "NaikaiFont-Regular.ttf");
        assertTrue(file.exists());
        assertTrue(new File(fonts, "NaikaiFont-Regular.ttf.md5").exists());
        assertTrue(app.downloadId.isEmpty());

        // The checkbox is enabled now that the file exists. Ticking it applies the font, saves the
        // choice and closes the screen with a result whose requestCode extra is 10004.
        CheckBox apply = row(f, NAIKAI).findViewById(R.id.checkBox);
        assertTrue(apply.isEnabled());
        apply.performClick();
        assertEquals(file.getAbsolutePath(), app.font_face);
        assertEquals("NaikaiFont-Regular.ttf", app.getSharedPreferences("book_setting", 0).getString("font_face_name", ""));
        assertTrue(f.isFinishing());
        assertEquals(10004, shadowOf(f).getResultIntent().getIntExtra("requestCode", 0));

        FontActivity again = fontScreen();
        assertTrue(((CheckBox) row(again, NAIKAI).findViewById(R.id.checkBox)).isChecked());
        // On a row that is already downloaded, the same button deletes the font and its sidecar,
        // and the app falls back to "Default".
        row(again, NAIKAI).findViewById(R.id.font_family_button).performClick();
        assertFalse(file.exists());
        assertFalse(new File(fonts, "NaikaiFont-Regular.ttf.md5").exists());
        assertEquals("Default", app.font_face_name);
    }

    /** Issue 21, find 4: a download removed from the system's list (cancelled) has no row; polling drops it, the font can be downloaded again. */
    @Test
    public void removedDownloadStopsBeingTrackedAndCanBeStartedAgain() throws Exception {
        FontActivity f = fontScreen();
        long id = download(f, NAIKAI);
        ((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).remove(id);
        // Advancing the looper clock by two seconds lets the screen's polling run; the poll finds
        // no row and drops the id.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(app.downloadId.isEmpty());
        // With the map empty again, a new tap registers a fresh request under a different id.
        assertTrue(download(f, NAIKAI) != id);
    }

    @Test
    public void badDownloadIsRejectedAndACustomFontIsCopiedThenRemovedOnReset() throws Exception {
        FontActivity f = fontScreen();
        // The real size and MD5 are in place here, so nine bytes fail the check. No font is kept,
        // tracking ends and the button offers a retry.
        complete(download(f, NAIKAI), "truncated".getBytes("UTF-8"));
        assertFalse(new File(fonts, "NaikaiFont-Regular.ttf").exists());
        assertTrue(app.downloadId.isEmpty());
        assertEquals(f.getString(R.string.code_retry), row(f, NAIKAI).findViewById(R.id.font_family_button).getContentDescription());

        for (String name : new String[]{"notes.txt", "Mine.ttf"}) {
            f.onOptionsItemSelected(new RoboMenuItem(R.id.menu_font_setting_custom_font));
            Intent picker = shadowOf(f).getNextStartedActivityForResult().intent;
            Intent picked = new Intent().setData(Uri.fromFile(Books.file(name, new byte[]{1, 2, 3})));
            shadowOf(f).receiveResult(picker, Activity.RESULT_OK, picked);
            Books.settle(300);
        }
        File custom = new File(fonts, "Mine.ttf");
        assertFalse(new File(fonts, "notes.txt").exists());
        // This waits up to ten seconds for the applied name to change before the path and the
        // copied size are checked.
        Books.until(() -> "Mine.ttf".equals(app.font_face_name));
        assertEquals(custom.getAbsolutePath(), app.font_face);
        assertEquals(3, custom.length());

        FontActivity again = fontScreen();
        // Reset deletes the custom font and stores an empty font_face. The "?" default tells that
        // empty value apart from a missing key.
        again.onOptionsItemSelected(new RoboMenuItem(R.id.menu_font_setting_reset_font));
        assertFalse(custom.exists());
        assertEquals("", app.getSharedPreferences("book_setting", 0).getString("font_face", "?"));
    }
}
