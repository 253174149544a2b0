/*
 * Shows a preference row with three slots (left, center, right) of a reading-screen status bar,
 * each a name TextView plus a sample TextView, and lets the user pick which value each slot shows.
 * onBindViewHolder wires click handlers and calls refresh_view. refresh_view reads the layout and
 * slot values from the application's display_screen_config map, picking top or bottom keys by the
 * preference key, and fills the views from getExampleText. A click opens a CustomPopupWindow
 * listing the values; the choice goes to SettingActivity.set_config_str, is written into the
 * shared map and is redrawn through refresh_view. getParseEmojiSpannable sets the asset typeface
 * on runs of characters found in emoji_char.
 */
package org.dorvolia.weil.txtreader;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import java.util.HashMap;
import java.util.Map;

public class CustomStatusLayoutPreference extends Preference {
    /**
     * TextViewOnClick casts this to SettingActivity and both refresh_view and TextViewOnClick
     * reach the TxtReader application through it, so the preference must be created with a
     * SettingActivity context.
     */
    Context context;
    /**
     * Set by onBindViewHolder; refresh_view looks up all its views through it, so refresh_view
     * must not run before the first bind or it dereferences null.
     */
    PreferenceViewHolder holder;
    /**
     * Every constructor replaces this default with the EmojiSymbols.ttf asset font, which is
     * handed to getParseEmojiSpannable for the sample views.
     */
    public Typeface typeface_emoji = Typeface.MONOSPACE; //default

