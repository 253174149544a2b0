/*
 * Describes a bookmark as a start position in a book's text plus a snippet, mark flag, time and
 * title. The type field records which constructor built it.
 */
package org.dorvolia.weil.txtreader;

public class BookMarkItem {

    public int Index;
    public int progress_i_start;
    public int book_text_length;
    public String slice_str = "null";
    public int marked;
    public long addtime;
    public int page=1;
    public int totalpage=1;
    public int type;
    public String title;

    /**
     * Page-aware bookmark: type becomes 1 and page and totalpage are stored.
     */
    BookMarkItem(int Index, int progress_start, int page, int totalpage, int total_chapter_size,
                 String slice_str, int marked, int addtime, String title) {
        this.Index = Index;
        this.progress_i_start = progress_start;
        // The total_chapter_size argument is what ends up in book_text_length.
        this.book_text_length = total_chapter_size;
        this.slice_str = slice_str;
        this.marked = marked;
        // addtime arrives as an int and widens into the long field.
        this.addtime = addtime;
        this.page = page;
        this.totalpage = totalpage;
        this.type=1;
        this.title=title;
    }

    /**
     * Position-only bookmark: type becomes 0, and page and totalpage keep their declared default
     * of 1.
     */
    BookMarkItem(int Index, int progress_start,  int total_chapter_size,
                 String slice_str, int marked, int addtime, String title) {
        this.Index = Index;
        this.progress_i_start = progress_start;
        this.book_text_length = total_chapter_size ;
        this.slice_str = slice_str;
        this.marked = marked;
        this.addtime = addtime;
        this.type=0;
        this.title=title;
    }
}
