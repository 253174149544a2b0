/*
 * Drives the paged TXT reader through its on-screen controls: touch events, menu buttons, the
 * floating buttons and dialogs. It reuses ReaderPagingTest's TEXT and its open, idle, words and
 * pref helpers, along with Books for opening a book. Every check then reads the activity's view
 * visibility, progress fields, saved preferences or window attributes. The @Before step sets
 * display_tofulltext to 0, so each test starts in that mode. Several tests write preferences
 * before opening a book, because the reader reads them when it starts.
 */
package org.dorvolia.weil.txtreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.slider.Slider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Reader controls: menu and exit, jumps, auto flip and scroll, rotation, full screen, brightness (J9, J10, J22-J24, J40). */
@RunWith(RobolectricTestRunner.class)
public class ReaderControlsTest {

    /**
     * The tests jump to positions such as 1234, so the book has to be longer than that.
     */
    static final String TEXT = ReaderPagingTest.TEXT;

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Before
    public void plain_text() {
        ReaderPagingTest.pref("display_tofulltext", 0);
    }

    /**
     * The down and up events land on the same point 40 ms apart on the current page view, which
     * makes a plain tap. The 300 ms idle gives the reader time to show or hide its panels.
     */
    static void centre_tap(PlainTextViewActivity a) {
        float x = a.screen_width / 2f, y = a.screen_height / 2f;
        long t = SystemClock.uptimeMillis();
        a.current_WebView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        a.current_WebView.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
        ReaderPagingTest.idle(300);
    }

    /**
     * tableLayout's children are rows, each a ViewGroup of buttons. Row 0, column 0 opens the seek
     * panel, as the tests show.
     */
    static View menu_button(PlainTextViewActivity a, int row, int column) {
        return ((ViewGroup) ((ViewGroup) a.findViewById(R.id.tableLayout)).getChildAt(row)).getChildAt(column);
    }

