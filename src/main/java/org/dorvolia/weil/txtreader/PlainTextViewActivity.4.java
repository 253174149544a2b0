package org.dorvolia.weil.txtreader;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;
import android.view.ActionMode;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alexvasilkov.gestures.Settings;
import com.alexvasilkov.gestures.views.GestureImageView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.slider.BaseOnChangeListener;
import com.google.android.material.slider.LabelFormatter;
import com.google.android.material.slider.Slider;
import com.google.android.material.tabs.TabLayout;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;
import com.l4digital.fastscroll.FastScroller;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reading screen for TXT (mBookFormat 0, paged WebViews or a free-scroll RecyclerView) and EPUB
 * (mBookFormat 1, chapters in WebViews). It also hosts the seek, layout and padding settings
 * windows.
 */
public class PlainTextViewActivity extends BaseActivity implements TabFragmentList.OnFragmentInteractionListener, ColorPickerDialogListener {

    public WebView current_WebView;
    public WebView next_WebView;
    public WebView previous_WebView;
    public WebView loading_WebView;

    public RecyclerView recyclerview;
    public RecyclerView recyclerview_search;

    public FastScroller fastScroller;
    public FastScroller fastScroller_search;

    public Map<String, String> epub_chapter_title;

    public String epub_base_url;

    public int epub_per_page_width;
    public int epub_total_chapter_size;

    private int border_option;

    public String[] epub_list_info;
    public String[][] epub_list_info_array;

    public LinearLayoutManager linearLayoutManager;

    /**
     * -1 until the first free-scroll callback reports visible rows.
     */
    public int recycler_first_visible_position = -1;
    public int recycler_last_visible_position = -1;

    public int screen_width;
    public int screen_height;
    public Typeface typeface = Typeface.MONOSPACE;

    /**
     * Written by both onFling (raw screen coordinates) and touch_listener_main (view coordinates);
     * the latest writer wins.
     */
    public double touch_distance;
    public float touch_point_x1;
    public float touch_point_y1;
    public float touch_point_x2;
    public float touch_point_y2;
    public float current_down_point_x1;
    public float current_down_point_y1;
    public float current_moving_point_x1;
    public float current_moving_point_y1;
    /**
     * 0 top, 1 middle, 2 bottom third of the screen, as set by the last tap or swipe.
     */
    public int finger_position_in_top;

    public int systemui_int;
    /**
     * Pixel width of the free-scroll text. 864 applies only until
     * get_width_px_by_text_width_length replaces it.
     */
    public int txt_scroll_textview_width = 864;
    public boolean auto_flip_page_divider_holding;
    public double current_page_total_time;
    public double current_page_forward_time;

    public GestureDetector gestureDetector;
    public PagerAdapter frag_adapter;

    private ActionMode mActionMode;
    public TabFragmentList tab1;
    public TabFragmentBookmark tab2;

    public JavaScriptInterface_forTXT txt_js_controller;

    public View.OnTouchListener onTouchListener;
    View.OnTouchListener txtScrollView_onTouchListener;

    final Runnable remove_textview;
    final Runnable runnable_show_2_sec;

    /**
     * TXT: mBookProgress is a character offset. EPUB: it is a 0-based chapter index and mBookPage
     * a page from 1.
     */
    public int mBookPage;
    public int mBookProgress;
    public int mBookProgress_next;
    public int mBookMaxProgressI;
    public int mBookFormat;
    public int mBookTextLength;
    public int mBookMaxLengthPerLine;

    public String mTitle;
    public String book_whole_text;
    public String mBookMd5;

    public TxtReader txtReader;

    public int mFull_screen = -1;

    int mToolbarHeight;

    List<List<String>> chapter_index_map;

    /**
     * Indexed by lang_code, in the same order as the three-entry label arrays.
     */
    public static final String[] chapterString = {"章節", "章节", "Chapter"};

    /**
     * Text offset of each free-scroll row, in row order.
     */
    public ArrayList<Integer> txtLineIndexArray = new ArrayList<>();

