/*
 * Shows, adds and deletes bookmarks for the open book inside a tab of PlainTextViewActivity,
 * keeping them in one text file per book under the app's external files directory. The file's text
 * sits in mlist_string; ref_datalist splits it into records and fields, builds BookMarkItem
 * objects sorted newest first and binds them to the RecyclerView through ListAdapter. Adding or
 * deleting runs an AsyncTask that rewrites the whole file and then calls ref_datalist again, so an
 * item's Index refers to file order as of the last parse. Jumps go to the host through the
 * interaction listener, and book state such as format, chapter tables and md5 is copied from the
 * activity when the view is created.
 */
package org.dorvolia.weil.txtreader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.l4digital.fastscroll.FastScroller;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Two layouts run through every path: when mBookFormat is 1 a bookmark stores a chapter index plus
 * page and page count, and when it is 0 it stores a character offset into the text. The button bar
 * state fab_layout_display and the add_lock flag are shared by the UI callbacks and the background
 * tasks.
 */
public class TabFragmentBookmark extends Fragment {
    public PlainTextViewActivity activity;
    public View globalView;
    /**
     * Copied from the activity in onCreateView and handed to each row's popup window.
     */
    public int systemUiVisibility;
    ListAdapter adapter;
    public RecyclerView listview;
    LinearLayout linearLayout;
    private FastScroller fastScroller;
    /**
     * Button bar state shared by the scroll listener, refresh_listview and the delete task: 1
     * shown, -1 hidden below, 0 while a slide runs. Only the animation's end action sets the final
     * value, so a scroll during the slide starts no second animation.
     */
    public int fab_layout_display = 1;
    LinearLayout fab_ext_container;
    /**
     * Parse of mlist_string from the last ref_datalist, one row per record and one entry per
     * field; the delete task checks a record Index against its length.
     */
    String[][] list_array_array_ = new String[][]{};
    /**
     * Records of mlist_string split on the record divider, in file order; the delete task removes
     * one and rejoins the rest.
     */
    String[] list_array = new String[]{};
    /**
     * Whole text of the bookmark file. Empty means no bookmarks; the add task appends to it and
     * the delete task replaces it only after a successful save.
     */
    String mlist_string = "";
    /**
     * Names the book's data folder, and its first 8 characters name the bookmark file, so it must
     * be at least 8 characters long or substring throws.
     */
    public String mBookMd5 = "";
    public int mBookFormat = 0;
    public String[][] epub_list_info_array = null;
    public Map<String, String> epub_chapter_title = new HashMap<>();
    public int epub_total_chapter_size = 0;
    /**
     * Plain-text chapter table: each entry holds a title at 0 and a start offset as a decimal
     * string at 1, scanned by getChapterTitle.
     */
    List<List<String>> chapter_index_map = new ArrayList<>();
    /**
     * Sorted newest first by ref_datalist. ListAdapter holds this same list, so a row position
     * indexes it directly, while an item's Index gives its record position in the file.
     */
    public List<BookMarkItem> bookmarkItemList = new ArrayList<>();
    /**
     * While true the add button shows a busy message instead of starting another add.
     */
    public boolean add_lock = false;
    private TabFragmentList.OnFragmentInteractionListener mListener;
    /**
     * Replaced in onCreateView by the activity's theme and used for every dialog here.
     */
    int default_alertDialog_theme = R.style.AlertDialogThemeDark;

    /**
     * Sends the jump to the host listener as an array of strings. In format 1 prog is a chapter
     * index, checked against the chapter table before a jumpto message carrying page and total
     * pages; otherwise prog is a character offset sent as jump.
     */
    public void jump_to_target_bookmark(int prog, int page, int totalpage) {
        if (mBookFormat == 1) {
            if (prog >= epub_list_info_array.length) {
                Toast.makeText(activity.getApplicationContext(), "失敗無法跳至該章節！", Toast.LENGTH_LONG).show();
                return;
            }
            mListener.onFragmentInteraction(new String[]{"jumpto", String.valueOf(prog), String.valueOf(page), String.valueOf(totalpage)});
        } else {
            mListener.onFragmentInteraction(new String[]{"jump", String.valueOf(prog)});
        }
    }

