/*
 * Holds one book's record as public fields: file identity, size and slice metrics, theme, marked
 * state, timestamps, source Uri and processed path, plus a UI selection flag. Both constructors
 * are package-private, so instances are made within this package, and the full constructor copies
 * each argument straight into its field.
 */
package org.dorvolia.weil.txtreader;

import android.net.Uri;

public class BookItem {

    /**
     * Stays -1 when the no-argument constructor is used, as the other declared defaults do.
     */
    public int Index = -1;
    public String file_name;
    public String md5_k;
    public int max_length_single_line_or_sum_data_byte;
    public int book_slice_count;
    public int book_text_length;
    public long book_size;
    public int book_theme;
    public int marked = 0;
    public long addtime;
    public long lasttime;
    public Uri book_real_uri;
    public String book_processed_path;
    public int type = 0;
    public int undefine = 0;
    public String parent_md5;

    BookItem() {

    }

    /**
     * Arguments come in a different order from the field declarations (book_real_uri is second),
     * so callers must follow this parameter order rather than the field list.
     */
    BookItem(int Index, Uri book_real_uri, String book_processed_filepath, String file_name,
                    String md5_k,int max_length_single_line_or_sum_data_byte, int book_slice_count, int book_text_length,
                    long book_size, int book_theme, int marked, long addtime,long lasttime,
                    int type, int undefine, String parent_md5) {
        this.Index = Index;

        this.book_real_uri = book_real_uri;
        this.book_processed_path = book_processed_filepath;
        this.file_name = file_name;
        this.md5_k = md5_k;
        this.max_length_single_line_or_sum_data_byte = max_length_single_line_or_sum_data_byte;
        this.book_slice_count = book_slice_count;
        this.book_text_length = book_text_length; //book length
        this.book_size = book_size; //book byte size
        this.book_theme = book_theme;
        this.marked = marked;
        this.addtime = addtime;
        this.lasttime = lasttime;
        this.type = type;
        this.undefine = undefine;
        this.parent_md5 = parent_md5;
    }

    /**
     * Neither constructor sets this, so every new item starts unselected.
     */
    public boolean isSelected = false;

    /**
     * set selected
     */
    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    /**
     * return selected
     */
    public boolean isSelected() {
        return isSelected;
    }


}
