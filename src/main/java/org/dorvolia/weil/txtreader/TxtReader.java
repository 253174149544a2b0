/*
 * Holds app-wide state in one Application object: references to live activities, list and preview
 * buffers, and each user setting as a public field with its default. Settings are read and written
 * by field name through reflection, so the field names double as keys. The int pair handles
 * numeric fields, while the string pair also converts ints to and from decimal text. Activities
 * reach this object by casting getApplicationContext(), as WebViewActivity does to read the theme.
 */
package org.dorvolia.weil.txtreader;

import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TxtReader extends Application {
    public boolean debug_mode = false;
    public boolean isMainActivityCreated = false;
    public MainActivity mainActivity = null;
    public PlainTextViewActivity plainTextViewActivity = null;
    public String execute_open_action_hash = "UNSET";

    public String list_string = "";
    public String dir_list_string = "";

    public boolean custom_background_enable = false;
    public BitmapDrawable custom_background = null;

    public String data_for_preview = "";
    public ArrayList<Integer> txtLineIndexArray = new ArrayList<>();

// Configurations Data Start
    public int auto_check_update = 1;
    /**
     * WebViewActivity maps 0 to AppTheme2 and 2 to 7 to AppTheme3 to AppTheme8. Value 1, the
     * default, and any other value keep the activity's default theme.
     */
    public int theme = 1;
    public int book_theme = 0;
    public int width_text_length = 10;
    public int line_count = 7;
    public int font_size = 24;
    public int line_space = 10;
    public int letter_space = 0;
    /**
     * Colours are packed ARGB ints: Color.LTGRAY here, and 0xFF222222 below is an opaque dark grey
     * with alpha FF.
     */
    public int font_color = Color.LTGRAY;
    public int bg_color = 0xFF222222;
    public int shadow_color = 0;
    public int texture_type = 0;
    public int texture_alpha = 10;
    public int anim_type = 5;
    public int vol_flip = 0;
    public int fling_flip = 1;
    public int touch_flip = 1;
    public int full_screen_mode = 0;
    public int full_screen_status_bar = 1;
    public int full_screen_nav_bar = 1;
    public int keep_screen_on = 1;
    public int confirm_del_bookmark = 1;
    public int confirm_rename_bookmark = 1;
    public int confirm_jump = 1;
    public int confirm_exit = 1;
    public int auto_add_chapter_number = 1;
    public int auto_flip_page_second = 20;
    public int auto_scroll_px = 1;
    public int txt_freescroll = 0;
    public int txt_display_fastscroller = 1;
    public int display_tofulltext = 1;
    public int display_tovertical = 0;
    public int display_vertically = 0;
    public int display_vertically_direct = 1;
    public int display_status_method = 0;
    public int display_padding_top = 0;
    public int display_padding_right = 0;
    public int display_padding_bottom = 0;
    public int display_padding_left = 0;
    public String font_face = "";
    public String font_face_name = "Default";
    public int epub_css_enabled = 1;
    public int epub_override_css = 1;
    public int epub_pagination = 1;
    public int epub_end_line = 1;
    public int epub_end_horizon_scrollbar = 0;
    /**
     * Opaque mid grey, with alpha 0xFF and each RGB channel at 0x80.
     */
    public int epub_end_line_color = 0xFF808080;
    public int epub_vertical_scroll = 0;
    public int txt_custom_render = 0;
    public int key_flip = 0;
    public int full_screen_status_bar_cutout = 0;
    public int display_brightness = 0;
    public int display_breakLine = 0;
    public int display_removeLine = 0;
    public int txt_jump_chap_button = 0;
    public int auto_detect_encode = 1;
    public int default_encode = 0;
    public int display_pin = 0;
    public int display_rating = 0;
    public int display_rating_book = 0;
    public int display_rating_dir = 0;
    public int tts_sleep_timer_minutes = 10;
    /**
     * Status bar slots: keys screen_layout_top/bottom and screen_{top,bottom}_{left,center,right},
     * values screen_layout_* and the screen_value_* names of BaseActivity.DISPLAY_SCREEN_VALUE_ARRAY.
     */
    public Map<String, String> display_screen_config = new HashMap<>();
    public int display_status_font_size = 12;
    public int web_server_enabled = 0;
    /**
     * The default port here is the same one that font_download_url uses further down.
     */
    public int web_server_port = 8089;
    public int web_server_for_upload = 1;
    public int web_server_for_read = 1;
    public int web_need_login = 0;
    public String web_auth_username = "";
    public String web_auth_password = "";
    /**
     * 1 allows every address except the black list; 0 allows only the white list.
     */
    public int web_ip_filter = 1;
    public String web_white_list = "";
    public String web_black_list = "";
    /**
     * Base address the built-in fonts are downloaded from; the file name is appended.
     */
    public String font_download_url = "http://127.0.0.1:8089/font/";
// Configurations Data End

    public Toast myShortToast;
    public Toast myLongToast;
    public long updateId = 0;
    public Uri current_update_uri = null;
    public boolean lock_onlongclick = false;

    /**
     * Set to 1 when a setting the book list shows has changed.
     */
    public int config_changed = 0;
    /**
     * DownloadManager id to the built-in font file name it downloads.
     */
    public Map<Long, String> downloadId = new ConcurrentHashMap<>();
    public List<WebServerService.IPRange> ipRangeList = new ArrayList<>();
    public FontActivity fontActivity = null;
    public ImageGridViewerActivity imageGridViewerActivity = null;
    public boolean plainTextViewActivityVisible = false;
    public boolean plainTextViewActivityWaitForResult = false;

    /**
     * Settings are reached by name: the key is the name of the int field above. Returns -1 when
     * no such field exists.
     */
    public int getGlobalVarByKey(String key) {
        // getField finds only public fields. getInt reads int fields directly and widens smaller
        // numeric types; a boolean, String or object field throws and yields -1. For example,
        // "font_size" gives 24 by default, while "font_face" or "debug_mode" gives -1. A setting
        // really holding -1 cannot be told apart from a missing key.
        try {
            return TxtReader.class.getField(key).getInt(this);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public void setGlobalVarByKey(String key, int value) {
        try {
            // setInt works on int fields and widens into long fields such as updateId. On a String
            // or boolean field it throws, and the catch leaves the field unchanged with only a
            // stack trace.
            TxtReader.class.getField(key).setInt(this, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An int field is given as its decimal text, so "0s7b4_web_server_port" shows "8089".
     */
    public String getGlobalStrByKey(String key) {
        try {
            // get boxes the value, so any public field works here, not only settings. For example,
            // "font_face_name" gives "Default" and "line_count" gives "7". A null field such as
            // custom_background gives the text "null", not an empty string; the empty string comes
            // back only when the lookup fails.
            return String.valueOf(TxtReader.class.getField(key).get(this));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * An int field gets str_to_int of the text, the same value the int config copy stores.
     */
    public void setGlobalStrByKey(String key, String value) {
        try {
            Field field = TxtReader.class.getField(key);
            // Only fields of exactly type int are converted. Every other field gets the raw String
            // through set, which succeeds for String fields and throws for boolean, long or object
            // fields, leaving them unchanged.
            if (field.getType() == int.class) {
                field.setInt(this, BaseActivity.str_to_int(value));
            } else {
                field.set(this, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
