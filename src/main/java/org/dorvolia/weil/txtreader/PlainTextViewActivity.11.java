package org.dorvolia.weil.txtreader;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;
import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class PlainTextViewActivity extends BaseActivity implements TabFragmentList.OnFragmentInteractionListener, ColorPickerDialogListener {

    /**
     * Indexed by lang_code, so it must keep exactly three entries in the same language order as
     * chapterString.
     */
    public static final String[] positionString = {"位置", "位置", "Position"};
    public static final String[] chapterString = {"章節", "章节", "Chapter"};

    public Typeface typeface = Typeface.MONOSPACE;

    public WebView current_WebView;
    public WebView next_WebView;
    public WebView previous_WebView;

    public MenuItem show_searchList_button;

    public String[][] epub_list_info_array;
    public int epub_total_chapter_size;
    public Map<String,String> epub_chapter_title;

    public boolean highlight_keyword;

    public int mBookProgress;
    public int mBookTextLength;
    public int mBookFormat;

    public int temp_searchListView_clicked_position;
    List<List<String>> chapter_index_map; // chapter title and its start offset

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
    List<List<String>> search_index_map;

    /**
     * Indexed [chapter][result index] to give an offset within the chapter's HTML; the last
     * element of each row is that chapter's total size.
     */
    Integer[][] search_index_html_map;

    /**
     * Free-scroll mode replaces this default with a width computed from the current font.
     */
    public int txt_scroll_textview_width = 864;

    public TxtReader txtReader;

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
            final String itemIreationData = search_index_map.get(position).get(0);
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
            String formatted_search_result_text_before = ProcessText.trim_space_start(itemIreationData.substring(0,formatted_search_result_offset));
            String formatted_search_result_text_after = ProcessText.trim_space_end(itemIreationData.substring(formatted_search_result_offset+search_byte_len));
            String formatted_search_result_text = itemIreationData.substring(formatted_search_result_offset,formatted_search_result_offset+search_byte_len);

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

                            LinearLayout lila1 = new LinearLayout(PlainTextViewActivity.this);
                            lila1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lila1.getLayoutParams();
                            params.setMargins(dialog_margin_px, dialog_margin_px, dialog_margin_px, dialog_margin_px);
                            lila1.setOrientation(LinearLayout.VERTICAL);
                            ScrollView sv = new ScrollView(PlainTextViewActivity.this);
                            sv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            sv.setScrollbarFadingEnabled(false);
                            sv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
                            lila1.addView(tv, dialog_layout);
                            lila1.addView(checkBox,dialog_layout);
                            sv.addView(lila1);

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
            File f1 = new File(dst_font_path);
            //有這個檔案的話，就刪除
            if (f1.exists()) {
                try {
                    f1.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            //copy檔案
            try{
                // Copy errors are only printed, so the settings below are still written.
                copy_file(inputStream,font_file.getAbsolutePath());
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

}
