package org.dorvolia.weil.txtreader;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;
import java.util.ArrayList;

public class PlainTextViewActivity extends BaseActivity
        implements TabFragmentList.OnFragmentInteractionListener,
        ColorPickerDialogListener {

    public TxtReader txtReader;
    public ArrayList<Integer> txtLineIndexArray = new ArrayList<>();
    public int status_bar_height;
    public String book_whole_text;
    public int epub_scroll_temp_restore;
    public String mTitle;
    public String mBookRealUri;
    public String mBookMd5;
    public int mBookProgress;
    public int mBookProgress_next;
    public int mBookMaxProgressI;
    public int mBookPage;
    public int mBookTextLength;
    public int mBookMaxLengthPerLine;
    public int mBookFormat;
    public long mBookSize;
    public boolean auto_flip_page_divider_holding;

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
        // auto_flip_page_divider_holding is false only while the activity is in the foreground.
        auto_flip_page_divider_holding = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        auto_flip_page_divider_holding = true;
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
                int data_length = txtReader.data_for_preview.length();
                int last_index = 0;
                int line_break_index;
                int tmp_length;
                int i, j;
                ArrayList<Integer> side_txt_index_array_new = new ArrayList<>();
                // Offset 0 always comes first, so the first line starts at the beginning of
                // data_for_preview.
                side_txt_index_array_new.add(0, 0);
                if (txtReader.txtLineIndexArray != null)
                    txtReader.txtLineIndexArray.clear();
                if (txtLineIndexArray != null)
                    txtLineIndexArray.clear();
                // Each pass handles one newline-terminated line, and the list gets the start
                // offset of the next line. A line longer than 300 chars also gets a start offset
                // every 300 chars. For example, with last_index 0 and a newline at 750: ceil(750 /
                // 300f) = 3, so 300 and 600 are added, then 751.
                while (true) {
                    line_break_index = txtReader.data_for_preview.indexOf("\n", last_index);
                    if (line_break_index < 0) break;
                    tmp_length = line_break_index - last_index;
                    float x_length = 300.0f;
                    if (tmp_length > x_length) {
                        // Split long lines into chunks of at most 300 characters
                        for (i = 1; i < Math.ceil(tmp_length / x_length); ++i)
                            side_txt_index_array_new.add(
                                (int) ((line_break_index - tmp_length) + i * x_length)
                            );
                        side_txt_index_array_new.add(line_break_index + 1);
                    } else {
                        side_txt_index_array_new.add(line_break_index + 1);
                    }
                    last_index = line_break_index + 1;
                }
                // Text after the last newline is split the same way, but no end offset is added
                // for it. For example, 650 chars from last_index 1000 adds 1300 and 1600.
                tmp_length = data_length - last_index;
                float x_length = 300.0f;
                if (tmp_length > x_length) {
                    for (j = 1; j < Math.ceil(tmp_length / x_length); ++j)
                        side_txt_index_array_new.add(
                                (int) ((last_index + j * x_length)));
                }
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

    public int systemui_int;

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

        // Animate size changes of the root layout
        if (Build.VERSION.SDK_INT >= 16) {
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
    }
}
