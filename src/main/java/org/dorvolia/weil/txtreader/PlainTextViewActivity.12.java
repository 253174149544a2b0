package org.dorvolia.weil.txtreader;

import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.google.android.material.slider.Slider;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;
import java.util.Map;

public class PlainTextViewActivity extends BaseActivity implements TabFragmentList.OnFragmentInteractionListener, ColorPickerDialogListener {

  public TxtReader txtReader;
  public String mBookMd5;
  public int mBookPage;
  public static final String[] chapterString = {"章節","章节","Chapter"};
  public int mBookProgress;
  public int mBookMaxProgressI;

  public int mMaxBookPage;
  public int mBookTextLength;


  public String[] epub_list_info;

  public String[][] epub_list_info_array;

  public int epub_total_chapter_size;

  public int epub_current_chapte_size;

  public int previous_WebView_pos;
  public int current_WebView_pos;
  public int next_WebView_pos;
  public int previous_WebView_page;
  public int current_WebView_page;
  public int next_WebView_page;
  public int previous_WebView_maxPage;
  public int current_WebView_maxPage;
  public int next_WebView_maxPage;
  public WebView previous_WebView;
  public WebView current_WebView;
  public WebView next_WebView;

  public WebView loading_WebView;
  public JavaScriptInterface epub_js_controller;


  public float epub_scroll_temp_progress_value;
  public long epub_scroll_temp_progress_timestamp;

  public Map<String, String> epub_chapter_title;



  //JS控制器 此处用来实现JS部分的controller可调用函数 |||| 用于实现网页内部JS和Android控制器通讯
  public class JavaScriptInterface {
    private PlainTextViewActivity activity;
    private boolean scrollEventBusy;

    /**
     * Called from page JS with the current page. Overlapping calls are dropped while
     * scrollEventBusy is set, and the flag is cleared at the end.
     */
    @JavascriptInterface
    public void set_Progress(int current) {
      if (this.scrollEventBusy) return;
      this.scrollEventBusy = true;

      final TextView showProg = findViewById(R.id.show_prog_textView);
      final Slider seekBar_prog_i = findViewById(R.id.seekBar_prog_i);
      final Slider seekBar_prog_current_page = findViewById(R.id.seekBar_prog_current_page);
      final EditText editTextNumberTotal = findViewById(R.id.editTextNumberTotal);
      final EditText editTextNumberPage = findViewById(R.id.editTextNumberPage);
      final TextView bookchapter_textView = findViewById(R.id.bookchapter_textView);
      final TextView bookpage_textView = findViewById(R.id.bookpage_textView);
      final TextView textView_current_prog = findViewById(R.id.textView_current_prog);
      final TextView status_textView = findViewById(R.id.status_textView);
      String current_chapter_title;
      // The empty branches skip all updates when epub info is missing, mBookProgress is outside
      // the chapter list, or mMaxBookPage is still -1.
      if (epub_list_info == null) {
      }else if(mBookProgress >= epub_list_info.length || mBookProgress < 0) {
      }else if(mMaxBookPage == -1) {
      }else {
        // Column 5 of a chapter row is parsed as that chapter's start progress.
        int current_chapter_start_progress = str_to_int(epub_list_info_array[mBookProgress][5]);
        current_chapter_title = chapterString[lang_code] + (mBookProgress + 1);
        // A stored title replaces the numbered default.
        if(epub_chapter_title.containsKey(String.valueOf(mBookProgress))) {
          current_chapter_title = epub_chapter_title.get(String.valueOf(mBookProgress));
        }


        try {
          if(txtReader.epub_pagination == 1) {
            // Saved progress is chapter start plus the page share of the chapter size, e.g. start
            // 100, size 40, page 5 of 10 gives 120.0; the percent shown is that value times 100
            // over epub_total_chapter_size.
            set_progress_int(mBookProgress, current, current_chapter_start_progress + ((float)(epub_current_chapte_size * current) / mMaxBookPage), mBookMd5);
            if(txtReader.display_status_method == 1){//进度百分比模式
              bookpage_textView.setText(get_percent_str(String.valueOf(round((current_chapter_start_progress + ((double)(epub_current_chapte_size * current) / mMaxBookPage)) * 100.0 / epub_total_chapter_size,3))) + " %");
              if(current <= mMaxBookPage && mMaxBookPage > 0){showProg.setText(get_percent_str(String.valueOf(round(current * 100.0 / mMaxBookPage,3))) + " %");
              }else{showProg.setText("--.--- %");}
            }else if(txtReader.display_status_method == 2){//页面数量模式
              bookpage_textView.setText(get_percent_str(String.valueOf(round((current_chapter_start_progress + ((double)(epub_current_chapte_size * current) / mMaxBookPage)) * 100.0 / epub_total_chapter_size,3))) + " %");
              if(current <= mMaxBookPage && mMaxBookPage > 0){showProg.setText(current + "/" + mMaxBookPage);
              }else{showProg.setText(current + "/-");}
            }else {//章节进度模式
              showProg.setText(get_percent_str(String.valueOf(round((current_chapter_start_progress + ((double)(epub_current_chapte_size * current) / mMaxBookPage)) * 100.0 / epub_total_chapter_size,3))) + " %");
              bookpage_textView.setText(current +"/"+ (mMaxBookPage));
            }
            if(current <= mMaxBookPage && current >= 1){
              // Same ordering as in set_ScrollProgress, so the value never lies beyond valueTo
              // while the range changes.
              if (seekBar_prog_current_page.getValueTo() > current) {
                seekBar_prog_current_page.setValue(current);
                seekBar_prog_current_page.setValueTo(mMaxBookPage);
              } else {
                if(mMaxBookPage < 1){mMaxBookPage = 1;}
                seekBar_prog_current_page.setValue(0);
                seekBar_prog_current_page.setValueTo(mMaxBookPage);
                seekBar_prog_current_page.setValue(current);
              }
              editTextNumberPage.setText(String.valueOf(current));
              textView_current_prog.setText("/" + mMaxBookPage + ")");
            }
          }
          status_textView.setText((mBookProgress + 1) + "/" + mBookTextLength);
          bookchapter_textView.setText(current_chapter_title);
          seekBar_prog_i.setValue(mBookProgress + 1);
          editTextNumberTotal.setText(String.valueOf(mBookProgress + 1));
        }
        catch (Exception e){}
      }
      this.scrollEventBusy = false;
    }

