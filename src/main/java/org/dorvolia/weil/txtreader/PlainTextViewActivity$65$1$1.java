package org.dorvolia.weil.txtreader;

/**
 * Fills the side views for plain text. The next page is split forward from mBookProgress_next, and
 * the previous page backward from mBookProgress.
 */
class PlainTextViewActivity$65$1$1 implements Runnable {
    final PlainTextViewActivity$65$1 owner;

    PlainTextViewActivity$65$1$1(PlainTextViewActivity$65$1 owner) {
        this.owner = owner;
    }

    public void run() {
        String[] process_next_text = ProcessText.MainSplitProcess_forward(owner.owner.activity.book_whole_text, owner.owner.activity.txtReader.width_text_length, owner.owner.activity.txtReader.line_count, owner.owner.activity.mBookProgress_next, owner.owner.activity.mBookMaxLengthPerLine, owner.owner.activity.txtReader.display_vertically);
        String[] process_previous_text = ProcessText.MainSplitProcess_backward(owner.owner.activity.book_whole_text, owner.owner.activity.txtReader.width_text_length, owner.owner.activity.txtReader.line_count, owner.owner.activity.mBookProgress, owner.owner.activity.mBookMaxLengthPerLine, owner.owner.activity.txtReader.display_vertically);
        owner.owner.activity.background_load_webview(process_next_text[1], process_next_text[2], owner.owner.activity.next_WebView, false);
        owner.owner.activity.background_load_webview(process_previous_text[1], process_previous_text[2], owner.owner.activity.previous_WebView, false);
        // The next start position is already known. The previous start is taken from field 0 of
        // the backward split.
        owner.owner.activity.next_WebView_pos = owner.owner.activity.mBookProgress_next;
        owner.owner.activity.previous_WebView_pos = BaseActivity.str_to_int(process_previous_text[0]);
    }
}
