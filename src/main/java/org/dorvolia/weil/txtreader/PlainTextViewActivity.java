package org.dorvolia.weil.txtreader;
import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.alexvasilkov.gestures.Settings;
import com.alexvasilkov.gestures.views.GestureImageView;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.slider.LabelFormatter;
import com.google.android.material.slider.Slider;
import com.google.android.material.tabs.TabLayout;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;
import com.l4digital.fastscroll.FastScroller;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * Reading screen for TXT (mBookFormat 0, paged WebViews or a free-scroll RecyclerView) and EPUB
 * (mBookFormat 1, chapters in WebViews). It also hosts the seek, layout and padding settings
 * windows.
 */
@SuppressWarnings("unchecked")
public class PlainTextViewActivity extends BaseActivity implements TabFragmentList.OnFragmentInteractionListener, ColorPickerDialogListener {

    /**
     * Both arrays hold matching labels in the same order, so one index selects the same variant
     * from each.
     */
    public static final String[] chapterString = new String[]{"章節", "章节", "Chapter"};
    public static final String[] positionString = new String[]{"位置", "位置", "Position"};
    public ListAdapter adapter;

    public FastScroller fastScroller;
    public FastScroller fastScroller_search;

    public WebView current_WebView;
    public WebView previous_WebView;
    public WebView next_WebView;
    public WebView loading_WebView;

    public LinearLayoutManager linearLayoutManager;

    public PagerAdapter frag_adapter;
    public MenuItem mMenuItem;
    public MenuItem show_searchList_button;
    public GestureDetector gestureDetector;
    // 使用txt时
    public RecyclerView recyclerview;
    public RecyclerView recyclerview_search;
    public TxtReader txtReader;
    public VerticalSpaceItemDecoration verticalSpaceItemDecoration = new VerticalSpaceItemDecoration(0);

    public float touch_point_x1 = 0;
    public float touch_point_x2 = 0;
    public float touch_point_y1 = 0;
    public float touch_point_y2 = 0;
    /**
     * Written by both onFling (raw screen coordinates) and touch_listener_main (view coordinates);
     * the latest writer wins.
     */
    public double touch_distance = -1;

    public float current_down_point_x1 = 0;
    public float current_down_point_y1 = 0;
    public float current_moving_point_x1 = 0;
    public float current_moving_point_y1 = 0;


    /**
     * Pixel width of the free-scroll text. 864 applies only until
     * get_width_px_by_text_width_length replaces it.
     */
    public int txt_scroll_textview_width = 864;

    /**
     * Text offset of each free-scroll row, in row order.
     */
    public ArrayList<Integer> txtLineIndexArray = new ArrayList<>();

    /**
     * 0 top, 1 middle, 2 bottom third of the screen, as set by the last tap or swipe.
     */
    public int finger_position_in_top = 0;

    /**
     * -1 until the first free-scroll callback reports visible rows.
     */
    public int recycler_first_visible_position = -1;

    public int recycler_last_visible_position = -1;

    public Typeface typeface = Typeface.MONOSPACE;

    public int screen_width = 1920;
    public int screen_height = 1080;



    public int status_bar_height = 0;

    /**
     * Starts at -1. close_table_layout switches to full screen only when this is 0, and then sets
     * it to 1.
     */
    public int mFull_screen = -1;

    // epub
    public String book_whole_text = "";
    public String epub_base_url = "";
    public String epub_current_imageView_url = "";
    public int epub_current_imageView_rot_degree = 0;
    public String[] epub_list_info = null;
    public String[][] epub_list_info_array = null;
    public Map<String, String> epub_chapter_title = new HashMap<String, String>();
    public int epub_total_chapter_size = 0;
    public int epub_current_chapter_size = 0;
    public int epub_per_page_width = 100;
    public int epub_scroll_temp_restore = -1;
    public float epub_scroll_temp_progress_value = 0.0f;
    public long epub_scroll_temp_progress_timestamp = -1; //initial value -1
    public JavaScriptInterface epub_js_controller = new JavaScriptInterface(this);

    public JavaScriptInterface_forTXT txt_js_controller = new JavaScriptInterface_forTXT(this);

    //目前閱讀的書籍的相關資訊
    public String mTitle = "null";
    public String mBookRealUri = "null";
    public String mBookMd5 = "null";
    /**
     * TXT: mBookProgress is a character offset. EPUB: it is a 0-based chapter index and mBookPage
     * a page from 1.
     */
    public int mBookProgress = 0;
    public int mBookProgress_next = 0;
    /**
     * This value is written from a background thread after each WebView page recount.
     */
    public int mBookMaxProgressI = 1;
    public int mBookPage = 1;
    public int mMaxBookPage = 1;
    public int mBookTextLength = 1;
    public int mBookMaxLengthPerLine = 0;
    /**
     * Any value other than 0 is treated as EPUB by the search and auto-flip branches.
     * Other format values skip the padding range checks and clamping.
     */
    public int mBookFormat = 0; //format:0= txt, 1= epub
    public long mBookSize = 1;
    public boolean hit_top = false;
    public boolean hit_end = false;

    public boolean load_lock = false;

    public boolean loadingWebViewReady = false;

    public CustomHandle loading_WebView_handler = new CustomHandle();

    /**
     * Each handler queues delayed work for its own WebView, so that work can be cancelled without
     * touching the others.
     */
    public Handler webview1_delay_event = new Handler();
    public Handler webview2_delay_event = new Handler();
    public Handler webview3_delay_event = new Handler();
    public Handler fullscreen_delay_event = new Handler();

    public boolean auto_flip_page_enabled = false;
    public boolean auto_flip_page_divider_holding = false;
    public Handler auto_flip_page_handler = new Handler();
    /**
     * Auto flip timing: seconds per page, seconds used so far, and the tick and post-flip delays
     * in milliseconds.
     */
    public double current_page_total_time = 5; //In seconds
    public double current_page_forward_time = 0;
    public long forward_millisecond = 100;
    public long flip_page_millisecond = 250;

    public int previous_WebView_pos = -1;
    /**
     * -1 means no page or chapter has been recorded for that WebView yet.
     */
    public int current_WebView_pos = -1;
    public int next_WebView_pos = -1;
    public int previous_WebView_page = -1;
    public int current_WebView_page = -1;
    public int next_WebView_page = -1;
    public int previous_WebView_maxPage = -1;
    public int current_WebView_maxPage = -1;
    public int next_WebView_maxPage = -1;

    public String current_keyword = "";
    public boolean highlight_keyword = false;

    public TabFragmentList tab1 = new TabFragmentList();
    public TabFragmentBookmark tab2 = new TabFragmentBookmark();
    /*
        search results, per item:
        0: text around the match
        1: offset of the match
        2: offset of the text start
        3: length of the match
        4: flags (|start| / |end| when the text was cut)
        5: chapter (for epub)
        6: index into search_index_html_map (for epub)
    * */
    List<List<String>> search_index_map = new ArrayList<List<String>>();
    /**
     * Indexed [chapter][result index] to give an offset within the chapter's HTML; the last
     * element of each row is that chapter's total size.
     */
    Integer[][] search_index_html_map = new Integer[0][];
    public int temp_searchListView_clicked_position = -1;
    SearchListAdapter search_adapter; //search result listbox
    List<List<String>> chapter_index_map = new ArrayList<List<String>>();
    String epub_temp_fragment = "";

    final int REQUEST_FONT_FILE = 10002;
    final int RESULT_FOR_SEARCH = 10003;

    public int max_page_before_rotation = 1;
    public boolean rotation_handled = true;

    public float slide_anime_x=-1;

    private ActionMode mActionMode = null;

    public int systemui_int = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

    int mToolbarHeight;

    //border_spinner
    private int border_option = 0;

    ValueAnimator mVaActionBar;

    public String weil_epub_page_cache = "";
    public String weil_epub_css_cache = "";
    public String weil_epub_texture_cache = "";

    int[] presets_color_font = ColorPickerDialog.MATERIAL_COLORS;
    int[] presets_color_bg = ColorPickerDialog.MATERIAL_COLORS;
    int[] presets_color_sh = ColorPickerDialog.MATERIAL_COLORS;

    /** Index in chapter_index_map of the chapter shown, -1 when none. Read by HTTPServer. */
    public int chapter_current_index = -1;
    /** Status-bar values keyed by the TxtReader.display_screen_config values. Read by HTTPServer. */
    public Map<String, String> display_screen_variable_value = new HashMap<>();
    /** Null unless the custom render is on. Read by HTTPServer. */
    public CustomRender current_Render, next_Render, previous_Render;
    /** Read by TTSService. */
    public String[] tts_values = new String[0];
    /** The line TTSService reads in free scroll, from its status message (actionCode 5). */
    int tts_current_index = 0;
    /**
     * TTSService's "TTS_PAGE_FLIP" messages keep the page on the text read aloud: 0 free-scroll
     * line, 1 TXT offset (extra_int), 2 EPUB scroll y and 3 EPUB page (extra_int, chapter in
     * extra_int2), 5 status, 6 background restriction. The service itself tells 4 (finished).
     */
    BroadcastReceiver tts_page_flip_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int actionCode = intent.getIntExtra("actionCode", -1);
            int extra_int = intent.getIntExtra("extra_int", -1);
            int extra_int2 = intent.getIntExtra("extra_int2", -1);
            if (actionCode == 5) {
                tts_current_index = intent.getIntExtra("tts_current_index", 0);
            } else if (actionCode == 0 && txtReader.txt_freescroll == 1) {
                linearLayoutManager.scrollToPositionWithOffset(tts_current_index, 0);
            } else if (actionCode == 1 && (extra_int < mBookProgress || extra_int >= mBookProgress_next)) {
                onFragmentInteraction(new String[]{"jump", String.valueOf(extra_int)});
            } else if (actionCode == 2 && extra_int2 == mBookProgress) {
                current_WebView.scrollTo(0, extra_int);
            } else if (actionCode == 3 && (extra_int2 != mBookProgress || extra_int != mBookPage)) {
                mBookProgress = extra_int2;
                mBookPage = extra_int;
                load_resource_webview(mBookProgress, mBookPage, false, "reloadall");
            } else if (actionCode == 6) {
                toast_long(getString(R.string.code_tts_background_restricted));
            }
        }
    };

    public PlainTextViewActivity() {
    }

    ////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////
    private class CustomHandle extends Handler {
        public boolean isAlive = true;
    }


    /////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////
    public static class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration {

        private final int verticalSpaceHeight;

        public VerticalSpaceItemDecoration(int verticalSpaceHeight) {
            this.verticalSpaceHeight = verticalSpaceHeight;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // A height of 0, the default, adds no spacing. Otherwise every item gets space below
            // it, and only the first item also gets it above, so the gaps stay even.
            if (verticalSpaceHeight > 0) {
                outRect.bottom = verticalSpaceHeight;
                if (parent.getChildPosition(view) == 0) {
                    outRect.top = verticalSpaceHeight;
                }
            }
        }
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        // Holds the active selection action mode; null when none is running.
        mActionMode = mode;
        super.onActionModeStarted(mode);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        mActionMode = null;
        super.onActionModeFinished(mode);
    }

    View.OnTouchListener txtScrollView_onTouchListener = new View.OnTouchListener() {
        private long down_time = -1;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // make sure no multi touches are being performed.
            if (event.getPointerCount() > 1) {
                System.out.println("Multitouch detected!");
                return true;
            }


            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    current_down_point_x1 = event.getX();
                    current_down_point_y1 = event.getY();
                    down_time = System.currentTimeMillis();

                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    current_moving_point_x1 = event.getX();
                    current_moving_point_y1 = event.getY();

                    touch_distance = Math.sqrt(Math.pow((current_moving_point_x1 - current_down_point_x1), 2) + Math.pow((current_moving_point_y1 - current_down_point_y1), 2));
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    float x = event.getX();
                    float y = event.getY();

                    touch_distance = Math.sqrt(Math.pow((x - current_down_point_x1), 2) + Math.pow((y - current_down_point_y1), 2));

                    float x_distance = Math.abs(x - current_down_point_x1);
                    float y_distance = Math.abs(y - current_down_point_y1);

                    // a short tap in the center area shows the menu
                    if (touch_distance < 60 && (System.currentTimeMillis() - down_time) < 500) {
                        // Integer division happens before the multiply. For example, a width of
                        // 1920 gives 76 * 7 = 532 and 76 * 18 = 1368. A height of 1080 gives 54 *
                        // 3 = 162 and 54 * 17 = 918. Only taps inside that box open the menu.
                        int x1 = screen_width / 25 * 7;
                        int x2 = screen_width / 25 * 18;
                        int y1 = screen_height / 20 * 3;
                        int y2 = screen_height / 20 * 17;

                        // Raw coordinates are used because the center box is defined in screen
                        // terms, not relative to the view.
                        if ((event.getRawX() < x1 || event.getRawX() > x2)
                                || (event.getRawY() <= y1 || event.getRawY() >= y2)) {

                        } else {
                            onCenterClickShowMenu();
                        }

                        // When long click is locked, a tap consumes the up event so the view does
                        // not handle it further.
                        if (txtReader.lock_onlongclick) { //locked
                            return true;
                        }
                    }
                    break;
                }
                default: {

                }
            }

            // Returning false leaves scrolling and other touch handling to the view.
            return false;
        }
    };


    private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {

            // A new query clears the previously selected result and turns highlighting on before
            // the search starts.
            current_keyword = query;
            temp_searchListView_clicked_position = -1;
            highlight_keyword = true;
            // Any format other than 0 is searched as EPUB.
            if (mBookFormat == 0) { //TXT
                new Search_txt().execute(query);
            } else { //EPUB
                try {
                    new Search_epub().execute(query);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            ((SearchView) mMenuItem.getActionView()).clearFocus();
            // Returning false lets SearchView also do its default submit handling.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {

            return false;
        }
    };

    /**
     * Runs one tick of auto page flip or auto scroll and re-posts itself on
     * auto_flip_page_handler. The chain ends only when a tick finds auto_flip_page_enabled false
     * or hits the end of the book, so clearing that flag stops it at the next tick.
     */
    public Runnable timer_exec = new Runnable() {
        @Override
        public void run() {

            final View divider = PlainTextViewActivity.this.findViewById(R.id.auto_page_flip_divider);
            LinearLayout anchor_top = findViewById(R.id.linearLayout_top);
            LinearLayout anchor_bottom = findViewById(R.id.linearLayout);
            int divider_half_height = divider.getHeight() / 2;
            float anchor_top_y = anchor_top.getY() + anchor_top.getHeight();
            float anchor_bottom_y = anchor_bottom.getY();

            float y_top_limit = anchor_top_y - divider_half_height;
            float y_bottom_limit = anchor_bottom_y - divider_half_height;
            float y_distance_range = y_bottom_limit - y_top_limit;

            // Fraction of the page time used so far, which positions the divider. For example, 2.5
            // s of 5 s gives 0.5, which puts the divider halfway between the two limits.
            double ratio = current_page_forward_time / current_page_total_time;
            // One-element array so the Runnables below can change the delay; a captured local must
            // be effectively final.
            final long[] next_delay_time = {forward_millisecond};

            final boolean reach_last_page;

            if (auto_flip_page_enabled) { // true=auto page flip is on, false= off.
                // Continuous-scroll mode: TXT with free scroll, or EPUB without pagination. Every
                // other combination uses the page mode with the moving divider.
                if ((mBookFormat == 0 && txtReader.txt_freescroll == 1) || (mBookFormat == 1 && txtReader.epub_pagination == 0)) { //Case freescroll enabled
                    divider.setVisibility(View.GONE);
                    //Case loading WebView is visible
                    if (loading_WebView.getVisibility() == View.VISIBLE) {
                        auto_flip_page_handler.postDelayed(timer_exec, next_delay_time[0]);
                    } else if (auto_flip_page_divider_holding == true) {
                        auto_flip_page_handler.postDelayed(timer_exec, next_delay_time[0]);
                    } else {
                        if (mBookFormat == 0) { //TXT
                            // Step per tick is a percentage of the space between the top and
                            // bottom bars. For example, a 1600 px range with auto_scroll_px 2
                            // gives 32 px. The duration is one ms shorter than the tick so each
                            // scroll ends before the next one starts.
                            recyclerview.smoothScrollBy(0, (int) (y_distance_range * txtReader.auto_scroll_px / 100.0f), null, (int) (forward_millisecond - 1));
                            // Nothing left to scroll downward means the end of the text, which
                            // stops auto scroll.
                            reach_last_page = recyclerview.canScrollVertically(1) ? false : true;
                        } else { //EPUB
                            current_WebView.clearAnimation();
                            ObjectAnimator.ofInt(current_WebView, "scrollY", current_WebView.getScrollY(), current_WebView.getScrollY() + ((int) (y_distance_range * txtReader.auto_scroll_px / 100.0f))).setDuration(forward_millisecond - 1).start();
                            // Bottom of the current chapter's content. A further chapter is loaded
                            // if one exists; otherwise auto scroll stops.
                            if (current_WebView.getScrollY() + current_WebView.getHeight() >= (current_WebView.getContentHeight())) {
                                if ((current_WebView_pos < mBookMaxProgressI)) { // current progress is less than max progress, play next epub chapter
                                    reach_last_page = false;
                                    play_next();
                                    // Waits an extra second after switching chapters before
                                    // scrolling again: 250 + 1000 = 1250 ms with the defaults.
                                    next_delay_time[0] = flip_page_millisecond + 1000;
                                } else {
                                    reach_last_page = true;
                                }
                            } else {
                                reach_last_page = false;
                            }
                        }
                        if (reach_last_page == false) {

                            auto_flip_page_handler.postDelayed(timer_exec, next_delay_time[0]);

                        } else { //Case reach page end
                            toast_short(getString(R.string.code_reach_last_page));

                            auto_flip_page_enabled = false;
                            divider.setVisibility(View.GONE);
                        }
                    }
                } else {
                    divider.setVisibility(View.VISIBLE);
                    if (!auto_flip_page_divider_holding) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (current_page_forward_time <= current_page_total_time) {
                                    divider.setY((float) (ratio * (y_bottom_limit - y_top_limit) + y_top_limit));
                                }
                            }
                        });

                        // The page time is used up: reset the counter, put the divider back at the
                        // top and flip to the next page.
                        if (current_page_forward_time >= current_page_total_time) { //Case reach last space
                            current_page_forward_time = 0;

                            // When this tick runs on the UI thread, runOnUiThread executes the
                            // block at once, so the shorter flip delay is set before the
                            // postDelayed further down reads next_delay_time.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    divider.setY(y_top_limit);
                                    play_next();
                                    next_delay_time[0] = flip_page_millisecond;
                                }
                            });
                        }

                        //Case reach last chapter or last page
                        if ((current_WebView_page >= current_WebView_maxPage) && current_WebView_maxPage >= 1 && current_WebView_pos >= mBookMaxProgressI) {
                            reach_last_page = true;
                        } else { //Case Normal scroll
                            reach_last_page = false;
                        }
                        ////////////////////////////////////////////////////////////////////////////////////////////////
                        if ((hit_end == false) && (reach_last_page == false)) {
                            // Adds one tick in seconds. 100 ms gives 0.1 s, so a 5 s page takes 50
                            // ticks.
                            current_page_forward_time = current_page_forward_time + (forward_millisecond / 1000.0f);
                            auto_flip_page_handler.postDelayed(timer_exec, next_delay_time[0]);
                        } else {
                            auto_flip_page_enabled = false;
                            divider.setVisibility(View.GONE);
                        }
                    } else {
                        // While the divider is held, the timer keeps rescheduling but the page
                        // time does not advance.
                        auto_flip_page_handler.postDelayed(timer_exec, next_delay_time[0]);
                    }
                }
            } else { //Case auto page flip is off. (auto_flip_page_enabled == false)
                divider.setVisibility(View.GONE);
            }

        }
    };


    //目前調整字型大小的項目
    public int current_seekbar_layout_setting_mode = 0;
    final Runnable remove_textview = new Runnable() {
        @Override
        public void run() {
            TextView textView = (TextView) findViewById(R.id.seekbar_textView);
            textView.setVisibility(View.GONE);
        }
    };
    // fades out the seekbar value text, then hides it
    final Runnable runnable_show_2_sec = new Runnable() {
        @Override
        public void run() {
            TextView textView = (TextView) findViewById(R.id.seekbar_textView);
            Animation fadeOutAnimation = AnimationUtils.loadAnimation(PlainTextViewActivity.this, R.anim.fade_out);
            // Cancelling running animations lets a repeated call restart the fade cleanly.
            textView.clearAnimation();
            textView.animate().cancel();
            textView.startAnimation(fadeOutAnimation);
            // Hides the text once the 250 ms fade has had time to play.
            textView.postDelayed(remove_textview, 250);
        }
    };

    @SuppressWarnings("all")
    public View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            return gestureDetector.onTouchEvent(motionEvent);
        }
    };

    int mAnimDuration = 200;


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screen_width = size.x;
        screen_height = size.y;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            System.out.println("\u73fe\u5728\u662f\u6a6b\u5411\uff01");
            txtReader.width_text_length = read_config_int("width_text_length_w", 20);
            txtReader.line_count = read_config_int("line_count_w", 7);
            txtReader.line_space = read_config_int("line_space_w", 10);
            txtReader.letter_space = read_config_int("letter_space_w", 0);
        }
        else {
            System.out.println("\u73fe\u5728\u662f\u76f4\u5411\uff01");
            txtReader.width_text_length = read_config_int("width_text_length_h", 12);
            txtReader.line_count = read_config_int("line_count_h", 15);
            txtReader.line_space = read_config_int("line_space_h", 10);
            txtReader.letter_space = read_config_int("letter_space_h", 0);
        }
        if(mBookFormat==1) {
            epub_per_page_width = current_WebView.getWidth();
        }
        if(mBookFormat==0 && txtReader.txt_freescroll==1) {
            set_recyclerview_backgroundimage(txtReader.texture_type);
            redraw_recyclerview();
        }
        CustomWebView webView1 = (CustomWebView) findViewById(R.id.webView);
        CustomWebView webView2 = (CustomWebView) findViewById(R.id.webView2);
        CustomWebView webView3 = (CustomWebView) findViewById(R.id.webView3);
        CustomWebView loadingWebView = (CustomWebView) findViewById(R.id.loadingWebView);
        int view_height = screen_height;
        if(txtReader.full_screen_mode==0) {
            view_height -= mToolbarHeight;
        }
        webView1.firstHeight = view_height;
        webView2.firstHeight = view_height;
        webView3.firstHeight = view_height;
        loadingWebView.firstHeight = view_height;
        webView1.invalidate();
        webView2.invalidate();
        webView3.invalidate();
        loadingWebView.invalidate();
    }

    public static void open_url_by_browser(Context context, String url) {
        try {
            if (url.startsWith("mailto:")) {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", url.substring(7), null));
                context.startActivity(Intent.createChooser(intent, "Send Email"));
            } else {
                if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("file://")) {
                    url = "http://" + url;
                }
                Intent intent;
                if(url.startsWith("file://")) {
                    String encoded_url_path = Uri.parse(url).getPath();
                    File file = new File(encoded_url_path);
                    Uri final_url = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
                    intent = new Intent(Intent.ACTION_VIEW, final_url);
                }
                else {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                }
                intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                context.startActivity(intent);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // Jumps to the epub chapter the link points at; returns false for external links or unknown targets
    public boolean checkIfInEpub_resource(String url) {
        if(url.startsWith("http://") || url.startsWith("https://") || url.startsWith("ftp://")
                || url.startsWith("ftps://") || url.startsWith("sftp://") || url.startsWith("mailto:")) {
            return false;
        }
        String[] current_info = fast_split(epub_list_info[mBookProgress], "\t|||\t");
        String target = handle_action_url(url, epub_base_url + current_info[3]);
        File target_file = target.startsWith("file://") ? new File(Uri.parse(target).getPath()) : new File(target);
        for(int i = 0; i < epub_list_info.length; i++) {
            String[] info = fast_split(epub_list_info[i], "\t|||\t");
            if(new File(epub_base_url + info[3]).getAbsolutePath().equals(target_file.getAbsolutePath())) {
                mBookProgress = i;
                mBookPage = 1;
                load_resource_webview(i, 1, true, "reloadall");
                return true;
            }
        }
        return false;
    }

    public void set_webView(final WebView webView, final Context context) {
        final PlainTextViewActivity activity=(PlainTextViewActivity)context;

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                ((CustomWebView)view).percent100 = newProgress;
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(activity.mBookFormat==0) {
                    return super.shouldOverrideUrlLoading(view, url);
                }
                else {
                    if (!activity.checkIfInEpub_resource(url)) {
                        open_url_by_browser(context,url);
                    }
                    return true;
                }
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                if(view.equals(activity.current_WebView)) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if(activity.mBookFormat==0) {
                                activity.loading_WebView.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }

            public Runnable runnable_setLoadingWebView_gone=new Runnable() {
                @Override
                public void run() {
                    Log.e("Error","why take so long to render?");
                    activity.loading_WebView.setVisibility(View.GONE);
                }
            };

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if(activity.mBookFormat==1) {
                    if(view.equals(activity.findViewById(R.id.loadingWebView))) {
                        return;
                    }

                    if(((TxtReader)context.getApplicationContext()).epub_css_enabled==1) {
                        inject_Epub_CSS(view);
                    }
                    inject_Epub_JS(view);
                    String font_color=activity.getHtmlColor_by_int(((TxtReader)context.getApplicationContext()).font_color);
                    String bg_color=activity.getHtmlColor_by_int(((TxtReader)context.getApplicationContext()).bg_color);
                    String shadow_color=activity.getHtmlColor_by_int(((TxtReader)context.getApplicationContext()).shadow_color);
                    String line_space=round(((TxtReader)context.getApplicationContext()).line_space/10.0,1)+"em";
                    String letter_space=((TxtReader)context.getApplicationContext()).letter_space+"px";
                    String update_check=String.valueOf(((TxtReader)context.getApplicationContext()).epub_end_line);
                    String update_check_color=activity.getHtmlColor_by_int(((TxtReader)context.getApplicationContext()).epub_end_line_color);

                    int font_size=((TxtReader)context.getApplicationContext()).font_size;
                    int left=((TxtReader)context.getApplicationContext()).display_padding_left;
                    int top=((TxtReader)context.getApplicationContext()).display_padding_top;
                    int right=((TxtReader)context.getApplicationContext()).display_padding_right;
                    int bottom=((TxtReader)context.getApplicationContext()).display_padding_bottom;

                    int view_num=0;
                    if(activity.findViewById(R.id.webView).equals(view)) {
                        view_num=1;
                    }
                    else if (activity.findViewById(R.id.webView2).equals(view)) {
                        view_num=2;
                    }
                    else if (activity.findViewById(R.id.webView3).equals(view)) {
                        view_num=3;
                    }
                    String pagination=int_to_bool_str(((TxtReader)context.getApplicationContext()).epub_pagination);

                    if(((TxtReader)activity.getApplicationContext()).epub_override_css==1) {
                        view.evaluateJavascript("(function(){try{override_css(\"" +
                                PlainTextViewActivity.this.getString(R.string.code_loading_text) + "\",\"" +
                                font_color + "\",\"" +
                                bg_color + "\",\"" +
                                shadow_color + "\",\"" +
                                font_size + "\",\"" +
                                line_space + "\",\"" +
                                letter_space + "\"," +
                                (float) view.getWidth() / (float) context.getResources().getDisplayMetrics().density + "," +
                                (float) view.getHeight() / (float) context.getResources().getDisplayMetrics().density + "," +
                                view_num + "," +
                                update_check + ",\"" +
                                update_check_color + "\"," +
                                pagination + "," +
                                left + "," +
                                top + "," +
                                right + "," +
                                bottom + "" +
                                ");" +
                                "}catch(ex){JSInterface.set_MaxPage(1, " + view_num + ");}" +
                                "})();", null);
                    }
                    else{
                        view.evaluateJavascript("(function(){try{init(\"" +
                                PlainTextViewActivity.this.getString(R.string.code_loading_text) + "\"," +
                                (float) view.getWidth() / (float) context.getResources().getDisplayMetrics().density + "," +
                                (float) view.getHeight() / (float) context.getResources().getDisplayMetrics().density + "," +
                                view_num + "," +
                                "false" + "," +
                                update_check + ",\"" +
                                update_check_color + "\"," +
                                pagination + "," +
                                left + "," +
                                top + "," +
                                right + "," +
                                bottom + "" +
                                ");" +
                                "}catch(ex){JSInterface.set_MaxPage(1, " + view_num + ");}" +
                                "})();", null);
                    }

                    if(((TxtReader)context.getApplicationContext()).epub_pagination==0){
                        ((CustomWebView)view).scroll_changed_event=true;
                        view.evaluateJavascript("(create_fixed_status_div(\""+bg_color+"\"))();", null);
                    }
                    else{
                        ((CustomWebView)view).scroll_changed_event=false;
                    }

                    try {
                        if (!activity.current_keyword.equals("") && activity.mMenuItem.isActionViewExpanded()) {
                            webView.findAllAsync(activity.current_keyword);
                        } else {
                            webView.clearMatches();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else {
                    try {
                        if (!activity.current_keyword.equals("") && activity.mMenuItem.isActionViewExpanded()) {
                            webView.findAllAsync(activity.current_keyword);
                        } else {
                            webView.clearMatches();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    int webView_num=0;
                    if(activity.findViewById(R.id.webView).equals(view)) {
                        webView_num=1;
                    }
                    else if(activity.findViewById(R.id.webView2).equals(view)) {
                        webView_num=2;
                    }
                    else if(activity.findViewById(R.id.webView3).equals(view)) {
                        webView_num=3;
                    }
                    String js_code="var webViewIndex="+webView_num+";";
                    view.evaluateJavascript(js_code, null);
                }

                if(activity.txtReader.texture_type!=0) {
                    inject_Epub_TEXTURE(view,activity.txtReader.texture_type,
                            activity.txtReader.texture_alpha*5);
                }

                if(android.os.Build.VERSION.SDK_INT<Build.VERSION_CODES.M && activity.loading_WebView_handler.isAlive && activity.mBookFormat==0) {
                    System.out.println("put and remove");
                    activity.loading_WebView_handler.removeCallbacksAndMessages(null);
                    activity.loading_WebView_handler.postDelayed(runnable_setLoadingWebView_gone, 7000);
                    re_check_render_finished_yet((CustomWebView) webView);
                }
            }

            public void re_check_render_finished_yet(final CustomWebView customWebView) {
                System.out.println("re_check_render_finished_yet");
                if(activity.loading_WebView.getVisibility()==View.VISIBLE && customWebView.equals(activity.current_WebView)) {
                    if(customWebView.render_finished) {
                        System.out.println("remove ALL event");
                        activity.loading_WebView_handler.isAlive=false;
                        activity.loading_WebView_handler.removeCallbacksAndMessages(null);
                        activity.loading_WebView.setVisibility(View.GONE);
                    }
                    else {
                        customWebView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                re_check_render_finished_yet(customWebView);
                            }
                        }, 50);
                    }
                }
            }

            public String read_drawable_to_base64(String cached_data, int texture_type) {
                try {
                    if (cached_data.equals("")) {
                        Bitmap bitmap;
                        if (texture_type == 1) {
                            bitmap = ((BitmapDrawable) context.getDrawable(R.drawable.texture1)).getBitmap();
                        } else if (texture_type == 2) {
                            bitmap = ((BitmapDrawable) context.getDrawable(R.drawable.texture2)).getBitmap();
                        } else if (texture_type == 3) {
                            bitmap = ((BitmapDrawable) context.getDrawable(R.drawable.texture3)).getBitmap();
                        } else if (texture_type == 4) {
                            bitmap = ((BitmapDrawable) context.getDrawable(R.drawable.texture4)).getBitmap();
                        } else if (texture_type == 5) {
                            bitmap = ((BitmapDrawable) context.getDrawable(R.drawable.texture5)).getBitmap();
                        } else if (texture_type == 6) {
                            bitmap = ((BitmapDrawable) context.getDrawable(R.drawable.texture6)).getBitmap();
                        } else if (texture_type == 7) {
                            bitmap = ((BitmapDrawable) context.getDrawable(R.drawable.texture7)).getBitmap();
                        } else if (texture_type == 8) {
                            bitmap = ((BitmapDrawable) context.getDrawable(R.drawable.texture8)).getBitmap();
                        } else if (texture_type == 9) {
                            bitmap = ((BitmapDrawable) context.getDrawable(R.drawable.texture9)).getBitmap();
                        } else if (texture_type == 10) {
                            bitmap = ((BitmapDrawable) context.getDrawable(R.drawable.texture10)).getBitmap();
                        } else if (texture_type == 11) {
                            bitmap = ((BitmapDrawable) context.getDrawable(R.drawable.texture11)).getBitmap();
                        } else if (texture_type == 12) {
                            bitmap = ((BitmapDrawable) context.getDrawable(R.drawable.texture12)).getBitmap();
                        } else if (texture_type == 13) {
                            bitmap = ((BitmapDrawable) context.getDrawable(R.drawable.texture13)).getBitmap();
                        } else if (texture_type == 14) {
                            bitmap = ((BitmapDrawable) context.getDrawable(R.drawable.texture14)).getBitmap();
                        } else if (texture_type == 15) {
                            bitmap = ((BitmapDrawable) context.getDrawable(R.drawable.texture15)).getBitmap();
                        } else {
                            bitmap = ((BitmapDrawable) context.getDrawable(R.drawable.texture8)).getBitmap();
                        }
                        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                        cached_data = Base64.encodeToString(outStream.toByteArray(), Base64.NO_WRAP);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return cached_data;
            }

            public String read_ass_to_base64(String ass_file_path, String cached_data) {
                try {
                    if (cached_data.equals("")) {
                        InputStream inputStream = context.getAssets().open(ass_file_path);
                        byte[] buffer = new byte[inputStream.available()];
                        inputStream.read(buffer);
                        inputStream.close();
                        cached_data = Base64.encodeToString(buffer, Base64.NO_WRAP);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return cached_data;
            }

            public String read_ass_to_string(String ass_file_path, String cached_data) {
                try {
                    if (cached_data.equals("")) {
                        InputStream inputStream = context.getAssets().open(ass_file_path);
                        byte[] buffer = new byte[inputStream.available()];
                        inputStream.read(buffer);
                        inputStream.close();
                        cached_data = BytetoString(buffer);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return cached_data;
            }

            public void inject_Epub_JS(WebView view) {
                weil_epub_page_cache = read_ass_to_base64("weil-epub-page.js", weil_epub_page_cache);
                injectScriptFile(view, weil_epub_page_cache);
            }

            public void inject_Epub_CSS(WebView view) {
                weil_epub_css_cache = read_ass_to_string("epub.css", weil_epub_css_cache);
                injectCSSFile(view, weil_epub_css_cache);
            }

            public void inject_Epub_TEXTURE(WebView view, int texture_type, int texture_alpha) {
                weil_epub_texture_cache = read_drawable_to_base64(weil_epub_texture_cache, texture_type);
                injectTexture(view, weil_epub_texture_cache, texture_alpha);
            }

            private void injectTexture(WebView webView, String str, int alpha) {
                webView.evaluateJavascript("javascript:(function() {" +
                        "var texture = document.createElement('div');\n" +
                        "texture.style.position=\"fixed\";" +
                        "texture.style.top=\"0px\";" +
                        "texture.style.left=\"0px\";" +
                        "texture.style.width=\"100vw\";" +
                        "texture.style.height=\"100vh\";" +
                        "texture.style.margin=\"0px\";" +
                        "texture.style.padding=\"0px\";" +
                        "texture.style.zIndex=\"-1\";" +
                        "texture.style.opacity=\"" + (float) alpha / 100f + "\";" +
                        "texture.style.background=\"url('data:image/*;base64," + str + "')\";" +
                        "texture.style.backgroundAttachment='fixed';" +
                        "document.body.appendChild(texture);" +
                        "})()", null);
            }

            private void injectScriptFile(WebView view, String str) {
                view.evaluateJavascript("javascript:(function() {" +
                        "var parent = document.getElementsByTagName('head').item(0);" +
                        "var script = document.createElement('script');" +
                        "script.type = 'text/javascript';" +
                        // The script arrives BASE64-encoded and is decoded in the page
                        "script.innerHTML = window.atob('" + str + "');" +
                        "parent.appendChild(script);" +
                        "})()", null);
            }

            private void injectCSSFile(WebView view, String css) {
                view.evaluateJavascript("javascript:(function() {" +
                        "var head = document.head || document.getElementsByTagName('head')[0],\n" +
                        "\tcss = '" + css + "',\n" +
                        "\tstyle = document.createElement('style');\n" +
                        "\tstyle.type = 'text/css';\n" +
                        "\tif (style.styleSheet){\n" +
                        "\t\tstyle.styleSheet.cssText = css;\n" +
                        "\t} else {\n" +
                        "\t\tstyle.appendChild(document.createTextNode(css));\n" +
                        "\thead.appendChild(style);}" + "})()", null);
            }
        });
        webView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        webView.setAnimationCacheEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);
        webView.setScrollContainer(true);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE,null);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
        }

        final WebSettings webView_Settings=webView.getSettings();
        webView_Settings.setDatabaseEnabled(true);
        webView_Settings.setLoadWithOverviewMode(true);
        webView_Settings.setSupportZoom(false);
        webView_Settings.setBuiltInZoomControls(false);
        webView_Settings.setCacheMode(WebSettings.LOAD_CACHE_ONLY);
        webView_Settings.setDomStorageEnabled(true); // enabled HTML5 DOM Storage API
        webView_Settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView_Settings.setAppCacheEnabled(true);
        webView_Settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webView_Settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webView_Settings.setUseWideViewPort(false);
        webView_Settings.setDefaultFontSize(16);
        webView_Settings.setDefaultFixedFontSize(16);
        webView_Settings.setJavaScriptEnabled(true);

        if(activity.mBookFormat==1) {
            int end_horizon_scrollbar = ((TxtReader) context.getApplicationContext()).epub_end_horizon_scrollbar;
            if(((TxtReader) context.getApplicationContext()).epub_vertical_scroll==1) {
                webView.setVerticalScrollBarEnabled(true);
            }
            else {
                webView.setVerticalScrollBarEnabled(false);
            }
            webView.addJavascriptInterface(activity.epub_js_controller, "JSInterface");
        }
        else{
            webView.addJavascriptInterface(activity.txt_js_controller, "JSInterface");
        }

        if(!activity.txtReader.font_face.equals("") || activity.mBookFormat==1) {
            webView_Settings.setAllowFileAccess(true);
            // An EPUB's own pages and scripts may read no other file and reach no other origin.
            webView_Settings.setAllowFileAccessFromFileURLs(activity.mBookFormat!=1);
            webView_Settings.setAllowUniversalAccessFromFileURLs(activity.mBookFormat!=1);
        }
        if(activity.txtReader.debug_mode) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        webView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
    }

    public int getActionBarHeight(Context context) {
        DisplayMetrics display_metrics = new DisplayMetrics();
        ((WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay()
                .getMetrics(display_metrics);
        // The bar height is converted from pixels to dp and then 20 is added. For example, 168 px
        // at density 3.0 gives 56 + 20 = 76.
        return (int)(getSupportActionBar().getHeight() / display_metrics.density) + 20;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // auto_flip_page_divider_holding is false only while the activity is in the foreground,
        // and the web server and TTSService read the reader as visible only then.
        auto_flip_page_divider_holding = false;
        txtReader.plainTextViewActivityVisible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        auto_flip_page_divider_holding = true;
        txtReader.plainTextViewActivityVisible = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        txtReader = (TxtReader) getApplicationContext();
        txtReader.theme = read_config_int("theme", 0);
        // Theme 1 is an empty branch: it keeps whatever theme the manifest gives. Theme n
        // otherwise maps to AppTheme(n+1)_NoActionBar.
        if (txtReader.theme == 0)
            setTheme(R.style.AppTheme2_NoActionBar);
        else if (txtReader.theme == 1);
        else if (txtReader.theme == 2)
            setTheme(R.style.AppTheme3_NoActionBar);
        else if (txtReader.theme == 3)
            setTheme(R.style.AppTheme4_NoActionBar);
        else if (txtReader.theme == 4)
            setTheme(R.style.AppTheme5_NoActionBar);
        else if (txtReader.theme == 5)
            setTheme(R.style.AppTheme6_NoActionBar);
        else if (txtReader.theme == 6)
            setTheme(R.style.AppTheme7_NoActionBar);
        else if (txtReader.theme == 7)
            setTheme(R.style.AppTheme8_NoActionBar);
        if (txtReader.txt_freescroll == 1 && mBookFormat == 0) {
            // When call from onRestart() check the txtLineIndexArray
            if ( (!book_whole_text.equals("")) && (!txtReader.data_for_preview.equals("")) && ((
                    txtLineIndexArray == null || txtReader.txtLineIndexArray == null ||
                            txtLineIndexArray.size() == 0 || txtReader.txtLineIndexArray.size() == 0 ||
                            txtLineIndexArray != txtReader.txtLineIndexArray
                ))) {
                Log.e("error", "txtLineIndexArray is dead!!");
                System.out.println("=== Refresh txtLineIndexArray START ===");
                if (txtReader.txtLineIndexArray != null)
                    txtReader.txtLineIndexArray.clear();
                if (txtLineIndexArray != null)
                    txtLineIndexArray.clear();
                // Offset 0 first, then each line's start; a line longer than 300 chars also gets a
                // start offset every 300 chars (the same offsets the shelf builds when it opens a book).
                ArrayList<Integer> side_txt_index_array_new = MainActivity.create_txt_line_index_array(txtReader.data_for_preview);
                // Both references point to the same new list, so a later onRestart sees them as
                // equal and skips the rebuild.
                txtReader.txtLineIndexArray = side_txt_index_array_new;
                txtLineIndexArray = side_txt_index_array_new;
                System.out.println("=== Refresh txtLineIndexArray END ===");
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        savedInstanceState.putBoolean("saved", true);
        // These keys must match the reads in onRestoreInstanceState and onCreate. Progress and
        // page are not saved here; they are re-read from storage by mBookMd5.
        savedInstanceState.putString("mTitle", mTitle);
        savedInstanceState.putString("mBookRealUri", mBookRealUri);
        savedInstanceState.putString("mBookMd5", mBookMd5);
        savedInstanceState.putInt("mBookMaxProgressI", mBookMaxProgressI);
        savedInstanceState.putInt("mBookTextLength", mBookTextLength);
        savedInstanceState.putInt("mBookMaxLengthPerLine", mBookMaxLengthPerLine);
        savedInstanceState.putInt("mBookFormat", mBookFormat);
        savedInstanceState.putLong("mBookSize", mBookSize);
        savedInstanceState.putInt("mBookProgress_next", mBookProgress_next);
        auto_flip_page_divider_holding = true;
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        txtReader = (TxtReader) getApplicationContext();
        if (savedInstanceState.getBoolean("saved", false)) {
            mTitle = savedInstanceState.getString("mTitle");
            mBookRealUri = savedInstanceState.getString("mBookRealUri");
            mBookMd5 = savedInstanceState.getString("mBookMd5");
            // Missing ints default to 1 for max progress and text length, so they are not 0.
            mBookMaxProgressI = savedInstanceState.getInt("mBookMaxProgressI", 1);
            mBookTextLength = savedInstanceState.getInt("mBookTextLength", 1);
            mBookMaxLengthPerLine = savedInstanceState.getInt("mBookMaxLengthPerLine", 0);
            mBookFormat = savedInstanceState.getInt("mBookFormat", 0);
            mBookSize = savedInstanceState.getLong("mBookSize", 1);
            mBookProgress_next = savedInstanceState.getInt("mBookProgress_next", 0);
            // The BookMd5 MUST BE SET !
            mBookProgress = read_progress_start_int(mBookMd5);
            mBookPage = read_progress_page_int(mBookMd5);
            // Without EPUB pagination there is only one page, so page is forced to 1.
            if (txtReader.epub_pagination == 0) {
                mBookPage = 1;
            }
            init_all_setting(txtReader);
            // Clears the flag in this bundle, so a second read of the same bundle skips the block.
            savedInstanceState.putBoolean("saved", false);
        }
        txtReader.theme = read_config_int("theme", 0);
        if (txtReader.theme == 0)
            setTheme(R.style.AppTheme2_NoActionBar);
        else if (txtReader.theme == 1);
        else if (txtReader.theme == 2)
            setTheme(R.style.AppTheme3_NoActionBar);
        else if (txtReader.theme == 3)
            setTheme(R.style.AppTheme4_NoActionBar);
        else if (txtReader.theme == 4)
            setTheme(R.style.AppTheme5_NoActionBar);
        else if (txtReader.theme == 5)
            setTheme(R.style.AppTheme6_NoActionBar);
        else if (txtReader.theme == 6)
            setTheme(R.style.AppTheme7_NoActionBar);
        else if (txtReader.theme == 7)
            setTheme(R.style.AppTheme8_NoActionBar);
        // Restore UI state from the savedInstanceState.
        // This bundle has also been passed to onCreate.
        /* -------------------- If reload, reopen the Main Activity -------------------- */
        System.out.println("onRestoreInstanceState!!!");
        // Both an empty string and the literal text "null" are treated as "no book to reopen".
        if (!mBookRealUri.equals("") && !mBookRealUri.equals("null")) {
            System.out.println("RESTART APP!!!");
            // Drops this activity from the application state before the book is handed back to
            // MainActivity.
            txtReader.plainTextViewActivity = null;
            if (txtReader.isMainActivityCreated && txtReader.mainActivity != null) {
                // If the app hadn't been destroyed, just recall it!!
                System.out.println("Recall mainActivity!!!");
                txtReader.mainActivity.add_book_via_call(mBookRealUri);
            } else {
                // Else, destroy MainActivity at first and then open it!!
                System.out.println("Destroy mainActivity && restart open action!!!");
                if (txtReader.mainActivity != null)
                    txtReader.mainActivity.finish();
                txtReader.mainActivity = null;
                txtReader.isMainActivityCreated = false;
                // The book is reopened through MainActivity with add_book, the URI and a hash.
                // This activity finishes, so the old activity does not remain in the back stack.
                Intent main_intent = new Intent(
                        PlainTextViewActivity.this, MainActivity.class);
                main_intent.putExtra("add_book", true);
                main_intent.putExtra("file_uri", mBookRealUri);
                main_intent.putExtra("exec_hash", OpenWithFile.get_unique_hash(
                        txtReader, mBookRealUri));
                startActivity(main_intent);

                // End current activity
                finish();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-apply the full screen flags when the window regains focus
        if (txtReader.full_screen_status_bar == 0 || txtReader.full_screen_nav_bar == 0) {
            if (hasFocus) {
                System.out.println("Window Focus");
                hideSystemUI();
            }
            else
                System.out.println("Window not Focus");
        }
    }

    public void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(systemui_int);
    }

    public int get_line_space() {
        // line_space is in tenths of the font size. For example, line_space 15 with font_size 40
        // gives 60.
        return (int)(txtReader.line_space / 10.0F * txtReader.font_size);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        txtReader = (TxtReader) getApplicationContext();
        txtReader.plainTextViewActivity = this;
        // Dynamically set theme
        txtReader.theme = read_config_int("theme", 0);
        if (txtReader.theme == 0)
            setTheme(R.style.AppTheme2_NoActionBar);
        else if (txtReader.theme == 1);
        else if (txtReader.theme == 2)
            setTheme(R.style.AppTheme3_NoActionBar);
        else if (txtReader.theme == 3)
            setTheme(R.style.AppTheme4_NoActionBar);
        else if (txtReader.theme == 4)
            setTheme(R.style.AppTheme5_NoActionBar);
        else if (txtReader.theme == 5)
            setTheme(R.style.AppTheme6_NoActionBar);
        else if (txtReader.theme == 6)
            setTheme(R.style.AppTheme7_NoActionBar);
        else if (txtReader.theme == 7)
            setTheme(R.style.AppTheme8_NoActionBar);

        // Status Bar Height
        status_bar_height = 0;
        if (txtReader.full_screen_status_bar == 0 || txtReader.full_screen_nav_bar == 0) {
            Window window = getWindow();
            systemui_int = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            if (txtReader.full_screen_nav_bar == 0) {
                window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                // Hiding the navigation bar also lets the layout extend under it.
                systemui_int |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            } else {
                window.setFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setNavigationBarColor(getResources().getColor(R.color.navigationBarColor));
            }
            if (txtReader.full_screen_status_bar == 0) {
                window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                // SYSTEM_UI_FLAG_FULLSCREEN hides the status bar
                systemui_int |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
            } else {
                int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    status_bar_height = getResources().getDimensionPixelSize(resourceId);
                }
                // Set status-bar color
                TypedValue color =  new TypedValue();
                getTheme().resolveAttribute(R.attr.colorPrimaryDark, color, true);
                window.setFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                // The status bar colour comes from the theme's colorPrimaryDark, so it follows the
                // theme chosen above.
                window.setStatusBarColor(color.data); //设置状体栏颜色
            }
            hideSystemUI();
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener
                    (new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // When the system shows either bar again, it is hidden again right
                            // away.
                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0 || (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0)
                                hideSystemUI();
                        }
                    });
        }

        // Landscape/Portrait
        if (read_config_int("orientation", 1) == 0) {
            // Set to landscape
            if (read_config_int("orientation_landscape", 0) == 0)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        } else {
            // Set to portrait
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_plain_text_view);
        // Set Status-bar margin
        ConstraintLayout plain_text_view_rootLayout = findViewById(R.id.activity_plain_text_view_root);
        // The cast requires the root layout's parent to be a FrameLayout.
        FrameLayout.LayoutParams lp_status_bar_margin_top = (FrameLayout.LayoutParams) plain_text_view_rootLayout.getLayoutParams();
        lp_status_bar_margin_top.setMargins(0, status_bar_height, 0, 0);

        if (txtReader.keep_screen_on == 1) {
            // Keep screen on
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (txtReader.display_brightness == 1) {
            // The reader window keeps the system brightness level, whatever auto brightness does.
            BrightControl.init(getApplicationContext()).setBrightness(this, BrightControl.init(getApplicationContext()).getScreenBrightness());
        }

        // Animate size changes of the root layout
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ViewGroup vg = findViewById(R.id.activity_plain_text_view_root);
            // getLayoutTransition returns null unless the layout sets a transition on this view.
            vg.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        }

        if (getIntent().hasExtra("mTitle")) {
            mTitle = getIntent().getStringExtra("mTitle");
            mBookRealUri = getIntent().getStringExtra("mBookRealUri");
            mBookMd5 = getIntent().getStringExtra("mBookMd5");
            mBookMaxProgressI = getIntent().getIntExtra("mBookMaxProgressI", 1);
            mBookTextLength = getIntent().getIntExtra("mBookTextLength", 1);
            mBookMaxLengthPerLine = getIntent().getIntExtra("mBookMaxLengthPerLine", 0);
            mBookFormat = getIntent().getIntExtra("mBookFormat", 0);
            mBookSize = getIntent().getLongExtra("mBookSize", 1);

            // The BookMd5 MUST BE SET !
            mBookProgress = read_progress_start_int(mBookMd5);
            mBookPage = read_progress_page_int(mBookMd5);
            if (txtReader.epub_pagination == 0) {
                // With pagination off, the stored page is kept here as a scroll position, while
                // mBookPage is forced to 1.
                epub_scroll_temp_restore = read_progress_page_int(mBookMd5);
                mBookPage = 1;
            }
        }

        // Unlike onRestoreInstanceState, this block does not restore mBookProgress_next.
        if (savedInstanceState != null) {
            // Restore the saved book state
            if (savedInstanceState.getBoolean("saved", false)) {
                mTitle = savedInstanceState.getString("mTitle");
                mBookRealUri = savedInstanceState.getString("mBookRealUri");
                mBookMd5 = savedInstanceState.getString("mBookMd5");
                mBookMaxProgressI = savedInstanceState.getInt("mBookMaxProgressI", 1);
                mBookTextLength = savedInstanceState.getInt("mBookTextLength", 1);
                mBookMaxLengthPerLine = savedInstanceState.getInt("mBookMaxLengthPerLine", 0);
                mBookFormat = savedInstanceState.getInt("mBookFormat", 0);
                mBookSize = savedInstanceState.getLong("mBookSize", 1);
                // The BookMd5 MUST BE SET !
                mBookProgress = read_progress_start_int(mBookMd5);
                mBookPage = read_progress_page_int(mBookMd5);
                if (txtReader.epub_pagination == 0) {
                    epub_scroll_temp_restore = read_progress_page_int(mBookMd5);
                    mBookPage = 1;
                }
            }
        }
        // Runs only after all book fields are set from the intent or the saved state.
        init();
        LocalBroadcastManager.getInstance(this).registerReceiver(tts_page_flip_receiver, new IntentFilter("TTS_PAGE_FLIP"));
    }

    /**
     * Wires every view and listener. Size-dependent work waits for the first global layout:
     * padding, pagination and the first load. Needs txtReader, mBookFormat, mBookMd5 and the book
     * length set beforehand.
     */
    public void init() {

        // Screen size in pixels. The tap zones, the seek label clamp and the width warning all
        // depend on it.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screen_width = size.x;
        screen_height = size.y;

        // A custom font is used only when a path and a name are both set, the name is not Default
        // and the path is an existing file. Any failure keeps the monospace default.
        try {
            if (!txtReader.font_face.equals("") && !txtReader.font_face_name.equals("") && !"Default".equals(txtReader.font_face_name)) {
                File font_file = new File(txtReader.font_face);
                if (font_file.isFile() && font_file.exists()) {
                    typeface = Typeface.createFromFile(font_file);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The text is loaded once. The cached preview is tried first; otherwise the temp file
        // named in config is read and then fills the cache. A read failure leaves the text unset.
        if (book_whole_text == null || book_whole_text.equals("")) {
            try {
                if (!txtReader.data_for_preview.equals("")) {
                    book_whole_text = txtReader.data_for_preview;
                } else {
                    book_whole_text = BytetoString(readFile_bg(read_config_str("temp_book_process_filepath")));
                    txtReader.data_for_preview = book_whole_text;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        init_all_setting(txtReader);

        final TextView title_textview = (TextView) findViewById(R.id.book_name_textView);
        final TextView status_textView = (TextView) findViewById(R.id.status_textView);

        final CustomWebView webView_id1 = (CustomWebView) findViewById(R.id.webView);
        final CustomWebView webView_id2 = (CustomWebView) findViewById(R.id.webView2);
        final CustomWebView webView_id3 = (CustomWebView) findViewById(R.id.webView3);
        final CustomWebView loadingWebView_id = (CustomWebView) findViewById(R.id.loadingWebView);

        final Slider seekBar = (Slider) findViewById(R.id.seekBar_prog_i);
        final TextView textView_totalProg = (TextView) findViewById(R.id.textView_total_prog);
        final EditText editTextNumberTotal = (EditText) findViewById(R.id.editTextNumberTotal);
        final Slider seekBar_texture_alpha = (Slider) findViewById(R.id.seekBar_texture_alpha);
        final FrameLayout picture_layout = (FrameLayout) findViewById(R.id.picture_layout);
        final GestureImageView picture_imageview = (GestureImageView) findViewById(R.id.picture_imageview);
        final FrameLayout floatWindow_seek = (FrameLayout) findViewById(R.id.floatWindow_seek);


        linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setInitialPrefetchItemCount(20);

        recyclerview_search = (RecyclerView) findViewById(R.id.searchTextRecyclerView);
        recyclerview_search.setLayoutManager(new LinearLayoutManager(this));
        recyclerview_search.setHasFixedSize(true);

        recyclerview_search.setOverScrollMode(RecyclerView.OVER_SCROLL_ALWAYS);

        recyclerview_search.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recyclerview = findViewById(R.id.recyclerview);
        recyclerview.setLayoutManager(linearLayoutManager);
        recyclerview.setHasFixedSize(true);
        recyclerview.setNestedScrollingEnabled(false);
        recyclerview.setOverScrollMode(RecyclerView.OVER_SCROLL_ALWAYS);

        recyclerview.setItemViewCacheSize(20);
        recyclerview.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerview.setAnimationCacheEnabled(true);

        recyclerview.addOnScrollListener(new RecyclerView.OnScrollListener() {

            boolean recyclerview_scroll_busy = false;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Only TXT free-scroll mode tracks the reading position from the list. Each row's
                // text offset comes from txtLineIndexArray.
                if (mBookFormat == 0 && txtReader.txt_freescroll == 1) {

                    // check current line
                    linearLayoutManager.getItemCount();
                    recycler_first_visible_position = linearLayoutManager.findFirstVisibleItemPosition();
                    recycler_last_visible_position = linearLayoutManager.findLastVisibleItemPosition();
                    if (txtLineIndexArray != null && txtLineIndexArray.size() != 0) {

                        // mBookProgress becomes the offset of the first visible row.
                        // mBookProgress_next becomes the offset of the row after the last visible
                        // one, or the text length when the last row is on screen. Example: offsets
                        // [0, 40, 85, 130] with rows 1..2 visible give 40 and 130.
                        if (recycler_first_visible_position >= 0 && recycler_first_visible_position < txtLineIndexArray.size()) {
                            mBookProgress = txtLineIndexArray.get(recycler_first_visible_position);
                        }
                        if (recycler_last_visible_position >= 0 && recycler_last_visible_position < txtLineIndexArray.size()) {
                            if (recycler_last_visible_position + 1 < txtLineIndexArray.size()) {
                                mBookProgress_next = txtLineIndexArray.get(recycler_last_visible_position + 1);
                            } else if (recycler_last_visible_position + 1 >= txtLineIndexArray.size()) {
                                mBookProgress_next = mBookTextLength;
                            }
                        }

                        // Guards against re-entry if refreshing the title or the scroll progress
                        // triggers another scroll callback.
                        if (!recyclerview_scroll_busy) {
                            recyclerview_scroll_busy = true;

                            // set chapter & page textView
                            refresh_chapter_title_textView();
                            // Scroll progress is pushed only once the list has an adapter.
                            if (recyclerView.getAdapter() != null)
                                txt_js_controller.set_ScrollProgress(false);
                            recyclerview_scroll_busy = false;
                        }
                    }
                }
            }
        });

        fastScroller_search = findViewById(R.id.searchTextFastscroll);
        fastScroller_search.attachRecyclerView(recyclerview_search);

        fastScroller = findViewById(R.id.fastscroll_view);
        fastScroller.setSectionIndexer(new FastScroller.SectionIndexer() {
            @Override
            public CharSequence getSectionText(int position) {
                try {
                    // The bubble shows the percent at the start of the next row; at or past the
                    // last row it reads 100.000 %. Example: offsets [0, 40, 85, 130], length 200
                    // and position 1 give 85 / 200 = 42.5 before formatting.
                    if (txtLineIndexArray.size() <= (position + 1)) {
                        return "100.000 %";
                    } else {
                        return get_percent_str(String.valueOf(round(((double) txtLineIndexArray.get(position + 1) / (double) mBookTextLength * 100), 3))) + " %";
                    }
                } catch (Exception e) {
                    // Any failure shows the text "null" instead of letting the exception escape
                    // the scroller.
                    e.printStackTrace();
                    return "null";
                }

            }
        });

        fastScroller_search.setSectionIndexer(new FastScroller.SectionIndexer() {
            @Override
            public CharSequence getSectionText(int position) {
                // Search results are numbered from 1.
                return String.valueOf((position + 1));
            }
        });

        fastScroller_search.setBubbleVisible(true);

        fastScroller.setVisibility(View.GONE);

        // Hidden by default. Shown only for TXT free scroll with the fast scroller option on.
        if (mBookFormat == 0 && txtReader.txt_display_fastscroller == 1 && txtReader.txt_freescroll == 1) fastScroller.setVisibility(View.VISIBLE);

        picture_imageview.getController().getSettings()
                .setMaxZoom(5f)
                .setDoubleTapZoom(-1f) // Falls back to max zoom level
                .setPanEnabled(true)
                .setZoomEnabled(true)
                .setDoubleTapEnabled(true)
                .setRotationEnabled(true)
                .setRestrictRotation(true)
                .setOverscrollDistance(0f, 0f)
                .setOverzoomFactor(5f)
                .setFillViewport(true)
                .setFitMethod(Settings.Fit.INSIDE)
                .setGravity(Gravity.CENTER);

        picture_imageview.setDrawingCacheEnabled(true);
        picture_imageview.setDrawingCacheBackgroundColor(Color.BLACK);
        picture_imageview.setImageDrawable(getDrawable(R.drawable.loading));


        picture_imageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (picture_layout.getVisibility() == View.VISIBLE) {
                    picture_layout.setVisibility(View.INVISIBLE);
                }

            }
        });

        registerForContextMenu(picture_imageview);

        // Tags 1 to 3 identify the three paging WebViews; the loading WebView has no tag.
        webView_id1.setTag(R.string.constant_webview_id_tag, 1);
        webView_id2.setTag(R.string.constant_webview_id_tag, 2);
        webView_id3.setTag(R.string.constant_webview_id_tag, 3);

        {
            Toolbar toolbar_temp = (Toolbar) findViewById(R.id.toolbar2);

            webView_id1.toolbar = toolbar_temp;
            webView_id2.toolbar = toolbar_temp;
            webView_id3.toolbar = toolbar_temp;
            loadingWebView_id.toolbar = toolbar_temp;
        }

        // Initial roles of the three paging views, in this order: current, next, previous.
        current_WebView = webView_id1;
        next_WebView = webView_id2;
        previous_WebView = webView_id3;
        loading_WebView = loadingWebView_id;

        set_webView(webView_id1, this);
        set_webView(next_WebView, this);
        set_webView(previous_WebView, this);
        set_webView(loading_WebView, this);
        // With the custom render on (paged, horizontal TXT), each paging WebView carries a
        // CustomRender as its tag and child, drawn over its page; background_load_webview writes
        // the page text into it.
        if (txtReader.txt_custom_render == 1 && mBookFormat == 0 && txtReader.txt_freescroll == 0 && txtReader.display_vertically == 0) {
            for (WebView paging_webView : new WebView[]{webView_id1, webView_id2, webView_id3}) {
                paging_webView.setTag(new CustomRender(this));
                paging_webView.addView((CustomRender) paging_webView.getTag());
            }
        }

        // Each theme from 0 to 7 reads its own font, background and shadow colors, and any other
        // value keeps the previous colors. Shadow defaults have alpha 0, so no shadow shows until
        // one is configured.
        if (txtReader.theme == 0) {
            txtReader.font_color = read_config_int("font_color_dark", 0xFFCCCCCC);
            txtReader.bg_color = read_config_int("bg_color_dark", 0xFF222222);
            txtReader.shadow_color = read_config_int("shadow_color_dark", 0x00000000);

        } else if (txtReader.theme == 1) {
            txtReader.font_color = read_config_int("font_color_light", 0xFF000000);
            txtReader.bg_color = read_config_int("bg_color_light", 0xFFDBFFC0);
            txtReader.shadow_color = read_config_int("shadow_color_light", 0x00000000);

        } else if (txtReader.theme == 2) {
            txtReader.font_color = read_config_int("font_color_pink", 0xFF000000);
            txtReader.bg_color = read_config_int("bg_color_pink", 0xFFF8BBD0);
            txtReader.shadow_color = read_config_int("shadow_color_pink", 0x00000000);

        } else if (txtReader.theme == 3) {

            txtReader.font_color = read_config_int("font_color_yellow", 0xFF000000);
            txtReader.bg_color = read_config_int("bg_color_yellow", 0xFFFFFF8D);
            txtReader.shadow_color = read_config_int("shadow_color_yellow", 0x00000000);

        } else if (txtReader.theme == 4) {
            txtReader.font_color = read_config_int("font_color_blue", 0xFF000000);
            txtReader.bg_color = read_config_int("bg_color_blue", 0xFFBAFFFF);
            txtReader.shadow_color = read_config_int("shadow_color_blue", 0x00000000);
        } else if (txtReader.theme == 5) {
            txtReader.font_color = read_config_int("font_color_red", 0xFF000000);
            txtReader.bg_color = read_config_int("bg_color_red", 0xFFFFA4A2);
            txtReader.shadow_color = read_config_int("shadow_color_red", 0x00000000);
        } else if (txtReader.theme == 6) {
            txtReader.font_color = read_config_int("font_color_orange", 0xFF000000);
            txtReader.bg_color = read_config_int("bg_color_orange", 0xFFFFC246);
            txtReader.shadow_color = read_config_int("shadow_color_orange", 0x00000000);
        } else if (txtReader.theme == 7) {
            txtReader.font_color = read_config_int("font_color_purple", 0xFF000000);
            txtReader.bg_color = read_config_int("bg_color_purple", 0xFFEE98FB);
            txtReader.shadow_color = read_config_int("shadow_color_purple", 0x00000000);
        }

        txtReader.font_size = read_config_int("font_size", 24);


        show_loading_WebView();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar2);

        // Failures while setting up the action bar are ignored, so the rest of init still runs.
        try {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.drawable.txt_reader_logo_32x32);

            getSupportActionBar().setTitle("  " + getTitle());

        } catch (Exception e) {
        }

        Button button_setting_texture = (Button) findViewById(R.id.button_setting_texture);
        ImageView texture_image1 = (ImageView) findViewById(R.id.texture_image1);
        ImageView texture_image2 = (ImageView) findViewById(R.id.texture_image2);
        ImageView texture_image3 = (ImageView) findViewById(R.id.texture_image3);
        ImageView texture_image4 = (ImageView) findViewById(R.id.texture_image4);
        ImageView texture_image5 = (ImageView) findViewById(R.id.texture_image5);
        ImageView texture_image6 = (ImageView) findViewById(R.id.texture_image6);
        ImageView texture_image7 = (ImageView) findViewById(R.id.texture_image7);
        ImageView texture_image8 = (ImageView) findViewById(R.id.texture_image8);
        ImageView texture_image9 = (ImageView) findViewById(R.id.texture_image9);
        ImageView texture_image10 = (ImageView) findViewById(R.id.texture_image10);
        ImageView texture_image11 = (ImageView) findViewById(R.id.texture_image11);
        ImageView texture_image12 = (ImageView) findViewById(R.id.texture_image12);
        ImageView texture_image13 = (ImageView) findViewById(R.id.texture_image13);
        ImageView texture_image14 = (ImageView) findViewById(R.id.texture_image14);
        ImageView texture_image15 = (ImageView) findViewById(R.id.texture_image15);

        // Index 0 comes from the settings button and 1 to 15 from the texture thumbnails; each is
        // passed to reset_background unchanged.
        button_setting_texture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset_background(0);
            }
        });
        texture_image1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset_background(1);
            }
        });
        texture_image2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset_background(2);
            }
        });
        texture_image3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset_background(3);
            }
        });
        texture_image4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset_background(4);
            }
        });
        texture_image5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset_background(5);
            }
        });
        texture_image6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset_background(6);
            }
        });
        texture_image7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset_background(7);
            }
        });
        texture_image8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset_background(8);
            }
        });
        texture_image9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset_background(9);
            }
        });
        texture_image10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset_background(10);
            }
        });
        texture_image11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset_background(11);
            }
        });
        texture_image12.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset_background(12);
            }
        });
        texture_image13.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset_background(13);
            }
        });
        texture_image14.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset_background(14);
            }
        });
        texture_image15.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset_background(15);
            }
        });


        final EditText editText_padding_left = (EditText) findViewById(R.id.editText_padding_left);
        final EditText editText_padding_top = (EditText) findViewById(R.id.editText_padding_top);
        final EditText editText_padding_right = (EditText) findViewById(R.id.editText_padding_right);
        final EditText editText_padding_bottom = (EditText) findViewById(R.id.editText_padding_bottom);


        // IME done on a padding field applies the parsed value only if check_value_of_padding
        // accepts it; the side index is 0 left, 1 top, 2 right, 3 bottom. Otherwise the field
        // reverts to the applied value. Returning false lets the default done handling continue.
        TextView.OnEditorActionListener editor_action_listener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean value = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    int edit_text_value = str_to_int(v.getEditableText().toString());
                    int current_id = v.getId();
                    if (current_id == R.id.editText_padding_left) {
                        if (check_value_of_padding(edit_text_value)) {
                            set_padding_of_reading_screen(edit_text_value, 0);
                        } else {
                            editText_padding_left.setText(String.valueOf(txtReader.display_padding_left));
                        }
                    } else if (current_id == R.id.editText_padding_top) {
                        if (check_value_of_padding(edit_text_value)) {
                            set_padding_of_reading_screen(edit_text_value, 1);
                        } else {
                            editText_padding_top.setText(String.valueOf(txtReader.display_padding_top));
                        }
                    } else if (current_id == R.id.editText_padding_right) {
                        if (check_value_of_padding(edit_text_value)) {
                            set_padding_of_reading_screen(edit_text_value, 2);
                        } else {
                            editText_padding_right.setText(String.valueOf(txtReader.display_padding_right));
                        }
                    } else if (current_id == R.id.editText_padding_bottom) {
                        if (check_value_of_padding(edit_text_value)) {
                            set_padding_of_reading_screen(edit_text_value, 3);
                        } else {
                            editText_padding_bottom.setText(String.valueOf(txtReader.display_padding_bottom));
                        }
                    }

                }
                return value;
            }
        };


        // Consumes only the key-up of Enter; the key-down still reaches the field.
        View.OnKeyListener key_listener = new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                    return true;
                }
                return false;
            }
        };


        // Losing focus discards unconfirmed edits by showing the applied padding again.
        View.OnFocusChangeListener focus_listener = new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    int current_id = v.getId();
                    if (current_id == R.id.editText_padding_left) {
                        editText_padding_left.setText(String.valueOf(txtReader.display_padding_left));
                    } else if (current_id == R.id.editText_padding_top) {
                        editText_padding_top.setText(String.valueOf(txtReader.display_padding_top));
                    } else if (current_id == R.id.editText_padding_right) {
                        editText_padding_right.setText(String.valueOf(txtReader.display_padding_right));
                    } else if (current_id == R.id.editText_padding_bottom) {
                        editText_padding_bottom.setText(String.valueOf(txtReader.display_padding_bottom));
                    }
                }
            }
        };

        editText_padding_left.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText_padding_top.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText_padding_right.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText_padding_bottom.setImeOptions(EditorInfo.IME_ACTION_DONE);

        editText_padding_left.setOnKeyListener(key_listener);
        editText_padding_top.setOnKeyListener(key_listener);
        editText_padding_right.setOnKeyListener(key_listener);
        editText_padding_bottom.setOnKeyListener(key_listener);

        editText_padding_left.setOnEditorActionListener(editor_action_listener);
        editText_padding_top.setOnEditorActionListener(editor_action_listener);
        editText_padding_right.setOnEditorActionListener(editor_action_listener);
        editText_padding_bottom.setOnEditorActionListener(editor_action_listener);

        editText_padding_left.setOnFocusChangeListener(focus_listener);
        editText_padding_top.setOnFocusChangeListener(focus_listener);
        editText_padding_right.setOnFocusChangeListener(focus_listener);
        editText_padding_bottom.setOnFocusChangeListener(focus_listener);


        TextView border_spinner_textView = (TextView) findViewById(R.id.border_spinner_textView);
        String[] wrap_spinner_items;

        final CustomPopupWindow customPopupWindowSpinner;

        customPopupWindowSpinner = new CustomPopupWindow(PlainTextViewActivity.this, systemui_int);
        customPopupWindowSpinner.setTitle((new String[]{"選擇儲存設定檔：", "选择保存设定档：", "Choose the profile:"})[lang_code]);

        String[] global_profile_names = new String[]{"儲存到【TXT 全域設定一】", "保存到【TXT 全域设定一】", "Save to【TXT Global Setting 1】"};
        String[] this_book_names = new String[]{"儲存到【僅此書設定】", "保存到【仅此书设定】", "Save to【This Book Setting】"};

        // The global profile label depends on mode: EPUB, TXT free scroll (setting 2) or paged TXT
        // (setting 1). Every label array holds three entries indexed by lang_code.
        if (mBookFormat == 1) {
            global_profile_names = new String[]{"儲存到【EPUB 全域設定】", "保存到【EPUB 全域设定】", "Save to【EPUB Global Setting】"};
        } else if (mBookFormat == 0 && txtReader.txt_freescroll == 1) {
            global_profile_names = new String[]{"儲存到【TXT 全域設定二】", "保存到【TXT 全域设定二】", "Save to【TXT Global Setting 2】"};

        }

        wrap_spinner_items = new String[]{global_profile_names[lang_code], this_book_names[lang_code]};

        customPopupWindowSpinner.addMenu(wrap_spinner_items[0], 0, 0);
        customPopupWindowSpinner.addMenu(wrap_spinner_items[1], 1, 0);
        customPopupWindowSpinner.create();
        // Index 0 selects the global profile and 1 this book. Padding is reloaded for the choice,
        // the fields and the label are refreshed, both views are redrawn, and the choice is saved
        // per book.
        customPopupWindowSpinner.setOnItemSelectedListener(new CustomPopupWindow.onItemSelectedListener() {
            @Override
            public void onClick(View view, String title, int request_code, int id_position, Dialog dialog) {
                if (dialog != null) dialog.dismiss();
                border_option = request_code;

                read_and_set_var_of_padding_by_profile(border_option);

                EditText editText_padding_left = (EditText) findViewById(R.id.editText_padding_left);
                EditText editText_padding_top = (EditText) findViewById(R.id.editText_padding_top);
                EditText editText_padding_right = (EditText) findViewById(R.id.editText_padding_right);
                EditText editText_padding_bottom = (EditText) findViewById(R.id.editText_padding_bottom);
                TextView border_spinner_textView = (TextView) findViewById(R.id.border_spinner_textView);

                // The label text comes from the array stored as this view's tag further down. That
                // tag is set before the view can be clicked.
                border_spinner_textView.setText(((String[]) border_spinner_textView.getTag())[request_code]);

                editText_padding_left.setText(String.valueOf(txtReader.display_padding_left));
                editText_padding_top.setText(String.valueOf(txtReader.display_padding_top));
                editText_padding_right.setText(String.valueOf(txtReader.display_padding_right));
                editText_padding_bottom.setText(String.valueOf(txtReader.display_padding_bottom));

                preview_padding_redraw();
                reading_screen_redraw();

                set_book_info(String.valueOf(border_option), mBookMd5, "border_option");


            }
        });

        border_spinner_textView.setTag(wrap_spinner_items);
        border_spinner_textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customPopupWindowSpinner.show();
            }
        });


        final Button width_length_button = (Button) findViewById(R.id.font_size_button_width_length);
        final Button line_count_button = (Button) findViewById(R.id.font_size_button_line_count);

        // Deferred to the first global layout, when view widths and heights are known. The
        // listener removes itself, so this block runs once.
        current_WebView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                Log.i("actionbar-dp", getActionBarHeight(PlainTextViewActivity.this) + "");

                if (read_config_int("tutorial", 0) == 0) {
                    ConstraintLayout tutorial_layout = findViewById(R.id.tutorial_layout);
                    tutorial_layout.setVisibility(View.VISIBLE);
                    tutorial_layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tutorial_layout.setVisibility(View.GONE);
                            set_config_int(1, "tutorial");
                        }
                    });
                }

                LinearLayout current_prog_layout = findViewById(R.id.current_prog_layout);
                Slider seekBar_prog_current_page = (Slider) findViewById(R.id.seekBar_prog_current_page);
                FloatingActionButton fab1_rot_1 = (FloatingActionButton) findViewById(R.id.fab1_rot_to_landscape);
                FloatingActionButton fab1_rot_2 = (FloatingActionButton) findViewById(R.id.fab1_rot_to_landscape2);
                FloatingActionButton fab1_rot_3 = (FloatingActionButton) findViewById(R.id.fab1_rot_to_original);

                // Defaults come from the screen size in dp, the font size and the last argument as
                // given. The two that use the other axis subtract the action bar height.
                int default_width_length_h = get_default_font_length(getScreenHeightInDPs(PlainTextViewActivity.this), txtReader.font_size, 20);
                int default_width_length_w = get_default_font_length(getScreenWidthInDPs(PlainTextViewActivity.this) - getActionBarHeight(PlainTextViewActivity.this), txtReader.font_size, 7);
                int default_line_count_h = get_default_font_length(getScreenWidthInDPs(PlainTextViewActivity.this), txtReader.font_size, 12);
                int default_line_count_w = get_default_font_length(getScreenHeightInDPs(PlainTextViewActivity.this) - getActionBarHeight(PlainTextViewActivity.this), txtReader.font_size, 15);

                current_WebView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                toolbar.measure(0, 0);
                mToolbarHeight = toolbar.getMeasuredHeight();
                read_config_int("width_text_length_w", default_width_length_h);
                read_config_int("line_count_w", default_width_length_w);
                read_config_int("width_text_length_h", default_line_count_h);
                read_config_int("line_count_h", default_line_count_w);

                // Landscape reads the _w keys and portrait the _h keys. Line and letter spacing
                // default to 10 and 0.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

                    txtReader.width_text_length = read_config_int("width_text_length_w", default_width_length_h);
                    txtReader.line_count = read_config_int("line_count_w", default_width_length_w);

                    txtReader.line_space = read_config_int("line_space_w", 10);
                    txtReader.letter_space = read_config_int("letter_space_w", 0);

                    fab1_rot_1.hide();
                    fab1_rot_2.hide();
                    fab1_rot_3.show();

                } else {

                    txtReader.width_text_length = read_config_int("width_text_length_h", default_line_count_h);
                    txtReader.line_count = read_config_int("line_count_h", default_line_count_w);

                    txtReader.line_space = read_config_int("line_space_h", 10);
                    txtReader.letter_space = read_config_int("letter_space_h", 0);

                    fab1_rot_1.show();
                    fab1_rot_2.show();
                    fab1_rot_3.hide();

                }

                txtReader.texture_type = read_config_int("texture_type", 0);
                txtReader.texture_alpha = read_config_int("texture_alpha", 10);

                // The theme background goes on the content root, and the two bars are made
                // transparent so it shows through.
                findViewById(android.R.id.content).setBackgroundColor(txtReader.bg_color);
                ((LinearLayout) findViewById(R.id.linearLayout)).setBackgroundColor(Color.TRANSPARENT);
                ((LinearLayout) findViewById(R.id.linearLayout_top)).setBackgroundColor(Color.TRANSPARENT);
                ((TextView) findViewById(R.id.book_name_textView)).setTextColor(txtReader.font_color);
                ((TextView) findViewById(R.id.show_prog_textView)).setTextColor(txtReader.font_color);
                ((TextView) findViewById(R.id.status_textView)).setTextColor(txtReader.font_color);
                ((TextView) findViewById(R.id.bookchapter_textView)).setTextColor(txtReader.font_color);
                ((TextView) findViewById(R.id.bookpage_textView)).setTextColor(txtReader.font_color);
                ((TextView) findViewById(R.id.book_name_textView)).setShadowLayer(1.0f, 2, 2, txtReader.shadow_color);
                ((TextView) findViewById(R.id.show_prog_textView)).setShadowLayer(1.0f, 2, 2, txtReader.shadow_color);
                ((TextView) findViewById(R.id.status_textView)).setShadowLayer(1.0f, 2, 2, txtReader.shadow_color);
                ((TextView) findViewById(R.id.bookchapter_textView)).setShadowLayer(1.0f, 2, 2, txtReader.shadow_color);
                ((TextView) findViewById(R.id.bookpage_textView)).setShadowLayer(1.0f, 2, 2, txtReader.shadow_color);


                title_textview.setText(mTitle);

                next_WebView.setVisibility(View.INVISIBLE);
                previous_WebView.setVisibility(View.INVISIBLE);

                // border_option 1 uses padding saved for this book as left/top/right/bottom, for
                // example "5/10/5/0". Any other split count keeps the defaults of 0, with top 12
                // for paged TXT.
                border_option = str_to_int(read_book_info(mBookMd5, "border_option", "0"));

                if (border_option == 1) {
                    txtReader.display_padding_left = 0;
                    if (txtReader.txt_freescroll == 0 && mBookFormat == 0) {
                        txtReader.display_padding_top = 12;
                    } else {
                        txtReader.display_padding_top = 0;
                    }
                    txtReader.display_padding_right = 0;
                    txtReader.display_padding_bottom = 0;

                    String return_padding = read_book_info(mBookMd5, "padding");
                    if (!return_padding.equals("")) {

                        String[] split_padding = fast_split(return_padding, "/");
                        if (split_padding.length == 4) {
                            txtReader.display_padding_left = str_to_int(split_padding[0]);
                            txtReader.display_padding_top = str_to_int(split_padding[1]);
                            txtReader.display_padding_right = str_to_int(split_padding[2]);
                            txtReader.display_padding_bottom = str_to_int(split_padding[3]);
                        }
                    }
                }


                if (mBookFormat != 0) {

                    // border_option 0 reads the global EPUB padding; a per-book value was applied
                    // above.
                    if (border_option == 0) {
                        txtReader.display_padding_left = read_config_int("display_padding_left_epub", 0);
                        txtReader.display_padding_top = read_config_int("display_padding_top_epub", 0);
                        txtReader.display_padding_right = read_config_int("display_padding_right_epub", 0);
                        txtReader.display_padding_bottom = read_config_int("display_padding_bottom_epub", 0);
                    }

                    recyclerview.setVisibility(View.GONE);
                    width_length_button.setVisibility(View.GONE);
                    line_count_button.setVisibility(View.GONE);

                    status_textView.setText(mBookProgress + "/" + mBookTextLength);

                    epub_chapter_title = new HashMap<>();
                    epub_per_page_width = current_WebView.getWidth();
                    System.out.println("current_WebView.getWidth():" + epub_per_page_width);

                    // Book data lives in a folder named by mBookMd5. Its files are named by the
                    // first 8 characters of mBookMd5 plus a suffix, so mBookMd5 needs at least 8
                    // characters.
                    epub_base_url = getExternalFilesDir(null).getAbsolutePath() + "/Book_Data/" + mBookMd5 + "/";
                    epub_list_info = fast_split(BytetoString(readFile_bg(epub_base_url + mBookMd5.substring(0, 8) + "_info")), "\n");
                    epub_list_info_array = new String[epub_list_info.length][];

                    String chapter_title_str = BytetoString(readFile_bg(epub_base_url + mBookMd5.substring(0, 8) + "_chapter"));
                    if (!chapter_title_str.equals("")) {
                        String[] tl = fast_split(chapter_title_str, "\n");

                        for (int i = 0; i < tl.length; i++) {
                            String current_title_str[] = fast_split(tl[i], "\t|||\t");

                            // Rows are split on a tab, |||, tab separator and must have at least
                            // four fields. Field 0 is the key and field 3 the title. The first
                            // title seen for a key wins and later duplicates are dropped.
                            if (!epub_chapter_title.containsKey(current_title_str[0])) {
                                epub_chapter_title.put(current_title_str[0], current_title_str[3]);
                            }
                        }
                    }

                    for (int i = 0; i < epub_list_info.length; i++) {
                        epub_list_info_array[i] = fast_split(epub_list_info[i], "\t|||\t");
                    }


                    // The total is the sum of fields 5 and 4 of the last info row, for example 120
                    // + 3 = 123. A shorter last row or an empty list leaves it unchanged.
                    if (epub_list_info_array.length != 0 && epub_list_info_array[epub_list_info_array.length - 1].length >= 6) {
                        epub_total_chapter_size = str_to_int(epub_list_info_array[epub_list_info_array.length - 1][5]) + str_to_int(epub_list_info_array[epub_list_info_array.length - 1][4]);
                    }

                    // A saved chapter index past the end of the list restarts at chapter 0, page
                    // 1.
                    if (mBookProgress >= epub_list_info.length) {
                        mBookProgress = 0;
                        mBookPage = 1;
                    }

                    load_resource_webview(mBookProgress, mBookPage, false, "reload");

                } else {

                    // Global TXT padding: free scroll uses the _txt2 keys, and paged mode uses the
                    // _txt keys with a top default of 12.
                    if (border_option == 0) {
                        if (txtReader.txt_freescroll == 1) {
                            txtReader.display_padding_left = read_config_int("display_padding_left_txt2", 0);
                            txtReader.display_padding_top = read_config_int("display_padding_top_txt2", 0);
                            txtReader.display_padding_right = read_config_int("display_padding_right_txt2", 0);
                            txtReader.display_padding_bottom = read_config_int("display_padding_bottom_txt2", 0);

                        } else {
                            txtReader.display_padding_left = read_config_int("display_padding_left_txt", 0);
                            txtReader.display_padding_top = read_config_int("display_padding_top_txt", 12);
                            txtReader.display_padding_right = read_config_int("display_padding_right_txt", 0);
                            txtReader.display_padding_bottom = read_config_int("display_padding_bottom_txt", 0);
                        }

                    }

                    // Without a saved last page start, the maximum is estimated as length minus
                    // 25, but at least 1. So 1000 gives 975 and 20 gives 1.
                    String last_page_pos_str = read_book_info(mBookMd5, "last_page_pos");
                    if (last_page_pos_str.equals("")) {


                        if ((mBookTextLength - 25) >= 1) {
                            mBookMaxProgressI = mBookTextLength - 25;
                        } else {
                            mBookMaxProgressI = 1;
                        }

                    } else {
                        mBookMaxProgressI = str_to_int(last_page_pos_str);
                    }


                    status_textView.setText(mBookTextLength + "字");


                    book_whole_text = txtReader.data_for_preview;




                    // The _list file alternates a title line with its start offset line, so it
                    // must hold an even number of lines. A title ending in a volume marker keeps
                    // that marker as a third field. The marker is checked on the raw line, since
                    // the stored title has passed through remove_built_keyword.
                    if (new File(getExternalFilesDir(null).getAbsolutePath() + "/Book_Data/" + mBookMd5 + "/" + mBookMd5.substring(0, 8) + "_list").exists()) {
                        chapter_index_map.clear();
                        String[] chapter_string_array = fast_split(BytetoString(readFile_bg(getExternalFilesDir(null).getAbsolutePath() + "/Book_Data/" + mBookMd5 + "/" + mBookMd5.substring(0, 8) + "_list")), "\n");
                        String[] temp_array = new String[chapter_string_array.length / 2];
                        int count = 0;
                        for (int i = 0; i < chapter_string_array.length; i += 2) {
                            List<String> temp = new ArrayList<>();
                            temp_array[count] = ProcessText.remove_built_keyword(chapter_string_array[i]);
                            temp.add(temp_array[count]);
                            temp.add(chapter_string_array[i + 1]);
                            if (chapter_string_array[i].endsWith("-VolumeInclude-")) {
                                temp.add("-VolumeInclude-");
                            } else if (chapter_string_array[i].endsWith("-VolumeExclude-")) {
                                temp.add("-VolumeExclude-");
                            }
                            chapter_index_map.add(temp);
                            count++;
                        }
                        // With auto numbering on and NoIndexDetect true, titles get a 1-based
                        // prefix: the third entry becomes 第 3 章 followed by its title.
                        if (((TxtReader) getApplicationContext()).auto_add_chapter_number == 1 && ProcessText.NoIndexDetect(temp_array)) {
                            for (int i = 0; i < temp_array.length; i++) {
                                chapter_index_map.get(i).set(0, "第 " + (i + 1) + " 章 " + temp_array[i]);
                            }
                        }

                        // The chapter progress row is shown only when at least one chapter was
                        // read.
                        if (chapter_index_map.size() != 0) {
                            current_prog_layout.setVisibility(View.VISIBLE);
                            seekBar_prog_current_page.setVisibility(View.VISIBLE);
                        }
                    }

                    // A saved progress at or past the end of the text falls back to the last page
                    // start.
                    if (mBookProgress >= mBookTextLength) {
                        mBookProgress = mBookMaxProgressI;
                    }

                    txt_scroll_textview_width = get_width_px_by_text_width_length();
                    // Free scroll hides all WebViews and renders through the RecyclerView.
                    if (txtReader.txt_freescroll == 1) {
                        webView_id1.setVisibility(View.GONE);
                        webView_id2.setVisibility(View.GONE);
                        webView_id3.setVisibility(View.GONE);
                        loadingWebView_id.setVisibility(View.GONE);

                        // The line height button is hidden on API levels below 28.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                            Button height_length_button = findViewById(R.id.font_size_button_line_height);
                            height_length_button.setVisibility(View.GONE);
                        }
                        line_count_button.setVisibility(View.GONE);

                        txtLineIndexArray = txtReader.txtLineIndexArray;

                        adapter = new ListAdapter();

                        redraw_recyclerview();

                        fastScroller.attachRecyclerView(recyclerview);

                        set_recyclerview_backgroundimage(txtReader.texture_type);

                        System.out.println("TXT scroll jump=mBookProgress" + mBookProgress);
                        // Restores the saved position through the same jump path that user jumps
                        // take.
                        onFragmentInteraction(new String[]{"jump", String.valueOf(mBookProgress)});


                    } else {
                        recyclerview.setVisibility(View.GONE);
                        set_render_backgroundimage(txtReader.texture_type);
                        load_webview(mBookProgress, 1, false, "reload");
                        Log.i("debug", "book_whole_text.length()=" + book_whole_text.length());
                        Log.i("debug", "mBookProgress=" + mBookProgress);
                    }


                }

                // In full screen, all four WebViews share one layout pinned below toolbar2 at
                // webView_id1's measured height, which is also stored as firstHeight.
                if (txtReader.full_screen_mode == 1) {

                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    int webViewHeight = webView_id1.getMeasuredHeight();
                    System.out.println("webViewHeight=" + webViewHeight);

                    layoutParams.addRule(RelativeLayout.BELOW, R.id.toolbar2);
                    layoutParams.height = webViewHeight;

                    webView_id1.setLayoutParams(layoutParams);
                    webView_id2.setLayoutParams(layoutParams);
                    webView_id3.setLayoutParams(layoutParams);
                    loadingWebView_id.setLayoutParams(layoutParams);

                    webView_id1.firstHeight = webViewHeight;
                    webView_id2.firstHeight = webViewHeight;
                    webView_id3.firstHeight = webViewHeight;
                    loadingWebView_id.firstHeight = webViewHeight;

                }
                FrameLayout floatWindow = findViewById(R.id.floatWindow);
                floatWindow.setVisibility(View.INVISIBLE);

            }
        });


        final LinearLayout current_prog_layout = (LinearLayout) findViewById(R.id.current_prog_layout);
        final Slider seekBar_prog_current_page = (Slider) findViewById(R.id.seekBar_prog_current_page);

        seekBar.setLabelBehavior(LabelFormatter.LABEL_GONE);

        if (mBookFormat == 1) {
            // The EPUB slider counts chapters 1 to mBookMaxProgressI + 1 in whole steps. The total
            // label uses the same upper bound.
            seekBar.setValueTo(mBookMaxProgressI + 1);
            seekBar.setStepSize(1f);
            current_prog_layout.setVisibility(View.VISIBLE);
            seekBar_prog_current_page.setVisibility(View.VISIBLE);
            textView_totalProg.setText("/" + (mBookMaxProgressI + 1) + ")");
        } else {
            textView_totalProg.setText("/" + mBookTextLength + ")");
        }

        final TextView textView = findViewById(R.id.seekbar_textView);

        seekBar.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(Slider slider) {

            }

            @Override
            public void onStopTrackingTouch(Slider slider) {

                // Releases are ignored unless the seek window is open, matching the guard in the
                // change listener.
                if (floatWindow_seek.getVisibility() != View.VISIBLE) return;

                // On release, any pending posts are cancelled and runnable_show_2_sec is queued
                // 100 ms out, so only one is ever pending.
                if (textView.getVisibility() == View.VISIBLE) {
                    textView.removeCallbacks(remove_textview);
                    textView.removeCallbacks(runnable_show_2_sec);
                    textView.postDelayed(runnable_show_2_sec, 100);
                }


                if (mBookFormat == 1) {
                    // EPUB slider values are 1-based chapter numbers. Progress is 0-based and
                    // clamped at 0, and every jump starts on page 1.
                    mBookProgress = (int) (seekBar.getValue() - 1);
                    if (mBookProgress < 0) mBookProgress = 0;
                    mBookPage = 1;
                    load_resource_webview(mBookProgress, mBookPage, true, "reload");
                } else {
                    // TXT jumps to the same fraction of mBookMaxProgressI. Example: value 2500
                    // with max 975 jumps to offset 243.
                    double x_degree = (seekBar.getValue()) / 10000.0;
                    int x_int = (int) (x_degree * mBookMaxProgressI);
                    onFragmentInteraction(new String[]{"jump", String.valueOf(x_int)});
                }

            }
        });

        seekBar.addOnChangeListener(new Slider.OnChangeListener() {
            @Override
            public void onValueChange(Slider seekBar, float value, boolean fromUser) {
                int progress = (int) value;

                if (floatWindow_seek.getVisibility() != View.VISIBLE) return;

                int yOffset = (int) BaseActivity.convertDpToPixel(10, PlainTextViewActivity.this);

                String percentage_text = "";

                if (mBookFormat == 1) {
                    int page_int = progress - 1;
                    percentage_text = chapterString[lang_code] + progress;
                    // Chapter titles are keyed by the 0-based chapter index as a string. Without a
                    // title, the label falls back to the localized word plus the 1-based number.
                    if (epub_chapter_title != null && epub_chapter_title.containsKey(String.valueOf(page_int))) {
                        percentage_text = epub_chapter_title.get(String.valueOf(page_int));
                    }
                    editTextNumberTotal.setText(String.valueOf(progress));


                } else {
                    // For TXT the slider value is read as parts of 10000 of mBookMaxProgressI. The
                    // label also adds l_int, the text after the last page start. Example: length
                    // 1000 and max 975 give l_int 25; value 5000 then gives x_int 487, chapter_pos
                    // 512 and a label of 51.25 %.
                    int l_int = mBookTextLength - mBookMaxProgressI;

                    double x_degree = (progress) / 10000.0;
                    int x_int = (int) (x_degree * mBookMaxProgressI);
                    percentage_text = round((((mBookMaxProgressI * x_degree) + l_int) / mBookTextLength) * 100, 2) + " %\n";

                    int chapter_pos = l_int + x_int;

                    // Picks the chapter whose start offset (entry index 1) is below chapter_pos
                    // while the next start is at or above it. The last chapter matches anything
                    // past its start. A position at or before the first start gets no title, so
                    // only the percentage line is shown.
                    for (int i = 0; i < chapter_index_map.size(); i++) {
                        if (chapter_pos > str_to_int(chapter_index_map.get(i).get(1))) {
                            if (i + 1 >= chapter_index_map.size()) {
                                if (percentage_text != null) {
                                    percentage_text += chapter_index_map.get(i).get(0);
                                }
                                break;
                            } else if (str_to_int(chapter_index_map.get(i + 1).get(1)) >= chapter_pos) {
                                if (percentage_text != null) {
                                    percentage_text += chapter_index_map.get(i).get(0);
                                }
                                break;
                            }
                        }
                    }

                    // Without a chapter list the label is cleared here, so the fallback below
                    // shows a single-line percentage instead.
                    if(chapter_index_map.size()==0) {
                        percentage_text = "";
                    }


                    // The edit box shows the TXT offset the slider maps to, without the l_int
                    // shift used for the label.
                    int editText_progress_i = (int) ((seekBar.getValue() / 10000.0) * mBookMaxProgressI);
                    editTextNumberTotal.setText(String.valueOf(editText_progress_i));
                }

                // Fallback when no label was built. EPUB shows the raw chapter number. TXT uses
                // the same percentage formula as above, with no newline and no chapter title.
                if (percentage_text.equals("")) {
                    if (mBookFormat == 1) {
                        percentage_text = String.valueOf(progress);
                    } else {
                        percentage_text = String.valueOf(round(((double) (mBookTextLength - mBookMaxProgressI) + ((progress / 10000.0) * mBookMaxProgressI)) / (double) mBookTextLength * 100, 2)) + " %";
                    }
                }


                if (!percentage_text.equals("")) {


                    textView.setText(percentage_text);
                    textView.invalidate();
                    // An unspecified measure is needed so the measured width and height used for
                    // positioning reflect the new text before the next layout pass.
                    textView.measure(0, 0);

                    // getLocationOnScreen overwrites both entries, so the initial values are never
                    // read. The label sits its own measured height plus 10 dp above the slider's
                    // on-screen top.
                    int[] location = new int[]{50, 50};
                    seekBar.getLocationOnScreen(location);

                    textView.setY(location[1] - textView.getMeasuredHeight() - yOffset);

                    // The label x follows the thumb: slider x plus (value + 1) / (valueTo + 1) of
                    // the slider width. Example: width 1000, valueTo 10000 and value 5000 give
                    // about 500 px. Value 0 or a zero range leaves it at the slider's left edge.
                    int baseX = 0;
                    float xpos = baseX + seekBar.getX();
                    if (progress != 0 && seekBar.getValueTo() != 0)
                        xpos = xpos + (int) (((progress + 1) * seekBar.getWidth()) / (seekBar.getValueTo() + 1));

                    // Clamped to the screen so a long chapter title is not pushed past the right
                    // edge. The left clamp runs second, so a label wider than the screen starts at
                    // 0.
                    if (xpos + textView.getMeasuredWidth() > screen_width) {
                        xpos = screen_width - textView.getMeasuredWidth();
                    }

                    if (xpos < 0) {
                        xpos = 0;
                    }

                    textView.setX(xpos);


                    // Programmatic changes show the label only briefly. Pending posts are
                    // cancelled first, so repeated changes leave a single runnable_show_2_sec
                    // queued 1 s out.
                    if (fromUser) {
                        textView.setVisibility(View.VISIBLE);
                    } else {
                        textView.setVisibility(View.VISIBLE);
                        textView.removeCallbacks(runnable_show_2_sec);
                        textView.removeCallbacks(remove_textview);
                        textView.postDelayed(runnable_show_2_sec, 1000);
                    }

                }


            }
        });

        // Runs after the change listener is attached. While floatWindow_seek is not visible, the
        // listener returns before it touches the label or the edit box.
        seekBar.setValue(0);


        seekBar_prog_current_page.addOnChangeListener(new Slider.OnChangeListener() {
            @Override
            public void onValueChange(Slider seekBar, float value, boolean fromUser) {
                EditText editTextNumberPage = (EditText) findViewById(R.id.editTextNumberPage);
                editTextNumberPage.setText(String.valueOf((int) value));
            }
        });

        final Slider.OnSliderTouchListener onSliderTouchListener_page = new Slider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(Slider slider) {
            }

            @Override
            public void onStopTrackingTouch(Slider slider) {
                if (floatWindow_seek.getVisibility() != View.VISIBLE) return;

                int x_int = (int) slider.getValue();
                if (mBookFormat == 1) {
                    // EPUB without pagination uses the page slider value as a vertical scroll
                    // offset, applied once to the current WebView. With pagination the value is a
                    // 1-based page: 0 or below is corrected to 1, and a reload happens only if the
                    // page changed.
                    if (txtReader.epub_pagination == 0) {
                        ((CustomWebView) current_WebView).restoreScrollYOffset = x_int;
                        ((CustomWebView) current_WebView).scrollOnce();
                    } else {
                        if (x_int <= 0) {
                            x_int = 1;
                            slider.setValue(1);
                        }
                        if (x_int != mBookPage) {
                            mBookPage = x_int;
                            load_resource_webview(mBookProgress, mBookPage, true, "reloadall");
                        }
                    }
                } else {
                    // For TXT the slider value is relative to a base offset stored on the slider
                    // under R.string.action_settings. If that tag is missing, unboxing null throws
                    // and the base stays 0.
                    int currentPageIndex = 0;
                    try {
                        currentPageIndex = (int) slider.getTag(R.string.action_settings);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    onFragmentInteraction(new String[]{"jump", String.valueOf(currentPageIndex + x_int)});


                }

            }
        };

        seekBar_prog_current_page.addOnSliderTouchListener(onSliderTouchListener_page);

        editTextNumberTotal.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                final EditText mEdit = (EditText) v;
                String str = mEdit.getText().toString();
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                    // TXT input is a raw character offset. EPUB input is a 1-based chapter number
                    // that must fall within the chapter list; otherwise a toast is shown and
                    // nothing loads.
                    if (mBookFormat == 0) {
                        close_ime();
                        onFragmentInteraction(new String[]{"jump", String.valueOf(str_to_int(str))});
                    } else {
                        int jump_hp = str_to_int(str) - 1;
                        if (jump_hp >= 0 && jump_hp < epub_list_info.length) {
                            mBookProgress = jump_hp;
                            mBookPage = 1;
                            close_ime();
                            load_resource_webview(mBookProgress, mBookPage, true, "reload");

                        } else {
                            toast_short("數值有誤，請重新輸入！");
                        }
                    }

                    // The Enter key-up is consumed in both branches so it does not reach the edit
                    // box.
                    return true;
                }
                return false;
            }
        });

        EditText editTextNumberPage = (EditText) findViewById(R.id.editTextNumberPage);

        editTextNumberPage.setOnKeyListener(new View.OnKeyListener() {
            @SuppressLint("RestrictedApi")
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                String str = ((EditText) v).getText().toString();
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {

                    int chapter_input_int = str_to_int(str);

                    // Accepts 0 to valueTo, then reuses the release handler so typed and dragged
                    // jumps share one path. That handler does nothing while floatWindow_seek is
                    // hidden.
                    if (!(chapter_input_int > seekBar_prog_current_page.getValueTo()) && !(chapter_input_int < 0)) {
                        seekBar_prog_current_page.setValue(chapter_input_int);
                        onSliderTouchListener_page.onStopTrackingTouch(seekBar_prog_current_page);
                        close_ime();
                    } else {
                        toast_short("數值有誤，請重新輸入！");
                    }
                    return true;
                }
                return false;
            }
        });


        seekBar_texture_alpha.setLabelBehavior(LabelFormatter.LABEL_FLOATING);
        seekBar_texture_alpha.setLabelFormatter(new LabelFormatter() {
            @NonNull
            @Override
            public String getFormattedValue(float value) {
                // Each alpha step is 5 %, so a value of 10 shows 50.0 %.
                return round(value * 5.0, 2) + " %";
            }
        });

        ImageView seekBar_w_imageview = findViewById(R.id.imageView5);
        ImageView seekBar_s_imageview = findViewById(R.id.imageView6);

        if (txtReader.display_vertically == 1) {
            seekBar_w_imageview.setImageResource(R.drawable.icon_letter_space);
            seekBar_s_imageview.setImageResource(R.drawable.icon_line_space);
        }

        final Slider seekBar_w = (Slider) findViewById(R.id.seekBar_width_length);
        final Slider seekBar_l = (Slider) findViewById(R.id.seekBar_line_count);
        final Slider seekBar_f = (Slider) findViewById(R.id.seekBar_font_size);
        final Slider seekBar_s = (Slider) findViewById(R.id.seekBar_line_space);
        final Slider seekBar_c = (Slider) findViewById(R.id.seekBar_letter_space);

        seekBar_w.setLabelBehavior(LabelFormatter.LABEL_FLOATING);
        seekBar_l.setLabelBehavior(LabelFormatter.LABEL_FLOATING);
        seekBar_f.setLabelBehavior(LabelFormatter.LABEL_FLOATING);
        seekBar_s.setLabelBehavior(LabelFormatter.LABEL_FLOATING);
        seekBar_c.setLabelBehavior(LabelFormatter.LABEL_FLOATING);

        final LabelFormatter int_labelFormatter = new LabelFormatter() {
            @NonNull
            @Override
            public String getFormattedValue(float value) {
                return String.valueOf((int) value);
            }
        };
        seekBar_w.setLabelFormatter(int_labelFormatter);
        seekBar_l.setLabelFormatter(int_labelFormatter);
        seekBar_f.setLabelFormatter(int_labelFormatter);
        seekBar_c.setLabelFormatter(int_labelFormatter);

        seekBar_s.setLabelFormatter(new LabelFormatter() {
            @NonNull
            @Override
            public String getFormattedValue(float value) {
                // Line space is stored in tenths of an em; 15 shows 1.5.
                return String.valueOf(round((value / 10.0), 1));
            }
        });

        final String test_str_for_preview = ProcessText.create_test_string();

        // Shared release handler for all layout sliders. It persists the changed value, per
        // orientation where the setting has _w/_h keys, then re-renders for the current mode.
        final Slider.OnSliderTouchListener touchListener = new Slider.OnSliderTouchListener() {
            final TextView textView1 = (TextView) findViewById(R.id.seekbar_textView1_width_length);
            final TextView textView2 = (TextView) findViewById(R.id.seekbar_textView2_linecount);
            final TextView textView3 = (TextView) findViewById(R.id.seekbar_textView3_textSize);
            final TextView textView4 = (TextView) findViewById(R.id.seekbar_textView4_lineSpace);
            final TextView textView5 = (TextView) findViewById(R.id.seekbar_textView5_letterSpace);

            @Override
            public void onStartTrackingTouch(Slider slider) {
            }

            @Override
            public void onStopTrackingTouch(Slider seekbar) {

                System.out.println("onStopTrackingTouch");

                if (seekBar_w.getVisibility() == View.VISIBLE && seekbar.getId() == R.id.seekBar_width_length) {
                    txtReader.width_text_length = (int) seekBar_w.getValue();
                    textView1.setText(getString(R.string.activity_plain_text_view_horizon_letter_label) + txtReader.width_text_length);
                    // Landscape and portrait keep separate values under the _w and _h keys,
                    // matching how the layout listener reads them back.
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        set_config_int(txtReader.width_text_length, "width_text_length_w");
                    } else {
                        set_config_int(txtReader.width_text_length, "width_text_length_h");
                    }

                }


                if (seekBar_l.getVisibility() == View.VISIBLE && seekbar.getId() == R.id.seekBar_line_count) {
                    txtReader.line_count = (int) seekBar_l.getValue();
                    textView2.setText(getString(R.string.activity_plain_text_view_vertical_letter_label) + txtReader.line_count);
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        set_config_int(txtReader.line_count, "line_count_w");
                    } else {
                        set_config_int(txtReader.line_count, "line_count_h");
                    }
                }

                if (seekBar_f.getVisibility() == View.VISIBLE && seekbar.getId() == R.id.seekBar_font_size) {
                    txtReader.font_size = (int) seekBar_f.getValue();
                    textView3.setText(getString(R.string.activity_plain_text_view_font_size_label) + txtReader.font_size + " px");

                    // Font size is a single value for both orientations.
                    set_config_int(txtReader.font_size, "font_size");
                }


                if (seekBar_s.getVisibility() == View.VISIBLE && seekbar.getId() == R.id.seekBar_line_space) {
                    txtReader.line_space = (int) seekBar_s.getValue();

                    textView4.setText(getString(R.string.activity_plain_text_view_line_height_label) + round(txtReader.line_space / 10.0, 1) + " em");

                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        set_config_int(txtReader.line_space, "line_space_w");
                    } else {
                        set_config_int(txtReader.line_space, "line_space_h");
                    }

                }


                if (seekBar_c.getVisibility() == View.VISIBLE && seekbar.getId() == R.id.seekBar_letter_space) {
                    txtReader.letter_space = (int) seekBar_c.getValue();

                    textView5.setText(getString(R.string.activity_plain_text_view_word_space_label) + txtReader.letter_space + " px");

                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        set_config_int(txtReader.letter_space, "letter_space_w");
                    } else {
                        set_config_int(txtReader.letter_space, "letter_space_h");
                    }
                }

                if (seekBar_texture_alpha.getVisibility() == View.VISIBLE && seekbar.getId() == R.id.seekBar_texture_alpha) {
                    txtReader.texture_alpha = (int) seekBar_texture_alpha.getValue();
                    set_config_int(txtReader.texture_alpha, "texture_alpha");
                }
                txt_scroll_textview_width = get_width_px_by_text_width_length();
                // Any failure while re-rendering is ignored. The value has already been persisted
                // above.
                try {
                    // Paged TXT reloads the current page at once, then recomputes the last page
                    // start on a background thread.
                    if (mBookFormat == 0 && txtReader.txt_freescroll == 0) {

                        set_render_backgroundimage(txtReader.texture_type);
                        load_webview(mBookProgress, 1, false, "reload");

                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String[] temp = ProcessText.MainSplitProcess_backward(book_whole_text, txtReader.width_text_length, txtReader.line_count, mBookTextLength, mBookMaxLengthPerLine, txtReader.display_vertically);

                                // The result is saved as last_page_pos, which init reads as
                                // mBookMaxProgressI on the next open. Until the thread finishes,
                                // the in-memory maximum keeps its previous value.
                                set_book_info(temp[0], mBookMd5, "last_page_pos");

                                mBookMaxProgressI = str_to_int(temp[0]);
                            }
                        });

                        thread.setDaemon(true);
                        thread.start();

                    } else if (mBookFormat == 0 && txtReader.txt_freescroll == 1) {
                        // In free scroll an alpha change only needs the background image
                        // refreshed, not a full list redraw.
                        if(seekbar.equals(seekBar_texture_alpha)) {

                            set_recyclerview_backgroundimage(txtReader.texture_type);
                        } else {
                            redraw_recyclerview();

                        }

                    } else if (mBookFormat != 0) {
                        // EPUB reloads the current chapter and page with the new settings.
                        load_resource_webview(mBookProgress, mBookPage, false, "reload");
                    }

                } catch (Exception e) {

                }


            }
        };

        Slider.OnChangeListener seekbar_change_listener = new Slider.OnChangeListener() {
            final TextView textView1 = (TextView) findViewById(R.id.seekbar_textView1_width_length);
            final TextView textView2 = (TextView) findViewById(R.id.seekbar_textView2_linecount);
            final TextView textView3 = (TextView) findViewById(R.id.seekbar_textView3_textSize);
            final TextView textView4 = (TextView) findViewById(R.id.seekbar_textView4_lineSpace);
            final TextView textView5 = (TextView) findViewById(R.id.seekbar_textView5_letterSpace);

            @SuppressLint("RestrictedApi")
            public void onValueChange(Slider seekBar, float value, boolean fromUser) {

                // A "fromButton" tag lets other code drive the slider as if the user had moved it.
                // The tag is reset to an empty string at once, so the next programmatic change is
                // not taken for a button press.
                boolean from_button = false;

                if (seekBar.getTag() != null) {
                    Object obj = seekBar.getTag();
                    if (obj.equals("fromButton")) {
                        from_button = true;
                    }
                }

                // Changes made by code without the fromButton tag update nothing here.
                if (fromUser || from_button) {

                    seekBar.setTag("");

                    // The visibility checks make hidden sliders inert even if their value changes;
                    // for EPUB this covers width and line count.
                    if (seekBar_w.getVisibility() == View.VISIBLE && seekBar.equals(seekBar_w)) {
                        txtReader.width_text_length = (int) seekBar_w.getValue();
                        textView1.setText(getString(R.string.activity_plain_text_view_horizon_letter_label) + txtReader.width_text_length);
                    }

                    if (seekBar_l.getVisibility() == View.VISIBLE && seekBar.equals(seekBar_l)) {
                        txtReader.line_count = (int) seekBar_l.getValue();
                        textView2.setText(getString(R.string.activity_plain_text_view_vertical_letter_label) + txtReader.line_count);
                    }
                    if (seekBar_f.getVisibility() == View.VISIBLE && seekBar.equals(seekBar_f)) {
                        txtReader.font_size = (int) seekBar_f.getValue();
                        textView3.setText(getString(R.string.activity_plain_text_view_font_size_label) + txtReader.font_size + " px");
                    }
                    if (seekBar_s.getVisibility() == View.VISIBLE && seekBar.equals(seekBar_s)) {
                        txtReader.line_space = (int) seekBar_s.getValue();
                        textView4.setText(getString(R.string.activity_plain_text_view_line_height_label) + round(txtReader.line_space / 10.0, 1) + " em");
                    }
                    if (seekBar_c.getVisibility() == View.VISIBLE && seekBar.equals(seekBar_c)) {
                        txtReader.letter_space = (int) seekBar_c.getValue();
                        textView5.setText(getString(R.string.activity_plain_text_view_word_space_label) + txtReader.letter_space + " px");
                    }

                    if (seekBar_texture_alpha.getVisibility() == View.VISIBLE && seekBar.equals(seekBar_texture_alpha)) {
                        txtReader.texture_alpha = (int) seekBar_texture_alpha.getValue();
                    }
                    // The pixel width depends on several sliders, so it is recomputed after any
                    // change.
                    txt_scroll_textview_width = get_width_px_by_text_width_length();

                    // Warns without blocking when the computed text width exceeds the screen width
                    // in pixels.
                    if (screen_width < txt_scroll_textview_width) {
                        toast_short("數值過高，可能會超出邊界。");
                    }

                    try {

                        // The live preview re-paginates only the fixed test string into the
                        // current WebView. Button-driven changes skip it, because the release
                        // handler below reloads the real page.
                        if (mBookFormat == 0 && !from_button && txtReader.txt_freescroll == 0) {

                            String[] temp = ProcessText.MainSplitProcess_forward(test_str_for_preview, txtReader.width_text_length, txtReader.line_count, 0, mBookMaxLengthPerLine, txtReader.display_vertically);

                            background_load_webview(temp[1], "0", current_WebView, false);
                        } else if (mBookFormat == 0 && txtReader.txt_freescroll == 1) {

                            if(seekBar.equals(seekBar_texture_alpha)) {
                                ImageView imageView_bg = (ImageView) findViewById(R.id.imageView_bg);
                                // texture_alpha counts steps of 5 % and is converted to 0..255.
                                // Example: 10 gives 10 * 5 / 100 * 255 = 127.5, applied as 127.
                                imageView_bg.setImageAlpha((int) (txtReader.texture_alpha * 5.0F / 100.0F * 255.0F));
                            } else {
                                redraw_recyclerview();

                            }

                        }

                    } catch (Exception e) {
                    }

                    // A button press has no touch release, so the release handler is called
                    // directly to persist the value and reload.
                    if (from_button) {
                        touchListener.onStopTrackingTouch(seekBar);
                    }
                }
            }
        };

        seekBar_w.addOnChangeListener(seekbar_change_listener);
        seekBar_l.addOnChangeListener(seekbar_change_listener);
        seekBar_f.addOnChangeListener(seekbar_change_listener);
        seekBar_s.addOnChangeListener(seekbar_change_listener);
        seekBar_c.addOnChangeListener(seekbar_change_listener);
        seekBar_texture_alpha.addOnChangeListener(seekbar_change_listener);

        seekBar_w.addOnSliderTouchListener(touchListener);
        seekBar_l.addOnSliderTouchListener(touchListener);
        seekBar_f.addOnSliderTouchListener(touchListener);
        seekBar_s.addOnSliderTouchListener(touchListener);
        seekBar_c.addOnSliderTouchListener(touchListener);
        seekBar_texture_alpha.addOnSliderTouchListener(touchListener);

        if (mBookFormat == 1) {
            seekBar_w.setVisibility(View.GONE);
            seekBar_l.setVisibility(View.GONE);
        }

        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            // A long press acts only for EPUB, and only if the finger moved under 60 px by either
            // the last recorded distance or the current down-to-move distance. The hit test type
            // decides which menu entries appear.
            public void onLongPress(MotionEvent e) {
                double temp_touch_distance1 = Math.sqrt(Math.pow(current_moving_point_x1 - current_down_point_x1, 2) + Math.pow(current_moving_point_y1 - current_down_point_y1, 2));

                System.out.println("onlongclick");
                if (mBookFormat == 1) {
                    if (touch_distance < 60 || temp_touch_distance1 < 60) {
                        System.out.println("onlongclick distence<60");


                        final WebView.HitTestResult result = current_WebView.getHitTestResult();

                        final String[] info = {result.getExtra()};

                        final CustomPopupWindow customPopupWindow = new CustomPopupWindow(PlainTextViewActivity.this, systemui_int);

                        customPopupWindow.setTitle("選項：");

                        // Menu ids: 0 opens a local image, 1 copies the link, 2 shows it in a
                        // dialog, 3 toggles the menu.
                        customPopupWindow.setOnItemSelectedListener(new CustomPopupWindow.onItemSelectedListener() {
                            @Override
                            public void onClick(View view, String title, int request_code, int id_position, Dialog dialog) {
                                if (dialog != null) dialog.dismiss();
                                switch (request_code) {
                                    case 0:
                                        if (mActionMode != null) {
                                            mActionMode.finish();
                                        }
                                        close_table_layout(true);

                                        if (info[0] != null && info[0].startsWith("file://")
                                                && (info[0].toLowerCase().endsWith(".png")
                                                || info[0].toLowerCase().endsWith(".jpg")
                                                || info[0].toLowerCase().endsWith(".jpeg")
                                                || info[0].toLowerCase().endsWith(".svg")
                                                || info[0].toLowerCase().endsWith(".bmp")
                                                || info[0].toLowerCase().endsWith(".gif"))) {
                                            new Load_img().execute(info);
                                        }
                                        break;
                                    case 1:

                                        ClipboardManager clipboardManager_2 = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                        ClipData clipData_2 = ClipData.newPlainText("WBREADER_TEXT", info[0]);

                                        try {
                                            clipboardManager_2.setPrimaryClip(clipData_2);
                                            toast_short("已複製連結！");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    case 2:
                                        AlertDialog.Builder alert1 = new AlertDialog.Builder(PlainTextViewActivity.this, default_alertDialog_theme);
                                        alert1.setMessage("連結：" + info[0]);
                                        AlertDialog dialog2 = alert1.create();
                                        // The flag set before show() is cleared only after the
                                        // dialog's decor view has copied the activity's system UI
                                        // visibility; keep this order.
                                        dialog2.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                                        dialog2.show();
                                        dialog2.getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
                                        dialog2.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                                        break;
                                    case 3:
                                        onCenterClickShowMenu();
                                        break;
                                }
                            }
                        });

                        int type = result.getType();

                        switch (type) {
                            case WebView.HitTestResult.EDIT_TEXT_TYPE:
                                System.out.println("hit text");
                                System.out.println(info[0]);
                                break;
                            case WebView.HitTestResult.PHONE_TYPE:
                                break;
                            case WebView.HitTestResult.EMAIL_TYPE:
                                customPopupWindow.addMenu("複製電子郵件", 1, 0);
                                customPopupWindow.create();
                                customPopupWindow.show();
                                break;
                            case WebView.HitTestResult.GEO_TYPE:
                                break;
                            case WebView.HitTestResult.IMAGE_TYPE:
                                System.out.println("hit image");
                                if (mActionMode != null) {
                                    mActionMode.finish();
                                }
                                close_table_layout(true);

                                if (info[0] != null && info[0].startsWith("file://")
                                        && (info[0].toLowerCase().endsWith(".png")
                                        || info[0].toLowerCase().endsWith(".jpg")
                                        || info[0].toLowerCase().endsWith(".jpeg")
                                        || info[0].toLowerCase().endsWith(".svg")
                                        || info[0].toLowerCase().endsWith(".bmp")
                                        || info[0].toLowerCase().endsWith(".gif"))) {
                                    new Load_img().execute(info);
                                }
                                break;
                            case WebView.HitTestResult.SRC_ANCHOR_TYPE:
                                customPopupWindow.addMenu("複製連結", 1, 0);
                                customPopupWindow.addMenu("顯示連結文字", 2, 0);
                                customPopupWindow.addMenu("開啟/關閉選單", 3, 0);
                                customPopupWindow.create();
                                customPopupWindow.show();
                                break;
                            case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:

                                System.out.println("hit link image");
                                customPopupWindow.addMenu("放大顯示圖片", 0, 0);
                                customPopupWindow.addMenu("複製連結", 1, 0);
                                customPopupWindow.addMenu("顯示連結文字", 2, 0);
                                customPopupWindow.addMenu("開啟/關閉選單", 3, 0);
                                customPopupWindow.create();
                                customPopupWindow.show();
                                break;
                            case WebView.HitTestResult.UNKNOWN_TYPE:
                                System.out.println("hit unknown");
                                if (info[0] != null) {
                                    System.out.println(info[0]);
                                }
                                break;
                            default:
                        }
                    }

                } else {
                    super.onLongPress(e);

                }
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                String getExtra = null;
                // touch_flip 0 disables page turns by tap entirely.
                if (txtReader.touch_flip == 0) return super.onSingleTapUp(event);

                int finger_position_in_left = screen_width / 25 * 7;
                int finger_position_in_right = screen_width / 25 * 18;
                int finger_position_in_top_2 = screen_height / 20 * 3;
                int finger_position_in_bottom_2 = screen_height / 20 * 17;

                try {
                    getExtra = current_WebView.getHitTestResult().getExtra();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Screen thirds map to 0 top, 1 middle and 2 bottom. A tap exactly on the 1/3 or
                // the 2/3 line counts as 0.
                if (event.getRawY() > screen_height / 3f && event.getRawY() < screen_height / 3f * 2) {
                    finger_position_in_top = 1;
                } else if (event.getRawY() > screen_height / 3f * 2) {
                    finger_position_in_top = 2;
                } else {
                    finger_position_in_top = 0;
                }

                // Pages turn only when the tap is not on a link: either there is no hit extra, or
                // it is a local image file.
                if (getExtra == null || (getExtra.startsWith("file://") && (getExtra.toLowerCase().endsWith(".png")
                        || getExtra.toLowerCase().endsWith(".jpg")
                        || getExtra.toLowerCase().endsWith(".jpeg")
                        || getExtra.toLowerCase().endsWith(".svg")
                        || getExtra.toLowerCase().endsWith(".bmp")
                        || getExtra.toLowerCase().endsWith(".gif")))) {
                    if (event.getRawX() < finger_position_in_left) {

                        // Vertical text with display_vertically_direct 1 swaps the sides. EPUB
                        // without pagination never turns pages by tap.
                        if (mBookFormat == 0 && txtReader.display_vertically == 1 && txtReader.display_vertically_direct == 1) {
                            play_next();
                        } else if (mBookFormat != 1 || txtReader.epub_pagination != 0) {
                            play_previous();
                        }
                    } else if (event.getRawX() > finger_position_in_right) {
                        if (mBookFormat == 0 && txtReader.display_vertically == 1 && txtReader.display_vertically_direct == 1) {
                            play_previous();
                        } else if (mBookFormat != 1 || txtReader.epub_pagination != 0) {
                            play_next();
                        }
                    } else if (event.getRawY() > finger_position_in_top_2 && event.getRawY() < finger_position_in_bottom_2) {
                        onCenterClickShowMenu();
                    }
                }

                return super.onSingleTapUp(event);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 != null) if (e1.getAction() == MotionEvent.ACTION_DOWN) {
                    touch_point_x1 = e1.getRawX();
                    touch_point_y1 = e1.getRawY();
                }
                if (e2 != null) if (e2.getAction() == MotionEvent.ACTION_UP) {
                    touch_point_x2 = e2.getRawX();
                    touch_point_y2 = e2.getRawY();

                    touch_distance = Math.sqrt(Math.pow(touch_point_x2 - touch_point_x1, 2) + Math.pow(touch_point_y2 - touch_point_y1, 2));

                    double dX = Math.abs(touch_point_x2 - touch_point_x1), dY = Math.abs(touch_point_y2 - touch_point_y1);

                    if (touch_point_y2 > screen_height / 3f && touch_point_y2 < screen_height / 3f * 2) {
                        finger_position_in_top = 1;
                    } else if (touch_point_y2 > screen_height / 3f * 2) {
                        finger_position_in_top = 2;
                    } else {
                        finger_position_in_top = 0;
                    }

                    // A fling shorter than 60 px is handled as a tap at its start point.
                    if (touch_distance < 60) {
                        onSingleTapUp(e1);
                        return super.onFling(e1, e2, velocityX, velocityY);
                    }

                    // Only horizontally dominant flings turn pages: rightward is previous,
                    // leftward is next. Direct vertical text swaps them, and fling_flip 0 disables
                    // both.
                    if ((dX) > dY) {

                        if (touch_point_x2 > touch_point_x1) {

                            if (txtReader.fling_flip == 0) return super.onFling(e1, e2, velocityX, velocityY);
                            if (mBookFormat == 0 && txtReader.display_vertically == 1 && txtReader.display_vertically_direct == 1) {
                                play_next();
                            } else if (mBookFormat != 1 || txtReader.epub_pagination != 0) {
                                play_previous();
                            }

                        } else {
                            if (txtReader.fling_flip == 0) return super.onFling(e1, e2, velocityX, velocityY);

                            if (mBookFormat == 0 && txtReader.display_vertically == 1 && txtReader.display_vertically_direct == 1) {
                                play_previous();
                            } else if (mBookFormat != 1 || txtReader.epub_pagination != 0) {
                                play_next();
                            }
                        }

                    } else {
                        float finger_position_in_top_div_four = touch_point_y1;

                    }
                }
                return super.onFling(e1, e2, velocityX, velocityY);
            }
        });

        View.OnTouchListener touch_listener_main = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Multi-touch is consumed, so the WebView gets no pinch or two-finger gesture.
                if (event.getPointerCount() > 1) {
                    System.out.println("Multitouch detected!");
                    return true;
                }

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    current_down_point_x1 = event.getX();
                    current_down_point_y1 = event.getY();

                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    current_moving_point_x1 = event.getX();
                    current_moving_point_y1 = event.getY();

                    touch_distance = Math.sqrt(Math.pow(current_moving_point_x1 - current_down_point_x1, 2) + Math.pow(current_moving_point_y1 - current_down_point_y1, 2));

                    // In paginated EPUB, horizontally dominant moves are pinned to the down point
                    // so the WebView cannot drift sideways. Vertical moves are pinned too unless
                    // epub_vertical_scroll is on.
                    if (!(mBookFormat == 1 && txtReader.epub_pagination == 0)) {

                        if ((Math.abs((event.getX()) - current_down_point_x1) > Math.abs((event.getY()) - current_down_point_y1))) {
                            event.setLocation(current_down_point_x1, current_down_point_y1);
                        } else if (txtReader.epub_vertical_scroll == 0) {
                            event.setLocation(current_down_point_x1, current_down_point_y1);
                        }
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    String getExtra = "";
                    getExtra = current_WebView.getHitTestResult().getExtra();
                    System.out.println(getExtra);

                    float current_up_point_x2 = event.getX();
                    float current_up_point_y2 = event.getY();

                    touch_distance = Math.sqrt(Math.pow(current_up_point_x2 - current_down_point_x1, 2) + Math.pow(current_up_point_y2 - current_down_point_y1, 2));
                    float dX = Math.abs(current_up_point_x2 - current_down_point_x1), dY = Math.abs(current_up_point_y2 - current_down_point_y1);

                    if (!(mBookFormat == 1 && txtReader.epub_pagination == 0)) {
                        // A release within 60 px goes to the gesture detector as a tap. A longer
                        // horizontal swipe turns the page when fling_flip is on and is consumed.
                        if (!(touch_distance > 60)) return gestureDetector.onTouchEvent(event);
                        else if (dX > dY) {
                            if ((event.getRawY() > screen_height / 3f) && (event.getRawY() < screen_height / 3f * 2)) {
                                finger_position_in_top = 1;
                            } else if (event.getRawY() > screen_height / 3f * 2) {
                                finger_position_in_top = 2;
                            } else {
                                finger_position_in_top = 0;
                            }

                            event.setLocation(current_down_point_x1, current_down_point_y1);

                            if ((current_up_point_x2 > current_down_point_x1)) {
                                if (txtReader.fling_flip != 0 && txtReader.epub_pagination != 0) {
                                    play_previous();

                                    return true;
                                }
                            } else {
                                if (txtReader.fling_flip != 0 && txtReader.epub_pagination != 0) {
                                    play_next();
                                    return true;
                                }
                            }
                        } else if (txtReader.epub_vertical_scroll == 0) {
                            event.setLocation(current_down_point_x1, current_down_point_y1);
                        }
                    }

                }
                return gestureDetector.onTouchEvent(event);
            }

        };

        // When lock_onlongclick is set the long click is consumed, so the WebView's own long-press
        // handling does not run.
        final View.OnLongClickListener long_click_listener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (txtReader.lock_onlongclick) return true;
                return false;
            }
        };

        // EPUB views use touch_listener_main. TXT views use the onTouchListener field as it stands
        // when init runs.
        if (mBookFormat == 1) {
            webView_id1.setOnTouchListener(touch_listener_main);
            webView_id2.setOnTouchListener(touch_listener_main);
            webView_id3.setOnTouchListener(touch_listener_main);
        } else {
            webView_id1.setOnTouchListener(onTouchListener);
            webView_id2.setOnTouchListener(onTouchListener);
            webView_id3.setOnTouchListener(onTouchListener);

        }
        if (txtReader.txt_freescroll == 1) {
            recyclerview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCenterClickShowMenu();
                }
            });
            recyclerview.setOnTouchListener(txtScrollView_onTouchListener);

        }
        webView_id1.setOnLongClickListener(long_click_listener);
        webView_id2.setOnLongClickListener(long_click_listener);
        webView_id3.setOnLongClickListener(long_click_listener);

        final View auto_page_flip_divider = findViewById(R.id.auto_page_flip_divider);

        final LinearLayout linearLayout_top = findViewById(R.id.linearLayout_top);
        final LinearLayout linearLayout_bottom = findViewById(R.id.linearLayout);

        auto_page_flip_divider.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // Keeps the divider's center between the bottom of the top bar and the top of the
                // bottom bar.
                float min_y = linearLayout_top.getY() + linearLayout_top.getHeight() - (auto_page_flip_divider.getHeight() / 2);
                float max_y = linearLayout_bottom.getY() - (auto_page_flip_divider.getHeight() / 2);

                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        auto_flip_page_divider_holding = true;

                        break;

                    case MotionEvent.ACTION_UP:
                        auto_flip_page_divider_holding = false;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // Integer halving then doubling drops a pixel for odd heights, so 31
                        // becomes 30.
                        float temp_y = motionEvent.getRawY() - ((auto_page_flip_divider.getHeight() / 2) * 2);

                        if (temp_y >= min_y && temp_y <= max_y) {
                            auto_page_flip_divider.setY(temp_y);

                            // Position maps linearly to time. Example: min 100, max 1100 and y 600
                            // give half of current_page_total_time.
                            current_page_forward_time = ((temp_y - min_y) / (max_y - min_y)) * current_page_total_time;
                        }

                        break;
                }

                return true;
            }
        });

        final TabLayout tab_layout = (TabLayout) findViewById(R.id.tabLayout);
        tab_layout.setTabGravity(TabLayout.GRAVITY_FILL);

        final ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);


        frag_adapter = new PagerAdapter(getSupportFragmentManager(), tab_layout.getTabCount(), tab1, tab2);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tab_layout));
        tab_layout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

        });
        viewPager.setAdapter(frag_adapter);

        FrameLayout floatWindow_font_size = (FrameLayout) findViewById(R.id.floatWindow_font_size);
        // Consumes every touch, so taps inside the font size window never reach the reading views
        // beneath.
        floatWindow_font_size.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        // mFull_screen becomes 1 only here; otherwise it keeps its earlier value, -1 by default.
        if (txtReader.full_screen_mode == 1) {
            mFull_screen = 1;
        }

        if (mFull_screen == 1) {
            if (getSupportActionBar() != null) {
                hideActionBar();
            }
        }

        // ADJUST_SAME with flag 0 leaves the music volume unchanged and shows no UI. Volume keys
        // then control the music stream.
        if (txtReader.vol_flip == 1) {
            try {
                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, 0);
            } catch (Exception e) {
            }
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }

    }

    /**
     * Profile 1 uses this book's own padding, stored as "left/top/right/bottom". Any other profile
     * reads global settings per format and scroll mode. In both branches, paged text (format 0,
     * freescroll 0) defaults to a top padding of 12.
     */
    public void read_and_set_var_of_padding_by_profile(int profile) {
        if (profile == 1) {
            //reset padding
            txtReader.display_padding_left = 0;
            txtReader.display_padding_top = 0;
            txtReader.display_padding_right = 0;
            txtReader.display_padding_bottom = 0;
            if(mBookFormat==0 && txtReader.txt_freescroll==0){
                txtReader.display_padding_top = 12;
            }
            String padding = read_book_info(mBookMd5, "padding");
            if (!padding.equals("")) {
                String[] str_arr = fast_split(padding, "/");
                // A stored value without exactly four parts is ignored, and the defaults above
                // stay.
                if(str_arr.length == 4) {
                    txtReader.display_padding_left = str_to_int(str_arr[0]);
                    txtReader.display_padding_top = str_to_int(str_arr[1]);
                    txtReader.display_padding_right = str_to_int(str_arr[2]);
                    txtReader.display_padding_bottom = str_to_int(str_arr[3]);
                }
            }
        } else {
            if (mBookFormat == 0) {
                if (txtReader.txt_freescroll == 1) {
                    txtReader.display_padding_left = read_config_int("display_padding_left_txt2", 0);
                    txtReader.display_padding_top = read_config_int("display_padding_top_txt2", 0);
                    txtReader.display_padding_right = read_config_int("display_padding_right_txt2", 0);
                    txtReader.display_padding_bottom = read_config_int("display_padding_bottom_txt2", 0);
                } else {
                    txtReader.display_padding_left = read_config_int("display_padding_left_txt", 0);
                    txtReader.display_padding_top = read_config_int("display_padding_top_txt", 12);
                    txtReader.display_padding_right = read_config_int("display_padding_right_txt", 0);
                    txtReader.display_padding_bottom = read_config_int("display_padding_bottom_txt", 0);
                }
            } else {
                txtReader.display_padding_left = read_config_int("display_padding_left_epub", 0);
                txtReader.display_padding_top = read_config_int("display_padding_top_epub", 0);
                txtReader.display_padding_right = read_config_int("display_padding_right_epub", 0);
                txtReader.display_padding_bottom = read_config_int("display_padding_bottom_epub", 0);
            }
        }

    }

    /**
     * Measures, in pixels, the width of width_text_length CJK chars using the current font size,
     * spacing and typeface. A zero or negative length measures empty text.
     */
    public int get_width_px_by_text_width_length(){
        TextView textView = new TextView(this);
        StringBuilder  textStringBuilder = new StringBuilder();
        for (int i = 1; i <= txtReader.width_text_length; i++) {
            textStringBuilder.append("的");
        }
        textView.setText(textStringBuilder.toString());
        textView.setTextSize(txtReader.font_size);

        // setLetterSpacing takes ems, so the spacing is divided by the font size. letter_space 2
        // at font_size 20 gives 0.1.
        textView.setLetterSpacing((float) txtReader.letter_space /txtReader.font_size);
        textView.setTypeface(typeface, Typeface.NORMAL);

        // measure(0, 0) is an unspecified spec in both directions, so the result is the natural
        // width of the whole row without wrapping.
        textView.measure(0, 0);       //must call measure!
        int textView_width = textView.getMeasuredWidth();
        System.out.println("textView_debug:"+textView_width);
        return textView_width;
    }

    public void setMargins(View v, int l, int t, int r, int b) {
        // Does nothing unless the view's layout params carry margins.
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }

    /**
     * Scales divisor by divisor_height to the width width_edittext, keeping the ratio: 200x100
     * into 400 gives {400, 200}. Because this is float division, divisor 0 yields Infinity or NaN,
     * not an exception.
     */
    public double[] get_max_size(int divisor, int divisor_height, int width_edittext) {
        Float dividend_f = Float.valueOf(width_edittext);
        Float divisor_f = Float.valueOf(divisor);
        Float ratio = dividend_f / divisor_f;
        Float divisor_height_f = Float.valueOf(divisor_height);
        try {
            return new double[]{divisor_f*ratio, divisor_height_f*ratio};
        } catch (Exception e) {
            Log.e("Error", e.toString());
        }
        return new double[]{0,0};
    }

    public void onCenterClickShowMenu() {
        // Opening or closing the menu always stops auto page flipping.
        auto_flip_page_enabled = false;
        TableLayout mtableLayout = (TableLayout) findViewById(R.id.tableLayout);
        LinearLayout fab_container = (LinearLayout) findViewById(R.id.fab_container);
        if (mtableLayout.getVisibility() != View.VISIBLE) {
            // Leave full screen before showing the menu, so the action bar is visible along with
            // it.
            if (mFull_screen == 1) {
                if (getSupportActionBar() != null) showActionBar();
                mFull_screen = 0;
            }
            System.out.println("tableLayout expand()");
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_bottom);
            mtableLayout.setVisibility(View.VISIBLE);
            mtableLayout.requestLayout();
            mtableLayout.startAnimation(anim);
            fab_container.startAnimation(AnimationUtils.loadAnimation(
                    this, R.anim.slide_in_from_right));
            fab_container.setVisibility(View.VISIBLE);

            try {
                if(mMenuItem!=null) {
                    SearchView searchView = (SearchView) mMenuItem.getActionView();
                    if (searchView != null) {
                        // An expanded search field is collapsed so that search and the menu are
                        // not shown together.
                        if (!searchView.isIconified()) {
                            mMenuItem.collapseActionView();
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // hide any floatWindow
            FrameLayout floatWindow_seek = (FrameLayout) findViewById(R.id.floatWindow_seek);
            if (floatWindow_seek.getVisibility() == View.VISIBLE) {
                floatWindow_seek.setVisibility(View.GONE);
            }
            FrameLayout floatWindow_color = (FrameLayout) findViewById(R.id.floatWindow_color);
            if (floatWindow_color.getVisibility() == View.VISIBLE) {
                floatWindow_color.setVisibility(View.GONE);
            }
            FrameLayout floatWindow_font_size = (FrameLayout) findViewById(R.id.floatWindow_font_size);
            if (floatWindow_font_size.getVisibility() == View.VISIBLE) {
                floatWindow_font_size.setVisibility(View.GONE);
            }
            FrameLayout more_floatWindow = (FrameLayout) findViewById(R.id.floatWindow_more);
            if (more_floatWindow.getVisibility() == View.VISIBLE) {
                more_floatWindow.setVisibility(View.GONE);
            }
            // The texture panel slides out, so it is hidden only after 100 ms to let the animation
            // run. The other panels are hidden at once.
            final FrameLayout floatWindow_texture = (FrameLayout) findViewById(R.id.floatWindow_texture);
            if (floatWindow_texture.getVisibility() == View.VISIBLE) {
                floatWindow_texture.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        floatWindow_texture.setVisibility(View.GONE);
                    }
                }, 100);
            }
        } else {
            close_table_layout(true);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v.getId() == R.id.picture_imageview) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.image_view_context_menu, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        GestureImageView image_view = (GestureImageView) findViewById(R.id.picture_imageview);
        switch (item.getItemId()) {
            case R.id.image_menu_share:
                if (epub_current_imageView_url.equals("")) {
                    toast_long("讀取失敗，無法分享。");
                } else {
                    File file = new File(epub_current_imageView_url);
                    String url_str = file.getAbsolutePath();
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    if (file.exists() && file.isFile()) {
                        if (url_str.toLowerCase().endsWith(".jpg")) {
                            shareIntent.setType("image/jpeg");
                        } else if (url_str.toLowerCase().endsWith(".png")) {
                            shareIntent.setType("image/png");
                        } else if (url_str.toLowerCase().endsWith(".gif")) {
                            shareIntent.setType("image/gif");
                        } else {
                            shareIntent.setType("image/*");
                        }
                        // The authority is the package name plus ".provider", and it must match
                        // the FileProvider declared for this app.
                        Uri uri = FileProvider.getUriForFile(this, getApplicationContext()
                                .getPackageName() + ".provider", file);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        startActivity(Intent.createChooser(shareIntent, "Share File"));
                    }
                    // Returns true even when the file is missing, in which case nothing is shown.
                    return true;
                }
                return true;
            case R.id.image_menu_save_image:
                File file = new File(epub_current_imageView_url);
                // insertImage throws FileNotFoundException when the file cannot be read, and
                // returns null when the store fails, which Uri.parse rejects.
                try {
                    Uri.parse(MediaStore.Images.Media.insertImage(
                            getContentResolver(), file.getAbsolutePath(), null, null));
                    toast_short("已儲存到相簿！");
                } catch (Exception e) {
                    toast_long("儲存失敗！");
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            if (txtReader.confirm_exit == 1) {
                // Use the Builder class for convenient dialog construction
                AlertDialog.Builder builder = new AlertDialog.Builder(this, default_alertDialog_theme);
                builder.setTitle("確定退出閱讀？");
                builder.setPositiveButton(getString(R.string.code_sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        finish();
                    }
                })
                        .setNegativeButton(getString(R.string.code_cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog dialog = builder.create();
                // The dialog window stays unfocusable while it is shown, so showing it does not
                // reset the activity's system UI flags. Its decor then copies those flags, and
                // clearing the flag afterwards lets the buttons take input. Keep this order.
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                dialog.show();
                dialog.getWindow().getDecorView().setSystemUiVisibility
                        (getWindow().getDecorView().getSystemUiVisibility());
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            } else {
                finish();
            }
        } else if (id == R.id.show_searchList) {
            FrameLayout floatWindow_search = (FrameLayout) findViewById(R.id.floatWindow_search);
            // The list is refreshed before it is toggled.
            search_adapter.notifyDataSetChanged();
            // GONE and INVISIBLE both count as hidden.
            if (floatWindow_search.getVisibility() == View.GONE ||
                    floatWindow_search.getVisibility() == View.INVISIBLE) {
                floatWindow_search.setVisibility(View.VISIBLE);
            } else {
                floatWindow_search.setVisibility(View.GONE);
            }
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.plain_textview_menu, menu);
        try {
            mMenuItem = menu.findItem(R.id.searchText_menuitem);
            show_searchList_button = menu.findItem(R.id.show_searchList);
            SearchView searchView = (SearchView) mMenuItem.getActionView();

            searchView.setOnQueryTextListener(queryListener);
            mMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    TableLayout mtableLayout = (TableLayout) findViewById(R.id.tableLayout);
                    FrameLayout floatWindow = (FrameLayout) findViewById(R.id.floatWindow);
                    if (mtableLayout.getVisibility() == View.VISIBLE) {
                        close_table_layout(false);
                    }
                    if (floatWindow.getVisibility() == View.VISIBLE) {
                        close_tab_layout();
                    }
                    // Do something when expanded
                    if(search_adapter!=null) {
                        if (search_adapter.getItemCount() != 0) {
                            show_searchList_button.setVisible(true);
                        }
                    }
                    return true;  // Return true to expand action view
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Do something when collapsed
                    close_search_layout();
                    detect_if_need_to_full_screen();
                    invalidateOptionsMenu();
                    // Matches are cleared in all three WebViews, since the search highlighted each
                    // page.
                    current_WebView.clearMatches();
                    previous_WebView.clearMatches();
                    next_WebView.clearMatches();
                    highlight_keyword = false;
                    return true;  // Return true to collapse action view
                }
            });
        } catch (Exception e) {
        }

        // Return true to display menu
        return true;
    }

    public void detect_if_need_to_full_screen(){
        // Only switches from 0. At the initial -1, nothing happens here.
        if (mFull_screen == 0 && txtReader.full_screen_mode == 1) {
            if (getSupportActionBar() != null) hideActionBar();
            mFull_screen = 1;
        }
    }


    public static boolean char_compare(char c1, char c2) {
        return char_to_upper(c1) == char_to_upper(c2);
    }

    /**
     * Case-insensitive indexOf starting at offset. Returns -1 when either string is empty or when
     * no match begins at or after offset. offset must not be negative.
     */
    public int ignore_case_indexOf(final String string, final String find_string, final int offset) {
        if (find_string.equals("") || string.equals("")) {
            return -1;
        }
        int last_matches_char = 0;
        int string_index_offset = offset;
        while (string_index_offset < string.length()) {
            if (char_compare(string.charAt(string_index_offset), find_string.charAt(last_matches_char))) {
                ++last_matches_char;
                if (last_matches_char >= find_string.length()) {
                    // The index points at the last matched char, so subtract the match length and
                    // add one to get the start. "abcab" searched for "ca" ends at 3 and returns 3
                    // - 2 + 1 = 2.
                    return (string_index_offset - last_matches_char) + 1;
                }
            } else {
                // On a mismatch, step back by the number of chars matched so far. With the ++
                // below, the scan restarts one past the previous candidate start, so "aab"
                // searched for "ab" still finds index 1.
                string_index_offset -= last_matches_char;
                last_matches_char = 0;
            }
            ++string_index_offset;
        }
        return -1;
    }

    /**
     * Returns {snippet, snippet start as a string, tags}. The snippet is the line holding the
     * match, cut to at most 25 chars before startIndex and 25 after the match end. "|start|" or
     * "|end|" marks a side that was cut. Inside the snippet, the match sits at startIndex minus
     * the returned start.
     */
    public String[] getStringInBook(final String line_book, final int startIndex, final int outlength) {
        StringBuilder tag = new StringBuilder();
        int end, start;
        end = line_book.indexOf("\n", startIndex);
        // lastIndexOf returns -1 when no newline comes before, so start becomes 0 on the first
        // line.
        start = (line_book.lastIndexOf("\n", startIndex) + 1);
        int expected_end = startIndex + outlength;
        if (start < 0) start = 0;
        // Example: a match at 100 in a line starting at 40 gives start 75 and the "|start|" tag.
        if (startIndex - start > 25) {
            start = startIndex - 25;
            tag.append("|start|");
        }
        String line_part;
        if (end >= 0) {
            if (end - expected_end > 25) {
                end = expected_end + 25;
                tag.append("|end|");
            }
            line_part = line_book.substring(start, end);
        } else {
            // With no newline after the match, the line runs to the end of the text.
            if (line_book.length() - expected_end > 25) {
                line_part = line_book.substring(start, expected_end + 25);
                tag.append("|end|");
            } else line_part = line_book.substring(start);
        }

        return new String[]{line_part, String.valueOf(start), tag.toString()};
    }


    public static String get_percent_str(String percent) {
        // 3.1 ==> 03.100; 10.10 ==> 10.100
        String[] arr = fast_split(percent, ".");
        // Expects a "." in percent, since the second part is read without a length check.
        return str_pad_left_zero(arr[0], 2) + "." + str_pad_right_zero(arr[1], 3);
    }


    public void play_animation(final WebView play_on_webView, final int anim_res_id, final int visible,
                               final WebView next_play_on_webView, final int anim_res_id_next,
                               final boolean play_in_same_time) {
        Animation.AnimationListener animationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // INVISIBLE is used for both INVISIBLE and GONE, so the view keeps its layout
                // size.
                if (visible == View.INVISIBLE || visible == View.GONE)
                    play_on_webView.setVisibility(View.INVISIBLE);
                // In sequential mode, the second view starts only after the first finishes.
                if (next_play_on_webView != null && !play_in_same_time) {
                    Animation anim = AnimationUtils.loadAnimation(
                            PlainTextViewActivity.this, anim_res_id_next);
                    next_play_on_webView.startAnimation(anim);
                    next_play_on_webView.setVisibility(View.VISIBLE);
                }
                // load_lock is released here only when there is no second view. When there is one,
                // this listener leaves it set.
                if (next_play_on_webView == null) {
                    load_lock = false;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        };
        // play_in_same_time needs a non-null next_play_on_webView, since that view is started
        // without a check. Both animations start on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Animation anim = AnimationUtils.loadAnimation(
                                PlainTextViewActivity.this, anim_res_id);
                        anim.setAnimationListener(animationListener);
                        play_on_webView.startAnimation(anim);
                        if (play_in_same_time) {
                            Animation anim1 = AnimationUtils.loadAnimation(
                                    PlainTextViewActivity.this, anim_res_id_next);
                            next_play_on_webView.startAnimation(anim1);
                            next_play_on_webView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }).start();
    }


    public void custom_animate_function(final View current_view, final View view, int deg, int duration_time) {
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(duration_time);
        // Drives FlipListener with a fraction going from 0 to 1 over duration_time.
        animator.addUpdateListener(new FlipListener(current_view, view, deg, finger_position_in_top));
        animator.start();
    }


    public void slide_out_animate_function(final View current_view, final View view,
                                           final View prev_view, int deg, int duration_time) {
        float slide_x = slide_anime_x;
        // deg 2 and 3 behave like 0 and 1, with the slide direction mirrored.
        if (deg >= 2) {
            deg -= 2;
            slide_x = -1 * slide_anime_x;
        }
        // Z order: prev_view is on top at 0, current_view at -1, and view below at -2. Example:
        // slide_anime_x 1 and width 1080 put prev_view 1080 px to the right, off screen.
        prev_view.setX(slide_x * prev_view.getWidth());
        prev_view.setZ(0f);
        current_view.setX(0f);
        current_view.setZ(-1f);
        view.setX(0f);
        view.setZ(-2f);
        // deg 0: slide the current view out; deg 1: bring the previous view back in
        if (deg == 0) {
            view.setVisibility(View.VISIBLE);
            current_view.animate().translationX(slide_x * current_view.getWidth())
                    .setDuration(duration_time).start();
            current_view.animate().translationZ(0f)
                    .setDuration(duration_time).start();
            view.animate().translationZ(-1f)
                    .setDuration(duration_time).start();
            prev_view.animate().translationX(0f)
                    .setDuration(duration_time).start();
            prev_view.setZ(-2f);
        } else if (deg == 1) {
            prev_view.setVisibility(View.VISIBLE);
            current_view.animate().translationZ(-2f)
                    .setDuration(duration_time).start();
            view.setX(slide_x * view.getWidth());
            view.setZ(0f);
            prev_view.animate().translationX(0f)
                    .setDuration(duration_time).start();
            prev_view.setZ(-1f);
        }
    }
    public void zoom_out_animate_function(final View current_view, final View view,
                                           final View prev_view, int deg, int duration_time) {
        float slide_x = slide_anime_x;
        // The side offset is 4 * 0.2 = 0.8 of the width, times slide_anime_x. Width 1000 with
        // slide_anime_x 1 gives 800 px.
        float init_zoom = slide_x*0.2f;
        if (deg >= 2) {
            deg -= 2;
            init_zoom = -1 * slide_anime_x * 0.2f;
        }
        // prev_view starts at double size and faint at alpha 0.2. In deg 1 it shrinks and fades
        // back to normal.
        prev_view.setX(4*init_zoom * prev_view.getWidth());
        prev_view.setScaleX(2);
        prev_view.setScaleY(2);
        prev_view.setAlpha(0.2f);
        prev_view.setZ(0f);

        current_view.setX(0f);
        current_view.setScaleX(1);
        current_view.setScaleY(1);
        current_view.setAlpha(1);
        current_view.setZ(-1f);

        view.setX(0);
        view.setScaleX(1);
        view.setScaleY(1);
        view.setAlpha(1);
        view.setZ(-2f);

        // deg 0: zoom the current view out; deg 1: bring the previous view back in
        if (deg == 0) {
            view.setVisibility(View.VISIBLE);
            current_view.animate().translationX(4*init_zoom * current_view.getWidth())
                    .setDuration(duration_time).start();
            current_view.animate().translationZ(0f)
                    .alpha(0).scaleX(2).scaleY(2)
                    .setDuration(duration_time).withEndAction(new Runnable(){
                @Override
                public void run() {
                    current_view.setVisibility(View.INVISIBLE);
                }
            }).start();
            view.animate().translationZ(-1f)
                    .setDuration(duration_time).start();
            prev_view.animate().translationX(0f)
                    .setDuration(duration_time).start();
            prev_view.setZ(-2f);
        } else if (deg == 1) {
            prev_view.setVisibility(View.VISIBLE);
            current_view.animate().translationZ(-2f)
                    .setDuration(duration_time).start();
            view.setX(view.getWidth() * 4 * init_zoom);
            view.setZ(0f);
            prev_view.animate().translationX(0f)
                    .scaleX(1).scaleY(1).alpha(1)
                    .setDuration(duration_time).start();
            prev_view.setZ(-1f);
        }
    }

    public void play_animator_set(final WebView play_on_webView, final int anim_res_id, final int visible, final WebView next_play_on_webView, final int anim_res_id_next, final boolean play_in_same_time){
        Animator.AnimatorListener my_listener = new Animator.AnimatorListener(){
            @Override
            public void onAnimationStart(Animator animation) {}
            @Override
            public void onAnimationEnd(Animator animation) {
                // INVISIBLE is used for both INVISIBLE and GONE, so the view keeps its layout
                // space.
                if (visible == View.INVISIBLE || visible == View.GONE){
                    play_on_webView.setVisibility(View.INVISIBLE);
                }
                // In sequential mode the second animation starts only after the first ends.
                if(next_play_on_webView != null && !play_in_same_time){
                    AnimatorSet animset2 = (AnimatorSet) AnimatorInflater.loadAnimator(PlainTextViewActivity.this, anim_res_id_next);
                    animset2.setTarget(next_play_on_webView);
                    animset2.start();
                    next_play_on_webView.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onAnimationCancel(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {}
        };
        // The thread only posts to the UI thread, so loading and starting the animators always
        // happens there.
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        AnimatorSet animset = (AnimatorSet) AnimatorInflater.loadAnimator(PlainTextViewActivity.this, anim_res_id);
                                        animset.setTarget(play_on_webView);
                                        animset.addListener(my_listener);
                                        animset.start();
                                        // In simultaneous mode next_play_on_webView must be
                                        // non-null, because it is targeted without a check.
                                        if (play_in_same_time){
                                            AnimatorSet animset2 = (AnimatorSet) AnimatorInflater.loadAnimator(PlainTextViewActivity.this, anim_res_id_next);
                                            animset2.setTarget(next_play_on_webView);
                                            animset2.start();
                                            next_play_on_webView.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                        );
                    }
                }
        ).start();
    }

    // 按键轻点动作时
    public void play_forward(final int webIndex, final int tap){
        // The page script calls in on the WebView's bridge thread; views change on the UI thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() { @Override public void run() { play_forward(webIndex, tap); } });
            return;
        }
        WebView load_on_webView = null;
        if (webIndex == 1){load_on_webView = findViewById(R.id.webView);}
        else if(webIndex == 2){load_on_webView = findViewById(R.id.webView2);}
        else if(webIndex == 3){load_on_webView = findViewById(R.id.webView3);}
        //入口动作需要检查是否已经失去了焦点！如果不是焦点，就需要跳过本次滚动操作
        if (getCurrentFocus() != null && getCurrentFocus().equals(load_on_webView)){
            if (tap == 0) { play_next();}
            else { play_previous();}
        }
    }
    /**
     * 通过当前页面的绝对地址url，跟目标链接的相对地址
     * 计算我们应该追加的绝对链接地址
     * @param action_url a link which point to target url address
     * @param current_url current page
     * @return the final <code>url string</code>
     */
    public String handle_action_url(String action_url, String current_url){
        if (action_url.equals("")){return current_url;}  //空字符串视为当前页面
        // make .html#xxxx work
        if (action_url.startsWith("#")){
            return current_url + action_url;
        }
        // When there are links leading to other domain names, try opening them directly.
        if (action_url.startsWith("//")){
            return "http:" + action_url;
        }
        if (action_url.startsWith("http://") || action_url.startsWith("https://") || action_url.startsWith("ftp://") || action_url.startsWith("file://")) {
            return action_url;
        }

        // root_base is the text before the first slash and base_url the text before the last one.
        // A URL with no slash uses itself for both.
        String root_base = "";  // domain name only
        String base_url;    // file location
        int index = current_url.indexOf("/");
        if (index < 0){
            root_base = current_url;
        }else {
            root_base = current_url.substring(0, index);
        }
        index = current_url.lastIndexOf("/");
        if (index < 0){
            base_url = current_url;
        }else {
            base_url = current_url.substring(0, index);
        }

        // For example, with current "book/OEBPS/ch1.html", "/a.html" gives "book/a.html",
        // "./img.png" gives "book/OEBPS/img.png", and "ch2.html" gives "book/OEBPS/ch2.html".
        if (action_url.startsWith("/")){
            return root_base + action_url;
        }
        if (action_url.startsWith("./")){
            return base_url + action_url.substring(1);
        }else {
            return base_url + "/" + action_url;
        }
    }

    /**
     * epub load target page
     * Applies one reload request to the three WebViews (current, next and previous) on the UI
     * thread, so it can be called from any thread. Any exception is only logged. Fields already
     * reassigned before the failure stay as they are.
     */
    public void load_resource_webview(final int slice_progress, final int page, final boolean anim, final String reloadmode){
        new Thread(new Runnable() { @Override public void run() { runOnUiThread(new Runnable() { @Override public void run() {
        try {
            Log.i("CurrentMode", String.valueOf(reloadmode));
            Log.i("CurrentMaxChapterI", String.valueOf(mBookMaxProgressI));
            Log.i("CurrentChapterI", String.valueOf(slice_progress));
            Log.i("currentPage", String.valueOf(page) + "/" + String.valueOf(mMaxBookPage));
            // The entry must split into at least five fields, since field 4 is the chapter size. A
            // shorter entry throws, and nothing below runs.
            String[] additional_info = BaseActivity.fast_split(epub_list_info[slice_progress], "\t|||\t");
            epub_current_chapter_size = BaseActivity.str_to_int(additional_info[4]);
            boolean change_slice = false;
            boolean change_next_webview;
            boolean change_previous_webview;
            // Only "reload", "reloadall", "reload-search", "next" and "previous" are handled. Any
            // other mode only logs.
            if (reloadmode.equals("reload")) {
                // During animation the current view is half transparent while the side views stay
                // fully opaque.
                if (anim) {
                    next_WebView.setAlpha(1.0f);
                    previous_WebView.setAlpha(1.0f);
                    current_WebView.setAlpha(0.5f);
                }
                current_WebView_pos = slice_progress;
                current_WebView_page = page;
                // Only the current view is reloaded. The side views are hidden, and their
                // positions are left unchanged.
                background_load_resource_webview(slice_progress, page, current_WebView, "init", true);
                current_WebView.setVisibility(View.VISIBLE);
                next_WebView.setVisibility(View.INVISIBLE);
                previous_WebView.setVisibility(View.INVISIBLE);
            } else if (reloadmode.equals("reloadall")) {
                if (anim) {
                    next_WebView.setAlpha(1.0f);
                    previous_WebView.setAlpha(1.0f);
                    current_WebView.setAlpha(0.5f);
                }
                // A different chapter needs an "init" load. The same chapter only needs a "page"
                // move.
                if (current_WebView_pos != slice_progress) {
                    change_slice = true;
                }
                // The two flags compare against the old positions, so they must be computed before
                // the reassignment below. Past the last page, the next view holds the following
                // chapter.
                if (page + 1 > mMaxBookPage) {
                    change_next_webview = next_WebView_pos != slice_progress + 1;
                } else {
                    change_next_webview = next_WebView_pos != slice_progress;
                }
                // On page 1 the previous view holds the prior chapter with page -1. At
                // sliceProgress 0 this gives position -1.
                if (page - 1 < 1) {
                    change_previous_webview = previous_WebView_pos != slice_progress - 1;
                } else {
                    change_previous_webview = previous_WebView_pos != slice_progress;
                }
                current_WebView_pos = slice_progress;
                current_WebView_page = page;
                // Example: page 12 of 12 in slice 3 sets next to slice 4, page 1. Page 5 sets next
                // to slice 3, page 6.
                if (page + 1 > mMaxBookPage) {
                    next_WebView_pos = slice_progress + 1;
                    next_WebView_page = 1;
                } else {
                    next_WebView_pos = slice_progress;
                    next_WebView_page = page + 1;
                }
                if (page - 1 < 1) {
                    previous_WebView_pos = slice_progress - 1;
                    previous_WebView_page = -1;
                } else {
                    previous_WebView_pos = slice_progress;
                    previous_WebView_page = page - 1;
                }
                if (change_slice) {
                    background_load_resource_webview(slice_progress, page, current_WebView, "init", true);
                } else {
                    background_load_resource_webview(slice_progress, page, current_WebView, "page", true);
                }
                if (change_next_webview) {
                    background_load_resource_webview(next_WebView_pos, next_WebView_page, next_WebView, "init", false);
                } else {
                    background_load_resource_webview(next_WebView_pos, next_WebView_page, next_WebView, "page", false);
                }
                if (change_previous_webview) {
                    background_load_resource_webview(previous_WebView_pos, previous_WebView_page, previous_WebView, "init", false);
                } else {
                    background_load_resource_webview(previous_WebView_pos, previous_WebView_page, previous_WebView, "page", false);
                }
                // Both side views are reloaded again by page after 2000 ms. The delayed tasks read
                // the fields at that time.
                next_WebView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Reads position and page at run time, so later changes to them are used.
                        background_load_resource_webview(next_WebView_pos, next_WebView_page, next_WebView, "page", false);
                    }
                }, 2000);
                previous_WebView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Reads position and page at run time, so later changes to them are used.
                        background_load_resource_webview(previous_WebView_pos, previous_WebView_page, previous_WebView, "page", false);
                    }
                }, 2000);
                current_WebView.setVisibility(View.VISIBLE);
                next_WebView.setVisibility(View.INVISIBLE);
                previous_WebView.setVisibility(View.INVISIBLE);
                // Progress is reported from mBookPage, not from the requested page.
                epub_js_controller.set_Progress(mBookPage);
            } else if (reloadmode.equals("reload-search")) {
                if (anim) {
                    next_WebView.setAlpha(1.0f);
                    previous_WebView.setAlpha(1.0f);
                    current_WebView.setAlpha(0.5f);
                }
                current_WebView_pos = slice_progress;
                // The page is recorded as -2, while the load itself still receives the requested
                // page.
                current_WebView_page = -2;
                background_load_resource_webview(slice_progress, page, current_WebView, "init-search", true);
                current_WebView.setVisibility(View.VISIBLE);
                next_WebView.setVisibility(View.INVISIBLE);
                previous_WebView.setVisibility(View.INVISIBLE);
            } else if (reloadmode.equals("next")) {
                // This code already runs on the UI thread, so runOnUiThread executes the hiding
                // immediately, before the rotation.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Hides both side views.
                        previous_WebView.setVisibility(View.INVISIBLE);
                        next_WebView.setVisibility(View.INVISIBLE);
                    }
                });
                // rotate the three views forward: current becomes previous, next becomes current
                WebView tmpWebView_1 = previous_WebView;
                int tmpWebView_2 = previous_WebView_pos;
                int tmpWebView_3 = previous_WebView_page;
                int tmpWebView_4 = previous_WebView_maxPage;
                WebView tmpWebView_11 = current_WebView;
                int tmpWebView_21 = current_WebView_pos;
                int tmpWebView_31 = current_WebView_page;
                int tmpWebView_41 = current_WebView_maxPage;
                WebView tmpWebView_12 = next_WebView;
                int tmpWebView_22 = next_WebView_pos;
                int tmpWebView_32 = next_WebView_page;
                int tmpWebView_42 = next_WebView_maxPage;
                // All twelve values were captured above. Assigning before capturing them would
                // overwrite a value still needed.
                previous_WebView = tmpWebView_11;
                previous_WebView_pos = tmpWebView_21;
                previous_WebView_page = tmpWebView_31;
                previous_WebView_maxPage = tmpWebView_41;
                current_WebView = tmpWebView_12;
                current_WebView_pos = tmpWebView_22;
                current_WebView_page = tmpWebView_32;
                current_WebView_maxPage = tmpWebView_42;
                // The book's page count follows the view that just became current.
                mMaxBookPage = tmpWebView_42;
                next_WebView = tmpWebView_1;
                next_WebView_pos = tmpWebView_2;
                next_WebView_page = tmpWebView_3;
                next_WebView_maxPage = tmpWebView_4;
                // tmpWebView_11 is the outgoing view and tmpWebView_12 the incoming one. Types 6
                // and 7 also get the new next view. With anim set and anim_type outside 1–7, no
                // visibility change happens.
                if (anim) {
                    if (txtReader.anim_type == 1) {
                        play_animation(tmpWebView_11, R.anim.slide_out_to_left, 4, tmpWebView_12, R.anim.slide_in_from_right, true);
                    } else if (txtReader.anim_type == 2) {
                        play_animation(tmpWebView_11, R.anim.rot_out_to_left, 4, tmpWebView_12, R.anim.rot_in_from_right, true);
                    } else if (txtReader.anim_type == 3) {
                        play_animator_set(tmpWebView_11, R.animator.flip_out_to_left, 4, tmpWebView_12, R.animator.flip_in_from_right, true);
                    } else if (txtReader.anim_type == 4) {
                        play_animation(tmpWebView_11, R.anim.fade_out, 4, tmpWebView_12, R.anim.fade_in, true);
                    } else if (txtReader.anim_type == 5) {
                        custom_animate_function(tmpWebView_11, tmpWebView_12, 0, 500);
                    } else if (txtReader.anim_type == 6) {
                        slide_out_animate_function(tmpWebView_11, tmpWebView_12, tmpWebView_1, 0, 250);
                    } else if (txtReader.anim_type == 7) {
                        zoom_out_animate_function(tmpWebView_11, tmpWebView_12, tmpWebView_1, 0, 250);
                    }
                } else {
                    // Without animation the visibility is swapped directly.
                    tmpWebView_11.setVisibility(View.INVISIBLE);
                    current_WebView.setVisibility(View.VISIBLE);
                }
                // If the view rotated in does not show the stored chapter and page, it is
                // reloaded. A different chapter needs "init", and the same chapter needs only
                // "page".
                if (current_WebView_pos != mBookProgress || current_WebView_page != mBookPage) {
                    Log.e("error", "not equal current_WebView_pos!=mBookProgress," + current_WebView_pos + " !=" + mBookProgress);
                    Log.e("error", "not equal current_WebView_page!=mBookPage," + current_WebView_page + " !=" + mBookPage);
                    Log.i("debug", "reload chapter-" + mBookProgress + "/page-" + mBookPage);
                    if (current_WebView_pos != mBookProgress) {
                        current_WebView_pos = mBookProgress;
                        current_WebView_page = mBookPage;
                        background_load_resource_webview(mBookProgress, mBookPage, current_WebView, "init", true);
                    } else {
                        current_WebView_pos = mBookProgress;
                        current_WebView_page = mBookPage;
                        background_load_resource_webview(mBookProgress, mBookPage, current_WebView, "page", false);
                    }
                }
                // chapter to preload into the next view, -1 when already at the end
                int chapter = current_WebView_pos;
                // At or past the last page, the next chapter's page 1 is preloaded. Example: page
                // 12 of 12 in chapter 3 preloads chapter 4, page 1. At the last chapter there is
                // only a toast, and next_WebView_page is left unchanged.
                if (current_WebView_page >= current_WebView_maxPage) {
                    if (chapter >= mBookMaxProgressI) {
                        toast_short(getString(R.string.code_reach_last_page));
                        chapter = -1;
                    } else {
                        chapter += 1;
                        next_WebView_page = 1;
                    }
                } else {
                    next_WebView_page = current_WebView_page + 1;
                }
                // In non-paginated mode the new current view starts scrolled to the top.
                if (txtReader.epub_pagination == 0) {
                    current_WebView.scrollTo(0, 0);
                    ((CustomWebView) current_WebView).pushScrollValue();
                }
                if (chapter != -1) {
                    // If the next view already holds this chapter, a "page" move is enough. A new
                    // chapter needs "init", and maxPage is reset to -1.
                    if (next_WebView_pos != chapter) {
                        next_WebView_pos = chapter;
                        next_WebView_maxPage = -1;
                        background_load_resource_webview(chapter, next_WebView_page, next_WebView, "init", false);
                    } else {
                        background_load_resource_webview(chapter, next_WebView_page, next_WebView, "page", false);
                    }
                }
                epub_js_controller.set_Progress(mBookPage);
            } else if (reloadmode.equals("previous")) {
                // Already on the UI thread, so both side views are hidden immediately.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Hides both side views.
                        previous_WebView.setVisibility(View.INVISIBLE);
                        next_WebView.setVisibility(View.INVISIBLE);
                    }
                });
                // rotate the three views backward: current becomes next, previous becomes current
                WebView tmpWebView_13 = next_WebView;
                int tmpWebView_23 = next_WebView_pos;
                int tmpWebView_33 = next_WebView_page;
                int tmpWebView_43 = next_WebView_maxPage;
                WebView tmpWebView_14 = current_WebView;
                int tmpWebView_24 = current_WebView_pos;
                int tmpWebView_34 = current_WebView_page;
                int tmpWebView_44 = current_WebView_maxPage;
                WebView tmpWebView_15 = previous_WebView;
                int tmpWebView_25 = previous_WebView_pos;
                int tmpWebView_35 = previous_WebView_page;
                int tmpWebView_45 = previous_WebView_maxPage;
                // All values were captured above before any field is reassigned.
                next_WebView = tmpWebView_14;
                next_WebView_pos = tmpWebView_24;
                next_WebView_page = tmpWebView_34;
                next_WebView_maxPage = tmpWebView_44;
                current_WebView = tmpWebView_15;
                current_WebView_pos = tmpWebView_25;
                current_WebView_page = tmpWebView_35;
                current_WebView_maxPage = tmpWebView_45;
                // The book's page count follows the view that just became current.
                mMaxBookPage = tmpWebView_45;
                previous_WebView = tmpWebView_13;
                previous_WebView_pos = tmpWebView_23;
                previous_WebView_page = tmpWebView_33;
                previous_WebView_maxPage = tmpWebView_43;
                // tmpWebView_14 is the outgoing view and tmpWebView_15 the incoming one. Types 5–7
                // pass the views in a different order than the forward branch, with direction 1.
                if (anim) {
                    if (txtReader.anim_type == 1) {
                        play_animation(tmpWebView_14, R.anim.slide_out_to_right, 4, tmpWebView_15, R.anim.slide_in_from_left, true);
                    } else if (txtReader.anim_type == 2) {
                        play_animation(tmpWebView_14, R.anim.rot_out_to_right, 4, tmpWebView_15, R.anim.rot_in_from_left, true);
                    } else if (txtReader.anim_type == 3) {
                        play_animator_set(tmpWebView_14, R.animator.flip_out_to_right, 4, tmpWebView_15, R.animator.flip_in_from_left, true);
                    } else if (txtReader.anim_type == 4) {
                        play_animation(tmpWebView_14, R.anim.fade_out, 4, tmpWebView_15, R.anim.fade_in, true);
                    } else if (txtReader.anim_type == 5) {
                        custom_animate_function(tmpWebView_15, tmpWebView_14, 1, 500);
                    } else if (txtReader.anim_type == 6) {
                        slide_out_animate_function(tmpWebView_14, tmpWebView_13, tmpWebView_15, 1, 250);
                    } else if (txtReader.anim_type == 7) {
                        zoom_out_animate_function(tmpWebView_14, tmpWebView_13, tmpWebView_15, 1, 250);
                    }
                } else {
                    // Without animation the visibility is swapped directly.
                    tmpWebView_14.setVisibility(View.INVISIBLE);
                    current_WebView.setVisibility(View.VISIBLE);
                }
                // Only a page mismatch is acted on here. A chapter mismatch with a matching page
                // does nothing.
                if (current_WebView_pos != mBookProgress || current_WebView_page != mBookPage) {
                    if (current_WebView_page != mBookPage) {
                        // A full reload happens only when mBookPage is -1 and the view's maxPage
                        // is -1 or differs from its page. Otherwise mBookPage takes the view's
                        // page, even when it was not -1.
                        if (mBookPage == -1 && current_WebView_maxPage == -1
                                || mBookPage == -1 && current_WebView_page != current_WebView_maxPage) {
                            Log.e("error", "not equal current_WebView_pos!=mBookProgress," + current_WebView_pos + " !=" + mBookProgress);
                            Log.e("error", "not equal current_WebView_page!=mBookPage," + current_WebView_page + " !=" + mBookPage + " m=" + current_WebView_maxPage);
                            Log.i("debug", "reload chapter-" + mBookProgress + "/page-" + mBookPage);
                            current_WebView_pos = mBookProgress;
                            current_WebView_page = mBookPage;
                            background_load_resource_webview(mBookProgress, mBookPage, current_WebView, "init", true);
                        } else {
                            mBookPage = current_WebView_page;
                            System.out.println("set mBookPage from -1 to " + mBookPage);
                        }
                    }
                }
                // chapter to preload into the previous view, -1 when already at the start
                int chapter = current_WebView_pos;
                // On page 1 or below, the prior chapter is preloaded with page -1. At chapter 0
                // there is only a toast, and previous_WebView_page is left unchanged.
                if (current_WebView_page <= 1) {
                    if (chapter <= 0) {
                        toast_short(getString(R.string.code_reach_first_page));
                        chapter = -1;
                    } else {
                        chapter--;
                        previous_WebView_page = -1;
                    }
                } else {
                    previous_WebView_page = current_WebView_page - 1;
                }
                // In non-paginated mode the new current view starts scrolled to the top.
                if (txtReader.epub_pagination == 0) {
                    current_WebView.scrollTo(0, 0);
                    ((CustomWebView) current_WebView).pushScrollValue();
                }
                if (chapter != -1) {
                    // If the previous view already holds this chapter, a "page" move is enough. A
                    // new chapter needs "init", and maxPage is reset to -1.
                    if (previous_WebView_pos != chapter) {
                        previous_WebView_pos = chapter;
                        previous_WebView_maxPage = -1;
                        background_load_resource_webview(chapter, previous_WebView_page, previous_WebView, "init", false);
                    } else {
                        System.out.println("scroll previous Webview to page " + previous_WebView_page);
                        background_load_resource_webview(chapter, previous_WebView_page, previous_WebView, "page", false);
                    }
                }
                // Progress is reported from mBookPage after any adjustment above.
                epub_js_controller.set_Progress(mBookPage);
            }
            System.out.println("==END==slice=" + slice_progress);
            System.out.println("==END==page=" + page);
            System.out.println("==END==mBookPage=" + mBookPage);
        } catch (Exception e) {
            Log.e("Error", e.toString());
            e.printStackTrace();
        }
        }}); }}).start();

    }

    // 等待页面中的scroll_to_page函数就绪后，再翻到指定页
    public void scroll_to_page_JS(final WebView set_on_webView, final int page){
        // The page's own script defines scroll_to_page, and it may not exist yet right after
        // loadUrl. This snippet polls every 100 ms until it is defined, then scrolls, so it can be
        // sent straight after a load.
        String js = "function run_until_exe(){" +
                "if(typeof scroll_to_page == 'undefined'){" +
                "window.setTimeout((function(){run_until_exe();console.log(\"run again!\");}), 100);" +
                "}else{" +
                "scroll_to_page(" + page + ");" +
                "console.log('js body move to page" + page + "');" +
                "}}run_until_exe();";
        set_on_webView.evaluateJavascript(js, null);
    }

    /**
     * mode: "init" 按章节载入, "page" 只翻页, "init-search" 载入并标记搜索位置, 其他值视为相对路径直接载入
     */
    public void background_load_resource_webview(final int progress, final int page, final WebView webView, final String mode, final boolean show_loading_text){
        int progress_index = progress;
        if (mode.equals("init")) {
            if (show_loading_text) {
                show_loading_WebView();
            }
            // A negative index is treated as the first entry.
            if (progress_index <= 0) {
                progress_index = 0;
            }
            String[] list_info = this.epub_list_info;
            // Each list entry is split on "\t|||\t", and field 3 is the path relative to
            // epub_base_url. An index past the end is clamped to the last entry.
            final String[] head_list_info = BaseActivity.fast_split(list_info[progress_index >= list_info.length ? list_info.length - 1 : progress_index], "\t|||\t");
            if (new File(epub_base_url + head_list_info[3]).exists()) {
                webView.loadUrl("file://" + epub_base_url + head_list_info[3]);
            } else {
                Log.e("error", "resource file does NOT exist.\n" + head_list_info[3]);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toast_long("文件不存在！！Error: /" + head_list_info[3]);
                    }
                });
            }
            // A page of -1 loads the file without scrolling.
            if (page != -1) {
                scroll_to_page_JS(webView, page);
            }
        } else if (mode.equals("page")) {
            int current_webIndex = Integer.valueOf(webView.getTag(R.string.constant_webview_id_tag).toString());
            System.out.println("current_webIndex=" + current_webIndex);
            (current_webIndex == 1 ? webview1_delay_event : current_webIndex == 2 ? webview2_delay_event : webview3_delay_event)
                    .removeCallbacksAndMessages(null);
            System.out.println("page-mode:page scroll to " + page);
            scroll_to_page_JS(webView, page);
        } else if (mode.equals("init-search")) {
            if (show_loading_text) {
                show_loading_WebView();
            }
            // This branch does no clamping, so progress_index must be a valid index into
            // epub_list_info and search_index_html_map.
            final String[] head_list_info = BaseActivity.fast_split(this.epub_list_info[progress_index], "\t|||\t");
            String file_path = epub_base_url + head_list_info[3];
            if (new File(file_path).exists()) {
                try {
                    // Only .xhtml, .html and .htm files are parsed and get the keyword anchor. Any
                    // other file is loaded by path unchanged.
                    if (!file_path.toLowerCase().endsWith(".xhtml") && !file_path.toLowerCase().endsWith(".html")
                            && !file_path.toLowerCase().endsWith(".htm")) {
                        webView.loadUrl("file://" + file_path);
                    } else {
                        byte[] file_bytes = BaseActivity.readFile_bg(file_path);
                        String html = Jsoup.parse(BaseActivity.BytetoString_detect_encode(file_bytes,
                                BaseActivity.detectEncode(get_byte_102400(file_bytes)))).html();
                        // 在命中位置插入锚点，供页面跳转到关键字
                        int keyword_index = search_index_html_map[progress_index][page].intValue() - 40 * page;
                        String marked_html = html.substring(0, keyword_index) + "<span id=\"hereiskeyword\"></span>" + html.substring(keyword_index);
                        // The HTML comes from a string, so the base URL is the file's parent
                        // folder with a trailing slash. That keeps the chapter's relative images,
                        // styles and links resolving from the folder of file_path.
                        webView.loadDataWithBaseURL("file://" + BaseActivity.get_parent_path(file_path) + "/", marked_html,
                                "text/html; charset=utf-8", "utf-8", null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Without its anchor the chapter still loads, at its first page.
                    webView.loadUrl("file://" + file_path);
                }
            } else {
                Log.e("error", "resource file does NOT exist.\n" + head_list_info[3]);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toast_long("文件不存在！！Error: /" + head_list_info[3]);
                    }
                });
            }
        } else {
            if (show_loading_text) {
                show_loading_WebView();
            }
            // A "#fragment" stays on the url but is no part of the file name.
            if (new File(epub_base_url + mode.split("#", 2)[0]).exists()) {
                webView.loadUrl("file://" + epub_base_url + mode);
            } else {
                Log.e("error", "resource file does NOT exist.\n" + mode);
            }
        }
    }


    /**
     * Turns one page of plain text on the UI thread, so it can be called from any thread. order 1
     * splits forward and order 2 backward. reloadmode "reload" redraws the current view in place,
     * and "next" or "previous" rotate the three WebViews.
     */
    public void load_webview(final int progress, final int order, final boolean anim, final String reloadmode){
        TextView show_chapter_prog_textView = (TextView) findViewById(R.id.show_prog_textView);
        TextView textBookPage = (TextView) findViewById(R.id.bookpage_textView);
        EditText editTextNumberTotal = (EditText) findViewById(R.id.editTextNumberTotal);
        Slider seekBar = (Slider) findViewById(R.id.seekBar_prog_i);
        new Thread(new Runnable() { @Override public void run() { runOnUiThread(new Runnable() { @Override public void run() {
        try {
            // If order is neither 1 nor 2, no split runs and all four entries stay null.
            String[] aryRet = new String[4];
            if (order == 1) {
                // The stop only triggers when progress is strictly past mBookTextLength. A
                // progress equal to the length still goes on to split.
                if ((hit_end || progress >= mBookTextLength) && progress > mBookTextLength) {
                    hit_end = true;
                    toast_short(getString(R.string.code_reach_last_page));
                    return;
                }

                // Moving forward always leaves the top-of-book state.
                hit_top = false;
                aryRet = ProcessText.MainSplitProcess_forward(book_whole_text, txtReader.width_text_length, txtReader.line_count, progress, mBookMaxLengthPerLine, txtReader.display_vertically);
                // The third split result is a page-state marker. "2" means the forward split
                // reached the last page, and "1" means the backward split reached the first page.
                if (aryRet[2].equals("2")) {
       hit_end = true;
                    toast_short(getString(R.string.code_reach_last_page));
                }
            } else if (order == 2) {
       hit_end = false;
                aryRet = ProcessText.MainSplitProcess_backward(book_whole_text, txtReader.width_text_length, txtReader.line_count, progress, mBookMaxLengthPerLine, txtReader.display_vertically);
                if (aryRet[2].equals("1")) {
       hit_top = true;
                    toast_short(getString(R.string.code_reach_first_page));
                }
            }

            // Forward keeps mBookProgress and stores the end of the new page as
            // mBookProgress_next. Backward turns the old start into the next boundary and takes
            // the new start from aryRet[0].
            if (order == 1) {
       mBookProgress_next = PlainTextViewActivity.str_to_int(aryRet[0]);
            } else {
       mBookProgress_next = mBookProgress;
       mBookProgress = PlainTextViewActivity.str_to_int(aryRet[0]);
            }

            Log.i("maxLength_per_line", String.valueOf(mBookMaxLengthPerLine));
            Log.i("current_method", String.valueOf(order));
            Log.i("current_mProg_changed", String.valueOf(mBookProgress) + "/" + String.valueOf(mBookTextLength));
            // reloadmode must not be null. A null would throw here, and the catch below would
            // swallow it.
            if (reloadmode.equals("reload")) {
                Log.i("debug", "current method:reload");
       // In reload mode the current view is bound to mBookProgress, and the other two views are
       // hidden.
       current_WebView_pos = mBookProgress;
                current_WebView.setVisibility(View.VISIBLE);
                next_WebView.setVisibility(View.INVISIBLE);
                previous_WebView.setVisibility(View.INVISIBLE);
                if (anim) {
          next_WebView.setAlpha((float)1.0);
          previous_WebView.setAlpha((float)1.0);
          current_WebView.setAlpha((float)0.5);
                }

       background_load_webview(aryRet[1], aryRet[2],current_WebView, false);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Fills the side views: the next page is split forward from
                        // mBookProgress_next, and the previous page backward from mBookProgress.
                        String[] process_next_text = ProcessText.MainSplitProcess_forward(book_whole_text, txtReader.width_text_length, txtReader.line_count, mBookProgress_next, mBookMaxLengthPerLine, txtReader.display_vertically);
                        String[] process_previous_text = ProcessText.MainSplitProcess_backward(book_whole_text, txtReader.width_text_length, txtReader.line_count, mBookProgress, mBookMaxLengthPerLine, txtReader.display_vertically);
                        background_load_webview(process_next_text[1], process_next_text[2], next_WebView, false);
                        background_load_webview(process_previous_text[1], process_previous_text[2], previous_WebView, false);
                        // The next start position is already known. The previous start is taken
                        // from field 0 of the backward split.
                        next_WebView_pos = mBookProgress_next;
                        previous_WebView_pos = BaseActivity.str_to_int(process_previous_text[0]);
                    }
                }).start();
            } else if (reloadmode.equals("next")) {
                Log.i("debug", "current method:next");
       // This runnable already runs on the UI thread, so runOnUiThread executes the hiding
       // immediately. It therefore sees the fields from before the rotation below.
       runOnUiThread(new Runnable() {
           @Override
           public void run() {
               // Hides both side views.
               previous_WebView.setVisibility(View.INVISIBLE);
               next_WebView.setVisibility(View.INVISIBLE);
           }
       });
                // Rotate the page views: current becomes previous, next becomes current, old previous is reused as next
                WebView __previous_WebView = previous_WebView;
                int __previous_WebView_pos = previous_WebView_pos;
                WebView __current_WebView = current_WebView;
       previous_WebView = current_WebView;
       previous_WebView_pos = current_WebView_pos;
                WebView __next_WebView = next_WebView;
       current_WebView = next_WebView;
       current_WebView_pos = next_WebView_pos;
       // The old previous view is recycled as the next view and refilled by the preload at the end
       // of this branch.
       next_WebView = __previous_WebView;
       next_WebView_pos = __previous_WebView_pos;
                if (anim) {
                    // With format 0 and vertical display with display_vertically_direct 1, page
                    // order runs the other way on screen. Every animation is mirrored, and the
                    // direction code is 2 instead of 0.
                    if (mBookFormat == 0 && txtReader.display_vertically == 1 && txtReader.display_vertically_direct == 1) {
                        if (txtReader.anim_type == 1) {
             play_animation(__current_WebView, R.anim.slide_out_to_right, 4, __next_WebView, R.anim.slide_in_from_left, true);
                        } else if (txtReader.anim_type == 2) {
             play_animation(__current_WebView, R.anim.rot_out_to_right, 4, __next_WebView, R.anim.rot_in_from_left, true);
                        } else if (txtReader.anim_type == 3) {
             play_animator_set(__current_WebView, R.animator.flip_out_to_right, 4, __next_WebView, R.animator.flip_in_from_left, true);
                        } else if (txtReader.anim_type == 4) {
             play_animation(__current_WebView, R.anim.fade_out, 4, __next_WebView, R.anim.fade_in, true);
                        } else if (txtReader.anim_type == 5) {
             custom_animate_function(__current_WebView, __next_WebView, 2, 500);
                        } else if (txtReader.anim_type == 6) {
             slide_out_animate_function(__current_WebView, __next_WebView, __previous_WebView, 2, 250);
                        } else if (txtReader.anim_type == 7) {
             zoom_out_animate_function(__current_WebView, __next_WebView, __previous_WebView, 2, 250);
                        }
                    } else if (txtReader.anim_type == 1) {
       play_animation(__current_WebView, R.anim.slide_out_to_left, 4, __next_WebView, R.anim.slide_in_from_right, true);
                    } else if (txtReader.anim_type == 2) {
       play_animation(__current_WebView, R.anim.rot_out_to_left, 4, __next_WebView, R.anim.rot_in_from_right, true);
                    } else if (txtReader.anim_type == 3) {
       play_animator_set(__current_WebView, R.animator.flip_out_to_left, 4, __next_WebView, R.animator.flip_in_from_right, true);
                    } else if (txtReader.anim_type == 4) {
       play_animation(__current_WebView, R.anim.fade_out, 4, __next_WebView, R.anim.fade_in, true);
                    } else if (txtReader.anim_type == 5) {
       custom_animate_function(__current_WebView, __next_WebView, 0, 500);
                    } else if (txtReader.anim_type == 6) {
       slide_out_animate_function(__current_WebView, __next_WebView, __previous_WebView, 0, 250);
                    } else if (txtReader.anim_type == 7) {
       zoom_out_animate_function(__current_WebView, __next_WebView, __previous_WebView, 0, 250);
                    }
                } else {
                    // __current_WebView still holds the outgoing page. The field already points at
                    // the incoming one.
                    __current_WebView.setVisibility(View.INVISIBLE);
       current_WebView.setVisibility(View.VISIBLE);
                }

                // The preloaded view is reused only if it was loaded at the requested start.
                // Otherwise it is redrawn with the loading placeholder.
                if (current_WebView_pos != progress) {
                    Log.i("debug", "reload" + current_WebView_pos + "/" + mBookProgress);
       background_load_webview(aryRet[1], aryRet[2],current_WebView, true);
                }

                // Preload the page after the new current one
                String[] aryRet_next = ProcessText.MainSplitProcess_forward(book_whole_text, txtReader.width_text_length, txtReader.line_count, mBookProgress_next, mBookMaxLengthPerLine, txtReader.display_vertically);
       background_load_webview(aryRet_next[1], aryRet_next[2],next_WebView, false);
       next_WebView_pos = mBookProgress_next;
            } else if (reloadmode.equals("previous")) {
                Log.i("debug", "current method:previous");
       previous_WebView.setVisibility(View.INVISIBLE);
       next_WebView.setVisibility(View.INVISIBLE);
                // Rotate the page views: current becomes next, previous becomes current, old next is reused as previous
                WebView __next_WebView = next_WebView;
                int __next_WebView_pos = next_WebView_pos;
                WebView __current_WebView = current_WebView;
       next_WebView = current_WebView;
       next_WebView_pos = current_WebView_pos;
                WebView __previous_WebView = previous_WebView;
       current_WebView = previous_WebView;
       current_WebView_pos = previous_WebView_pos;
       previous_WebView = __next_WebView;
       previous_WebView_pos = __next_WebView_pos;
                // The mirroring rule is the same as for "next", with direction code 3 instead of
                // 1.
                if (anim) {
                    if (mBookFormat == 0 && txtReader.display_vertically == 1 && txtReader.display_vertically_direct == 1) {
                        if (txtReader.anim_type == 1) {
             play_animation(__current_WebView, R.anim.slide_out_to_left, 4, __previous_WebView, R.anim.slide_in_from_right, true);
                        } else if (txtReader.anim_type == 2) {
             play_animation(__current_WebView, R.anim.rot_out_to_left, 4, __previous_WebView, R.anim.rot_in_from_right, true);
                        } else if (txtReader.anim_type == 3) {
             play_animator_set(__current_WebView, R.animator.flip_out_to_left, 4, __previous_WebView, R.animator.flip_in_from_right, true);
                        } else if (txtReader.anim_type == 4) {
             play_animation(__current_WebView, R.anim.fade_out, 4, __previous_WebView, R.anim.fade_in, true);
                        } else if (txtReader.anim_type == 5) {
             custom_animate_function(__previous_WebView, __current_WebView, 3, 500);
                        } else if (txtReader.anim_type == 6) {
             slide_out_animate_function(__current_WebView, __next_WebView, __previous_WebView, 3, 250);
                        } else if (txtReader.anim_type == 7) {
             zoom_out_animate_function(__current_WebView, __next_WebView, __previous_WebView, 3, 250);
                        }
                    } else if (txtReader.anim_type == 1) {
       play_animation(__current_WebView, R.anim.slide_out_to_right, 4, __previous_WebView, R.anim.slide_in_from_left, true);
                    } else if (txtReader.anim_type == 2) {
       play_animation(__current_WebView, R.anim.rot_out_to_right, 4, __previous_WebView, R.anim.rot_in_from_left, true);
                    } else if (txtReader.anim_type == 3) {
       play_animator_set(__current_WebView, R.animator.flip_out_to_right, 4, __previous_WebView, R.animator.flip_in_from_left, true);
                    } else if (txtReader.anim_type == 4) {
       play_animation(__current_WebView, R.anim.fade_out, 4, __previous_WebView, R.anim.fade_in, true);
                    } else if (txtReader.anim_type == 5) {
       custom_animate_function(__previous_WebView, __current_WebView, 1, 500);
                    } else if (txtReader.anim_type == 6) {
       slide_out_animate_function(__current_WebView, __next_WebView, __previous_WebView, 1, 250);
                    } else if (txtReader.anim_type == 7) {
       zoom_out_animate_function(__current_WebView, __next_WebView, __previous_WebView, 1, 250);
                    }
                } else {
                    __current_WebView.setVisibility(View.INVISIBLE);
       current_WebView.setVisibility(View.VISIBLE);
                }

                // This branch compares against mBookProgress, which the backward split set, not
                // against progress.
                if (current_WebView_pos != mBookProgress) {
                    Log.i("debug", "reload" + current_WebView_pos + "/" + mBookProgress);
       background_load_webview(aryRet[1], aryRet[2],current_WebView, true);
                }

                // Preload the page before the new current one
                String[] aryRet_previous = ProcessText.MainSplitProcess_backward(book_whole_text, txtReader.width_text_length, txtReader.line_count, mBookProgress, mBookMaxLengthPerLine, txtReader.display_vertically);
       background_load_webview(aryRet_previous[1], aryRet_previous[2],previous_WebView, false);
       previous_WebView_pos = PlainTextViewActivity.str_to_int(aryRet_previous[0]);
            }

            // If saving fails, it is retried exactly once, and the second result is ignored.
            if (!set_progress_int(mBookProgress, mBookProgress_next, mBookMd5)) {
                Log.e("Error", "write pref progress fail");
       set_progress_int(mBookProgress, mBookProgress_next, mBookMd5);
            }

       refresh_chapter_title_textView();
            // HTTPServer reads the renders of the three views and each page's start, which the
            // rotation above moved.
            ((CustomWebView) current_WebView).txt_pos_start = current_WebView_pos;
            ((CustomWebView) next_WebView).txt_pos_start = next_WebView_pos;
            ((CustomWebView) previous_WebView).txt_pos_start = previous_WebView_pos;
            if (current_WebView.getTag() instanceof CustomRender) {
                current_Render = (CustomRender) current_WebView.getTag();
                next_Render = (CustomRender) next_WebView.getTag();
                previous_Render = (CustomRender) previous_WebView.getTag();
                current_Render.txt_pos_start = current_WebView_pos;
                next_Render.txt_pos_start = next_WebView_pos;
                previous_Render.txt_pos_start = previous_WebView_pos;
            }
            if (txtReader.display_status_method != 0) {
                // The percentage uses the end of the shown page. For example, 2500 of 10000 gives
                // 25.0, rounded to 3 decimals. A zero length gives Infinity or NaN here rather
                // than throwing.
                textBookPage.setText(PlainTextViewActivity.get_percent_str(String.valueOf(BaseActivity.round((double)mBookProgress_next * 100.0 / (double)mBookTextLength, 3))) + " %");
            } else {
                show_chapter_prog_textView.setText(PlainTextViewActivity.get_percent_str(String.valueOf(BaseActivity.round((double)mBookProgress_next * 100.0 / (double)mBookTextLength, 3))) + " %");
            }
            display_screen_variable_value.put("screen_value_book_prog_percent", (txtReader.display_status_method != 0 ? textBookPage : show_chapter_prog_textView).getText().toString());

            // The slider range is 0..10000. For example, progress 3000 with max 12000 gives 2500.
            // Only the upper end is clamped. With a max of 0, a positive progress casts to
            // Integer.MAX_VALUE and is clamped to 10000, while 0/0 gives NaN, which casts to 0.
            int value = (int)(10000.0 * (double)mBookProgress / (double)mBookMaxProgressI);
            if (value > 10000) {
                value = 10000;
            }

            seekBar.setValue((float)value);
            // The number field never shows more than mBookMaxProgressI.
            editTextNumberTotal.setText(String.valueOf(mBookProgress > mBookMaxProgressI ? mBookMaxProgressI : mBookProgress));
        } catch (Exception e) {
            Log.e("Error", e.toString());
            e.printStackTrace();
        }
        }}); }}).start();

    }



    /**
     * Renders one page into temp_webView with the reader's colours, font, spacing, orientation and
     * padding settings. str_hit is the page-state marker of the split. The load is posted to the UI
     * thread because WebView must be driven from there.
     */
    public void background_load_webview(final String str_text, final String str_hit, final WebView temp_webView, final boolean display_loading_text){
        new Thread(new Runnable() { @Override public void run() { runOnUiThread(new Runnable() { @Override public void run() {
        // The placeholder page uses the reader's background and font colours. The real page is
        // loaded right after it in the same call.
        if (display_loading_text) {
            temp_webView.loadDataWithBaseURL("about:blank", "<body style=\"background:" + getHtmlColor_by_int(txtReader.bg_color) + "\"><div align=\"center\"><h1 style=\"padding-top:40px;color:" + getHtmlColor_by_int(txtReader.font_color) + "\">" + getString(R.string.code_loading_text) + "</h1></div></body>", "text/html; charset=utf-8", "utf-8", null);
        }

        try {
      // line_space is stored in tenths, so 15 becomes a spacing of 1.5.
      temp_webView.loadDataWithBaseURL("about:blank", ProcessText.getHtmlCode(str_text, getHtmlColor_by_int(txtReader.font_color), getHtmlColor_by_int(txtReader.bg_color), getHtmlColor_by_int(txtReader.shadow_color), txtReader.font_face, txtReader.font_size, txtReader.width_text_length, txtReader.line_count, str_hit, BaseActivity.round((double)txtReader.line_space / 10.0, 1), txtReader.letter_space, 0.0, txtReader.display_tofulltext, txtReader.display_vertically, txtReader.display_vertically_direct, txtReader.display_tovertical, txtReader.display_padding_left, txtReader.display_padding_top, txtReader.display_padding_right, txtReader.display_padding_bottom), "text/html; charset=utf-8", "utf-8", null);
      if (temp_webView.getTag() instanceof CustomRender) {
          ((CustomRender) temp_webView.getTag()).setText(PlainTextViewActivity.this, str_text, txtReader.font_color, txtReader.bg_color, txtReader.shadow_color, typeface, txtReader.font_size, txtReader.width_text_length, txtReader.line_count, str_hit, (float) (txtReader.line_space / 10.0), txtReader.letter_space, txtReader.display_tofulltext, 0, 0, 0, txtReader.display_padding_left, txtReader.display_padding_top, 0, txtReader.display_padding_bottom);
      }
        } catch (Exception e) {
      // If the page HTML cannot be built, a fixed black page with a red error heading is shown
      // instead.
      temp_webView.loadDataWithBaseURL("about:blank", "<body style=\"background:#000\"><div align=\"center\"><h1 style=\"padding-top:40px;color:red\">載入失敗！</h1></div></body>", "text/html; charset=utf-8", "utf-8", null);
            Log.e("Error", e.toString());
            e.printStackTrace();
        }
        }}); }}).start();

    }

    @Override
    public void onFragmentInteraction(String[] data_out_array) {
        if (data_out_array.length > 0) {
            close_tab_layout();
            close_search_layout();
            if (mBookFormat == 1){
                if (data_out_array[0].equals("jump")){
                    // An index of "-1" means element 2 holds a path to load directly.
                    // mBookProgress is set to -1, and play_next refuses to page while it has that
                    // value.
                    if (data_out_array[1].equals("-1")){
                        String current_url = data_out_array[2];
                        mBookProgress = -1;
                        background_load_resource_webview(-1, 1, current_WebView, current_url,true);
                    }else {
                        int progress_index = str_to_int(data_out_array[1]);
                        mBookProgress = progress_index;
                        mBookPage = 1;
                        load_resource_webview(progress_index, 1, true, "reload");
                    }
                }
                else if (data_out_array[0].equals("jumpto")){
                    // This tests the progress held before the jump. When it is already past the
                    // list, the jump restarts at chapter 0 page 1 and ignores the passed values.
                    if (mBookProgress >= epub_list_info.length){
                        mBookProgress = 0;
                        mBookPage = 1;
                    }else {
                        mBookProgress = str_to_int(data_out_array[1]);
                        mBookPage = str_to_int(data_out_array[2]);
                        mMaxBookPage = str_to_int(data_out_array[3]);
                    }
                    load_resource_webview(mBookProgress, mBookPage, true, "reload");
                }
                else if (data_out_array[0].equals("jumptoelement")) {   // 跳转到搜索模式
                    int progress_index = str_to_int(data_out_array[1]);
                    // In a search map entry, element 5 holds the chapter index and element 6 the
                    // page of the hit.
                    List<String> search_map_clip = search_index_map.get(progress_index);
                    progress_index = str_to_int(search_map_clip.get(5));
                    int page_index = str_to_int(search_map_clip.get(6));
                    mBookProgress = progress_index;
                    load_resource_webview(progress_index, page_index, true, "reload-search");
                }
                else if (data_out_array[0].equals("jump_chapter_fragment")) {   // 跳转到章节锚点
                    String current_url = data_out_array[2];
                    System.out.println("jump_chapter_fragment");
                    if (data_out_array[1].equals("-1")){
                        mBookProgress = -1;
                        background_load_resource_webview(-1, 1, current_WebView, current_url,true);
                    }else {
                        int progress_index = str_to_int(data_out_array[1]);
                        mBookProgress = progress_index;
                        mBookPage = 1;
                        int fragment_id_index = current_url.indexOf("#");
                        // A fragment is kept only when "#" is neither the first nor the last
                        // character. For example, "ch3.html#sec2" stores "sec2".
                        if (fragment_id_index >= 1 && !current_url.endsWith("#")){
                            epub_temp_fragment = current_url.substring(fragment_id_index+1);
                        }
                        load_resource_webview(progress_index, 1, true, "reload");
                    }
                }
            }else {
                if (data_out_array[0].equals("jump")){
                    if (txtReader.txt_freescroll == 1){
                        // In free-scroll mode the character offset is mapped to a line through
                        // txtLineIndexArray. A negative result means no line was found.
                        int position_target_line = ProcessText.find_line_index_by_text_length(txtLineIndexArray, str_to_int(data_out_array[1]));
                        if (position_target_line >= 0){
                            redraw_recyclerview();
                            System.out.println("jump by text count = " + data_out_array[1]);
                            System.out.println("target line position = " + position_target_line);
                            recyclerview.stopScroll();
                            linearLayoutManager.scrollToPositionWithOffset(position_target_line, 0);
                            recyclerview.onScrolled(0, 0);
                        }else {
                            toast_long("Error! 錯誤！無法找到定位行。" + data_out_array[1]);
                        }
                    }else {
                        hit_end = false;
                        mBookProgress = str_to_int(data_out_array[1]);
                        // An offset at or past the end of the text is clamped to
                        // mBookMaxProgressI.
                        if (mBookProgress >= mBookTextLength) {
                            mBookProgress = mBookMaxProgressI;
                        }
                        load_webview(mBookProgress, 1, true, "reload");
                    }
                }
            }
        }
    }

    @Override
    public void onFragmentInteractionBackground(String[] data_out_array) {
        if (data_out_array.length > 0) {
            if (mBookFormat == 0) {
                if (data_out_array[0].equals("del_chapter")) {
                    // Once the map is empty, the refresh hides the per-chapter progress row.
                    chapter_index_map.clear();
                    refresh_chapter_title_textView();
                    Slider temp_seekbar = (Slider) findViewById(R.id.seekBar_prog_i);
                }
            }
        }
    }

    @Override
    public void onFragmentInteraction_sendIndexMap(List<List<String>> passed_chapter_index_map) {
        chapter_index_map = passed_chapter_index_map;
        refresh_chapter_title_textView();
    }

    @SuppressLint("SetTextI18n")
    public void refresh_chapter_title_textView(){
        // 不管怎样，这里都需要重置，保证滑块的范围，是和当前章节一样的
        TextView bookchapter_textView = (TextView) findViewById(R.id.bookchapter_textView);
        TextView bookpage_textView = (TextView) findViewById(R.id.bookpage_textView);
        TextView show_prog_textView = (TextView) findViewById(R.id.show_prog_textView);
        TextView textView_current_prog = (TextView) findViewById(R.id.textView_current_prog);
        EditText editText = (EditText) findViewById(R.id.editTextNumberPage);
        Slider seekBar = (Slider) findViewById(R.id.seekBar_prog_i);
        Slider seekBar_prog_current_page = (Slider) findViewById(R.id.seekBar_prog_current_page);
        LinearLayout layout_current_prog = (LinearLayout) findViewById(R.id.current_prog_layout);

        bookchapter_textView.setText("");
        bookpage_textView.setText("");
        editText.setText(String.valueOf(mBookProgress));
        textView_current_prog.setText("/-)");
        seekBar_prog_current_page.setTag(R.string.action_settings, 0);

        // Without chapters there is nothing to measure within, so the chapter progress row and
        // slider are hidden.
        if(chapter_index_map.size() == 0){
            layout_current_prog.setVisibility(View.GONE);
            seekBar_prog_current_page.setVisibility(View.GONE);
        }else {
            layout_current_prog.setVisibility(View.VISIBLE);
            seekBar_prog_current_page.setVisibility(View.VISIBLE);
        }
        if (mBookFormat == 0){
            for (int i = 0; i < chapter_index_map.size(); i++) {
                int current_chapter_start = str_to_int(chapter_index_map.get(i).get(1));
                // The chapter shown is the one whose start is below mBookProgress_next and whose
                // next start is at or above it. For example, with chapters starting at 0, 5000 and
                // 12000 and mBookProgress_next 7000, entry 1 matches with 7000 in total and 2000
                // read.
                if (mBookProgress_next <= current_chapter_start){
                    // 未能命中终止
                }else {
                    // 非最后一个元素
                    if (i + 1 < chapter_index_map.size()){
                        int next_chapter_start = str_to_int(chapter_index_map.get(i + 1).get(1));
                        if (next_chapter_start >= mBookProgress_next){
                            bookchapter_textView.setText(chapter_index_map.get(i).get(0));
                            chapter_current_index = i;
                            // 正常命中
                            int temp_all_chapter_text = next_chapter_start - current_chapter_start;
                            int temp_net_progress = mBookProgress_next - current_chapter_start;
                            int temp_current_progress = mBookProgress - current_chapter_start;
                            // A page that begins before the chapter start would give a negative
                            // offset, so it is shown as 1.
                            if (temp_current_progress < 0){temp_current_progress = 1;}
                            String temp_percent;
                            String current_progress_str = temp_net_progress + "/" + temp_all_chapter_text;
                            if (txtReader.display_status_method == 1){
                                temp_percent = get_percent_str(String.valueOf(round((temp_net_progress * 100.0 / temp_all_chapter_text), 3)));
                                current_progress_str = temp_percent + " %";
                            }
                            if (txtReader.display_status_method == 0){
                                bookpage_textView.setText(current_progress_str);
                            }else {
                                show_prog_textView.setText(current_progress_str);
                            }
                            editText.setText(String.valueOf(temp_current_progress));
                            textView_current_prog.setText("/" + temp_all_chapter_text + ")");
                            seekBar_prog_current_page.setTag(R.string.action_settings, current_chapter_start);
                            // The order keeps the value inside the Slider's range at every step.
                            // If the new value fits the old range, it is set before the range
                            // changes. Otherwise the value drops to 0, the range is set, and then
                            // the value is set.
                            if (seekBar_prog_current_page.getValueTo() > temp_current_progress && temp_all_chapter_text >= temp_current_progress) {
                                seekBar_prog_current_page.setValue(temp_current_progress);
                                seekBar_prog_current_page.setValueTo(temp_all_chapter_text);
                            }else{
                                seekBar_prog_current_page.setValue(0);
                                seekBar_prog_current_page.setValueTo(temp_all_chapter_text);
                                seekBar_prog_current_page.setValue(temp_current_progress);
                            }
                            break;
                        }
                    }else {
                        bookchapter_textView.setText(chapter_index_map.get(i).get(0));
                        chapter_current_index = i;
                        // 正常命中
                        int temp_all_chapter_text = mBookTextLength - current_chapter_start;
                        int temp_net_progress = mBookProgress_next - current_chapter_start;
                        int temp_current_progress = mBookProgress - current_chapter_start;
                        if (temp_current_progress < 0){temp_current_progress = 1;}

                        String current_progress_str = temp_net_progress + "/" + temp_all_chapter_text;
                        if (txtReader.display_status_method == 1){
                            String temp_percent = get_percent_str(String.valueOf(round((temp_net_progress * 100.0 / temp_all_chapter_text), 3)));
                            current_progress_str = temp_percent + " %";
                        }
                        if (txtReader.display_status_method == 0){
                            bookpage_textView.setText(current_progress_str);
                        }else {
                            show_prog_textView.setText(current_progress_str);
                        }
                        editText.setText(String.valueOf(temp_current_progress));
                        textView_current_prog.setText("/" + temp_all_chapter_text + ")");
                        seekBar_prog_current_page.setTag(R.string.action_settings, current_chapter_start);
                        if (seekBar_prog_current_page.getValueTo() > temp_current_progress && temp_all_chapter_text >= temp_current_progress) {
                            seekBar_prog_current_page.setValue(temp_current_progress);
                            seekBar_prog_current_page.setValueTo(temp_all_chapter_text);
                        }else{
                            seekBar_prog_current_page.setValue(0);
                            seekBar_prog_current_page.setValueTo(temp_all_chapter_text);
                            seekBar_prog_current_page.setValue(temp_current_progress);
                        }
                        break;
                    }
                }
            }

            // With no chapters in a percent display, a placeholder is shown instead of a stale
            // value.
            if (chapter_index_map.size() == 0){
                if (txtReader.display_status_method != 0){
                    show_prog_textView.setText("--.--- %");
                }
            }
        }
        display_screen_variable_value.put("screen_value_chapter_name", bookchapter_textView.getText().toString());
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode;
        // Only key-down events are handled, and only when vol_flip is 1. Returning true consumes
        // the key, so volume keys page instead of changing the volume.
        if(event.getAction() == KeyEvent.ACTION_DOWN){
            keyCode = event.getKeyCode();
            // Key type
            if(txtReader.vol_flip == 1){

                if(keyCode == KeyEvent.KEYCODE_SPACE
                        || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN //Down
                        || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                        || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                        || keyCode == KeyEvent.KEYCODE_PAGE_DOWN//Down
                        || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {

                    // Free scroll is a TXT setting; an EPUB always turns its page.
                    if (txtReader.txt_freescroll == 0 || mBookFormat == 1) {
                        play_next();
                    } else {
                        // The scroll is one view height less 30 px, so part of the previous screen
                        // stays in view. For example, a height of 1920 scrolls 1890.
                        recyclerview.smoothScrollBy(0, recyclerview.getHeight() - 30);
                    }
                    // break event
                    return true;
                }else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP //Up
                        || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                        || keyCode == KeyEvent.KEYCODE_DPAD_UP
                        || keyCode == KeyEvent.KEYCODE_PAGE_UP //Up
                        || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {

                    if (txtReader.txt_freescroll == 0 || mBookFormat == 1) {
                        play_previous();
                    } else {
                        recyclerview.smoothScrollBy(0, (recyclerview.getHeight() - 30) * -1);
                    }
                    // break event
                    return true;
                }
            }

        }
        return super.dispatchKeyEvent(event);
    }


    public void play_next(){
        current_page_forward_time = 0;

        FrameLayout frame_picture_layout = (FrameLayout) findViewById(R.id.picture_layout);

        // Any open text-selection action mode is closed before paging.
        if (mActionMode != null){
            mActionMode.finish();
            mActionMode = null;
        }

        // load_lock, or progress -1 from a directly opened path, blocks paging.
        if (load_lock || mBookProgress == -1){
            return;
        }
        if (txtReader.txt_freescroll == 1 && mBookFormat == 0){
            return;
        }

        // 图片层显示时不翻页
        if(frame_picture_layout.getVisibility() == View.VISIBLE){
            return;
        }

        if (mBookFormat != 1) {
            // For txt, the next page starts where the current one ended, at mBookProgress_next.
            if (hit_end || mBookProgress_next >= mBookTextLength) {
                toast_short(getString(R.string.code_reach_last_page));
                return;
            }
            mBookProgress = mBookProgress_next;
            if (txtReader.anim_type == 0) {
                load_webview(mBookProgress_next, 1, false, "next");
            } else {
                load_webview(mBookProgress_next, 1, true, "next");
            }
        } else {
            System.out.println("next page . max=" + mMaxBookPage);
            // Past the last page of a chapter, paging moves to page 1 of the next chapter, unless
            // this is the final chapter.
            if (mBookPage >= mMaxBookPage) {
                if (mBookProgress >= mBookMaxProgressI) {
                    toast_short(getString(R.string.code_reach_last_page));
                    return;
                } else {
                    // A next_WebView_maxPage of -1 means the next page is still loading, so the
                    // step is refused with a notice.
                    if (next_WebView_maxPage == -1) {
                        toast_short(getString(R.string.code_loading_text));
                        return;
                    }
                    mBookProgress = mBookProgress + 1;
                    mBookPage = 1;
                }
            } else {
                if (next_WebView_maxPage == -1) {
                    toast_short(getString(R.string.code_loading_text));
                    return;
                }
                mBookPage = mBookPage + 1;
            }
            if (txtReader.anim_type == 0) {
                load_resource_webview(mBookProgress, mBookPage, false, "next");
            } else {
                load_resource_webview(mBookProgress, mBookPage, true, "next");
            }
        }
    }

    /**
     * Turns one page forward as play_next() does and returns the new page's start, mBookProgress
     * after the turn. HTTPServer calls it from its own thread and passes false; from_ui is not read.
     */
    public int play_next(boolean from_ui) {
        return play_and_wait(true);
    }


    public void play_previous() {
        current_page_forward_time = 0;
        FrameLayout picture_layout = findViewById(R.id.picture_layout);
        // An open text selection is closed even when the page turn is then refused.
        if (mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
        }
        if (!load_lock) {
            if (mBookProgress != -1) {
                // Free-scroll text mode, an open picture view, load_lock and progress -1 each make
                // the call a no-op.
                if (!(txtReader.txt_freescroll == 1 && mBookFormat == 0)) {
                    if (picture_layout.getVisibility() != View.VISIBLE) {
                        if (mBookFormat != 1) {
                            // The backward turn stops at the start of the text when hit_top is set
                            // or progress is 0.
                            if (hit_top || mBookProgress == 0) {
                                toast_short(getString(R.string.code_reach_first_page));
                            } else {
                                // anim_type 0 passes false; any other value passes true.
                                if (txtReader.anim_type == 0)
                                    load_webview(mBookProgress, 2, false, "previous");
                                else
                                    load_webview(mBookProgress, 2, true, "previous");
                            }
                        } else {
                            if (mBookPage > 1) {
                                // A value of -1 means the previous WebView is not ready. The turn
                                // is refused with a loading toast, and mBookPage is decremented
                                // only after this check.
                                if (previous_WebView_maxPage == -1) {
                                    toast_short(getString(R.string.code_loading_text));
                                } else {
                                    --mBookPage;
                                    if (txtReader.anim_type == 0)
                                        load_resource_webview(mBookProgress, mBookPage, false, "previous");
                                    else
                                        load_resource_webview(mBookProgress, mBookPage, true, "previous");
                                }
                            } else {
                                // The first page of slice 0 is the start of the book.
                                if (mBookProgress <= 0) {
                                    toast_short(getString(R.string.code_reach_first_page));
                                } else {
                                    if (previous_WebView_maxPage == -1) {
                                        toast_short(getString(R.string.code_loading_text));
                                    } else {
                                        // Step back to the last page of the previous slice
                                        --mBookProgress;
                                        mBookPage = -1;
                                        if (txtReader.anim_type == 0)
                                            load_resource_webview(mBookProgress, mBookPage, false, "previous");
                                        else
                                            load_resource_webview(mBookProgress, mBookPage, true, "previous");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns one page back as play_previous() does and returns the new page's start, mBookProgress
     * after the turn. HTTPServer calls it from its own thread and passes false; from_ui is not read.
     */
    public int play_previous(boolean from_ui) {
        return play_and_wait(false);
    }

    /**
     * The turn touches views and toasts, so it runs on the UI thread while the calling thread waits,
     * at most 1.3 seconds, for the page to move (a TXT backward turn sets mBookProgress only later,
     * on the UI thread). A refused turn waits the full time and returns the old start.
     */
    private int play_and_wait(final boolean next) {
        final int old_progress = mBookProgress;
        final int old_page = mBookPage;
        final long start_time = System.currentTimeMillis();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (next) play_next(); else play_previous();
            }
        });
        while (mBookProgress == old_progress && mBookPage == old_page && System.currentTimeMillis() - start_time < 1300) {
            try { Thread.sleep(20); } catch (InterruptedException e) { break; }
        }
        return mBookProgress;
    }

    @Override
    public void onBackPressed() {
        // Text selection and the picture view are handled before the panels, and each one consumes
        // the press on its own.
        if (mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
            return;
        }

        TableLayout tableLayout = findViewById(R.id.tableLayout);
        FrameLayout floatWindow = findViewById(R.id.floatWindow);
        FrameLayout floatWindow_seek = findViewById(R.id.floatWindow_seek);
        FrameLayout floatWindow_color = findViewById(R.id.floatWindow_color);
        FrameLayout floatWindow_font_size = findViewById(R.id.floatWindow_font_size);
        HorizontalScrollView font_setting_button_scrollview = findViewById(R.id.font_size_setting_button_scrollview);
        FrameLayout floatWindow_search = findViewById(R.id.floatWindow_search);
        FrameLayout floatWindow_more = findViewById(R.id.floatWindow_more);
        FrameLayout floatWindow_texture = findViewById(R.id.floatWindow_texture);
        FrameLayout picture_layout = findViewById(R.id.picture_layout);

        if (picture_layout.getVisibility() == View.VISIBLE) {
            picture_layout.setVisibility(View.INVISIBLE);
            return;
        }

        // Every open panel is closed by the same press. The activity is left only when none was
        // open.
        boolean doDismiss = true;

        if (floatWindow.getVisibility() == View.VISIBLE) {
            doDismiss = false;
            close_tab_layout();
        }

        if(floatWindow_more.getVisibility() == View.VISIBLE){
            doDismiss = false;
            floatWindow_more.setVisibility(View.GONE);
        }

        if (floatWindow_color.getVisibility() == View.VISIBLE) {
            doDismiss = false;
            floatWindow_color.setVisibility(View.GONE);
        }

        if (floatWindow_font_size.getVisibility() == View.VISIBLE) {
            doDismiss = false;
            // The first back press restores the font size button row. Only a second press closes
            // the window.
            if (font_setting_button_scrollview.getVisibility() == View.GONE) {
                show_target_font_size_element(0);
                font_setting_button_scrollview.setVisibility(View.VISIBLE);
            } else {
                floatWindow_font_size.setVisibility(View.GONE);
            }
        }

        if (floatWindow_seek.getVisibility() == View.VISIBLE) {
            doDismiss = false;
            floatWindow_seek.setVisibility(View.GONE);
            close_ime();
        }

        if (tableLayout.getVisibility() == View.VISIBLE) {
            doDismiss = false;
            close_table_layout(true);
        }

        if (floatWindow_search.getVisibility() == View.VISIBLE) {
            doDismiss = false;
            close_search_layout();
        }

        if(floatWindow_texture.getVisibility() == View.VISIBLE){
            doDismiss = false;
            floatWindow_texture.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom));
            // Hiding is delayed 100 ms so the slide-out animation can play before the view goes
            // GONE.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    floatWindow_texture.setVisibility(View.GONE);
                }
            }, 100L);
        }

        // In free-scroll text mode this runs on every back press that gets here, whether or not
        // the activity then exits.
        if (txtReader.txt_freescroll == 1 && mBookFormat == 0)
            txt_js_controller.set_ScrollProgress(true);

        if (doDismiss) {
            if (txtReader.confirm_exit == 1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, default_alertDialog_theme);
                builder.setTitle("確定退出閱讀？");
                builder.setPositiveButton(getString(R.string.code_sure), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        finish();
                    }
                }).setNegativeButton(getString(R.string.code_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                // Keep the system UI state while the dialog is shown
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                dialog.show();
                // The activity's system UI flags are copied onto the dialog after show, while the
                // dialog still cannot take focus.
                dialog.getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
                // Focus is allowed only after the flags are copied, so the dialog buttons can take
                // input.
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            } else {
                super.onBackPressed();
            }
        }
    }

    public void call_color_dialog(int id, String cfg) {
        int cur_color = read_config_int(cfg);
        int title = R.string.code_selecting_color_title_font;
        int [] presets_array = presets_color_font;
        // 20002 and 20003 select background and shadow. Any other id keeps the font presets and
        // title.
        if (id == 20002) {
            presets_array = presets_color_bg;
            title = R.string.code_selecting_color_title_back;
        }else if (id == 20003) {
            presets_array = presets_color_sh;
            title = R.string.code_selecting_color_title_shadow;
        }
        // The current color is put first among the presets unless it is already one of them. The
        // list holds at most 20 colors.
        int [] presets = add_element_to_array(cur_color, presets_array);
        CustomColorPickerDialog.newCustomBuilder()
                .setSystemUiVisibility(systemui_int)
                .setDialogType(0)
                .setAllowPresets(true)
                .setPresets(presets)
                .setDialogId(id)
                .setColor(cur_color)
                .setShowAlphaSlider(true)
                .setDialogTitle(title)
                .setSelectedButtonText(R.string.code_selecting_color_button_ok)
                .setPresetsButtonText(R.string.code_selecting_color_button_presets)
                .setCustomButtonText(R.string.code_selecting_color_button_custom)
                .show(this);
    }

    /**
     * Theme values 0 to 7 each pick a per-theme config key. Any other theme opens no dialog, and
     * the same holds for the background and shadow buttons.
     */
    public void onClick_button_font(View v) {
        if (txtReader.theme == 0) {
            call_color_dialog(20001, "font_color_dark");
        } else if (txtReader.theme == 1) {
            call_color_dialog(20001, "font_color_light");
        } else if (txtReader.theme == 2) {
            call_color_dialog(20001, "font_color_pink");
        } else if (txtReader.theme == 3) {
            call_color_dialog(20001, "font_color_yellow");
        } else if (txtReader.theme == 4) {
            call_color_dialog(20001, "font_color_blue");
        } else if (txtReader.theme == 5) {
            call_color_dialog(20001, "font_color_red");
        } else if (txtReader.theme == 6) {
            call_color_dialog(20001, "font_color_orange");
        } else if (txtReader.theme == 7) {
            call_color_dialog(20001, "font_color_purple");
        }
    }

    public void onClick_button_bg(View v) {
        if (txtReader.theme == 0) {
            call_color_dialog(20002, "bg_color_dark");
        } else if (txtReader.theme == 1) {
            call_color_dialog(20002, "bg_color_light");
        } else if (txtReader.theme == 2) {
            call_color_dialog(20002, "bg_color_pink");
        } else if (txtReader.theme == 3) {
            call_color_dialog(20002, "bg_color_yellow");
        } else if (txtReader.theme == 4) {
            call_color_dialog(20002, "bg_color_blue");
        } else if (txtReader.theme == 5) {
            call_color_dialog(20002, "bg_color_red");
        } else if (txtReader.theme == 6) {
            call_color_dialog(20002, "bg_color_orange");
        } else if (txtReader.theme == 7) {
            call_color_dialog(20002, "bg_color_purple");
        }
    }

    public void onClick_button_shadow(View v) {
        if (txtReader.theme == 0) {
            call_color_dialog(20003, "shadow_color_dark");
        } else if (txtReader.theme == 1) {
            call_color_dialog(20003, "shadow_color_light");
        } else if (txtReader.theme == 2) {
            call_color_dialog(20003, "shadow_color_pink");
        } else if (txtReader.theme == 3) {
            call_color_dialog(20003, "shadow_color_yellow");
        } else if (txtReader.theme == 4) {
            call_color_dialog(20003, "shadow_color_blue");
        } else if (txtReader.theme == 5) {
            call_color_dialog(20003, "shadow_color_red");
        } else if (txtReader.theme == 6) {
            call_color_dialog(20003, "shadow_color_orange");
        } else if (txtReader.theme == 7) {
            call_color_dialog(20003, "shadow_color_purple");
        }
    }

    public void onClick_button_setting_lock_selection(View v) {
        txtReader.lock_onlongclick = !txtReader.lock_onlongclick;
        // The toggle is persisted as 1 or 0.
        set_config_int(txtReader.lock_onlongclick ? 1 : 0, "lock_onlongclick");
        ((TextView) findViewById(R.id.lock_selection_textView)).setText(getString((txtReader.lock_onlongclick ? R.string.activity_plain_text_view_lock_selection_label_lock : R.string.activity_plain_text_view_lock_selection_label)));
    }

    public void onClick_button_setting_font_clear(View v) {
        // The path is read from font_face before font_face is cleared.
        File file = new File(Uri.parse(txtReader.font_face).getPath());
        txtReader.font_face = "";
        txtReader.font_face_name = "Default";
        set_config_str("", "font_face");
        set_config_str("Default", "font_face_name");
        // The config is reset even when the file is missing or the delete fails.
        if(file.exists()) {
            try {
                file.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        typeface = Typeface.MONOSPACE;
        ((TextView)findViewById(R.id.font_face_textView)).setText(getString(R.string.activity_plain_text_view_font_family_label) + "Default");
        // Only plain text format re-renders. Paged mode rebuilds the three WebViews and reloads at
        // the current progress, and free-scroll redraws the list. Other formats only update the
        // label.
        if (mBookFormat == 0) {
            if (txtReader.txt_freescroll == 0) {
                set_webView(current_WebView, this);
                set_webView(next_WebView, this);
                set_webView(previous_WebView, this);
                show_loading_WebView();
                load_webview(mBookProgress, 1, false, "reload");
            } else {
                redraw_recyclerview();
            }
        }

    }

    public void show_loading_WebView(){
        // The loading page HTML is built once. Its colors stay those of the first build until
        // loadingWebViewReady is cleared.
        if(!loadingWebViewReady) {
            loading_WebView.loadDataWithBaseURL(
                    "about:blank",
                    "<body style=\"background:" + getHtmlColor_by_int(txtReader.bg_color) + "\"><div align=\"center\"><h1 style=\"padding-top:40px;color:" + getHtmlColor_by_int(txtReader.font_color) + "\">" + getString(R.string.code_loading_text) + "</h1></div></body>",
                    "text/html; charset=utf-8",
                    "utf-8",
                    null);
            loadingWebViewReady = true;
        }
        loading_WebView_handler.isAlive = true;
        loading_WebView.setVisibility(View.VISIBLE);
    }

    public void onClick_button_setting_font(View v) {
        String[] mimeTypes = {"application/x-font-ttf", "application/x-font-otf", "application/x-font-woff", "font/otf", "font/ttf", "font/woff", "application/octet-stream", "font/*"};
        PackageManager packageManager = getPackageManager();
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("*/*");
        // If no activity matches ACTION_OPEN_DOCUMENT, API 29 and later still try the picker and
        // catch a failure. Older versions only show a toast.
        List list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() > 0) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            // Request code 10002 is matched in onActivityResult.
            startActivityForResult(Intent.createChooser(intent, "選擇字型檔案 TTF/OTF/WOFF"), REQUEST_FONT_FILE);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    startActivityForResult(Intent.createChooser(intent, "選擇字型檔案 TTF/OTF/WOFF"), REQUEST_FONT_FILE);
                } catch (Exception e) {
                    e.printStackTrace();
                    toast_long("無法啟動 Storage Access Framework.");
                }
            } else {
                toast_long("無法啟動 Storage Access Framework.");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (requestCode == REQUEST_FONT_FILE && resultCode == RESULT_OK) {
            if (resultData != null) {
                if (resultData.getData() != null) {
                    DocumentFile docFile = get_sub_level_file(resultData.getData());
                    if (docFile != null) {
                        try {
                            // A directory or a missing document falls through with no message.
                            if (docFile.isFile() && docFile.exists()) {
                                String fileName = docFile.getName().toLowerCase();
                                // Extensions are checked case-insensitively and include .ttc,
                                // which the messages do not list.
                                if (fileName.endsWith(".ttf") || fileName.endsWith(".ttc") || fileName.endsWith(".otf") || fileName.endsWith(".woff")) {
                                    // Only the read and write bits of the returned flags are
                                    // passed. Persisting the grant keeps the URI readable across
                                    // restarts.
                                    getContentResolver().takePersistableUriPermission(resultData.getData(), resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                                    try {
                                        // Copy the chosen font into the app's external font directory
                                        InputStream is = getContentResolver().openInputStream(resultData.getData());
                                        // The copy is named after the picked file in the "font"
                                        // folder of the app's external files directory. Copying
                                        // and applying the font happen in set_font_class.
                                        File file = new File(getExternalFilesDir(null).getAbsolutePath() + "/font/" + docFile.getName());
                                        new set_font_class(is).execute(file);
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                        toast_short("無法讀取檔案！");
                                        return;
                                    }
                                } else {
                                    toast_short("僅支援 TTF/OTF/WOFF 檔案！");
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            toast_short("無法讀取檔案！");
                            return;
                        }
                    } else
                        toast_short("無法讀取檔案！");
                } else
                    toast_short("無法讀取檔案！");
            } else
                toast_short("無法讀取檔案！");
        } else if (requestCode == 10003 && resultCode == RESULT_OK) {
            if (resultData != null) {
                // The chapter defaults to 0 when the extra is absent.
                onFragmentInteraction(new String[]{"jump", String.valueOf(resultData.getIntExtra("chapter", 0))});
            }
        }
    }

    // Tiles the bitmap vertically until it covers the requested height
    public static Drawable createRepeater(int height, Bitmap bitmap) {
        // Ceiling division gives the tile count. A 300 px bitmap and a height of 1000 give (300 +
        // 999) / 300 = 4 tiles, and the last tile is clipped at the bottom. The count uses the
        // height as passed, before the 100 px fallback below.
        final int multiples = (bitmap.getHeight() + height - 1) / bitmap.getHeight();
        int width = bitmap.getWidth();
        if(width <= 0) width = 100;
        if(height <= 0) height = 100;
        Bitmap dstbmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dstbmp);
        for (int i = 0; i < multiples; i++) {
            canvas.drawBitmap(bitmap, 0, i * bitmap.getHeight(), null);
        }
        return new BitmapDrawable(dstbmp);
    }

    /**
     * Texture number 1..15 to R.drawable.texture1..texture15; any other number gives -1.
     */
    public static int get_texture_id(int id) {
        int drawable_id = -1;
        if (id == 1) {
            drawable_id = R.drawable.texture1;
        } else if (id == 2) {
            drawable_id = R.drawable.texture2;
        } else if (id == 3) {
            drawable_id = R.drawable.texture3;
        } else if (id == 4) {
            drawable_id = R.drawable.texture4;
        } else if (id == 5) {
            drawable_id = R.drawable.texture5;
        } else if (id == 6) {
            drawable_id = R.drawable.texture6;
        } else if (id == 7) {
            drawable_id = R.drawable.texture7;
        } else if (id == 8) {
            drawable_id = R.drawable.texture8;
        } else if (id == 9) {
            drawable_id = R.drawable.texture9;
        } else if (id == 10) {
            drawable_id = R.drawable.texture10;
        } else if (id == 11) {
            drawable_id = R.drawable.texture11;
        } else if (id == 12) {
            drawable_id = R.drawable.texture12;
        } else if (id == 13) {
            drawable_id = R.drawable.texture13;
        } else if (id == 14) {
            drawable_id = R.drawable.texture14;
        } else if (id == 15) {
            drawable_id = R.drawable.texture15;
        }
        return drawable_id;
    }

    public void set_recyclerview_backgroundimage(int id) {
        ImageView recyclerview_BackgroundImage = findViewById(R.id.imageView_bg);
        // The background color is set first. It shows through a translucent texture and remains
        // when no texture is chosen.
        recyclerview_BackgroundImage.setBackgroundColor(txtReader.bg_color);
        int drawable_id = get_texture_id(id);
        if (drawable_id < 0) {
            recyclerview_BackgroundImage.setImageDrawable(null);
        } else {
            // The height falls back from the laid-out height, to an unconstrained measure, to
            // screen height minus the action bar. This lets tiling work before the first layout
            // pass.
            recyclerview_BackgroundImage.measure(0,0);
            int mHeight = recyclerview_BackgroundImage.getHeight();
            if(mHeight <= 0) mHeight = recyclerview_BackgroundImage.getMeasuredHeight();
            if(mHeight <= 0) mHeight = screen_height - getActionBarHeight(this);
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), drawable_id);
            recyclerview_BackgroundImage.setImageDrawable(createRepeater(mHeight, bitmap));
            // Each texture_alpha step is 5 percent opacity. A value of 10 gives 0.5 * 255 = 127
            // after truncation, and 20 gives full opacity, 255.
            recyclerview_BackgroundImage.setImageAlpha((int) (((float) txtReader.texture_alpha * 5 / 100) * 255));
        }
        recyclerview_BackgroundImage.invalidate();
    }

    // The custom-rendered pages get the free-scroll list's tiled texture and opacity, or none. The
    // three paging views carry a CustomRender together or not at all, and the bitmap is read once.
    public void set_render_backgroundimage(int id) {
        if (!(current_WebView.getTag() instanceof CustomRender)) return;
        int drawable_id = get_texture_id(id);
        Bitmap bitmap = drawable_id < 0 ? null : BitmapFactory.decodeResource(getResources(), drawable_id);
        for (WebView paging_webView : new WebView[]{current_WebView, next_WebView, previous_WebView}) {
            CustomRender render = (CustomRender) paging_webView.getTag();
            int mHeight = paging_webView.getHeight() > 0 ? paging_webView.getHeight() : screen_height - getActionBarHeight(this);
            render.setBackgroundImage(bitmap == null ? null : createRepeater(mHeight, bitmap));
            render.setBackgroundAlpha((int) (((float) txtReader.texture_alpha * 5 / 100) * 255));
        }
    }

    public void redraw_recyclerview() {
        txt_scroll_textview_width = get_width_px_by_text_width_length();
        // Detaching both the adapter and the layout manager, then reattaching them, forces rows to
        // be rebuilt at the new txt_scroll_textview_width.
        recyclerview.setAdapter(null);
        recyclerview.setLayoutManager(null);
        recyclerview.setAdapter(adapter);
        recyclerview.setLayoutManager(linearLayoutManager);

        if(adapter != null){
            adapter.notifyDataSetChanged();
        }

        // This scrolls to the line that contains mBookProgress. A negative index leaves the
        // position unchanged.
        int index = ProcessText.find_line_index_by_text_length(txtLineIndexArray, mBookProgress);
        if (index >= 0)
            linearLayoutManager.scrollToPositionWithOffset(index, 0);

        // Paddings are stored in sp and converted to pixels here.
        recyclerview.setPadding(0, BaseActivity.convertSpToPixel(txtReader.display_padding_top, this), 0, BaseActivity.convertSpToPixel(txtReader.display_padding_bottom, this));

        recyclerview.invalidate();
        recyclerview.requestLayout();
    }

    public void setStyleByTextView_onClick(View view) {
        try {
            TextView textView = ((TextView) view);
            // The background is read first. If it is not a ColorDrawable, the cast throws before
            // any color is applied, so none of the three changes.
            int background_color = ((ColorDrawable) textView.getBackground()).getColor();
            onColorSelected(30001, textView.getCurrentTextColor());
            onColorSelected(30002, background_color);
            onColorSelected(30003, textView.getShadowColor());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void closingButton_onClick(View view) {
        // This routes through onBackPressed, so the closing button follows the same panel order
        // and exit confirmation.
        onBackPressed();
    }

    // Puts element in front of the array unless already present; result holds at most 20 entries
    public static int[] add_element_to_array(int element, int [] to_array){
        for (int aTo_array : to_array) {
            if (aTo_array == element) {
                // A duplicate returns the very same array. Its order is unchanged and the element
                // is not moved to the front.
                return to_array;
            }
        }

        // One slot is added for the new element, capped at 20. With 20 entries already present,
        // the new element goes first and the old last entry is dropped.
        int new_array_length = to_array.length + 1;
        if(new_array_length > 20){
            new_array_length = 20;
        }

        int[] new_array = new int[new_array_length];
        new_array[0] = element;
        for(int i = 0; i < new_array_length - 1; i++){
            new_array[i + 1] = to_array[i];
        }

        return new_array;
    }
    @Override
    public void onColorSelected(int dialogId, int showColorSet) {
        // Each dialog id pair below, 2000x and 3000x, picks one colour role: 1 is font, 2 is
        // background and 3 is shadow.
        System.out.println(showColorSet);
        String save_type;
        switch (dialogId) {
            case 20001:
            case 30001: {
                Button tv = (Button) findViewById(R.id.button_textColor);
                // Only themes 0..7 have a saved key. For any other theme the colour is applied in
                // memory but not saved.
                if (txtReader.theme == 0) {
                    save_type = "font_color_dark";
                    set_config_int(showColorSet, save_type);
                } else if (txtReader.theme == 1) {
                    save_type = "font_color_light";
                    set_config_int(showColorSet, save_type);
                } else if (txtReader.theme == 2) {
                    save_type = "font_color_pink";
                    set_config_int(showColorSet, save_type);
                } else if (txtReader.theme == 3) {
                    save_type = "font_color_yellow";
                    set_config_int(showColorSet, save_type);
                } else if (txtReader.theme == 4) {
                    save_type = "font_color_blue";
                    set_config_int(showColorSet, save_type);
                } else if (txtReader.theme == 5) {
                    save_type = "font_color_red";
                    set_config_int(showColorSet, save_type);
                } else if (txtReader.theme == 6) {
                    save_type = "font_color_orange";
                    set_config_int(showColorSet, save_type);
                } else if (txtReader.theme == 7) {
                    save_type = "font_color_purple";
                    set_config_int(showColorSet, save_type);
                }

                // The colour being replaced is pushed into the presets before the new one is, so
                // both stay selectable afterwards.
                presets_color_font = add_element_to_array(txtReader.font_color, presets_color_font);

                txtReader.font_color = showColorSet;
                ((TextView) findViewById(R.id.book_name_textView)).setTextColor(txtReader.font_color);
                ((TextView) findViewById(R.id.show_prog_textView)).setTextColor(txtReader.font_color);
                ((TextView) findViewById(R.id.status_textView)).setTextColor(txtReader.font_color);
                ((TextView) findViewById(R.id.bookchapter_textView)).setTextColor(txtReader.font_color);
                ((TextView) findViewById(R.id.bookpage_textView)).setTextColor(txtReader.font_color);

                presets_color_font = add_element_to_array(showColorSet, presets_color_font); //把選定的色碼加進去預設值中
            }
            break;
            case 20002:
            case 30002: {
                Button tv = (Button) findViewById(R.id.button_backgroundColor);
                if (txtReader.theme == 0) {
                    save_type = "bg_color_dark";
                    set_config_int(showColorSet, save_type);
                } else if (txtReader.theme == 1) {
                    save_type = "bg_color_light";
                    set_config_int(showColorSet, save_type);
                } else if (txtReader.theme == 2) {
                    save_type = "bg_color_pink";
                    set_config_int(showColorSet, save_type);
                } else if (txtReader.theme == 3) {
                    save_type = "bg_color_yellow";
                    set_config_int(showColorSet, save_type);
                } else if (txtReader.theme == 4) {
                    save_type = "bg_color_blue";
                    set_config_int(showColorSet, save_type);
                } else if (txtReader.theme == 5) {
                    save_type = "bg_color_red";
                    set_config_int(showColorSet, save_type);
                } else if (txtReader.theme == 6) {
                    save_type = "bg_color_orange";
                    set_config_int(showColorSet, save_type);
                } else if (txtReader.theme == 7) {
                    save_type = "bg_color_purple";
                    set_config_int(showColorSet, save_type);
                }

                presets_color_bg = add_element_to_array(txtReader.bg_color, presets_color_bg);

                // The background colour is applied straight to the content root, so no reload is
                // needed for it to show.
                txtReader.bg_color = showColorSet;
                findViewById(android.R.id.content).setBackgroundColor(txtReader.bg_color);

                presets_color_bg = add_element_to_array(showColorSet, presets_color_bg); //把選定的色碼加進去預設值中

            }
            break;
            case 20003:
            case 30003: {
                Button tv = (Button) findViewById(R.id.button3_shadowColor);
                if (txtReader.theme == 0) {
                    save_type = "shadow_color_dark";
                    set_config_int(showColorSet, save_type);
                } else if (txtReader.theme == 1) {
                    save_type = "shadow_color_light";
                    set_config_int(showColorSet, save_type);
                } else if (txtReader.theme == 2) {
                    save_type = "shadow_color_pink";
                    set_config_int(showColorSet, save_type);
                } else if (txtReader.theme == 3) {
                    save_type = "shadow_color_yellow";
                    set_config_int(showColorSet, save_type);
                } else if (txtReader.theme == 4) {
                    save_type = "shadow_color_blue";
                    set_config_int(showColorSet, save_type);
                } else if (txtReader.theme == 5) {
                    save_type = "shadow_color_red";
                    set_config_int(showColorSet, save_type);
                } else if (txtReader.theme == 6) {
                    save_type = "shadow_color_orange";
                    set_config_int(showColorSet, save_type);
                } else if (txtReader.theme == 7) {
                    save_type = "shadow_color_purple";
                    set_config_int(showColorSet, save_type);
                }

                presets_color_sh = add_element_to_array(txtReader.shadow_color, presets_color_sh);

                txtReader.shadow_color = showColorSet;

                ((TextView) findViewById(R.id.book_name_textView)).setShadowLayer(1, 2, 2, txtReader.shadow_color);
                ((TextView) findViewById(R.id.show_prog_textView)).setShadowLayer(1, 2, 2, txtReader.shadow_color);
                ((TextView) findViewById(R.id.status_textView)).setShadowLayer(1, 2, 2, txtReader.shadow_color);
                ((TextView) findViewById(R.id.bookchapter_textView)).setShadowLayer(1, 2, 2, txtReader.shadow_color);
                ((TextView) findViewById(R.id.bookpage_textView)).setShadowLayer(1, 2, 2, txtReader.shadow_color);

                presets_color_sh = add_element_to_array(showColorSet, presets_color_sh); //把選定的色碼加進去預設值中

            }
            break;
        }

        // Dialog ids 30001 and 30002 only apply the colour and skip the page reload. Every other
        // id reloads, including 30003, which reaches the scroll branch below.
        if (dialogId != 30001 && dialogId != 30002) {
            if (mBookFormat == 0) {
                if (txtReader.txt_freescroll == 0) { //如果用分頁模式
                    load_webview(mBookProgress, 1, false, "reload");
                } else { //用滾動模式
                    // In scroll mode, a shadow change redraws and restores the texture, a
                    // background change only restores the texture, and a font change only redraws.
                    if (dialogId == 30003) {
                        redraw_recyclerview();
                        set_recyclerview_backgroundimage(txtReader.texture_type); //設回正常材質
                    } else if (dialogId == 20002) {
                        set_recyclerview_backgroundimage(txtReader.texture_type); //設回正常材質
                    } else {
                        redraw_recyclerview();
                    }
                }
            } else { //讀TXT以外的書籍 使用分頁模式
                // Non-TXT books reload at the stored page number, so the reader stays on the same
                // page after the colour change.
                load_resource_webview(mBookProgress, mBookPage, false, "reload"); //用原始頁碼回復當前翻頁位置
            }
        }

    }


    public void button1_onclick_jump(View view) {
        FrameLayout floatWindow_seek = (FrameLayout) findViewById(R.id.floatWindow_seek);
        Slider mSeekBar_prog_i = (Slider) findViewById(R.id.seekBar_prog_i);
        TextView mSeekBar_prog_i_textView = (TextView) findViewById(R.id.seekbar_textView);

        // This toggles the seek window. The slider is set to the current position only when
        // opening, not when closing.
        if (floatWindow_seek.getVisibility() != View.VISIBLE) {
            if (mBookFormat == 1) {
                // Format 1 progress is shown one-based on the slider, so progress 0 appears as 1.
                mSeekBar_prog_i.setValue(mBookProgress + 1);
            } else {
                // For non-format-1 books the slider runs 0..10000 as a fraction of the text
                // length. For example, progress 2500 in a 10000-character text gives 2500. This is
                // a double division, so a zero length gives NaN or Infinity, not an exception.
                mSeekBar_prog_i.setValue((float) (mBookProgress * 10000.0 / mBookTextLength));
            }

            floatWindow_seek.setVisibility(View.VISIBLE);

        } else {
            floatWindow_seek.setVisibility(View.GONE);
        }
        close_table_layout(true);

    }

    public void button2_onclick_album(View view) {
        Intent intent = new Intent();
        intent.setClass(this, ImageGridViewerActivity.class);
        intent.putExtra("mTitle", mTitle);
        intent.putExtra("mBookRealUri", mBookRealUri);
        intent.putExtra("mBookMd5", mBookMd5);
        intent.putExtra("mBookMaxProgressI", mBookMaxProgressI);
        intent.putExtra("mBookTextLength", mBookTextLength); //此為該書的字串長度
        intent.putExtra("mBookMaxLengthPerLine", mBookMaxLengthPerLine);
        intent.putExtra("mBookSize", mBookSize);
        intent.putExtra("mBookFormat", mBookFormat); //此為該書的格式
        // The result of the album screen comes back with request code 10003.
        startActivityForResult(intent, 10003);
        close_table_layout(true);

    }

    public void fab_timer_onClick(View v) {

        // Once the end of the book is reached, the timer cannot be switched on, but it can still
        // be switched off through the else branch.
        if (auto_flip_page_enabled == false && hit_end == true) {
            toast_short(getString(R.string.code_reach_last_page));
            return;
        }

        if (auto_flip_page_enabled == false) {
            final AlertDialog.Builder build = new AlertDialog.Builder(this, default_alertDialog_theme);

            TextView set_text = new TextView(this);
            final EditText get_text = new EditText(this);

            final LinearLayout namelay = new LinearLayout(this);
            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams linearParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            int padding_hor_txt = BaseActivity.convertSpToPixel((float) 15, this);

            set_text.setTextIsSelectable(true);
            get_text.setInputType(InputType.TYPE_CLASS_NUMBER);

            namelay.setLayoutParams(linearParams);

            ((LinearLayout.LayoutParams) namelay.getLayoutParams()).setMargins(padding_hor_txt, padding_hor_txt, padding_hor_txt, padding_hor_txt);

            namelay.setOrientation(LinearLayout.VERTICAL);

            final ScrollView scrollview = new ScrollView(this);
            scrollview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            scrollview.setScrollbarFadingEnabled(false);
            scrollview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

            namelay.addView(set_text, linearParams2);
            namelay.addView(get_text, linearParams2);
            scrollview.addView(namelay);

            set_text.setText("設定翻頁時間 1~1000 (秒/頁)");
            get_text.setHint("1~1000 (秒/頁)");
            get_text.setText(String.valueOf(txtReader.auto_flip_page_second));

            // Scroll mode means a TXT book in free-scroll or an EPUB without pagination. In that
            // mode the value is a scroll step of 1..10 per 100 ms, not seconds per page. The same
            // test is repeated in the confirm handler, so change both together.
            if ((mBookFormat == 0 && txtReader.txt_freescroll == 1) || (mBookFormat == 1 && txtReader.epub_pagination == 0)) {
                set_text.setText("設定滾動速率 1~10 (滾動%/100毫秒)");
                get_text.setHint("1~10 (滾動%/100毫秒)");
                get_text.setText(String.valueOf(txtReader.auto_scroll_px));
            }

            build.setView(scrollview)
                    .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            // 關閉輸入法鍵盤
                            close_ime();

                            // The page flip duration is read again on each confirm, so a change of
                            // animation type takes effect here.
                            flip_page_millisecond = get_page_flip_time_in_ms(txtReader.anim_type);

                            // Any pending tick is removed first so that a second confirm does not
                            // start a second chain of callbacks.
                            auto_flip_page_handler.removeCallbacks(timer_exec);

                            int set_num = str_to_int(get_text.getText().toString());
                            if ((mBookFormat == 0 && txtReader.txt_freescroll == 1) || (mBookFormat == 1 && txtReader.epub_pagination == 0)) {
                                // Input outside 1..10 (or 1..1000 below) changes no setting and
                                // leaves forward_millisecond as it was, yet the timer is still
                                // enabled and posted below.
                                if (set_num >= 1 && set_num <= 10) {
                                    set_config_int(set_num, "auto_scroll_px");
                                    txtReader.auto_scroll_px = set_num;
                                    forward_millisecond = 100;
                                }
                            } else {
                                if (set_num >= 1 && set_num <= 1000) {
                                    set_config_int(set_num, "auto_flip_page_second");
                                    txtReader.auto_flip_page_second = set_num;
                                    current_page_forward_time = 0;
                                    current_page_total_time = set_num;

                                    // The tick interval is twice the second count, floored at 50
                                    // ms. For example, 10 s/page gives 20 ms, raised to 50 ms, and
                                    // 100 s/page gives 200 ms.
                                    forward_millisecond = set_num * 2;
                                    if (forward_millisecond < 50) {
                                        forward_millisecond = 50;
                                    }

                                }
                            }
                            auto_flip_page_enabled = true;
                            auto_flip_page_handler.postDelayed(timer_exec, forward_millisecond);
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                        }
                    });
            final AlertDialog dialog = build.create();

            // The dialog window stays non-focusable while it is shown, so showing it does not take
            // focus from the reader window. The reader's system UI flags are then copied onto the
            // dialog, and only after that is focus allowed back so the EditText can take typed
            // input. Keep this order: set flag, show, copy flags, clear flag.
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.show();

            dialog.getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        } else {
            // Turning the timer off only clears the flag and hides the divider. No handler
            // callback is removed here.
            View divider = findViewById(R.id.auto_page_flip_divider);
            auto_flip_page_enabled = false;
            divider.setVisibility(View.GONE);
        }

        close_table_layout(true);
    }

    public void fab_left90degree_rotation(View view) {
        FloatingActionButton fab1_rot_to_landscape = (FloatingActionButton) findViewById(R.id.fab1_rot_to_landscape);
        FloatingActionButton fab1_rot_to_landscape2 = (FloatingActionButton) findViewById(R.id.fab1_rot_to_landscape2);
        FloatingActionButton fab1_rot_to_original = (FloatingActionButton) findViewById(R.id.fab1_rot_to_original);
        fab1_rot_to_landscape.hide();
        fab1_rot_to_landscape2.hide();
        fab1_rot_to_original.show();
        rotation_button_onclick(view, 0);
    }

    public void fab_right90degree_rotation(View view) {
        FloatingActionButton fab1_rot_to_landscape = (FloatingActionButton) findViewById(R.id.fab1_rot_to_landscape);
        FloatingActionButton fab1_rot_to_landscape2 = (FloatingActionButton) findViewById(R.id.fab1_rot_to_landscape2);
        FloatingActionButton fab1_rot_to_original = (FloatingActionButton) findViewById(R.id.fab1_rot_to_original);
        fab1_rot_to_landscape.hide();
        fab1_rot_to_landscape2.hide();
        fab1_rot_to_original.show();
        rotation_button_onclick(view, 1);
    }

    public void fab_original_rotation(View view) {
        FloatingActionButton fab1_rot_to_landscape = (FloatingActionButton) findViewById(R.id.fab1_rot_to_landscape);
        FloatingActionButton fab1_rot_to_landscape2 = (FloatingActionButton) findViewById(R.id.fab1_rot_to_landscape2);
        FloatingActionButton fab1_rot_to_original = (FloatingActionButton) findViewById(R.id.fab1_rot_to_original);
        fab1_rot_to_landscape.show();
        fab1_rot_to_landscape2.show();
        fab1_rot_to_original.hide();
        rotation_button_onclick(view, 0);
    }

    /**
     * way 0 requests landscape and 1 requests reverse landscape. It is read only when leaving
     * portrait, so the value passed from the "original" button has no effect.
     */
    public void rotation_button_onclick(View view, int way) {
        // Auto flipping is stopped and the page count before rotation is recorded, with
        // rotation_handled cleared, for use once the new layout is ready.
        auto_flip_page_enabled = false;
        max_page_before_rotation = mMaxBookPage;
        rotation_handled = false;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The saved orientation value is 1 for portrait and 0 for landscape. Each orientation
            // has its own layout settings, with keys ending in _h for portrait and _w for
            // landscape, each with its own default.
            set_config_int(1, "orientation");
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            txtReader.width_text_length = read_config_int("width_text_length_h", 12);
            txtReader.line_count = read_config_int("line_count_h", 15);
            txtReader.line_space = read_config_int("line_space_h", 10);
            txtReader.letter_space = read_config_int("letter_space_h", 0);
        } else {
            set_config_int(0, "orientation");
            set_config_int(way, "orientation_landscape");
            if (way == 0) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            }
            txtReader.width_text_length = read_config_int("width_text_length_w", 20);
            txtReader.line_count = read_config_int("line_count_w", 7);
            txtReader.line_space = read_config_int("line_space_w", 10);
            txtReader.letter_space = read_config_int("letter_space_w", 0);
        }
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        this.screen_width = size.x;
        this.screen_height = size.y;
        // Any exception while rebinding or reloading the three WebViews is dropped, and the table
        // layout is still closed afterwards.
        try {
            WebView w = (WebView) this.findViewById(R.id.webView);
            WebView w2 = (WebView) this.findViewById(R.id.webView2);
            WebView w3 = (WebView) this.findViewById(R.id.webView3);
            // The three views are reassigned in a fixed roles order, current, next, then previous,
            // before each is configured and the page is reloaded.
            this.current_WebView = w;
            this.next_WebView = w2;
            this.previous_WebView = w3;
            set_webView(this.current_WebView, this);
            set_webView(this.next_WebView, this);
            set_webView(this.previous_WebView, this);
            if (mBookFormat == 0) {
                if (txtReader.txt_freescroll == 0) { //如果用分頁模式
                    load_webview(mBookProgress, 1, false, "reload");
                } else { //用滾動模式
                    set_recyclerview_backgroundimage(txtReader.texture_type);
                    redraw_recyclerview();
                }
            } else { //讀TXT以外的書籍 使用分頁模式
                load_resource_webview(mBookProgress, mBookPage, false, "reload"); //用原始頁碼回復當前翻頁位置
            }
        } catch (Exception e) {
        }
        this.close_table_layout(true);
    }

    /**
     * Sets each texture tile's height to its width so the tiles are square. It must run after
     * layout, because before that getWidth() returns 0 and the heights would be set to 0.
     */
    public void init_texture_height() {
        ImageView image1 = (ImageView) findViewById(R.id.texture_image1);
        ImageView image2 = (ImageView) findViewById(R.id.texture_image2);
        ImageView image3 = (ImageView) findViewById(R.id.texture_image3);
        ImageView image4 = (ImageView) findViewById(R.id.texture_image4);
        ImageView image5 = (ImageView) findViewById(R.id.texture_image5);
        ImageView image6 = (ImageView) findViewById(R.id.texture_image6);
        ImageView image7 = (ImageView) findViewById(R.id.texture_image7);
        ImageView image8 = (ImageView) findViewById(R.id.texture_image8);
        ImageView image9 = (ImageView) findViewById(R.id.texture_image9);
        ImageView image10 = (ImageView) findViewById(R.id.texture_image10);
        ImageView image11 = (ImageView) findViewById(R.id.texture_image11);
        ImageView image12 = (ImageView) findViewById(R.id.texture_image12);
        ImageView image13 = (ImageView) findViewById(R.id.texture_image13);
        ImageView image14 = (ImageView) findViewById(R.id.texture_image14);
        ImageView image15 = (ImageView) findViewById(R.id.texture_image15);

        // All tiles take image1's width, so they are assumed to share one column width.
        int width = image1.getWidth();
        if (width >= 0) {
            // requestLayout is only issued when the height actually differs, which avoids extra
            // layout passes.
            if (image1.getHeight() != width) { //若ImageView未橫豎等高
                image1.getLayoutParams().height = width;
                image1.requestLayout();
            }
            if (image2.getHeight() != width) { //若ImageView未橫豎等高
                image2.getLayoutParams().height = width;
                image2.requestLayout();
            }
            if (image3.getHeight() != width) { //若ImageView未橫豎等高
                image3.getLayoutParams().height = width;
                image3.requestLayout();
            }
            if (image4.getHeight() != width) { //若ImageView未橫豎等高
                image4.getLayoutParams().height = width;
                image4.requestLayout();
            }
            if (image5.getHeight() != width) { //若ImageView未橫豎等高
                image5.getLayoutParams().height = width;
                image5.requestLayout();
            }
            if (image6.getHeight() != width) { //若ImageView未橫豎等高
                image6.getLayoutParams().height = width;
                image6.requestLayout();
            }
            if (image7.getHeight() != width) { //若ImageView未橫豎等高
                image7.getLayoutParams().height = width;
                image7.requestLayout();
            }
            if (image8.getHeight() != width) { //若ImageView未橫豎等高
                image8.getLayoutParams().height = width;
                image8.requestLayout();
            }
            if (image9.getHeight() != width) { //若ImageView未橫豎等高
                image9.getLayoutParams().height = width;
                image9.requestLayout();
            }
            if (image10.getHeight() != width) { //若ImageView未橫豎等高
                image10.getLayoutParams().height = width;
                image10.requestLayout();
            }
            if (image11.getHeight() != width) { //若ImageView未橫豎等高
                image11.getLayoutParams().height = width;
                image11.requestLayout();
            }
            if (image12.getHeight() != width) { //若ImageView未橫豎等高
                image12.getLayoutParams().height = width;
                image12.requestLayout();
            }
            if (image13.getHeight() != width) { //若ImageView未橫豎等高
                image13.getLayoutParams().height = width;
                image13.requestLayout();
            }
            if (image14.getHeight() != width) { //若ImageView未橫豎等高
                image14.getLayoutParams().height = width;
                image14.requestLayout();
            }
            if (image15.getHeight() != width) { //若ImageView未橫豎等高
                image15.getLayoutParams().height = width;
                image15.requestLayout();
            }
        }
    }

    public void button3_onclick_style(View view) {
        FrameLayout floatWindow_texture = (FrameLayout) findViewById(R.id.floatWindow_texture);
        Slider mSeekBar_texture = (Slider) findViewById(R.id.seekBar_texture_alpha);

        if (floatWindow_texture.getVisibility() != View.VISIBLE) {
            floatWindow_texture.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_from_bottom));
            floatWindow_texture.setVisibility(View.VISIBLE);
            // The slider is set to the current texture alpha each time the window opens, so it
            // reflects the saved value, not the last drag.
            mSeekBar_texture.setValue(txtReader.texture_alpha);
            mSeekBar_texture.setVisibility(View.VISIBLE);
            clear_and_set_texture_image(txtReader.texture_type);

            final View root = floatWindow_texture;
            // The tile sizes are only known after the window has been laid out, so the squaring
            // waits for the next global layout.
            root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Ensure you call it only once :
                    root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    // Here you can get the size !
                    init_texture_height();
                }
            });


        } else {
            floatWindow_texture.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom));

            // The window is set to GONE after the slide-out has had 100 ms to play. Hiding it at
            // once would cut the animation off.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    floatWindow_texture.setVisibility(View.GONE);
                }
            }, 100);

            // The alpha slider is hidden at once rather than after the delay.
            mSeekBar_texture.setVisibility(View.INVISIBLE);
        }
        this.close_table_layout(true);
    }

    /**
     * The list and bookmark buttons share the floatWindow panel. Pressing either while it is open
     * closes it instead of switching tabs.
     */
    public void button4_onclick_list( View v ){

        FrameLayout fl1 = findViewById( R.id.floatWindow );

        if ( !(fl1.getVisibility() == View.VISIBLE) ) {

            //刷新ListView
            TabLayout tl = findViewById( R.id.tabLayout );
            // The tab is selected before the refresh so the panel opens on the list tab with
            // current data.
            tl.getTabAt(0).select();//選擇第一個tab
            tab1.refresh_listview();

            //顯示浮動視窗
            fl1.setVisibility( View.VISIBLE );
        } else {
            fl1.setVisibility( View.GONE );
        }

        //關閉閱讀選單
        close_table_layout(true);
    }


    public void button5_onclick_font( View v ){
        HorizontalScrollView font_setting_button_scrollview = findViewById( R.id.font_size_setting_button_scrollview );
        FrameLayout fl = findViewById( R.id.floatWindow_font_size );
        if ( fl.getVisibility() != View.VISIBLE ) {
            font_setting_button_scrollview.setVisibility( View.VISIBLE );

            //先隱藏所有調整項目
            show_target_font_size_element( 0 );

            fl.setVisibility(View.VISIBLE);
        } else {
            fl.setVisibility( View.GONE );
        }

        close_table_layout(true);
    }


    public void button6_onclick_theme( View v ){
        FrameLayout fl = findViewById( R.id.floatWindow_color );

        if ( fl.getVisibility() != View.VISIBLE ) {
            fl.setVisibility(View.VISIBLE);
        } else {
            fl.setVisibility(View.GONE);
        }

        close_table_layout(true);
    }


    public void button7_onclick_bookmark( View v ){
        FrameLayout fl1 = findViewById( R.id.floatWindow );
        if ( fl1.getVisibility() != View.VISIBLE ) {
            //刷新ListView
            TabLayout tl = findViewById( R.id.tabLayout );
            // Tab index 1 is the bookmark tab. It is selected before tab2 refreshes so the panel
            // opens on fresh bookmarks.
            tl.getTabAt(1).select();//選擇第二個tab
            tab2.refresh_listview();
            fl1.setVisibility( View.VISIBLE );
        } else {
            fl1.setVisibility( View.GONE );
        }
        close_table_layout(true);
    }

    /**
     * Removes the check mark from all fifteen texture tiles.
     */
    public void clear_texture_image() {
        ImageView im1 = findViewById( R.id.texture_image1 );
        ImageView im2 = findViewById( R.id.texture_image2 );
        ImageView im3 = findViewById( R.id.texture_image3 );
        ImageView im4 = findViewById( R.id.texture_image4 );
        ImageView im5 = findViewById( R.id.texture_image5 );
        ImageView im6 = findViewById( R.id.texture_image6 );
        ImageView im7 = findViewById( R.id.texture_image7 );
        ImageView im8 = findViewById( R.id.texture_image8 );
        ImageView im9 = findViewById( R.id.texture_image9 );
        ImageView im10 = findViewById( R.id.texture_image10 );
        ImageView im11 = findViewById( R.id.texture_image11 );
        ImageView im12 = findViewById( R.id.texture_image12 );
        ImageView im13 = findViewById( R.id.texture_image13 );
        ImageView im14 = findViewById( R.id.texture_image14 );
        ImageView im15 = findViewById( R.id.texture_image15 );

        //先清空其他背景圖片設定
        im1.setImageDrawable( null );
        im2.setImageDrawable( null );
        im3.setImageDrawable( null );
        im4.setImageDrawable( null );
        im5.setImageDrawable( null );
        im6.setImageDrawable( null );
        im7.setImageDrawable( null );
        im8.setImageDrawable( null );
        im9.setImageDrawable( null );
        im10.setImageDrawable( null );
        im11.setImageDrawable( null );
        im12.setImageDrawable( null );
        im13.setImageDrawable( null );
        im14.setImageDrawable( null );
        im15.setImageDrawable( null );
    }

    /**
     * Sets the mark on a single tile, so exactly one texture at most shows as selected.
     */
    public void clear_and_set_texture_image( int set_num ) {
        // The weil_epub_texture_cache field is reset to an empty string on every texture change.
        weil_epub_texture_cache = "";//清除階段性的weil_epub_texture_cache記憶內容

        ImageView im1 = findViewById( R.id.texture_image1 );
        ImageView im2 = findViewById( R.id.texture_image2 );
        ImageView im3 = findViewById( R.id.texture_image3 );
        ImageView im4 = findViewById( R.id.texture_image4 );
        ImageView im5 = findViewById( R.id.texture_image5 );
        ImageView im6 = findViewById( R.id.texture_image6 );
        ImageView im7 = findViewById( R.id.texture_image7 );
        ImageView im8 = findViewById( R.id.texture_image8 );
        ImageView im9 = findViewById( R.id.texture_image9 );
        ImageView im10 = findViewById( R.id.texture_image10 );
        ImageView im11 = findViewById( R.id.texture_image11 );
        ImageView im12 = findViewById( R.id.texture_image12 );
        ImageView im13 = findViewById( R.id.texture_image13 );
        ImageView im14 = findViewById( R.id.texture_image14 );
        ImageView im15 = findViewById( R.id.texture_image15 );

        //先清空其他背景圖片設定
        clear_texture_image();

        //再貼上勾選符號
        switch ( set_num ) {
            case 1:
                im1.setImageResource(R.drawable.ic_check);
                break;
            case 2:
                im2.setImageResource(R.drawable.ic_check);
                break;
            case 3:
                im3.setImageResource(R.drawable.ic_check);
                break;
            case 4:
                im4.setImageResource(R.drawable.ic_check);
                break;
            case 5:
                im5.setImageResource(R.drawable.ic_check);
                break;
            case 6:
                im6.setImageResource(R.drawable.ic_check);
                break;
            case 7:
                im7.setImageResource(R.drawable.ic_check);
                break;
            case 8:
                im8.setImageResource(R.drawable.ic_check);
                break;
            case 9:
                im9.setImageResource(R.drawable.ic_check);
                break;
            case 10:
                im10.setImageResource(R.drawable.ic_check);
                break;
            case 11:
                im11.setImageResource(R.drawable.ic_check);
                break;
            case 12:
                im12.setImageResource(R.drawable.ic_check);
                break;
            case 13:
                im13.setImageResource(R.drawable.ic_check);
                break;
            case 14:
                im14.setImageResource(R.drawable.ic_check);
                break;
            case 15:
                im15.setImageResource(R.drawable.ic_check);
                break;
        }

        // The in-memory value and the stored config are updated together so the choice survives a
        // restart.
        txtReader.texture_type = set_num;
        set_config_int( set_num, "texture_type" );
    }

    /**
     * Applies the texture and then reloads the book, because a background change can change the
     * layout.
     */
    public void reset_background( int set_num ) {
        clear_and_set_texture_image( set_num );

        //背景改變後，書就可能會需要重排
        try {
            if (mBookFormat == 0) {//書籍是TXT時將設定背景圖片並重新載入
                if (txtReader.txt_freescroll == 0) {

                    set_render_backgroundimage(txtReader.texture_type);
                    load_webview(mBookProgress, 1, false, "reload");

                    //WebView版本需要重新計算MaxProgress
                    //啟動一個分析文字檔整頁字數的執行緒(基本上就是重新排版後計算總頁數)
                    Thread t = new Thread( new Runnable(){
                        @Override
                        public void run() {

                            String[] mPartitionEvaluation = ProcessText.MainSplitProcess_backward(book_whole_text, txtReader.width_text_length, txtReader.line_count,
                                    mBookTextLength, mBookMaxLengthPerLine, txtReader.display_vertically);
                            set_book_info(mPartitionEvaluation[0], mBookMd5, "last_page_pos");
                            mBookMaxProgressI = str_to_int(mPartitionEvaluation[0]);

                        }
                    });
                    t.setDaemon( true );
                    t.start();

                } else {

                    set_recyclerview_backgroundimage( txtReader.texture_type );

                }
            } else {
                load_resource_webview(mBookProgress, mBookPage, false, "reload");
            }
        } catch (Exception ignore) {}
    }

    public void button8_onclick_more( View v ){
        FrameLayout floatWindow_more = findViewById( R.id.floatWindow_more );
        // This tests for GONE rather than VISIBLE, so an INVISIBLE panel is hidden, not shown.
        if ( floatWindow_more.getVisibility() == View.GONE ) {

            //字型的種類
            TextView mFontFaceTextView = findViewById( R.id.font_face_textView );
            // Both labels are rebuilt on every open so they reflect the current font and the
            // long-press lock state.
            mFontFaceTextView.setText( getString( R.string.activity_plain_text_view_font_family_label ) + txtReader.font_face_name );
            //設定選取鎖定名稱
            TextView mLockSelectionTextView = findViewById( R.id.lock_selection_textView );
            mLockSelectionTextView.setText( getString( txtReader.lock_onlongclick ? R.string.activity_plain_text_view_lock_selection_label_lock: R.string.activity_plain_text_view_lock_selection_label ));

            floatWindow_more.setVisibility( View.VISIBLE );

        } else {

            floatWindow_more.setVisibility( View.GONE );
        }

        close_table_layout(true);

    }

    /**
     * Modes: 0 hides everything, 1 to 5 each show one slider, and 6 shows the padding editor. Any
     * other value falls to the default branch, which shows the slider group with no slider
     * visible.
     */
    public void show_target_font_size_element( int type_num ){

        //0=全部隱藏，1~5=各項滑桿，6=留白設定
        current_seekbar_layout_setting_mode = type_num;

        //字型大小
        LinearLayout border_group = findViewById( R.id.layout_border_group );
        LinearLayout font_size_linearLayout_group = findViewById( R.id.linearLayout_seekbar_group );
        Slider widthLengthSeekBar = findViewById( R.id.seekBar_width_length );
        Slider fontSizeLineCountSeekBar = findViewById( R.id.seekBar_line_count );
        Slider fontSizeSeekBar = findViewById( R.id.seekBar_font_size );
        Slider lineSpaceSeekBar = findViewById( R.id.seekBar_line_space );
        Slider letterSpaceSeekBar = findViewById( R.id.seekBar_letter_space );
        LinearLayout widthLengthLinearLayout        = findViewById(R.id.width_length_layout);
        LinearLayout fontSizeLineCountLinearLayout        = findViewById(R.id.line_count_layout);
        LinearLayout fontSizeLinearLayout         = findViewById(R.id.font_size_layout);
        LinearLayout lineSpaceLinearLayout       = findViewById(R.id.line_space_layout);
        LinearLayout letterSpaceLinearLayout     = findViewById(R.id.letter_space_layout);
        TextView widthLengthTextView         = findViewById(R.id.seekbar_textView1_width_length);
        TextView fontSizeLineCountTextView         = findViewById(R.id.seekbar_textView2_linecount);
        TextView fontSizeTextView         = findViewById(R.id.seekbar_textView3_textSize);
        TextView lineSpaceTextView       = findViewById(R.id.seekbar_textView4_lineSpace);
        TextView letterSpaceTextView     = findViewById(R.id.seekbar_textView5_letterSpace);

        switch ( current_seekbar_layout_setting_mode ) {
            case 0:
                border_group.setVisibility( View.GONE );
                font_size_linearLayout_group.setVisibility( View.GONE );
                break;
            case 6:
                border_group.setVisibility( View.VISIBLE );
                font_size_linearLayout_group.setVisibility( View.GONE );
                break;
            default:
                border_group.setVisibility( View.GONE );
                font_size_linearLayout_group.setVisibility( View.VISIBLE );
                break;
        }

        // 橫式文字大小調整
        if ( current_seekbar_layout_setting_mode == 1 ) {
            widthLengthTextView.setText(getString(R.string.activity_plain_text_view_horizon_letter_label) + txtReader.width_text_length);
            widthLengthSeekBar.setValue( txtReader.width_text_length );
            widthLengthLinearLayout.setVisibility( View.VISIBLE );
            widthLengthSeekBar.setVisibility( View.VISIBLE );
        } else {
            widthLengthLinearLayout.setVisibility( View.GONE );
            widthLengthSeekBar.setVisibility( View.GONE );
        }
        // 直式行數的字數
        if ( current_seekbar_layout_setting_mode == 2 ) {
            fontSizeLineCountTextView.setText(getString(R.string.activity_plain_text_view_vertical_letter_label) + txtReader.line_count);
            fontSizeLineCountSeekBar.setValue( txtReader.line_count );
            fontSizeLineCountLinearLayout.setVisibility( View.VISIBLE );
            fontSizeLineCountSeekBar.setVisibility( View.VISIBLE );
        } else {
            fontSizeLineCountLinearLayout.setVisibility( View.GONE );
            fontSizeLineCountSeekBar.setVisibility( View.GONE );
        }
        // 字型大小
        if ( current_seekbar_layout_setting_mode == 3 ) {
            fontSizeTextView.setText( getString( R.string.activity_plain_text_view_font_size_label ) + txtReader.font_size + " px");
            fontSizeSeekBar.setValue( txtReader.font_size );
            fontSizeLinearLayout.setVisibility( View.VISIBLE );
            fontSizeSeekBar.setVisibility( View.VISIBLE );
        } else {
            fontSizeLinearLayout.setVisibility( View.GONE );
            fontSizeSeekBar.setVisibility( View.GONE );
        }
        if ( current_seekbar_layout_setting_mode == 4 ) {
            // line_space is stored in tenths of an em. For example, 15 is shown as "1.5 em".
            lineSpaceTextView.setText( getString( R.string.activity_plain_text_view_line_height_label ) + round(txtReader.line_space / 10.0, 1) + " em" );
            lineSpaceSeekBar.setValue( txtReader.line_space );
            lineSpaceLinearLayout.setVisibility( View.VISIBLE );
            lineSpaceSeekBar.setVisibility( View.VISIBLE );
        } else {
            lineSpaceLinearLayout.setVisibility( View.GONE );
            lineSpaceSeekBar.setVisibility( View.GONE );
        }
        // 字間距
        if ( current_seekbar_layout_setting_mode == 5 ) {
            letterSpaceTextView.setText( getString( R.string.activity_plain_text_view_word_space_label ) + txtReader.letter_space + " px");
            letterSpaceSeekBar.setValue( txtReader.letter_space );
            letterSpaceLinearLayout.setVisibility( View.VISIBLE );
            letterSpaceSeekBar.setVisibility( View.VISIBLE );
        } else {
            letterSpaceLinearLayout.setVisibility( View.GONE );
            letterSpaceSeekBar.setVisibility( View.GONE );
        }
        // padding 預覽介面與相關設定調整
        if ( current_seekbar_layout_setting_mode == 6 ) {

            EditText mPaddingTopEditText = findViewById(R.id.editText_padding_top);
            EditText mPaddingBottomEditText = findViewById(R.id.editText_padding_bottom);
            EditText mPaddingLeftEditText = findViewById(R.id.editText_padding_left);
            EditText mPaddingRightEditText = findViewById(R.id.editText_padding_right);

            //從Tag取得邊框選項的名稱
            TextView border_spinner_textView = findViewById(R.id.border_spinner_textView);
            // The view's tag must hold a String[] of border names, and border_option must index
            // inside it.
            border_spinner_textView.setText( ( (String[]) border_spinner_textView.getTag() )[border_option] );

            mPaddingLeftEditText.setText( String.valueOf(txtReader.display_padding_left) );
            mPaddingTopEditText.setText( String.valueOf(txtReader.display_padding_top) );
            mPaddingRightEditText.setText( String.valueOf(txtReader.display_padding_right) );
            mPaddingBottomEditText.setText( String.valueOf(txtReader.display_padding_bottom) );

            // The preview is refreshed from the current txtReader paddings each time mode 6 opens.
            preview_padding_redraw();
        }

    }

    /**
     * Allowed ranges are -24 to 48 for EPUB and 0 to 72 for TXT. A failed check shows a toast and
     * returns false. Any other mBookFormat value passes unchecked.
     */
    public boolean check_value_of_padding( int value ) {
        if ( mBookFormat == 1 ) {//EPUB
            if ( value < -24 ) {
                toast_short("錯誤！數值下限: -24");
                return false;
            } else if ( value > 48 ) {
                toast_short("錯誤！數值上限: 48");
                return false;
            }
        } else if ( mBookFormat == 0 ) {//TXT
            if ( value < 0 ) {
                toast_short("錯誤！數值下限: 0");
                return false;
            } else if ( value > 72 ) {
                toast_short("錯誤！數值上限: 72");
                return false;
            }
        }
        return true;
    }

    public void button_reset_padding( View v ) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(PlainTextViewActivity.this, default_alertDialog_theme);
        builder.setTitle("確定重設初始狀態？");
        builder
                .setPositiveButton( getString(R.string.code_sure),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Only TXT in WebView mode (txt_freescroll == 0) resets to a top
                                // padding of 12. Every other mode resets all four sides to 0.
                                if ( mBookFormat == 0 && txtReader.txt_freescroll == 0 ) {
                                    set_padding_of_reading_screen_config( 0, 12, 0, 0, mBookFormat, border_option );
                                } else {
                                    set_padding_of_reading_screen_config( 0, 0, 0, 0, mBookFormat, border_option );
                                }
                                reading_screen_redraw();
                                dialog.dismiss();
                            }
                        });

        builder
                .setNegativeButton( getString(R.string.code_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick( DialogInterface dialog, int id ) {
                                dialog.dismiss();
                            }
                        });

        //建立警告對話盒
        final AlertDialog dialog = builder.create();
        //导航栏隐藏代码，加载在show()之前
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // The window is shown while unfocusable so the system bars stay hidden. The activity's UI
        // flags are then copied, and only after that is focus restored so the buttons respond.
        dialog.show();
        //套用Activity目前的SystemUiVisibility標記
        dialog.getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
        //恢復對話框的focusable屬性
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    //閱讀畫面的邊界調整
    public void button_add_min_of_padding_of_reading_screen( View v ) {

        // Each button moves one side by exactly 1. A step that leaves the allowed range is
        // rejected with a toast and nothing is saved.
        int id = v.getId();
        if ( id == R.id.button_add_padding_left ) {
            int left_plus = txtReader.display_padding_left + 1;
            if ( check_value_of_padding( left_plus ) ) {
                // Mode numbers: 0 is left, 1 is top, 2 is right, 3 is bottom.
                set_padding_of_reading_screen( left_plus, 0 );
            }
        } else if ( id == R.id.button_add_padding_top ) {
            int top_plus = txtReader.display_padding_top + 1;
            if ( check_value_of_padding( top_plus ) ) {
                set_padding_of_reading_screen( top_plus, 1 );
            }
        } else if ( id == R.id.button_add_padding_right ) {
            int right_plus = txtReader.display_padding_right + 1;
            if ( check_value_of_padding( right_plus ) ) {
                set_padding_of_reading_screen( right_plus, 2 );
            }
        } else if ( id == R.id.button_add_padding_bottom ) {
            int bottom_plus = txtReader.display_padding_bottom + 1;
            if ( check_value_of_padding( bottom_plus ) ) {
                set_padding_of_reading_screen( bottom_plus, 3 );
            }
        } else if ( id == R.id.button_min_padding_left ) {
            int left_min = txtReader.display_padding_left - 1;
            if ( check_value_of_padding( left_min ) ) {
                set_padding_of_reading_screen( left_min, 0 );
            }
        } else if ( id == R.id.button_min_padding_top ) {
            int top_min = txtReader.display_padding_top - 1;
            if ( check_value_of_padding( top_min ) ) {
                set_padding_of_reading_screen( top_min, 1 );
            }
        } else if ( id == R.id.button_min_padding_right ) {
            int right_min = txtReader.display_padding_right - 1;
            if ( check_value_of_padding( right_min ) ) {
                set_padding_of_reading_screen( right_min, 2 );
            }
        } else if ( id == R.id.button_min_padding_bottom ) {
            int bottom_min = txtReader.display_padding_bottom - 1;
            if ( check_value_of_padding( bottom_min ) ) {
                set_padding_of_reading_screen( bottom_min, 3 );
            }
        }

    }

    /**
     * Replaces one side with the clamped value, keeps the other three from txtReader, saves all
     * four, then redraws.
     */
    public void set_padding_of_reading_screen( int value, int mode_number ) {

        int top_value, bottom_value, left_value, right_value;

        // Clamps to the same per-format ranges as check_value_of_padding, so direct callers that
        // skip the check still cannot store an out-of-range value. Formats other than 0 and 1 are
        // not clamped.
        if ( mBookFormat == 0 ) {//TXT
            if ( value < 0 )  { value = 0; }
            if ( value > 72 ) { value = 72; }
        } else if ( mBookFormat == 1 ) {//EPUB
            if ( value < -24 ) { value = -24; }
            if ( value > 48 )  { value = 48; }
        }

        switch ( mode_number ) {
            case 0:
                left_value = value;
                top_value = txtReader.display_padding_top;
                right_value = txtReader.display_padding_right;
                bottom_value = txtReader.display_padding_bottom;
                break;
            case 1:
                left_value = txtReader.display_padding_left;
                top_value = value;
                right_value = txtReader.display_padding_right;
                bottom_value = txtReader.display_padding_bottom;
                break;
            case 2:
                left_value = txtReader.display_padding_left;
                top_value = txtReader.display_padding_top;
                right_value = value;
                bottom_value = txtReader.display_padding_bottom;
                break;
            case 3:
                left_value = txtReader.display_padding_left;
                top_value = txtReader.display_padding_top;
                right_value = txtReader.display_padding_right;
                bottom_value = value;
                break;
            // An unknown mode_number saves nothing, but the screen is still redrawn.
            default://不存在的方向，不更改設定但仍重繪
                reading_screen_redraw();
                return;
        }

        set_padding_of_reading_screen_config( left_value, top_value, right_value, bottom_value, mBookFormat,
                                              border_option );
        reading_screen_redraw();
    }

    /**
     * Reloads whichever view the current format and scroll mode use, so padding or layout changes
     * become visible.
     */
    public void reading_screen_redraw() {
        // The try covers only starting the reload. Exceptions thrown inside the worker thread are
        // not caught here.
        try {
            if (mBookFormat == 0) {//書籍是TXT時
                if (txtReader.txt_freescroll == 0) {//WebView模式

                    load_webview(mBookProgress, 1, false, "reload");

                    //WebView版本需要重新計算MaxProgress
                    Thread t = new Thread( new Runnable(){
                        @Override
                        public void run() {

                            String[] mPartitionEvaluation = ProcessText.MainSplitProcess_backward(book_whole_text, txtReader.width_text_length, txtReader.line_count,
                                                                                      mBookTextLength, mBookMaxLengthPerLine, txtReader.display_vertically);
                            set_book_info(mPartitionEvaluation[0], mBookMd5, "last_page_pos");
                            mBookMaxProgressI = str_to_int(mPartitionEvaluation[0]);

                        }
                    });
                    // A daemon thread does not keep the process alive if the activity exits
                    // mid-calculation.
                    t.setDaemon( true );
                    t.start();

                } else if (txtReader.txt_freescroll == 1) {//RecyclerView模式
                    redraw_recyclerview();
                }
            } else {
                load_resource_webview(mBookProgress, mBookPage, false, "reload");
            }
        } catch (Exception ignore) {}
    }

    /**
     * The preview ImageView's padding mirrors the reading padding, converted from sp to pixels.
     */
    public void preview_padding_redraw() {

        ImageView preview_view = findViewById( R.id.preview_padding );
        int padding_offset = 0;
        // EPUB padding runs from -24 to 48 while TXT runs from 0 to 72, so adding 24 for non-TXT
        // books maps both onto the same 0 to 72 preview scale. For example, EPUB -24 previews as 0
        // sp and EPUB 48 previews as 72 sp.
        if ( mBookFormat != 0 ) { padding_offset = 24; }

        preview_view.setPadding( BaseActivity.convertSpToPixel( txtReader.display_padding_left + padding_offset, PlainTextViewActivity.this ),
                                 BaseActivity.convertSpToPixel( txtReader.display_padding_top  + padding_offset, PlainTextViewActivity.this ),
                                 BaseActivity.convertSpToPixel( txtReader.display_padding_right + padding_offset, PlainTextViewActivity.this ),
                                 BaseActivity.convertSpToPixel( txtReader.display_padding_bottom + padding_offset, PlainTextViewActivity.this ) );
        preview_view.requestLayout();

    }

    /**
     * Writes the padding to either the global config or this book's own record. link_config_type 0
     * updates global keys chosen by reader type; any other value stores a per-book
     * "left/top/right/bottom" string such as "10/20/10/20". The border_option link is saved before
     * the branch either way, and the preview is always redrawn at the end.
     */
    public void set_padding_of_reading_screen_config(  int left , int top , int right , int bottom , int preview_type_from_caller , int link_config_type){
        EditText editText_padding_left = (EditText) findViewById(R.id.editText_padding_left);
        EditText editText_padding_top = (EditText) findViewById(R.id.editText_padding_top);
        EditText editText_padding_right = (EditText) findViewById(R.id.editText_padding_right);
        EditText editText_padding_bottom = (EditText) findViewById(R.id.editText_padding_bottom);

        String TABLE_NAME_ext = "";
        if(preview_type_from_caller == 1) TABLE_NAME_ext = "_epub";//目前預覽
        else TABLE_NAME_ext = "_txt";
        // This must come after the epub/txt choice so that free scroll in txt preview overrides
        // "_txt" with "_txt2".
        if(txtReader.txt_freescroll == 1 && preview_type_from_caller == 0) TABLE_NAME_ext = "_txt2";//txt filescroll

        //設定 link config
        set_book_info( String.valueOf(link_config_type) , mBookMd5 , "border_option" );

        //修改系統設定
        if(link_config_type == 0){
            // Only the sides that changed are saved and have their text field rewritten; unchanged
            // sides keep their current field text.
            if( txtReader.display_padding_left != left ){
                set_config_int( left , "display_padding_left" + TABLE_NAME_ext );
                txtReader.display_padding_left = left;
                editText_padding_left.setText(String.valueOf(left));
            }
            if( txtReader.display_padding_top != top ){
                set_config_int( top , "display_padding_top" + TABLE_NAME_ext );
                txtReader.display_padding_top = top;
                editText_padding_top.setText(String.valueOf(top));
            }
            if( txtReader.display_padding_right != right ){
                set_config_int( right , "display_padding_right" + TABLE_NAME_ext );
                txtReader.display_padding_right = right;
                editText_padding_right.setText(String.valueOf(right));
            }
            if( txtReader.display_padding_bottom != bottom ){
                set_config_int( bottom  , "display_padding_bottom" + TABLE_NAME_ext );
                txtReader.display_padding_bottom = bottom;
                editText_padding_bottom.setText(String.valueOf(bottom));
            }

        }else{//套用自設定書本配置
            // All four fields are rewritten here, even when their values did not change.
            set_book_info( String.valueOf( left + "/" + top + "/" + right + "/" + bottom ) , mBookMd5 , "padding" );
            editText_padding_left.setText(String.valueOf(left));
            editText_padding_top.setText(String.valueOf(top));
            editText_padding_right.setText(String.valueOf(right));
            editText_padding_bottom.setText(String.valueOf(bottom));


            //套用至目前閱讀畫面
            txtReader.display_padding_left = left;
            txtReader.display_padding_top = top;
            txtReader.display_padding_right = right;
            txtReader.display_padding_bottom = bottom;

        }
        preview_padding_redraw();
    }

    /**
     * Steps the slider picked by current_seekbar_layout_setting_mode (1–5) by add_num; any other
     * mode does nothing. The value is truncated to int first, so 12.5 + 1 becomes 13. A step
     * outside [min, max], or a slider whose max is 0, is dropped rather than clamped.
     */
    public void seekbar_add_control (int add_num){
        Slider seekBar_width_length = (Slider) findViewById(R.id.seekBar_width_length);
        Slider seekBar_line_count = (Slider) findViewById(R.id.seekBar_line_count);
        Slider seekBar_font_size = (Slider) findViewById(R.id.seekBar_font_size);
        Slider seekBar_line_space = (Slider) findViewById(R.id.seekBar_line_space);
        Slider seekBar_letter_space = (Slider) findViewById(R.id.seekBar_letter_space);
        Slider seekBar = null;
        switch (current_seekbar_layout_setting_mode){
            case 1 : seekBar = seekBar_width_length; break;
            case 2 : seekBar = seekBar_line_count; break;
            case 3 : seekBar = seekBar_font_size; break;
            case 4 : seekBar = seekBar_line_space; break;
            case 5 : seekBar = seekBar_letter_space; break;
        }
        if( seekBar != null ){
            int max = (int) seekBar.getValueTo();
            int min = (int) seekBar.getValueFrom();
            int n = (int) seekBar.getValue();
            n += add_num;
            int limit = n;
            if( max != 0 && limit <= max && limit >= min ) {
                // The tag is set before setValue so it is already in place when the value changes.
                seekBar.setTag("fromButton");//軟體操作
                seekBar.setValue(limit);
            }
        }
    }

    public void button_add_seekbar(View v) {
        seekbar_add_control(1);
    }

    public void button_min_seekbar(View v) {
        seekbar_add_control(-1);
    }

    /**
     * Each of these buttons hides the button row before it opens its setting. The border button
     * passes 6, which is outside the 1–5 range that seekbar_add_control handles.
     */
    public void border_button_width_length_onClick(View v){
        HorizontalScrollView font_size_setting_button_scrollview = (HorizontalScrollView) findViewById(  R.id.font_size_setting_button_scrollview );
        font_size_setting_button_scrollview.setVisibility( View.GONE );
        show_target_font_size_element(  6  );//修改文局位置
    }

    public void font_size_button_width_length_onClick(View v){
        HorizontalScrollView font_size_setting_button_scrollview = (HorizontalScrollView) findViewById(  R.id.font_size_setting_button_scrollview );
        font_size_setting_button_scrollview.setVisibility( View.GONE );
        show_target_font_size_element(  1  );
    }

    public void font_size_button_line_count_onClick(View v){
        HorizontalScrollView font_size_setting_button_scrollview = (HorizontalScrollView) findViewById(  R.id.font_size_setting_button_scrollview );
        font_size_setting_button_scrollview.setVisibility( View.GONE );
        show_target_font_size_element(  2  );
    }

    public void font_size_button_font_size_onClick(View v){
        HorizontalScrollView font_size_setting_button_scrollview = (HorizontalScrollView) findViewById(  R.id.font_size_setting_button_scrollview );
        font_size_setting_button_scrollview.setVisibility( View.GONE );
        show_target_font_size_element(  3  );
    }

    public void font_size_button_line_height_onClick(View v){
        HorizontalScrollView font_size_setting_button_scrollview = (HorizontalScrollView) findViewById(  R.id.font_size_setting_button_scrollview );
        font_size_setting_button_scrollview.setVisibility( View.GONE );
        show_target_font_size_element(  4  );
    }

    public void font_size_button_letter_space_onClick(View v){
        HorizontalScrollView font_size_setting_button_scrollview = (HorizontalScrollView) findViewById(  R.id.font_size_setting_button_scrollview );
        font_size_setting_button_scrollview.setVisibility( View.GONE );
        show_target_font_size_element(  5  );
    }

    /**
     * Entering full screen happens only from state 0. When the table is visible, the table and the
     * fab container slide out and are set GONE 100 ms later, so the animation starts before the
     * views disappear. Otherwise both are hidden at once with no animation.
     */
    public void close_table_layout( boolean full_screen_mode ){//true:全螢幕 false:關閉
        if (mFull_screen == 0 && full_screen_mode  ) {
            if (getSupportActionBar() != null) {
                hideActionBar();
            }
            mFull_screen = 1;
        }
        final TableLayout tbl = (TableLayout) findViewById(R.id.tableLayout);
        final LinearLayout fab_container = (LinearLayout)findViewById(R.id.fab_container);
        if (tbl.getVisibility() == View.VISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(this,R.anim.slide_out_to_bottom);
            tbl.startAnimation(animation);
            // The Handler is bound to the calling thread's looper, which is the UI thread for
            // click handlers.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    tbl.setVisibility(View.GONE);
                }
            }, 100L);

            animation = AnimationUtils.loadAnimation(this,R.anim.slide_out_to_right);
            fab_container.startAnimation(animation);
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    fab_container.setVisibility(View.GONE);
                }
            }, 100L);

        }else{
            tbl.setVisibility( View.GONE );
            fab_container.setVisibility(View.GONE);//隱藏文字設定
        }
    }

    public void close_search_layout(){
        FrameLayout floatWindow_search = (FrameLayout) findViewById(R.id.floatWindow_search);
        floatWindow_search.setVisibility( View.GONE );
    }

    public void close_tab_layout(){
        FrameLayout floatWindow = (FrameLayout) findViewById(R.id.floatWindow);
        floatWindow.setVisibility( View.GONE );
        close_ime();
    }

    /**
     * Does nothing when no view has focus, because there is no window token to pass.
     */
    public void close_ime(){
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Pending callbacks are removed and txtReader's references back to this activity and its
     * toasts are cleared before super.onDestroy(). Without this, queued work could run against a
     * destroyed activity and txtReader would keep it reachable.
     */
    @Override
    protected void onDestroy() {
        loading_WebView_handler.removeCallbacksAndMessages(null);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tts_page_flip_receiver);
        txtReader.plainTextViewActivity = null;
        txtReader.myLongToast = null;
        txtReader.myShortToast = null;

        super.onDestroy();
        System.gc();
    }

    void hideActionBar() {
        final Toolbar mToolbar =  (Toolbar)  findViewById(R.id.toolbar2);

        System.out.println("mToolbarHeight" + mToolbarHeight );
        // A call made while the other animation is still running is ignored, not queued. The tags
        // are written only after this check, so they always describe the animation that actually
        // starts.
        if (mVaActionBar != null && mVaActionBar.isRunning()) return;//異步
        mToolbar.setTag(R.string.constant_toolbar_mode_tag, 0);
        mToolbar.setTag(R.string.constant_toolbar_height_tag, mToolbarHeight);
        System.out.println("anim toolbar");
        // Shrinks the toolbar by setting its layout height on each frame. The ActionBar is hidden
        // only at the end, so the toolbar stays visible while it shrinks.
        mVaActionBar = ValueAnimator.ofInt(mToolbarHeight, 0);
        mVaActionBar.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mToolbar.getLayoutParams();
                    layoutParams.height = (Integer) animation.getAnimatedValue();
                    mToolbar.requestLayout();

            }
        });

        mVaActionBar.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mToolbar.requestLayout();
                if (getSupportActionBar() != null) getSupportActionBar().hide();
            }

        });

        mVaActionBar.setDuration(mAnimDuration);
        mVaActionBar.start();
    }

    void showActionBar() {
        final Toolbar mToolbar =  (Toolbar)  findViewById(R.id.toolbar2);
        if (mVaActionBar != null && mVaActionBar.isRunning()) return;//異步
        mToolbar.setTag(R.string.constant_toolbar_mode_tag, 1);
        mToolbar.setTag(R.string.constant_toolbar_height_tag, mToolbarHeight);
        // Grows the toolbar from 0 to its full height. The ActionBar is shown when the animation
        // starts, so the growth is visible.
        mVaActionBar = ValueAnimator.ofInt( 0 ,  mToolbarHeight  );
        mVaActionBar.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mToolbar.getLayoutParams();
                layoutParams.height = (Integer) animation.getAnimatedValue();
                mToolbar.requestLayout();
            }
        });
        mVaActionBar.addListener(new AnimatorListenerAdapter() {
             @Override


            public void onAnimationStart(Animator animation) {
                  super.onAnimationStart(animation);
                if (getSupportActionBar() != null) getSupportActionBar().show();

            }
        });

        mVaActionBar.setDuration(mAnimDuration);
        mVaActionBar.start();
    }

    /**
     * ASCII a–z map to A–Z by subtracting 32. Chars above 32767 become negative after the short
     * cast, so the negative ranges match only high code points. Those are shifted by a fixed
     * offset or mapped to single ASCII symbols. Every other char is returned unchanged.
     */
    public static char char_to_upper(char char_c)
    {
        short char_s = (short) char_c;

        if(char_s >= 97 && char_s <= 122) char_s -= 32;
        else if(char_s >= -240 && char_s <= -231)  char_s = (short) ( char_s  + 288 );
        else if(char_s >= -191 && char_s <= -166)  char_s = (short) ( char_s  + 288 - 32 );
        else if( (char_s >= -223 && char_s <= -198) || (char_s >= -255 && char_s <= -243) || (char_s >= -230 && char_s <= -224) )  char_s = (short) ( char_s  + 288 );//繁體
        else if( char_s == -241 ) return '/';
        else if( char_s == 12288 ) return ' ';
        else if( char_s == 12308 ) return '[';
        else if( char_s == 12309 ) return ']';
        else if( char_s == -193 ) return '_';
        else if( char_s == -165 ) return '{';
        else if( char_s == -163 ) return '}';
        else if( char_s == -162 ) return '~';

        return (char)char_s;
    }

    public int get_default_font_length( int webview_width , int html_size_title , int now_txt_font_len)//獲取文字長度
    {
        // Example: a width of 720 with a size of 36 gives 720 / 36 - 2 = 18. Any result below 1
        // keeps now_txt_font_len. A zero html_size_title with a positive width gives infinity,
        // which the int cast turns into Integer.MAX_VALUE.
        float default_size = ( (float)webview_width / (float)html_size_title ) - 2;
        if(default_size < 1) return now_txt_font_len;
        else return (int) default_size;
    }

    public long get_page_flip_time_in_ms(int page_turn_type_int){//翻頁間隔時間
        // Type 1 gives 200 ms and type 5 gives 500 ms. Every other value, including unknown types,
        // gives 250 ms.
        long i = 250;
        if(page_turn_type_int == 1) i = 200;
        else if(page_turn_type_int == 2) i = 250;
        else if(page_turn_type_int == 3) i = 250;
        else if(page_turn_type_int == 4) i = 250;
        else if(page_turn_type_int == 5) i = 500;
        else if(page_turn_type_int == 6) i = 250 ;
        else i = 250 ;
        return  i;
    }

    /**
     * mPostion stays -1 until it is assigned. The context-menu listener is registered but adds no
     * items.
     */
    public class SearchListViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        public TextView search_index_textview ;
        public TextView search_progress_textview ;
        public TextView search_chapter_textview ;
        public TextView search_txt_textview ;
        public LinearLayout linearLayout ;
        public LinearLayout linearLayout_index ;
        public int mPostion = -1;
        public SearchListViewHolder(View v) {
            super(v);
            search_index_textview = (TextView) v.findViewById(R.id.search_index_textview);
            search_progress_textview = (TextView) v.findViewById(R.id.search_progress_textview);
            search_chapter_textview = (TextView) v.findViewById(R.id.search_chapter_textview);
            search_txt_textview = (TextView) v.findViewById(R.id.search_txt_textview);
            linearLayout = (LinearLayout) v.findViewById(R.id.linearLayout);
            linearLayout_index = (LinearLayout) v.findViewById(R.id.linearLayout_index);
            v.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        }
    }

    @Override
    public void onDialogDismissed(int dialogId) {

    }
    public class SearchListAdapter extends RecyclerView.Adapter<SearchListViewHolder> {

        @Override
        public SearchListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            View rootview = inflater.inflate(R.layout.listviewitem_search_result, parent, false);

            return new SearchListViewHolder(rootview);
        }

        @Override
        public void onViewRecycled(SearchListViewHolder holder) {
            // Listeners capture the bound position, so they are cleared before the holder is
            // reused.
            holder.itemView.setOnLongClickListener(null);
            holder.itemView.setOnClickListener(null);
            super.onViewRecycled(holder);
        }

        @Override
        public void onBindViewHolder(SearchListViewHolder holder, final int position) {
            // Every field is stored as a string and parsed on each bind, so a non-numeric value
            // throws NumberFormatException here.
            final String snippet_text = search_index_map.get(position).get(0);
            final int search_offset = Integer.parseInt(search_index_map.get(position).get(1));
            final int search_offset_start = Integer.parseInt(search_index_map.get(position).get(2));
            final int search_byte_len = Integer.parseInt(search_index_map.get(position).get(3));
            final String search_flag = search_index_map.get(position).get(4);
            // Item 5 (chapter) is only read for format 1, the epub layout described on
            // search_index_map.
            int current_chapter = mBookFormat == 1 ? Integer.parseInt(search_index_map.get(position).get(5)) : 0;
            final String search_progress_text;

            if(mBookFormat == 1){
                int current_index = Integer.parseInt(search_index_map.get(position).get(6));
                int search_offset_html = search_index_html_map[current_chapter][current_index];
                int current_chp_size_html = search_index_html_map[current_chapter][search_index_html_map[current_chapter].length-1];
                // For format 1 the percentage is (column 5 + column 4 × match offset / chapter
                // size) × 100 / total chapters, and the last entry of the chapter's row serves as
                // the chapter size. The double cast makes that division fractional. For example,
                // with 3 and 1 in the columns, offset 50 of 200 and 10 chapters, this gives (3 +
                // 0.25) × 100 / 10 = 32.5%.
                search_progress_text = ProcessText.get_percent_str_short(String.valueOf(round((str_to_int(epub_list_info_array[current_chapter][5]) + (double) (str_to_int(epub_list_info_array[current_chapter][4]) * search_offset_html)/ current_chp_size_html)*100/epub_total_chapter_size,2)))+"%";
            } else {
                // Plain text uses the absolute offset. For example, offset 2500 of 10000
                // characters shows 25%.
                search_progress_text = ProcessText.get_percent_str_short(String.valueOf(round(search_offset * 100.0 / mBookTextLength, 2)))+"%";
            }

            // The snippet in item 0 starts at item 2, so this is the match's position inside the
            // snippet. For example, a start of 100, a match at 130 and a length of 4 split the
            // snippet as [0,30), [30,34) and [34,end). substring throws unless start ≤ match and
            // match + length ≤ snippet length.
            int formatted_search_result_offset = search_offset - search_offset_start;
            String formatted_search_result_text_before = ProcessText.trim_space_start(snippet_text.substring(0,formatted_search_result_offset));
            String formatted_search_result_text_after = ProcessText.trim_space_end(snippet_text.substring(formatted_search_result_offset+search_byte_len));
            String formatted_search_result_text = snippet_text.substring(formatted_search_result_offset,formatted_search_result_offset+search_byte_len);

            // The ellipses mark snippets cut at either end. They are added before the spans are
            // placed, so the span offsets below already include them.
            if(search_flag.contains("|start|"))
                formatted_search_result_text_before = "…" + formatted_search_result_text_before;
            if(search_flag.contains("|end|"))
                formatted_search_result_text_after = formatted_search_result_text_after + "…";

            // Holders are reused, so the background is reset first; otherwise a recycled row would
            // keep another row's outline.
            holder.mPostion = position;
            holder.linearLayout.setBackgroundColor(Color.TRANSPARENT);
            holder.search_index_textview.setText(String.valueOf(position+1));

            // Only the last jumped-to result gets the semi-transparent stroke outline.
            if(position == temp_searchListView_clicked_position){
                ShapeDrawable rectShapeDrawable = new ShapeDrawable();

                // get defined rectangle shape
                rectShapeDrawable.setShape(new RectShape());

                rectShapeDrawable.getPaint().setColor(Color.argb(128,0,0,0));
                rectShapeDrawable.getPaint().setStrokeWidth(10f);
                rectShapeDrawable.getPaint().setStyle(Paint.Style.STROKE);

                holder.linearLayout.setBackground(rectShapeDrawable);
            }

            holder.search_progress_textview.setText(search_progress_text);
            String temp_title_text = "";

            if(mBookFormat == 0){
                int pos = -1;

                // Chapter starts must be ascending. This picks the last chapter whose start is
                // strictly below the match. With starts 0, 500 and 900, offset 600 gives chapter 1
                // and offset 500 gives chapter 0. Offset 0 matches nothing and falls through to
                // the position label.
                for(int i = 0;i<chapter_index_map.size();i++){
                    if(search_offset > Integer.parseInt(chapter_index_map.get(i).get(1))){
                        if(((i+1)<chapter_index_map.size())&&(Integer.parseInt(chapter_index_map.get(i+1).get(1)) < search_offset)){
                            continue;
                        } else {
                            pos = i;
                            break;
                        }
                    }
                }

                if((pos >= 0) && (chapter_index_map.size() > pos)){
                    temp_title_text = chapter_index_map.get(pos).get(0);
                } else {
                    temp_title_text = positionString[lang_code] + search_offset;
                }
            } else {
                // The title comes from epub_chapter_title keyed by the chapter number as a string.
                // If it is missing or empty, a "chapter N/position M" label is built instead.
                if(search_index_map.get(position).size() >= 6) {
                    current_chapter = Integer.parseInt(search_index_map.get(position).get(5));

                    if((epub_chapter_title != null) && epub_chapter_title.containsKey(String.valueOf(current_chapter))){
                        temp_title_text = epub_chapter_title.get(String.valueOf(current_chapter));
                    }
                } else {
                    current_chapter = -1;
                }
                if((temp_title_text == null) || (temp_title_text.equals(""))){
                    temp_title_text = chapterString[lang_code]+current_chapter+"/"+positionString[lang_code]+search_offset;
                }
            }

            holder.search_chapter_textview.setText(temp_title_text);
            // All three spans cover exactly the match: they start after the (possibly
            // ellipsis-prefixed) leading text and run for the match's length.
            SpannableString sp = new SpannableString(formatted_search_result_text_before+formatted_search_result_text+formatted_search_result_text_after);
            sp.setSpan(new ForegroundColorSpan(Color.rgb(255,64,0)), formatted_search_result_text_before.length(), formatted_search_result_text_before.length()+formatted_search_result_text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sp.setSpan(new BackgroundColorSpan(Color.rgb(255,240,0)), formatted_search_result_text_before.length(), formatted_search_result_text_before.length()+formatted_search_result_text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sp.setSpan(new StyleSpan(Typeface.BOLD), formatted_search_result_text_before.length(), formatted_search_result_text_before.length()+formatted_search_result_text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            holder.search_txt_textview.setText(sp);

            // A click shows the search-list menu button again, then jumps, asking first only when
            // confirm_jump is 1.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(show_searchList_button != null){
                        show_searchList_button.setVisible(true);
                        show_searchList_button.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    }

                    if(position !=-1){
                        if(((TxtReader)getApplicationContext()).confirm_jump==1) {
                            AlertDialog.Builder alertdialog = new AlertDialog.Builder(PlainTextViewActivity.this, default_alertDialog_theme);
                            LinearLayout.LayoutParams dialog_layout = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT
                            );

                            final TextView tv = new TextView(PlainTextViewActivity.this);
                            final float dialog_margin_dp = 15f;
                            final int dialog_margin_px = convertSpToPixel(dialog_margin_dp,PlainTextViewActivity.this);

                            tv.setTextIsSelectable(true);
                            // Item numbers shown are 1-based. Plain text shows the match offset
                            // and epub shows the chapter number plus one.
                            tv.setText("確定跳轉？"+"\n\n項目："+(position+1) + ((mBookFormat == 0) ? ("\n位置："+search_index_map.get(position).get(1)) : ("\n章節："+(str_to_int(search_index_map.get(position).get(5))+1))));

                            CheckBox checkBox = new MaterialCheckBox(PlainTextViewActivity.this);
                            checkBox.setText("不再彈窗提醒");
                            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    // The choice is stored as soon as the box changes, even if the
                                    // dialog is then cancelled.
                                    if(isChecked){
                                        ((TxtReader)getApplicationContext()).confirm_jump=0;
                                        set_config_int(0,"confirm_jump");
                                    }
                                    else{
                                        ((TxtReader)getApplicationContext()).confirm_jump=1;
                                        set_config_int(1,"confirm_jump");
                                    }

                                }

                            });

                            LinearLayout dialog_content = new LinearLayout(PlainTextViewActivity.this);
                            dialog_content.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) dialog_content.getLayoutParams();
                            params.setMargins(dialog_margin_px, dialog_margin_px, dialog_margin_px, dialog_margin_px);
                            dialog_content.setOrientation(LinearLayout.VERTICAL);
                            ScrollView sv = new ScrollView(PlainTextViewActivity.this);
                            sv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            sv.setScrollbarFadingEnabled(false);
                            sv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
                            dialog_content.addView(tv, dialog_layout);
                            dialog_content.addView(checkBox,dialog_layout);
                            sv.addView(dialog_content);

                            alertdialog.setView(sv)
                                    .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            highlight_keyword = true;
                                            if(mBookFormat == 1) {
                                                // Epub jumps by result index. Plain text jumps to
                                                // the snippet start (item 2), not to the match
                                                // offset.
                                                onFragmentInteraction(new String[]{"jumptoelement", String.valueOf(position)});
                                            } else {
                                                onFragmentInteraction(new String[]{"jump", String.valueOf(search_index_map.get(position).get(2))});
                                            }

                                            // Stored so the next bind outlines this row.
                                            temp_searchListView_clicked_position = position;
                                            close_ime();
                                        }
                                    })
                                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    })
                                    .setOnCancelListener(
                                            new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialog) {
                                                }
                                            });

                            final AlertDialog dialog = alertdialog.create();

                            // show without focus and copy the activity's system UI visibility to the dialog
                            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                            dialog.show();
                            dialog.getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
                            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE); // remove flag after popup
                        } else {
                            highlight_keyword = true;
                            if(mBookFormat == 1) {
                                onFragmentInteraction(new String[]{"jumptoelement", String.valueOf(position)});
                            } else {
                                onFragmentInteraction(new String[]{"jump", String.valueOf(search_index_map.get(position).get(2))});
                            }

                            temp_searchListView_clicked_position = position; // for background color
                            close_ime();
                        }

                    }
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    if(position !=-1){
                        // This copies the displayed text, ellipses included.
                        String text_plain = ((TextView)(v.findViewById(R.id.search_txt_textview))).getText().toString();

                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        //  ClipData 是一个用于 copy-paste 的数据结构
                        ClipData clip = ClipData.newPlainText("WBREADER_TEXT", text_plain);  //  "WBREADER_TEXT" is label

                        try{
                            clipboard.setPrimaryClip(clip);
                            toast_short("已複製第"+(position+1)+"項之文字！");
                        } catch(Exception e){
                            e.printStackTrace();
                        }
                    }

                    return true;
                }
            });

        }

        @Override
        public int getItemCount() {
            // search_index_map must be set before the adapter is attached.
            return search_index_map.size();
        }
    }



  //JS控制器 此处用来实现JS部分的controller可调用函数 |||| 用于实现网页内部JS和Android控制器通讯
    /**
     * Methods here are called from page script through the WebView bridge, not on the UI thread,
     * so anything touching views is posted with runOnUiThread.
     */
    public class JavaScriptInterface {
        private Context context;
        private PlainTextViewActivity activity;
        private boolean scrollEventBusy = false;

        public JavaScriptInterface(Context context) {
            activity = (PlainTextViewActivity) this.context;
            this.context = context;
        }

        @JavascriptInterface
        public void play_next(int webViewIndex) {
            play_forward(webViewIndex,0);
        }

        @JavascriptInterface
        public void play_previous(int webViewIndex) {
            play_forward(webViewIndex,1);
        }

        @JavascriptInterface
        public void alert(String message) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void scroll_via_java(final int to_page, final int webViewIndex) {
            // The page script calls in on the WebView's bridge thread; views change on the UI thread.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                runOnUiThread(new Runnable() { @Override public void run() { scroll_via_java(to_page, webViewIndex); } });
                return;
            }

            System.out.println("scroll_via_java called! to page="+to_page);

            WebView temp_WebView = null;
            // Only indexes 1 to 3 map to a web view; any other value is logged and ignored.
            if(webViewIndex == 1) {
                temp_WebView = findViewById(R.id.webView);
            } else if (webViewIndex == 2) {
                temp_WebView = findViewById(R.id.webView2);
            } else if (webViewIndex == 3) {
                temp_WebView = findViewById(R.id.webView3);
            }

            if(temp_WebView == null){
                System.out.println("scroll_via_java called! null webview");
            } else {
                // Pages are 1-based. For example, a width of 1080 and page 3 scroll to x = 2161.
                temp_WebView.scrollTo((temp_WebView.getWidth()*(to_page-1))+1, 0);
            }

        }

    /**
     * Called from page JS with the current page, and run on the UI thread. Overlapping calls are
     * dropped while scrollEventBusy is set, and the flag is cleared at the end.
     */
    @JavascriptInterface
    public void set_Progress(final int current) {
      if (Looper.myLooper() != Looper.getMainLooper()) {
        runOnUiThread(new Runnable() { @Override public void run() { set_Progress(current); } });
        return;
      }
      if (this.scrollEventBusy) return;
      this.scrollEventBusy = true;

      final TextView showProg = findViewById(R.id.show_prog_textView);
      final Slider seekBar_prog_i = findViewById(R.id.seekBar_prog_i);
      final Slider seekBar_prog_current_page = findViewById(R.id.seekBar_prog_current_page);
      final EditText editTextNumberTotal = findViewById(R.id.editTextNumberTotal);
      final EditText editTextNumberPage = findViewById(R.id.editTextNumberPage);
      final TextView bookchapter_textView = findViewById(R.id.bookchapter_textView);
      final TextView bookpage_textView = findViewById(R.id.bookpage_textView);
      final TextView textView_current_prog = findViewById(R.id.textView_current_prog);
      final TextView status_textView = findViewById(R.id.status_textView);
      String current_chapter_title;
      // The empty branches skip all updates when epub info is missing, mBookProgress is outside
      // the chapter list, or mMaxBookPage is still -1.
      if (epub_list_info == null) {
      }else if(mBookProgress >= epub_list_info.length || mBookProgress < 0) {
      }else if(mMaxBookPage == -1) {
      }else {
        // Column 5 of a chapter row is parsed as that chapter's start progress.
        int current_chapter_start_progress = str_to_int(epub_list_info_array[mBookProgress][5]);
        current_chapter_title = chapterString[lang_code] + (mBookProgress + 1);
        // A stored title replaces the numbered default.
        if(epub_chapter_title.containsKey(String.valueOf(mBookProgress))) {
          current_chapter_title = epub_chapter_title.get(String.valueOf(mBookProgress));
        }


        try {
          if(txtReader.epub_pagination == 1) {
            // Saved progress is chapter start plus the page share of the chapter size, e.g. start
            // 100, size 40, page 5 of 10 gives 120.0; the percent shown is that value times 100
            // over epub_total_chapter_size.
            set_progress_int(mBookProgress, current, current_chapter_start_progress + ((float)(epub_current_chapter_size * current) / mMaxBookPage), mBookMd5);
            if(txtReader.display_status_method == 1){//进度百分比模式
              bookpage_textView.setText(get_percent_str(String.valueOf(round((current_chapter_start_progress + ((double)(epub_current_chapter_size * current) / mMaxBookPage)) * 100.0 / epub_total_chapter_size,3))) + " %");
              if(current <= mMaxBookPage && mMaxBookPage > 0){showProg.setText(get_percent_str(String.valueOf(round(current * 100.0 / mMaxBookPage,3))) + " %");
              }else{showProg.setText("--.--- %");}
            }else if(txtReader.display_status_method == 2){//页面数量模式
              bookpage_textView.setText(get_percent_str(String.valueOf(round((current_chapter_start_progress + ((double)(epub_current_chapter_size * current) / mMaxBookPage)) * 100.0 / epub_total_chapter_size,3))) + " %");
              if(current <= mMaxBookPage && mMaxBookPage > 0){showProg.setText(current + "/" + mMaxBookPage);
              }else{showProg.setText(current + "/-");}
            }else {//章节进度模式
              showProg.setText(get_percent_str(String.valueOf(round((current_chapter_start_progress + ((double)(epub_current_chapter_size * current) / mMaxBookPage)) * 100.0 / epub_total_chapter_size,3))) + " %");
              bookpage_textView.setText(current +"/"+ (mMaxBookPage));
            }
            if(current <= mMaxBookPage && current >= 1){
              // Same ordering as in set_ScrollProgress, so the value never lies beyond valueTo
              // while the range changes.
              if (seekBar_prog_current_page.getValueTo() > current) {
                seekBar_prog_current_page.setValue(current);
                seekBar_prog_current_page.setValueTo(mMaxBookPage);
              } else {
                if(mMaxBookPage < 1){mMaxBookPage = 1;}
                seekBar_prog_current_page.setValue(0);
                seekBar_prog_current_page.setValueTo(mMaxBookPage);
                seekBar_prog_current_page.setValue(current);
              }
              editTextNumberPage.setText(String.valueOf(current));
              textView_current_prog.setText("/" + mMaxBookPage + ")");
            }
          }
          status_textView.setText((mBookProgress + 1) + "/" + mBookTextLength);
          bookchapter_textView.setText(current_chapter_title);
          seekBar_prog_i.setValue(mBookProgress + 1);
          editTextNumberTotal.setText(String.valueOf(mBookProgress + 1));
        }
        catch (Exception e){e.printStackTrace();}
      }
      this.scrollEventBusy = false;
    }

    @JavascriptInterface
    public void switch_Chapter(final int current) {
      // The page script calls in on the WebView's bridge thread; views change on the UI thread.
      if (Looper.myLooper() != Looper.getMainLooper()) {
        runOnUiThread(new Runnable() { @Override public void run() { switch_Chapter(current); } });
        return;
      }
      // 0 moves to the previous chapter and 1 to the next; other values do nothing.
      if (current == 0) {
        //previous chapter 前章节
        PlainTextViewActivity.this.play_previous();
      } else if (current == 1) {
        //next chapter  下一章
        PlainTextViewActivity.this.play_next();
      }
    }

    @JavascriptInterface
    public void set_ScrollProgress(final int Scroll_pos, final int Max_pos, final int Sender, final boolean Must_Saving) {
      // The page script calls in on the WebView's bridge thread; views change on the UI thread.
      if (Looper.myLooper() != Looper.getMainLooper()) {
        runOnUiThread(new Runnable() { @Override public void run() { set_ScrollProgress(Scroll_pos, Max_pos, Sender, Must_Saving); } });
        return;
      }
      if (this.scrollEventBusy) return;
      this.scrollEventBusy = true;
      final TextView showProg = findViewById(R.id.show_prog_textView);
      final Slider seekBar_prog_i = findViewById(R.id.seekBar_prog_i);

      final TextView bookchapter_textView = findViewById(R.id.bookchapter_textView);
      final TextView bookpage_textView = findViewById(R.id.bookpage_textView);

      FrameLayout floatWindow_seek = findViewById(R.id.floatWindow_seek);
      if(Max_pos < Scroll_pos){this.scrollEventBusy = false; return;}// 如果scroll_pos大于max_pos就不作处理
      WebView current_re_WebView=null;
      if (Sender == 1) {//发送的是webView对象
        current_re_WebView = findViewById(R.id.webView);
      } else if (Sender == 2) {//发送的是webView2对象
        current_re_WebView = findViewById(R.id.webView2);
      } else if (Sender == 3) {//发送的是webView3对象
        current_re_WebView = findViewById(R.id.webView3);
      }
      // Only the WebView now on screen may move progress; scroll events from the preloaded
      // previous or next WebView are dropped here.
      if(current_re_WebView != null && current_re_WebView.equals(current_WebView)
              && epub_list_info_array != null && mBookProgress >= 0 && mBookProgress < epub_list_info_array.length){//确保原始信号来源是当前WEB
        int current_chapter_start_progress = str_to_int(epub_list_info_array[mBookProgress][5]);
        // Float progress is chapter start plus the scrolled share of the chapter size, e.g. start
        // 100, size 40, scroll 300 of 1200 gives 110.0; a chapter with no scroll range gives 100.
        epub_scroll_temp_progress_value = current_chapter_start_progress + ((float)epub_current_chapter_size * (Max_pos > 0 ? (float)Scroll_pos / Max_pos : 0));
        long timestamp_now = System.currentTimeMillis()/1000;
        // Timestamps are whole seconds, so saving happens at most about once per second unless
        // Must_Saving forces it; the display below updates on every event.
        if(timestamp_now - epub_scroll_temp_progress_timestamp >= 1 || Must_Saving) {//每秒或指定时才保存
          set_progress_int(mBookProgress, Scroll_pos, epub_scroll_temp_progress_value, mBookMd5);
          epub_scroll_temp_progress_timestamp = System.currentTimeMillis()/1000;
          if(txtReader.display_status_method == 0) {//章节进度模式
            showProg.setText(get_percent_str(String.valueOf(round(epub_scroll_temp_progress_value * 100.0 / epub_total_chapter_size, 3))) + " %");
          }else{
            bookpage_textView.setText(get_percent_str(String.valueOf(round(epub_scroll_temp_progress_value * 100.0 / epub_total_chapter_size, 3))) + " %");
          }
          Log.i("Debug-scrollchanged","scroll event scroll to ("+Scroll_pos+"/"+Max_pos+")");
        }
        if(txtReader.display_status_method == 0) {//章节进度模式
          bookpage_textView.setText(Scroll_pos + "/" + Max_pos);
        }else if(txtReader.display_status_method == 1){//进度百分比模式
          if (Scroll_pos <= Max_pos && Max_pos > 0) {
            showProg.setText(get_percent_str(String.valueOf(round(Scroll_pos * 100.0 / Max_pos, 3))) + " %");
          } else {
            showProg.setText("--.--- %");
          }
        }else{//页面数量模式
          if (Scroll_pos <= Max_pos && Max_pos > 0) {
            showProg.setText(Scroll_pos + "/" + Max_pos);
          } else {
            showProg.setText(Scroll_pos + "/-");
          }
        }
        if(Max_pos >= Scroll_pos && Scroll_pos >= 0 && Max_pos >= 1){
          // The method already runs on the UI thread (see its start), so this runs at once.
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              try{
                Slider seekBar_prog_current_page = findViewById(R.id.seekBar_prog_current_page);
                EditText editTextNumberPage = findViewById(R.id.editTextNumberPage);
                TextView textView_current_prog = findViewById(R.id.textView_current_prog);
                // Keeps the value within valueTo at each step: when the new position lies beyond
                // the old valueTo, the value is parked at 0, the range is widened, then the value
                // is set.
                if (seekBar_prog_current_page.getValueTo() >= Scroll_pos) {
                  seekBar_prog_current_page.setValue(Scroll_pos);
                  seekBar_prog_current_page.setValueTo(Max_pos);
                } else {
                  seekBar_prog_current_page.setValue(0);
                  seekBar_prog_current_page.setValueTo(Max_pos);
                  seekBar_prog_current_page.setValue(Scroll_pos);
                }
                editTextNumberPage.setText(String.valueOf(Scroll_pos));
                textView_current_prog.setText("/" + Max_pos + ")");
              }catch(Exception e){e.printStackTrace();}
            }
          });
        }
      }
      this.scrollEventBusy = false;
    }

    public void handle_prev_next_page(){
      //此处负责在ONPAGECHANGE (翻页)时进行一系列处理：
      // 1.自动一定时间（300ms）后隐藏切换界面；
      // 2.记载上一页和下一页（未加载完成内容的）WEBVIEW 的 webview实例；
      // 3.重新计算"当前页位置、最大最小值 pos、page、maxpage"；
      System.out.println("handle_prev_next_page() called!!");
      // Pages are 1-based. A neighbour pos of -1 means there is none, and it is not preloaded.
      previous_WebView_pos = current_WebView_pos;
      previous_WebView_page = current_WebView_page - 1;
      previous_WebView_maxPage = -1;
      next_WebView_pos = current_WebView_pos;
      next_WebView_page = current_WebView_page + 1;
      next_WebView_maxPage = -1;
      if(current_WebView_page <= 1){
        if(current_WebView_pos <= 0){
          previous_WebView_pos = -1;
        }else{
          previous_WebView_pos = current_WebView_pos - 1;
          // Stepping back from the first page loads the previous chapter with page -1 instead of a
          // page number.
          previous_WebView_page = -1;
        }
      }
      if(current_WebView_page >= current_WebView_maxPage){
        if(current_WebView_pos >= mBookMaxProgressI){
          next_WebView_pos = -1;
        }else{
          next_WebView_pos = current_WebView_pos + 1;
          // Stepping past the last page loads the next chapter at its first page.
          next_WebView_page = 1;
        }
      }
      if(previous_WebView_pos != -1){
        background_load_resource_webview(previous_WebView_pos,previous_WebView_page,previous_WebView,"init",false);
      }
      if(next_WebView_pos != -1){
        background_load_resource_webview(next_WebView_pos,next_WebView_page,next_WebView,"init",false);
      }
      // Hides the loading view 300 ms after the page change.
      loading_WebView.postDelayed(new Runnable() {
        @Override
        public void run() {
          loading_WebView.setVisibility(View.GONE);
        }
      }, 300);
      // Refreshes the display and saves progress for the new page.
      epub_js_controller.set_Progress(mBookPage);//换页后更新并保存当前进度
    }

    /**
     * Maps a page number across a change in page count, clamped to 1..max_page_now. 50 to 25
     * pages: page 10 gives floor(5.0)=5, page 50 stays last at 25. 50 to 150 pages: page 10 gives
     * ceil(30.0)=30. Page 1 always stays 1.
     */
    public int get_current_page_after_rotation(int max_page_before, int max_page_now, int request_page){
      // 按旋转前后页数的比例换算页码，旋转前的最后一页在减少页数时仍对应最后一页
      if(max_page_before == max_page_now){
        return request_page;
      }else if(request_page == 1){
        return 1;
      }else{
        double multiple_i = (double)max_page_now / max_page_before;
        int new_page;
        if(max_page_before > max_page_now){//减少页数 比如 前50p后25
          int calc_new_page = (int) Math.floor(request_page * multiple_i);
          if(request_page == max_page_before){calc_new_page = max_page_now;}
          if(calc_new_page > max_page_now){new_page = max_page_now;}else {new_page = calc_new_page;}
        }else{//增加页数 前50p后150
          int calc_new_page = (int) Math.ceil(multiple_i * request_page);
          if(calc_new_page > max_page_now){new_page = max_page_now;}else {new_page = calc_new_page;}
        }
        if (new_page < 1) new_page = 1;
        return new_page;
      }
    }


        @JavascriptInterface
        public void set_PerPageWidth(int perPageWidth){

        }

        @JavascriptInterface
        public void set_TargetHeight(final int TargetHeight){
            //do nothing
        }
     /**
      * Receives the page count a WebView computed for its content. WebViewIndex 1, 2 and 3 map to
      * webView, webView2 and webView3, and any other index is ignored. Which role that view now
      * has (current, next or previous) decides what the count updates.
      */
     @JavascriptInterface
    public void set_MaxPage(final int MaxPage,final int WebViewIndex){
        // A progress of -1 marks a load whose page count must not be applied.
        if(mBookProgress==-1)return;//bypass wrong load
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                System.out.println("set_max_page called!");
                WebView thisWebView;
                if(WebViewIndex==1)
                    thisWebView = (WebView) findViewById(R.id.webView);
                else if(WebViewIndex==2)
                    thisWebView = (WebView) findViewById(R.id.webView2);
                else if(WebViewIndex==3)
                    thisWebView = (WebView) findViewById(R.id.webView3);
                else
                    thisWebView=null;
                if(thisWebView==null) {
                    System.out.println("set_max_page called! null webview");
                    return;
                }
                if(((TxtReader) context.getApplicationContext()).epub_end_horizon_scrollbar==1){
                    thisWebView.evaluateJavascript("create_debug_page_label("+MaxPage+");", null);
                }
                if(current_WebView.equals(thisWebView)){
                    current_WebView_maxPage=MaxPage;
                    mMaxBookPage =MaxPage;
                    // Clamps a stored page that is past the new end, e.g. page 12 when only 9 now
                    // fit.
                    if(current_WebView_page>MaxPage)current_WebView_page=MaxPage;
                    // The first count after a rotation maps the old page onto the new pagination
                    // and then reloads. The flag makes this happen once per rotation.
                    if(!rotation_handled){
                        mBookPage =get_current_page_after_rotation(max_page_before_rotation, MaxPage,mBookPage);
                        rotation_handled=true;
                        load_resource_webview(mBookProgress, mBookPage,false, "reload");

                    }
                    else {
                        // -1: jump to the last page
                        if(current_WebView_page==-1)
                        {
                            mBookPage =MaxPage;
                            current_WebView_page=MaxPage;
                            background_load_resource_webview(mBookProgress, MaxPage, thisWebView, "page", true);
                            handle_prev_next_page();
                        }
                        // -2: jump to the page holding the search result
                        else if(current_WebView_page==-2){
                            current_WebView.evaluateJavascript("(function(){try{return getSearchPage();}catch(ex){return \"1\";}})()", new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {
                                    // The result is clamped to page 1 when the script fails, which
                                    // returns "1", or when it yields zero or a negative value.
                                    int result=str_to_int(s);
                                    if(result<=0)result=1;
                                    mBookPage=result;
                                    current_WebView_page=result;
                                    load_resource_webview(mBookProgress,mBookPage,false,"reloadall");
                                    loading_WebView.setVisibility(View.VISIBLE);
                                    // The loading overlay stays up for these 2 seconds after the
                                    // full reload, and then the found page is applied again to the
                                    // view.
                                    thisWebView.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            background_load_resource_webview(mBookProgress,mBookPage,thisWebView,"page",false);
                                            loading_WebView.setVisibility(View.GONE);
                                        }
                                    }, 2000);

                                    System.out.println("SEARCH DEBUG:mBookPage"+mBookPage);
                                    System.out.println("SEARCH DEBUG:current_WebView_page"+current_WebView_page);
                                    System.out.println("SEARCH DEBUG:mMaxBookPage"+mMaxBookPage);
                                    System.out.println("SEARCH DEBUG:current_WebView_maxPage"+current_WebView_maxPage);


                                }
                            });
                        }
                        else if(!epub_temp_fragment.equals("")){
                            System.out.println("fragment mode = "+epub_temp_fragment);
                            current_WebView.evaluateJavascript("(function(){try{return getPageByElement('"+escape_js_string(epub_temp_fragment)+"');}catch(ex){return \"1\";}})()", new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {
                                    int result=str_to_int(s);
                                    if(result<=0)result=1;
                                    System.out.println("fragment found in page = "+result);
                                    mBookPage=result;
                                    current_WebView_page=result;
                                    background_load_resource_webview(mBookProgress,mBookPage,thisWebView,"page",false);
                                    load_resource_webview(mBookProgress,mBookPage,false,"reloadall");
                                    loading_WebView.setVisibility(View.VISIBLE);
                                    thisWebView.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            background_load_resource_webview(mBookProgress,mBookPage,thisWebView,"page",false);
                                            loading_WebView.setVisibility(View.GONE);
                                        }
                                    }, 2000);
                                }
                            });
                            // Cleared right away, before the asynchronous lookup answers, so a
                            // later page count for the same chapter does not repeat the fragment
                            // jump.
                            epub_temp_fragment ="";
                        }
                        else {
                            background_load_resource_webview(mBookProgress,(int)current_WebView_page,thisWebView,"page",true);
                            handle_prev_next_page();
                        }
                        // In scroll mode (pagination 0), a saved Y offset is restored once and
                        // then reset to -1, which means nothing is pending.
                        if(epub_scroll_temp_restore!=-1&&txtReader.epub_pagination==0){
                            ((CustomWebView)current_WebView).restoreScrollYOffset=epub_scroll_temp_restore;
                            ((CustomWebView)current_WebView).scrollOnce();
                            epub_scroll_temp_restore=-1;
                            System.out.println("epub_scroll_temp_restore="+epub_scroll_temp_restore);
                        }
                        if(txtReader.epub_pagination==0) ((CustomWebView) current_WebView).pushScrollValue();
                    }

                }
                else if(next_WebView.equals(thisWebView)){
                    next_WebView_maxPage=MaxPage;
                    // As for the current view, -1 means the last page, which is only known once
                    // the count arrives.
                    if(next_WebView_page==-1)next_WebView_page=MaxPage;
                    background_load_resource_webview(next_WebView_pos,next_WebView_page,thisWebView,"page",true);
                }
                else if(previous_WebView.equals(thisWebView)){
                    System.out.println("set prev pagecount");

                    previous_WebView_maxPage=MaxPage;
                    if(previous_WebView_page==-1) {
                        previous_WebView_page=MaxPage;
                        System.out.println("set prev previous_WebView_page=pageCount"+MaxPage);
                    }
                    System.out.println("scroll to page"+previous_WebView_page);

                    background_load_resource_webview(previous_WebView_pos,previous_WebView_page,thisWebView,"page",true);
                }
                else{
                    System.out.println("set_max_page called! unknown webview");
                }
            }
        });
    }


        final PlainTextViewActivity outerActivity() {
            return PlainTextViewActivity.this;
        }
        @JavascriptInterface
        public void set_clipboard_text(final String clipboard_text){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Closes the text-selection action mode first, so the selection menu does not
                    // stay open after the action.
                    if (mActionMode != null) mActionMode.finish();
                    ClipboardManager clipboard = (ClipboardManager)
                            context.getSystemService(CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("WBREADER_TEXT", clipboard_text);
                    // A clipboard failure is only logged. The confirmation toast shows only when
                    // setting the clip succeeded.
                    try {
                        clipboard.setPrimaryClip(clip);
                        toast_short("已複製文字！");
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });

        }
        @JavascriptInterface
        public void share_text(final String some_text){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mActionMode != null) mActionMode.finish();
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "分享小說內容");
                sendIntent.putExtra(Intent.EXTRA_TEXT,some_text);
                startActivity(Intent.createChooser(sendIntent, "分享文字到…"));
                }});
        }
    }

    /**
     * Copies a chosen font from the stream given to the constructor to the file passed to execute,
     * saves it as the reader font, then redraws the text.
     */
    public class set_font_class extends AsyncTask<File, Integer, String> {
        ProgressDialog prog;
        AlertDialog alertDialog = new AlertDialog.Builder(PlainTextViewActivity.this,default_alertDialog_theme).create();
        InputStream inputStream = null;

        public set_font_class(InputStream inputStream2){
            inputStream = inputStream2;
        }

        protected void onPreExecute() {
            super.onPreExecute();

            // Not cancellable, so the reader cannot be used while the copy runs.
            prog = new ProgressDialog(PlainTextViewActivity.this,default_alertDialog_theme);
            prog.setTitle("應用中…");
            prog.setMessage("複製字型檔案…");
            prog.setIndeterminate(true); // display only progress
            prog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            prog.setCancelable(false);
            // show without focus and copy the activity's system UI visibility to the dialog
            prog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            prog.show();
            prog.getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
            prog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE); // remove flag after popup
        }

        @Override
        protected String doInBackground(File... files) {
            File font_file = files[0];
            //粗略取得檔名
            String dst_font_path = Uri.parse(txtReader.font_face).getPath();
            File old_font_file = new File(dst_font_path);
            //有這個檔案的話，就刪除
            // Only a custom font's file goes, as in FontActivity; a downloaded built-in font stays.
            if (old_font_file.exists() && FontActivity.isCustomFont(txtReader, txtReader.font_face_name)) {
                try {
                    old_font_file.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            //copy檔案
            try{
                // A failed copy is not saved as the reader font; onPostExecute reports it.
                if (!copy_file(inputStream,font_file.getAbsolutePath())) return "fail";
            } catch (Exception e) {
                e.printStackTrace();
            }

            txtReader.font_face = font_file.getAbsolutePath();
            txtReader.font_face_name = font_file.getName();
            set_config_str(font_file.getAbsolutePath(),"font_face");
            set_config_str(txtReader.font_face_name,"font_face_name");

            try{
                // If the file cannot be loaded as a font, the earlier typeface stays in use.
                typeface = Typeface.createFromFile(font_file);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            prog.cancel();
            if ("fail".equals(s)) {
                toast_short("複製字型檔案失敗！");
                return;
            }

            ((TextView)findViewById(R.id.font_face_textView)).setText(getString(R.string.activity_plain_text_view_font_family_label) + txtReader.font_face_name);

            // Free-scroll plain text rebuilds the list at a width recomputed for the new font.
            // Paged plain text re-applies settings to all three web views and reloads at
            // mBookProgress. Format 1 gets neither.
            if((txtReader.txt_freescroll == 1) && (mBookFormat == 0)) {
                txt_scroll_textview_width = get_width_px_by_text_width_length();
                redraw_recyclerview();
            } else if(mBookFormat == 0) {
                set_webView(current_WebView,PlainTextViewActivity.this);
                set_webView(next_WebView,PlainTextViewActivity.this);
                set_webView(previous_WebView,PlainTextViewActivity.this);
                show_loading_WebView();
                load_webview(mBookProgress, 1,false,"reload");
            }
        }
    }

    private static String escape_js_string(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }
    
    /**
     * Bridge used for plain-text books. It reports scroll progress and forwards playback and alert
     * calls from the page.
     */
    public class JavaScriptInterface_forTXT {
        private Context context;
        private PlainTextViewActivity activity;
        private boolean scrollEventBusy;
        public JavaScriptInterface_forTXT(Context c) {
            activity=(PlainTextViewActivity)context;
            this.scrollEventBusy=false;
            context = c;
        }

        @JavascriptInterface
        public void play_next(int webViewIndex){
            play_forward(webViewIndex,0);
        }

        @JavascriptInterface
        public void play_previous(int webViewIndex){
            play_forward(webViewIndex,1);
        }

        @JavascriptInterface
        public void alert(String message){
            Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
            toast.show();
        }

        @JavascriptInterface
       public void set_ScrollProgress(final boolean is_prev_changed_page) {
            // The page script calls in on the WebView's bridge thread; views change on the UI thread.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                runOnUiThread(new Runnable() { @Override public void run() { set_ScrollProgress(is_prev_changed_page); } });
                return;
            }
            // Calls that arrive while an update is still running are dropped, not queued.
            if(this.scrollEventBusy) return;
            this.scrollEventBusy=true;
            final TextView show_prog_int = findViewById(R.id.show_prog_textView);
            final Slider show_prog_i = findViewById(R.id.seekBar_prog_i);
            final EditText progress_total_i = findViewById(R.id.editTextNumberTotal);
            final TextView bookpage_textView=findViewById(R.id.bookpage_textView);

                    // Nothing is updated when the next position lies past the text length. The
                    // percentage shown is next position * 100 / text length, e.g. 2500 of 10000
                    // gives 25.
                    if (mBookTextLength >= mBookProgress_next) {
                        if(txtReader.display_status_method !=0){
                            bookpage_textView.setText(get_percent_str(String.valueOf(round(((double) mBookProgress_next) * 100 / mBookTextLength, 3))) + " %");
                        }
                        else {
                            show_prog_int.setText(get_percent_str(String.valueOf(round(((double) mBookProgress_next) * 100 / mBookTextLength, 3))) + " %");
                        }
                        // Scales progress to the slider's 0..10000 range, e.g. 300 of 1200 gives
                        // 2500. Progress beyond the maximum is capped to 10000. With a maximum of
                        // 0, the double division gives Infinity, which casts to Integer.MAX_VALUE
                        // and is then capped, or NaN, which casts to 0.
                        int mBookProgress_scaled=(int)(mBookProgress*10000.0/mBookMaxProgressI);
                        if(mBookProgress_scaled>10000)mBookProgress_scaled=10000;
                        // The number field shows the raw progress capped at the maximum, not the
                        // scaled value.
                        int mBookProgress_shown=mBookProgress>mBookMaxProgressI?mBookMaxProgressI:mBookProgress;
                        progress_total_i.setText(String.valueOf(mBookProgress_shown));
                        show_prog_i.setValue(mBookProgress_scaled);

                        long timestamp_now=System.currentTimeMillis() / 1000;
                        // Progress is persisted at most about once per wall-clock second, since
                        // both stamps are whole seconds. Two calls a few milliseconds apart that
                        // straddle a second boundary still both write. A page change forces the
                        // write.
                        if(timestamp_now-epub_scroll_temp_progress_timestamp>=1||is_prev_changed_page){
                            if(!set_progress_int(mBookProgress, mBookProgress_next, mBookMd5))
                            {
                                Log.e("Error","write pref progress fail");
                                // retry once
                                set_progress_int(mBookProgress, mBookProgress_next, mBookMd5);
                            }
                            // The stamp is taken again after the write rather than reusing the
                            // earlier value, so time spent writing counts toward the next
                            // interval.
                            epub_scroll_temp_progress_timestamp=System.currentTimeMillis() / 1000;
                        }
                    }
                   scrollEventBusy=false;

        }
    }


    /**
     * Both views are looked up when the task is constructed, so it must be created after the
     * activity's layout is set.
     */
    public class Load_img extends AsyncTask<String, Integer, String> {
        GestureImageView imageView = findViewById(R.id.picture_imageview);
        FrameLayout picture_layout = findViewById(R.id.picture_layout);
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Rotation and path are reset before loading, so a failed load never keeps the
            // previous picture's rotation or path.
            epub_current_imageView_rot_degree = 0;
            epub_current_imageView_url = "";
            imageView.setImageDrawable(getDrawable(R.drawable.loading));
            imageView.setRotation(epub_current_imageView_rot_degree);
            picture_layout.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(final String... params) {
            // Decoding and scaling run here, off the UI thread; only the view update is posted to
            // it, so onPostExecute has nothing to hand over.
            Bitmap pic = null;
            try {
                Uri uri = Uri.parse(params[0]);
                // decodeFile returns null for a missing or undecodable file;
                // getWidth then throws and the error picture is shown.
                Bitmap bitmap = BitmapFactory.decodeFile(uri.getPath());
                // The path is stored before scaling, so it stays set even if scaling
                // fails and the error picture is shown.
                epub_current_imageView_url = uri.getPath();
                double[] size = get_max_size(bitmap.getWidth(), bitmap.getHeight(), Resources.getSystem().getDisplayMetrics().widthPixels);
                pic = Bitmap.createScaledBitmap(bitmap, (int) size[0], (int) size[1], true);
            }catch (Exception e){
                e.printStackTrace();
            }
            final Bitmap loaded_pic = pic;
            runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                          if (loaded_pic != null) {
                              imageView.setImageBitmap(loaded_pic);
                          } else {
                              imageView.setImageDrawable(outerActivity().getDrawable(R.drawable.error_pic));
                          }
                      }
                  });
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
        final PlainTextViewActivity outerActivity() {return PlainTextViewActivity.this;}
    }


    /**
     * Plain-text search over book_whole_text; results go into search_index_map, which backs
     * SearchListAdapter.
     */
    public class Search_txt extends AsyncTask<String, Integer, String> {
        ProgressDialog prog;
        final FrameLayout floatWindow_search = findViewById(R.id.floatWindow_search);
        final TextView searchTextView = findViewById(R.id.searchTextView);
        AlertDialog alertDialog;

        boolean cancel_yet = false;

        int current_reading_position = -1;

        public Search_txt() {
            super();
            alertDialog = new AlertDialog.Builder(PlainTextViewActivity.this,default_alertDialog_theme).create();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            prog = new ProgressDialog(PlainTextViewActivity.this,default_alertDialog_theme);
            prog.setTitle("搜尋文字");
            prog.setMessage("搜尋中…");
            prog.setIndeterminate(true);
            prog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            prog.setCancelable(false);
            // The listener is null here and replaced after show(), because getButton returns null
            // before the dialog is shown. A direct View listener also stops the button from
            // dismissing the dialog, so it stays up while the loop notices the cancel.
            prog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.code_cancel), (DialogInterface.OnClickListener) null);

            // Showing the dialog non-focusable, copying the activity's system UI flags, then
            // clearing the flag keeps the dialog from bringing back hidden system bars.
            prog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            prog.show();

            prog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Search_txt.this.cancel_yet = true;
                    outerActivity().toast_short("取消中…");
                }
            });

            prog.getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
            prog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

            // The adapter is detached here, before doInBackground clears search_index_map, so the
            // list never draws from a list that changes under it.
            recyclerview_search.setAdapter(null);
        }

        @Override
        protected String doInBackground(String... params) {
            search_index_map.clear();

            int total_offset_search = 0;

            long startTime = System.currentTimeMillis();
            System.out.println("Search_txt() - START 0ms" + " - " + startTime);
            // Cancel is checked once per match, and the loop breaks instead of returning, so
            // matches found before the cancel are still shown.
            while (true) {
                if(cancel_yet)
                    break;

                List<String> map_index = new ArrayList<>();

                total_offset_search = ignore_case_indexOf(book_whole_text,params[0],total_offset_search);

                if (total_offset_search >= 0) {
                    // Each entry is read by slot number: 0, 2 and 4 come from getStringInBook, 1
                    // is the match offset, 3 is the key length. Keep the order.
                    String str[] = getStringInBook(book_whole_text, total_offset_search, params[0].length());
                    map_index.add(0, str[0]);
                    map_index.add(1, String.valueOf(total_offset_search));
                    map_index.add(2, str[1]);
                    map_index.add(3, String.valueOf(params[0].length()));
                    map_index.add(4, str[2]);

                    search_index_map.add(map_index);

                    // Only the first match at or after mBookProgress is kept, so the list opens at
                    // the reader's position. If every match lies before it, the value stays -1 and
                    // no scroll happens.
                    if(total_offset_search >= mBookProgress)
                        if(current_reading_position == -1)
                            current_reading_position = search_index_map.size()-1;

                }

                if (total_offset_search == -1)
                    break;

                // Advancing by one, not by the key length, lets matches overlap: "aa" in "aaa" is
                // found at 0 and 1.
                total_offset_search ++;

                if(total_offset_search >= mBookTextLength)
                    break;

            }
            System.out.println("Search_txt() - END " + (System.currentTimeMillis() - startTime) + "ms");

            // The adapter is replaced on the UI thread because RecyclerView may only be touched
            // there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    int size = search_index_map.size();

                    searchTextView.setText("找到【" + size + "】個結果");

                    search_adapter = new SearchListAdapter();
                    recyclerview_search.setAdapter(search_adapter);
                    search_adapter.notifyDataSetChanged();

                    if(size != 0 ) {
                        floatWindow_search.setVisibility(View.VISIBLE);

                        if(current_reading_position>=0 && current_reading_position<size)
                            try {
                                ((LinearLayoutManager) outerActivity().recyclerview_search.getLayoutManager()).scrollToPositionWithOffset(current_reading_position, 0);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                    }else
                        close_search_layout();

                }
            });

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            prog.cancel();

            // An empty result closes the search layout in the runnable above and also shows this
            // alert.
            if(search_index_map.size() == 0){
                alertDialog.setTitle("結果");
                alertDialog.setMessage("找不到目標！");
                alertDialog.setCancelable(true);
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.code_sure),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                alertDialog.show();
                alertDialog.getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
                alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }

        }

        final PlainTextViewActivity outerActivity() {
            return PlainTextViewActivity.this;
        }

    }

    /**
     * EPUB search: marks each match in the chapter's HTML and records per-chapter marker positions
     * in search_index_html_map.
     */
    public class Search_epub extends AsyncTask<String, Integer, String> {
        ProgressDialog prog;
        private boolean cancel_yet = false;
        final FrameLayout floatWindow_search = findViewById(R.id.floatWindow_search);
        final TextView searchTextView = findViewById(R.id.searchTextView);
        AlertDialog alertDialog;
        public Search_epub() {
            super();
            alertDialog = new AlertDialog.Builder(PlainTextViewActivity.this,default_alertDialog_theme).create();
        }

        int current_reading_position = -1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            prog = new ProgressDialog(PlainTextViewActivity.this,default_alertDialog_theme);
            prog.setTitle("搜尋文字");
            prog.setMessage("搜尋中…");
            prog.setIndeterminate(true);
            prog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            prog.setCancelable(false);
            prog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.code_cancel), (DialogInterface.OnClickListener) null);

            prog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            prog.show();

            prog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancel_yet = true;
                    toast_short("取消中…");
                }
            });

            prog.getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
            prog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

            searchTextView.setText("搜尋中…");

            recyclerview_search.setAdapter(null);
        }

        // positions of every keyword marker in the html, followed by the html length
        private Integer[] found_all_text(String htmlcode){

            List<Integer> map_index = new ArrayList<>();
            int total_offset_search = 0;
            WHILE:
            while (true) {
                // The marker cannot overlap itself, so advancing by one finds each inserted marker
                // once. The final length entry acts as an end sentinel.
                total_offset_search = htmlcode.indexOf("\u2605WhiteBirchForumTeam-Reader-App-Keyword\u2606",total_offset_search);
                if(total_offset_search >= 0)
                    map_index.add(total_offset_search);

                if(total_offset_search == -1 || total_offset_search + 1 >= htmlcode.length())
                    break WHILE;
                total_offset_search ++;
            }
            map_index.add(htmlcode.length());

            return map_index.toArray(new Integer[map_index.size()]);
        }

        /**
         * Matches come from the element's text nodes and, by recursion, from its child elements,
         * in document order, so they are numbered as their markers stand in the html.
         * search_value_offset counts matches; the count after this element is returned.
         */
        private int foundChild(Element element, String searchkey, int search_value_offset, final int index_file) {
                int total_offset_search = 0;
                for (Node child : element.childNodes()) {

                    if (child instanceof TextNode) {

                        TextNode textNode = (TextNode) child;

                        String Text = textNode.getWholeText();
                        String marked_text = Text;


                        int marker_count = 0;
                        total_offset_search = 0;
                        while (true) {
                            List<String> map_index = new ArrayList<>();

                            // Offsets are found in the unmarked Text but inserted into
                            // marked_text. With two earlier markers, a match at offset 10 is
                            // inserted at 40*2+10 = 90.
                            total_offset_search = ignore_case_indexOf(Text,searchkey,total_offset_search);
                            if (total_offset_search >= 0) {
                                String str[] = getStringInBook(Text, total_offset_search, searchkey.length());
                                map_index.add(0, str[0]);
                                map_index.add(1, String.valueOf(total_offset_search));
                                map_index.add(2, str[1]);
                                map_index.add(3, String.valueOf(searchkey.length()));
                                map_index.add(4, str[2]);
                                // EPUB entries add slot 5, the file index, and slot 6, the match
                                // count, after the same five slots as plain-text entries.
                                map_index.add(5, String.valueOf(index_file));
                                map_index.add(6, String.valueOf(search_value_offset));
                                search_index_map.add(map_index);

                                // 40 is the length of the marker; earlier markers shift the insert position
                                int insert_index = 40 * marker_count + total_offset_search;
                                marked_text = marked_text.substring(0, insert_index)
                                        + "\u2605WhiteBirchForumTeam-Reader-App-Keyword\u2606" + marked_text.substring(insert_index);

                                // Here mBookProgress is compared with the file index, not a
                                // character offset, so the first match in the current or a later
                                // file is chosen.
                                if(current_reading_position == -1)
                                    if(index_file >= mBookProgress)
                                        current_reading_position = search_index_map.size()-1;

                                search_value_offset += 1;
                                marker_count += 1;
                            }

                            if (total_offset_search == -1 || total_offset_search + 1 >= Text.length())
                                break;

                            total_offset_search++;
                        }
                        // The text node is replaced once, after all its matches, so the markers
                        // become part of document.html().
                        textNode.text(marked_text);
                    } else if (child instanceof Element) {
                        search_value_offset = foundChild((Element) child, searchkey, search_value_offset, index_file);
                    }
                }
                return search_value_offset;
        }

        @Override
        protected String doInBackground(String... params) {

            search_index_map.clear();
            String searchkey = params[0];
            // One slot per file, filled in below.
            search_index_html_map = new Integer[epub_list_info_array.length][];

            for(int epub_file_index = 0; epub_file_index < epub_list_info_array.length; epub_file_index ++){
                // The count shown starts at 0, so the first file shows "(0/N)". N comes from
                // epub_list_info, not from the array being looped over.
                publishProgress(epub_file_index , epub_list_info.length);

                // Returning here skips the UI update, so after a cancel the results list keeps the
                // null adapter set in onPreExecute.
                if(cancel_yet)
                    return null;

                if(epub_list_info_array[epub_file_index] != null) {

                    byte[] file_bytes = readFile_bg(epub_base_url + epub_list_info_array[epub_file_index][3]);

                    if (file_bytes.length != 0) {
                        try {
                            // The encoding is detected from the leading bytes returned by
                            // get_byte_102400, then used to decode the whole file.
                            final String htmlcode = BytetoString_detect_encode(file_bytes,detectEncode(get_byte_102400(file_bytes)));
                            Document document = Jsoup.parse(htmlcode);

                            // Marker insertion must finish before html() is taken, or
                            // found_all_text would find no markers.
                            foundChild(document.body(), searchkey, 0, epub_file_index);

                            search_index_html_map[epub_file_index] = found_all_text(document.html());

                        } catch (Exception e) {
                        }
                    }
                }

                    // Files that are skipped, empty or that throw get an empty array, so every
                    // slot is non-null afterwards. Entries already added by a file that threw stay
                    // in search_index_map.
                    if(search_index_html_map[epub_file_index] == null)
                        search_index_html_map[epub_file_index] = new Integer[]{};
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int size = search_index_map.size();
                    searchTextView.setText("找到【" + size + "】個結果");
                    search_adapter = new SearchListAdapter();
                    recyclerview_search.setAdapter(search_adapter);
                    search_adapter.notifyDataSetChanged();
                    if (search_index_map.size() != 0) {
                        floatWindow_search.setVisibility(View.VISIBLE);
                        
                        if(current_reading_position>=0 && current_reading_position < size)
                            try {
                                ((LinearLayoutManager) outerActivity().recyclerview_search.getLayoutManager()).scrollToPositionWithOffset(current_reading_position, 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                    } else
                        close_search_layout();
                }
            });
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if(values != null && values.length >=2 )
                prog.setMessage("搜尋中…("+values[0]+"/"+values[1]+")");
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            prog.cancel();
            if(search_index_map.size() == 0){
                alertDialog.setTitle("結果");
                alertDialog.setMessage("找不到目標！");
                alertDialog.setCancelable(true);
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.code_sure),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                alertDialog.show();
                alertDialog.getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
                alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
        }

        @Override
        protected void onCancelled() {
            // cancel() from outside also stops the file loop, at the next file boundary.
            cancel_yet = true;
            super.onCancelled();
        }

        final PlainTextViewActivity outerActivity() {
            return PlainTextViewActivity.this;
        }

    }


    public class ListViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        public CustomTextView mTxtLineTextView;
        /**
         * Stays -1 until the holder is first bound.
         */
        public int mPostion = -1;

        public ListViewHolder(View listItemView) {
            super(listItemView);
            mTxtLineTextView = listItemView.findViewById(R.id.txtLine_textView);
            listItemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                                        ContextMenu.ContextMenuInfo menuInfo) {
        }
    }

    /**
     * Pads label with dashes on both sides for a line of width_count columns.
     */
    public static String get_sign_str(int width_count, String label) {
        String sign_str = label;
        if (width_count <= 7) {
            sign_str = "—" + sign_str + "—";
            return sign_str;
        }
        // More than 7 columns: the five-character label gets floor((width - 5) / 2) dashes per
        // side, e.g. width 20 gives 7 each, 19 characters in all.
        int sign_str_minus = width_count - 5;
        int sign_str_repeat = (int) Math.floor((sign_str_minus / 2.0F));
        for (int i = 1; i <= sign_str_repeat; i++) {
            sign_str = "—" + sign_str + "—";
        }
        return sign_str;
    }

    // Case-insensitive search that skips line breaks; returns {start index, matched span length} or {-1, -1}.
    public static int[] ignore_case_and_line_indexOf(final String where, final String what, final int start_from) {
        int[] returnArray;
        if (what.equals("") || where.equals("")) {
            returnArray = new int[]{-1, -1};
            return returnArray;
        }

        int returnIndex = -1;
        int returnKeywordLength = -1;
        int star = 0;
        int star_n = 0;

        // star counts characters of what matched so far; star_n counts the characters they
        // cover in where, breaks included.
        for (int i = start_from; i < where.length(); i++) {
            char charWhere = where.charAt(i);
            if (charWhere == '\n') {
                star_n++;
                continue;
            }

            if (char_compare(charWhere, what.charAt(star))) {
                star++;
                star_n++;
            } else {
                // Steps back over the matched characters and breaks, so the next pass retries
                // one character later.
                i -= star_n;
                star = 0;
                star_n = 0;
                continue;
            }

            // Stopping here keeps what.charAt(star) inside what.
            if (star >= what.length()) {
                returnIndex = i - star_n + 1;
                returnKeywordLength = star_n;
                break;
            }
        }
        returnArray = new int[]{returnIndex, returnKeywordLength};
        return returnArray;
    }

    public class ListAdapter extends RecyclerView.Adapter<ListViewHolder> {

        @NonNull
        @Override
        public ListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View listItemView = inflater.inflate(R.layout.listviewitem_txtline_textview, parent, false);
            return new ListViewHolder(listItemView);
        } // method

        @Override
        public void onViewRecycled(@NonNull ListViewHolder holder) {
            // Clears the old line and listeners so a reused view shows nothing stale before it is
            // bound again.
            holder.itemView.setOnLongClickListener(null);
            holder.itemView.setOnClickListener(null);
            holder.mTxtLineTextView.setText("");
            super.onViewRecycled(holder);
        }

        public String get_sign_str(boolean end_, int width_count) {
            String sign_str;
            if (end_)
                sign_str = "已到最終行";
            else
                sign_str = "本書最首行";
            return PlainTextViewActivity.get_sign_str(width_count, sign_str);
        }

        @Override
        public void onBindViewHolder(@NonNull ListViewHolder holder, final int position) {
            String mBookTextLine = "Error! Please close app and restart!";
            // Only plain-text free-scroll mode with loaded line offsets fills the line; otherwise
            // the error text is shown as the item's content.
            if (mBookFormat == 0 && txtReader.txt_freescroll == 1 && txtLineIndexArray.size() != 0) {
                // The last entry has no following offset, so its line runs to the end of the whole
                // text.
                if (position + 1 >= txtLineIndexArray.size()) {
                    mBookTextLine = book_whole_text.substring(txtLineIndexArray.get(position));
                } else {
                    // Offsets must be ascending; a later offset smaller than the earlier one makes
                    // substring throw.
                    mBookTextLine = book_whole_text.substring(txtLineIndexArray.get(position), txtLineIndexArray.get(position + 1));
                }
            }

            // Source line breaks are dropped and the line is re-wrapped below.
            mBookTextLine = mBookTextLine.replace("\n", "");
            String mBookTextLineNew;
            int count = 0;
            StringBuilder stringBuilder = new StringBuilder();

            for (int i = 0; i < mBookTextLine.length(); i++) {
                count++;
                String word = mBookTextLine.substring(i, i + 1);
                stringBuilder.append(word);
                // A break goes after every width_text_length characters but never after the last
                // one, e.g. width 3 turns "abcdefg" into "abc\ndef\ng".
                if (count < txtReader.width_text_length || i == mBookTextLine.length() - 1)
                    continue;
                stringBuilder.append("\n");
                count = 0;
            }

            mBookTextLineNew = stringBuilder.toString();

            if (txtReader.display_tofulltext == 1) {
                mBookTextLineNew = ProcessText.toFullText(mBookTextLineNew);
            }

            AlignmentSpan standardAlignmentSpan = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER);
            SpannableString spannableString;
            // Position of the line text inside spannableString (shifted when a leading sign is prepended)
            int text_offset = 0;
            // This is tested before position 0, so a one-line book gets only the end sign.
            if (position == txtLineIndexArray.size() - 1) {
                String sign_str = get_sign_str(true, txtReader.width_text_length) + "\n\n";
                mBookTextLine = mBookTextLineNew + "\n" + sign_str;
                int start_index = mBookTextLineNew.length() + 1;
                int end_index = start_index + sign_str.length();
                spannableString = new SpannableString(mBookTextLine);
                spannableString.setSpan(standardAlignmentSpan, start_index, end_index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(0xFF808080), start_index, end_index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The sign is centred, grey and half size; the book text keeps the view's own
                // style.
                spannableString.setSpan(new RelativeSizeSpan(0.5f), start_index, end_index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (position == 0) {
                String sign_str = "\n" + get_sign_str(false, txtReader.width_text_length);
                mBookTextLine = sign_str + "\n" + mBookTextLineNew;
                int end_index = sign_str.length();
                // Skips the sign and the "\n" joining it to the text, so keyword spans found in
                // mBookTextLineNew land on the same characters here.
                text_offset = end_index + 1;
                spannableString = new SpannableString(mBookTextLine);
                spannableString.setSpan(standardAlignmentSpan, 0, end_index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(0xFF808080), 0, end_index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new RelativeSizeSpan(0.5f), 0, end_index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                mBookTextLine = mBookTextLineNew;
                spannableString = new SpannableString(mBookTextLine);
            }

            holder.mPostion = position;
            ViewGroup.LayoutParams layoutParams = holder.mTxtLineTextView.getLayoutParams();
            layoutParams.width = txt_scroll_textview_width;
            // Centres the fixed-width view, e.g. a 1080 screen and width 864 leave 108 on the
            // left.
            int txtScreen_Padding = (int) ((screen_width - layoutParams.width) / 2.0F);
            setMargins(holder.mTxtLineTextView, txtScreen_Padding + txtReader.display_padding_left, 0, txtReader.display_padding_right, 0);
            holder.mTxtLineTextView.setLayoutParams(layoutParams);
            holder.mTxtLineTextView.setTextColor(txtReader.font_color);

            holder.mTxtLineTextView.setShadowLayer(1f, 4.8f, 4.8f, txtReader.shadow_color);

            holder.mTxtLineTextView.setTextSize(txtReader.font_size);
            // Letter spacing is in ems, so the size-unit value is divided by the font size, e.g. 4
            // at font 20 gives 0.2.
            holder.mTxtLineTextView.setLetterSpacing(((float) txtReader.letter_space) / txtReader.font_size);
            holder.mTxtLineTextView.setTypeface(typeface, Typeface.NORMAL);
            holder.mTxtLineTextView.setAutoBreakLine(true);
            holder.mTxtLineTextView.setWidthTextCount(txtReader.width_text_length);
            holder.mTxtLineTextView.setText(spannableString);

            if (highlight_keyword) {
                int fromIndex = 0;
                int fromIndex_new;
                // The search runs on the re-wrapped text, so matches may span the inserted breaks;
                // the returned length counts them.
                while (fromIndex < mBookTextLineNew.length()) {
                    int[] result = ignore_case_and_line_indexOf(mBookTextLineNew, current_keyword, fromIndex);
                    int start_index = result[0];
                    int length = result[1];

                    if (start_index < 0) break;

                    ForegroundColorSpan fcs = new ForegroundColorSpan(0xFFFF4000);

                    fromIndex_new = start_index + length;
                    spannableString.setSpan(fcs, start_index + text_offset, fromIndex_new + text_offset, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    BackgroundColorSpan backgroundColorSpan = new BackgroundColorSpan(Color.YELLOW);
                    spannableString.setSpan(backgroundColorSpan, start_index + text_offset, fromIndex_new + text_offset, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableString.setSpan(new StyleSpan(Typeface.BOLD), start_index + text_offset, fromIndex_new + text_offset, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // A match always has positive length, so fromIndex moves forward and the loop
                    // ends.
                    fromIndex = fromIndex_new;
                }
                // Set again so the highlight spans added after the first setText are shown.
                holder.mTxtLineTextView.setText(spannableString);
            }

            // setLineHeight needs API 28 and inter-word justification API 29.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                holder.mTxtLineTextView.setLineHeight(BaseActivity.convertSpToPixel(get_line_space(), PlainTextViewActivity.this));
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                holder.mTxtLineTextView.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
            }

            holder.mTxtLineTextView.setOnTouchListener(txtScrollView_onTouchListener);
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long click, which keeps the context menu from
                    // opening.
                    if (txtReader.lock_onlongclick) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return txtLineIndexArray.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        } // method
    } // adapter

}
