package org.dorvolia.weil.txtreader;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.ActionMode;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PlainTextViewActivity extends BaseActivity implements TabFragmentList.OnFragmentInteractionListener, ColorPickerDialogListener {

    public TxtReader txtReader;
    public ListAdapter adapter;
    public RecyclerView recyclerview;
    public LinearLayoutManager linearLayoutManager;

    public JavaScriptInterface_forTXT txt_js_controller;
    public int mBookProgress, mBookPage, mBookFormat;
    public ArrayList<Integer> txtLineIndexArray = new ArrayList<>();
    public CustomHandle loading_WebView_handler;
    public WebView previous_WebView, current_WebView, next_WebView;
    public WebView loading_WebView;
    public boolean loadingWebViewReady, hit_top, load_lock;
    /**
     * 864 is only a starting width; redraw_recyclerview replaces it. previous_WebView_maxPage is
     * -1 while the previous WebView is not ready.
     */
    public int txt_scroll_textview_width = 864, screen_height, previous_WebView_maxPage;

    int[] presets_color_font, presets_color_bg, presets_color_sh;
    public Typeface typeface = Typeface.MONOSPACE;
    public double current_page_forward_time;

    private ActionMode mActionMode;
    public int systemui_int;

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
            startActivityForResult(Intent.createChooser(intent, "選擇字型檔案 TTF/OTF/WOFF"), 10002);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    startActivityForResult(Intent.createChooser(intent, "選擇字型檔案 TTF/OTF/WOFF"), 10002);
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
        if (requestCode == 10002 && resultCode == RESULT_OK) {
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

    public void set_recyclerview_backgroundimage(int id) {
        ImageView recyclerview_BackgroundImage = findViewById(R.id.imageView_bg);
        // The background color is set first. It shows through a translucent texture and remains
        // when no texture is chosen.
        recyclerview_BackgroundImage.setBackgroundColor(txtReader.bg_color);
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
}
