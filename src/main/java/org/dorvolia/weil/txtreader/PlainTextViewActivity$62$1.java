package org.dorvolia.weil.txtreader;

import android.util.Log;
import android.webkit.WebView;

/**
 * Applies one reload request to the three WebViews on the UI thread. The three views are current,
 * next and previous.
 */
class PlainTextViewActivity$62$1 implements Runnable {
    final PlainTextViewActivity$62 owner;

    PlainTextViewActivity$62$1(PlainTextViewActivity$62 owner) {
        this.owner = owner;
    }

    /**
     * Any exception is only logged. Fields already reassigned before the failure stay as they are.
     */
    public void run() {
        try {
            Log.i("CurrentMode", String.valueOf(owner.reloadMode));
            Log.i("CurrentMaxChapterI", String.valueOf(owner.activity.mBookMaxProgressI));
            Log.i("CurrentChapterI", String.valueOf(owner.sliceProgress));
            Log.i("currentPage", String.valueOf(owner.page) + "/" + String.valueOf(owner.activity.mMaxBookPage));
            // The entry must split into at least five fields, since field 4 is the chapter size. A
            // shorter entry throws, and nothing below runs.
            String[] additional_info = BaseActivity.fast_split(owner.activity.epub_list_info[owner.sliceProgress], "\t|||\t");
            owner.activity.epub_current_chapte_size = BaseActivity.str_to_int(additional_info[4]);
            boolean change_slice = false;
            boolean change_next_webview;
            boolean change_previous_webview;
            // Only "reload", "reloadall", "reload-search", "next" and "previous" are handled. Any
            // other mode only logs.
            if (owner.reloadMode.equals("reload")) {
                // During animation the current view is half transparent while the side views stay
                // fully opaque.
                if (owner.anim) {
                    owner.activity.next_WebView.setAlpha(1.0f);
                    owner.activity.previous_WebView.setAlpha(1.0f);
                    owner.activity.current_WebView.setAlpha(0.5f);
                }
                owner.activity.current_WebView_pos = owner.sliceProgress;
                owner.activity.current_WebView_page = owner.page;
                // Only the current view is reloaded. The side views are hidden, and their
                // positions are left unchanged.
                owner.activity.background_load_resource_webview(owner.sliceProgress, owner.page, owner.activity.current_WebView, "init", true);
                owner.activity.current_WebView.setVisibility(0);
                owner.activity.next_WebView.setVisibility(4);
                owner.activity.previous_WebView.setVisibility(4);
            } else if (owner.reloadMode.equals("reloadall")) {
                if (owner.anim) {
                    owner.activity.next_WebView.setAlpha(1.0f);
                    owner.activity.previous_WebView.setAlpha(1.0f);
                    owner.activity.current_WebView.setAlpha(0.5f);
                }
                // A different chapter needs an "init" load. The same chapter only needs a "page"
                // move.
                if (owner.activity.current_WebView_pos != owner.sliceProgress) {
                    change_slice = true;
                }
                // The two flags compare against the old positions, so they must be computed before
                // the reassignment below. Past the last page, the next view holds the following
                // chapter.
                if (owner.page + 1 > owner.activity.mMaxBookPage) {
                    change_next_webview = owner.activity.next_WebView_pos != owner.sliceProgress + 1;
                } else {
                    change_next_webview = owner.activity.next_WebView_pos != owner.sliceProgress;
                }
                // On page 1 the previous view holds the prior chapter with page -1. At
                // sliceProgress 0 this gives position -1.
                if (owner.page - 1 < 1) {
                    change_previous_webview = owner.activity.previous_WebView_pos != owner.sliceProgress - 1;
                } else {
                    change_previous_webview = owner.activity.previous_WebView_pos != owner.sliceProgress;
                }
                owner.activity.current_WebView_pos = owner.sliceProgress;
                owner.activity.current_WebView_page = owner.page;
                // Example: page 12 of 12 in slice 3 sets next to slice 4, page 1. Page 5 sets next
                // to slice 3, page 6.
                if (owner.page + 1 > owner.activity.mMaxBookPage) {
                    owner.activity.next_WebView_pos = owner.sliceProgress + 1;
                    owner.activity.next_WebView_page = 1;
                } else {
                    owner.activity.next_WebView_pos = owner.sliceProgress;
                    owner.activity.next_WebView_page = owner.page + 1;
                }
                if (owner.page - 1 < 1) {
                    owner.activity.previous_WebView_pos = owner.sliceProgress - 1;
                    owner.activity.previous_WebView_page = -1;
                } else {
                    owner.activity.previous_WebView_pos = owner.sliceProgress;
                    owner.activity.previous_WebView_page = owner.page - 1;
                }
                if (change_slice) {
                    owner.activity.background_load_resource_webview(owner.sliceProgress, owner.page, owner.activity.current_WebView, "init", true);
                } else {
                    owner.activity.background_load_resource_webview(owner.sliceProgress, owner.page, owner.activity.current_WebView, "page", true);
                }
                if (change_next_webview) {
                    owner.activity.background_load_resource_webview(owner.activity.next_WebView_pos, owner.activity.next_WebView_page, owner.activity.next_WebView, "init", false);
                } else {
                    owner.activity.background_load_resource_webview(owner.activity.next_WebView_pos, owner.activity.next_WebView_page, owner.activity.next_WebView, "page", false);
                }
                if (change_previous_webview) {
                    owner.activity.background_load_resource_webview(owner.activity.previous_WebView_pos, owner.activity.previous_WebView_page, owner.activity.previous_WebView, "init", false);
                } else {
                    owner.activity.background_load_resource_webview(owner.activity.previous_WebView_pos, owner.activity.previous_WebView_page, owner.activity.previous_WebView, "page", false);
                }
                // Both side views are reloaded again by page after 2000 ms. The delayed tasks read
                // the fields at that time.
                owner.activity.next_WebView.postDelayed(new PlainTextViewActivity$62$1$1(this), 2000);
                owner.activity.previous_WebView.postDelayed(new PlainTextViewActivity$62$1$2(this), 2000);
                owner.activity.current_WebView.setVisibility(0);
                owner.activity.next_WebView.setVisibility(4);
                owner.activity.previous_WebView.setVisibility(4);
                // Progress is reported from mBookPage, not from the requested page.
                owner.activity.epub_js_controller.set_Progress(owner.activity.mBookPage);
            } else if (owner.reloadMode.equals("reload-search")) {
                if (owner.anim) {
                    owner.activity.next_WebView.setAlpha(1.0f);
                    owner.activity.previous_WebView.setAlpha(1.0f);
                    owner.activity.current_WebView.setAlpha(0.5f);
                }
                PlainTextViewActivity plainTextViewActivity = owner.activity;
                plainTextViewActivity.current_WebView_pos = owner.sliceProgress;
                plainTextViewActivity = owner.activity;
                // The page is recorded as -2, while the load itself still receives the requested
                // page.
                plainTextViewActivity.current_WebView_page = -2;
                plainTextViewActivity = owner.activity;
                plainTextViewActivity.background_load_resource_webview(owner.sliceProgress, owner.page, owner.activity.current_WebView, "init-search", true);
                owner.activity.current_WebView.setVisibility(0);
                owner.activity.next_WebView.setVisibility(4);
                owner.activity.previous_WebView.setVisibility(4);
            } else if (owner.reloadMode.equals("next")) {
                // This code already runs on the UI thread, so runOnUiThread executes the hiding
                // immediately, before the rotation.
                owner.activity.runOnUiThread(new PlainTextViewActivity$62$1$3(this));
                // rotate the three views forward: current becomes previous, next becomes current
                WebView tmpWebView_1 = owner.activity.previous_WebView;
                int tmpWebView_2 = owner.activity.previous_WebView_pos;
                int tmpWebView_3 = owner.activity.previous_WebView_page;
                int tmpWebView_4 = owner.activity.previous_WebView_maxPage;
                WebView tmpWebView_11 = owner.activity.current_WebView;
                int tmpWebView_21 = owner.activity.current_WebView_pos;
                int tmpWebView_31 = owner.activity.current_WebView_page;
                int tmpWebView_41 = owner.activity.current_WebView_maxPage;
                WebView tmpWebView_12 = owner.activity.next_WebView;
                int tmpWebView_22 = owner.activity.next_WebView_pos;
                int tmpWebView_32 = owner.activity.next_WebView_page;
                int tmpWebView_42 = owner.activity.next_WebView_maxPage;
                // All twelve values were captured above. Assigning before capturing them would
                // overwrite a value still needed.
                owner.activity.previous_WebView = tmpWebView_11;
                owner.activity.previous_WebView_pos = tmpWebView_21;
                owner.activity.previous_WebView_page = tmpWebView_31;
                owner.activity.previous_WebView_maxPage = tmpWebView_41;
                owner.activity.current_WebView = tmpWebView_12;
                owner.activity.current_WebView_pos = tmpWebView_22;
                owner.activity.current_WebView_page = tmpWebView_32;
                owner.activity.current_WebView_maxPage = tmpWebView_42;
                // The book's page count follows the view that just became current.
                owner.activity.mMaxBookPage = tmpWebView_42;
                owner.activity.next_WebView = tmpWebView_1;
                owner.activity.next_WebView_pos = tmpWebView_2;
                owner.activity.next_WebView_page = tmpWebView_3;
                owner.activity.next_WebView_maxPage = tmpWebView_4;
                // tmpWebView_11 is the outgoing view and tmpWebView_12 the incoming one. Types 6
                // and 7 also get the new next view. With anim set and anim_type outside 1–7, no
                // visibility change happens.
                if (owner.anim) {
                    if (owner.activity.txtReader.anim_type == 1) {
                        owner.activity.play_animation(tmpWebView_11, R.anim.slide_out_to_left, 4, tmpWebView_12, R.anim.slide_in_from_right, true);
                    } else if (owner.activity.txtReader.anim_type == 2) {
                        owner.activity.play_animation(tmpWebView_11, R.anim.rot_out_to_left, 4, tmpWebView_12, R.anim.rot_in_from_right, true);
                    } else if (owner.activity.txtReader.anim_type == 3) {
                        owner.activity.play_animator_set(tmpWebView_11, R.animator.flip_out_to_left, 4, tmpWebView_12, R.animator.flip_in_from_right, true);
                    } else if (owner.activity.txtReader.anim_type == 4) {
                        owner.activity.play_animation(tmpWebView_11, R.anim.fade_out, 4, tmpWebView_12, R.anim.fade_in, true);
                    } else if (owner.activity.txtReader.anim_type == 5) {
                        owner.activity.custom_animate_function(tmpWebView_11, tmpWebView_12, 0, 500);
                    } else if (owner.activity.txtReader.anim_type == 6) {
                        owner.activity.slide_out_animate_function(tmpWebView_11, tmpWebView_12, tmpWebView_1, 0, 250);
                    } else if (owner.activity.txtReader.anim_type == 7) {
                        owner.activity.zoom_out_animate_function(tmpWebView_11, tmpWebView_12, tmpWebView_1, 0, 250);
                    }
                } else {
                    // Without animation the visibility is swapped directly.
                    tmpWebView_11.setVisibility(4);
                    owner.activity.current_WebView.setVisibility(0);
                }
                // If the view rotated in does not show the stored chapter and page, it is
                // reloaded. A different chapter needs "init", and the same chapter needs only
                // "page".
                if (owner.activity.current_WebView_pos != owner.activity.mBookProgress || owner.activity.current_WebView_page != owner.activity.mBookPage) {
                    Log.e("error", "not equal current_WebView_pos!=mBookProgress," + owner.activity.current_WebView_pos + " !=" + owner.activity.mBookProgress);
                    Log.e("error", "not equal current_WebView_page!=mBookPage," + owner.activity.current_WebView_page + " !=" + owner.activity.mBookPage);
                    Log.i("debug", "reload chapter-" + owner.activity.mBookProgress + "/page-" + owner.activity.mBookPage);
                    if (owner.activity.current_WebView_pos != owner.activity.mBookProgress) {
                        owner.activity.current_WebView_pos = owner.activity.mBookProgress;
                        owner.activity.current_WebView_page = owner.activity.mBookPage;
                        owner.activity.background_load_resource_webview(owner.activity.mBookProgress, owner.activity.mBookPage, owner.activity.current_WebView, "init", true);
                    } else {
                        owner.activity.current_WebView_pos = owner.activity.mBookProgress;
                        owner.activity.current_WebView_page = owner.activity.mBookPage;
                        owner.activity.background_load_resource_webview(owner.activity.mBookProgress, owner.activity.mBookPage, owner.activity.current_WebView, "page", false);
                    }
                }
                // chapter to preload into the next view, -1 when already at the end
                int chapter = owner.activity.current_WebView_pos;
                // At or past the last page, the next chapter's page 1 is preloaded. Example: page
                // 12 of 12 in chapter 3 preloads chapter 4, page 1. At the last chapter there is
                // only a toast, and next_WebView_page is left unchanged.
                if (owner.activity.current_WebView_page >= owner.activity.current_WebView_maxPage) {
                    if (chapter >= owner.activity.mBookMaxProgressI) {
                        owner.activity.toast_short(owner.activity.getString(R.string.code_reach_last_page));
                        chapter = -1;
                    } else {
                        chapter += 1;
                        owner.activity.next_WebView_page = 1;
                    }
                } else {
                    owner.activity.next_WebView_page = owner.activity.current_WebView_page + 1;
                }
                // In non-paginated mode the new current view starts scrolled to the top.
                if (owner.activity.txtReader.epub_pagination == 0) {
                    owner.activity.current_WebView.scrollTo(0, 0);
                    ((CustomWebView) owner.activity.current_WebView).pushScrollValue();
                }
                if (chapter != -1) {
                    // If the next view already holds this chapter, a "page" move is enough. A new
                    // chapter needs "init", and maxPage is reset to -1.
                    if (owner.activity.next_WebView_pos != chapter) {
                        owner.activity.next_WebView_pos = chapter;
                        owner.activity.next_WebView_maxPage = -1;
                        owner.activity.background_load_resource_webview(chapter, owner.activity.next_WebView_page, owner.activity.next_WebView, "init", false);
                    } else {
                        owner.activity.background_load_resource_webview(chapter, owner.activity.next_WebView_page, owner.activity.next_WebView, "page", false);
                    }
                }
                owner.activity.epub_js_controller.set_Progress(owner.activity.mBookPage);
            } else if (owner.reloadMode.equals("previous")) {
                // Already on the UI thread, so both side views are hidden immediately.
                owner.activity.runOnUiThread(new PlainTextViewActivity$62$1$4(this));
                // rotate the three views backward: current becomes next, previous becomes current
                WebView tmpWebView_13 = owner.activity.next_WebView;
                int tmpWebView_23 = owner.activity.next_WebView_pos;
                int tmpWebView_33 = owner.activity.next_WebView_page;
                int tmpWebView_43 = owner.activity.next_WebView_maxPage;
                WebView tmpWebView_14 = owner.activity.current_WebView;
                int tmpWebView_24 = owner.activity.current_WebView_pos;
                int tmpWebView_34 = owner.activity.current_WebView_page;
                int tmpWebView_44 = owner.activity.current_WebView_maxPage;
                WebView tmpWebView_15 = owner.activity.previous_WebView;
                int tmpWebView_25 = owner.activity.previous_WebView_pos;
                int tmpWebView_35 = owner.activity.previous_WebView_page;
                int tmpWebView_45 = owner.activity.previous_WebView_maxPage;
                // All values were captured above before any field is reassigned.
                owner.activity.next_WebView = tmpWebView_14;
                owner.activity.next_WebView_pos = tmpWebView_24;
                owner.activity.next_WebView_page = tmpWebView_34;
                owner.activity.next_WebView_maxPage = tmpWebView_44;
                owner.activity.current_WebView = tmpWebView_15;
                owner.activity.current_WebView_pos = tmpWebView_25;
                owner.activity.current_WebView_page = tmpWebView_35;
                owner.activity.current_WebView_maxPage = tmpWebView_45;
                // The book's page count follows the view that just became current.
                owner.activity.mMaxBookPage = tmpWebView_45;
                owner.activity.previous_WebView = tmpWebView_13;
                owner.activity.previous_WebView_pos = tmpWebView_23;
                owner.activity.previous_WebView_page = tmpWebView_33;
                owner.activity.previous_WebView_maxPage = tmpWebView_43;
                // tmpWebView_14 is the outgoing view and tmpWebView_15 the incoming one. Types 5–7
                // pass the views in a different order than the forward branch, with direction 1.
                if (owner.anim) {
                    if (owner.activity.txtReader.anim_type == 1) {
                        owner.activity.play_animation(tmpWebView_14, R.anim.slide_out_to_right, 4, tmpWebView_15, R.anim.slide_in_from_left, true);
                    } else if (owner.activity.txtReader.anim_type == 2) {
                        owner.activity.play_animation(tmpWebView_14, R.anim.rot_out_to_right, 4, tmpWebView_15, R.anim.rot_in_from_left, true);
                    } else if (owner.activity.txtReader.anim_type == 3) {
                        owner.activity.play_animator_set(tmpWebView_14, R.animator.flip_out_to_right, 4, tmpWebView_15, R.animator.flip_in_from_left, true);
                    } else if (owner.activity.txtReader.anim_type == 4) {
                        owner.activity.play_animation(tmpWebView_14, R.anim.fade_out, 4, tmpWebView_15, R.anim.fade_in, true);
                    } else if (owner.activity.txtReader.anim_type == 5) {
                        owner.activity.custom_animate_function(tmpWebView_15, tmpWebView_14, 1, 500);
                    } else if (owner.activity.txtReader.anim_type == 6) {
                        owner.activity.slide_out_animate_function(tmpWebView_14, tmpWebView_13, tmpWebView_15, 1, 250);
                    } else if (owner.activity.txtReader.anim_type == 7) {
                        owner.activity.zoom_out_animate_function(tmpWebView_14, tmpWebView_13, tmpWebView_15, 1, 250);
                    }
                } else {
                    // Without animation the visibility is swapped directly.
                    tmpWebView_14.setVisibility(4);
                    owner.activity.current_WebView.setVisibility(0);
                }
                // Only a page mismatch is acted on here. A chapter mismatch with a matching page
                // does nothing.
                if (owner.activity.current_WebView_pos != owner.activity.mBookProgress || owner.activity.current_WebView_page != owner.activity.mBookPage) {
                    if (owner.activity.current_WebView_page != owner.activity.mBookPage) {
                        // A full reload happens only when mBookPage is -1 and the view's maxPage
                        // is -1 or differs from its page. Otherwise mBookPage takes the view's
                        // page, even when it was not -1.
                        if (owner.activity.mBookPage == -1 && owner.activity.current_WebView_maxPage == -1
                                || owner.activity.mBookPage == -1 && owner.activity.current_WebView_page != owner.activity.current_WebView_maxPage) {
                            Log.e("error", "not equal current_WebView_pos!=mBookProgress," + owner.activity.current_WebView_pos + " !=" + owner.activity.mBookProgress);
                            Log.e("error", "not equal current_WebView_page!=mBookPage," + owner.activity.current_WebView_page + " !=" + owner.activity.mBookPage + " m=" + owner.activity.current_WebView_maxPage);
                            Log.i("debug", "reload chapter-" + owner.activity.mBookProgress + "/page-" + owner.activity.mBookPage);
                            owner.activity.current_WebView_pos = owner.activity.mBookProgress;
                            owner.activity.current_WebView_page = owner.activity.mBookPage;
                            owner.activity.background_load_resource_webview(owner.activity.mBookProgress, owner.activity.mBookPage, owner.activity.current_WebView, "init", true);
                        } else {
                            owner.activity.mBookPage = owner.activity.current_WebView_page;
                            System.out.println("set mBookPage from -1 to " + owner.activity.mBookPage);
                        }
                    }
                }
                // chapter to preload into the previous view, -1 when already at the start
                int chapter = owner.activity.current_WebView_pos;
                // On page 1 or below, the prior chapter is preloaded with page -1. At chapter 0
                // there is only a toast, and previous_WebView_page is left unchanged.
                if (owner.activity.current_WebView_page <= 1) {
                    if (chapter <= 0) {
                        owner.activity.toast_short(owner.activity.getString(R.string.code_reach_first_page));
                        chapter = -1;
                    } else {
                        chapter--;
                        owner.activity.previous_WebView_page = -1;
                    }
                } else {
                    owner.activity.previous_WebView_page = owner.activity.current_WebView_page - 1;
                }
                // In non-paginated mode the new current view starts scrolled to the top.
                if (owner.activity.txtReader.epub_pagination == 0) {
                    owner.activity.current_WebView.scrollTo(0, 0);
                    ((CustomWebView) owner.activity.current_WebView).pushScrollValue();
                }
                if (chapter != -1) {
                    // If the previous view already holds this chapter, a "page" move is enough. A
                    // new chapter needs "init", and maxPage is reset to -1.
                    if (owner.activity.previous_WebView_pos != chapter) {
                        owner.activity.previous_WebView_pos = chapter;
                        owner.activity.previous_WebView_maxPage = -1;
                        owner.activity.background_load_resource_webview(chapter, owner.activity.previous_WebView_page, owner.activity.previous_WebView, "init", false);
                    } else {
                        System.out.println("scroll previous Webview to page " + owner.activity.previous_WebView_page);
                        owner.activity.background_load_resource_webview(chapter, owner.activity.previous_WebView_page, owner.activity.previous_WebView, "page", false);
                    }
                }
                // Progress is reported from mBookPage after any adjustment above.
                owner.activity.epub_js_controller.set_Progress(owner.activity.mBookPage);
            }
            System.out.println("==END==slice=" + owner.sliceProgress);
            System.out.println("==END==page=" + owner.page);
            System.out.println("==END==mBookPage=" + owner.activity.mBookPage);
        } catch (Exception e) {
            Log.e("Error", e.toString());
            e.printStackTrace();
        }
    }
}
