/*
 * A WebView for reader pages that keeps its own visibility value and hides by moving itself
 * off-screen rather than changing real visibility. It also measures rendered content and restores
 * saved scroll positions. invalidate() marks the page rendered once content has height and
 * re-applies a saved horizontal offset. scrollOnce() waits in 50 ms steps until the content is
 * tall enough to restore a saved vertical offset. Scroll progress goes to the page through
 * evaluateJavascript as the bottom edge (scrollY + height) and the content height. The page must
 * define JSInterface and webViewIndex; script errors are swallowed by the try/catch.
 */
package org.dorvolia.weil.txtreader;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

public class CustomWebView extends WebView {
    public int rawContentWidth =0;
    public int rawContentHeight =0;
    public int percent100 = 0;
    public boolean need_scroll = false;
    public boolean render_finished = false;
    public int savedScrollOffset = -1;
    public int savedScrollOffsetJS = -1;
    public int restoreScrollYOffset = -1;
    public Handler delay_mission = new Handler();
    public Handler delay_mission_scrolltopage = new Handler();
    public boolean scroll_changed_event = false;
    public Toolbar toolbar=null;
    public int visible=VISIBLE;
    /**
     * Start offset in the TXT text of the page this view shows; -1 when none.
     */
    public int txt_pos_start=-1;

    public CustomWebView(Context context, AttributeSet attrs) {
        // The view is built on the context returned by getFixedContext, not on the context passed
        // in.
        super(getFixedContext(context), attrs);
    }

    public static Context getFixedContext(Context context) {
        return context.createConfigurationContext(new Configuration());
    }

    public void run_scroll_to_page(){
        // Scrolls only when need_scroll is set, an offset has been saved (>= 0) and it differs
        // from the current X; vertical scroll is set to 0.
        if(savedScrollOffset >= 0 && need_scroll && savedScrollOffset != getScrollX()){
            this.scrollTo(savedScrollOffset,0);
        }
    }

    /**
     * firstHeight: -1 leaves measuring alone, -2 captures the next measured height, and any
     * positive value pins the measured height.
     */
    int firstWidth = -1;
    int firstHeight = -1;
    @Override
    protected void onMeasure(int wMeasureSpec, int hMeasureSpec) {

        super.onMeasure(wMeasureSpec, hMeasureSpec);
        if(this.getLayoutParams()!=null) {
            // Width is still measured normally. For example, with firstHeight -2 and a measured
            // height of 1800, firstHeight becomes 1800 and later passes keep 1800.
            if(firstHeight != -1 && firstHeight > 0) {
                setMeasuredDimension(getMeasuredWidth(), firstHeight);
            }else if(firstHeight == -2){
                firstHeight = getMeasuredHeight();
            }
        }
    }

    @Override
    public void invalidate(){
        super.invalidate();
        // Content height above 0 means something has been rendered. render_finished is set here
        // and never cleared in this class.
        if(this.getContentHeight()>0) {
            setAlpha(1.0f);
            render_finished=true;
        }
        // 重要
        run_scroll_to_page();
        if(getTag(R.string.constant_webview_id_tag)!=null) {
            // The tag must hold a numeric string, otherwise parsing throws.
            int webViewIndex = Integer.valueOf(getTag(R.string.constant_webview_id_tag).toString());
            System.out.println("webView"+webViewIndex+".invalidate();");
            System.out.println("webView"+webViewIndex+".height="+this.getHeight()+";");
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // Hidden states push the view down by its height plus 5000 px instead of calling super, so
        // the real visibility never changes.
        if(visibility==INVISIBLE||visibility==GONE){
            this.setY(this.getHeight()+5000);
        }else{
            // RESET
            if(this.toolbar!=null && this.toolbar.getHeight()!=0){
                Object toolbar_mode = toolbar.getTag(R.string.constant_toolbar_mode_tag);
                Object toolbar_height = toolbar.getTag(R.string.constant_toolbar_height_tag);
                // A mode tag of 1 offsets by the stored height tag and any other mode uses 0.
                // Without a mode tag, the toolbar's actual height is used.
                if(toolbar_mode!=null){
                    int int_toolbar_mode = Integer.parseInt(toolbar_mode.toString());
                    int int_toolbar_height = Integer.parseInt(toolbar_height.toString());
                    if(int_toolbar_mode==1){
                        this.setY(int_toolbar_height);
                    }else{
                        this.setY(0);
                    }
                }else{
                    this.setY(toolbar.getHeight());
                }
            }else{
                this.setY(0);
            }
        }
        this.visible = visibility;
    }

    @Override
    public int getVisibility(){
        // Returns the last requested value, not the platform's visibility.
        return this.visible;
    }

    public int getContentWidth() {
        // Both getters cache the scroll range in the raw fields as a side effect.
        this.rawContentWidth = super.computeHorizontalScrollRange();
        return rawContentWidth;
    }
    public int getContentHeight() {
        this.rawContentHeight = super.computeVerticalScrollRange();
        return rawContentHeight ;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The post runs the script after the scroll callback returns. The last argument is false
        // here and true in pushScrollValue.
        if(this.scroll_changed_event) {
            // 進入eval執行
            this.post(new Runnable() {
                @Override
                public void run() {
                    CustomWebView.this.evaluateJavascript("try{" +
                            "if(JSInterface){" +
                            "JSInterface.set_ScrollProgress(" + (CustomWebView.this.getScrollY() + CustomWebView.this.getHeight()) + ", " + (CustomWebView.this.getContentHeight()) + ", webViewIndex, false);" +
                            "}" +
                            "}catch(ex){};", null);
                }
            });
        }
    }

    public void pushScrollValue(){
        Log.i("Debug-scrollpush", "push x"+getScrollX()+"/y"+(getScrollY()+getHeight()) +"/h"+(getContentHeight()));
        this.evaluateJavascript("try{"+
                "if(JSInterface){"+
                "JSInterface.set_ScrollProgress("+(getScrollY()+getHeight())+", "+(getContentHeight())+", webViewIndex, true);" +
                "}" +
                "}catch(ex){};", null);
    }

    public void scrollOnce(){
        System.out.println("scrollOnce() called!");
        if(restoreScrollYOffset >= 0) {
            int render_contentHeight = getContentHeight();
            if (render_contentHeight < restoreScrollYOffset) {
                delay_mission.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollOnce();
                    }
                }, 50);
                return;
            } else {
                // restoreScrollYOffset is treated as a bottom edge, so the view height is
                // subtracted to get the top. For example, with offset 5000, height 1200 and
                // content 6000, the view scrolls to y 3800. With content 3000, it retries in 50
                // ms.
                restoreScrollYOffset = restoreScrollYOffset - getHeight();
                if (restoreScrollYOffset < 0) {
                    restoreScrollYOffset = 0;
                }
                this.scrollTo(getScrollX(), restoreScrollYOffset);
                restoreScrollYOffset = -1;
            }
        }
        // Progress is reported whether or not a restore happened.
        Log.i("Debug-scrollrestore", "push x"+getScrollX()+"/y"+(getScrollY()+getHeight()) +"/h"+(getContentHeight()));
        this.evaluateJavascript("try{"+
                "if(JSInterface){"+
                "JSInterface.set_ScrollProgress("+(getScrollY()+getHeight())+", "+(getContentHeight())+", webViewIndex, false);" +
                "}" +
                "}catch(ex){};", null);
    }
}
