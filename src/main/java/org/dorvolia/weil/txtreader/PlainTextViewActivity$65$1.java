package org.dorvolia.weil.txtreader;

import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

/**
 * Applies one page turn on the UI thread. method 1 splits forward and method 2 splits backward.
 * reloadMode "reload" redraws the current view in place, and "next" or "previous" rotate the three
 * WebViews.
 */
class PlainTextViewActivity$65$1 implements Runnable {
    final PlainTextViewActivity$65 task;

    PlainTextViewActivity$65$1(PlainTextViewActivity$65 task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            // If method is neither 1 nor 2, no split runs and all four entries stay null.
            String[] aryRet = new String[4];
            if (this.task.method == 1) {
                // The stop only triggers when progress is strictly past mBookTextLength. A
                // progress equal to the length still goes on to split.
                if ((this.task.activity.hit_end || this.task.progress >= this.task.activity.mBookTextLength) && this.task.progress > this.task.activity.mBookTextLength) {
                    this.task.activity.hit_end = true;
                    this.task.activity.toast_short(this.task.activity.getString(R.string.code_reach_last_page));
                    return;
                }

                // Moving forward always leaves the top-of-book state.
                this.task.activity.hit_top = false;
                aryRet = ProcessText.MainSplitProcess_forward(this.task.activity.book_whole_text, this.task.activity.txtReader.width_text_length, this.task.activity.txtReader.line_count, this.task.progress, this.task.activity.mBookMaxLengthPerLine, this.task.activity.txtReader.display_vertically);
                // The third split result is a page-state marker. "2" means the forward split
                // reached the last page, and "1" means the backward split reached the first page.
                if (aryRet[2].equals("2")) {
       this.task.activity.hit_end = true;
                    this.task.activity.toast_short(this.task.activity.getString(R.string.code_reach_last_page));
                }
            } else if (this.task.method == 2) {
       this.task.activity.hit_end = false;
                aryRet = ProcessText.MainSplitProcess_backward(this.task.activity.book_whole_text, this.task.activity.txtReader.width_text_length, this.task.activity.txtReader.line_count, this.task.progress, this.task.activity.mBookMaxLengthPerLine, this.task.activity.txtReader.display_vertically);
                if (aryRet[2].equals("1")) {
       this.task.activity.hit_top = true;
                    this.task.activity.toast_short(this.task.activity.getString(R.string.code_reach_first_page));
                }
            }

            // Forward keeps mBookProgress and stores the end of the new page as
            // mBookProgress_next. Backward turns the old start into the next boundary and takes
            // the new start from aryRet[0].
            if (this.task.method == 1) {
       this.task.activity.mBookProgress_next = PlainTextViewActivity.str_to_int(aryRet[0]);
            } else {
       this.task.activity.mBookProgress_next = this.task.activity.mBookProgress;
       this.task.activity.mBookProgress = PlainTextViewActivity.str_to_int(aryRet[0]);
            }

            Log.i("maxLength_per_line", String.valueOf(this.task.activity.mBookMaxLengthPerLine));
            Log.i("current_method", String.valueOf(this.task.method));
            Log.i("current_mProg_changed", String.valueOf(this.task.activity.mBookProgress) + "/" + String.valueOf(this.task.activity.mBookTextLength));
            // reloadMode must not be null. A null would throw here, and the catch below would
            // swallow it.
            if (this.task.reloadMode.equals("reload")) {
                Log.i("debug", "current method:reload");
       // In reload mode the current view is bound to mBookProgress, and the other two views are
       // hidden (4 is View.INVISIBLE).
       this.task.activity.current_WebView_pos = this.task.activity.mBookProgress;
                this.task.activity.current_WebView.setVisibility(View.VISIBLE);
                this.task.activity.next_WebView.setVisibility(4);
                this.task.activity.previous_WebView.setVisibility(4);
                if (this.task.anim) {
          this.task.activity.next_WebView.setAlpha((float)1.0);
          this.task.activity.previous_WebView.setAlpha((float)1.0);
          this.task.activity.current_WebView.setAlpha((float)0.5);
                }

       this.task.activity.background_load_webview(aryRet[1], aryRet[2],this.task.activity.current_WebView, false);
                (new Thread(new PlainTextViewActivity$65$1$1(this))).start();
            } else if (this.task.reloadMode.equals("next")) {
                Log.i("debug", "current method:next");
       // This runnable already runs on the UI thread, so runOnUiThread executes $65$1$2
       // immediately. It therefore sees the fields from before the rotation below.
       this.task.activity.runOnUiThread(new PlainTextViewActivity$65$1$2(this));
                // Rotate the page views: current becomes previous, next becomes current, old previous is reused as next
                WebView __previous_WebView = this.task.activity.previous_WebView;
                int __previous_WebView_pos = this.task.activity.previous_WebView_pos;
                WebView __current_WebView = this.task.activity.current_WebView;
       this.task.activity.previous_WebView = this.task.activity.current_WebView;
       this.task.activity.previous_WebView_pos = this.task.activity.current_WebView_pos;
                WebView __next_WebView = this.task.activity.next_WebView;
       this.task.activity.current_WebView = this.task.activity.next_WebView;
       this.task.activity.current_WebView_pos = this.task.activity.next_WebView_pos;
       // The old previous view is recycled as the next view and refilled by the preload at the end
       // of this branch.
       this.task.activity.next_WebView = __previous_WebView;
       this.task.activity.next_WebView_pos = __previous_WebView_pos;
                if (this.task.anim) {
                    // With format 0 and vertical display with display_vertically_direct 1, page
                    // order runs the other way on screen. Every animation is mirrored, and the
                    // direction code is 2 instead of 0.
                    if (this.task.activity.mBookFormat == 0 && this.task.activity.txtReader.display_vertically == 1 && this.task.activity.txtReader.display_vertically_direct == 1) {
                        if (this.task.activity.txtReader.anim_type == 1) {
             this.task.activity.play_animation(__current_WebView, R.anim.slide_out_to_right, 4, __next_WebView, R.anim.slide_in_from_left, true);
                        } else if (this.task.activity.txtReader.anim_type == 2) {
             this.task.activity.play_animation(__current_WebView, R.anim.rot_out_to_right, 4, __next_WebView, R.anim.rot_in_from_left, true);
                        } else if (this.task.activity.txtReader.anim_type == 3) {
             this.task.activity.play_animator_set(__current_WebView, R.animator.flip_out_to_right, 4, __next_WebView, R.animator.flip_in_from_left, true);
                        } else if (this.task.activity.txtReader.anim_type == 4) {
             this.task.activity.play_animation(__current_WebView, R.anim.fade_out, 4, __next_WebView, R.anim.fade_in, true);
                        } else if (this.task.activity.txtReader.anim_type == 5) {
             this.task.activity.custom_animate_function(__current_WebView, __next_WebView, 2, 500);
                        } else if (this.task.activity.txtReader.anim_type == 6) {
             this.task.activity.slide_out_animate_function(__current_WebView, __next_WebView, __previous_WebView, 2, 250);
                        } else if (this.task.activity.txtReader.anim_type == 7) {
             this.task.activity.zoom_out_animate_function(__current_WebView, __next_WebView, __previous_WebView, 2, 250);
                        }
                    } else if (this.task.activity.txtReader.anim_type == 1) {
       this.task.activity.play_animation(__current_WebView, R.anim.slide_out_to_left, 4, __next_WebView, R.anim.slide_in_from_right, true);
                    } else if (this.task.activity.txtReader.anim_type == 2) {
       this.task.activity.play_animation(__current_WebView, R.anim.rot_out_to_left, 4, __next_WebView, R.anim.rot_in_from_right, true);
                    } else if (this.task.activity.txtReader.anim_type == 3) {
       this.task.activity.play_animator_set(__current_WebView, R.animator.flip_out_to_left, 4, __next_WebView, R.animator.flip_in_from_right, true);
                    } else if (this.task.activity.txtReader.anim_type == 4) {
       this.task.activity.play_animation(__current_WebView, R.anim.fade_out, 4, __next_WebView, R.anim.fade_in, true);
                    } else if (this.task.activity.txtReader.anim_type == 5) {
       this.task.activity.custom_animate_function(__current_WebView, __next_WebView, 0, 500);
                    } else if (this.task.activity.txtReader.anim_type == 6) {
       this.task.activity.slide_out_animate_function(__current_WebView, __next_WebView, __previous_WebView, 0, 250);
                    } else if (this.task.activity.txtReader.anim_type == 7) {
       this.task.activity.zoom_out_animate_function(__current_WebView, __next_WebView, __previous_WebView, 0, 250);
                    }
                } else {
                    // __current_WebView still holds the outgoing page. The field already points at
                    // the incoming one.
                    __current_WebView.setVisibility(4);
       this.task.activity.current_WebView.setVisibility(View.VISIBLE);
                }

                // The preloaded view is reused only if it was loaded at the requested start.
                // Otherwise it is redrawn with the loading placeholder.
                if (this.task.activity.current_WebView_pos != this.task.progress) {
                    Log.i("debug", "reload" + this.task.activity.current_WebView_pos + "/" + this.task.activity.mBookProgress);
       this.task.activity.background_load_webview(aryRet[1], aryRet[2],this.task.activity.current_WebView, true);
                }

                // Preload the page after the new current one
                String[] aryRet_next = ProcessText.MainSplitProcess_forward(this.task.activity.book_whole_text, this.task.activity.txtReader.width_text_length, this.task.activity.txtReader.line_count, this.task.activity.mBookProgress_next, this.task.activity.mBookMaxLengthPerLine, this.task.activity.txtReader.display_vertically);
       this.task.activity.background_load_webview(aryRet_next[1], aryRet_next[2],this.task.activity.next_WebView, false);
       this.task.activity.next_WebView_pos = this.task.activity.mBookProgress_next;
            } else if (this.task.reloadMode.equals("previous")) {
                Log.i("debug", "current method:previous");
       this.task.activity.previous_WebView.setVisibility(4);
       this.task.activity.next_WebView.setVisibility(4);
                // Rotate the page views: current becomes next, previous becomes current, old next is reused as previous
                WebView __next_WebView = this.task.activity.next_WebView;
                int __next_WebView_pos = this.task.activity.next_WebView_pos;
                WebView __current_WebView = this.task.activity.current_WebView;
       this.task.activity.next_WebView = this.task.activity.current_WebView;
       this.task.activity.next_WebView_pos = this.task.activity.current_WebView_pos;
                WebView __previous_WebView = this.task.activity.previous_WebView;
       this.task.activity.current_WebView = this.task.activity.previous_WebView;
       this.task.activity.current_WebView_pos = this.task.activity.previous_WebView_pos;
       this.task.activity.previous_WebView = __next_WebView;
       this.task.activity.previous_WebView_pos = __next_WebView_pos;
                // The mirroring rule is the same as for "next", with direction code 3 instead of
                // 1.
                if (this.task.anim) {
                    if (this.task.activity.mBookFormat == 0 && this.task.activity.txtReader.display_vertically == 1 && this.task.activity.txtReader.display_vertically_direct == 1) {
                        if (this.task.activity.txtReader.anim_type == 1) {
             this.task.activity.play_animation(__current_WebView, R.anim.slide_out_to_left, 4, __previous_WebView, R.anim.slide_in_from_right, true);
                        } else if (this.task.activity.txtReader.anim_type == 2) {
             this.task.activity.play_animation(__current_WebView, R.anim.rot_out_to_left, 4, __previous_WebView, R.anim.rot_in_from_right, true);
                        } else if (this.task.activity.txtReader.anim_type == 3) {
             this.task.activity.play_animator_set(__current_WebView, R.animator.flip_out_to_left, 4, __previous_WebView, R.animator.flip_in_from_right, true);
                        } else if (this.task.activity.txtReader.anim_type == 4) {
             this.task.activity.play_animation(__current_WebView, R.anim.fade_out, 4, __previous_WebView, R.anim.fade_in, true);
                        } else if (this.task.activity.txtReader.anim_type == 5) {
             this.task.activity.custom_animate_function(__previous_WebView, __current_WebView, 3, 500);
                        } else if (this.task.activity.txtReader.anim_type == 6) {
             this.task.activity.slide_out_animate_function(__current_WebView, __next_WebView, __previous_WebView, 3, 250);
                        } else if (this.task.activity.txtReader.anim_type == 7) {
             this.task.activity.zoom_out_animate_function(__current_WebView, __next_WebView, __previous_WebView, 3, 250);
                        }
                    } else if (this.task.activity.txtReader.anim_type == 1) {
       this.task.activity.play_animation(__current_WebView, R.anim.slide_out_to_right, 4, __previous_WebView, R.anim.slide_in_from_left, true);
                    } else if (this.task.activity.txtReader.anim_type == 2) {
       this.task.activity.play_animation(__current_WebView, R.anim.rot_out_to_right, 4, __previous_WebView, R.anim.rot_in_from_left, true);
                    } else if (this.task.activity.txtReader.anim_type == 3) {
       this.task.activity.play_animator_set(__current_WebView, R.animator.flip_out_to_right, 4, __previous_WebView, R.animator.flip_in_from_left, true);
                    } else if (this.task.activity.txtReader.anim_type == 4) {
       this.task.activity.play_animation(__current_WebView, R.anim.fade_out, 4, __previous_WebView, R.anim.fade_in, true);
                    } else if (this.task.activity.txtReader.anim_type == 5) {
       this.task.activity.custom_animate_function(__previous_WebView, __current_WebView, 1, 500);
                    } else if (this.task.activity.txtReader.anim_type == 6) {
       this.task.activity.slide_out_animate_function(__current_WebView, __next_WebView, __previous_WebView, 1, 250);
                    } else if (this.task.activity.txtReader.anim_type == 7) {
       this.task.activity.zoom_out_animate_function(__current_WebView, __next_WebView, __previous_WebView, 1, 250);
                    }
                } else {
                    __current_WebView.setVisibility(4);
       this.task.activity.current_WebView.setVisibility(View.VISIBLE);
                }

                // This branch compares against mBookProgress, which the backward split set, not
                // against task.progress.
                if (this.task.activity.current_WebView_pos != this.task.activity.mBookProgress) {
                    Log.i("debug", "reload" + this.task.activity.current_WebView_pos + "/" + this.task.activity.mBookProgress);
       this.task.activity.background_load_webview(aryRet[1], aryRet[2],this.task.activity.current_WebView, true);
                }

                // Preload the page before the new current one
                String[] aryRet_previous = ProcessText.MainSplitProcess_backward(this.task.activity.book_whole_text, this.task.activity.txtReader.width_text_length, this.task.activity.txtReader.line_count, this.task.activity.mBookProgress, this.task.activity.mBookMaxLengthPerLine, this.task.activity.txtReader.display_vertically);
       this.task.activity.background_load_webview(aryRet_previous[1], aryRet_previous[2],this.task.activity.previous_WebView, false);
       this.task.activity.previous_WebView_pos = PlainTextViewActivity.str_to_int(aryRet_previous[0]);
            }

            // If saving fails, it is retried exactly once, and the second result is ignored.
            if (!this.task.activity.set_progress_int(this.task.activity.mBookProgress, this.task.activity.mBookProgress_next, this.task.activity.mBookMd5)) {
                Log.e("Error", "write pref progress fail");
       this.task.activity.set_progress_int(this.task.activity.mBookProgress, this.task.activity.mBookProgress_next, this.task.activity.mBookMd5);
            }

       this.task.activity.refresh_chapter_title_textView();
            if (this.task.activity.txtReader.display_status_method != 0) {
                // The percentage uses the end of the shown page. For example, 2500 of 10000 gives
                // 25.0, rounded to 3 decimals. A zero length gives Infinity or NaN here rather
                // than throwing.
                this.task.pageProgTextView.setText(PlainTextViewActivity.get_percent_str(String.valueOf(BaseActivity.round((double)this.task.activity.mBookProgress_next * 100.0 / (double)this.task.activity.mBookTextLength, 3))) + " %");
            } else {
                this.task.progTextView.setText(PlainTextViewActivity.get_percent_str(String.valueOf(BaseActivity.round((double)this.task.activity.mBookProgress_next * 100.0 / (double)this.task.activity.mBookTextLength, 3))) + " %");
            }

            // The slider range is 0..10000. For example, progress 3000 with max 12000 gives 2500.
            // Only the upper end is clamped. With a max of 0, a positive progress casts to
            // Integer.MAX_VALUE and is clamped to 10000, while 0/0 gives NaN, which casts to 0.
            int value = (int)(10000.0 * (double)this.task.activity.mBookProgress / (double)this.task.activity.mBookMaxProgressI);
            if (value > 10000) {
                value = 10000;
            }

            this.task.seekBar.setValue((float)value);
            // The number field never shows more than mBookMaxProgressI.
            this.task.editTextNumberTotal.setText(String.valueOf(this.task.activity.mBookProgress > this.task.activity.mBookMaxProgressI ? this.task.activity.mBookMaxProgressI : this.task.activity.mBookProgress));
        } catch (Exception e) {
            Log.e("Error", e.toString());
            e.printStackTrace();
        }

    }
}
