package org.dorvolia.weil.txtreader;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;
import com.l4digital.fastscroll.FastScroller;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
    public RecyclerView recyclerview;
    public RecyclerView recyclerview_search;
    public TxtReader txtReader;
    public VerticalSpaceItemDecoration verticalSpaceItemDecoration = new VerticalSpaceItemDecoration(0);

    public float touch_point_x1 = 0;
    public float touch_point_x2 = 0;
    public float touch_point_y1 = 0;
    public float touch_point_y2 = 0;
    public double touch_distance = -1;

    public float current_down_point_x1 = 0;
    public float current_down_point_y1 = 0;
    public float current_moving_point_x1 = 0;
    public float current_moving_point_y1 = 0;


    public int txt_scroll_textview_width = 864;

    public ArrayList<Integer> txtLineIndexArray = new ArrayList<>();

    public int finger_position_in_top = 0;

    public int recycler_first_visible_position = -1;

    public int recycler_last_visible_position = -1;

    public Typeface typeface = Typeface.MONOSPACE;

    public int screen_width = 1920;
    public int screen_height = 1080;



    public int status_bar_height = 0;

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
    public int epub_current_chapte_size = 0;
    public int epub_per_page_width = 100;
    public int epub_scroll_temp_restore = -1;
    public float epub_scroll_temp_progress_value = 0.0f;
    public long epub_scroll_temp_progress_timestamp = -1; //initial value -1
    public JavaScriptInterface epub_js_controller = new JavaScriptInterface(this);

    public JavaScriptInterface_forTXT txt_js_controller = new JavaScriptInterface_forTXT(this);

    public String mTitle = "null";
    public String mBookRealUri = "null";
    public String mBookMd5 = "null";
    public int mBookProgress = 0;
    public int mBookProgress_next = 0;
    public int mBookMaxProgressI = 1;
    public int mBookPage = 1;
    public int mMaxBookPage = 1;
    public int mBookTextLength = 1;
    public int mBookMaxLengthPerLine = 0;
    /**
     * Any value other than 0 is treated as EPUB by the search and auto-flip branches.
     */
    public int mBookFormat = 0; //format:0= txt, 1= epub
    public long mBookSize = 1;
    public boolean hit_top = false;
    public boolean hit_end = false;

    public boolean load_lock = false;

    public boolean loadingWebViewReady = false;

    public CustomHandle loading_WebView_handler = new CustomHandle();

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
    List<List<String>> search_index_map = new ArrayList<List<String>>();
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

    private int border_option = 0;

    ValueAnimator mVaActionBar;

    public String weil_epub_page_cache = "";
    public String weil_epub_css_cache = "";
    public String weil_epub_texture_cache = "";

    int[] presets_color_font = ColorPickerDialog.MATERIAL_COLORS;
    int[] presets_color_bg = ColorPickerDialog.MATERIAL_COLORS;
    int[] presets_color_sh = ColorPickerDialog.MATERIAL_COLORS;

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
            int divider_half_heigh = divider.getHeight() / 2;
            float anchor_top_y = anchor_top.getY() + anchor_top.getHeight();
            float anchor_bottom_y = anchor_bottom.getY();

            float y_top_limit = anchor_top_y - divider_half_heigh;
            float y_bottom_limit = anchor_bottom_y - divider_half_heigh;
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

}