    /**
     * One shared listener serves all six TextViews; TextViewOnClick tells the slots apart by view
     * id.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TextViewOnClick(v);
        }
    };

    public CustomStatusLayoutPreference(Context context) {
        super(context);
        this.context = context;
        // All four constructors repeat the same font load and layout choice, so a change to either
        // must be made in each of them.
        typeface_emoji = Typeface.createFromAsset(this.context.getAssets(), "EmojiSymbols.ttf");
        this.setLayoutResource(R.layout.custom_reading_screen_setting_layout);
    }

    public CustomStatusLayoutPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        typeface_emoji = Typeface.createFromAsset(this.context.getAssets(), "EmojiSymbols.ttf");
        this.setLayoutResource(R.layout.custom_reading_screen_setting_layout);
    }

    public CustomStatusLayoutPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        typeface_emoji = Typeface.createFromAsset(this.context.getAssets(), "EmojiSymbols.ttf");
        this.setLayoutResource(R.layout.custom_reading_screen_setting_layout);
    }

    public CustomStatusLayoutPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        typeface_emoji = Typeface.createFromAsset(this.context.getAssets(), "EmojiSymbols.ttf");
        this.setLayoutResource(R.layout.custom_reading_screen_setting_layout);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        this.holder = holder;
        SettingActivity sa = (SettingActivity) context;

        TextView v0 = (TextView) holder.findViewById(R.id.textView1);
        TextView v1 = (TextView) holder.findViewById(R.id.textView2);
        TextView v2 = (TextView) holder.findViewById(R.id.textView3);

        TextView example_v0 = (TextView) holder.findViewById(R.id.textView1_example);
        TextView example_v1 = (TextView) holder.findViewById(R.id.textView2_example);
        TextView example_v2 = (TextView) holder.findViewById(R.id.textView3_example);

        // The name view and the sample view of a slot open the same chooser, since getKeywordById
        // maps either id to the same config key.
        v0.setOnClickListener(onClickListener);
        v1.setOnClickListener(onClickListener);
        v2.setOnClickListener(onClickListener);

        example_v0.setOnClickListener(onClickListener);
        example_v1.setOnClickListener(onClickListener);
        example_v2.setOnClickListener(onClickListener);

        // The preference key decides whether the top or the bottom bar's config is shown.
        refresh_view(this.getKey());

    }

    /**
     * Redraws the row from display_screen_config: visibility comes from the layout value, text
     * from the three slot values. It runs on bind and again after each choice in TextViewOnClick,
     * and reads the map afresh each time, so a value put into the map just before the call is what
     * gets shown.
     */
    public void refresh_view(String key){
        TxtReader app = (TxtReader) this.context.getApplicationContext();
        Map display_screen_config = app.display_screen_config;

        TextView v0 = (TextView) holder.findViewById(R.id.textView1);
        TextView v1 = (TextView) holder.findViewById(R.id.textView2);
        TextView v2 = (TextView) holder.findViewById(R.id.textView3);

        TextView example_v0 = (TextView) holder.findViewById(R.id.textView1_example);
        TextView example_v1 = (TextView) holder.findViewById(R.id.textView2_example);
        TextView example_v2 = (TextView) holder.findViewById(R.id.textView3_example);

        // Sample text is sized in sp from app.display_status_font_size; the name views keep the
        // size set in their layout.
        example_v0.setTextSize(TypedValue.COMPLEX_UNIT_SP, app.display_status_font_size);
        example_v1.setTextSize(TypedValue.COMPLEX_UNIT_SP, app.display_status_font_size);
        example_v2.setTextSize(TypedValue.COMPLEX_UNIT_SP, app.display_status_font_size);

        String bar_layout = (String) display_screen_config.get("screen_layout_bottom");
        String bar_left = (String) display_screen_config.get("screen_bottom_left");
        String bar_center = (String) display_screen_config.get("screen_bottom_center");
        String bar_right = (String) display_screen_config.get("screen_bottom_right");
        // Top-bar keys replace the bottom-bar ones.
        if(key.endsWith("top_status_setting")) {
            bar_layout = (String) display_screen_config.get("screen_layout_top");
            bar_left = (String) display_screen_config.get("screen_top_left");
            bar_center = (String) display_screen_config.get("screen_top_center");
            bar_right = (String) display_screen_config.get("screen_top_right");
        }

        // With a null or unrecognised layout value the switch changes nothing, so the views keep
        // the visibility from the XML or from the previous call.
        if (bar_layout != null) {
            switch (bar_layout) {
                case "screen_layout_one_left":
                    v0.setVisibility(View.VISIBLE);
                    example_v0.setVisibility(View.VISIBLE);

                    v1.setVisibility(View.GONE);
                    example_v1.setVisibility(View.GONE);

                    v2.setVisibility(View.GONE);
                    example_v2.setVisibility(View.GONE);
                    break;
                case "screen_layout_one_center":
                    v0.setVisibility(View.GONE);
                    example_v0.setVisibility(View.GONE);

                    v1.setVisibility(View.VISIBLE);
                    example_v1.setVisibility(View.VISIBLE);

                    v2.setVisibility(View.GONE);
                    example_v2.setVisibility(View.GONE);
                    break;
                case "screen_layout_one_right":
                    v0.setVisibility(View.GONE);
                    example_v0.setVisibility(View.GONE);

                    v1.setVisibility(View.GONE);
                    example_v1.setVisibility(View.GONE);

                    v2.setVisibility(View.VISIBLE);
                    example_v2.setVisibility(View.VISIBLE);
                    break;
                // Two slots means left and right; the center slot is hidden.
                case "screen_layout_two":
                    v0.setVisibility(View.VISIBLE);
                    example_v0.setVisibility(View.VISIBLE);
                    v1.setVisibility(View.GONE);
                    example_v1.setVisibility(View.GONE);
                    v2.setVisibility(View.VISIBLE);
                    example_v2.setVisibility(View.VISIBLE);
                    break;
                case "screen_layout_three":
                    v0.setVisibility(View.VISIBLE);
                    example_v0.setVisibility(View.VISIBLE);

                    v1.setVisibility(View.VISIBLE);
                    example_v1.setVisibility(View.VISIBLE);

                    v2.setVisibility(View.VISIBLE);
                    example_v2.setVisibility(View.VISIBLE);
                    break;
            }
        }

        // Each result holds the display name at [0] and the sample at [1]; a null slot key yields
        // {"error","error"}, which still has both, so the indexing below stays in range.
        String[] example_text0 = getExampleText(context, bar_left);
        String[] example_text1 = getExampleText(context, bar_center);
        String[] example_text2 = getExampleText(context, bar_right);

        v0.setText(example_text0[0]);
        // The sample passes through getParseEmojiSpannable so characters found in emoji_char draw
        // with typeface_emoji while the rest keep the view's font.
        example_v0.setText(getParseEmojiSpannable(example_text0[1], typeface_emoji));

        v1.setText(example_text1[0]);
        example_v1.setText(getParseEmojiSpannable(example_text1[1], typeface_emoji));

        v2.setText(example_text2[0]);
        example_v2.setText(getParseEmojiSpannable(example_text2[1], typeface_emoji));

    }
    /**
     * Returns a as a percentage of b, rounded to n places by BaseActivity.round, formatted by
     * PlainTextViewActivity.get_percent_str and suffixed with " %". For a=45, b=200 the raw value
     * is 45*100/200 = 22.5 before rounding; a negative a, or an a larger than b, returns the
     * placeholder string instead.
     */
    public static String getPercentStr(double a, double b, int n){
        String r = "--.--- %";
        if(a >= 0 && a <= b) {
            double c = a * 100 / b;
            r = PlainTextViewActivity.get_percent_str(String.valueOf(BaseActivity.round(c, n))) + " %";
        }
        return r;
    }

