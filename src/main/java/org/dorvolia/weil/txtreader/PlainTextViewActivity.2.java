package org.dorvolia.weil.txtreader;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import androidx.core.content.FileProvider;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

@SuppressWarnings({"unused"})
public class PlainTextViewActivity extends BaseActivity implements TabFragmentList.OnFragmentInteractionListener, ColorPickerDialogListener {

    public String current_keyword;
    public WebView loading_WebView;
    public WebView current_WebView;
    public MenuItem mMenuItem;
    int mToolbarHeight;
    public TxtReader txtReader;
    public JavaScriptInterface epub_js_controller;
    public JavaScriptInterface_forTXT txt_js_controller;
    public String epub_base_url;
    public String[] epub_list_info;
    public int mBookProgress;
    public int mBookPage;
    public int epub_per_page_width;
    public CustomHandle loading_WebView_handler;
    public int mBookFormat;
    public String weil_epub_page_cache;
    public String weil_epub_css_cache;
    public String weil_epub_texture_cache;
    public int screen_width;
    public int screen_height;

    private class CustomHandle extends Handler {
        public boolean isAlive = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screen_width = size.x;
        screen_height = size.y;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            System.out.println("\u73fe\u5728\u662f\u6a6b\u5411\uff01");
            txtReader.width_text_length = read_config_int("width_text_length_w", 20);
            txtReader.line_count = read_config_int("line_count_w", 7);
            txtReader.line_space = read_config_int("line_space_w", 10);
            txtReader.letter_space = read_config_int("letter_space_w", 0);
        }
        else {
            System.out.println("\u73fe\u5728\u662f\u76f4\u5411\uff01");
            txtReader.width_text_length = read_config_int("width_text_length_h", 12);
            txtReader.line_count = read_config_int("line_count_h", 15);
            txtReader.line_space = read_config_int("line_space_h", 10);
            txtReader.letter_space = read_config_int("letter_space_h", 0);
        }
        if(mBookFormat==1) {
            epub_per_page_width = current_WebView.getWidth();
        }
        if(mBookFormat==0 && txtReader.txt_freescroll==1) {
            set_recyclerview_backgroundimage(txtReader.texture_type);
            redraw_recyclerview();
        }
        CustomWebView webView1 = (CustomWebView) findViewById(R.id.webView);
        CustomWebView webView2 = (CustomWebView) findViewById(R.id.webView2);
        CustomWebView webView3 = (CustomWebView) findViewById(R.id.webView3);
        CustomWebView loadingWebView = (CustomWebView) findViewById(R.id.loadingWebView);
        int view_height = screen_height;
        if(txtReader.full_screen_mode==0) {
            view_height -= mToolbarHeight;
        }
        webView1.firstHeight = view_height;
        webView2.firstHeight = view_height;
        webView3.firstHeight = view_height;
        loadingWebView.firstHeight = view_height;
        webView1.invalidate();
        webView2.invalidate();
        webView3.invalidate();
        loadingWebView.invalidate();
    }

    public static void open_url_by_browser(Context context, String url) {
        try {
            if (url.startsWith("mailto:")) {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", url.substring(7), null));
                context.startActivity(Intent.createChooser(intent, "Send Email"));
            } else {
                if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("file://")) {
                    url = "http://" + url;
                }
                Intent intent;
                if(url.startsWith("file://")) {
                    String encoded_url_path = Uri.parse(url).getPath();
                    File file = new File(encoded_url_path);
                    Uri final_url = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
                    intent = new Intent(Intent.ACTION_VIEW, final_url);
                }
                else {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                }
                intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                context.startActivity(intent);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // Jumps to the epub chapter the link points at; returns false for external links or unknown targets
    public boolean checkIfInEpub_resource(String url) {
        if(url.startsWith("http://") || url.startsWith("https://") || url.startsWith("ftp://")
                || url.startsWith("ftps://") || url.startsWith("sftp://") || url.startsWith("mailto:")) {
            return false;
        }
        String[] current_info = fast_split(epub_list_info[mBookProgress], "\t|||\t");
        String target = handle_action_url(url, epub_base_url + current_info[3]);
        File target_file = target.startsWith("file://") ? new File(Uri.parse(target).getPath()) : new File(target);
        for(int i = 0; i < epub_list_info.length; i++) {
            String[] info = fast_split(epub_list_info[i], "\t|||\t");
            if(new File(epub_base_url + info[3]).getAbsolutePath().equals(target_file.getAbsolutePath())) {
                mBookProgress = i;
                mBookPage = 1;
                load_resource_webview(i, 1, true, "reloadall");
                return true;
            }
        }
        return false;
    }

    public void set_webView(final WebView webView, final Context context) {
        final PlainTextViewActivity activity=(PlainTextViewActivity)context;

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                ((CustomWebView)view).percent100 = newProgress;
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(activity.mBookFormat==0) {
                    return super.shouldOverrideUrlLoading(view, url);
                }
                else {
                    if (!activity.checkIfInEpub_resource(url)) {
                        open_url_by_browser(context,url);
                    }
                    return true;
                }
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                if(view.equals(activity.current_WebView)) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if(activity.mBookFormat==0) {
                                activity.loading_WebView.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }

            public Runnable runnable_setLoadingWebView_gone=new Runnable() {
                @Override
                public void run() {
                    Log.e("Error","why take so long to render?");
                    activity.loading_WebView.setVisibility(View.GONE);
                }
            };

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if(activity.mBookFormat==1) {
                    if(view.equals(activity.findViewById(R.id.loadingWebView))) {
                        return;
                    }

                    if(((TxtReader)context.getApplicationContext()).epub_css_enabled==1) {
                        inject_Epub_CSS(view);
                    }
                    inject_Epub_JS(view);
                    String font_color=activity.getHtmlColor_by_int(((TxtReader)context.getApplicationContext()).font_color);
                    String bg_color=activity.getHtmlColor_by_int(((TxtReader)context.getApplicationContext()).bg_color);
                    String shadow_color=activity.getHtmlColor_by_int(((TxtReader)context.getApplicationContext()).shadow_color);
                    String line_space=round(((TxtReader)context.getApplicationContext()).line_space/10.0,1)+"em";
                    String letter_space=((TxtReader)context.getApplicationContext()).letter_space+"px";
                    String update_check=String.valueOf(((TxtReader)context.getApplicationContext()).epub_end_line);
                    String update_check_color=activity.getHtmlColor_by_int(((TxtReader)context.getApplicationContext()).epub_end_line_color);

                    int font_size=((TxtReader)context.getApplicationContext()).font_size;
                    int left=((TxtReader)context.getApplicationContext()).display_padding_left;
                    int top=((TxtReader)context.getApplicationContext()).display_padding_top;
                    int right=((TxtReader)context.getApplicationContext()).display_padding_right;
                    int bottom=((TxtReader)context.getApplicationContext()).display_padding_bottom;

                    int view_num=0;
                    if(activity.findViewById(R.id.webView).equals(view)) {
                        view_num=1;
                    }
                    else if (activity.findViewById(R.id.webView2).equals(view)) {
                        view_num=2;
                    }
                    else if (activity.findViewById(R.id.webView3).equals(view)) {
                        view_num=3;
                    }
                    String pagination=int_to_bool_str(((TxtReader)context.getApplicationContext()).epub_pagination);

                    if(((TxtReader)activity.getApplicationContext()).epub_override_css==1) {
                        view.evaluateJavascript("(function(){try{override_css(\"" +
                                PlainTextViewActivity.this.getString(R.string.code_loading_text) + "\",\"" +
                                font_color + "\",\"" +
                                bg_color + "\",\"" +
                                shadow_color + "\",\"" +
                                font_size + "\",\"" +
                                line_space + "\",\"" +
                                letter_space + "\"," +
                                (float) view.getWidth() / (float) context.getResources().getDisplayMetrics().density + "," +
                                (float) view.getHeight() / (float) context.getResources().getDisplayMetrics().density + "," +
                                view_num + "," +
                                update_check + ",\"" +
                                update_check_color + "\"," +
                                pagination + "," +
                                left + "," +
                                top + "," +
                                right + "," +
                                bottom + "" +
                                ");" +
                                "}catch(ex){JSInterface.set_MaxPage(1, " + view_num + ");}" +
                                "})();", null);
                    }
                    else{
                        view.evaluateJavascript("(function(){try{init(\"" +
                                PlainTextViewActivity.this.getString(R.string.code_loading_text) + "\"," +
                                (float) view.getWidth() / (float) context.getResources().getDisplayMetrics().density + "," +
                                (float) view.getHeight() / (float) context.getResources().getDisplayMetrics().density + "," +
                                view_num + "," +
                                "false" + "," +
                                update_check + ",\"" +
                                update_check_color + "\"," +
                                pagination + "," +
                                left + "," +
                                top + "," +
                                right + "," +
                                bottom + "" +
                                ");" +
                                "}catch(ex){JSInterface.set_MaxPage(1, " + view_num + ");}" +
                                "})();", null);
                    }

                    if(((TxtReader)context.getApplicationContext()).epub_pagination==0){
                        ((CustomWebView)view).scroll_changed_event=true;
                        view.evaluateJavascript("(create_fixed_status_div(\""+bg_color+"\"))();", null);
                    }
                    else{
                        ((CustomWebView)view).scroll_changed_event=false;
                    }

                    try {
                        if (!activity.current_keyword.equals("") && activity.mMenuItem.isActionViewExpanded()) {
                            webView.findAllAsync(activity.current_keyword);
                        } else {
                            webView.clearMatches();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else {
                    try {
                        if (!activity.current_keyword.equals("") && activity.mMenuItem.isActionViewExpanded()) {
                            webView.findAllAsync(activity.current_keyword);
                        } else {
                            webView.clearMatches();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    int webView_num=0;
                    if(activity.findViewById(R.id.webView).equals(view)) {
                        webView_num=1;
                    }
                    else if(activity.findViewById(R.id.webView2).equals(view)) {
                        webView_num=2;
                    }
                    else if(activity.findViewById(R.id.webView3).equals(view)) {
                        webView_num=3;
                    }
                    String js_code="var webViewIndex="+webView_num+";";
                    view.evaluateJavascript(js_code, null);
                }

                if(activity.txtReader.texture_type!=0) {
                    inject_Epub_TEXTURE(view,activity.txtReader.texture_type,
                            activity.txtReader.texture_alpha*5);
                }

                if(android.os.Build.VERSION.SDK_INT<23 && activity.loading_WebView_handler.isAlive && activity.mBookFormat==0) {
                    System.out.println("put and remove");
                    activity.loading_WebView_handler.removeCallbacksAndMessages(null);
                    activity.loading_WebView_handler.postDelayed(runnable_setLoadingWebView_gone, 7000);
                    re_check_render_finished_yet((CustomWebView) webView);
                }
            }

            public void re_check_render_finished_yet(final CustomWebView customWebView) {
                System.out.println("re_check_render_finished_yet");
                if(activity.loading_WebView.getVisibility()==View.VISIBLE && customWebView.equals(activity.current_WebView)) {
                    if(customWebView.render_finished) {
                        System.out.println("remove ALL event");
                        activity.loading_WebView_handler.isAlive=false;
                        activity.loading_WebView_handler.removeCallbacksAndMessages(null);
                        activity.loading_WebView.setVisibility(View.GONE);
                    }
                    else {
                        customWebView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                re_check_render_finished_yet(customWebView);
                            }
                        }, 50);
                    }
                }
            }

            public String read_drawable_to_base64(String cached_data, int texture_type) {
                try {
                    if (cached_data.equals("")) {
                        Bitmap bitmap;
                        if (texture_type == 1) {
                            bitmap = ((BitmapDrawable) context.getDrawable(R.drawable.texture1)).getBitmap();
                        } else if (texture_type == 2) {
                            bitmap = ((BitmapDrawable) context.getDrawable(R.drawable.texture2)).getBitmap();
                        } else if (texture_type == 3) {
                            bitmap = ((BitmapDrawable) context.getDrawable(R.drawable.texture3)).getBitmap();
                        } else if (texture_type == 4) {
                            bitmap = ((BitmapDrawable) context.getDrawable(R.drawable.texture4)).getBitmap();
                        } else if (texture_type == 5) {
                            bitmap = ((BitmapDrawable) context.getDrawable(R.drawable.texture5)).getBitmap();
                        } else if (texture_type == 6) {
                            bitmap = ((BitmapDrawable) context.getDrawable(R.drawable.texture6)).getBitmap();
                        } else if (texture_type == 7) {
                            bitmap = ((BitmapDrawable) context.getDrawable(R.drawable.texture7)).getBitmap();
                        } else if (texture_type == 8) {
                            bitmap = ((BitmapDrawable) context.getDrawable(R.drawable.texture8)).getBitmap();
                        } else if (texture_type == 9) {
                            bitmap = ((BitmapDrawable) context.getDrawable(R.drawable.texture9)).getBitmap();
                        } else if (texture_type == 10) {
                            bitmap = ((BitmapDrawable) context.getDrawable(R.drawable.texture10)).getBitmap();
                        } else if (texture_type == 11) {
                            bitmap = ((BitmapDrawable) context.getDrawable(R.drawable.texture11)).getBitmap();
                        } else if (texture_type == 12) {
                            bitmap = ((BitmapDrawable) context.getDrawable(R.drawable.texture12)).getBitmap();
                        } else if (texture_type == 13) {
                            bitmap = ((BitmapDrawable) context.getDrawable(R.drawable.texture13)).getBitmap();
                        } else if (texture_type == 14) {
                            bitmap = ((BitmapDrawable) context.getDrawable(R.drawable.texture14)).getBitmap();
                        } else if (texture_type == 15) {
                            bitmap = ((BitmapDrawable) context.getDrawable(R.drawable.texture15)).getBitmap();
                        } else {
                            bitmap = ((BitmapDrawable) context.getDrawable(R.drawable.texture8)).getBitmap();
                        }
                        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                        cached_data = Base64.encodeToString(outStream.toByteArray(), Base64.NO_WRAP);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return cached_data;
            }

            public String read_ass_to_base64(String ass_file_path, String cached_data) {
                try {
                    if (cached_data.equals("")) {
                        String js_code;
                        InputStream inputStream = context.getAssets().open(ass_file_path);
                        byte[] buffer = new byte[inputStream.available()];
                        inputStream.read(buffer);
                        inputStream.close();
                        js_code = Base64.encodeToString(buffer, Base64.NO_WRAP);
                        cached_data = js_code;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return cached_data;
            }

            public String read_ass_to_string(String ass_file_path, String cached_data) {
                try {
                    if (cached_data.equals("")) {
                        String js_code;
                        InputStream inputStream = context.getAssets().open(ass_file_path);
                        byte[] buffer = new byte[inputStream.available()];
                        inputStream.read(buffer);
                        inputStream.close();
                        js_code = BytetoString(buffer);
                        cached_data = js_code;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return cached_data;
            }

            public void inject_Epub_JS(WebView view) {
                weil_epub_page_cache = read_ass_to_base64("weil-epub-page.js", weil_epub_page_cache);
                injectScriptFile(view, weil_epub_page_cache);
            }

            public void inject_Epub_CSS(WebView view) {
                weil_epub_css_cache = read_ass_to_string("epub.css", weil_epub_css_cache);
                injectCSSFile(view, weil_epub_css_cache);
            }

            public void inject_Epub_TEXTURE(WebView view, int texture_type, int texture_alpha) {
                weil_epub_texture_cache = read_drawable_to_base64(weil_epub_texture_cache, texture_type);
                injectTexture(view, weil_epub_texture_cache, texture_alpha);
            }

            private void injectTexture(WebView webView, String str, int alpha) {
                webView.evaluateJavascript("javascript:(function() {" +
                        "var texture = document.createElement('div');\n" +
                        "texture.style.position=\"fixed\";" +
                        "texture.style.top=\"0px\";" +
                        "texture.style.left=\"0px\";" +
                        "texture.style.width=\"100vw\";" +
                        "texture.style.height=\"100vh\";" +
                        "texture.style.margin=\"0px\";" +
                        "texture.style.padding=\"0px\";" +
                        "texture.style.zIndex=\"-1\";" +
                        "texture.style.opacity=\"" + (float) alpha / 100f + "\";" +
                        "texture.style.background=\"url('data:image/*;base64," + str + "')\";" +
                        "texture.style.backgroundAttachment='fixed';" +
                        "document.body.appendChild(texture);" +
                        "})()", null);
            }

            private void injectScriptFile(WebView view, String str) {
                view.evaluateJavascript("javascript:(function() {" +
                        "var parent = document.getElementsByTagName('head').item(0);" +
                        "var script = document.createElement('script');" +
                        "script.type = 'text/javascript';" +
                        // The script arrives BASE64-encoded and is decoded in the page
                        "script.innerHTML = window.atob('" + str + "');" +
                        "parent.appendChild(script);" +
                        "})()", null);
            }

            private void injectCSSFile(WebView view, String css) {
                view.evaluateJavascript("javascript:(function() {" +
                        "var head = document.head || document.getElementsByTagName('head')[0],\n" +
                        "\tcss = '" + css + "',\n" +
                        "\tstyle = document.createElement('style');\n" +
                        "\tstyle.type = 'text/css';\n" +
                        "\tif (style.styleSheet){\n" +
                        "\t\tstyle.styleSheet.cssText = css;\n" +
                        "\t} else {\n" +
                        "\t\tstyle.appendChild(document.createTextNode(css));\n" +
                        "\thead.appendChild(style);}" + "})()", null);
            }
        });
        webView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        webView.setAnimationCacheEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);
        webView.setScrollContainer(true);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE,null);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
        }

        final WebSettings webView_Settings=webView.getSettings();
        webView_Settings.setDatabaseEnabled(true);
        webView_Settings.setLoadWithOverviewMode(true);
        webView_Settings.setSupportZoom(false);
        webView_Settings.setBuiltInZoomControls(false);
        webView_Settings.setCacheMode(WebSettings.LOAD_CACHE_ONLY);
        webView_Settings.setDomStorageEnabled(true); // enabled HTML5 DOM Storage API
        webView_Settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView_Settings.setAppCacheEnabled(true);
        webView_Settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webView_Settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webView_Settings.setUseWideViewPort(false);
        webView_Settings.setDefaultFontSize(16);
        webView_Settings.setDefaultFixedFontSize(16);
        webView_Settings.setJavaScriptEnabled(true);

        if(activity.mBookFormat==1) {
            int end_horizon_scrollbar = ((TxtReader) context.getApplicationContext()).epub_end_horizon_scrollbar;
            if(((TxtReader) context.getApplicationContext()).epub_vertical_scroll==1) {
                webView.setVerticalScrollBarEnabled(true);
            }
            else {
                webView.setVerticalScrollBarEnabled(false);
            }
            webView.addJavascriptInterface(activity.epub_js_controller, "JSInterface");
        }
        else{
            webView.addJavascriptInterface(activity.txt_js_controller, "JSInterface");
        }

        if(!activity.txtReader.font_face.equals("") || activity.mBookFormat==1) {
            webView_Settings.setAllowFileAccess(true);
            webView_Settings.setAllowFileAccessFromFileURLs(true);
            webView_Settings.setAllowUniversalAccessFromFileURLs(true);
        }
        if(activity.txtReader.debug_mode) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        webView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
    }
}
