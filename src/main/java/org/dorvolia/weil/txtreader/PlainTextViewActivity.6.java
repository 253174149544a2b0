package org.dorvolia.weil.txtreader;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.os.Handler;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.slider.Slider;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.jsoup.Jsoup;

/**
 * This is the reader screen for txt (mBookFormat 0) and epub (mBookFormat 1). Three WebViews are
 * tagged 1 to 3, and each has its own delay handler.
 */
public class PlainTextViewActivity extends BaseActivity implements TabFragmentList.OnFragmentInteractionListener, ColorPickerDialogListener {

    public boolean load_lock;
    public boolean hit_end;


    public WebView current_WebView;

    // 使用txt时
    public RecyclerView recyclerview;
    public LinearLayoutManager linearLayoutManager;

    /**
     * Each handler queues delayed work for its own WebView, so that work can be cancelled without
     * touching the others.
     */
    public Handler webview1_delay_event;
    public Handler webview2_delay_event;
    public Handler webview3_delay_event;
    public double current_page_forward_time;


    public int next_WebView_maxPage;
    public int mBookMaxProgressI, mBookProgress, mBookProgress_next, mBookPage, mMaxBookPage, mBookTextLength, mBookFormat;

    public TxtReader txtReader;
    public String epub_base_url;
    public String[] epub_list_info;

    /**
     * txt line number index array
     */
    public ArrayList<Integer> txtLineIndexArray = new ArrayList<>();
    List<List<String>> search_index_map;
    Integer[][] search_index_html_map;
    List<List<String>> chapter_index_map;
    String epub_temp_fragment;
    private ActionMode mActionMode;

    public void play_animator_set(final WebView play_on_webView, final int anim_res_id, final int visible, final WebView next_play_on_webView, final int anim_res_id_next, final boolean play_in_same_time){
        Animator.AnimatorListener my_listener = new Animator.AnimatorListener(){
            @Override
            public void onAnimationStart(Animator animation) {}
            @Override
            public void onAnimationEnd(Animator animation) {
                // 4 and 8 are the values of View.INVISIBLE and View.GONE. Both hide the view as
                // INVISIBLE, which keeps its layout space.
                if (visible == 4 || visible == 8){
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
    public void play_forward(int webIndex, int tap){
        WebView load_on_webView = null;
        if (webIndex == 1){load_on_webView = findViewById(R.id.webView);}
        else if(webIndex == 2){load_on_webView = findViewById(R.id.webView2);}
        else if(webIndex == 3){load_on_webView = findViewById(R.id.webView3);}
        //入口动作需要检查是否已经失去了焦点！如果不是焦点，就需要跳过本次滚动操作
        if (getCurrentFocus().equals(load_on_webView)){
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
     */
    public void load_resource_webview(final int slice_progress, final int page, final boolean anim, final String reloadmode){
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only "reload-search" loads with the search anchor. Every other
                                // reloadmode loads the chapter by index.
                                String load_mode = reloadmode.equals("reload-search") ? "init-search" : "init";
                                background_load_resource_webview(slice_progress, page, current_WebView, load_mode, true);
                            }
                        });
                    }
                }
        ).start();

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
                                BaseActivity.detectEncode(get_byte_10000(file_bytes)))).html();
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
            if (new File(epub_base_url + mode).exists()) {
                webView.loadUrl("file://" + epub_base_url + mode);
            } else {
                Log.e("error", "resource file does NOT exist.\n" + mode);
            }
        }
    }


    public void load_webview(final int progress, final int order, final boolean anim, final String reloadmode){
        TextView show_chapter_prog_textView = (TextView) findViewById(R.id.show_prog_textView);
        TextView textBookPage = (TextView) findViewById(R.id.bookpage_textView);
        EditText editTextNumberTotal = (EditText) findViewById(R.id.editTextNumberTotal);
        Slider seekBar = (Slider) findViewById(R.id.seekBar_prog_i);
        // The values are computed on a worker thread, and every view update is posted back to the
        // UI thread. The views are looked up before the thread starts.
        new Thread(new Runnable() {
            @Override
            public void run() {
                //handle percent mode display
                int percent_progress = (mBookProgress * 1000) / (mBookTextLength + 1);
                int seekBar_progress = Math.min((percent_progress + 1), 1000);
                String percent_str = get_percent_str(String.valueOf(BaseActivity.round((mBookProgress * 100.0 / mBookTextLength), 3))) + " %";
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (txtReader.display_status_method == 1){
                            show_chapter_prog_textView.setText("");
                        }else {
                            // The + operators run left to right, so the numbers are added before
                            // the text is joined. For example, 499 shows as "500/1000".
                            show_chapter_prog_textView.setText(percent_progress+1 + "/1000");
                        }
                        textBookPage.setText(percent_str);
                        editTextNumberTotal.setText(String.valueOf(mBookProgress));
                        seekBar.setValue(seekBar_progress);
                    }
                });
            }
        }).start();

    }



    public void background_load_webview(final String str_text, final String str_hit, final WebView temp_webView, final boolean display_loading_text){
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (display_loading_text){
                            show_loading_WebView();
                        }

                        //Get data
                        temp_webView.loadDataWithBaseURL(null, str_text, "text/html; charset=utf-8", "utf-8", null);
                        //processing send highlight
                        int current_webIndex = Integer.valueOf(temp_webView.getTag(R.string.constant_webview_id_tag).toString());
                        Handler temp_delay_event;
                        if (current_webIndex == 1){temp_delay_event = webview1_delay_event;}
                        else if(current_webIndex == 2){temp_delay_event = webview2_delay_event;}
                        else {temp_delay_event = webview3_delay_event;}
                        // Only the newest highlight may stay queued. Earlier ones for the same
                        // WebView are cancelled before a new one is posted.
                        temp_delay_event.removeCallbacksAndMessages(null);
                        if (!str_hit.equals("")){
                            int hit_cold_time = 100;
                            temp_delay_event.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // JSONObject.quote turns the hit text into a quoted, escaped
                                    // JS string literal, so quotes in it cannot break the script.
                                    // The 100 ms delay gives the freshly loaded HTML time to
                                    // render before mark runs.
                                    temp_webView.evaluateJavascript("$(\".slice_OK\").mark(" + JSONObject.quote(str_hit) + ");", null);
                                }
                            }, hit_cold_time);  //JS反映时间
                        }
                    }
                });
            }
        }).start();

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

                    if (txtReader.txt_freescroll == 0) {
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

                    if (txtReader.txt_freescroll == 0) {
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


}
