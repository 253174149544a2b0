package org.dorvolia.weil.txtreader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.android.material.slider.Slider;
import com.google.android.material.tabs.TabLayout;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

/**
 * Reading screen for TXT and EPUB books, which owns the floating list, bookmark, font, theme and
 * padding panels.
 */
public class PlainTextViewActivity extends BaseActivity implements TabFragmentList.OnFragmentInteractionListener, ColorPickerDialogListener{

    public TxtReader txtReader;

    //目前閱讀的書籍的相關資訊
    public int mBookPage;
    /**
     * This value is written from a background thread after each WebView page recount.
     */
    public int mBookMaxProgressI;//可翻閱到的最大進度(頁面數)
    public int mBookProgress;
    /**
     * Other format values skip the padding range checks and clamping.
     */
    public int mBookFormat;//書籍格式 0=TXT,1=EPUB
    public String mBookMd5;
    public int mBookTextLength;
    public int mBookMaxLengthPerLine;

    //border_spinner
    private int border_option;

    public TabFragmentList tab1;
    public TabFragmentBookmark tab2;

    public String book_whole_text;

    public String weil_epub_texture_cache;

    //目前調整字型大小的項目
    public int current_seekbar_layout_setting_mode;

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
        HorizontalScrollView mwebViewlinearLayoutFontSize = findViewById( R.id.font_size_setting_button_scrollview );
        FrameLayout fl = findViewById( R.id.floatWindow_font_size );
        if ( fl.getVisibility() != View.VISIBLE ) {
            mwebViewlinearLayoutFontSize.setVisibility( View.VISIBLE );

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
        FrameLayout mRelativeLayoutMore = findViewById( R.id.floatWindow_more );
        // This tests for GONE rather than VISIBLE, so an INVISIBLE panel is hidden, not shown.
        if ( mRelativeLayoutMore.getVisibility() == View.GONE ) {

            //字型的種類
            TextView mFontFaceTextView = findViewById( R.id.font_face_textView );
            // Both labels are rebuilt on every open so they reflect the current font and the
            // long-press lock state.
            mFontFaceTextView.setText( getString( R.string.activity_plain_text_view_font_family_label ) + txtReader.font_face_name );
            //設定選取鎖定名稱
            TextView mLockSelectionTextView = findViewById( R.id.lock_selection_textView );
            mLockSelectionTextView.setText( getString( txtReader.lock_onlongclick ? R.string.activity_plain_text_view_lock_selection_label_lock: R.string.activity_plain_text_view_lock_selection_label ));

            mRelativeLayoutMore.setVisibility( View.VISIBLE );

        } else {

            mRelativeLayoutMore.setVisibility( View.GONE );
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
        LinearLayout border_group2 = findViewById( R.id.layout_border_group );
        LinearLayout font_size_linearLayout_group = findViewById( R.id.linearLayout_seekbar_group );
        Slider fontSizeSeekBar = findViewById( R.id.seekBar_width_length );
        Slider fontSizeLineCountSeekBar = findViewById( R.id.seekBar_line_count );
        Slider numCharSeekBar = findViewById( R.id.seekBar_font_size );
        Slider lineSpaceSeekBar = findViewById( R.id.seekBar_line_space );
        Slider letterSpaceSeekBar = findViewById( R.id.seekBar_letter_space );
        LinearLayout fontSizeLinearLayout        = findViewById(R.id.width_length_layout);
        LinearLayout fontSizeLineCountLinearLayout        = findViewById(R.id.line_count_layout);
        LinearLayout numCharLinearLayout         = findViewById(R.id.font_size_layout);
        LinearLayout lineSpaceLinearLayout       = findViewById(R.id.line_space_layout);
        LinearLayout letterSpaceLinearLayout     = findViewById(R.id.letter_space_layout);
        TextView fontSizeTextView         = findViewById(R.id.seekbar_textView1_width_length);
        TextView fontSizeLineCountTextView         = findViewById(R.id.seekbar_textView2_linecount);
        TextView numCharTextView         = findViewById(R.id.seekbar_textView3_textSize);
        TextView lineSpaceTextView       = findViewById(R.id.seekbar_textView4_lineSpace);
        TextView letterSpaceTextView     = findViewById(R.id.seekbar_textView5_letterSpace);

        switch ( current_seekbar_layout_setting_mode ) {
            case 0:
                border_group2.setVisibility( View.GONE );
                font_size_linearLayout_group.setVisibility( View.GONE );
                break;
            case 6:
                border_group2.setVisibility( View.VISIBLE );
                font_size_linearLayout_group.setVisibility( View.GONE );
                break;
            default:
                border_group2.setVisibility( View.GONE );
                font_size_linearLayout_group.setVisibility( View.VISIBLE );
                break;
        }

        // 橫式文字大小調整
        if ( current_seekbar_layout_setting_mode == 1 ) {
            fontSizeTextView.setText(getString(R.string.activity_plain_text_view_horizon_letter_label) + txtReader.width_text_length);
            fontSizeSeekBar.setValue( txtReader.width_text_length );
            fontSizeLinearLayout.setVisibility( View.VISIBLE );
            fontSizeSeekBar.setVisibility( View.VISIBLE );
        } else {
            fontSizeLinearLayout.setVisibility( View.GONE );
            fontSizeSeekBar.setVisibility( View.GONE );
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
            numCharTextView.setText( getString( R.string.activity_plain_text_view_font_size_label ) + txtReader.font_size + " px");
            numCharSeekBar.setValue( txtReader.font_size );
            numCharLinearLayout.setVisibility( View.VISIBLE );
            numCharSeekBar.setVisibility( View.VISIBLE );
        } else {
            numCharLinearLayout.setVisibility( View.GONE );
            numCharSeekBar.setVisibility( View.GONE );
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
            TextView edge_bolder_title_cht_span = findViewById(R.id.border_spinner_textView);
            // The view's tag must hold a String[] of border names, and border_option must index
            // inside it.
            edge_bolder_title_cht_span.setText( ( (String[]) edge_bolder_title_cht_span.getTag() )[border_option] );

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
        int padding_defect = 0;
        // EPUB padding runs from -24 to 48 while TXT runs from 0 to 72, so adding 24 for non-TXT
        // books maps both onto the same 0 to 72 preview scale. For example, EPUB -24 previews as 0
        // sp and EPUB 48 previews as 72 sp.
        if ( mBookFormat != 0 ) { padding_defect = 24; }

        preview_view.setPadding( BaseActivity.convertSpToPixel( txtReader.display_padding_left + padding_defect, PlainTextViewActivity.this ),
                                 BaseActivity.convertSpToPixel( txtReader.display_padding_top  + padding_defect, PlainTextViewActivity.this ),
                                 BaseActivity.convertSpToPixel( txtReader.display_padding_right + padding_defect, PlainTextViewActivity.this ),
                                 BaseActivity.convertSpToPixel( txtReader.display_padding_bottom + padding_defect, PlainTextViewActivity.this ) );
        preview_view.requestLayout();

    }

}
