package org.dorvolia.weil.txtreader;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.ActionMode;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.material.slider.Slider;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

public class PlainTextViewActivity extends BaseActivity implements TabFragmentList.OnFragmentInteractionListener, ColorPickerDialogListener {

    public String mBookMd5;
   
    public TxtReader txtReader;
    public WebView current_WebView;
    public WebView previous_WebView;
    public WebView next_WebView;
    public WebView loading_WebView;
    public int mMaxBookPage;
    public int mBookPage;
    public int mBookProgress;
    public int mBookProgress_next;
    public int epub_scroll_temp_restore;
    public int mBookMaxProgressI;
    public int mBookTextLength;
    public long epub_scroll_temp_progress_timestamp;
    public int previous_WebView_pos;
    public int next_WebView_pos;
    
    public int current_WebView_page;
    public int previous_WebView_page;
    public int next_WebView_page;
    
    public int current_WebView_maxPage;
    public int previous_WebView_maxPage;
    public int next_WebView_maxPage;
    String epub_temp_fragment;

    public boolean rotation_handled;
    public int max_page_before_rotation;

    private ActionMode mActionMode;

    private static String escape_js_string(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }
    
    /**
     * Methods here are called from page script through the WebView bridge, not on the UI thread,
     * so anything touching views is posted with runOnUiThread.
     */
    public class JavaScriptInterface {
        private Context context = PlainTextViewActivity.this;

        @JavascriptInterface
        public void set_PerPageWidth(int perPageWidth){

        }