    /**
     * The search is depth first and returns the first EditText in child order, or null when there
     * is none.
     */
    static EditText edit_text(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = edit_text(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The auto page turn button of the menu, and its dialog answered with this number. */
    static void auto_turn(PlainTextViewActivity a, String number) {
        ((ViewGroup) a.findViewById(R.id.fab_container)).getChildAt(0).performClick();
        // The latest dialog is the one the button click just opened. Its field is filled before
        // the positive button is pressed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        edit_text(dialog.getWindow().getDecorView()).setText(number);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void centre_tap_shows_the_menu_and_back_closes_panels_then_asks_to_leave() throws Exception {
        PlainTextViewActivity a = ReaderPagingTest.open();
        // A centre tap shows both the menu table and the floating buttons, and one back press
        // hides both.
        centre_tap(a);
        assertEquals(View.VISIBLE, a.findViewById(R.id.tableLayout).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.fab_container).getVisibility());
        a.onBackPressed();
        ReaderPagingTest.idle(300);
        assertEquals(View.GONE, a.findViewById(R.id.tableLayout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.fab_container).getVisibility());

        centre_tap(a);
        menu_button(a, 0, 0).performClick();
        ReaderPagingTest.idle(300);
        assertEquals(View.VISIBLE, a.findViewById(R.id.floatWindow_seek).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.tableLayout).getVisibility());
        // Back closes an open panel first: no exit dialog is shown yet and the activity keeps
        // running.
        a.onBackPressed();
        assertEquals(View.GONE, a.findViewById(R.id.floatWindow_seek).getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(a.isFinishing());

        // With nothing left open, back asks before leaving, and only the positive answer finishes
        // the activity.
        a.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        assertFalse(a.isFinishing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ReaderPagingTest.idle(100);
        assertTrue(a.isFinishing());
    }

    @Test
    public void jumps_by_slider_and_by_number() throws Exception {
        PlainTextViewActivity a = ReaderPagingTest.open();
        centre_tap(a);
        menu_button(a, 0, 0).performClick();
        ReaderPagingTest.idle(300);
        Slider slider = a.findViewById(R.id.seekBar_prog_i);
        // A tap at the slider's middle should land near 5000; the slider's full range is taken as
        // 10000 when the target is computed.
        float x = slider.getWidth() / 2f, y = slider.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(5000, slider.getValue(), 600);
        // The target scales the slider value to a text position. For example, 5000 on a book whose
        // mBookMaxProgressI is 20000 gives 10000.
        int target = (int) (slider.getValue() / 10000.0 * a.mBookMaxProgressI);
        ReaderPagingTest.idle(1000);
        assertEquals(target, a.mBookProgress);
        String page = ReaderPagingTest.words(a.current_WebView);
        // Whitespace is stripped from both sides, so the shown page has to begin exactly at the
        // target.
        assertTrue(page, !page.isEmpty() && TEXT.substring(target).replaceAll("\\s", "").startsWith(page));

        EditText number = a.findViewById(R.id.editTextNumberTotal);
        number.requestFocus();
        // A typed number is a character position; IME_ACTION_DONE on the field performs the jump.
        number.setText("1234");
        number.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ReaderPagingTest.idle(1000);
        assertEquals(1234, a.mBookProgress);
        page = ReaderPagingTest.words(a.current_WebView);
        assertTrue(page, !page.isEmpty() && TEXT.substring(1234).replaceAll("\\s", "").startsWith(page));
    }

    @Test
    public void auto_flip_turns_after_the_set_seconds_and_auto_scroll_moves_the_list() throws Exception {
        PlainTextViewActivity a = ReaderPagingTest.open();
        // Both pages are read before the menu opens, so page2 is exactly what the next turn should
        // bring.
        String page1 = ReaderPagingTest.words(a.current_WebView);
        String page2 = ReaderPagingTest.words(a.next_WebView);
        centre_tap(a);
        auto_turn(a, "2");
        // 1.5 s into a 2 s interval the page must not have turned yet; after 3 s in total it must
        // have turned once.
        ReaderPagingTest.idle(1500);
        assertEquals(2, prefs("book_setting").getInt("auto_flip_page_second", 0));
        assertEquals(page1, ReaderPagingTest.words(a.current_WebView));
        ReaderPagingTest.idle(1500);
        assertEquals(page2, ReaderPagingTest.words(a.current_WebView));

        // With free scrolling on, a new reader opens as a scrolling list, and the same dialog sets
        // the scroll speed.
        ReaderPagingTest.pref("txt_freescroll", 1);
        PlainTextViewActivity s = Books.openTxt("book.txt", TEXT).get();
        RecyclerView list = s.findViewById(R.id.recyclerview);
        int top = list.computeVerticalScrollOffset();
        auto_turn(s, "5");
        ReaderPagingTest.idle(2000);
        // Two seconds of auto scroll must move the list by more than 100 px.
        assertTrue(list.computeVerticalScrollOffset() > top + 100);
    }

    @Test
    public void rotation_buttons_lock_the_orientation() throws Exception {
        ActivityController<PlainTextViewActivity> c = Books.openTxt("book.txt", TEXT);
        PlainTextViewActivity a = c.get();
        // A new reader starts locked to portrait. The landscape button stores 0 both for
        // orientation and for orientation_landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        a.findViewById(R.id.fab1_rot_to_landscape).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        assertEquals(0, prefs("book_setting").getInt("orientation", -1));
        assertEquals(0, prefs("book_setting").getInt("orientation_landscape", -1));

        // the device turns as asked; the original button then goes back to portrait
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange();
        Books.settle(500);
        a.findViewById(R.id.fab1_rot_to_original).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        assertEquals(1, prefs("book_setting").getInt("orientation", -1));

        // Back in portrait, the second landscape button asks for reverse landscape and stores 1 in
        // orientation_landscape.
        RuntimeEnvironment.setQualifiers("+port");
        c.configurationChange();
        Books.settle(500);
        a.findViewById(R.id.fab1_rot_to_landscape2).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, a.getRequestedOrientation());
        assertEquals(1, prefs("book_setting").getInt("orientation_landscape", -1));
    }

    @Test
    public void full_screen_and_keep_screen_on_set_the_window() throws Exception {
        // These preferences are written before opening, because the reader applies them to its
        // window at start.
        ReaderPagingTest.pref("full_screen_mode", 1);
        ReaderPagingTest.pref("full_screen_status_bar", 0);
        ReaderPagingTest.pref("full_screen_nav_bar", 0);
        ReaderPagingTest.pref("keep_screen_on", 1);
        PlainTextViewActivity a = Books.openTxt("book.txt", TEXT).get();
        int flags = a.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) != 0);
        int ui = a.getWindow().getDecorView().getSystemUiVisibility();
        // Masking keeps just the two flags under test, so other visibility bits cannot affect the
        // result.
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION,
                ui & (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));
        assertFalse(a.getSupportActionBar().isShowing());
    }

    @Test
    public void brightness_setting_sets_the_reader_window() throws Exception {
        // System brightness runs from 0 to 255, so 51 becomes 51 / 255 = 0.2 on the window's 0 to
        // 1 scale.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
        ReaderPagingTest.pref("display_brightness", 1);
        PlainTextViewActivity a = Books.openTxt("book.txt", TEXT).get();
        assertEquals(0.2f, a.getWindow().getAttributes().screenBrightness, 0.001f);

        // With the setting off, the window leaves brightness to the system with
        // BRIGHTNESS_OVERRIDE_NONE.
        ReaderPagingTest.pref("display_brightness", 0);
        a = Books.openTxt("book.txt", TEXT).get();
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, a.getWindow().getAttributes().screenBrightness, 0f);
    }
}