    /**
     * Maps a slot value key to {display name, sample text, menu id}. The third element, read by
     * TextViewOnClick through the three-argument overload, is the id that key's chooser entry gets
     * and the index of its mark slot, so it must equal the id passed to addMenu for the same key
     * (chapter_name is "0", time_hhmm_no_icon is "12"). A null key returns only two elements; an
     * unrecognised key returns "error" texts with id "9", the same id as the empty value.
     */
    public static String[] getExampleText(Context context, String key){
        if(key == null){
            return new String[]{"error", "error"};
        }
        switch (key){
            case "screen_value_empty_value":
                // The sample is a single full-width space rather than an empty string.
                return new String[]{context.getString(R.string.display_value_empty_value), "　", "9"};

            case "screen_value_time_hhmm":
                return new String[]{context.getString(R.string.display_value_time_hhmm), "\uD83D\uDD5B"+" 23:59", "1"};
            case "screen_value_time_hhmm_no_icon":
                return new String[]{context.getString(R.string.display_value_time_hhmm_no_icon), "23:59", "12"};
            case "screen_value_time_hhmm_battery_value":
                return new String[]{context.getString(R.string.display_value_time_hhmm_battery_value), "23:59"+" \uD83D\uDD5B "+"95%"+" \uD83D\uDD0B", "11"};
            case "screen_value_battery_time_hhmm_value":
                return new String[]{context.getString(R.string.display_value_battery_time_hhmm_value), "\uD83D\uDD0B"+" 95% "+"\uD83D\uDD5B "+"23:59", "10"};
            case "screen_value_total_value":
                return new String[]{context.getString(R.string.display_value_total_value), "123456"+"字", "8"};

            case "screen_value_chapter_name":
                return new String[]{context.getString(R.string.display_value_chapter_name), "第一章 穿越重生", "0"};
            case "screen_value_chapter_prog_value":
                return new String[]{context.getString(R.string.display_value_chapter_prog_value), "7/24", "3"};

            case "screen_value_book_name":
                return new String[]{context.getString(R.string.display_value_book_name), "白樺閱讀教學手冊", "4"};
            case "screen_value_book_chapter_prog_value":
                return new String[]{context.getString(R.string.display_value_book_chapter_prog_value), "5/200", "6"};

            case "screen_value_battery_value":
                return new String[]{context.getString(R.string.display_value_battery_value), "95%"+" \uD83D\uDD0B", "7"};
            case "screen_value_battery_value_no_icon":
                return new String[]{context.getString(R.string.display_value_battery_value_no_icon), "95%", "13"};

            case "screen_value_chapter_prog_percent":
                return new String[]{context.getString(R.string.display_value_chapter_prog_percent), "56.789%", "2"};
            case "screen_value_book_prog_percent":
                return new String[]{context.getString(R.string.display_value_book_prog_percent), "12.345%", "5"};
            default:
                return new String[]{"error", "error", "9"};
        }
    }
    public static String getExampleText(Context context, String key, int index){   //判斷index 超出範圍錯誤

        // An out-of-range index falls back to element 0 instead of throwing; for a null key the
        // array has two elements, so index 2 returns the "error" name rather than an id.
        String[] data_array = getExampleText(context, key);
        int real_index = 0;
        if(index >=0 && index < data_array.length)
            real_index = index;

        return data_array[real_index];
    }