        @JavascriptInterface
        public void set_TargetHeight(final int TargetHeight){
            //do nothing
        }
     /**
      * Receives the page count a WebView computed for its content. WebViewIndex 1, 2 and 3 map to
      * webView, webView2 and webView3, and any other index is ignored. Which role that view now
      * has (current, next or previous) decides what the count updates.
      */
     @JavascriptInterface
    public void set_MaxPage(final int MaxPage,final int WebViewIndex){
        // A progress of -1 marks a load whose page count must not be applied.
        if(mBookProgress==-1)return;//bypass wrong load
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                System.out.println("set_max_page called!");
                WebView thisWebView;
                if(WebViewIndex==1)
                    thisWebView = (WebView) findViewById(R.id.webView);
                else if(WebViewIndex==2)
                    thisWebView = (WebView) findViewById(R.id.webView2);
                else if(WebViewIndex==3)
                    thisWebView = (WebView) findViewById(R.id.webView3);
                else
                    thisWebView=null;
                if(thisWebView==null) {
                    System.out.println("set_max_page called! null webview");
                    return;
                }
                if(((TxtReader) context.getApplicationContext()).epub_end_horizon_scrollbar==1){
                    String remove_pagecss="create_debug_page_label("+MaxPage+");";
                    thisWebView.evaluateJavascript(remove_pagecss, null);
                }
                if(current_WebView.equals(thisWebView)){
                    current_WebView_maxPage=MaxPage;
                    mMaxBookPage =MaxPage;
                    // Clamps a stored page that is past the new end, e.g. page 12 when only 9 now
                    // fit.
                    if(current_WebView_page>MaxPage)current_WebView_page=MaxPage;
                    // The first count after a rotation maps the old page onto the new pagination
                    // and then reloads. The flag makes this happen once per rotation.
                    if(!rotation_handled){
                        mBookPage =get_current_page_after_rotation(max_page_before_rotation, MaxPage,mBookPage);
                        rotation_handled=true;
                        load_resource_webview(mBookProgress, mBookPage,false, "reload");

                    }
                    else {
                        // -1: jump to the last page
                        if(current_WebView_page==-1)
                        {
                            mBookPage =MaxPage;
                            current_WebView_page=MaxPage;
                            background_load_resource_webview(mBookProgress, MaxPage, thisWebView, "page", true);
                            handle_prev_next_page();
                        }
                        // -2: jump to the page holding the search result
                        else if(current_WebView_page==-2){
                            current_WebView.evaluateJavascript("(function(){try{return getSearchPage();}catch(ex){return \"1\";}})()", new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {
                                    // The result is clamped to page 1 when the script fails, which
                                    // returns "1", or when it yields zero or a negative value.
                                    int result=str_to_int(s);
                                    if(result<=0)result=1;
                                    mBookPage=result;
                                    current_WebView_page=result;
                                    load_resource_webview(mBookProgress,mBookPage,false,"reloadall");
                                    loading_WebView.setVisibility(View.VISIBLE);
                                    final WebView thisWebView2=thisWebView;
                                    // The loading overlay stays up for these 2 seconds after the
                                    // full reload, and then the found page is applied again to the
                                    // view.
                                    thisWebView.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            background_load_resource_webview(mBookProgress,mBookPage,thisWebView2,"page",false);
                                            loading_WebView.setVisibility(View.GONE);
                                        }
                                    }, 2000);

                                    System.out.println("SEARCH DEBUG:mBookPage"+mBookPage);
                                    System.out.println("SEARCH DEBUG:current_WebView_page"+current_WebView_page);
                                    System.out.println("SEARCH DEBUG:mMaxBookPage"+mMaxBookPage);
                                    System.out.println("SEARCH DEBUG:current_WebView_maxPage"+current_WebView_maxPage);


                                }
                            });
                        }
                        else if(!epub_temp_fragment.equals("")){
                            System.out.println("fragment mode = "+epub_temp_fragment);
                            final WebView thisWebView2=thisWebView;
                            current_WebView.evaluateJavascript("(function(){try{return getPageByElement('"+escape_js_string(epub_temp_fragment)+"');}catch(ex){return \"1\";}})()", new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {
                                    int result=str_to_int(s);
                                    if(result<=0)result=1;
                                    System.out.println("fragment found in page = "+result);
                                    mBookPage=result;
                                    current_WebView_page=result;
                                    background_load_resource_webview(mBookProgress,mBookPage,thisWebView2,"page",false);
                                    load_resource_webview(mBookProgress,mBookPage,false,"reloadall");
                                    loading_WebView.setVisibility(View.VISIBLE);
                                    thisWebView2.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            background_load_resource_webview(mBookProgress,mBookPage,thisWebView2,"page",false);
                                            loading_WebView.setVisibility(View.GONE);
                                        }
                                    }, 2000);
                                }
                            });
                            // Cleared right away, before the asynchronous lookup answers, so a
                            // later page count for the same chapter does not repeat the fragment
                            // jump.
                            epub_temp_fragment ="";
                        }
                        else {
                            background_load_resource_webview(mBookProgress,(int)current_WebView_page,thisWebView,"page",true);
                            handle_prev_next_page();
                        }
                        // In scroll mode (pagination 0), a saved Y offset is restored once and
                        // then reset to -1, which means nothing is pending.
                        if(epub_scroll_temp_restore!=-1&&txtReader.epub_pagination==0){
                            ((CustomWebView)current_WebView).restoreScrollYOffset=epub_scroll_temp_restore;
                            ((CustomWebView)current_WebView).scrollOnce();
                            epub_scroll_temp_restore=-1;
                            System.out.println("epub_scroll_temp_restore="+epub_scroll_temp_restore);
                        }
                        if(txtReader.epub_pagination==0) ((CustomWebView) current_WebView).pushScrollValue();
                    }

                }
                else if(next_WebView.equals(thisWebView)){
                    next_WebView_maxPage=MaxPage;
                    // As for the current view, -1 means the last page, which is only known once
                    // the count arrives.
                    if(next_WebView_page==-1)next_WebView_page=MaxPage;
                    background_load_resource_webview(next_WebView_pos,next_WebView_page,thisWebView,"page",true);
                }
                else if(previous_WebView.equals(thisWebView)){
                    System.out.println("set prev pagecount");

                    previous_WebView_maxPage=MaxPage;
                    if(previous_WebView_page==-1) {
                        previous_WebView_page=MaxPage;
                        System.out.println("set prev previous_WebView_page=pageCount"+MaxPage);
                    }
                    System.out.println("scroll to page"+previous_WebView_page);

                    background_load_resource_webview(previous_WebView_pos,previous_WebView_page,thisWebView,"page",true);
                }
                else{
                    System.out.println("set_max_page called! unknown webview");
                }
            }
        });
    }


        final PlainTextViewActivity outerActivity() {
            return PlainTextViewActivity.this;
        }
        @JavascriptInterface
        public void set_clipboard_text(final String clipboard_text){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Closes the text-selection action mode first, so the selection menu does not
                    // stay open after the action.
                    if (mActionMode != null) mActionMode.finish();
                    ClipboardManager clipboard = (ClipboardManager)
                            context.getSystemService(CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("WBREADER_TEXT", clipboard_text);
                    // A clipboard failure is only logged. The confirmation toast shows only when
                    // setting the clip succeeded.
                    try {
                        clipboard.setPrimaryClip(clip);
                        toast_short("已複製文字！");
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });

        }
        @JavascriptInterface
        public void share_text(final String some_text){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mActionMode != null) mActionMode.finish();
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "分享小說內容");
                sendIntent.putExtra(Intent.EXTRA_TEXT,some_text);
                startActivity(Intent.createChooser(sendIntent, "分享文字到…"));
                }});
        }
    }
    /**
     * Bridge used for plain-text books. It reports scroll progress and forwards playback and alert
     * calls from the page.
     */
    public class JavaScriptInterface_forTXT {
        private Context context;
        private PlainTextViewActivity activity;
        private boolean scrollEventBusy;
        public JavaScriptInterface_forTXT(Context c) {
            activity=(PlainTextViewActivity)context;
            this.scrollEventBusy=false;
            context = c;
        }

        @JavascriptInterface
        public void play_next(int i){
            play_forward(i,0);
        }

        @JavascriptInterface
        public void play_previous(int i){
            play_forward(i,1);
        }

        @JavascriptInterface
        public void alert(String i){
            Toast toast = Toast.makeText(context, i, Toast.LENGTH_SHORT);
            toast.show();
        }

        @JavascriptInterface
       public void set_ScrollProgress(final boolean is_prev_changed_page) {
            // Calls that arrive while an update is still running are dropped, not queued.
            if(this.scrollEventBusy) return;
            this.scrollEventBusy=true;
            final TextView show_prog_int = findViewById(R.id.show_prog_textView);
            final Slider show_prog_i = findViewById(R.id.seekBar_prog_i);
            final EditText progress_total_i = findViewById(R.id.editTextNumberTotal);
            final TextView bookpage_textView=findViewById(R.id.bookpage_textView);

                    // Nothing is updated when the next position lies past the text length. The
                    // percentage shown is next position * 100 / text length, e.g. 2500 of 10000
                    // gives 25.
                    if (mBookTextLength >= mBookProgress_next) {
                        if(txtReader.display_status_method !=0){
                            bookpage_textView.setText(get_percent_str(String.valueOf(round(((double) mBookProgress_next) * 100 / mBookTextLength, 3))) + " %");
                        }
                        else {
                            show_prog_int.setText(get_percent_str(String.valueOf(round(((double) mBookProgress_next) * 100 / mBookTextLength, 3))) + " %");
                        }
                        // Scales progress to the slider's 0..10000 range, e.g. 300 of 1200 gives
                        // 2500. Progress beyond the maximum is capped to 10000. With a maximum of
                        // 0, the double division gives Infinity, which casts to Integer.MAX_VALUE
                        // and is then capped, or NaN, which casts to 0.
                        int mBookProgress_scaled=(int)(mBookProgress*10000.0/mBookMaxProgressI);
                        if(mBookProgress_scaled>10000)mBookProgress_scaled=10000;
                        // The number field shows the raw progress capped at the maximum, not the
                        // scaled value.
                        int mBookProgress_shown=mBookProgress>mBookMaxProgressI?mBookMaxProgressI:mBookProgress;
                        progress_total_i.setText(String.valueOf(mBookProgress_shown));
                        show_prog_i.setValue(mBookProgress_scaled);

                        long temp_epub_scroll_temp_progress_timestamp=System.currentTimeMillis() / 1000;
                        // Progress is persisted at most about once per wall-clock second, since
                        // both stamps are whole seconds. Two calls a few milliseconds apart that
                        // straddle a second boundary still both write. A page change forces the
                        // write.
                        if(temp_epub_scroll_temp_progress_timestamp-epub_scroll_temp_progress_timestamp>=1||is_prev_changed_page){
                            if(!set_progress_int(mBookProgress, mBookProgress_next, mBookMd5))
                            {
                                Log.e("Error","write pref progress fail");
                                // retry once
                                set_progress_int(mBookProgress, mBookProgress_next, mBookMd5);
                            }
                            // The stamp is taken again after the write rather than reusing the
                            // earlier value, so time spent writing counts toward the next
                            // interval.
                            epub_scroll_temp_progress_timestamp=System.currentTimeMillis() / 1000;
                        }
                    }
                   scrollEventBusy=false;

        }
    }
}
