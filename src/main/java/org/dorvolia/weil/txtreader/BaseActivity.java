/*
 * Sets the UI locale and dialog theme before each activity's context is attached, loads every
 * stored option into the shared TxtReader application object, and provides helpers that the app's
 * screens call. Options live in the "book_setting" preferences. Per-book state is split between
 * "book_progress" for reading positions and "book_info" for other fields, and both key entries by
 * the book's md5 string plus a suffix. Uri-based file helpers try a plain File path, then a
 * DocumentFile, then a ContentResolver stream, and fall through to the next route on any
 * exception. Static helpers cover charset detection, byte and string conversion, path and padding
 * utilities, random names, and writing files through a locked memory map.
 */
package org.dorvolia.weil.txtreader;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.google.common.io.Files;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import org.mozilla.intl.chardet.nsDetector;
import org.mozilla.universalchardet.UniversalDetector;

/**
 * Activities extend this class to get locale, theme and settings handling. Its instance fields are
 * set in attachBaseContext, which the framework calls before onCreate.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * 0 for traditional Chinese, 1 for simplified Chinese, 2 for anything else, as get_lang_code
     * computes it. It stays 0 until attachBaseContext has run.
     */
    public int lang_code = 0;
    /**
     * Stays the dark dialog style unless the stored theme setting is non-zero, in which case
     * attachBaseContext switches it to the light style.
     */
    public int default_alertDialog_theme = R.style.AlertDialogThemeDark;
    /**
     * Values a status bar slot can hold. The index is the one CustomStatusLayoutPreference's
     * getExampleText gives for each name, so the order must stay as it is.
     */
    public static final String[] DISPLAY_SCREEN_VALUE_ARRAY = {
            "screen_value_chapter_name", "screen_value_time_hhmm", "screen_value_chapter_prog_percent",
            "screen_value_chapter_prog_value", "screen_value_book_name", "screen_value_book_prog_percent",
            "screen_value_book_chapter_prog_value", "screen_value_battery_value", "screen_value_total_value",
            "screen_value_empty_value", "screen_value_battery_time_hhmm_value", "screen_value_time_hhmm_battery_value",
            "screen_value_time_hhmm_no_icon", "screen_value_battery_value_no_icon"};

    @Override
    protected void attachBaseContext(Context newBase) {
        // Preferences are read from newBase because this activity cannot serve as a context until
        // super.attachBaseContext has returned.
        SharedPreferences mysp;
        mysp = newBase.getSharedPreferences("book_setting", Context.MODE_PRIVATE);
        // "system", and any value other than tw, cn or en, keeps the device default locale.
        String localcode = mysp.getString("localcode", "system");
        Locale locale = Locale.getDefault();
        if (localcode.equals("tw")) {
            locale = Locale.TRADITIONAL_CHINESE;
        } else if (localcode.equals("cn")) {
            locale = Locale.SIMPLIFIED_CHINESE;
        } else if (localcode.equals("en")) {
            locale = Locale.ENGLISH;
        }

        // The chosen locale is set on the configuration, and a context is created from it, so
        // every resource lookup in this activity uses that language.
        Configuration config = newBase.getResources().getConfiguration();
        config.setLocale(locale);
        lang_code = get_lang_code(locale);
        if (mysp.getInt("theme", 0) != 0) {
            default_alertDialog_theme = R.style.AlertDialogThemeLight;
        }
        super.attachBaseContext(newBase.createConfigurationContext(config));
    }

    /**
     * && binds tighter than ||, so each branch reads as "zh with a matching country" or "identity
     * with the constant". For example, zh-TW and zh-HK give 0, zh-CN gives 1, zh-SG falls to the
     * plain zh branch and gives 0, and en-US gives 2.
     */
    public int get_lang_code(Locale locale) {
        String code_Language = locale.getLanguage();
        String Country = locale.getCountry();
        if (code_Language.toLowerCase().equals("zh") && (Country.toUpperCase().equals("TW") || Country.toUpperCase().equals("HK")) || locale == Locale.TRADITIONAL_CHINESE) {
            return 0;
        } else if (code_Language.toLowerCase().equals("zh") && (Country.toUpperCase().equals("CN")) || locale == Locale.SIMPLIFIED_CHINESE) {
            return 1;
        } else if (code_Language.toLowerCase().equals("zh")) {
            return 0;
        } else {
            return 2;
        }
    }

    /**
     * When write access is missing, both storage permissions are requested with request code 0.
     * The answer arrives later in AskDiskActivity's permission-result callback, so access is not
     * granted yet when this method returns.
     */
    public void check_and_AskDiskPermission(Context activity, Activity AskDiskActivity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Log.i("info", "無檔案權限！");
            ActivityCompat.requestPermissions(AskDiskActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
        } else {
            Log.i("info", "有檔案讀寫權限！");
        }
    }

    /**
     * Focus is taken at once, but the soft keyboard is asked for 300 ms later through a post on
     * the view.
     */
    public void show_keyboard_focus_on(final View view) {
        view.requestFocus();
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(view, 0);
            }
        }, 300);
    }

    /**
     * Copies every stored option into the shared TxtReader object. Each read_config_int call with
     * a default writes that default back when the key is absent, so after the first run every int
     * key listed here exists in book_setting. Most flags are 0/1 ints. lock_onlongclick is
     * converted with int_to_bool, so only a stored 1 counts as true.
     */
    public void init_all_setting(TxtReader app) {
        app.theme = read_config_int("theme", 0);
        app.book_theme = read_config_int("book_theme", 0);
        app.anim_type = read_config_int("anim_type", 5);
        app.vol_flip = read_config_int("vol_flip", 0);
        app.fling_flip = read_config_int("fling_flip", 1);
        app.touch_flip = read_config_int("touch_flip", 1);
        app.full_screen_mode = read_config_int("full_screen_mode", 0);
        app.full_screen_status_bar = read_config_int("full_screen_status_bar", 1);
        app.full_screen_nav_bar = read_config_int("full_screen_nav_bar", 1);

        app.keep_screen_on = read_config_int("keep_screen_on", 1);
        app.confirm_del_bookmark = read_config_int("confirm_del_bookmark", 1);//default true
        app.confirm_rename_bookmark = read_config_int("confirm_rename_bookmark", 1);//default true
        app.confirm_jump = read_config_int("confirm_jump", 1);//default true
        app.confirm_exit = read_config_int("confirm_exit", 1);


        app.auto_add_chapter_number = read_config_int("auto_add_chapter_number", 1);
        app.auto_flip_page_second = read_config_int("auto_flip_page_second", 20);
        app.auto_scroll_px = read_config_int("auto_scroll_px", 1);

        app.auto_check_update = read_config_int("auto_check_update", 1);

        app.display_tofulltext = read_config_int("display_tofulltext", 1);
        app.display_tovertical = read_config_int("display_tovertical", 0);
        app.display_vertically = read_config_int("display_vertically", 0);
        app.display_vertically_direct = read_config_int("display_vertically_direct", 1);

        app.display_status_method = read_config_int("display_status_method", 0);
        app.epub_css_enabled = read_config_int("epub_css_enabled", 1);
        app.epub_override_css = read_config_int("epub_override_css", 1);
        app.epub_pagination = read_config_int("epub_pagination", 1);


        app.epub_end_line = read_config_int("epub_end_line", 0);
        app.epub_end_horizon_scrollbar = read_config_int("epub_end_horizon_scrollbar", 0);
        app.epub_vertical_scroll = read_config_int("epub_vertical_scroll", 0);
        // read_config_and_set_int stores and returns its default without reading anything, so this
        // colour is reset to 0xFF808080 every time the settings are loaded.
        app.epub_end_line_color = read_config_and_set_int("epub_end_line_color", 0xFF808080);

        app.font_face = read_config_str("font_face", "");
        app.font_face_name = read_config_str("font_face_name", "Default");
        app.lock_onlongclick = int_to_bool(read_config_int("lock_onlongclick", 0));
        app.texture_type = read_config_int("texture_type", 0);
        app.texture_alpha = read_config_int("texture_alpha", 10);

        app.txt_freescroll = read_config_int("txt_freescroll", 0);
        app.txt_display_fastscroller = read_config_int("txt_display_fastscroller", 1);

        app.txt_custom_render = read_config_int("txt_custom_render", 0);
        app.key_flip = read_config_int("key_flip", 0);
        app.full_screen_status_bar_cutout = read_config_int("full_screen_status_bar_cutout", 0);
        app.display_brightness = read_config_int("display_brightness", 0);
        app.display_breakLine = read_config_int("display_breakLine", 0);
        app.display_removeLine = read_config_int("display_removeLine", 0);
        app.txt_jump_chap_button = read_config_int("txt_jump_chap_button", 0);
        app.auto_detect_encode = read_config_int("auto_detect_encode", 1);
        app.default_encode = read_config_int("default_encode", 0);
        app.display_pin = read_config_int("display_pin", 0);
        app.display_rating = read_config_int("display_rating", 0);
        app.display_rating_book = read_config_int("display_rating_book", 0);
        app.display_rating_dir = read_config_int("display_rating_dir", 0);
        app.tts_sleep_timer_minutes = read_config_int("tts_sleep_timer_minutes", 10);

        app.display_status_font_size = read_config_int("display_status_font_size", 12);
        // read_config_str with a default does not write the default back, unlike read_config_int.
        // Each slot default is a name from DISPLAY_SCREEN_VALUE_ARRAY.
        app.display_screen_config.put("screen_layout_top", read_config_str("screen_layout_top", "screen_layout_two"));
        app.display_screen_config.put("screen_top_left", read_config_str("screen_top_left", "screen_value_chapter_name"));
        app.display_screen_config.put("screen_top_center", read_config_str("screen_top_center", "screen_value_empty_value"));
        app.display_screen_config.put("screen_top_right", read_config_str("screen_top_right", "screen_value_time_hhmm"));
        app.display_screen_config.put("screen_layout_bottom", read_config_str("screen_layout_bottom", "screen_layout_two"));
        app.display_screen_config.put("screen_bottom_left", read_config_str("screen_bottom_left", "screen_value_book_prog_percent"));
        app.display_screen_config.put("screen_bottom_center", read_config_str("screen_bottom_center", "screen_value_empty_value"));
        app.display_screen_config.put("screen_bottom_right", read_config_str("screen_bottom_right", "screen_value_battery_value"));

        app.web_server_enabled = read_config_int("web_server_enabled", 0);
        app.web_server_for_upload = read_config_int("web_server_for_upload", 1);
        app.web_server_for_read = read_config_int("web_server_for_read", 1);
        app.web_server_port = read_config_int("web_server_port", 8089);
        app.web_need_login = read_config_int("web_need_login", 0);
        app.web_auth_username = read_config_str("web_auth_username", "");
        app.web_auth_password = read_config_str("web_auth_password", "");
        app.web_ip_filter = read_config_int("web_ip_filter", 1);
        app.web_white_list = read_config_str("web_white_list", "");
        app.web_black_list = read_config_str("web_black_list", "");
        app.font_download_url = read_config_str("font_download_url", "http://127.0.0.1:8089/font/");
    }

    /**
     * Applies the AppThemeN style chosen by the "theme" setting, as the screens do in onCreate.
     * with_action_bar false picks the _NoActionBar variant. Theme 1 keeps the manifest theme. Must
     * run before setContentView.
     */
    public void setCustomTheme(boolean with_action_bar) {
        TxtReader app = (TxtReader) getApplicationContext();
        // The value is read again here, so the theme is correct even if init_all_setting has not
        // run yet or the setting changed since it did.
        app.theme = read_config_int("theme", 0);
        // The array index equals the theme setting: 0 gives AppTheme2, 2 gives AppTheme3, and so
        // on up to 7, which gives AppTheme8. Slot 1 holds 0, and the check below never passes that
        // slot to setTheme.
        int[] themes = {R.style.AppTheme2, 0, R.style.AppTheme3, R.style.AppTheme4, R.style.AppTheme5, R.style.AppTheme6, R.style.AppTheme7, R.style.AppTheme8};
        int[] themes_no_action_bar = {R.style.AppTheme2_NoActionBar, 0, R.style.AppTheme3_NoActionBar, R.style.AppTheme4_NoActionBar, R.style.AppTheme5_NoActionBar, R.style.AppTheme6_NoActionBar, R.style.AppTheme7_NoActionBar, R.style.AppTheme8_NoActionBar};
        // Values below 0, above 7, or exactly 1 keep the theme from the manifest.
        if (app.theme >= 0 && app.theme < themes.length && app.theme != 1) {
            setTheme(with_action_bar ? themes[app.theme] : themes_no_action_bar[app.theme]);
        }
    }

    /**
     * Relaunches the app's entry activity in a fresh task, so every screen is created again (for
     * example with a new locale).
     */
    public static void restartApplication(Context context) {
        // makeRestartActivityTask clears the existing task, so the launch activity becomes the
        // root of a new one.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        context.startActivity(Intent.makeRestartActivityTask(launch.getComponent()));
    }

    public static int bool_to_int(boolean source) {
        return source ? 1 : 0;
    }

    /**
     * Only exactly 1 is true. Values such as 2 or -1 give false.
     */
    public static boolean int_to_bool(int source) {
        return source == 1;
    }

    /**
     * Text form of int_to_bool: only 1 gives "true".
     */
    public static String int_to_bool_str(int source) {
        if (source == 1) {
            return "true";
        } else {
            return "false";
        }
    }


    /**
     * Takes seconds since the epoch, not milliseconds. For example, 86400 formats the start of the
     * second day in UTC, shown in the default locale and time zone in medium style. On any error
     * the placeholder string is returned instead.
     */
    public static String getDate(long seconds) {
        String date_str = "<錯誤！>";
        try {
            date_str = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date(seconds * 1000));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return date_str;
    }

    /**
     * Same as getDate, but uses the short date and time style.
     */
    public static String getDate_short(long seconds) {
        String date_str = "<錯誤！>";
        try {
            date_str = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(seconds * 1000));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return date_str;
    }

    /**
     * Sums file lengths recursively. listFiles returns null for a non-directory or an unreadable
     * directory, so the loop throws. The exception is swallowed and the sum so far is returned,
     * which makes such a subtree count as 0.
     */
    public static long folderSize(File directory) {
        long length = 0;
        try {
            for (File file : directory.listFiles()) {
                if (file.isFile())
                    length += file.length();
                else
                    length += folderSize(file);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return length;
    }

    /**
     * The thresholds are strictly greater-than. 1024 bytes gives "1024 Bytes", 1536 gives "1.5
     * KiB", and exactly 1048576 still gives "1024.0 KiB".
     */
    public static String get_readable_size_str(long size_bytes) {
        String result_str;
        if (size_bytes > 1048576) {//大於1024*1024
            result_str = String.valueOf(round(size_bytes / (1024.0 * 1024.0), 3)) + " MiB";
        } else if (size_bytes > 1024) {//大於1KB
            result_str = String.valueOf(round(size_bytes / (1024.0), 3)) + " KiB";
        } else {
            result_str = String.valueOf(size_bytes) + " Bytes";
        }
        return result_str;

    }

    /**
     * The array is sized from file.length() cast to int. A missing or unreadable file gives an
     * empty array rather than null.
     */
    public static byte[] readFile_bg(String filepath) {
        byte[] buffer;
        File file = new File(filepath);
        try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(file))) {

            int size = (int) file.length();
            buffer = new byte[size];

            input.read(buffer, 0, size);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return new byte[]{};
        } catch (IOException e) {
            e.printStackTrace();
            return new byte[]{};
        }
        return buffer;
    }

    /**
     * Pattern.quote makes the delimiter literal, and the limit of -1 keeps trailing empty parts.
     * For example, "a,,b," split on "," gives "a", "", "b" and "".
     */
    public static String[] fast_split(String text, String delimiter) {
        return text.split(Pattern.quote(delimiter), -1);
    }

    /**
     * Empty or unparsable input gives -1, so a stored "-1" and garbage look the same to callers. A
     * null argument throws from equals.
     */
    public static int str_to_int(String in) {
        int out = -1;
        if (in.equals("")) {
            return -1;
        }
        try {
            out = Integer.valueOf(in);
        } catch (Exception ex) {
            return -1;
        }
        return out;
    }

    /**
     * Long version of str_to_int, with the same -1 convention for empty or unparsable input.
     */
    public static long str_to_long(String in) {
        long out = -1;
        if (in.equals("")) {
            return -1;
        }
        try {
            out = Long.valueOf(in);
        } catch (Exception ex) {
            return -1;
        }
        return out;
    }

    /**
     * Only "1" or "true" in any letter case gives true. Everything else, including "yes", gives
     * false.
     */
    public static boolean str_to_bool(String in) {
        if (in.equals("1")
                || in.toLowerCase().equals("true")) {
            return true;
        } else if (in.equals("0")
                || in.toLowerCase().equals("false")) {
            return false;
        } else return false;
    }

    /**
     * Going through Double.toString keeps the short decimal form. So 2.675 rounds half-up to 2.68,
     * instead of 2.67 from its binary expansion. The result is then narrowed to float.
     */
    public static float round(double value, int places) {
        BigDecimal bd = new BigDecimal(Double.toString(value));
        bd = bd.setScale(places, BigDecimal.ROUND_HALF_UP);
        return bd.floatValue();
    }

    /**
     * Returns the text after the last '/', or the whole input when there is no '/'. A trailing '/'
     * gives an empty string.
     */
    public String get_file_name_only(String input) {
        String return_str = input;
        int lastIndexOf = input.lastIndexOf("/");
        if (lastIndexOf != -1) {
            return_str = input.substring(lastIndexOf + 1);
        }
        return return_str;
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Pixels divided by density, then rounded. For example, 1080 px at density 2.625 gives 411.43,
     * which rounds to 411.
     */
    public static int getScreenWidthInDPs(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        return Math.round(dm.widthPixels / dm.density);
    }

    public static int getScreenHeightInDPs(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        return Math.round(dm.heightPixels / dm.density);
    }

    /**
     * The result stays a float, whereas convertSpToPixel truncates to int.
     */
    public static float convertDpToPixel(float dp, Context context) {
        return dp * getDensity(context);
    }

    /**
     * SP units include the user's font scale as well as density. The cast drops the fraction, so
     * 12.9 px becomes 12.
     */
    public static int convertSpToPixel(float sp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    /**
     * Keys in book_info are the book's md5 string with the field name appended, such as md5 +
     * "padding". A missing key gives an empty string.
     */
    public String read_book_info(String name_md5, String str_name) {//DEFAULT STRING IS ""
        SharedPreferences mysp;
        mysp = getSharedPreferences("book_info", MODE_PRIVATE);
        String temp = mysp.getString(name_md5 + str_name, "");
        return temp;
    }

    public String read_book_info(String name_md5, String str_name, String defaultvalue) {
        SharedPreferences mysp;
        mysp = getSharedPreferences("book_info", MODE_PRIVATE);
        return mysp.getString(name_md5 + str_name, defaultvalue);
    }

    /**
     * commit writes synchronously and returns whether it succeeded, unlike the apply used by
     * set_config_int.
     */
    public boolean set_book_info(String info, String name_md5, String str_name) {
        SharedPreferences mysp;
        mysp = getSharedPreferences("book_info", MODE_PRIVATE);
        SharedPreferences.Editor editor = mysp.edit();
        editor.putString(name_md5 + str_name, info);
        return editor.commit();
    }

    /**
     * The start position is stored under the bare md5 key, with 0 when absent.
     */
    public int read_progress_start_int(String name_md5) {
        int prog_start;
        SharedPreferences mysp;
        mysp = getSharedPreferences("book_progress", MODE_PRIVATE);
        prog_start = mysp.getInt(name_md5, 0);//default 0
        return prog_start;
    }

    /**
     * This overload stores the end under md5 + "end" as an int, while the four-argument overload
     * stores a float there. SharedPreferences throws ClassCastException when a key is read as the
     * other type. The reader (read_progress_end_int or read_progress_byte_end_float) must
     * therefore match whichever writer last ran.
     */
    public boolean set_progress_int(int prog_start, int prog_end, String name_md5) {
        SharedPreferences mysp;
        mysp = getSharedPreferences("book_progress", MODE_PRIVATE);
        SharedPreferences.Editor editor = mysp.edit();
        editor.putInt(name_md5, prog_start);
        editor.putInt(name_md5 + "end", prog_end);
        return editor.commit();
    }

    public boolean set_progress_int(int prog_start, int prog_page, float ForRewite_fileread_end, String name_md5) {
        SharedPreferences mysp;
        mysp = getSharedPreferences("book_progress", MODE_PRIVATE);
        SharedPreferences.Editor editor = mysp.edit();
        editor.putInt(name_md5, prog_start);
        editor.putInt(name_md5 + "page", prog_page);
        editor.putFloat(name_md5 + "end", ForRewite_fileread_end);
        return editor.commit();
    }

    /**
     * Pages count from 1, so a book with no saved page reports 1.
     */
    public int read_progress_page_int(String name_md5) {
        SharedPreferences mysp;
        mysp = getSharedPreferences("book_progress", MODE_PRIVATE);
        return mysp.getInt(name_md5 + "page", 1);//default 1
    }

    public int read_progress_end_int(String name_md5) {
        SharedPreferences mysp;
        mysp = getSharedPreferences("book_progress", MODE_PRIVATE);
        return mysp.getInt(name_md5 + "end", 0);//default 0
    }

    public float read_progress_byte_end_float(String name_md5) {
        SharedPreferences mysp;
        mysp = getSharedPreferences("book_progress", MODE_PRIVATE);
        return mysp.getFloat(name_md5 + "end", 0.0f);//default
    }

    /**
     * Nothing is written for a missing key. It reads as -1, which callers cannot tell apart from a
     * stored -1.
     */
    public int read_config_int(String name_) {
        SharedPreferences mysp;
        int return_int;
        mysp = getSharedPreferences("book_setting", MODE_PRIVATE);
        return_int = mysp.getInt(name_, -1);//default -1
        return return_int;
    }

    /**
     * A missing key is detected by reading it with two different defaults. A stored value comes
     * back the same both times, while a missing key gives 1 and then 2. In that case the default
     * is written through set_config_int, so later reads find it stored.
     */
    public int read_config_int(String name_, int defaultValue_int) {
        SharedPreferences mysp;
        int return_int;
        mysp = getSharedPreferences("book_setting", MODE_PRIVATE);
        if (mysp.getInt(name_, 1) != mysp.getInt(name_, 2)) {
            set_config_int(defaultValue_int, name_);
            return_int = defaultValue_int;
        } else {
            return_int = mysp.getInt(name_, defaultValue_int);
        }
        return return_int;
    }

    public long read_config_long(String name_) {
        SharedPreferences mysp;
        long return_long;
        mysp = getSharedPreferences("book_setting", MODE_PRIVATE);
        return_long = mysp.getLong(name_, -1);//default -1
        return return_long;
    }

    /**
     * Nothing is read: the default is always written and returned, replacing any stored value.
     */
    public int read_config_and_set_int(String name_, int defaultCode) {
        set_config_int(defaultCode, name_);
        return defaultCode;
    }

    /**
     * apply updates the in-memory values at once and writes to disk in the background. A read
     * right after this call sees the new value, but no success result is available.
     */
    public void set_config_int(int value, String name_) {
        SharedPreferences mysp;
        mysp = getSharedPreferences("book_setting", MODE_PRIVATE);

        SharedPreferences.Editor editor = mysp.edit();
        editor.putInt(name_, value);
        editor.apply();
    }

    public void set_config_long(long value, String name_) {
        SharedPreferences mysp;
        mysp = getSharedPreferences("book_setting", MODE_PRIVATE);

        SharedPreferences.Editor editor = mysp.edit();
        editor.putLong(name_, value);
        editor.apply();
    }

    /**
     * A missing key gives "" and nothing is written.
     */
    public String read_config_str(String name_) {//Default is ""
        SharedPreferences mysp;
        String s;
        mysp = getSharedPreferences("book_setting", MODE_PRIVATE);
        s = mysp.getString(name_, null);
        if (s == null) {
            return "";
        }
        return s;
    }

    public String read_config_str(String name_, String default_str) {
        SharedPreferences mysp;
        String s;
        mysp = getSharedPreferences("book_setting", MODE_PRIVATE);
        s = mysp.getString(name_, default_str);
        return s;
    }

    /**
     * The change is written synchronously by commit before this method returns.
     */
    public void set_config_str(String str, String name_) {
        SharedPreferences mysp;
        mysp = getSharedPreferences("book_setting", MODE_PRIVATE);
        SharedPreferences.Editor editor = mysp.edit();
        editor.putString(name_, str);
        editor.commit();
        editor.apply();
    }

    /**
     * Clears one book's three progress keys and the three listed book_info fields. Any other
     * book_info fields stored under that md5 remain.
     */
    public void remove_config(String name_md5) {
        SharedPreferences mysp;
        mysp = getSharedPreferences("book_progress", MODE_PRIVATE);
        SharedPreferences.Editor editor = mysp.edit();
        editor.remove(name_md5);
        editor.remove(name_md5 + "page");
        editor.remove(name_md5 + "end");
        editor.apply();


        mysp = getSharedPreferences("book_info", MODE_PRIVATE);
        editor = mysp.edit();
        editor.remove(name_md5 + "last_page_pos");
        editor.remove(name_md5 + "border_option");
        editor.remove(name_md5 + "padding");
        editor.apply();
    }

    /**
     * The red, green and blue channels come out as 0 to 255, and alpha as a 0 to 1 fraction
     * rounded to three places. For example, 0x80FF0000 gives "rgba(255, 0, 0, 0.502)".
     */
    public static String getHtmlColor_by_int(int color) {
        return "rgba("
                + ((color & 0xFF0000) >> 16) + ", "
                + ((color & 0xFF00) >> 8) + ", "
                + (color & 0xFF) + ", "
                + round((Color.alpha(color) / 255.0), 3) + ")";
    }

    /**
     * Runs on the UI thread, so worker threads may call it. The previous long toast kept on the
     * application object is cancelled first, so a new message replaces one still on screen instead
     * of queuing behind it. toast_short keeps its own slot, so a long and a short toast can be
     * shown together.
     */
    public void toast_long(final String showtxt) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TxtReader app = ((TxtReader) BaseActivity.this.getApplicationContext());
                if (app.myLongToast != null) {
                    app.myLongToast.cancel();
                }
                app.myLongToast = null;
                app.myLongToast = Toast.makeText(BaseActivity.this.getApplicationContext(), showtxt, Toast.LENGTH_LONG);
                app.myLongToast.show();
            }
        });
    }

    public void toast_short(final String showtxt) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TxtReader app = ((TxtReader) BaseActivity.this.getApplicationContext());
                if (app.myShortToast != null) {
                    app.myShortToast.cancel();
                }
                app.myShortToast = null;
                app.myShortToast = Toast.makeText(BaseActivity.this.getApplicationContext(), showtxt, Toast.LENGTH_SHORT);
                app.myShortToast.show();
            }
        });
    }

    public DocumentFile get_sub_level_file(Uri uri) {
        String url_str = uri.toString();
        System.out.println(url_str);
        DocumentFile pickedDir = null;
        try {
            if (url_str.startsWith("content://com.android.externalstorage.documents/tree/")) {
                pickedDir = DocumentFile.fromTreeUri(this, uri);
                // A tree Uri that is not a directory continues below, matches the broader prefix,
                // and becomes a single document.
                if (pickedDir.isDirectory()) {
                    return pickedDir;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            if (url_str.startsWith("content://com.android.externalstorage.documents/")) {
                pickedDir = DocumentFile.fromSingleUri(this, uri);
            } else if (url_str.startsWith("content://com.android.providers.downloads.documents/")) {
                pickedDir = DocumentFile.fromSingleUri(this, uri);
            } else if (url_str.startsWith("file://")) {
                pickedDir = DocumentFile.fromFile(new File(uri.getPath()));
            } else {
                pickedDir = DocumentFile.fromFile(MagicFileChooser.getFileFromUri(this, uri));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("error", ex.toString());
            return null;
        }
        return pickedDir;
    }

    /**
     * Each deeper overload goes one folder down with findFile on the result of the overload above
     * it. A null at any level gives null.
     */
    public DocumentFile get_sub_level_file(Uri uri, String sub_level_folder_name_1) {
        try {
            DocumentFile pickedDir = get_sub_level_file(uri);
            if (pickedDir != null) {
                return pickedDir.findFile(sub_level_folder_name_1);
            }
        } catch (Exception ex) {
            Log.e("error", ex.toString());
        }
        return null;
    }

    public DocumentFile get_sub_level_file(Uri uri, String sub_level_folder_name_1, String sub_level_folder_name_2) {
        try {
            DocumentFile pickedDir = get_sub_level_file(uri, sub_level_folder_name_1);
            if (pickedDir != null) {
                return pickedDir.findFile(sub_level_folder_name_2);
            }
        } catch (Exception ex) {
            Log.e("error", ex.toString());
        }
        return null;
    }

    public DocumentFile get_sub_level_file(Uri uri, String sub_level_folder_name_1, String sub_level_folder_name_2, String sub_level_folder_name_3) {
        try {
            DocumentFile pickedDir = get_sub_level_file(uri, sub_level_folder_name_1, sub_level_folder_name_2);
            if (pickedDir != null) {
                return pickedDir.findFile(sub_level_folder_name_3);
            }
        } catch (Exception ex) {
            Log.e("error", ex.toString());
        }
        return null;
    }

    /**
     * Only content Uris are queried; any other scheme returns -1. The size comes from the
     * OpenableColumns.SIZE column of the first row. If the query throws, the fallback converts the
     * tree Uri to a path and reads the length from disk.
     */
    public long getFileSize_from_uri(Uri fileUri) {
        long file_size = -1;
        if (fileUri.getScheme().equals("content")) {
            // The cursor is closed on every path; a null one still throws below and takes the fallback.
            try (Cursor returnCursor = getContentResolver().query(fileUri, null, null, null, null)) {
                if (returnCursor != null && returnCursor.moveToFirst()) {
                    int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                    file_size = returnCursor.getLong(sizeIndex);
                }
                returnCursor.close();
            } catch (Exception ex) {
                ex.printStackTrace();
                try {
                    File file_external = new File(PathUtils.getFullPathFromTreeUri(fileUri, this));
                    if (file_external.exists() && file_external.isFile() && file_external.canRead()) {
                        return file_external.length();
                    }
                } catch (Exception ex1) {
                    ex1.printStackTrace();
                }
            }
        }
        return file_size;
    }

    /**
     * Prefers the length of the resolved File on disk. The content provider is asked only when no
     * readable file is found or path resolution throws. -1 means the size is unknown.
     */
    public long get_file_size(Uri uri) {
        try {
            File file_external;
            String url_str = uri.toString();
            if (url_str.startsWith("content://com.android.externalstorage.documents/tree/")) {
                file_external = new File(PathUtils.getFullPathFromTreeUri(uri, this));
            } else if (url_str.startsWith("file://")) {
                file_external = new File(uri.getPath());
            } else {
                file_external = new File(MagicFileChooser.getAbsolutePathFromUri(this, uri));
            }
            if (file_external.exists() && !file_external.isDirectory() && file_external.canRead()) {
                Log.i("DEBUG", "file size query");
                return file_external.length();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return getFileSize_from_uri(uri);
    }

    /**
     * Tries three routes in order and returns the first that works: a File resolved from the Uri,
     * the DocumentFile from get_sub_level_file opened through the ContentResolver, and finally the
     * Uri opened directly with its size from getFileSize_from_uri. Null means all three failed.
     */
    public byte[] readFile_bg(Uri uri) {
        try {
            File file_external;
            String url_str = uri.toString();
            if (url_str.startsWith("content://com.android.externalstorage.documents/tree/")) {
                file_external = new File(PathUtils.getFullPathFromTreeUri(uri, this));
            } else if (url_str.startsWith("file://")) {
                file_external = new File(uri.getPath());
            } else {
                file_external = new File(MagicFileChooser.getAbsolutePathFromUri(this, uri));
            }
            if (file_external.exists() && !file_external.isDirectory() && file_external.canRead()) {
                Log.i("DEBUG", "file read");
                int size = (int) file_external.length();
                byte[] bytes = new byte[size];

                try (BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file_external))) {
                    buf.read(bytes, 0, bytes.length);
                }
                return bytes;
            }
        } catch (Exception ex) {
            System.out.println("LINE:666");
            ex.printStackTrace();
        }
        InputStream ins = null;
        DocumentFile file_in = null;
        try {
            file_in = get_sub_level_file(uri);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (file_in != null) {
            try {
                // str_to_int returns -1 when the long length does not fit in an int. The
                // allocation then throws, and the third route is tried.
                int size = str_to_int(String.valueOf(file_in.length()));
                byte[] bytes = new byte[size];
                ins = getContentResolver().openInputStream(file_in.getUri());
                try (BufferedInputStream buf = new BufferedInputStream(ins)) {
                    buf.read(bytes, 0, bytes.length);
                }
                return bytes;
            } catch (Exception ex) {
                System.out.println("LINE:679");
                ex.printStackTrace();
            }
        }
        int size = (int) getFileSize_from_uri(uri);
        System.out.println("LINE:687");
        try {
            // An unknown size (-1) makes the allocation throw, so this route returns null too.
            byte[] bytes = new byte[size];
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                BufferedInputStream buf = new BufferedInputStream(in);
                buf.read(bytes, 0, bytes.length);
                buf.close();
            }
            return bytes;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Creates the parent directories, then copies source into the destination in 1024-byte chunks
     * until read returns 0 or -1. Only the output stream is closed here, so the caller still owns
     * and must close source. Returns false on any failure, possibly after part of the file was
     * written.
     */
    public boolean copy_file(InputStream source, String desc_full_filename) {
        try {
            new File(get_parent_path(desc_full_filename)).mkdirs();
        } catch (Exception ex) {
        }
        try (OutputStream fos = getContentResolver().openOutputStream(Uri.fromFile(new File(desc_full_filename)))) {
            byte[] bytes = new byte[1024];
            int i = -1;
            while ((i = source.read(bytes)) > 0) {
                fos.write(bytes, 0, i);
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Content Uris are opened straight through the ContentResolver. Other Uris are resolved to a
     * File first, with one last attempt through the resolver. The caller must close the returned
     * stream; null means nothing could be opened.
     */
    public InputStream readFile_inputStream(Uri uri) {
        InputStream inputStream = null;
        String url_str = uri.toString();
        try {
            if (url_str.startsWith("content://")) {
                return getContentResolver().openInputStream(uri);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            File file_external;
            // A content Uri reaches this point only when opening it directly above failed.
            if (url_str.startsWith("content://com.android.externalstorage.documents/tree/")) {
                file_external = new File(PathUtils.getFullPathFromTreeUri(uri, this));
            } else if (url_str.startsWith("file://")) {
                file_external = new File(uri.getPath());
            } else {
                file_external = new File(MagicFileChooser.getAbsolutePathFromUri(this, uri));
            }
            if (file_external.exists() && !file_external.isDirectory() && file_external.canRead()) {
                inputStream = Files.asByteSource(file_external).openStream();
                Log.i("DEBUG", "file read");
                return inputStream;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            inputStream = getContentResolver().openInputStream(uri);
            return inputStream;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Counts exact matches of one UTF-16 char. Characters outside the basic plane are stored as
     * two chars.
     */
    public static int count_char(String input_txt, char chr) {
        int charCount = 0;
        int chrValue = chr;
        for (int i = 0; i < input_txt.length(); i++) {
            if (input_txt.charAt(i) == chrValue) {
                charCount++;
            }
        }
        return charCount;
    }

    /**
     * A trailing '/' is dropped first. For example, "/a/b/" gives "/a", and "/a" gives "/". "a/b"
     * also gives "/" because it holds a single '/', and "abc" with no '/' is returned unchanged.
     */
    public static String get_parent_path(String fullpath) {
        if (!fullpath.equals("/") && fullpath.endsWith("/")) {
            fullpath = fullpath.substring(0, fullpath.length() - 1);
        }
        if (count_char(fullpath, '/') == 1) {
            return "/";
        }
        String return_str = fullpath;
        int lastIndexOf = fullpath.lastIndexOf("/");
        if (lastIndexOf != -1)
            return_str = fullpath.substring(0, lastIndexOf);

        return return_str;
    }

    /**
     * Decimal text of a random float in [0, 1), used as extra input to the md5 strings built
     * below.
     */
    public static String get_rand_str() {
        return String.valueOf(new SecureRandom().nextFloat());
    }

    /**
     * Zeros are added on the left until the string reaches length. For example, ("f", 2) gives
     * "0f". Input already at or over the length is returned unchanged.
     */
    public static String str_pad_left_zero(String inputString, int length) {
        StringBuilder builder = new StringBuilder();
        int i = 0;
        while (i < length - inputString.length()) {
            builder.append('0');
            i++;
        }
        builder.append(inputString);
        return builder.toString();
    }

    /**
     * Returns length - 1 full-width spaces followed by tail_str. For example, (3, "x") gives two
     * full-width spaces and then "x". A length of 0 or less gives "" without tail_str.
     */
    public static String str_force_pad_left_str(int length, String tail_str) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            if (i == length - 1) {
                builder.append(tail_str);
            } else {
                builder.append("　");
            }
        }
        return builder.toString();
    }

    /**
     * Mirror of str_pad_left_zero: ("5", 3) gives "500".
     */
    public static String str_pad_right_zero(String inputString, int length) {
        StringBuilder builder = new StringBuilder();
        builder.append(inputString);
        int i = 0;
        while (i < length - inputString.length()) {
            builder.append('0');
            i++;
        }
        return builder.toString();
    }

    /**
     * Returns 32 lowercase hex characters. Each byte is masked to 0 to 255 and padded, so 0x0a
     * becomes "0a" rather than "a". The string's bytes use the platform default charset. Returns
     * "" only when MD5 is unavailable.
     */
    public static String md5_en(String password) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
            md.update(password.getBytes());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
        byte[] byteData = md.digest();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < byteData.length; i++) {
            sb.append(str_pad_left_zero(Integer.toHexString((byteData[i] & 0xFF)), 2));
        }
        return sb.toString();
    }

    /**
     * Returns true when dir_name already exists as a folder under dir_uri or was created now. An
     * existing non-folder entry with that name is deleted first, then the folder is created. If
     * dir_uri could not be resolved, createDirectory throws and the result is false.
     */
    public boolean mkdir(Uri dir_uri, String dir_name) {
        DocumentFile dir_file = get_sub_level_file(dir_uri);

        if (dir_file != null
                && dir_file.exists()
                && dir_file.isDirectory()
                && dir_file.findFile(dir_name) != null) {
            if (dir_file.findFile(dir_name).isDirectory()) {
                return true;
            } else {
                dir_file.findFile(dir_name).delete();
            }
        }

        try {
            dir_file = dir_file.createDirectory(dir_name);
            if (dir_file != null) {
                return true;
            }
        } catch (Exception ex) {
        }

        return false;
    }

    /**
     * True when dir_uri/sub_level_1/sub_level_2/filename resolves through the findFile chain.
     */
    public boolean file_exist_check(Uri dir_uri, String sub_level_1, String sub_level_2, String filename) {
        DocumentFile found_file = get_sub_level_file(dir_uri, sub_level_1, sub_level_2, filename);

        if (found_file == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Inserts the first 8 hex characters of an md5 of time and random values before the last dot.
     * For example, "book.txt" becomes "book" + 8 hex + ".txt", and a name with no dot gets them
     * appended.
     */
    public static String file_name_generate(String original_filename) {
        String return_filename;
        return_filename = md5_en(String.valueOf(System.currentTimeMillis()) + get_rand_str() + get_rand_str() + get_rand_str() + get_rand_str() + get_rand_str() + get_rand_str()).substring(0, 8);
        int index_of_lastpoint = original_filename.lastIndexOf('.');
        if (index_of_lastpoint >= 0) {
            return_filename = original_filename.substring(0, index_of_lastpoint) + return_filename + original_filename.substring(index_of_lastpoint);
        } else {
            return_filename = original_filename + return_filename;
        }
        return return_filename;
    }

    /**
     * Returns the same array, not a copy, when it holds 102400 bytes or fewer. Otherwise it
     * returns a copy of the first 102400 bytes.
     */
    public byte[] get_byte_102400(byte[] bytes) {
        if (bytes.length <= 1024 * 100) {
            return bytes;
        } else {
            return Arrays.copyOfRange(bytes, 0, 1024 * 100);
        }
    }

    /**
     * Draws random md5 keys until none equals column 11 of any non-null row in data_list. On a
     * match the key is drawn again and the scan restarts from the first row.
     */
    public String md5_keyword_generate(String[][] data_list) {
        String keyword = md5_en(String.valueOf(System.currentTimeMillis()) + get_rand_str() + get_rand_str() + get_rand_str() + get_rand_str() + get_rand_str() + get_rand_str());//小說自訂檔名
        do {
            boolean found_same = false;
            for (int unique_search_i = 0; unique_search_i < data_list.length; unique_search_i++) {
                if (data_list[unique_search_i] != null && data_list[unique_search_i][11].equals(keyword)) {
                    found_same = true;
                    keyword = md5_en(String.valueOf(System.currentTimeMillis()) + get_rand_str() + get_rand_str() + get_rand_str() + get_rand_str() + get_rand_str() + get_rand_str());//小說自訂檔名
                    break;
                }
            }
            if (!found_same) break;
        } while (true);
        return keyword;
    }

    /**
     * Checks column 11 of data_list and column 2 of dir_list. Rows are not null-checked here,
     * unlike in the one-list overload. A match in either list sets found_same, so both lists are
     * scanned again with the new key.
     */
    public String md5_keyword_generate(String[][] data_list, String[][] dir_list) {
        String keyword = md5_en(String.valueOf(System.currentTimeMillis()) + get_rand_str() + get_rand_str() + get_rand_str() + get_rand_str() + get_rand_str() + get_rand_str());//小說自訂檔名
        do {
            boolean found_same = false;
            for (int unique_search_i = 0; unique_search_i < data_list.length; unique_search_i++) {
                if (data_list[unique_search_i][11].equals(keyword)) {
                    found_same = true;
                    keyword = md5_en(String.valueOf(System.currentTimeMillis()) + get_rand_str() + get_rand_str() + get_rand_str() + get_rand_str() + get_rand_str() + get_rand_str());//小說自訂檔名
                    break;
                }
            }
            for (int unique_search_i = 0; unique_search_i < dir_list.length; unique_search_i++) {
                if (dir_list[unique_search_i][2].equals(keyword)) {
                    found_same = true;
                    keyword = md5_en(String.valueOf(System.currentTimeMillis()) + get_rand_str() + get_rand_str() + get_rand_str() + get_rand_str() + get_rand_str() + get_rand_str());//小說自訂檔名
                    break;
                }
            }
            if (!found_same) break;
        } while (true);
        return keyword;
    }

    /**
     * Returns a name that is free inside Book_Data/md5_keyword under dir_uri. That is filename
     * itself when unused, otherwise file_name_generate's variant, retried until free. If Book_Data
     * exists as a plain file, it is deleted and recreated as a folder; failing that, "" is
     * returned. A missing Book_Data is not created here.
     */
    public String get_file_name(final Uri dir_uri, final String filename, final String md5_keyword) {

        String return_filename = "";
        DocumentFile Book_Data_Folder = get_sub_level_file(dir_uri, "Book_Data");

        if (Book_Data_Folder != null
                && Book_Data_Folder.exists()
                && !Book_Data_Folder.isDirectory()
        ) {
            if (!Book_Data_Folder.delete()) {
                Log.e("error", "建立文件夾失敗，存在無法移除之檔案！");
                return return_filename;
            } else {
                if (!mkdir(dir_uri, "Book_Data")) {
                    Log.e("error", "建立文件夾失敗！");
                    return return_filename;
                }
            }
        }

        return_filename = filename;

        while (file_exist_check(dir_uri, "Book_Data", md5_keyword, return_filename)) {
            return_filename = file_name_generate(filename);
        }

        return return_filename;
    }

    /**
     * Creates the parent folders, then overwrites filepath with exactly the bytes of data. Returns
     * false after logging on any failure.
     */
    public static boolean writeFile_bg(byte[] data, String filepath) {
        try {
            new File(get_parent_path(filepath)).mkdirs();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // For the two Book_Data list files, the current content is first copied to a ".bak" file
        // beside them. A failed copy, such as on the very first write, is only logged.
        if (filepath.endsWith("/Book_Data/data_list.dat")
                || filepath.endsWith("/Book_Data/dir_list.dat")) {
            try {
                copy(new File(filepath), new File(filepath + ".bak"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // The whole file is locked in shared mode while it is rewritten in place through a memory
        // map. Closing the channel, on failure too, releases the lock.
        try (FileChannel file = new RandomAccessFile(filepath, "rw").getChannel()) {
            FileLock out = file.lock(0, Long.MAX_VALUE, true);
            // truncate shrinks an old, longer file, and a READ_WRITE map extends a shorter one.
            // Either way the file ends up exactly data.length bytes.
            file.truncate(data.length);
            // Flushes the new length and the file metadata to storage before the content is
            // mapped.
            file.force(true);
            MappedByteBuffer buffer = file.map(FileChannel.MapMode.READ_WRITE, 0, data.length);
            buffer.put(data);
            // Flushes the mapped bytes to storage before the lock is released.
            buffer.force();
            out.release();
            return true;
        } catch (Exception e) {
            Log.e("error", filepath);
            Log.e("error", "writeFile_bg(byte[] data, String filepath) fail！Normally System.IO.File" + e.toString());
            return false;
        }
    }

    /**
     * Joins inputs with char_str between items: ["a", "b"] with "," gives "a,b". An empty array
     * gives "", and null gives null. The separator added after the last item is cut off by its
     * length.
     */
    public static String str_impload(String[] inputs, String char_str) {
        if (inputs == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        String str = "";

        for (String input : inputs) {
            sb.append(input).append(char_str);
        }
        str = sb.toString();
        if (str.equals("")) {
            return "";
        }
        str = str.substring(0, str.length() - char_str.length());

        return str;
    }

    /**
     * Copies the elements around index, so ["a", "b", "c"] with index 1 gives ["a", "c"]. index
     * must lie within 0 to length - 1, or arraycopy throws.
     */
    public static String[] remove_array_at(String[] inputs, int index) {
        String[] destiny = new String[inputs.length - 1];
        System.arraycopy(inputs, 0, destiny, 0, index);
        System.arraycopy(inputs, index + 1, destiny, index, inputs.length - 1 - index);
        return destiny;
    }

    /**
     * Uses the older nsDetector. Chunks of 1024 bytes are tested for pure ASCII until one is not;
     * from then on they are fed to DoIt until it reports done. Returns "ASCII" for all-ASCII or
     * empty input, otherwise the first probable charset. Returns null when there is no probable
     * charset or reading fails.
     */
    public static String old_detectEncode(byte[] bytes) {
        nsDetector det = new nsDetector();
        String EncodeStr = null;
        boolean isAscii = true;
        int lLen;
        boolean done = false;
        try {
            BufferedInputStream imp = new BufferedInputStream(new ByteArrayInputStream(bytes));
            byte[] buff = new byte[1024];
            while ((lLen = imp.read(buff)) != -1) {
                // Check if the stream is only ascii.
                if (isAscii) {
                    isAscii = det.isAscii(buff, lLen);
                }

                // DoIt if non-ascii and not done yet.
                if (!isAscii && !done) {
                    done = det.DoIt(buff, lLen, false);
                }
            }
            imp.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }


        // DataEnd runs after the last chunk so that getProbableCharsets reflects all of the input.
        det.DataEnd();

        if (isAscii) {
            EncodeStr = "ASCII";
        } else {
            String[] prob = det.getProbableCharsets();
            if (prob.length > 0) {
                EncodeStr = prob[0];
            } else {
                return null;//None found
            }
        }

        return EncodeStr;
    }

    /**
     * The whole array is fed to UniversalDetector once. The chunked loop then feeds it again only
     * while the detector has not settled. When no charset is reported, the nsDetector result is
     * used, and that may itself be null.
     */
    public static String detectEncode(byte[] bytes) {
        UniversalDetector detector = new UniversalDetector(null);

        detector.handleData(bytes, 0, bytes.length);
        detector.dataEnd();

        try {
            byte[] buffer = new byte[4096];
            BufferedInputStream imp = new BufferedInputStream(new ByteArrayInputStream(bytes));
            int nread;
            while ((nread = imp.read(buffer)) > 0 && !detector.isDone()) {
                detector.handleData(buffer, 0, nread);
            }

            detector.dataEnd();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String encode = detector.getDetectedCharset();
        if (encode == null) {
            encode = old_detectEncode(bytes);
        }

        return encode;
    }

    /**
     * Overwrites dst with src through a 1 MiB buffer. Both streams are closed in finally blocks,
     * and any IOException reaches the caller.
     */
    public static void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024 * 1024 * 1];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * A null charset, or the literal text "null", is replaced with UTF-8. An unknown charset name
     * is logged and rethrown to the caller.
     */
    public static String BytetoString_detect_encode(byte[] input, String encode_str) throws UnsupportedEncodingException {
        if (encode_str == null || encode_str.equals("null")) {
            Log.e("Error", "null encounter. encode:" + encode_str);
            encode_str = "UTF-8";
        }
        try {
            return new String(input, encode_str);
        } catch (UnsupportedEncodingException e) {
            Log.e("Error", "decode filebyte fail. encode:" + encode_str);
            throw e;
        }
    }

    /**
     * A decoding failure yields "" rather than an exception.
     */
    public static String BytetoString(byte[] input) {
        String result = "";
        try {
            result = new String(input, "UTF-8");
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Returns an empty array if UTF-8 encoding fails.
     */
    public static byte[] StringtoByte(String input) {
        byte[] result = new byte[0];
        try {
            result = input.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {

        }
        return result;
    }

    /**
     * Works depth-first, deleting children before their folder. The first failed delete stops the
     * walk and returns false, leaving the remaining entries in place. A plain file is deleted
     * directly.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Deletes everything inside dir but keeps dir itself. With keep_mark, the child named by the
     * first 8 characters of mark_md5 plus "_mark" is kept; for example, a mark_md5 starting
     * "a1b2c3d4" keeps "a1b2c3d4_mark". A null or non-directory dir returns true with nothing
     * deleted.
     */
    public static boolean emptyDir(File dir, String mark_md5, boolean keep_mark) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                if (keep_mark && children[i].equals(mark_md5.substring(0, 8) + "_mark")) continue;
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Deletes the app cache directory itself along with its contents, ignoring any error.
     */
    public static void trimCache(Context context) {
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads the child named filename inside the folder that uri points to. It first tries the file
     * on disk, then findFile on the DocumentFile, and returns null when both fail. Errors on the
     * first route are ignored without logging.
     */
    public byte[] readFile_bg(Uri uri, String filename) {
        try {
            File file_external;
            String url_str = uri.toString();
            if (url_str.startsWith("content://com.android.externalstorage.documents/tree/")) {
                file_external = new File(PathUtils.getFullPathFromTreeUri(uri, this) + "/" + filename);
            } else if (url_str.startsWith("file://")) {
                file_external = new File(uri.getPath() + "/" + filename);
            } else {
                file_external = new File(MagicFileChooser.getAbsolutePathFromUri(this, uri) + "/" + filename);
            }
            if (file_external.exists() && !file_external.isDirectory() && file_external.canRead()) {
                Log.i("DEBUG", "file read");
                int size = (int) file_external.length();
                byte[] bytes = new byte[size];

                try (BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file_external))) {
                    buf.read(bytes, 0, bytes.length);
                }
                return bytes;
            }
        } catch (Exception ex) {
        }
        DocumentFile file_in = get_sub_level_file(uri, filename);
        if (file_in != null) {
            int size = str_to_int(String.valueOf(file_in.length()));
            byte[] bytes = new byte[size];
            try {
                try (InputStream in = getContentResolver().openInputStream(file_in.getUri())) {
                    BufferedInputStream buf = new BufferedInputStream(in);
                    buf.read(bytes, 0, bytes.length);
                    buf.close();
                }
                return bytes;

            } catch (Exception ex) {
            }
        }
        return null;
    }

    // Packs the ARGB components into a single color int.
    public int getIntFromColor(int Red, int Green, int Blue, int Alpha) {
        // Each component is masked to 8 bits after shifting, so a value above 255 loses its high
        // bits. For example, (255, 128, 0, 255) gives 0xFFFF8000.
        Red = (Red << 16) & 0x00FF0000;
        Green = (Green << 8) & 0x0000FF00;
        Blue = Blue & 0x000000FF;
        Alpha = (Alpha << 24) & 0xFF000000;
        return Red | Alpha | Green | Blue;
    }
}