    /**
     * Deletes by the item's Index, the record's place in the file, not by the display position,
     * because rows are sorted by time. Example: with three records saved oldest first, the top row
     * is the newest, Index 2. When confirm_del_bookmark is 1 a dialog asks first; otherwise the
     * delete task starts at once.
     */
    public void delete_bookmark(final int position) {
        if (((TxtReader) activity.getApplicationContext()).confirm_del_bookmark == 1) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), default_alertDialog_theme);
            builder.setMessage("確定刪除書籤？\n  【" + bookmarkItemList.get(position).title + "】")
                    .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int id) {
                            Delete_bookmark_process_class run = new Delete_bookmark_process_class();
                            run.execute(BaseActivity.StringtoByte(String.valueOf(bookmarkItemList.get(position).Index)));
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int id) {
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                        }
                    });

            final AlertDialog dialog = builder.create();
            // The window is made unfocusable before show so it does not take focus from the
            // activity, the activity's system UI flags are copied onto its decor view, and the
            // flag is then cleared so the dialog can take taps and keys.
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.show();
            dialog.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        } else {
            Delete_bookmark_process_class run = new Delete_bookmark_process_class();
            run.execute(BaseActivity.StringtoByte(String.valueOf(bookmarkItemList.get(position).Index)));
        }

    }

    /**
     * Handles a row popup choice: item 1 reads and item 2 deletes, the codes given to addMenu in
     * onBindViewHolder, and position is the display position passed as the menu tag. Returns false
     * and does nothing when the fragment is not marked visible to the user; any other item code is
     * accepted with no action.
     */
    public boolean onContextItemSelected(int item, int position) {
        if (!TabFragmentBookmark.this.getUserVisibleHint()) {
            return false;
        }

        if (item == 1) {
            jump_to_target_bookmark(bookmarkItemList.get(position).progress_i_start, bookmarkItemList.get(position).page, bookmarkItemList.get(position).totalpage);
        } else if (item == 2) {
            delete_bookmark(position);
        }

        return true;

    }

    public void refresh_listview() {
        Log.i("debug", "tab2 notified!");
        try {
            PlainTextViewActivity ma = (PlainTextViewActivity) getActivity();
            // Shows the button bar again if it was scrolled away, using the same state values and
            // distance as the scroll listener.
            if (fab_layout_display < 0) {
                fab_layout_display = 0;
                fab_ext_container.animate().translationYBy(-2 * fab_ext_container.getHeight()).setDuration(300).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        fab_layout_display = 1;
                    }
                }).start();
            }
            // Picks up the activity's current chapter table so later titles use it.
            chapter_index_map = ma.chapter_index_map;

        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a display title for a position. For plain text it finds the chapter holding the
     * offset in chapter_index_map, a scan that assumes entries are ordered by start offset; for
     * epub it looks up the chapter index in epub_chapter_title and falls back to a one-based
     * chapter label, so index 0 gives a label ending in 1.
     */
    public String getChapterTitle(int keyword_offset) {
        String line_title = "";

        if (mBookFormat == 0) {
            // Shifts the offset 5 characters forward, so a position up to 4 characters before a
            // chapter start is titled with that chapter. Example with starts 0, 100 and 250:
            // offset 96 becomes 101, entry 0 is skipped because 100 < 101, and entry 1 is chosen
            // since 250 is not below 101.
            keyword_offset = keyword_offset + 5;
            int cmax = -1;
            for (int i = 0; i < chapter_index_map.size(); i++) {
                // An entry qualifies when it starts at or before the shifted offset and the next
                // entry does not start below it; the first such entry wins. An empty table, or no
                // entry at or before the offset, leaves cmax at -1 and gives the position label
                // built from the shifted offset.
                if (keyword_offset >= Integer.parseInt(chapter_index_map.get(i).get(1))) {

                    if ((i + 1 < chapter_index_map.size() &&
                            Integer.parseInt(chapter_index_map.get(i + 1).get(1)) < keyword_offset)) {
                        continue;
                    }
                    cmax = i;
                    break;
                }
            }
            if (cmax >= 0 && chapter_index_map.size() > cmax) {
                line_title = chapter_index_map.get(cmax).get(0);
            } else
                line_title = "位置" + (keyword_offset);
        } else {
            // Keys are chapter indexes as decimal strings.
            if (epub_chapter_title != null) {
                if (epub_chapter_title.containsKey(String.valueOf(keyword_offset)))
                    line_title = epub_chapter_title.get(String.valueOf(keyword_offset));
            }
            // A missing key or a stored null or empty title falls back to the chapter number.
            if (line_title == null || line_title.equals(""))
                line_title = "章節" + (keyword_offset + 1);
        }

        return line_title;
    }

    /**
     * Adds a bookmark at the reader's current position; name is either -1 for an automatic title
     * or a tab followed by the typed text. Plain text passes only the offset to Add_bookmark,
     * while epub first asks the WebView for the current page's text, so its task starts only when
     * the JavaScript result arrives.
     */
    public void add_bookmark_func(final String name) {
        if (mBookFormat == 0) {
            add_lock = true;
            try {
                Add_bookmark run = new Add_bookmark(name);
                run.execute(BaseActivity.StringtoByte(String.valueOf(((PlainTextViewActivity) getActivity()).mBookProgress)));
            } catch (final Exception e) {
                e.printStackTrace();
            }
            add_lock = false;
        } else {
            add_lock = true;
            // The script returns an empty string if getCurrentPageText throws. add_lock stays set
            // until the result comes back, so the add button refuses a second add meanwhile.
            activity.current_WebView.evaluateJavascript("(function(){try{return getCurrentPageText(" + activity.mBookPage + ");}catch(ex){return \"\";}})();", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    add_lock = false;
                    String text = s;
                    // evaluateJavascript hands back the result as a JSON value, so escapes are
                    // undone and the surrounding quotes removed before spaces are trimmed.
                    text = CustomStringUtils.unescape_perl_string(text);
                    text = CustomStringUtils.trimQuote(text);
                    text = ProcessText.trim_space(text);
                    try {
                        Add_bookmark run = new Add_bookmark(name);
                        // Four byte arrays in the order Add_bookmark's epub branch reads them:
                        // chapter index, page, page count, page text. Position values are read
                        // from the activity at callback time, not when the button was pressed.
                        run.execute(BaseActivity.StringtoByte(String.valueOf(((PlainTextViewActivity) getActivity()).mBookProgress)),
                                BaseActivity.StringtoByte(String.valueOf(((PlainTextViewActivity) getActivity()).mBookPage)),
                                BaseActivity.StringtoByte(String.valueOf(((PlainTextViewActivity) getActivity()).mMaxBookPage)),
                                BaseActivity.StringtoByte(text));

                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
            });


        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a PlainTextViewActivity; the cast reference is kept for the whole
        // view's life.
        activity = (PlainTextViewActivity) getActivity();
        globalView = inflater.inflate(R.layout.tab_fragment_bookmark, container, false);

        fab_ext_container = globalView.findViewById(R.id.fab_ext_container);


        FloatingActionButton button = globalView.findViewById(R.id.floatingActionButton_addbookmark);
        FloatingActionButton button_close = globalView.findViewById(R.id.floatingActionButton_close);

        fastScroller = globalView.findViewById(R.id.fastscroll_view);

        linearLayout = globalView.findViewById(R.id.no_bookmark_widget);

        listview = globalView.findViewById(R.id.listview_bookmark);
        listview.setLayoutManager(new LinearLayoutManager(getActivity()));
        listview.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Hides the button bar when one scroll step moves the list more than 30 pixels
                // down and shows it for a step of more than 10 pixels up; smaller steps leave it
                // as is.
                int threshold = 30;
                if (dy > threshold) {
                    if (fab_layout_display > 0) {
                        fab_layout_display = 0;
                        // Slides the bar down by twice its height, out of view; the show path
                        // slides it up by the same amount, so a hide followed by a show returns it
                        // to where it started.
                        fab_ext_container.animate().translationYBy(2 * fab_ext_container.getHeight()).setDuration(300).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                fab_layout_display = -1;
                            }
                        }).start();
                    }
                } else if (dy < -10) {
                    if (fab_layout_display < 0) {
                        fab_layout_display = 0;
                        fab_ext_container.animate().translationYBy(-2 * fab_ext_container.getHeight()).setDuration(300).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                fab_layout_display = 1;
                            }
                        }).start();
                    }
                }
            }
        });


        fastScroller.setBubbleVisible(false);
        // Book state is copied once here; later changes reach this fragment only through
        // refresh_listview and the add button, which reread chapter_index_map.
        default_alertDialog_theme = activity.default_alertDialog_theme;
        mBookMd5 = (activity).mBookMd5;
        mBookFormat = (activity).mBookFormat;
        epub_list_info_array = (activity).epub_list_info_array;
        epub_chapter_title = (activity).epub_chapter_title;
        epub_total_chapter_size = (activity).epub_total_chapter_size;
        chapter_index_map = (activity).chapter_index_map;
        systemUiVisibility = (activity).systemui_int;

        // The file lies in Book_Data, then the md5 folder, named by the md5's first 8 characters
        // plus _mark; the add and delete tasks build the same path.
        File bk_mark_file = new File(getActivity().getExternalFilesDir(null).getAbsolutePath() + "/Book_Data/" + mBookMd5 + "/" + mBookMd5.substring(0, 8) + "_mark");

        // When no file exists ref_datalist is not run here, so no adapter is set until the first
        // add.
        if (bk_mark_file.exists()) {
            bookmarkItemList.clear();
            mlist_string = BaseActivity.BytetoString(BaseActivity.readFile_bg(getActivity().getExternalFilesDir(null).getAbsolutePath() + "/Book_Data/" + mBookMd5 + "/" + mBookMd5.substring(0, 8) + "_mark"));
            ref_datalist();
            Log.i("debug", "adapter set!");
        }


        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While an add is under way only a busy message is shown, with the same focus and
                // system UI handling as the other dialogs.
                if (add_lock) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), default_alertDialog_theme);
                    builder.setMessage("忙碌中…稍後再試！");
                    final AlertDialog alertDialog = builder.create();
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "確定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            alertDialog.dismiss();
                        }
                    });

                    alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    alertDialog.show();
                    alertDialog.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
                    alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                } else {
                    // The current offset or chapter index is read now for the hint title; if
                    // reading it throws it stays 0.
                    int mProgress = 0;
                    try {
                        chapter_index_map = ((PlainTextViewActivity) getActivity()).chapter_index_map;
                        mProgress = ((PlainTextViewActivity) getActivity()).mBookProgress;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }



                    // When confirm_rename_bookmark is 1 the user may type a name; otherwise the
                    // bookmark gets an automatic title.
                    if (((TxtReader) activity.getApplicationContext()).confirm_rename_bookmark == 1) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), default_alertDialog_theme);
                        alert.setTitle("新書籤名稱");
                        LinearLayout linearLayout_ = new LinearLayout(getActivity());
                        linearLayout_.setOrientation(LinearLayout.VERTICAL);
                        InputFilter[] FilterArray = new InputFilter[1];
                        // Typed names are capped at 128 characters.
                        FilterArray[0] = new InputFilter.LengthFilter(128);
                        final EditText filename_edittext = new EditText(getActivity());
                        // The hint shows the automatic title that an empty name will get.
                        filename_edittext.setHint(getChapterTitle(mProgress));
                        filename_edittext.setInputType(InputType.TYPE_CLASS_TEXT);
                        filename_edittext.setFilters(FilterArray);
                        alert.setView(filename_edittext);
                        linearLayout_.addView(filename_edittext);
                        alert.setView(linearLayout_);
                        alert.setCancelable(false);
                        // The positive button gets its click listener in onShow instead, so the
                        // dialog closes only through the explicit dismiss after the add starts.
                        alert.setPositiveButton("確定", null);
                        alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }
                        });

                        final AlertDialog dialog = alert.create();
                        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialogInterface) {
                                Button button_ = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                button_.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Tabs and line breaks are stripped because a leading tab
                                        // marks a typed name and the file's dividers are built
                                        // from line breaks.
                                        String name = filename_edittext.getText().toString()
                                                .replace("\t", "").replace("\r", "").replace("\n", "").trim();
                                        // An empty name becomes the automatic-title marker -1; any
                                        // other name gets a leading tab, so typing -1 is stored as
                                        // a tab before -1 and still counts as a typed name.
                                        if (name.equals(""))
                                            name = "-1";
                                        else
                                            name = "\t" + name;

                                        add_bookmark_func(name);
                                        dialog.dismiss();
                                    }
                                });
                            }
                        });

                        dialog.show();
                        filename_edittext.requestFocus();
                        // Keeps the soft keyboard shown for the name field.
                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    } else {
                        add_bookmark_func("-1");
                    }


                }

            }
        });

        button_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    ((PlainTextViewActivity) getActivity()).close_tab_layout();
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        });

        fastScroller.attachRecyclerView(listview);

        return globalView;
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mListener stays null when the host does not implement the listener interface, and every
        // jump goes through it.
        if (context instanceof TabFragmentList.OnFragmentInteractionListener) {
            mListener = (TabFragmentList.OnFragmentInteractionListener) context;
        }
    }

    /**
     * Turns a stored name field into a title: the marker -1 gives the chapter title at
     * default_progress, and anything else drops its first character, the tab added when the name
     * was typed. Example: a tab followed by Intro gives Intro.
     */
    public String get_bookmark_title_auto(String pos_name, int default_progress) {
        if (pos_name.equals("-1"))
            return getChapterTitle(default_progress);
        else
            return pos_name.substring(1);
    }

    /**
     * Rebuilds bookmarkItemList and the adapter from mlist_string. Each record is split into
     * fields; format 1 needs at least seven and format 0 at least five, or the field indexing
     * throws. Items get their file position as Index before the sort.
     */
    public void ref_datalist() {
        bookmarkItemList.clear();
        if (!mlist_string.equals("")) {
            list_array = ProcessText.fast_split(mlist_string, "\r\n\r\n<!----WhiteBirchForumTeam-Reader-App-Divider2---->\r\n\r\n");
            list_array_array_ = new String[list_array.length][];
            for (int i = 0; i < list_array.length; i++) {

                // Fields: progress, total size, add time, name, preview text (+ page, total pages for epub)
                String[] array_sub = ProcessText.fast_split(list_array[i], "\r\n\r\n<!----WhiteBirchForumTeam-Reader-App-Divider---->\r\n\r\n");
                list_array_array_[i] = array_sub;
                BookMarkItem bookMarkItem = null;
                // Format 1 reads page and page count from fields 5 and 6; both layouts take the
                // title from the name field, or from the chapter title at field 0 when the name is
                // -1.
                if (mBookFormat == 1) {
                    bookMarkItem = new BookMarkItem(
                            i, BaseActivity.str_to_int(array_sub[0]), BaseActivity.str_to_int(array_sub[5]), BaseActivity.str_to_int(array_sub[6]),
                            BaseActivity.str_to_int(array_sub[1]), array_sub[4],
                            BaseActivity.str_to_int(array_sub[3]), BaseActivity.str_to_int(array_sub[2]),
                            get_bookmark_title_auto(array_sub[3], BaseActivity.str_to_int(array_sub[0]))
                    );
                } else {
                    bookMarkItem = new BookMarkItem(
                            i, BaseActivity.str_to_int(array_sub[0]), BaseActivity.str_to_int(array_sub[1]),
                            array_sub[4],
                            BaseActivity.str_to_int(array_sub[3]), BaseActivity.str_to_int(array_sub[2]),
                            get_bookmark_title_auto(array_sub[3], BaseActivity.str_to_int(array_sub[0]))
                    );
                }
                bookmarkItemList.add(bookMarkItem);
            }
            // The old adapter is detached before the list it shares is sorted and a new adapter is
            // bound to it.
            listview.setAdapter(null);
            // Newest first by add time, stored in whole seconds; items with equal times keep file
            // order because Collections.sort is stable.
            Collections.sort(bookmarkItemList, new Comparator<BookMarkItem>() {
                public int compare(final BookMarkItem object1, final BookMarkItem object2) {
                    return Long.valueOf((object2.addtime)).compareTo(Long.valueOf((object1.addtime)));
                }
            });
            adapter = new ListAdapter(bookmarkItemList);
            listview.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            linearLayout.setVisibility(LinearLayout.GONE);
            fastScroller.setVisibility(View.VISIBLE);
        } else {
            // An empty list string shows the empty-list widget and hides the fast scroller.
            listview.setAdapter(null);
            linearLayout.setVisibility(LinearLayout.VISIBLE);
            fastScroller.setVisibility(View.GONE);
        }

    }

    /**
     * Cuts a preview starting at offset: at most 75 characters, ending earlier at the fifth line
     * break after offset if that lies within 75 characters, with an ellipsis when the cut is made
     * at 75. Example: offset 10 and line breaks at 20, 30, 40, 50 and 60 give characters 10 to 59.
     * The offset must not exceed the text length, or substring throws.
     */
    private String getStringLineInBook(String fullstr, int offset) {
        if (fullstr.length() == 0)
            return "";
        int lets = 75;
        int lines = 3;
        boolean apdots = false;

        int startindex = offset;
        int endlineindex = fullstr.indexOf("\n", startindex);
        // Each pass moves to the next line break; the loop ends after four more, or at -1 when the
        // text runs out, and then the rest of the text is taken and cut to 75. A break exactly at
        // index 0 stops the loop at once and gives an empty preview.
        while (endlineindex > 0) {
            endlineindex = fullstr.indexOf("\n", endlineindex + 1);
            lines--;
            if (lines < 0)
                break;
        }
        int endindex;
        if (endlineindex >= 0) {
            if (endlineindex - startindex <= lets)
                endindex = endlineindex;
            else {
                endindex = startindex + lets;
                apdots = true;
            }
            fullstr = fullstr.substring(startindex, endindex);
        } else {
            fullstr = fullstr.substring(startindex);
            if (fullstr.length() > lets) {
                fullstr = fullstr.substring(0, lets);
                apdots = true;
            }
        }
        if (apdots)
            fullstr += "…";
        fullstr = ProcessText.trim_space(fullstr);
        return fullstr;
    }


    /**
     * Views of one row plus its own popup menu, whose entries are added on bind and cleared on
     * recycle.
     */
    public class ListViewHolder extends RecyclerView.ViewHolder {
        public TextView mBookProgTextView;
        public TextView mContentTextView;
        public TextView mBookmarkAddTimeTextView;
        public ImageButton mDeleteButton;
        public LinearLayout mItemRoot;
        /**
         * Display position last bound to this holder.
         */
        public int mPostion = -1;
        public CustomPopupWindow customPopupWindow;

        public ListViewHolder(View v) {
            super(v);
            mBookProgTextView = v.findViewById(R.id.simpleitem_textview_prog);
            mContentTextView = v.findViewById(R.id.simpleitem_textview_content);
            mBookmarkAddTimeTextView = v.findViewById(R.id.simpleitem_textview_time);
            mDeleteButton = v.findViewById(R.id.imageButton_delete);
            mItemRoot = v.findViewById(R.id.whole_simple_item_bookmark);

            // Each holder builds its popup window with the fragment's system UI flags.
            customPopupWindow = new CustomPopupWindow(getActivity(), systemUiVisibility);
        }
    }

    /**
     * Binds rows of the list it is given, which ref_datalist passes as bookmarkItemList itself, so
     * both names used in binding refer to the same items.
     */
    public class ListAdapter extends RecyclerView.Adapter<ListViewHolder> {
        private List<BookMarkItem> mBookMarkItemList = new ArrayList<BookMarkItem>();

        public ListAdapter(List<BookMarkItem> BookMarkItemList) {
            mBookMarkItemList = BookMarkItemList;
        }

        @Override
        public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listviewitem_bookmark, parent, false);
            return new ListViewHolder(itemView);
        }

        @Override
        public void onViewRecycled(ListViewHolder holder) {
            // Listeners and menu entries are removed on recycle because onBindViewHolder adds two
            // menu entries each time; without clearMenu a reused holder would list them twice.
            holder.itemView.setOnLongClickListener(null);
            holder.itemView.setOnClickListener(null);
            holder.mDeleteButton.setOnClickListener(null);
            holder.customPopupWindow.clearMenu();
            super.onViewRecycled(holder);

        }

        @Override
        public void onBindViewHolder(final ListViewHolder holder, final int position) {


            // Menu codes 1 and 2 are what onContextItemSelected expects, and the tag carries the
            // display position.
            holder.customPopupWindow.setTitle("選單：" + bookmarkItemList.get(position).title);
            holder.customPopupWindow.addMenu("讀取", 1, position);
            holder.customPopupWindow.addMenu("刪除", 2, position);

            holder.customPopupWindow.setOnItemSelectedListener(new CustomPopupWindow.onItemSelectedListener() {
                public void onClick(View view, String text, int action, int tag, Dialog dialog) {
                    onContextItemSelected(action, tag);
                    if (dialog != null)
                        dialog.dismiss();
                }
            });

            String str = null;
            if (mBookFormat == 1) {
                // Format 1 progress is column 5 of the chapter's row plus column 4 scaled by page
                // over page count, divided by epub_total_chapter_size. Example: 1000 and 200, page
                // 3 of 4, total 5000 give (1000 + 150) / 5000 × 100 = 23 %. A chapter index beyond
                // the table shows dashes instead.
                int ch_index = mBookMarkItemList.get(position).progress_i_start;
                if (ch_index < epub_list_info_array.length)
                    str = ProcessText.get_percent_str_short(String.valueOf(BaseActivity.round(
                            100. * (BaseActivity.str_to_int(epub_list_info_array[ch_index][5])
                                    + BaseActivity.str_to_int(epub_list_info_array[ch_index][4]) * ((double) mBookMarkItemList.get(position).page / (double) (mBookMarkItemList.get(position).totalpage)))
                                    / epub_total_chapter_size, 2))) + " %";
                else
                    str = "-- %";

            } else {
                // Plain-text progress is offset over the item's book_text_length, so offset 2500
                // in 10000 characters shows 25 %.
                str = ProcessText.get_percent_str_short(String.valueOf(BaseActivity.round(100. * (double) mBookMarkItemList.get(position).progress_i_start / (double) mBookMarkItemList.get(position).book_text_length, 2))) + " %" ;
            }

            holder.mPostion = position;
            holder.mBookProgTextView.setText(bookmarkItemList.get(position).title);
            holder.mBookmarkAddTimeTextView.setText(str + "　‧　" + BaseActivity.getDate_short(mBookMarkItemList.get(position).addtime));
            holder.mContentTextView.setText(mBookMarkItemList.get(position).slice_str);
            // Delete and click handlers capture the bound position, which matches the list until
            // ref_datalist binds a new adapter.
            holder.mDeleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    delete_bookmark(position);
                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // When confirm_jump is 1 a scrollable dialog shows the title and either
                        // the offset or the one-based chapter before jumping.
                        if (((TxtReader) getActivity().getApplicationContext()).confirm_jump == 1) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), default_alertDialog_theme);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            final TextView textView = new TextView(getActivity());
                            int padd_dp = BaseActivity.convertSpToPixel(15, getActivity());
                            textView.setTextIsSelectable(true);
                            textView.setText("確定跳轉？\n\n標題：" + bookmarkItemList.get(position).title + ((mBookFormat == 0) ? ("\n位置：" + mBookMarkItemList.get(position).progress_i_start) : ("\n章節：" + (mBookMarkItemList.get(position).progress_i_start + 1))));
                            CheckBox checkBox = new MaterialCheckBox(getActivity());
                            checkBox.setText("不再彈窗提醒");

                            // The checkbox writes the setting as soon as it changes, even if the
                            // jump is then cancelled.
                            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                    if (b) {
                                        ((TxtReader) getActivity().getApplicationContext()).confirm_jump = 0;
                                        ((PlainTextViewActivity) getActivity()).set_config_int(0, "confirm_jump");
                                    } else {
                                        ((TxtReader) getActivity().getApplicationContext()).confirm_jump = 1;
                                        ((PlainTextViewActivity) getActivity()).set_config_int(1, "confirm_jump");
                                    }
                                }
                            });

                            LinearLayout linearLayout = new LinearLayout(getActivity());
                            LinearLayout.LayoutParams linearlayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            linearLayout.setLayoutParams(linearlayoutParams);
                            LinearLayout.LayoutParams linearlayoutParams2 = (LinearLayout.LayoutParams) linearLayout.getLayoutParams();
                            linearlayoutParams2.setMargins(padd_dp, padd_dp, padd_dp, padd_dp);
                            linearLayout.setOrientation(LinearLayout.VERTICAL);
                            ScrollView scrollView = new ScrollView(getActivity());
                            ViewGroup.LayoutParams layoutParams1 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            scrollView.setLayoutParams(layoutParams1);
                            scrollView.setScrollbarFadingEnabled(false);
                            scrollView.setScrollBarStyle(ScrollView.SCROLLBARS_OUTSIDE_OVERLAY);
                            linearLayout.addView(textView, layoutParams);
                            linearLayout.addView(checkBox, layoutParams);
                            scrollView.addView(linearLayout);

                            builder.setView(scrollView)
                                    .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int id) {
                                            jump_to_target_bookmark(mBookMarkItemList.get(position).progress_i_start, mBookMarkItemList.get(position).page, mBookMarkItemList.get(position).totalpage);
                                        }
                                    })
                                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int id) {
                                        }
                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                        }
                                    });

                            // Same focus and system UI sequence as in delete_bookmark.
                            final AlertDialog dialog = builder.create();
                            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                            dialog.show();
                            dialog.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
                            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                        } else {
                            // With confirmation off the click jumps straight away; an exception in
                            // either path is only logged.
                            jump_to_target_bookmark(mBookMarkItemList.get(position).progress_i_start, mBookMarkItemList.get(position).page, mBookMarkItemList.get(position).totalpage);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    holder.customPopupWindow.create();
                    holder.customPopupWindow.show();
                    // Consumed, so the release does not also click the item and jump.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return mBookMarkItemList.size();
        }
    }



    /**
     * Appends one bookmark record to mlist_string in the background and writes the whole string to
     * the bookmark file. Parameters are bytes of decimal strings: 0 the offset or chapter index
     * and, for epub, 1 the page, 2 the page count and 3 the page text. Results are succ or fail;
     * on succ the list is parsed again.
     */
    public class Add_bookmark extends AsyncTask<byte[], String, String> {
        /**
         * Either -1 for an automatic title or a tab followed by the typed name.
         */
        String bookmark_name = "-1";

        public Add_bookmark(String name) {
            bookmark_name = name;
        }

        ProgressDialog prog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown with the same focus and system UI handling as the other dialogs, and not
            // cancellable until the task finishes.
            prog = new ProgressDialog(getActivity(), default_alertDialog_theme);
            prog.setTitle("加入書籤");
            prog.setMessage("進行中…");
            prog.setIndeterminate(true);
            prog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            prog.setCancelable(false);

            prog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            prog.show();
            prog.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
            prog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

            // Indeterminate until the first progress update sets 1 of 1 or 0 of 1.
            prog.setProgress(0);
            prog.setMax(1);
            add_lock = true;
        }

        @Override
        protected String doInBackground(byte[]... arr) {
            // The position arrives as bytes of a decimal string and is turned back into an int.
            int prog_s = BaseActivity.str_to_int(BaseActivity.BytetoString(arr[0]));
            String add_mark_str = "";
            int total_size = 1;
            if (mBookFormat == 0) {
                String data_for_preview = "";
                try {
                    // The full book text comes from the application object; if reading it throws
                    // the text stays empty, giving a total size of 0 and an empty preview.
                    data_for_preview = ((TxtReader) getActivity().getApplicationContext()).data_for_preview;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                total_size = data_for_preview.length();
                String str_for_mark = getStringLineInBook(data_for_preview, prog_s);
                // Fields are joined by the field divider with blank lines around it, in the order
                // ref_datalist reads them; the add time is in whole seconds.
                add_mark_str = prog_s
                        + "\r\n\r\n"
                        + "<!----WhiteBirchForumTeam-Reader-App-Divider---->"
                        + "\r\n\r\n"
                        + total_size
                        + "\r\n\r\n"
                        + "<!----WhiteBirchForumTeam-Reader-App-Divider---->"
                        + "\r\n\r\n"
                        + (System.currentTimeMillis() / 1000)
                        + "\r\n\r\n"
                        + "<!----WhiteBirchForumTeam-Reader-App-Divider---->"
                        + "\r\n\r\n"
                        + bookmark_name
                        + "\r\n\r\n"
                        + "<!----WhiteBirchForumTeam-Reader-App-Divider---->"
                        + "\r\n\r\n"
                        + str_for_mark;
                // The first record is the whole string; later ones are joined with the record
                // divider, matching the split in ref_datalist.
                if (mlist_string.equals("")) {
                    mlist_string = add_mark_str;
                } else {
                    mlist_string = mlist_string + "\r\n\r\n"
                            + "<!----WhiteBirchForumTeam-Reader-App-Divider2---->"
                            + "\r\n\r\n" + add_mark_str;
                }

            } else {
                int page = BaseActivity.str_to_int(BaseActivity.BytetoString(arr[1]));
                int totalpage = BaseActivity.str_to_int(BaseActivity.BytetoString(arr[2]));
                String data_for_preview = BaseActivity.BytetoString(arr[3]);

                // The epub preview is cut from the start of the current page's text, not from a
                // book offset.
                String str_for_mark = getStringLineInBook(data_for_preview, 0);
                // Seven fields: field 1 holds the total chapter size instead of a text length, and
                // page and page count follow the preview.
                add_mark_str = prog_s
                        + "\r\n\r\n"
                        + "<!----WhiteBirchForumTeam-Reader-App-Divider---->"
                        + "\r\n\r\n"
                        + epub_total_chapter_size
                        + "\r\n\r\n"
                        + "<!----WhiteBirchForumTeam-Reader-App-Divider---->"
                        + "\r\n\r\n"
                        + (System.currentTimeMillis() / 1000)
                        + "\r\n\r\n"
                        + "<!----WhiteBirchForumTeam-Reader-App-Divider---->"
                        + "\r\n\r\n"
                        + bookmark_name
                        + "\r\n\r\n"
                        + "<!----WhiteBirchForumTeam-Reader-App-Divider---->"
                        + "\r\n\r\n"
                        + str_for_mark
                        + "\r\n\r\n"
                        + "<!----WhiteBirchForumTeam-Reader-App-Divider---->"
                        + "\r\n\r\n"
                        + page
                        + "\r\n\r\n"
                        + "<!----WhiteBirchForumTeam-Reader-App-Divider---->"
                        + "\r\n\r\n"
                        + totalpage;
                if (mlist_string.equals("")) {
                    mlist_string = add_mark_str;
                } else {
                    mlist_string = mlist_string + "\r\n\r\n"
                            + "<!----WhiteBirchForumTeam-Reader-App-Divider2---->"
                            + "\r\n\r\n" + add_mark_str;
                }

            }


            // The whole list is rewritten each time; mlist_string already holds the new record
            // whether or not the write succeeds.
            if (BaseActivity.writeFile_bg(BaseActivity.StringtoByte(mlist_string), getActivity().getExternalFilesDir(null).getAbsolutePath() + "/Book_Data/" + mBookMd5 + "/" + mBookMd5.substring(0, 8) + "_mark")) {
                publishProgress("wrote_list", "1", "1");
            } else {
                publishProgress("wrote_list_fail", "0", "1");
                return "fail";
            }

            return "succ";
        }

        @Override
        protected void onProgressUpdate(String... arr) {
            prog.setIndeterminate(false);
            if (arr[0].equals("wrote_list"))
                prog.setMessage("寫入書籤列表完成！");
            else if (arr[0].equals("wrote_list_fail"))
                prog.setMessage("寫入書籤列表失敗！");
            else
                prog.setMessage(arr[0]);
            // Fields 1 and 2 of an update are the progress and maximum as decimal strings.
            prog.setProgress(Integer.valueOf(arr[1]));
            prog.setMax(Integer.valueOf(arr[2]));
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Clears the lock and lets the dialog be dismissed.
            add_lock = false;
            prog.setIndeterminate(false);
            prog.setCancelable(true);

            // On failure the dialog stays open with the failure message; on success it closes and
            // the list is parsed again to show the new record.
            if (result.equals("fail")) {
                prog.setMessage("寫入書籤列表失敗！");
            } else if (result.equals("succ")) {
                prog.cancel();
                ref_datalist();
            } else if (result.equals("cancel")) {
                prog.cancel();
            }
        }
    }

    /**
     * Removes one record chosen by its file position, writes the remaining records back or deletes
     * the file when none remain, then re-parses the list. The parameter holds the Index as a
     * decimal string in bytes.
     */
    public class Delete_bookmark_process_class extends AsyncTask<byte[], String, String> {

        ProgressDialog prog;
        // The rejoined list; it becomes mlist_string only once it is saved.
        String mlist_string_left;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            prog = new ProgressDialog(getActivity(), default_alertDialog_theme);
            prog.setTitle("刪除書籤");
            prog.setMessage("刪除中…");
            prog.setIndeterminate(true);
            prog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            prog.setCancelable(false);

            prog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            prog.show();
            prog.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
            prog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }

        @Override
        protected String doInBackground(byte[]... arr) {

            int deleteprog = BaseActivity.str_to_int(BaseActivity.BytetoString(arr[0]));

            // -1 and indexes past the last parse are rejected before anything is changed.
            if (deleteprog == -1 || list_array_array_.length <= deleteprog) {
                Log.e("error", "index error" + BaseActivity.BytetoString(arr[0]));
                return "fail";
            }

            String delete_str = list_array_array_[deleteprog][1];

            publishProgress("re_join_list");
            // Removing from list_array and rejoining rewrites the whole list without that record.
            // Later records shift down by one, so every Index is stale until ref_datalist
            // re-parses mlist_string. After a failed save it re-parses the unchanged one.
            list_array = BaseActivity.remove_array_at(list_array, deleteprog);
            mlist_string_left = BaseActivity.str_impload(list_array, "\r\n\r\n" + "<!----WhiteBirchForumTeam-Reader-App-Divider2---->" + "\r\n\r\n");


            File bookmark_list_file;

            try {
                // A non-empty remainder is written over the file.
                if (!mlist_string_left.equals("")) {

                    if (BaseActivity.writeFile_bg(BaseActivity.StringtoByte(mlist_string_left), getActivity().getExternalFilesDir(null).getAbsolutePath() + "/Book_Data/" + mBookMd5 + "/" + mBookMd5.substring(0, 8) + "_mark")) {
                        publishProgress("wrote_list");
                    } else {
                        publishProgress("wrote_list_fail");
                        return "fail";
                    }
                } else {
                    // No bookmarks left: remove the list file
                    bookmark_list_file = new File(getActivity().getExternalFilesDir(null).getAbsolutePath() + "/Book_Data/" + mBookMd5 + "/" + mBookMd5.substring(0, 8) + "_mark");
                    // A file that is already gone counts as a successful delete.
                    if (!bookmark_list_file.exists())
                        return "succ";
                    else if (bookmark_list_file.delete()) {
                        return "succ";

                    } else {
                        return "fail";
                    }
                }

            } catch (Exception e) {
                // Any exception from building the path or writing is turned into fail.
                Log.e("error", "delete error");
                return "fail";
            }
            return "succ";
        }

        @Override
        protected void onProgressUpdate(String... arr) {
            super.onProgressUpdate(arr);

            if (arr[0].equals("re_join_list"))
                prog.setMessage("重算書籤列表中…");
            else if (arr[0].equals("wrote_list"))
                prog.setMessage("寫入書籤列表完成！");
            else if (arr[0].equals("wrote_list_fail")) {
                prog.setMessage("寫入書籤列表失敗！");
                prog.setCancelable(true);
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            prog.setTitle("結果");
            prog.setCancelable(true);
            // On failure the dialog stays open with the failure message; on success the remainder
            // becomes the list string and the dialog closes.
            if (result.equals("fail")) {
                prog.setMessage("刪除書籤失敗！");
            } else if (result.equals("succ")) {
                mlist_string = mlist_string_left;
                prog.setMessage("刪除書籤成功！");
                prog.cancel();
            }
            // Runs on both outcomes, so rows and Index values match mlist_string afterwards.
            ref_datalist();

            try {
                // Shows the button bar again if it was hidden, sliding over 250 ms here.
                if (fab_layout_display < 0) {
                    fab_layout_display = 0;
                    fab_ext_container.animate().translationYBy(-2 * ((float) fab_ext_container.getHeight())).setDuration(250).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            fab_layout_display = 1;
                        }
                    }).start();
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }


    }
}
