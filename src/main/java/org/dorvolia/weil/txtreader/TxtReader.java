package org.dorvolia.weil.txtreader;

import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Process-wide state shared by all activities, which reach it by casting getApplicationContext(),
 * so this class must be the manifest's application class or those casts fail.
 */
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
     * WebViewActivity maps 0 and 2 to 7 to styles; 1, the default, and any other value keep the
     * manifest theme.
     */
    public int theme = 1;
    public int book_theme = 0;
    public int width_text_length = 10;
    public int line_count = 7;
    public int font_size = 24;
    public int line_space = 10;
    public int letter_space = 0;
    /**
     * Colours are packed ARGB ints, so the alpha byte must be included.
     */
    public int font_color = Color.LTGRAY;
    /**
     * 0xFF222222 is opaque, with alpha 0xFF, and very dark gray, with each channel 0x22, which is
     * 34 of 255.
     */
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
     * 0xFF808080 is opaque mid gray, with each channel 0x80, which is 128.
     */
    public int epub_end_line_color = 0xFF808080;
    public int epub_vertical_scroll = 0;
// Configurations Data End

    public Toast myShortToast;
    public Toast myLongToast;
    public long updateId = 0;
    public Uri current_update_uri = null;
    public boolean lock_onlongclick = false;

}