    @JavascriptInterface
    public void switch_Chapter(final int current) {
      // 0 moves to the previous chapter and 1 to the next; other values do nothing.
      if (current == 0) {
        //previous chapter 前章节
        play_previous();
      } else if (current == 1) {
        //next chapter  下一章
        play_next();
      }
    }

    @JavascriptInterface
    public void set_ScrollProgress(final int Scroll_pos, final int Max_pos, final int Sender, boolean Must_Saving) {
      if (this.scrollEventBusy) return;
      this.scrollEventBusy = true;
      final TextView showProg = findViewById(R.id.show_prog_textView);
      final Slider seekBar_prog_i = findViewById(R.id.seekBar_prog_i);

      final TextView bookchapter_textView = findViewById(R.id.bookchapter_textView);
      final TextView bookpage_textView = findViewById(R.id.bookpage_textView);

      FrameLayout floatWindow_sedit = findViewById(R.id.floatWindow_seek);
      if(Max_pos < Scroll_pos){this.scrollEventBusy = false; return;}// 如果scroll_pos大于max_pos就不作处理
      WebView current_re_WebView=null;
      if (Sender == 1) {//发送的是webView对象
        current_re_WebView = findViewById(R.id.webView);
      } else if (Sender == 2) {//发送的是webView2对象
        current_re_WebView = findViewById(R.id.webView2);
      } else if (Sender == 3) {//发送的是webView3对象
        current_re_WebView = findViewById(R.id.webView3);
      }
      // Only the WebView now on screen may move progress; scroll events from the preloaded
      // previous or next WebView are dropped here.
      if(current_re_WebView != null && current_re_WebView.equals(current_WebView)){//确保原始信号来源是当前WEB
        int current_chapter_start_progress = str_to_int(epub_list_info_array[mBookProgress][5]);
        // Float progress is chapter start plus the scrolled share of the chapter size, e.g. start
        // 100, size 40, scroll 300 of 1200 gives 110.0.
        epub_scroll_temp_progress_value = current_chapter_start_progress + ((float)epub_current_chapte_size * ((float)Scroll_pos / Max_pos));
        long timestamp_now = System.currentTimeMillis()/1000;
        // Timestamps are whole seconds, so saving happens at most about once per second unless
        // Must_Saving forces it; the display below updates on every event.
        if(timestamp_now - epub_scroll_temp_progress_timestamp >= 1 || Must_Saving) {//每秒或指定时才保存
          set_progress_int(mBookProgress, Scroll_pos, epub_scroll_temp_progress_value, mBookMd5);
          epub_scroll_temp_progress_timestamp = System.currentTimeMillis()/1000;
          if(txtReader.display_status_method == 0) {//章节进度模式
            showProg.setText(get_percent_str(String.valueOf(round(epub_scroll_temp_progress_value * 100.0 / epub_total_chapter_size, 3))) + " %");
          }else{
            bookpage_textView.setText(get_percent_str(String.valueOf(round(epub_scroll_temp_progress_value * 100.0 / epub_total_chapter_size, 3))) + " %");
          }
          Log.i("Debug-scrollchanged","scroll event scroll to ("+Scroll_pos+"/"+Max_pos+")");
        }
        if(txtReader.display_status_method == 0) {//章节进度模式
          bookpage_textView.setText(Scroll_pos + "/" + Max_pos);
        }else if(txtReader.display_status_method == 1){//进度百分比模式
          if (Scroll_pos <= Max_pos && Max_pos > 0) {
            showProg.setText(get_percent_str(String.valueOf(round(Scroll_pos * 100.0 / Max_pos, 3))) + " %");
          } else {
            showProg.setText("--.--- %");
          }
        }else{//页面数量模式
          if (Scroll_pos <= Max_pos && Max_pos > 0) {
            showProg.setText(Scroll_pos + "/" + Max_pos);
          } else {
            showProg.setText(Scroll_pos + "/-");
          }
        }
        if(Max_pos >= Scroll_pos && Scroll_pos >= 0 && Max_pos >= 1){
          // Slider changes are posted to the UI thread because JavascriptInterface methods are
          // invoked off the UI thread.
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              try{
                Slider seekBar_prog_current_page = findViewById(R.id.seekBar_prog_current_page);
                EditText editTextNumberPage = findViewById(R.id.editTextNumberPage);
                TextView textView_current_prog = findViewById(R.id.textView_current_prog);
                // Keeps the value within valueTo at each step: when the new position lies beyond
                // the old valueTo, the value is parked at 0, the range is widened, then the value
                // is set.
                if (seekBar_prog_current_page.getValueTo() >= Scroll_pos) {
                  seekBar_prog_current_page.setValue(Scroll_pos);
                  seekBar_prog_current_page.setValueTo(Max_pos);
                } else {
                  seekBar_prog_current_page.setValue(0);
                  seekBar_prog_current_page.setValueTo(Max_pos);
                  seekBar_prog_current_page.setValue(Scroll_pos);
                }
                editTextNumberPage.setText(String.valueOf(Scroll_pos));
                textView_current_prog.setText("/" + Max_pos + ")");
              }catch(Exception e){e.printStackTrace();}
            }
          });
        }
      }
      this.scrollEventBusy = false;
    }

    public void handle_prev_next_page(){
      //此处负责在ONPAGECHANGE (翻页)时进行一系列处理：
      // 1.自动一定时间（300ms）后隐藏切换界面；
      // 2.记载上一页和下一页（未加载完成内容的）WEBVIEW 的 webview实例；
      // 3.重新计算"当前页位置、最大最小值 pos、page、maxpage"；
      System.out.println("handle_prev_next_page() called!!");
      // Pages are 1-based. A neighbour pos of -1 means there is none, and it is not preloaded.
      previous_WebView_pos = current_WebView_pos;
      previous_WebView_page = current_WebView_page - 1;
      previous_WebView_maxPage = -1;
      next_WebView_pos = current_WebView_pos;
      next_WebView_page = current_WebView_page + 1;
      next_WebView_maxPage = -1;
      if(current_WebView_page <= 1){
        if(current_WebView_pos <= 0){
          previous_WebView_pos = -1;
        }else{
          previous_WebView_pos = current_WebView_pos - 1;
          // Stepping back from the first page loads the previous chapter with page -1 instead of a
          // page number.
          previous_WebView_page = -1;
        }
      }
      if(current_WebView_page >= current_WebView_maxPage){
        if(current_WebView_pos >= mBookMaxProgressI){
          next_WebView_pos = -1;
        }else{
          next_WebView_pos = current_WebView_pos + 1;
          // Stepping past the last page loads the next chapter at its first page.
          next_WebView_page = 1;
        }
      }
      if(previous_WebView_pos != -1){
        background_load_resource_webview(previous_WebView_pos,previous_WebView_page,previous_WebView,"init",false);
      }
      if(next_WebView_pos != -1){
        background_load_resource_webview(next_WebView_pos,next_WebView_page,next_WebView,"init",false);
      }
      // Hides the loading view 300 ms after the page change.
      loading_WebView.postDelayed(new Runnable() {
        @Override
        public void run() {
          loading_WebView.setVisibility(View.GONE);
        }
      }, 300);
      // Refreshes the display and saves progress for the new page.
      epub_js_controller.set_Progress(mBookPage);//换页后更新并保存当前进度
    }

    /**
     * Maps a page number across a change in page count, clamped to 1..max_page_now. 50 to 25
     * pages: page 10 gives floor(5.0)=5, page 50 stays last at 25. 50 to 150 pages: page 10 gives
     * ceil(30.0)=30. Page 1 always stays 1.
     */
    public int get_current_page_after_rotation(int max_page_before, int max_page_now, int request_page){
      // 按旋转前后页数的比例换算页码，旋转前的最后一页在减少页数时仍对应最后一页
      if(max_page_before == max_page_now){
        return request_page;
      }else if(request_page == 1){
        return 1;
      }else{
        double multiple_i = (double)max_page_now / max_page_before;
        int new_page;
        if(max_page_before > max_page_now){//减少页数 比如 前50p后25
          int calc_new_page = (int) Math.floor(request_page * multiple_i);
          if(request_page == max_page_before){calc_new_page = max_page_now;}
          if(calc_new_page > max_page_now){new_page = max_page_now;}else {new_page = calc_new_page;}
        }else{//增加页数 前50p后150
          int calc_new_page = (int) Math.ceil(multiple_i * request_page);
          if(calc_new_page > max_page_now){new_page = max_page_now;}else {new_page = calc_new_page;}
        }
        if (new_page < 1) new_page = 1;
        return new_page;
      }
    }

  }//jscontroller class

}
