package org.dorvolia.weil.txtreader;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Stand-in written from its callers (PlainTextViewActivity's free-scroll ListAdapter and
 * CustomRender): a TextView that lays text out with a fixed number of characters per line.
 */
public class CustomTextView extends TextView {
    /**
     * Characters per line; 0 leaves the layout to TextView.
     */
    private int width_text_count = 0;
    private boolean auto_break_line = false;

    public CustomTextView(Context context) {
        super(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * With auto break on, setText inserts a line break after every width_text_count characters
     * of a line, so no line holds more than that.
     */
    public void setAutoBreakLine(boolean auto_break_line) {
        this.auto_break_line = auto_break_line;
        setText(getText());
    }

    /**
     * Unless the view's width is fixed by its parent, the view is made exactly as wide as this
     * many full-width characters (with the current size and letter spacing).
     */
    public void setWidthTextCount(int width_text_count) {
        this.width_text_count = width_text_count;
        setText(getText());
        requestLayout();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // The fields are still unset while TextView's constructor calls this.
        if (auto_break_line && width_text_count > 0 && text != null) {
            text = break_line(text, width_text_count);
        }
        super.setText(text, type);
    }

    /**
     * Spans are kept; a span running across a new break grows by it. Example: "abcdefg" with 3
     * gives "abc\ndef\ng", and "abc\ndef" is left as it is.
     */
    public static CharSequence break_line(CharSequence text, int count) {
        SpannableStringBuilder builder = null;
        int chars_in_line = 0;
        for (int i = 0; i < (builder == null ? text.length() : builder.length()); i++) {
            char c = builder == null ? text.charAt(i) : builder.charAt(i);
            if (c == '\n') {
                chars_in_line = 0;
                continue;
            }
            // The second half of a surrogate pair is part of the same character.
            if (Character.isLowSurrogate(c)) continue;
            if (chars_in_line == count) {
                if (builder == null) builder = new SpannableStringBuilder(text);
                builder.insert(i, "\n");
                chars_in_line = 0;
                continue;
            }
            chars_in_line++;
        }
        return builder == null ? text : builder;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (width_text_count > 0 && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < width_text_count; i++) {
                line.append('\u3000');
            }
            int width = (int) Math.ceil(getPaint().measureText(line.toString())) + getCompoundPaddingLeft() + getCompoundPaddingRight();
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
                width = Math.min(width, MeasureSpec.getSize(widthMeasureSpec));
            }
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
