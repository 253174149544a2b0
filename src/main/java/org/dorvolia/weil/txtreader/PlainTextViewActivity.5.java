package org.dorvolia.weil.txtreader;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.FileProvider;
import com.alexvasilkov.gestures.views.GestureImageView;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;
import java.io.File;
import java.io.IOException;

public class PlainTextViewActivity extends BaseActivity
        implements TabFragmentList.OnFragmentInteractionListener , ColorPickerDialogListener {

    public TxtReader txtReader;

    public WebView previous_WebView;
    public WebView current_WebView;
    public WebView next_WebView;
    public String mBookMd5;

    public boolean auto_flip_page_enabled;
    public boolean highlight_keyword;
    public Typeface typeface = Typeface.MONOSPACE;
    public boolean load_lock;
    private final SearchView.OnQueryTextListener queryListener;
    public String epub_current_imageView_url;
    public int mFull_screen = -1;
    public MenuItem show_searchList_button;
    public MenuItem mMenuItem;
    public int finger_position_in_top;
    public float slide_anime_x;
    public int mBookFormat;
    SearchListAdapter search_adapter;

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
                // insertImage throws FileNotFoundException, an IOException, when the file cannot
                // be read.
                try {
                    Uri.parse(MediaStore.Images.Media.insertImage(
                            getContentResolver(), file.getAbsolutePath(), null, null));
                    toast_short("已儲存到相簿！");
                } catch (IOException e) {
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


    public boolean char_compare(char c1, char c2) {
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

}
