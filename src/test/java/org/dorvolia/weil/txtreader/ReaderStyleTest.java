/*
 * Robolectric tests that drive the reader's style panels by clicking views found by their shown
 * text or by id, then check two things: the ints saved in the "book_setting" preferences, and the
 * HTML that the reader's current page holds. Each test opens a book through Books and changes one
 * group of settings: colours, texture, layout sliders, margins, vertical text or an imported font.
 * Books.settle runs between steps so that posted UI work finishes before anything is asserted.
 * Values committed to the preferences before openTxt are the ones the reader starts with, so
 * several tests write a value first. The last test calls ProcessText.getHtmlCode directly, with no
 * activity.
 */
package org.dorvolia.weil.txtreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.slider.Slider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The reader's look: colours, texture, text layout, margins, vertical text and fonts (J15-J20). */
@RunWith(RobolectricTestRunner.class)
public class ReaderStyleTest {

    /**
     * The first line mixes ASCII, CJK corner brackets and digits. It is followed by 60 copies of
     * the alphabet, so the page fills every row and the layout test can predict a row's letters
     * from the line length alone.
     */
    private static final String TEXT = "Hello, \u300cworld\u300d 12!\n" + "abcdefghijklmnopqrstuvwxyz\n".repeat(60);

    private static SharedPreferences prefs(String file) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    private static int pref(String key) {
        // Gives -1 for a key that was never written, so an expected -1 would mean the setting is
        // absent.
        return prefs("book_setting").getInt(key, -1);
    }

    private static String fontPrefs() {
        // Joins the font path and the display name with "|". After the font is cleared, the result
        // "|Default" shows that the path was stored as an empty string, because a missing key
        // would print as "null".
        return prefs("book_setting").getString("font_face", null) + "|" + prefs("book_setting").getString("font_face_name", null);
    }

