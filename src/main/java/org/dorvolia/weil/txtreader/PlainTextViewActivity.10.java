package org.dorvolia.weil.txtreader;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.slider.Slider;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

/**
 * Reader screen; it also receives tab-list fragment callbacks and color-picker dialog results, and
 * ignores dialog dismissal.
 */
public class PlainTextViewActivity extends BaseActivity implements TabFragmentList.OnFragmentInteractionListener, ColorPickerDialogListener {

    public TxtReader txtReader;
    ValueAnimator mVaActionBar;
    int mToolbarHeight;
    int mAnimDuration;//ms 動畫時間

    /**
     * Starts at -1. close_table_layout switches to full screen only when this is 0, and then sets
     * it to 1.
     */
    public int mFull_screen = -1;//是否主動顯示工具列

    public String mBookMd5;//書本號碼

    public CustomHandle loading_WebView_handler;

    public int current_seekbar_layout_setting_mode;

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
    public char char_to_upper(char char_c)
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
        float default_fize = ( (float)webview_width / (float)html_size_title ) - 2;
        if(default_fize < 1) return now_txt_font_len;
        else return (int) default_fize;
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
}
