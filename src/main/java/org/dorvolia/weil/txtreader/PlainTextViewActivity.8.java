package org.dorvolia.weil.txtreader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Handler;
import android.text.InputType;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.slider.Slider;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

@SuppressWarnings("ALL")
public class PlainTextViewActivity extends BaseActivity implements TabFragmentList.OnFragmentInteractionListener, ColorPickerDialogListener {

    public WebView current_WebView;
    public WebView next_WebView;
    public WebView previous_WebView;
    public TxtReader txtReader;
    int[] presets_color_font;
    int[] presets_color_bg;
    int[] presets_color_sh;
    public int screen_width, screen_height;
    public String mTitle, mBookRealUri, mBookMd5;
    public int mBookProgress, mBookMaxProgressI, mBookPage, mMaxBookPage, mBookTextLength, mBookMaxLengthPerLine, mBookFormat;
    public long mBookSize;
    public boolean hit_end = false; //跳到最後一頁時，自動翻頁不會繼續 此為是否已抵達該書章節末端的旗標

    public boolean auto_flip_page_enabled = false;
    public Handler auto_flip_page_handler;
    public double current_page_total_time;
    public double current_page_forward_time;
    public long forward_millisecond;
    public long flip_page_millisecond;
    public int max_page_before_rotation;
    public boolean rotation_handled;
    public Runnable timer_exec;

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
        FrameLayout floatWindow_texture = (FrameLayout) findViewById(R.id.floatWindow_seek);
        Slider mSeekBar_prog_i = (Slider) findViewById(R.id.seekBar_prog_i);
        TextView mSeekBar_prog_i_textView = (TextView) findViewById(R.id.seekbar_textView);

        // This toggles the seek window. The slider is set to the current position only when
        // opening, not when closing.
        if (floatWindow_texture.getVisibility() != View.VISIBLE) {
            if (mBookFormat == 1) {
                // Format 1 progress is shown one-based on the slider, so progress 0 appears as 1.
                mSeekBar_prog_i.setValue(mBookProgress + 1);
            } else {
                // For non-format-1 books the slider runs 0..10000 as a fraction of the text
                // length. For example, progress 2500 in a 10000-character text gives 2500. This is
                // a double division, so a zero length gives NaN or Infinity, not an exception.
                mSeekBar_prog_i.setValue((float) (mBookProgress * 10000.0 / mBookTextLength));
            }

            floatWindow_texture.setVisibility(View.VISIBLE);

        } else {
            floatWindow_texture.setVisibility(View.GONE);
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
            View look = findViewById(R.id.auto_page_flip_divider);
            auto_flip_page_enabled = false;
            look.setVisibility(View.GONE);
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

            final View finalFloatWindow_texture = floatWindow_texture;
            // The window is set to GONE after the slide-out has had 100 ms to play. Hiding it at
            // once would cut the animation off.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finalFloatWindow_texture.setVisibility(View.GONE);
                }
            }, 100);

            // The alpha slider is hidden at once rather than after the delay.
            mSeekBar_texture.setVisibility(View.INVISIBLE);
        }
        this.close_table_layout(true);
    }

}
