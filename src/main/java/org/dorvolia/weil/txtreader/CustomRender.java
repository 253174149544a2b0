/*
 * Draws one page of text as a FrameLayout that stacks a background ImageView under a ScrollView,
 * whose RelativeLayout holds one CustomTextView per line of content. setText may convert the text
 * with ProcessText.toFullText and wrap keyword matches in marker strings. It then splits the text
 * on newlines and styles each line, turning the markers into highlight spans. Each line is placed
 * below the previous line's measured height plus the line gap, and the finish listener is called
 * at the end. setBackgroundImage and setBackgroundAlpha touch only the image layer.
 */
package org.dorvolia.weil.txtreader;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class CustomRender extends FrameLayout {
    Context context;

    public ScrollView scrollView;
    public RelativeLayout textContainer;
    public ImageView imageView;
    public int txt_pos_start=-1;
    public int txt_pos_end=-1;

    /**
     * True only while setText runs, and cleared after the finish listener returns.
     */
    private boolean drawing=false;
    private OnFinishListener onFinishListener=null;

    public int fixed_height=-1;

    /**
     * Needs the reader activity itself because the scroll view and every line view share its touch
     * listener.
     */
    public CustomRender(PlainTextViewActivity context) {
        super(context);
        this.context=context;

        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.setPadding(0, 0, 0,0);

        ViewGroup.MarginLayoutParams textContainer_layout_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        textContainer_layout_params.setMargins(0, 0, 0, 0);

        this.scrollView=new ScrollView(context);
        ViewGroup.LayoutParams scrollViewParams =new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        scrollView.setLayoutParams(scrollViewParams);
        // The 14sp top padding is converted to pixels for the current display.
        scrollView.setPadding(0, (int) BaseActivity.convertSpToPixel(14f, context), 0, 0);
        scrollView.setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
        scrollView.setFocusable(true);
        scrollView.setClickable(true);
        scrollView.setOnTouchListener(context.onTouchListener);

        this.textContainer=new RelativeLayout(context);
        this.textContainer.setLayoutParams(textContainer_layout_params);

        this.imageView=new ImageView(context);
        ViewGroup.MarginLayoutParams imageView_layout_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        imageView_layout_params.setMargins(0, 0, 0, 0);
        this.imageView.setLayoutParams(imageView_layout_params);
        // The tiled texture fills the page, as on the free-scroll list's background.
        this.imageView.setScaleType(ImageView.ScaleType.FIT_XY);

        // The text container is the scroll view's only child, which is all a ScrollView accepts.
        this.scrollView.addView(this.textContainer);
        // The image is added first so the scroll view and its text draw on top of the background.
        this.addView(this.imageView);
        this.addView(this.scrollView);
        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);
    }

    /**
     * With add_one, the multiplier counts the line itself, so only the surplus becomes a gap:
     * space 1.5 at size 20 gives (1.5-1)*20 = 10, and without add_one it gives 30.
     */
    public float get_line_space(boolean add_one, float space, int text_size){
        if(add_one) return (space-1)*text_size;
        return space*text_size;
    }

    /**
     * Applies orange-red text, a yellow background and bold. With EXCLUSIVE_EXCLUSIVE, text
     * inserted at either edge stays outside the highlight.
     */
    public void setSpannableHighlight(SpannableStringBuilder spannable, int start, int end){
        spannable.setSpan(new ForegroundColorSpan(0xFFFF4000), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new BackgroundColorSpan(Color.YELLOW), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public void setText(PlainTextViewActivity context, String content, int font_color, int background_color, int shadow_color,Typeface typeface, int font_size, int word_limit, int line_limit, String scroll_dir, float line_space, int char_space, int full_text_enable,int hide_end_of_chapter,int hide_page_num,int hide_seek_bar,int margin_horizontal, int margin_top, int minus_top,  int margin_bottom){

        // Every call discards all previous line views and builds the page again from content.
        this.drawing=true;

        textContainer.removeAllViews();
        textContainer.invalidate();

        int flag_show_keyword_match = 0;
        String keyword = "";

        // Matches are highlighted only when a keyword is set and the search action view is
        // expanded. Any exception from this check leaves highlighting off.
        try {
            if (!context.current_keyword.equals("") && context.mMenuItem.isActionViewExpanded()) {
                flag_show_keyword_match = 1;
                keyword = context.current_keyword;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        if(full_text_enable==1) content=ProcessText.toFullText(content);

        List<Integer> start_list=new ArrayList<>();
        List<Integer> length_list=new ArrayList<>();

        // Each hit gives a start and its own matched length in i[1], and that length is kept
        // rather than assumed to be the keyword's length.
        if(flag_show_keyword_match!=0){
            int s=0;
            while (s<content.length()){
                int[] i=PlainTextViewActivity.ignore_case_and_line_indexOf(content,keyword,s);
                if(i[0]>=0){
                    start_list.add(i[0]);
                    length_list.add(i[1]);
                }else{break;}
                // The next search starts after the whole match, so matches never overlap.
                s=i[0]+i[1];
            }
            // mark matches from the end so earlier offsets stay valid
            for(int j=start_list.size()-1;j>=0;j--){
                int start0=start_list.get(j);
                int length0=length_list.get(j);
                // Both markers are exactly 21 characters long, which is the length the per-line
                // scan below reads and cuts out.
                if(content.length()>=start0+length0)
                content=content.substring(0,start0)
                        +"!WBFReaderKeyInclude!"
                        +content.substring(start0,start0+length0)
                        +"!WBFReaderKeyExclude!"
                        +content.substring(start0+length0);
            }
            System.out.println(content);
        }

        // Turns the multiplier into an extra gap in sp and then into pixels: line_space 1.2 at
        // font size 20 gives a 4sp gap.
        line_space=get_line_space(true,line_space,font_size);
        int line_spacing=(int)BaseActivity.convertSpToPixel(line_space,this.context);
        // Splitting happens after marking, so a match that spans a newline leaves its Include
        // marker on one line and its Exclude marker on the next.
        String[] content_list=ProcessText.fast_split(content,"\n");

        int current_margin_top=0;
        for (int i = 0; i < content_list.length; i++) {
            String line_text = content_list[i];

            SpannableStringBuilder spannableStringBuilder=new SpannableStringBuilder();
            Spannable spannable=null;
            if(i==content_list.length-1){
                // Only the last line can get the trailing sign, and only when the page has fewer
                // lines than line_limit, the sign is not hidden and scroll_dir is not "0". "1" and
                // "2" pick different built-in texts and any other value an empty one.
                if(content_list.length<line_limit && hide_end_of_chapter!=1 && !scroll_dir.equals("0")) {
                    AlignmentSpan.Standard ashCenter = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER);
                    String sign_text = "\n";
                    if (scroll_dir.equals("1")) {
                        sign_text = sign_text + PlainTextViewActivity.get_sign_str(word_limit, "\u8acb\u7ffb\u4e0b\u4e00\u9801");
                    } else if (scroll_dir.equals("2")) {
                        sign_text = sign_text + PlainTextViewActivity.get_sign_str(word_limit, "\u5df2\u5230\u6700\u7d42\u9801");
                    } else {
                        sign_text = sign_text + PlainTextViewActivity.get_sign_str(word_limit, "");
                    }
                    // start skips the line and the joining newline, so the spans cover exactly
                    // sign_text, including its own leading newline: for a 10-character line, start
                    // is 11.
                    int start = line_text.length() + 1;
                    int end = start + sign_text.length();
                    spannable = new SpannableString(line_text + "\n" + sign_text);
                    spannable.setSpan(ashCenter, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new ForegroundColorSpan(0xFF808080), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new RelativeSizeSpan(0.5f), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }else{
                    spannable = new SpannableString(line_text);
                }
            }else{
                spannable=new SpannableString(line_text);
            }

            spannableStringBuilder.append(spannable);
            if(flag_show_keyword_match!=0) {
                int start=-1;
                boolean include_mode=false;
                // Each pass finds the first remaining marker, uses its 21 characters to tell
                // Include from Exclude, and then deletes it. Later markers shift left and are
                // found again on the next pass, and the builder moves existing spans, including
                // the sign spans, along with the text.
                while (true) {
                    int i0=spannableStringBuilder.toString().indexOf("!WBFReaderKey");
                    if(i0>=0 && spannableStringBuilder.toString().length()>= i0 + 21){
                        String word=spannableStringBuilder.toString().substring(i0,i0+21);
                        if(word.equals("!WBFReaderKeyExclude!")){
                            if(include_mode){
                                if(start>=0){
                                    setSpannableHighlight(spannableStringBuilder,start,i0);
                                    start=-1;
                                    include_mode=false;
                                }
                            }else{
                                // An Exclude with no open Include means the match began on an
                                // earlier line, so the highlight runs from the start of this line.
                                setSpannableHighlight(spannableStringBuilder,0,i0);
                            }
                        }else{
                            start=i0;
                            include_mode=true;
                        }
                        spannableStringBuilder.delete(i0,i0 + 21);
                    }else{
                        // An Include that is still open means the match runs on into the next
                        // line, so the highlight runs to the end of this line.
                        if(include_mode && start>=0){
                            setSpannableHighlight(spannableStringBuilder,start,spannableStringBuilder.length());
                        }
                        break;
                    }
                }
            }

            CustomTextView txtView = new CustomTextView(this.context);
            RelativeLayout.LayoutParams layout_params= new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layout_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            // Centers the text block in the screen, then shifts it by the margin less minus_top:
            // screen width 1080, text width 1000, margin 16 and minus_top 0 give 16+40 = 56.
            int pos_left=margin_horizontal+(int)((context.screen_width-context.txt_scroll_textview_width)/2f)-minus_top;

            // Each later line starts one line_spacing below the running bottom. The first line
            // sits at 0, and the container's top padding supplies the page margin.
            if (i != 0)
            {
                current_margin_top+=line_spacing;
                layout_params.setMargins(pos_left, current_margin_top, 0, 0);
            }else
            {
                layout_params.setMargins(pos_left, current_margin_top, 0, 0);
            }
            txtView.setLayoutParams(layout_params);
            txtView.setTextColor(font_color);

            txtView.setShadowLayer(1f,4.8f,4.8f,shadow_color);

            txtView.setTextSize(font_size);
            // Letter spacing is given in ems, so char_space is divided by the font size: 4 at size
            // 20 gives 0.2.
            txtView.setLetterSpacing((float)char_space/(float)font_size);
            txtView.setTypeface(typeface,Typeface.NORMAL);
            txtView.setIncludeFontPadding(false);
            txtView.setWidthTextCount(word_limit);

            txtView.setText(spannableStringBuilder);
            txtView.setTextIsSelectable(true);
            txtView.setFocusable(true);
            txtView.setFocusableInTouchMode(true);

            // Inter-word justification exists only from Android 10 onward, so older versions keep
            // the default alignment.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) txtView.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);

            txtView.setOnTouchListener(context.onTouchListener);
            // Unspecified measure specs give the view's own height before layout, and that height
            // moves current_margin_top down for the next line.
            txtView.measure(0,0);
            current_margin_top+=txtView.getMeasuredHeight();
            // Whenever the application-level lock flag is true, the long press is consumed.
            txtView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return ((TxtReader) CustomRender.this.context.getApplicationContext()).lock_onlongclick;
                }
            });

            textContainer.addView(txtView);
        }

        textContainer.setPadding(0, margin_top, 0, margin_bottom);

        // The color sits behind the image drawable, so a lower image alpha lets it show through,
        // with the frame itself painted black.
        imageView.setBackgroundColor(background_color);
        this.setBackgroundColor(Color.BLACK);

        // The listener runs synchronously while drawing is still true.
        onFinished();
        drawing=false;
    }

    public void setBackgroundImage(Drawable img){
        if(imageView!=null){
            this.imageView.setImageDrawable(img);
            this.imageView.invalidate();
        }
    }

    public void setBackgroundAlpha(int alpha){
        if(imageView!=null){
            this.imageView.setImageAlpha(alpha);
            this.imageView.invalidate();
        }
    }

    public void setError(){
        return;
    }

    public interface OnFinishListener{
        void onFinish();
    }

    public void setOnFinishListener(OnFinishListener listener){
        this.onFinishListener=listener;
    }

    public void onFinished(){
        if(this.onFinishListener!=null) this.onFinishListener.onFinish();
    }

}
