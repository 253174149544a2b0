/*
 * Robolectric tests that open SettingActivity from the shelf's menu, as a user would, and move
 * between preference sub-screens by tapping rows in the fragment's RecyclerView. Each change is
 * checked both in the TxtReader application fields and in the "book_setting" preferences. The
 * classic switches in the activity layout and the preference-screen switches read and write the
 * same stored values. Further tests cover the language choice and its restart, the shelf cover
 * style, clearing settings from the debug screen, and the tutorial page and its first-run overlay.
 */
package org.dorvolia.weil.txtreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings (classic switches and preference screens), language, cover style, reset, tutorial. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * This is the one application instance that the activities update, so its fields show what a
     * tap changed.
     */
    private final TxtReader app = (TxtReader) RuntimeEnvironment.getApplication();

    private SharedPreferences prefs() {
        return app.getSharedPreferences("book_setting", 0);
    }

    /** The shelf's Settings menu item, as the user opens it. */
    private SettingActivity settings(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.menu_main_settings);
        // getNextStartedActivity takes the queued intent away, and Robolectric does not launch it,
        // so the activity is built here and settled so its fragment is in place.
        Intent intent = shadowOf(main).getNextStartedActivity();
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        Books.settle(100);
        return s;
    }

    private static PreferenceFragmentCompat screen(SettingActivity s) {
        // Gives whichever fragment now fills the settings container, so after a row is tapped this
        // returns the sub-screen.
        return (PreferenceFragmentCompat) s.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    /** The row view of a preference on the shown screen. */
    private static View row(SettingActivity s, Preference p) {
        RecyclerView list = screen(s).getListView();
        // The preference must be bound to a row that is shown; otherwise
        // findViewHolderForAdapterPosition gives null and the next step fails.
        int pos = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(p);
        return list.findViewHolderForAdapterPosition(pos).itemView;
    }

    private static void tap(SettingActivity s, Preference p) {
        row(s, p).performClick();
        Books.settle(100);
    }

    /** Taps the root screen's row that opens the named sub-screen. */
    private static PreferenceFragmentCompat open(SettingActivity s, String sub) {
        PreferenceScreen root = screen(s).getPreferenceScreen();
        for (int i = 0; i < root.getPreferenceCount(); i++) {
            // Sub-screens are nested fragment classes, so a row is matched when its fragment name
            // ends with "$" plus the simple name.
            if (root.getPreference(i).getFragment().endsWith("$" + sub)) tap(s, root.getPreference(i));
        }
        // Fails unless tapping the row really replaced the root screen.
        assertEquals(sub, screen(s).getClass().getSimpleName());
        return screen(s);
    }

    @Test
    public void everyScreenOpensAndTheWebSwitchStartsTheServer() {
        MainActivity main = Books.shelf();
        SettingActivity s = null;
        for (String sub : new String[]{"SubScreenSettingsFragment", "SubTxtSettingsFragment", "SubBooklistSettingsFragment",
                "SubReadingScreenSettingsFragment", "SubWebSettingsFragment"}) {
            // A new activity is built for each sub-screen, so each search starts from the root
            // screen.
            s = settings(main);
            assertTrue(sub, open(s, sub).getPreferenceScreen().getPreferenceCount() > 0);
        }
        // After the loop, s shows the web screen. Tapping the switch sets web_server_enabled to 1
        // and starts WebServerService.
        tap(s, screen(s).findPreference("s7b1_web_server_enabled"));
        assertEquals(1, app.web_server_enabled);
        assertEquals(WebServerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void preferenceScreensAndSwitchesShareSettings() {
        MainActivity main = Books.shelf();
        SettingActivity s = settings(main);
        // The debug entry is hidden because debug_mode is not set in this test.
        assertFalse(screen(s).findPreference("debug_setting").isVisible());
        SwitchPreferenceCompat vol = open(s, "SubFlipSettingsFragment").findPreference("s2b1_vol_button");
        assertFalse(vol.isChecked());
        tap(s, vol);
        assertTrue(vol.isChecked());
        assertEquals(1, app.vol_flip);
        assertEquals(1, prefs().getInt("vol_flip", -1));
        s.finish();

        SettingActivity again = settings(main);
        // The classic switch reads the value that the preference switch saved.
        assertTrue(((Switch) again.findViewById(R.id.switch1_vol_button)).isChecked());
        ((Switch) again.findViewById(R.id.switch2_fling_screen)).performClick();
        ((Switch) again.findViewById(R.id.switch9_epub_pagination)).performClick();
        // Each classic switch writes immediately: turning off fling saves 0 in the field, and
        // switch 9 stores epub_pagination as 0.
        assertEquals(0, app.fling_flip);
        assertEquals(0, prefs().getInt("epub_pagination", -1));
        assertFalse(((SwitchPreferenceCompat) open(again, "SubFlipSettingsFragment").findPreference("s2b2_fling_screen")).isChecked());
        // Going back returns to the root screen, where open can find the next sub-screen.
        again.onBackPressed();
        Books.settle(100);
        // "!s4b1_pagination" is shown inverted, as the classic switch 9.
        SwitchPreferenceCompat pagination = open(again, "SubEpubSettingsFragment").findPreference("s4b1_pagination");
        // With epub_pagination at 0, the inverted preference shows as checked; tapping it stores
        // 1.
        assertTrue(pagination.isChecked());
        tap(again, pagination);
        assertEquals(1, app.epub_pagination);
        assertEquals(1, prefs().getInt("epub_pagination", -1));
    }

    @Test
    public void statusBarPreviewSetsTheBatteryIconWholeInTheEmojiFont() {
        SettingActivity s = settings(Books.shelf());
        Preference bottom = open(s, "SubReadingScreenSettingsFragment").findPreference("s6b4_bottom_status_setting");
        Spanned right = (Spanned) ((TextView) row(s, bottom).findViewById(R.id.textView3_example)).getText();
        // The battery emoji is a surrogate pair. "95% " takes indices 0 to 3, so the emoji fills
        // indices 4 and 5, and the single span runs from 4 to 6.
        assertEquals("95% \uD83D\uDD0B", right.toString()); // the default right slot: battery value
        Object[] spans = right.getSpans(0, right.length(), CustomStatusLayoutPreference.CustomTypefaceSpan.class);
        assertEquals(1, spans.length);
        assertEquals(4, right.getSpanStart(spans[0]));
        assertEquals(6, right.getSpanEnd(spans[0]));
    }

    @Test
    public void debugScreenClearsAllSettings() {
        // Set before the activity opens so that the debug sub-screen can be reached.
        app.debug_mode = true;
        SettingActivity s = settings(Books.shelf());
        // Opening the shelf and settings has already saved more than 20 keys, so an empty map
        // proves that they were cleared.
        assertTrue(prefs().getAll().size() > 20);
        tap(s, open(s, "SubDebugSettingsFragment").findPreference("clear_all_preference"));
        assertTrue(prefs().getAll().isEmpty());
    }

    @Test
    public void languageChoiceIsStoredAndRestartsTheApp() {
        SettingActivity s = settings(Books.shelf());
        Preference lang = open(s, "SubGeneralSettingsFragment").findPreference("s1b1_lang");
        Spinner spinner = row(s, lang).findViewById(R.id.spinner);
        // Index 3 stores local = 3 and localcode "en", then shows a dialog whose positive button
        // restarts the app.
        spinner.setSelection(3);
        Books.settle(100);
        assertEquals(3, prefs().getInt("local", -1));
        assertEquals("en", prefs().getString("localcode", ""));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Books.settle(100);
        Intent restart = shadowOf(s).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK makes the new shelf replace the existing task.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        MainActivity shelf = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        // The rebuilt shelf has its configuration set to the saved language.
        assertEquals("en", shelf.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void coverStyleChangesTheShelf() throws Exception {
        MainActivity main = Books.shelf();
        // A book is opened first so that the shelf has a cover at position 0.
        Books.openWith(Books.txt("cover.txt", "Chapter 1\nText.\n"));
        SettingActivity s = settings(main);
        ((Spinner) s.findViewById(R.id.book_theme_spinner)).setSelection(1);
        Books.settle(100);
        assertEquals(1, prefs().getInt("book_theme", -1));
        s.finish();
        MainActivity shelf = Books.shelf();
        RecyclerView books = shelf.findViewById(R.id.book_list_recyclerview);
        ImageView cover = books.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.book_cover_imageview);
        assertEquals(MainActivity.book_img_id[1], shadowOf(cover.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tutorialPageAndFirstRunOverlay() throws Exception {
        MainActivity main = Books.shelf();
        shadowOf(main).clickMenuItem(R.id.menu_main_tutorial);
        WebViewActivity help = Robolectric.buildActivity(WebViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("file:///android_asset/tutorial.html", shadowOf((WebView) help.findViewById(R.id.webView)).getLastLoadedUrl());
        // Reading one byte shows that the tutorial asset exists and is not empty.
        assertTrue(help.getAssets().open("tutorial.html").read() > 0);

        // The overlay is shown on a first reading; tapping it hides it and saves tutorial = 1.
        View overlay = Books.openTxt("first.txt", "Chapter 1\nSome text.\n").get().findViewById(R.id.tutorial_layout);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        overlay.performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(1, prefs().getInt("tutorial", 0));
        MainActivity shelf = Books.shelf();
        ((RecyclerView) shelf.findViewById(R.id.book_list_recyclerview)).findViewHolderForAdapterPosition(0).itemView.performClick();
        View second = Books.reader(shelf).get().findViewById(R.id.tutorial_layout);
        assertEquals(View.GONE, second.getVisibility());
    }
}