    /**
     * Turns a clicked view id into the config key of its slot, using the same top/bottom test on
     * the preference key as refresh_view. An id matching none of the six views falls back to the
     * left slot; a null preference key would fail in endsWith.
     */
    public String getKeywordById(String key, int view_id){
        String[] keyword = new String[]{"screen_bottom_left", "screen_bottom_center", "screen_bottom_right"};
        if(key.endsWith("top_status_setting"))
            keyword = new String[]{"screen_top_left", "screen_top_center", "screen_top_right"};

        if (view_id == R.id.textView1 || view_id == R.id.textView1_example) {
            return keyword[0];
        } else if (view_id == R.id.textView2 || view_id == R.id.textView2_example) {
            return keyword[1];
        } else if (view_id == R.id.textView3 || view_id == R.id.textView3_example) {
            return keyword[2];
        } else {
            return keyword[0];
        }
    }
    /**
     * Fills a new array of the given length with default_string; length 0 gives an empty array and
     * a negative length throws NegativeArraySizeException.
     */
    public static String[] init_string_array(int length, String default_string){
        String[] array = new String[length];
        for(int i=0; i < length; i++)
            array[i] = default_string;
        return array;
    }
    public static String[] init_string_array(int length){
        // The empty default lets TextViewOnClick prefix every menu label with its mark entry
        // without printing null for the unselected ones.
        return init_string_array(length, "");
    }

    /**
     * Builds and shows the value chooser for the clicked slot. The slot's current value key is
     * looked up, element 2 of its getExampleText result picks which mark entry gets a prefix, and
     * each value is then added as an entry labelled with its display name and carrying its id.
     */
    public void TextViewOnClick(View v) {
        SettingActivity sa = (SettingActivity) context;
        CustomPopupWindow cpw = new CustomPopupWindow(context, 256);
        String[] title = new String[] {"選擇：", "选择：", "Choose:"};
        TxtReader app = (TxtReader) context.getApplicationContext();
        Map display_screen_config = app.display_screen_config;

        // keyname is captured by the selection listener below, so the chosen value is written to
        // the slot that was clicked.
        String keyname = getKeywordById(this.getKey(), v.getId());

        String default_value = (String) display_screen_config.get(keyname);
        // Example: if the slot holds "screen_value_battery_value", element 2 is "7", so mark[7]
        // gets the prefix and the battery entry carries it; the id must stay below
        // DISPLAY_SCREEN_VALUE_ARRAY.length, which sizes mark.
        int default_value_index = BaseActivity.str_to_int(getExampleText(sa, default_value, 2));

        // marks the currently selected entry
        String[] mark = init_string_array(BaseActivity.DISPLAY_SCREEN_VALUE_ARRAY.length);
        mark[default_value_index] = "\uD83D\uDCCD ";



        // lang_code picks one of the three titles, so it must be 0, 1 or 2.
        cpw.setTitle(title[sa.lang_code]);



        // Entries are added in display order, not id order; each id argument matches the id string
        // getExampleText gives for the same key.
        cpw.addMenu( mark[0 ] +""+ getExampleText(sa, "screen_value_chapter_name", 0), 0, 0);

        cpw.addMenu( mark[1 ] +""+ getExampleText(sa, "screen_value_time_hhmm", 0), 1, 0);



        cpw.addMenu( mark[12] +""+ getExampleText(sa, "screen_value_time_hhmm_no_icon", 0), 12, 0);

        cpw.addMenu( mark[2 ] +""+ getExampleText(sa, "screen_value_chapter_prog_percent", 0), 2, 0);
        cpw.addMenu( mark[3 ] +""+ getExampleText(sa, "screen_value_chapter_prog_value", 0), 3, 0);
        cpw.addMenu( mark[4 ] +""+ getExampleText(sa, "screen_value_book_name", 0), 4, 0);
        cpw.addMenu( mark[5 ] +""+ getExampleText(sa, "screen_value_book_prog_percent", 0), 5, 0);
        cpw.addMenu( mark[6 ] +""+ getExampleText(sa, "screen_value_book_chapter_prog_value", 0), 6, 0);
        cpw.addMenu( mark[7 ] +""+ getExampleText(sa, "screen_value_battery_value", 0), 7, 0);

        cpw.addMenu( mark[13] +""+ getExampleText(sa, "screen_value_battery_value_no_icon", 0), 13, 0);
        cpw.addMenu( mark[8 ] +""+ getExampleText(sa, "screen_value_total_value", 0), 8, 0);
        cpw.addMenu( mark[10] +""+ getExampleText(sa, "screen_value_battery_time_hhmm_value", 0), 10, 0);
        cpw.addMenu( mark[11] +""+ getExampleText(sa, "screen_value_time_hhmm_battery_value", 0), 11, 0);

        cpw.addMenu( mark[9 ] +""+ getExampleText(sa, "screen_value_empty_value", 0), 9, 0);

        cpw.create();

        cpw.setOnItemSelectedListener(new CustomPopupWindow.onItemSelectedListener() {
            public void onClick(View child, String text, int position, int id, Dialog dialog) {
                if (dialog != null) {
                    dialog.dismiss();
                    TxtReader app = (TxtReader) context.getApplicationContext();
                    SettingActivity sa = (SettingActivity) context;

                    if(sa != null){
                        // The selected position indexes DISPLAY_SCREEN_VALUE_ARRAY to get the
                        // value key; it goes to set_config_str and into the shared map before
                        // refresh_view, which reads that map, so the row redraws with the new
                        // value.
                        sa.set_config_str(BaseActivity.DISPLAY_SCREEN_VALUE_ARRAY[position], keyname);
                        app.display_screen_config.put(keyname, BaseActivity.DISPLAY_SCREEN_VALUE_ARRAY[position]);
                        refresh_view(getKey());

                    }

                }
            }
        });
        cpw.createCloseButton();
        cpw.show();
    }