    public ListAdapter adapter;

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
        View.OnFocusChangeListener focus_listener_alias = new View.OnFocusChangeListener() {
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
        final View.OnFocusChangeListener focus_listener = focus_listener_alias;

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
            public void onClick(View view, String title, int url_index, int dialog_index, Dialog dialog) {
                if (dialog != null) dialog.dismiss();
                border_option = url_index;

                read_and_set_var_of_padding_by_profile(border_option);

                EditText editText_padding_left = (EditText) findViewById(R.id.editText_padding_left);
                EditText editText_padding_top = (EditText) findViewById(R.id.editText_padding_top);
                EditText editText_padding_right = (EditText) findViewById(R.id.editText_padding_right);
                EditText editText_padding_bottom = (EditText) findViewById(R.id.editText_padding_bottom);
                TextView border_spinner_textView = (TextView) findViewById(R.id.border_spinner_textView);

                // The label text comes from the array stored as this view's tag further down. That
                // tag is set before the view can be clicked.
                border_spinner_textView.setText(((String[]) border_spinner_textView.getTag())[url_index]);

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

                LinearLayout layout2 = findViewById(R.id.current_prog_layout);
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
                            layout2.setVisibility(View.VISIBLE);
                            seekBar_prog_current_page.setVisibility(View.VISIBLE);
                        }
                    }

                    // A saved progress at or past the end of the text falls back to the last page
                    // start.
                    if (mBookProgress >= mBookTextLength) {
                        mBookProgress = mBookMaxProgressI;
                    }

                    // Free scroll hides all WebViews and renders through the RecyclerView.
                    if (txtReader.txt_freescroll == 1) {
                        webView_id1.setVisibility(View.GONE);
                        webView_id2.setVisibility(View.GONE);
                        webView_id3.setVisibility(View.GONE);
                        loadingWebView_id.setVisibility(View.GONE);
                        txt_scroll_textview_width = get_width_px_by_text_width_length();

                        // The line height button is hidden on API levels below 28.
                        if (Build.VERSION.SDK_INT < 28) {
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


        final LinearLayout layout2 = (LinearLayout) findViewById(R.id.current_prog_layout);
        final Slider seekBar_prog_current_page = (Slider) findViewById(R.id.seekBar_prog_current_page);

        seekBar.setLabelBehavior(LabelFormatter.LABEL_GONE);

        if (mBookFormat == 1) {
            // The EPUB slider counts chapters 1 to mBookMaxProgressI + 1 in whole steps. The total
            // label uses the same upper bound.
            seekBar.setValueTo(mBookMaxProgressI + 1);
            seekBar.setStepSize(1f);
            layout2.setVisibility(View.VISIBLE);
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

        // The Object overload is the one the generic listener calls; it casts and forwards to the
        // Slider overload.
        seekBar.addOnChangeListener(new BaseOnChangeListener() {
            @Override
            public void onValueChange(@NonNull Object slider, float value, boolean fromUser) {
                onValueChange((Slider) slider, value, fromUser);
            }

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


        seekBar_prog_current_page.addOnChangeListener(new BaseOnChangeListener() {
            @Override
            public void onValueChange(@NonNull Object slider, float value, boolean fromUser) {
                onValueChange((Slider) slider, value, fromUser);
            }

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

        BaseOnChangeListener seekbar_change_listener = new BaseOnChangeListener() {
            final TextView textView1 = (TextView) findViewById(R.id.seekbar_textView1_width_length);
            final TextView textView2 = (TextView) findViewById(R.id.seekbar_textView2_linecount);
            final TextView textView3 = (TextView) findViewById(R.id.seekbar_textView3_textSize);
            final TextView textView4 = (TextView) findViewById(R.id.seekbar_textView4_lineSpace);
            final TextView textView5 = (TextView) findViewById(R.id.seekbar_textView5_letterSpace);

            @SuppressLint("RestrictedApi")
            public void onValueChange(Object seekBar, float value, boolean fromUser) {
                onValueChange((Slider) seekBar, value, fromUser);
            }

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
                            public void onClick(View view, String title, int url_index, int dialog_index, Dialog dialog) {
                                if (dialog != null) dialog.dismiss();
                                switch (url_index) {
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
                                        dialog2.getWindow().setFlags(8, 8);
                                        dialog2.show();
                                        dialog2.getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
                                        dialog2.getWindow().clearFlags(8);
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

}
