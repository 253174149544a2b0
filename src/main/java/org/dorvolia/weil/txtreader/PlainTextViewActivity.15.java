package org.dorvolia.weil.txtreader;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;
import java.util.ArrayList;

public class PlainTextViewActivity extends BaseActivity implements
        TabFragmentList.OnFragmentInteractionListener, ColorPickerDialogListener {
    public TxtReader txtReader;
    public boolean highlight_keyword;
    public ArrayList<Integer> txtLineIndexArray = new ArrayList<>();
    public String current_keyword;
    public Typeface typeface = Typeface.MONOSPACE;

    public int txt_scroll_textview_width = 864;
    View.OnTouchListener txtScrollView_onTouchListener;

    public String book_whole_text;

    public int screen_width;
    public int mBookFormat;

    public static class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration {

        private final int verticalSpaceHeight;

        public VerticalSpaceItemDecoration(int verticalSpaceHeight) {
            this.verticalSpaceHeight = verticalSpaceHeight;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            // Zero or negative spacing adds no offsets.
            if (verticalSpaceHeight > 0) {
                outRect.bottom = verticalSpaceHeight;
                // Only the first item gets top space, so every gap between items is a single
                // spacing.
                if (parent.getChildPosition(view) == 0)
                    outRect.top = verticalSpaceHeight;
            }
        }
    }

    public class ListViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        public CustomTextView mTxtLineTextView;
        /**
         * Stays -1 until the holder is first bound.
         */
        public int mPostion = -1;

        public ListViewHolder(View listItemView) {
            super(listItemView);
            mTxtLineTextView = listItemView.findViewById(R.id.txtLine_textView);
            listItemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                                        ContextMenu.ContextMenuInfo menuInfo) {
        }
    }

    public class ListAdapter extends RecyclerView.Adapter<ListViewHolder> {

        @NonNull
        @Override
        public ListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View listItemView = inflater.inflate(R.layout.listviewitem_txtline_textview, parent, false);
            return new ListViewHolder(listItemView);
        } // method

        @Override
        public void onViewRecycled(@NonNull ListViewHolder holder) {
            // Clears the old line and listeners so a reused view shows nothing stale before it is
            // bound again.
            holder.itemView.setOnLongClickListener(null);
            holder.itemView.setOnClickListener(null);
            holder.mTxtLineTextView.setText("");
            super.onViewRecycled(holder);
        }

        public String get_sign_str(boolean end_, int width_count) {
            String sign_str;
            if (end_)
                sign_str = "已到最終行";
            else
                sign_str = "本書最首行";
            if (width_count <= 7) {
                sign_str = "—" + sign_str + "—";
                return sign_str;
            }
            // More than 7 columns: the five-character label gets floor((width - 5) / 2) dashes per
            // side, e.g. width 20 gives 7 each, 19 characters in all.
            int sign_str_minus = width_count - 5;
            int sign_str_reapt = (int) Math.floor((sign_str_minus / 2.0F));
            for (int i = 1; i <= sign_str_reapt; i++) {
                sign_str = "—" + sign_str + "—";
            }
            return sign_str;
        }

        // Case-insensitive search that skips line breaks; returns {start index, matched span length} or {-1, -1}.
        public int[] ignore_case_and_line_indexOf(final String where, final String what, final int start_from) {
            int[] returnArray;
            if (what.equals("") || where.equals("")) {
                returnArray = new int[]{-1, -1};
                return returnArray;
            }

            int returnIndex = -1;
            int returnKeywordLength = -1;
            int star = 0;
            int star_n = 0;

            // star counts characters of what matched so far; star_n counts the characters they
            // cover in where, breaks included.
            for (int i = start_from; i < where.length(); i++) {
                char charWhere = where.charAt(i);
                if (charWhere == '\n') {
                    star_n++;
                    continue;
                }

                if (char_compare(charWhere, what.charAt(star))) {
                    star++;
                    star_n++;
                } else {
                    // Steps back by the matched count so the next pass retries one character
                    // later.
                    i -= star;
                    star = 0;
                    star_n = 0;
                    continue;
                }

                // Stopping here keeps what.charAt(star) inside what.
                if (star >= what.length()) {
                    returnIndex = i - star_n + 1;
                    returnKeywordLength = star_n;
                    break;
                }
            }
            returnArray = new int[]{returnIndex, returnKeywordLength};
            return returnArray;
        }

        @Override
        public void onBindViewHolder(@NonNull ListViewHolder holder, final int position) {
            String mBookTextLine = "Error! Please close app and restart!";
            // Only plain-text free-scroll mode with loaded line offsets fills the line; otherwise
            // the error text is shown as the item's content.
            if (mBookFormat == 0 && txtReader.txt_freescroll == 1 && txtLineIndexArray.size() != 0) {
                // The last entry has no following offset, so its line runs to the end of the whole
                // text.
                if (position + 1 >= txtLineIndexArray.size()) {
                    mBookTextLine = book_whole_text.substring(txtLineIndexArray.get(position));
                } else {
                    // Offsets must be ascending; a later offset smaller than the earlier one makes
                    // substring throw.
                    mBookTextLine = book_whole_text.substring(txtLineIndexArray.get(position), txtLineIndexArray.get(position + 1));
                }
            }

            // Source line breaks are dropped and the line is re-wrapped below.
            mBookTextLine = mBookTextLine.replace("\n", "");
            String mBookTextLineNew;
            int count = 0;
            StringBuilder stringBuilder = new StringBuilder();

            for (int i = 0; i < mBookTextLine.length(); i++) {
                count++;
                String word = mBookTextLine.substring(i, i + 1);
                stringBuilder.append(word);
                // A break goes after every width_text_length characters but never after the last
                // one, e.g. width 3 turns "abcdefg" into "abc\ndef\ng".
                if (count < txtReader.width_text_length || i == mBookTextLine.length() - 1)
                    continue;
                stringBuilder.append("\n");
                count = 0;
            }

            mBookTextLineNew = stringBuilder.toString();

            if (txtReader.display_tofulltext == 1) {
                mBookTextLineNew = ProcessText.toFullText(mBookTextLineNew);
            }

            AlignmentSpan standardAlignmentSpan = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER);
            SpannableString spannableString;
            // Position of the line text inside spannableString (shifted when a leading sign is prepended)
            int text_offset = 0;
            // This is tested before position 0, so a one-line book gets only the end sign.
            if (position == txtLineIndexArray.size() - 1) {
                String sign_str = get_sign_str(true, txtReader.width_text_length) + "\n\n";
                mBookTextLine = mBookTextLineNew + "\n" + sign_str;
                int start_index = mBookTextLineNew.length() + 1;
                int end_index = start_index + sign_str.length();
                spannableString = new SpannableString(mBookTextLine);
                spannableString.setSpan(standardAlignmentSpan, start_index, end_index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(0xFF808080), start_index, end_index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The sign is centred, grey and half size; the book text keeps the view's own
                // style.
                spannableString.setSpan(new RelativeSizeSpan(0.5f), start_index, end_index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (position == 0) {
                String sign_str = "\n" + get_sign_str(false, txtReader.width_text_length);
                mBookTextLine = sign_str + "\n" + mBookTextLineNew;
                int end_index = sign_str.length();
                // Skips the sign and the "\n" joining it to the text, so keyword spans found in
                // mBookTextLineNew land on the same characters here.
                text_offset = end_index + 1;
                spannableString = new SpannableString(mBookTextLine);
                spannableString.setSpan(standardAlignmentSpan, 0, end_index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(0xFF808080), 0, end_index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new RelativeSizeSpan(0.5f), 0, end_index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                mBookTextLine = mBookTextLineNew;
                spannableString = new SpannableString(mBookTextLine);
            }

            holder.mPostion = position;
            ViewGroup.LayoutParams layoutParams = holder.mTxtLineTextView.getLayoutParams();
            layoutParams.width = txt_scroll_textview_width;
            // Centres the fixed-width view, e.g. a 1080 screen and width 864 leave 108 on the
            // left.
            int txtScreed_Padding = (int) ((screen_width - layoutParams.width) / 2.0F);
            setMargins(holder.mTxtLineTextView, txtScreed_Padding + txtReader.display_padding_left, 0, txtReader.display_padding_right, 0);
            holder.mTxtLineTextView.setLayoutParams(layoutParams);
            holder.mTxtLineTextView.setTextColor(txtReader.font_color);

            holder.mTxtLineTextView.setShadowLayer(1f, 4.8f, 4.8f, txtReader.shadow_color);

            holder.mTxtLineTextView.setTextSize(txtReader.font_size);
            // Letter spacing is in ems, so the size-unit value is divided by the font size, e.g. 4
            // at font 20 gives 0.2.
            holder.mTxtLineTextView.setLetterSpacing(((float) txtReader.letter_space) / txtReader.font_size);
            holder.mTxtLineTextView.setTypeface(typeface, Typeface.NORMAL);
            holder.mTxtLineTextView.setAutoBreakLine(true);
            holder.mTxtLineTextView.setWidthTextCount(txtReader.width_text_length);
            holder.mTxtLineTextView.setText(spannableString);

            if (highlight_keyword) {
                int fromIndex = 0;
                int fromIndex_new;
                // The search runs on the re-wrapped text, so matches may span the inserted breaks;
                // the returned length counts them.
                while (fromIndex < mBookTextLineNew.length()) {
                    int[] result = ignore_case_and_line_indexOf(mBookTextLineNew, current_keyword, fromIndex);
                    int start_index = result[0];
                    int length = result[1];

                    if (start_index < 0) break;

                    ForegroundColorSpan fcs = new ForegroundColorSpan(0xFFFF4000);

                    fromIndex_new = start_index + length;
                    spannableString.setSpan(fcs, start_index + text_offset, fromIndex_new + text_offset, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    BackgroundColorSpan backgroundColorSpan = new BackgroundColorSpan(Color.YELLOW);
                    spannableString.setSpan(backgroundColorSpan, start_index + text_offset, fromIndex_new + text_offset, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableString.setSpan(new StyleSpan(Typeface.BOLD), start_index + text_offset, fromIndex_new + text_offset, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // A match always has positive length, so fromIndex moves forward and the loop
                    // ends.
                    fromIndex = fromIndex_new;
                }
                // Set again so the highlight spans added after the first setText are shown.
                holder.mTxtLineTextView.setText(spannableString);
            }

            // setLineHeight needs API 28 and inter-word justification API 29.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                holder.mTxtLineTextView.setLineHeight(BaseActivity.convertSpToPixel(get_line_space(), PlainTextViewActivity.this));
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                holder.mTxtLineTextView.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
            }

            holder.mTxtLineTextView.setOnTouchListener(txtScrollView_onTouchListener);
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long click, which keeps the context menu from
                    // opening.
                    if (txtReader.lock_onlongclick) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return txtLineIndexArray.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        } // method
    } // adapter

    private class CustomHandle extends Handler {
        public boolean isAlive = true;
    }
} // class