    /**
     * Puts one CustomTypefaceSpan over each maximal run of consecutive characters found in
     * emoji_char, covering [start, end). For a 4-character string whose characters 1 and 2 are in
     * the table, the run opens at i=1 and closes when the character at i=3 is not, giving a span
     * from 1 to 3. Empty content yields no spans.
     */
    public static Spannable getParseEmojiSpannable(String content, Typeface typeface_emoji){

        Spannable sp = new SpannableString(content);

        boolean is_start_block = false;
        int start_block_index = -1;
        for(int i=0; i < content.length(); i++) {
            Character c = content.charAt(i);
            // c is a boxed Character, matching the Character keys the static block stores; looking
            // up an Integer code would never match.
            if (emoji_char.containsKey(c)) {
                if(!is_start_block) {

                    is_start_block = true; //must set true
                    start_block_index = i; //must backup
                }
            }else{
                if(is_start_block && start_block_index >= 0) {
                    sp.setSpan(new CustomTypefaceSpan(typeface_emoji), start_block_index, i, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    is_start_block = false; //must set false
                    start_block_index = -1; //must reset
                }

            }
        }
        //check out from for loop
        if(is_start_block && start_block_index >= 0) {
            // A run that reaches the end of the string never meets a non-table character inside
            // the loop, so it is closed here at content.length().
            sp.setSpan(new CustomTypefaceSpan(typeface_emoji), start_block_index, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return sp;
    }

    /**
     * Sets the same typeface for measuring and for drawing, so the text width is computed with the
     * font it is drawn in.
     */
    public static class CustomTypefaceSpan extends MetricAffectingSpan {

        Typeface typeface;

        public CustomTypefaceSpan(Typeface typeface) {
            super();
            this.typeface = typeface;
        }

        @Override
        public void updateMeasureState(TextPaint p) {
            p.setTypeface(typeface);
        }

        @Override
        public void updateDrawState(TextPaint p) {
            p.setTypeface(typeface);
        }
    }

    /**
     * Filled once by the static block at class load; getParseEmojiSpannable only calls
     * containsKey, so the stored true values are not read there.
     */
    public static HashMap emoji_char = new HashMap();
    static{
        emoji_char.put((char)55357, true);

        emoji_char.put((char)56656, true);
        emoji_char.put((char)56657, true);
        emoji_char.put((char)56658, true);
        emoji_char.put((char)56659, true);

        emoji_char.put((char)56660, true);
        emoji_char.put((char)56661, true);
        emoji_char.put((char)56662, true);
        emoji_char.put((char)56663, true);

        emoji_char.put((char)56664, true);
        emoji_char.put((char)56665, true);
        emoji_char.put((char)56666, true);
        emoji_char.put((char)56667, true);

        emoji_char.put((char)56668, true);
        emoji_char.put((char)56669, true);
        emoji_char.put((char)56670, true);
        emoji_char.put((char)56671, true);

        emoji_char.put((char)56672, true);
        emoji_char.put((char)56673, true);
        emoji_char.put((char)56674, true);
        emoji_char.put((char)56675, true);

        emoji_char.put((char)56676, true);
        emoji_char.put((char)56677, true);
        emoji_char.put((char)56678, true);
        emoji_char.put((char)56679, true);

        emoji_char.put((char)9889, true);

        emoji_char.put((char)56587, true);
    }
}
