package org.dorvolia.weil.txtreader;

import android.util.Log;
import android.webkit.WebView;

/**
 * Renders one page into a WebView with the reader's colours, font, spacing, orientation and
 * padding settings.
 */
class PlainTextViewActivity$66$1 implements Runnable {
    final PlainTextViewActivity$66 loader;

    PlainTextViewActivity$66$1(PlainTextViewActivity$66 loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        // The placeholder page uses the reader's background and font colours. The real page is
        // loaded right after it in the same call.
        if (this.loader.showLoadingText) {
            this.loader.webView.loadDataWithBaseURL("about:blank", "<body style=\"background:" + this.loader.activity.getHtmlColor_by_int(this.loader.activity.txtReader.bg_color) + "\"><div align=\"center\"><h1 style=\"padding-top:40px;color:" + this.loader.activity.getHtmlColor_by_int(this.loader.activity.txtReader.font_color) + "\">" + this.loader.activity.getString(R.string.code_loading_text) + "</h1></div></body>", "text/html; charset=utf-8", "utf-8", (String)null);
        }

        try {
      // line_space is stored in tenths, so 15 becomes a spacing of 1.5.
      this.loader.webView.loadDataWithBaseURL("about:blank", ProcessText.getHtmlCode(this.loader.strText, this.loader.activity.getHtmlColor_by_int(this.loader.activity.txtReader.font_color), this.loader.activity.getHtmlColor_by_int(this.loader.activity.txtReader.bg_color), this.loader.activity.getHtmlColor_by_int(this.loader.activity.txtReader.shadow_color), this.loader.activity.txtReader.font_face, this.loader.activity.txtReader.font_size, this.loader.activity.txtReader.width_text_length, this.loader.activity.txtReader.line_count, this.loader.strHit, BaseActivity.round((double)this.loader.activity.txtReader.line_space / 10.0, 1), this.loader.activity.txtReader.letter_space, 0.0, this.loader.activity.txtReader.display_tofulltext, this.loader.activity.txtReader.display_vertically, this.loader.activity.txtReader.display_vertically_direct, this.loader.activity.txtReader.display_tovertical, this.loader.activity.txtReader.display_padding_left, this.loader.activity.txtReader.display_padding_top, this.loader.activity.txtReader.display_padding_right, this.loader.activity.txtReader.display_padding_bottom), "text/html; charset=utf-8", "utf-8", (String)null);
        } catch (Exception e) {
      // If the page HTML cannot be built, a fixed black page with a red error heading is shown
      // instead.
      this.loader.webView.loadDataWithBaseURL("about:blank", "<body style=\"background:#000\"><div align=\"center\"><h1 style=\"padding-top:40px;color:red\">載入失敗！</h1></div></body>", "text/html; charset=utf-8", "utf-8", (String)null);
            Log.e("Error", e.toString());
            e.printStackTrace();
        }

    }
}