    /** Views under root showing this text (the panel buttons have no ids). */
    private static List<View> withText(View root, String text) {
        List<View> found = new ArrayList<>();
        // The walk is depth first: the root is checked before its children, and children are
        // visited in index order, so get(0) in click is the first match in tree order.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) found.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(withText(((ViewGroup) root).getChildAt(i), text));
        }
        return found;
    }

    private static void click(Activity a, String text) {
        // Throws IndexOutOfBoundsException when no view shows the text; when several views show
        // it, only the first in tree order is clicked.
        withText(a.getWindow().getDecorView(), text).get(0).performClick();
        Books.settle(300);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        Books.settle(300);
    }

    /** A finger pressed on the slider and released at its right end. */
    private static void dragToEnd(Slider s) {
        long t = SystemClock.uptimeMillis();
        // Targets the slider's right edge at mid height and sends down, move and up at the same
        // point, so the thumb ends at the maximum. The slider must already be laid out; a width of
        // 0 would put the touch at the left end.
        float x = s.getWidth(), y = s.getHeight() / 2f;
        s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        s.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y, 0));
        s.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
        Books.settle(300);
    }

    private static String page(PlainTextViewActivity r) {
        return Books.page(r.current_WebView);
    }

    private static int rows(PlainTextViewActivity r) {
        // The limit -1 keeps trailing empty pieces, so n occurrences always give n + 1 pieces. For
        // example, "a<span>b<span>" splits into 3 pieces, which counts 2 rows. The default split
        // would drop the empty last piece and count only 1.
        return page(r).split("<span>", -1).length - 1;
    }

    @Test
    public void colourDialogAndPresetsSaveThemeColoursAndRerenderThePage() throws Exception {
        // Committed before the book opens, so the reader starts with this theme; the assertions
        // below read the keys with the "_blue" suffix.
        prefs("book_setting").edit().putInt("theme", 4).commit();
        PlainTextViewActivity r = Books.openTxt("colour.txt", TEXT).get();
        click(r, "Colors");
        click(r, R.id.button_textColor);
        Dialog d = ((DialogFragment) r.getSupportFragmentManager().findFragmentByTag("color-picker-dialog")).getDialog();
        EditText hex = d.findViewById(com.jaredrummler.android.colorpicker.R.id.cpv_hex);
        hex.requestFocus();
        // In ARGB, 0xFF123456 has alpha FF, red 0x12 = 18, green 0x34 = 52 and blue 0x56 = 86.
        // That matches the CSS rgba(18, 52, 86, 1.0), where a full alpha of 255 is written as 1.0.
        hex.setText("FF123456"); // typed into the picker's hex field
        ((AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Books.settle(300);
        assertEquals(0xFF123456, pref("font_color_blue"));
        assertTrue(page(r).contains("color:rgba(18, 52, 86, 1.0);"));

        // get(1) takes the second "Aa" sample in the colour panel. It saves black text on
        // 0xFFDBFFC0, which is 219, 255, 192 as rgba in the page CSS.
        withText(r.findViewById(R.id.floatWindow_color), "Aa").get(1).performClick();
        Books.settle(300);
        assertEquals(0xFF000000, pref("font_color_blue"));
        assertEquals(0xFFDBFFC0, pref("bg_color_blue"));
        assertTrue(page(r).contains("background-color:rgba(219, 255, 192, 1.0)"));
        assertTrue(page(r).contains("color:rgba(0, 0, 0, 1.0);"));
    }

    @Test
    public void colourDialogIsRestoredWhenTheReaderIsRecreated() throws Exception {
        ActivityController<PlainTextViewActivity> c = Books.openTxt("turn.txt", TEXT);
        click(c.get(), "Colors");
        click(c.get(), R.id.button_textColor);
        // recreate destroys and rebuilds the activity, and the fragment manager brings back the
        // picker under its tag. The assertion checks that the restored dialog's window uses the
        // same system UI flags as the reader.
        c.recreate(); // a rotation while the picker is shown
        Books.settle(300);
        DialogFragment again = (DialogFragment) c.get().getSupportFragmentManager().findFragmentByTag("color-picker-dialog");
        assertEquals(c.get().systemui_int, again.getDialog().getWindow().getDecorView().getSystemUiVisibility());
    }

    @Test
    public void textureTileAndOpacitySliderDrawTheFreeScrollBackground() throws Exception {
        prefs("book_setting").edit().putInt("txt_freescroll", 1).commit();
        PlainTextViewActivity r = Books.openTxt("texture.txt", TEXT).get();
        ImageView bg = r.findViewById(R.id.imageView_bg);
        // In free-scroll mode the texture is drawn in imageView_bg, which starts empty until a
        // tile is chosen.
        assertNull(bg.getDrawable());
        click(r, "Texture");
        click(r, R.id.texture_image5);
        assertEquals(5, pref("texture_type"));
        assertNotNull(bg.getDrawable());
        // A newly chosen tile is drawn at alpha 127 out of 255. The slider's right end saves 20
        // and draws the tile fully opaque at 255.
        assertEquals(127, bg.getImageAlpha());
        dragToEnd(r.findViewById(R.id.seekBar_texture_alpha));
        assertEquals(20, pref("texture_alpha"));
        assertEquals(255, bg.getImageAlpha());
        // This button resets texture_type to 0 and takes the drawable off the view.
        click(r, R.id.button_setting_texture);
        assertEquals(0, pref("texture_type"));
        assertNull(bg.getDrawable());
    }

    @Test
    public void textureTileAndOpacitySliderDrawTheCustomRenderedPage() throws Exception {
        prefs("book_setting").edit().putInt("txt_custom_render", 1).commit();
        PlainTextViewActivity r = Books.openTxt("render.txt", TEXT).get();
        // In custom-render mode the texture goes into the render's own ImageView rather than
        // imageView_bg.
        ImageView bg = r.current_Render.imageView;
        assertNull(bg.getDrawable());
        click(r, "Texture");
        click(r, R.id.texture_image3);
        assertNotNull(bg.getDrawable());
        assertEquals(127, bg.getImageAlpha());
        dragToEnd(r.findViewById(R.id.seekBar_texture_alpha));
        assertEquals(255, bg.getImageAlpha());
        click(r, R.id.button_setting_texture);
        assertNull(bg.getDrawable());
    }

    /** Layout panel: picks a setting, moves its slider by a button (or drags it to its end), closes the panel. */
    private static void adjust(PlainTextViewActivity r, String setting, String button, int slider) {
        // "Layout" is clicked at the start and at the end, so every call opens and then closes the
        // panel. The slider id is used only when button is null, which is why callers pass 0
        // otherwise.
        click(r, "Layout");
        click(r, setting);
        if (button != null) click(r, button); else dragToEnd(r.findViewById(slider));
        click(r, "Layout");
    }

    @Test
    public void layoutSlidersSaveAndRelayoutThePage() throws Exception {
        PlainTextViewActivity r = Books.openTxt("layout.txt", TEXT).get();
        // Both values are read from the application before any change; the first page has exactly
        // line_count rows.
        int width = ((TxtReader) r.getApplication()).width_text_length, lines = ((TxtReader) r.getApplication()).line_count;
        assertEquals(lines, rows(r));
        adjust(r, "Line length", "+", 0);
        assertEquals(width + 1, pref("width_text_length_h"));
        // With one more character per row, an alphabet row holds the first width + 1 letters after
        // ProcessText.toFullText. The page is passed as the failure message.
        assertTrue(page(r), page(r).contains("<span>" + ProcessText.toFullText("abcdefghijklmnopqrstuvwxyz".substring(0, width + 1)) + "</span>"));
        adjust(r, "Lines", "-", 0);
        assertEquals(lines - 1, pref("line_count_h"));
        assertEquals(lines - 1, rows(r));
        // Dragging the font size slider to its end saves 150; one press of "+" on line height
        // gives 11, and one on letter space gives 1.
        adjust(r, "Font size", null, R.id.seekBar_font_size);
        adjust(r, "Line height", "+", 0);
        adjust(r, "Letter space", "+", 0);
        assertEquals(150, pref("font_size"));
        assertEquals(11, pref("line_space_h"));
        assertEquals(1, pref("letter_space_h"));
        // The saved line_space_h of 11 appears as 1.1em, and letter_space_h of 1 as 1px.
        assertTrue(page(r), page(r).contains("font-size:150px;line-height:1.1em;letter-spacing:1px;"));
    }

    @Test
    public void marginsGoToTheGlobalProfileOrToThisBook() throws Exception {
        PlainTextViewActivity r = Books.openTxt("margin.txt", TEXT).get();
        click(r, "Layout");
        click(r, "Margins");
        // One press adds a pixel to the global left margin. The CSS padding order is top, right,
        // bottom, left, so the 1px is the last value.
        click(r, R.id.button_add_padding_left);
        assertEquals(1, pref("display_padding_left_txt"));
        assertTrue(page(r).contains("padding:12px 0px 0px 1px;"));

        click(r, R.id.border_spinner_textView);
        Dialog chooser = ShadowDialog.getLatestDialog();
        ViewGroup custom = chooser.findViewById(android.R.id.custom);
        ((ViewGroup) ((ViewGroup) custom.getChildAt(0)).getChildAt(0)).getChildAt(1).performClick();
        Books.settle(300);
        assertEquals("1", prefs("book_info").getString(r.mBookMd5 + "border_option", ""));
        assertTrue(page(r).contains("padding:12px 0px 0px 0px;"));
        EditText right = r.findViewById(R.id.editText_padding_right);
        right.setText("7");
        // IME_ACTION_DONE commits the field. The value goes into the book's padding string while
        // the global right margin stays 0, and the page shows 7px as the right padding.
        right.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Books.settle(300);
        assertEquals("0/12/7/0", prefs("book_info").getString(r.mBookMd5 + "padding", ""));
        assertEquals(0, pref("display_padding_right_txt"));
        assertTrue(page(r).contains("padding:12px 7px 0px 0px;"));
    }

    @Test
    public void verticalTextAndFullWidthSwitchesChangeThePage() throws Exception {
        MainActivity main = Books.shelf();
        Books.openWith(Books.txt("vertical.txt", TEXT));
        // peek leaves the intent queued for Books.reader to start, and the same intent is used
        // later to reopen the book.
        Intent open = shadowOf(main).peekNextStartedActivity();
        PlainTextViewActivity r = Books.reader(main).get();
        assertFalse(page(r).contains("writing-mode"));
        // By default, Latin letters are shown as full-width forms, here of "Hello".
        assertTrue(page(r).contains("\uff28\uff45\uff4c\uff4c\uff4f"));

        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_main_settings));
        // The three switches turn on vertical text, turn on vertical replacement and toggle
        // full-width conversion; the later page shows ASCII "Hello", so full width ends up off.
        Activity settings = Robolectric.buildActivity(SettingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((CompoundButton) settings.findViewById(R.id.switch13_txt_vertical)).performClick();
        ((CompoundButton) settings.findViewById(R.id.switch14_vertical_replace)).performClick();
        ((CompoundButton) settings.findViewById(R.id.switch6_tofulltext)).performClick();
        settings.finish();
        r.finish();
        // The reader is rebuilt from the original intent so that it reads the new settings; the
        // longer settle gives the first page time to render.
        PlainTextViewActivity again = Robolectric.buildActivity(PlainTextViewActivity.class, open).setup().visible().get();
        Books.settle(1500);
        String html = page(again);
        assertTrue(html, html.contains("writing-mode:vertical-rl;"));
        // The page keeps ASCII letters, a full-width comma and the vertical presentation form of
        // the corner bracket.
        assertTrue(html, html.contains("Hello\uff0c \ufe41wor"));
    }

    @Test
    public void importedFontIsCopiedAndUsedUntilCleared() throws Exception {
        PlainTextViewActivity r = Books.openTxt("font.txt", TEXT).get();
        click(r, "More");
        click(r, R.id.font_face_textView);
        ShadowActivity.IntentForResult picker = shadowOf(r).getNextStartedActivityForResult();
        // The font chooser uses request code 10002 and wraps an ACTION_OPEN_DOCUMENT intent in
        // EXTRA_INTENT.
        assertEquals(10002, picker.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, ((Intent) picker.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        File font = Books.file("Demo.ttf", new byte[]{0, 1, 0, 0, 0, 4, 0, 0});
        // Delivers the picked file's URI as the chooser's result, as the system would.
        shadowOf(r).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(font)));
        File copy = new File(r.getExternalFilesDir(null), "font/Demo.ttf");
        // Books.until polls until the page gains @font-face, because the copy into the app's font
        // folder and the re-render finish only after the result is handled.
        assertTrue(Books.until(() -> page(r).contains("@font-face")));
        assertTrue(copy.isFile());
        assertEquals(copy.getAbsolutePath() + "|Demo.ttf", fontPrefs());
        assertTrue(page(r).contains("src:url(\"file://" + copy.getAbsolutePath() + "\")"));

        // "Default" deletes the copied file and saves an empty path with the name "Default".
        click(r, "Default");
        assertFalse(copy.exists());
        assertEquals("|Default", fontPrefs());
        assertFalse(page(r).contains("@font-face"));
    }

    @Test
    public void pageHtmlRules() {
        // All arguments are positional. The assertions below show what this call gives:
        // vertical-lr text, the first colour for text and the second for the background, and no
        // centring, shadow or custom font.
        String v = ProcessText.getHtmlCode("\u300ca\u300d(b)\nc", "rgba(1, 2, 3, 1.0)", "rgba(4, 5, 6, 1.0)", "rgba(0, 0, 0, 0.0)", "",
                20, 10, 3, "0", 1.5f, 2, 0.0, 1, 1, 0, 1, -5, 4, 3, 2);
        assertTrue(v, v.contains("writing-mode:vertical-lr;"));
        assertFalse(v.contains("margin:auto") || v.contains("text-shadow") || v.contains("@font-face"));
        // vertical forms replace CJK brackets before the full-width step, so ASCII brackets stay upright
        assertTrue(v, v.contains("<span>\ufe41\uff41\ufe42\uff08\uff42\uff09</span>"));
        // A short row is filled out with ideographic spaces.
        assertTrue(v, v.contains("<span>\uff43\u3000\u3000</span>"));
        assertTrue(v, v.contains("padding:4px 3px 2px 0px;text-align:justify;color:rgba(1, 2, 3, 1.0);"));
        assertTrue(v, v.contains("font-size:20px;line-height:1.5em;letter-spacing:2px;"));
        assertTrue(v.contains("background-color:rgba(4, 5, 6, 1.0)"));

        // Here the font path is not empty and the shadow argument is "2", while the first call
        // passed "" and "0".
        String h = ProcessText.getHtmlCode("\u300ca<b\u300d", "red", "blue", "rgba(9, 9, 9, 1.0)", "/x/f.ttf",
                20, 6, 3, "2", 1.0f, 0, 0.0, 0, 0, 0, 1, 0, 0, 0, 0);
        assertFalse(h.contains("writing-mode"));
        // "<" is escaped as &lt;, and in horizontal mode the corner brackets keep their usual
        // forms.
        assertTrue(h, h.contains("<span>\u300ca&lt;b\u300d\u3000</span>"));
        // The shadow argument "2" becomes a 2px offset in the fourth colour; justification then
        // also applies to the last line.
        assertTrue(h.contains("text-shadow: 2px 2px 1px rgba(9, 9, 9, 1.0);margin:auto;text-align-last:justify;"));
        // The font path is turned into a file URL inside @font-face.
        assertTrue(h.contains("src:url(\"file:///x/f.ttf\")"));
        // The horizontal page also carries this fixed CJK text.
        assertTrue(h.contains("\u5df2\u5230\u6700\u7d42\u9801"));
    }
}
