package org.dorvolia.weil.txtreader;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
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
import com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter;
import com.thoughtbot.expandablerecyclerview.listeners.GroupExpandCollapseListener;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every list-building path follows the same order: fill or change index_map, compute depths, build
 * groups (which sets defaultChapterAdded), install a new ListAdapter, then scroll. Scrolling
 * earlier would use the previous grouping.
 */
@SuppressLint("RestrictedApi")
public class TabFragmentList extends Fragment {


    /**
     * Assigned in onAttach only when the host implements OnFragmentInteractionListener. The jump,
     * edit and scan-complete paths call it directly, so the host is expected to implement the
     * interface.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Holds the extra floating buttons. The scroll listener slides it down by twice its height to
     * hide it and back up by the same amount; the delete menu action also slides it back when it
     * is hidden.
     */
    private LinearLayout fab_ext_container;

    /**
     * Three-state flag for fab_ext_container: 1 shown, 0 an animation is running, -1 hidden. Every
     * slide first sets 0, and only its end action sets the final value, so scroll events that
     * arrive mid-animation start nothing and translations cannot pile up.
     */
    public int fab_layout_display = 1;

    /**
     * Attached to listView near the end of onCreateView. It is made visible only while a chapter
     * list is shown, and hidden together with the list whenever the no-list panel takes over.
     */
    private FastScroller fastScroller;

    private RecyclerView listView;
    private FloatingActionButton floatingActionButton;
    private FloatingActionButton floatingActionButton_search;

    /**
     * Copied from the host in onCreateView. Every data file path is "Book_Data/<mBookMd5>/" plus
     * the first eight characters of mBookMd5 and a suffix, so the value must be at least eight
     * characters long before any save or load.
     */
    public String mBookMd5 = "";

    /**
     * Filled on the background thread from the application's data_for_preview at the start of each
     * scan; the detection branches search this copy.
     */
    public String book_whole_text = "";
    /**
     * Scratch copy of the reading position, overwritten before each use. Text paths read the
     * host's mBookProgress_next (a character offset) and EPUB paths read mBookProgress (a chapter
     * index), so its meaning depends on mBookFormat.
     */
    public int mProgress_i = 0;  //progress
    /**
     * Refreshed from the host on every row bind; it is the divisor of the text percentage shown
     * beside each chapter.
     */
    public int mBookTextLength = 0;
    /**
     * Copied from the host. 0 takes the text branches (chapter offsets, detection panel, hand
     * editing); 1 takes the EPUB branches (chapter file, no edit menu entries).
     */
    public int mBookFormat = 0;

    /**
     * Per-chapter table of the EPUB, taken from the host and fetched again on bind while it is
     * null. Row k feeds the percentage of every entry whose position is k: (column 5 + column 4 ×
     * in-chapter fraction) × 100 / epub_total_chapter_size.
     */
    private String[][] epub_list_info_array = null; //empty
    /**
     * Divisor of that EPUB percentage, copied from the host.
     */
    private int epub_total_chapter_size = 0;
    /**
     * One entry per chapter as a list of strings: [0] title, [1] position (a character offset for
     * text, a chapter index for EPUB), [2] an optional volume flag for text or a jump target for
     * EPUB, [3] the EPUB in-chapter fraction. Edits and scans re-sort it by [1]. For text books
     * with a saved list, this field is assigned the host's own list object, so edits here also
     * change the host's list.
     */
    private List<List<String>> index_map = new ArrayList<>();

    /**
     * The adapter in use. It is null until a list has been built, and refresh_listview and the
     * position mapper do nothing useful while it is null. Each rebuild replaces it and sets a new
     * group listener.
     */
    private ListAdapter adapter;

    /**
     * SelectColor holds a color value (TypedValue.data) and is applied with setBackgroundColor or
     * as a stroke color. DefaultColor holds a resource id (TypedValue.resourceId) and is applied
     * with setBackgroundResource. Swapping them would feed a color to a resource lookup.
     */
    private int SelectColor = -1;
    private int DefaultColor = -1;

    /**
     * The no-list panel, with the detection method chooser and its buttons. It is shown exactly
     * when the chapter list, fast scroller and list buttons are hidden.
     */
    private ScrollView scrollView;

    /**
     * For text books, the number of titles that landed at depth 1 (children) in the last depth
     * computation; for EPUB books, the sum of depths read from the chapter file. get_chapter_group
     * falls back to a single flat group when it is 0.
     */
    private int depth_sum = 0;

    /**
     * Detection method chosen in the popup; it stays 2 until the user picks another. It indexes
     * example_str and the menu, and is sent as text to find_list_in_book, whose switch knows codes
     * 0 to 14.
     */
    private int current_request_code = 2;
    /**
     * Set by get_chapter_group. It is 1 when the first group is headed by the book name rather
     * than by a title, because that header takes an extra slot before entry 0; otherwise it is 0.
     * get_real_position_of_expandable_recyclerview adds it to each entry index.
     */
    private int defaultChapterAdded = 0;

    /**
     * Copied from the host and handed to every popup window this class creates.
     */
    private int systemUiVisibility;


    /**
     * Replaced by the host's theme in onCreateView; every dialog built here uses it.
     */
    int default_alertDialog_theme = R.style.AlertDialogThemeDark;

    /**
     * Set while a jump confirmation dialog is open, so a second tap cannot open another. Each way
     * out of that dialog clears it, and so does a direct jump.
     */
    public boolean hint_lock = false;


    /**
     * Maps entry index item_pos to a flat adapter row and returns {row, group index}, or {-1, -1}
     * when there is no adapter or the target lies past the last group. Slots count every group
     * header and child in order, as if all groups were expanded. Because depth-0 titles become
     * headers and the others become children, an entry's slot is its index plus
     * defaultChapterAdded; the extra slot is a book-name header ahead of entry 0.
     */
    public int[] get_real_position_of_expandable_recyclerview(int item_pos) {
        int res = -1;
        int group_pos = -1;
        if (adapter != null) {
            // The entry index is shifted into the slot numbering.
            int target_pos = item_pos + defaultChapterAdded;
            int _item_sum = -1;
            int _item_sum_closed = -1;
            // For each group, _item_sum becomes the header's flat row given which groups above are
            // expanded, and _item_sum_closed becomes the slot of the group's last child. Example:
            // groups [book name: 0,1,2] and [title 3: 4,5], defaultChapterAdded 1, item_pos 4
            // gives target 5. Group 0 ends at slot 3; group 1's header is slot 4 and row 4 while
            // group 0 is expanded, so the row is 4 + (5 - 4) = 5. With group 0 collapsed, the
            // header is row 1 and the result is 2.
            for (int i = 0; i < adapter.getGroups().size(); i++) {
                ChapterGroup _g = (ChapterGroup) adapter.getGroups().get(i);
                _item_sum = _item_sum + 1;
                int _last_item_sum_closed = _item_sum_closed + 1;
                _item_sum_closed = _item_sum_closed + _g.getItemCount() + 1;

                // The target falls inside this group once the group's last slot reaches it.
                if (_item_sum_closed >= target_pos) {
                    // A target that is the header slot itself, or any child of a collapsed group,
                    // resolves to the header row, since collapsed children have no row of their
                    // own.
                    if (_last_item_sum_closed != target_pos && _g.expand) {
                        res = _item_sum + (target_pos - _last_item_sum_closed);
                    } else {
                        res = _item_sum;
                    }
                    group_pos = i;
                    break;
                }
                // Only expanded groups add their children to the rows that follow.
                if (_g.expand) {
                    _item_sum = _item_sum + _g.getItemCount();
                }
            }
        }
        System.out.println("get_real_position_of_expandable_recyclerview(" + item_pos + "|" + defaultChapterAdded + ")=" + res);
        return new int[]{res, group_pos};
    }

    /**
     * Redraws the current list and scrolls to the chapter that holds the reading position. The
     * adapter reads index_map and the host's position while binding, so notifyDataSetChanged is
     * enough to move the highlight. The scroll target uses the grouping of the adapter already
     * installed.
     */
    public void refresh_listview() {
        if (adapter != null) {
            Log.i("debug", "tab1 notified!");
            listView.invalidate();  //update view
            adapter.notifyDataSetChanged();  //update data
            // Text books choose the last entry whose offset is below the position and whose next
            // entry starts at or after it. EPUB books choose the entries whose chapter index
            // equals the position.
            if (mBookFormat == 0) {
                //scroll
                mProgress_i = ((PlainTextViewActivity) getActivity()).mBookProgress_next;
                // Example: offsets 0, 500, 1200 and position 800. Entry 0 fails because entry 1
                // starts at 500 < 800; entry 1 passes since 1200 >= 800, so the list scrolls to
                // entry 1's row. A position of 0 passes no entry and nothing scrolls. The test
                // relies on index_map being sorted by offset.
                for (int i = 0; i < index_map.size(); i++) {
                    // Integer.valueOf is used on every entry's [1], so each must hold a whole
                    // number.
                    if (mProgress_i > Integer.valueOf(index_map.get(i).get(1))) {
                        int next = i + 1;
                        // The final entry has no successor, so any position beyond its offset
                        // selects it.
                        if (next >= index_map.size()) {
                            try {
                                ((LinearLayoutManager) listView.getLayoutManager()).scrollToPositionWithOffset(get_real_position_of_expandable_recyclerview(i)[0], 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        } else if (Integer.valueOf(index_map.get(next).get(1)) >= mProgress_i) {
                            try {
                                ((LinearLayoutManager) listView.getLayoutManager()).scrollToPositionWithOffset(get_real_position_of_expandable_recyclerview(i)[0], 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                    }
                }
            } else {
                //scroll
                mProgress_i = ((PlainTextViewActivity) getActivity()).mBookProgress;
                for (int i = 0; i < index_map.size(); i++) {
                    // There is no break here: every entry with the matching chapter index scrolls
                    // in turn, so the last of them decides where the list stops.
                    if (mProgress_i == Integer.valueOf(index_map.get(i).get(1))) {
                        try {
                            ((LinearLayoutManager) listView.getLayoutManager()).scrollToPositionWithOffset(get_real_position_of_expandable_recyclerview(i)[0], 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            }

        }
    }

    /**
     * Rebuilds the text-book list after index_map changed (add, delete, volume flags) and redraws
     * the whole tab. With entries, it derives display titles, computes depths and groups, installs
     * a new adapter, scrolls to the current chapter and shows the list. With none, it attaches an
     * empty adapter and shows the detection panel. Then every group of the adapter field is
     * toggled once. EPUB books are left untouched.
     */
    public void refresh_listview_UI_via_this_indexmap(final PlainTextViewActivity activity) {
        if (mBookFormat == 0) {
            if (index_map.size() != 0) {
                String[] temp_titleList = new String[index_map.size()];
                for (int i = 0; i < temp_titleList.length; i++) {
                    temp_titleList[i] = index_map.get(i).get(0);
                }

                // When the app option is on and ProcessText.NoIndexDetect accepts the titles, each
                // display title gets its 1-based number prepended, so "Prologue" at index 0
                // becomes "1Prologue". Only the copy used for display and grouping changes;
                // index_map keeps the original titles.
                if (((TxtReader) getActivity().getApplicationContext()).auto_add_chapter_number == 1) {
                    //Replace with added title
                    if (ProcessText.NoIndexDetect(temp_titleList)) {
                        for (int i = 0; i < temp_titleList.length; i++) {
                            temp_titleList[i] = (i + 1) + "" + temp_titleList[i];
                        }
                    }
                }
                // Depth is computed from the display titles but also reads index_map entry by
                // entry for volume flags, so both must have the same order and length.
                int[] depth = create_depth_via_title_array(temp_titleList);
                // The adapter gets an empty depth array, so every text row shows depth 0; the
                // depths only decide the grouping.
                adapter = new ListAdapter(activity, temp_titleList, new int[0], get_chapter_group(temp_titleList, depth));  //depth empty
                listView.setAdapter(adapter);
                adapter.notifyDataSetChanged();  //update data
                //scroll
                mProgress_i = activity.mBookProgress_next;
                // Same scroll rule as refresh_listview.
                for (int i = 0; i < index_map.size(); i++) {
                    if (mProgress_i > Integer.valueOf(index_map.get(i).get(1))) {
                        int next = i + 1;
                        if (next >= index_map.size()) {
                            try {
                                ((LinearLayoutManager) listView.getLayoutManager()).scrollToPositionWithOffset(get_real_position_of_expandable_recyclerview(i)[0], 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        } else if (Integer.valueOf(index_map.get(next).get(1)) >= mProgress_i) {
                            try {
                                ((LinearLayoutManager) listView.getLayoutManager()).scrollToPositionWithOffset(get_real_position_of_expandable_recyclerview(i)[0], 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                    }
                }
                Log.i("debug", "adapter set!");
                scrollView.setVisibility(View.GONE);
                fastScroller.setVisibility(View.VISIBLE);
                floatingActionButton.setVisibility(View.VISIBLE);
                floatingActionButton_search.setVisibility(View.VISIBLE);
            } else {
                //No list
                //initial fastscroller
                String[] temp_titleList = new String[]{};
                int[] depth = new int[]{};
                // The empty adapter is only attached to the view; the adapter field is left as it
                // was.
                ListAdapter empty_adapter = new ListAdapter(activity, temp_titleList, depth, get_chapter_group(temp_titleList, depth));
                listView.setAdapter(empty_adapter);
                empty_adapter.notifyDataSetChanged();  //update data
                scrollView.setVisibility(View.VISIBLE);
                fastScroller.setVisibility(View.GONE);
                floatingActionButton.setVisibility(View.GONE);
                floatingActionButton_search.setVisibility(View.GONE);
            }
            // The listener keeps each ChapterGroup.expand equal to the library's state and
            // restores the group's shown title. The position mapper and the row highlighting read
            // that flag.
            if (adapter != null) {
                //compact
                adapter.setOnGroupExpandCollapseListener(new GroupExpandCollapseListener() {
                    @Override
                    public void onGroupExpanded(ExpandableGroup group) {
                        ChapterGroup mGroup = ((ChapterGroup) group);
                        mGroup.setTitle("" + mGroup.default_init_title);
                        mGroup.expand = true;
                    }

                    @Override
                    public void onGroupCollapsed(ExpandableGroup group) {
                        ChapterGroup mGroup = ((ChapterGroup) group);
                        mGroup.setTitle("" + mGroup.default_init_title);
                        mGroup.expand = false;
                    }
                });
                // Toggling goes by flat row, so it runs from the last group back to the first.
                // While groups are collapsed, group i is flat row i, and expanding a group only
                // shifts the rows below it, so every smaller i still points at its own group.
                for (int i = adapter.getGroups().size() - 1; i >= 0; i--) {
                    adapter.toggleGroup(i);
                }
            }

        }
    }


    /**
     * Called when the tab is shown or hidden. Either way the list is redrawn and scrolled to the
     * current chapter, so it follows a position that changed while another tab was in front.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        //Switch userinterface visibility
        refresh_listview();
    }

    /**
     * Returns two patterns for isVolume: index 0 for level 1 and index 1 for level 2. Which pair
     * is returned depends only on the first two marks: a second mark of '話' with a different first
     * mark selects the first pair. The argument must hold at least two characters, as
     * chapter_type_detect returns.
     */
    public List<Pattern> getVolumePattern(char[] chapter_detect_method) {
        List<Pattern> arr = new ArrayList<Pattern>();
        //Volume
        if (chapter_detect_method[0] != '話' && chapter_detect_method[1] == '話') {
            arr.add(Pattern.compile(
                    "", Pattern.MULTILINE));
            arr.add(Pattern.compile(
                    "", Pattern.MULTILINE));
        } else {

            arr.add(Pattern.compile(
                    "", Pattern.MULTILINE));
            arr.add(Pattern.compile(
                    "", Pattern.MULTILINE));
        }
        return arr;
    }

    /**
     * Result of one isVolume call. result says the line heads a volume, and current_value carries
     * the last volume text into the next call as last_value, so consecutive titles of the same
     * volume can be told apart from a new one.
     */
    public static class VolumeResult {
        public boolean result = false;
        public String current_value = "";

        public VolumeResult(boolean _result, String _current_value) {
            result = _result;
            current_value = _current_value;
        }
    }

    /**
     * Decides whether one title heads a volume. With both marks '話' the answer is always no. With
     * a three-character method, only the '平' variant can say yes, by comparing the volume text
     * with the previous title's; any other third mark says no and passes last_value on. With two
     * marks, a match of either pattern (level 2 tried first) means yes, and nothing is carried
     * forward.
     */
    public static VolumeResult isVolume(String line, char[] chapter_detect_method, List<Pattern> volume_pattern, String last_value) {
        String line_1 = "";
        if (chapter_detect_method[0] == '話' && chapter_detect_method[1] == '話') {
            return new VolumeResult(false, "");
        }
        line_1 = trim_space(line);
        Pattern pattern_level_1 = volume_pattern.get(0);
        Pattern pattern_level_2 = volume_pattern.get(1);

        if (chapter_detect_method.length == 3) {
            String checked_str = trim_space(last_value);
            // '平' is the only third mark chapter_type_detect produces.
            if (chapter_detect_method[2] == '平') {
                String temp_text = "";
                // The volume text is capture group 1 of the level-2 pattern, or of the level-1
                // pattern when level 2 finds nothing. No match leaves it empty.
                Matcher matcher = pattern_level_2.matcher(line_1);
                if (matcher.find()) {
                    temp_text = matcher.group(1);
                } else {
                    matcher = pattern_level_1.matcher(line_1);
                    if (matcher.find()) {
                        temp_text = matcher.group(1);
                    }
                }
                temp_text = trim_space(temp_text);
                System.out.println(temp_text + "/" + checked_str);
                // A title is a new volume only when its volume text is non-empty and differs from
                // the previous one. Example: previous "一" and a title yielding "一" gives no,
                // carrying "一"; a next title yielding "二" gives yes, carrying "二". A title with no
                // volume text gives no and still carries "二", so a later "二" is not taken as a new
                // volume.
                if ((temp_text.equals(checked_str) && !checked_str.equals("")) || temp_text.equals("")) {
                    return new VolumeResult(false, checked_str);
                } else {
                    checked_str = temp_text;
                    return new VolumeResult(true, checked_str);
                }
            } else {
                return new VolumeResult(false, checked_str);
            }
        }  //not 話 Only
        if (pattern_level_2.matcher(line_1).find()) {
            return new VolumeResult(true, "");
        }
        if (pattern_level_1.matcher(line_1).find()) {
            return new VolumeResult(true, "");
        }
        return new VolumeResult(false, "");
    }

    /**
     * Returns a new array one element shorter, without the element at index, and leaves intArray
     * unchanged: ['a','b','c'] with index 1 gives ['a','c']. index must lie within the array; an
     * empty array cannot shrink and throws.
     */
    public static char[] remove_array_at(char[] intArray, int index) {

        char[] newArray = new char[intArray.length - 1];
        System.arraycopy(intArray, 0, newArray, 0, index);
        System.arraycopy(intArray, index + 1,

                newArray, index, intArray.length - 1 - index);
        return newArray;
    }

    /**
     * Reports which marks occur in str: entry k is 1 when m[k] appears at least once, else 0. Each
     * mark is removed from the working copy once found, so repeats are not counted, and the scan
     * stops early once every mark has been found. myMap keeps each mark's original index because
     * removals shift the working copy. Example: "第三卷第一章" with ['卷','章'] gives [1,1]; with ['篇'] it
     * gives [0].
     */
    public int[] check_contain_string(String str, char[] m) {
        char input[] = str.toCharArray();
        int stat[] = new int[m.length];
        Map myMap = new HashMap();
        // copy all the elements from character array to HashMap
        // (Unique Character and Index)
        for (int i = 0; i < m.length; i++) {
            myMap.put(m[i], i);
        }
        for (int i = 0; i < input.length; i++) {
            char current_str = input[i];
            if (m.length == 0) {
                break;
            }
            for (int j = 0; j < m.length; j++) {
                if (current_str == m[j]) {
                    //counts
                    stat[((int) myMap.get(m[j]))] = stat[((int) myMap.get(m[j]))] + 1;
                    // The reassignment replaces only this method's local copy; the caller's array
                    // is untouched.
                    m = remove_array_at(m, j);
                }
            }
        }
        return stat;
    }
    // chapter_detect_method=[ main_chapter_mark, sub_chapter_mark, chapter_subchapter_angle ]

    public char[] chapter_type_detect(String[] title_array) {
        // Chooses the main and sub chapter marks from how many titles contain each candidate. The
        // per-title results of check_contain_string are summed. Slots 0 to 3 feed the main
        // candidates '卷', '篇', '部', '章', and slots 3 to 5 feed the sub candidates '章', '話', '話'.
        // Both candidate lists are sorted by count, highest first; Collections.sort is stable, so
        // ties keep the listed order. The result is two marks, or three with '平' appended.
        int[] chapter_detect = new int[]{0, 0, 0, 0};
        int[] chapter_detect_volume = new int[]{0, 0, 0};
        // Slot 3 feeds both the main '章' and the sub '章', so that mark has the same tally in both
        // lists.
        for (int i = 0, len = title_array.length; i < len; i++) {
            int[] mCurrent = check_contain_string(title_array[i], new char[]{});
            chapter_detect[0] = chapter_detect[0] + mCurrent[0];
            chapter_detect[1] = chapter_detect[1] + mCurrent[1];
            chapter_detect[2] = chapter_detect[2] + mCurrent[2];
            chapter_detect[3] = chapter_detect[3] + mCurrent[3];
            chapter_detect_volume[0] = chapter_detect_volume[0] + mCurrent[3];
            chapter_detect_volume[1] = chapter_detect_volume[1] + mCurrent[4];
            chapter_detect_volume[2] = chapter_detect_volume[2] + mCurrent[5];
        }
        //Decide what is MainChapter .. and SubChapter


        class Chapter_obj {
            public char myChar = '章';
            public int sum = 0;

            public Chapter_obj(char _myChar, int _sum) {
                myChar = _myChar;
                sum = _sum;
            }
        }

        Comparator<Chapter_obj> chapter_sort_asc = new Comparator<Chapter_obj>() {
            public int compare(Chapter_obj c1, Chapter_obj c2) {
                return Integer.compare(c1.sum, c2.sum);
            }
        };
        Comparator<Chapter_obj> chapter_sort_desc = new Comparator<Chapter_obj>() {
            public int compare(Chapter_obj c1, Chapter_obj c2) {
                return Integer.compare(c2.sum, c1.sum);
            }
        };
        // One list holds the main-level candidates and the other the sub-level candidates; each
        // pairs a mark with its tally.
        List<Chapter_obj> chapterlist = new ArrayList<Chapter_obj>();
        List<Chapter_obj> chapterlist_volume = new ArrayList<Chapter_obj>();
        chapterlist.add(new Chapter_obj('卷', chapter_detect[0]));
        chapterlist.add(new Chapter_obj('篇', chapter_detect[1]));
        chapterlist.add(new Chapter_obj('部', chapter_detect[2]));
        chapterlist.add(new Chapter_obj('章', chapter_detect[3]));
        chapterlist_volume.add(new Chapter_obj('章', chapter_detect_volume[0]));
        chapterlist_volume.add(new Chapter_obj('話', chapter_detect_volume[1]));
        chapterlist_volume.add(new Chapter_obj('話', chapter_detect_volume[2]));
        Collections.sort(chapterlist, chapter_sort_desc);
        Collections.sort(chapterlist_volume, chapter_sort_desc);
        // The defaults stay when no candidate has a count: two '章' marks with zero counts.
        char[] detemined_keyword = new char[]{'章', '章'};
        int[] detemined_keyword_final_count = new int[]{0, 0};
        // The sub mark is the most frequent sub candidate with a non-zero count.
        for (int i = 0; i < chapterlist_volume.size(); i++) {
            if (chapterlist_volume.get(i).sum != 0) {
                detemined_keyword[1] = chapterlist_volume.get(i).myChar;
                detemined_keyword_final_count[1] = chapterlist_volume.get(i).sum;
                break;
            }
        }

        // The main mark is the most frequent main candidate that differs from the sub mark, so the
        // two levels share a character only when no other candidate occurs.
        for (int i = 0; i < chapterlist.size(); i++) {
            if (chapterlist.get(i).sum != 0) {
                if (chapterlist.get(i).myChar != detemined_keyword[1]) {
                    detemined_keyword[0] = chapterlist.get(i).myChar;
                    detemined_keyword_final_count[0] = chapterlist.get(i).sum;
                    break;
                }
            }
        }
        // When the sub mark occurs no more often than the main mark, yet in over a fifth of the
        // titles, both marks become '話', which isVolume treats as no volumes. Example: 100 titles,
        // main count 50, sub count 30: 30 <= 50 and 30/100 = 0.3 > 0.2, so the result is
        // ['話','話'].
        if (detemined_keyword_final_count[1] <= detemined_keyword_final_count[0]) {
            double line_partition_value = (double) detemined_keyword_final_count[1] / title_array.length;
            if (line_partition_value > 0.2) {
                detemined_keyword = new char[]{'話', '話'};
            }
        }
        // If the main count is at least 0.3 times the sub count, '平' is appended, telling isVolume
        // to compare volume text between titles. Example: main 40 and sub 60 give 0.67, so three
        // marks; main 10 and sub 90 give 0.11, so two. This is double division: a sub count of 0
        // gives infinity, which passes, unless the main count is 0 too, which gives NaN and fails.
        double line_partition_value = (double) detemined_keyword_final_count[0] / detemined_keyword_final_count[1];
        if (line_partition_value >= 0.3) {
            char[] tempArray = new char[detemined_keyword.length + 1];
            for (int k = 0; k < detemined_keyword.length; k++) {
                tempArray[k] = detemined_keyword[k];
            }
            char ch = '平';
            tempArray[detemined_keyword.length] = ch;
            detemined_keyword = tempArray;
        }
        System.out.println("" + detemined_keyword_final_count[0] + "" + detemined_keyword_final_count[1] + "" + String.valueOf((double) detemined_keyword_final_count[0] / detemined_keyword_final_count[1]));
        System.out.println(detemined_keyword);
        return detemined_keyword;
    }

    /**
     * Returns a depth per title (0 for a volume header, 1 otherwise) and sets depth_sum to the
     * number of depth-1 titles. It returns an empty array with depth_sum 0, which
     * get_chapter_group treats as a flat list, when more than 5000 titles are given or when no
     * title is a volume. It reads index_map.get(i) for each title, so title_array must follow
     * index_map's order and be no longer than it.
     */
    public int[] create_depth_via_title_array(String[] title_array) {
        long startTime = System.currentTimeMillis();
        System.out.println("create_depth_via_title_array() - START 0ms - " + startTime + "|" + title_array.length);
        // Very long lists skip detection entirely and show as one flat group.
        if (title_array.length > 5000) {
            //super large list
            depth_sum = 0;
            return new int[]{};
        }

        // The detected marks choose the volume patterns and the rules isVolume applies to every
        // title.
        char[] chapter_detect_method = chapter_type_detect(title_array);
        System.out.println("create_depth_via_title_array() - MED " + (System.currentTimeMillis() - startTime) + "");
        int[] depth = new int[title_array.length];
        depth_sum = 0;
        boolean f = false;
        String last_value = "";
        List<Pattern> volume_pattern = getVolumePattern(chapter_detect_method);
        for (int i = 0, len = title_array.length; i < len; i++) {
            VolumeResult volume_status = TabFragmentList.isVolume(title_array[i], chapter_detect_method, volume_pattern, last_value);
            String FORCE_VOLUME_KEY = "";
            // A flag in the entry's third element, set by the volume menu actions, overrides
            // detection: "-VolumeExclude-" always gives depth 1 and "-VolumeInclude-" always gives
            // depth 0.
            List<String> index_list = index_map.get(i);
            if (index_list.size() >= 3) {
                FORCE_VOLUME_KEY = index_list.get(2);
            }
            if (FORCE_VOLUME_KEY.equals("-VolumeExclude-")) {
                depth[i] = 1;
                depth_sum++;
            } else if (volume_status.result || FORCE_VOLUME_KEY.equals("-VolumeInclude-")) {
                // f records that at least one volume header exists; without one, the depths are
                // discarded below.
                f = true;
                depth[i] = 0;
            } else {
                depth[i] = 1; // not a volume area . add depth for title.
                depth_sum++;
            }
            // This value is carried into the next title's check, so '平' methods can tell a
            // repeated volume text from a new one.
            last_value = volume_status.current_value;
        }

        System.out.println("create_depth_via_title_array() - END " + (System.currentTimeMillis() - startTime) + "");
        if (f) {
            return depth;
        } else {
            depth_sum = 0;
            return new int[]{};
        }
    }

    /**
     * Turns titles and depths into the adapter's groups; each Chapter keeps its title index, which
     * is also its index_map index. Without usable depths, all titles become children of one group
     * named after the book, and defaultChapterAdded is 1. Otherwise each depth-0 title heads a new
     * group, later titles join it as children, and titles before the first depth-0 title sit under
     * a book-name group. An empty title array yields no groups and leaves defaultChapterAdded as
     * it was.
     */
    public List<ChapterGroup> get_chapter_group(String[] title_array, int[] depth_array) {
        List<ChapterGroup> chapters_group = new ArrayList<>();

        if (title_array.length == 0) {
            return chapters_group;
        }

        List<Chapter> chapters = new ArrayList<>();

        // The book name is the host's mTitle without a trailing ".txt" or ".epub", matched
        // case-insensitively; if reading it throws, the fixed name is kept. Example: "Story.TXT"
        // becomes "Story".
        String to_add_group_title = "Chapters";
        try {
            to_add_group_title = ((PlainTextViewActivity) getActivity()).mTitle;
            if (to_add_group_title.toLowerCase().endsWith(".txt")) {
                to_add_group_title = to_add_group_title.substring(0, to_add_group_title.length() - 4);
            }
            if (to_add_group_title.toLowerCase().endsWith(".epub")) {
                to_add_group_title = to_add_group_title.substring(0, to_add_group_title.length() - 5);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Any of these means the depths give no grouping, for example the empty array
        // create_depth_via_title_array returns when no title is a volume.
        if (depth_array.length == 0 || title_array.length != depth_array.length || depth_sum == 0) {
            //Simple Like
            for (int i = 0; i < title_array.length; i++) {
                chapters.add(new Chapter(title_array[i], 0, i));
            }
            chapters_group.add(new ChapterGroup(to_add_group_title, chapters, 0));
            defaultChapterAdded = 1;
        } else {
            //use Expand List View
            //first layer
            String group_title = to_add_group_title;
            int group_index = 0; //default is 0
            // Example with depths [1,1,0,1,1,0,0,1]: titles 0 and 1 go under the book-name group.
            // Title 2 closes that group and heads one with children 3 and 4. Title 5 closes that
            // and heads a group, which title 6 closes empty. Title 6 heads the last group, with
            // child 7.
            for (int i = 0; i < title_array.length; i++) {
                //minimum depth
                if (i != 0 && depth_array[i] == 0) {
                    //reset
                    chapters_group.add(new ChapterGroup(group_title, chapters, group_index));
                    // A fresh list is needed because the closed group keeps a reference to the old
                    // one.
                    chapters = new ArrayList<>();
                    group_title = to_add_group_title;
                    group_index = 0;
                }
                // A depth-0 title becomes the current group's header and is not added as a child;
                // group_index records its title index.
                if (depth_array[i] == 0) {
                    group_title = title_array[i];
                    group_index = i;
                } else {
                    chapters.add(new Chapter(title_array[i], depth_array[i], i));
                }
            }
            // The last group is added only when it holds children.
            if (chapters.size() != 0) {
                chapters_group.add(new ChapterGroup(group_title, chapters, group_index));
            }
            // defaultChapterAdded is 1 when the first group's first child is title 0, which means
            // the first group's header is the book name and takes one extra slot. It is 0 when
            // title 0 heads the first group.
            if (chapters_group.size() == 0 || (chapters_group.get(0).getItemCount() == 0) || chapters_group.get(0).getItems().get(0).index != 0) {
                //No title ?
                defaultChapterAdded = 0;
            } else {
                //Has title
                defaultChapterAdded = 1;
            }
        }

        return chapters_group;
    }

    /**
     * Jumps to entry position, asking first when the app's confirm_jump option is 1. The dialog
     * shows the title followed by the position (a character offset for text, chapter index plus
     * one for EPUB), and a checkbox that turns the confirmation off or back on, both in the
     * application object and through the host's saved settings. Only the positive button jumps;
     * every exit clears hint_lock.
     */
    public void jump_chapter_by_position_with_hint(final int position) {
        if (((TxtReader) getActivity().getApplicationContext()).confirm_jump == 1) {
            // Object Lock
            if (!hint_lock) {
                hint_lock = true;
            } else {
                //hint_lock already
                return;
            }
            // The content is built by hand: a selectable text line and the checkbox, inside a
            // scroll view so long titles stay reachable.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), default_alertDialog_theme);
            final LinearLayout layout = new LinearLayout(getActivity());
            layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            TextView chapter_name = new TextView(getActivity());
            int default_padding = BaseActivity.convertSpToPixel(15, getActivity());
            layout.setOrientation(LinearLayout.VERTICAL);
            ((LinearLayout.LayoutParams) layout.getLayoutParams()).setMargins(default_padding, default_padding, default_padding, default_padding);
            //textview
            chapter_name.setTextIsSelectable(true);
            // EPUB positions index the zero-based chapter table, so one is added for display.
            chapter_name.setText("" + index_map.get(position).get(0) + ((mBookFormat == 0) ? ("" + index_map.get(position).get(1)) : ("" + (BaseActivity.str_to_int(index_map.get(position).get(1)) + 1))));

            CheckBox mCheckBox = new MaterialCheckBox(getActivity());
            mCheckBox.setText("不再彈窗提醒");
            // The setting takes effect immediately, even if the dialog is then cancelled.
            mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        ((TxtReader) getActivity().getApplicationContext()).confirm_jump = 0;
                        ((PlainTextViewActivity) getActivity()).set_config_int(0, "confirm_jump");
                        // PlainTextViewActivity
                    } else {
                        ((TxtReader) getActivity().getApplicationContext()).confirm_jump = 1;
                        ((PlainTextViewActivity) getActivity()).set_config_int(1, "confirm_jump");
                    }
                }
            });
            //scroll view
            final ScrollView s = new ScrollView(getActivity());
            s.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            s.setScrollbarFadingEnabled(false);
            s.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            layout.addView(chapter_name, params);
            layout.addView(mCheckBox, params);
            s.addView(layout);
            builder.setView(s)
                    .setPositiveButton("", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // jump
                            hint_lock = false;
                            jump_chapter_by_position(position);
                        }
                    })
                    .setNegativeButton("", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            hint_lock = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            hint_lock = false;
                        }
                    })
                    .setCancelable(true);
            AlertDialog dialog = builder.create();
            // The window is non-focusable while it is shown; it then takes the activity's system
            // UI visibility flags and becomes focusable again. This keeps the activity's system
            // bar state when the dialog appears. The same three steps recur for every dialog in
            // this class.
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE); // Set not focusable
            dialog.show();
            dialog.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        } else {
            jump_chapter_by_position(position);
            hint_lock = false;
        }
    }

    public void jump_chapter_by_position(int position) {
        try {
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) ((PlainTextViewActivity) getActivity()).getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An entry whose position is "-1" has no chapter table row; its third element alone says
        // where to go.
        if (String.valueOf(index_map.get(position).get(1)).equals("-1")) {
            //EPUB
            String _jumpString = String.valueOf(index_map.get(position).get(2));
            if (!_jumpString.equals("/**null**/")) {
                // A target counts as having an anchor when '#' appears after its first character
                // and is not its last. "ch1.xhtml#s2" does; "ch1.xhtml", "#s2" and "ch1.xhtml#" do
                // not.
                if (_jumpString.indexOf("#") >= 1 && !_jumpString.endsWith("#")) {
                    //anchor
                    mListener.onFragmentInteraction(new String[]{"jump_chapter_fragment", String.valueOf(index_map.get(position).get(1)), _jumpString});
                } else {
                    mListener.onFragmentInteraction(new String[]{"jump", String.valueOf(index_map.get(position).get(1)), _jumpString});
                }
            } else {
                ((PlainTextViewActivity) getActivity()).toast_short("");
            }
        } else {
            if (index_map.get(position).size() >= 3) {
                String _jumpString = String.valueOf(index_map.get(position).get(2));
                if (!_jumpString.equals("/**null**/")) {
                    if (_jumpString.indexOf("#") >= 1 && !_jumpString.endsWith("#")) {
                        //anchor
                        mListener.onFragmentInteraction(new String[]{"jump_chapter_fragment", String.valueOf(index_map.get(position).get(1)), _jumpString});
                    } else {
                        mListener.onFragmentInteraction(new String[]{"jump", String.valueOf(index_map.get(position).get(1))});
                    }
                    return;
                }
            }
            mListener.onFragmentInteraction(new String[]{"jump", String.valueOf(index_map.get(position).get(1))});
        }
    }

    /**
     * Focuses mView at once and asks for the soft keyboard after mdelay milliseconds, giving the
     * view time to take focus first.
     */
    public void show_keyboard_focus_on(final View mView, int mdelay, final Context mContext) {
        mView.requestFocus();
        mView.postDelayed(new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mView, 0);
            }
        }, mdelay);
    }


    /**
     * Opens a dialog to add a chapter mark at a character offset. The title field is prefilled
     * with a guess taken from the text at the reading position, and the offset field with that
     * position. The save button validates before the dialog closes, then adds the entry, saves,
     * notifies the host and rebuilds the list.
     */
    public void add_chapter(final PlainTextViewActivity activity) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity, default_alertDialog_theme);
        alert.setTitle("");
        LinearLayout lay = new LinearLayout(activity);
        lay.setOrientation(LinearLayout.VERTICAL);

        // One 255-character length filter is shared by the title and offset fields.
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(255);

        final EditText chapter_name_edittext = new EditText(activity);
        chapter_name_edittext.setHint("");
        chapter_name_edittext.setInputType(InputType.TYPE_CLASS_TEXT);
        chapter_name_edittext.setFilters(filterArray);

        // The guess is the first line of up to 300 characters from the reading position, trimmed,
        // and is used only if it is non-empty and at most 50 characters. Example: position 1000 in
        // a 1100-character text takes characters 1000 to 1100.
        if (!((TxtReader) activity.getApplicationContext()).data_for_preview.equals("")) {
            int start_index = activity.mBookProgress;
            int nlen = 300; //N
            // The end is clamped to the text length so substring cannot run past it.
            int start_index_extend = nlen + start_index > ((TxtReader) activity.getApplicationContext()).data_for_preview.length() ? ((TxtReader) activity.getApplicationContext()).data_for_preview.length() : nlen + start_index;
            String predict_title = ProcessText.trim_space_tab_line(((TxtReader) activity.getApplicationContext()).data_for_preview.substring(start_index, start_index_extend));
            int end_line_pos = predict_title.indexOf("\n");
            predict_title = end_line_pos < 0 ? predict_title : predict_title.substring(0, end_line_pos);
            predict_title = ProcessText.trim_space_tab_line(predict_title);

            if (!predict_title.equals("") && predict_title.length() <= 50) {
                chapter_name_edittext.setText(predict_title);
            }
        }

        // The offset field starts at the reading position, so an unedited save marks the place
        // being read.
        final EditText chapter_mark_pos_edittext = new EditText(activity);
        chapter_mark_pos_edittext.setHint("");
        chapter_mark_pos_edittext.setText(String.valueOf(activity.mBookProgress));
        chapter_mark_pos_edittext.setInputType(InputType.TYPE_CLASS_NUMBER);
        chapter_mark_pos_edittext.setFilters(filterArray);

        lay.addView(chapter_name_edittext);
        lay.addView(chapter_mark_pos_edittext);

        alert.setView(lay);
        alert.setCancelable(true);
        // No listener is given here; the real one is attached in onShow, because a builder
        // listener would close the dialog even when validation fails.
        alert.setPositiveButton("",
                null);
        alert.setNegativeButton("",
                new DialogInterface.OnClickListener() {
                    public void onClick(
                            DialogInterface dialog,
                            int whichButton) {
                        dialog.cancel();
                    }
                });


        final AlertDialog dialog = alert.create();
        // getButton returns the button only once the dialog is shown, which is why the listener is
        // attached in onShow.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Animation oShake = null;
                        oShake = AnimationUtils.loadAnimation(activity, R.anim
                                .shake);
                        // Newlines are removed from the title because the saved list stores title
                        // and offset on alternate lines.
                        String new_chapter_title = chapter_name_edittext.getText().toString().replace("\n", "");
                        int chapter_pos = BaseActivity.str_to_int(
                                chapter_mark_pos_edittext.getText().toString());

                        // Each failure shows a toast, shakes the field, refocuses it with the
                        // keyboard and returns with the dialog still open.
                        if (new_chapter_title.equals("")) {
                            Toast.makeText(activity, "章節名稱不可為空！", Toast.LENGTH_SHORT)
                                    .show();
                            chapter_name_edittext.startAnimation(oShake);
                            show_keyboard_focus_on(chapter_name_edittext, 300, activity);
                            return;
                        } else if (chapter_pos < 0) {
                            Toast.makeText(activity, "章節位置的字數有誤！", Toast.LENGTH_SHORT)
                                    .show();
                            chapter_mark_pos_edittext.startAnimation(oShake);
                            show_keyboard_focus_on(chapter_mark_pos_edittext, 300, activity);
                            return;
                        }
                        // Order matters: write_indexmap sorts index_map in place before saving, so
                        // the host receives, and the rebuild shows, the new entry at its sorted
                        // place.
                        List<String> temp = new ArrayList<String>();
                        temp.add(new_chapter_title);
                        temp.add(String.valueOf(chapter_pos));
                        // The new entry holds only title and offset; a volume flag can be added
                        // later from the menu.
                        index_map.add(temp);
                        write_indexmap();
                        mListener.onFragmentInteraction_sendIndexMap(index_map);
                        refresh_listview_UI_via_this_indexmap(activity);
                        dialog.dismiss();
                    }
                });
            }
        });
        dialog.show();
        //Focus
        chapter_name_edittext.requestFocus();
        // The keyboard is forced visible so the prefilled title can be edited at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Handles a popup menu choice for entry select_postition. This two-int method belongs to this
     * class and is not the framework's menu callback. It returns false without acting while the
     * tab is not the visible one. Codes: 0 jump without confirmation, 1 add, 2 delete after
     * confirmation, 3 flag the entry as a volume, 4 flag it as not a volume. Group rows offer 0,
     * 1, 2 and 4 and child rows 0, 1, 2 and 3; codes other than 0 appear only for text books.
     */
    public boolean onContextItemSelected(int request_code, int select_postition) {
        if (!getUserVisibleHint()) {
            return false;
        }
        final PlainTextViewActivity activity = (PlainTextViewActivity) getActivity();
        // A position of -1 is ignored, but true is still returned.
        if (select_postition != -1) {
            switch (request_code) {
                case 0:
                    //Jump
                    jump_chapter_by_position(select_postition);
                    break;
                case 1:
                    //Add
                    add_chapter(activity);
                    break;
                case 2:
                    //Delete
                    AlertDialog.Builder builder_del = new AlertDialog.Builder(activity, default_alertDialog_theme);
                    // The message ends with the entry's offset followed by its title.
                    builder_del.setMessage("確定刪除當前目錄章節？"
                            + "\n\n" + "標記位置：" + index_map.get(select_postition).get(1) + "" + index_map.get(select_postition).get(0))   // 訊息
                            .setPositiveButton("", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    //del program
                                    index_map.remove(select_postition);
                                    write_indexmap();
                                    mListener.onFragmentInteraction_sendIndexMap(index_map);
                                    refresh_listview_UI_via_this_indexmap(activity);
                                }
                            })
                            .setNegativeButton("", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    //do nothing
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    //cancel to do nothing!
                                }
                            })
                            .setCancelable(true);
                    // Same non-focusable show sequence as the jump dialog.
                    AlertDialog dialog_del = builder_del.create();
                    dialog_del.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE); // Set not focusable
                    dialog_del.show();
                    dialog_del.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
                    dialog_del.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    // If the extra buttons were hidden by scrolling, they slide back up by the
                    // distance the scroll listener moved them down, and the flag returns to shown
                    // at the end.
                    try {
                        if (fab_layout_display < 0) {
                            fab_layout_display = 0; // animating
                            fab_ext_container.animate()
                                    .translationYBy(fab_ext_container.getHeight() * -2)
                                    .setDuration(250)
                                    .withEndAction(new Runnable() {
                                        public void run() {
                                            fab_layout_display = 1;
                                        }
                                    }).start();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 3:
                    //Mark item as a volume
                    if (index_map.get(select_postition).size() >= 3) {
                        //元素存在
                        index_map.get(select_postition).set(2, "-VolumeInclude-");
                    } else {
                        // The flag takes the third element, which is appended when the entry has
                        // only a title and an offset. The rebuild recomputes depths, so the entry
                        // heads a group from now on.
                        index_map.get(select_postition).add("-VolumeInclude-");
                    }
                    write_indexmap();
                    mListener.onFragmentInteraction_sendIndexMap(index_map);
                    refresh_listview_UI_via_this_indexmap(activity);
                    break;
                case 4:
                    //Mark item as not a volume
                    if (index_map.get(select_postition).size() >= 3) {
                        //元素存在
                        index_map.get(select_postition).set(2, "-VolumeExclude-");
                    } else {
                        // Likewise forces the entry to depth 1, making it a child even where
                        // detection would make it a volume.
                        index_map.get(select_postition).add("-VolumeExclude-");
                    }
                    write_indexmap();
                    mListener.onFragmentInteraction_sendIndexMap(index_map);
                    refresh_listview_UI_via_this_indexmap(activity);
                    break;
            }
        }
        return true;
    }

    /**
     * Sorts index_map in place by numeric offset and saves it to the book's "_list" file as
     * alternating lines: the title with any volume flag appended directly, then the offset.
     * Example: [["A","0"], ["B","500","-VolumeInclude-"]] becomes "A\n0\nB-VolumeInclude-\n500".
     * An empty list deletes the file instead. Every offset must parse as an integer, or the sort
     * throws.
     */
    public void write_indexmap() {// Sort List
        Collections.sort(index_map, new Comparator<List<String>>() {
            public int compare(List<String> a, List<String> b) {
                return Integer.valueOf(a.get(1)).compareTo(Integer.valueOf(b.get(1)));
            }
        });
        String[] temp_titleList = new String[index_map.size()];
        String out_put_list_progress = "";
        String EPUB_USE_ANCHOR_FLAG = "";
        for (int i = 0; i < temp_titleList.length; i++) {
            temp_titleList[i] = index_map.get(i).get(0);
            if (index_map.get(i).size() >= 3) {
                EPUB_USE_ANCHOR_FLAG = index_map.get(i).get(2);
            } else {
                EPUB_USE_ANCHOR_FLAG = "";
            }
            // The first entry starts the text without a leading newline; each later one adds "\n"
            // before its title.
            if (out_put_list_progress.equals("")) {
                out_put_list_progress = temp_titleList[i] + EPUB_USE_ANCHOR_FLAG + "\n" + index_map.get(i).get(1);
            } else {
                out_put_list_progress = out_put_list_progress + "\n" + temp_titleList[i] + EPUB_USE_ANCHOR_FLAG + "\n" + index_map.get(i).get(1);
            }
        }
        if (((TxtReader) getActivity().getApplicationContext()).auto_add_chapter_number == 1) {
            //Replace with added title
            if (ProcessText.NoIndexDetect(temp_titleList)) {
                for (int i = 0; i < temp_titleList.length; i++) {
                    temp_titleList[i] = (i + 1) + "" + temp_titleList[i];
                }
            }
        }

        // An empty text means index_map is empty.
        if (out_put_list_progress.equals("")) {
            try {
                // The path is <external files dir>/Book_Data/<md5>/<first 8 characters of
                // md5>_list, the same file onCreateView checks to decide whether a list exists.
                File chapter_file = new File(getActivity().getExternalFilesDir(null).getAbsolutePath() + "/Book_Data/" + mBookMd5 + "/" + mBookMd5.substring(0, 8) + "_list");
                if (chapter_file.exists()) {
                    //Delete
                    chapter_file.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (!BaseActivity.writeFile_bg(BaseActivity.StringtoByte(out_put_list_progress), getActivity().getExternalFilesDir(null).getAbsolutePath() + "/Book_Data/" + mBookMd5 + "/" + mBookMd5.substring(0, 8) + "_list")) {
            Log.e("Error", "Write Chapter Data Fail！");
        }
    }

    /**
     * Builds the tab. It copies book state from the host, then fills the list by format. Text
     * books use the host's chapter list when a "_list" file exists and otherwise show the
     * detection panel; EPUB books parse the "_chapter" file. It then attaches the fast scroller,
     * expands the groups, and wires the clear, search, close and previous/next search buttons.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        //runs when switching to this fragment and initial
        System.out.println("TabFragmentList onCreateView()");

        View rootView = inflater.inflate(R.layout.tab_fragment_list, container, false);
        final PlainTextViewActivity activity = (PlainTextViewActivity) getActivity();
        final LinearLayout layout = rootView.findViewById(R.id.txt_auto_detect_layout);
        final EditText editText_searchChapter = rootView.findViewById(R.id.searchChapterTextEditText);
        FloatingActionButton floatingActionButton_close = rootView.findViewById(R.id.floatingActionButton_close);

        fastScroller = rootView.findViewById(R.id.fastscroll_view);
        floatingActionButton = rootView.findViewById(R.id.floatingActionButton);
        floatingActionButton_search = rootView.findViewById(R.id.floatingActionButton_search);

        fab_ext_container=rootView.findViewById(R.id.fab_ext_container);

        listView = rootView.findViewById(R.id.listview_list);
        // The scroll code casts to this linear layout manager for scrollToPositionWithOffset.
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        listView.setAlwaysDrawnWithCacheEnabled(true);
        listView.setDrawingCacheEnabled(true);
        listView.addItemDecoration(new SpacesItemDecoration(0));
        // Scrolling down by more than 30 pixels in one event slides the extra buttons down by
        // twice their height, and scrolling up by more than 10 slides them back, each only from a
        // settled state. Example: a container 120 pixels tall moves 240 down and then 240 up,
        // returning to where it started.
        listView.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dy > 30 && fab_layout_display > 0) {
                    fab_layout_display = 0; // animating
                    fab_ext_container.animate()
                            .translationYBy(fab_ext_container.getHeight() * 2)
                            .setDuration(300)
                            .withEndAction(new Runnable() {
                                public void run() {
                                    fab_layout_display = -1;
                                }
                            }).start();
                } else if (dy < -10 && fab_layout_display < 0) {
                    fab_layout_display = 0; // animating
                    fab_ext_container.animate()
                            .translationYBy(fab_ext_container.getHeight() * -2)
                            .setDuration(300)
                            .withEndAction(new Runnable() {
                                public void run() {
                                    fab_layout_display = 1;
                                }
                            }).start();
                }
            }
        });

        scrollView = rootView.findViewById(R.id.no_list_widget);

        // The fast scroller's bubble stays hidden.
        fastScroller.setBubbleVisible(false);
        // These copies must come before list building, since the file paths, the format branches
        // and the popups read them.
        systemUiVisibility = activity.systemui_int;
        default_alertDialog_theme=activity.default_alertDialog_theme;
        mBookMd5 = activity.mBookMd5;
        mBookFormat = activity.mBookFormat;
        epub_list_info_array = activity.epub_list_info_array;
        epub_total_chapter_size = activity.epub_total_chapter_size;

        // Popup for choosing the detection method; it is filled and created only in the text
        // branch.
        final CustomPopupWindow customPopupWindowSpinner = new CustomPopupWindow(activity, systemUiVisibility);

        TypedValue typedValue_Select = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.chapterSelectedBackgroundColor, typedValue_Select, true);
        TypedValue typedValue_Default = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.selectableItemBackground, typedValue_Default, true);

        // Resolved once per view creation and used by every bind.
        SelectColor = typedValue_Select.data;
        DefaultColor = typedValue_Default.resourceId;

        // Only the existence of the "_list" file is checked. Its entries come from the host's
        // chapter_index_map, which this field then shares.
        if (mBookFormat == 0) {
            File chapter_file_read = new File(getActivity().getExternalFilesDir(null).getAbsolutePath() + "/Book_Data/" + mBookMd5 + "/" + mBookMd5.substring(0, 8) + "_list");
            if (chapter_file_read.exists()) {
                //has
                index_map = activity.chapter_index_map;
                String[] temp_titleList = new String[index_map.size()];
                depth_sum = 0;
                for (int i = 0; i < temp_titleList.length; i++) {
                    temp_titleList[i] = index_map.get(i).get(0);
                }

                if (((TxtReader) getActivity().getApplicationContext()).auto_add_chapter_number == 1) {
                    //Replace with added title
                    if (ProcessText.NoIndexDetect(temp_titleList)) {
                        for (int i = 0; i < temp_titleList.length; i++) {
                            temp_titleList[i] = (i + 1) + "" + temp_titleList[i];
                        }
                    }
                }
                // Same derivation as refresh_listview_UI_via_this_indexmap: display titles,
                // optional numbering, depths, groups, an adapter with empty depths, then the
                // scroll.
                int[] depth = create_depth_via_title_array(temp_titleList);
                adapter = new ListAdapter(getActivity(), temp_titleList, new int[]{}, get_chapter_group(temp_titleList, depth));
                listView.setAdapter(adapter);
                adapter.notifyDataSetChanged();  //update data
                //scroll
                mProgress_i = activity.mBookProgress_next;
                for (int i = 0; i < index_map.size(); i++) {
                    if (mProgress_i > Integer.valueOf(index_map.get(i).get(1))) {
                        int next = i + 1;
                        if (next >= index_map.size()) {
                            try {
                                ((LinearLayoutManager) listView.getLayoutManager()).scrollToPositionWithOffset(get_real_position_of_expandable_recyclerview(i)[0], 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        } else if (Integer.valueOf(index_map.get(next).get(1)) >= mProgress_i) {
                            try {
                                ((LinearLayoutManager) listView.getLayoutManager()).scrollToPositionWithOffset(get_real_position_of_expandable_recyclerview(i)[0], 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                    }
                }
                Log.i("debug", "adapter set!");
                scrollView.setVisibility(View.GONE);
                fastScroller.setVisibility(View.VISIBLE);
                floatingActionButton.setVisibility(View.VISIBLE);
                floatingActionButton_search.setVisibility(View.VISIBLE);
            } else {
                // With no saved list yet, the detection panel is shown and the list controls are
                // hidden until a scan or a manual addition builds one.
                scrollView.setVisibility(View.VISIBLE);
                fastScroller.setVisibility(View.GONE);
                floatingActionButton.setVisibility(View.GONE);
                floatingActionButton_search.setVisibility(View.GONE);
            }
            final TextView chapter_detect_method_textview =
                    rootView.findViewById(R.id.chapter_detect_method_textview);
            final TextView chapter_detect_example_textview =
                    rootView.findViewById(R.id.chapter_detect_example_textview);
            // One example text per detection code 0 to 14, indexed by current_request_code, so its
            // length must match the fifteen menu entries added below.
            final String[] example_str = {"",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "", ""};
            chapter_detect_example_textview.setText(example_str[current_request_code]);
            customPopupWindowSpinner.setTitle("選擇偵測方法：");
            customPopupWindowSpinner.addMenu("", 0, 0);
            customPopupWindowSpinner.addMenu("", 1, 0);
            customPopupWindowSpinner.addMenu("", 2, 0);
            customPopupWindowSpinner.addMenu("", 3, 0);
            customPopupWindowSpinner.addMenu("", 4, 0);
            customPopupWindowSpinner.addMenu("數字開頭搜尋法(1、2、3)", 5, 0);
            customPopupWindowSpinner.addMenu("數字開頭搜尋法(一、二、參)", 6, 0);
            customPopupWindowSpinner.addMenu("數字開頭搜尋法(1、二、參)", 7, 0);
            customPopupWindowSpinner.addMenu("", 8, 0);
            customPopupWindowSpinner.addMenu("", 9, 0);
            customPopupWindowSpinner.addMenu("", 10, 0);
            customPopupWindowSpinner.addMenu("", 11, 0);
            customPopupWindowSpinner.addMenu("星星符號開頭(★☆)", 12, 0);
            customPopupWindowSpinner.addMenu("中括號夾注(【2章】［卷一］)", 13, 0);
            customPopupWindowSpinner.addMenu("", 14, 0);
            customPopupWindowSpinner.create();
            chapter_detect_method_textview.setText(customPopupWindowSpinner.findMenuTitle(current_request_code));
            // Picking a method closes the popup dialog, stores the method's code, and shows its
            // title and example.
            customPopupWindowSpinner.setOnItemSelectedListener(new CustomPopupWindow.onItemSelectedListener() {
                @Override
                public void onClick(View view, String title, int request_code, int select_position, Dialog dialog_to_dismiss) {
                    if (dialog_to_dismiss != null) {
                        dialog_to_dismiss.dismiss();
                    }
                    current_request_code = request_code;
                    chapter_detect_method_textview.setText(title);
                    chapter_detect_example_textview.setText(example_str[request_code]);
                }
            });
            chapter_detect_method_textview.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    customPopupWindowSpinner.show();
                }
            });

            Button butt_find_list = rootView.findViewById(R.id.button_find_list);
            butt_find_list.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("StaticFieldLeak")
                @Override
                public void onClick(View view) {
                    // The method code travels as the bytes of its decimal text; doInBackground
                    // turns it back into a string for its switch.
                    new find_list_in_book().execute(new byte[][]{BaseActivity.StringtoByte(String.valueOf(current_request_code))});
                }
            });
            Button butt_add_chapter = rootView.findViewById(R.id.button_add_chapter);
            butt_add_chapter.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    add_chapter(activity);
                }
            });
            // The detection panel's contents are shown only for text books.
            layout.setVisibility(View.VISIBLE);
        } else if (mBookFormat == 1) {
            // EPUB chapters come from the book's "_chapter" file; an empty or absent file leaves
            // the no-list panel showing.
            File chapter_file_read = new File(getActivity().getExternalFilesDir(null).getAbsolutePath() + "/Book_Data/" + mBookMd5 + "/" + mBookMd5.substring(0, 8) + "_chapter");
            if (chapter_file_read.exists() && chapter_file_read.length() != 0) {
                // index_map is cleared and rebuilt from the file, one entry per line.
                index_map.clear();

                depth_sum = 0;

                // The whole file is read and split into lines, and each line's fields are split
                // again.
                String[] temp_string = BaseActivity.fast_split(BaseActivity.BytetoString(BaseActivity.readFile_bg(getActivity().getExternalFilesDir(null).getAbsolutePath() + "/Book_Data/" + mBookMd5 + "/" + mBookMd5.substring(0, 8) + "_chapter")) ,"\n");
                String[] temp_titleList = new String[temp_string.length];
                int[] depth = new int[temp_string.length];
                for (int i = 0; i < temp_string.length; i++) {
                    // Fields used per line: [0] chapter index, [2] depth, [3] title, [5] jump
                    // target, and an optional [6] in-chapter fraction that defaults to "0.0". Each
                    // entry built here therefore has four elements, which the EPUB row binding
                    // reads.
                    String[] each_row_data = BaseActivity.fast_split(temp_string[i],"");
                    List<String> list_adding = new ArrayList<String>();
                    list_adding.add(each_row_data[3]); //title
                    list_adding.add(each_row_data[0]); //index
                    list_adding.add(each_row_data[5]); //anchor
                    if (each_row_data.length >= 7) {
                        list_adding.add(each_row_data[6]); //percent_Main
                    } else {
                        list_adding.add("0.0"); //percent_Main
                    }
                    //Put in
                    index_map.add(list_adding);
                    depth[i] = Integer.valueOf(each_row_data[2]);
                    temp_titleList[i] = each_row_data[3];
                    // depth_sum becomes the sum of the file's depths; 0 makes get_chapter_group
                    // build one flat group.
                    depth_sum = depth_sum + depth[i];
                }

                // Unlike text books, the adapter receives the real depths, so rows show them.
                adapter = new ListAdapter(getActivity(), temp_titleList, depth, get_chapter_group(temp_titleList, depth));
                listView.setAdapter(adapter);
                adapter.notifyDataSetChanged();  //update data
                //scroll
                mProgress_i = ((PlainTextViewActivity) getActivity()).mBookProgress;
                // Same EPUB rule as refresh_listview: every entry in the current chapter scrolls
                // in turn, and the last one wins.
                for (int i = 0; i < index_map.size(); i++) {
                    if (mProgress_i == Integer.valueOf(index_map.get(i).get(1))) {
                        try {
                            ((LinearLayoutManager) listView.getLayoutManager()).scrollToPositionWithOffset(get_real_position_of_expandable_recyclerview(i)[0], 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                Log.i("debug", "adapter set!");
                scrollView.setVisibility(View.GONE);
                fastScroller.setVisibility(View.VISIBLE);
                floatingActionButton_search.setVisibility(View.VISIBLE);
            } else {
                scrollView.setVisibility(View.VISIBLE);
                fastScroller.setVisibility(View.GONE);
                floatingActionButton_search.setVisibility(View.GONE);
            }
            // EPUB lists are not detected or cleared here, so the detection panel and the clear
            // button stay hidden.
            layout.setVisibility(View.GONE);
            floatingActionButton.setVisibility(View.GONE);
        }
        fastScroller.attachRecyclerView(listView);

        // Same listener and reverse toggling as in refresh_listview_UI_via_this_indexmap.
        if (adapter != null) {
            //compact
            adapter.setOnGroupExpandCollapseListener(new GroupExpandCollapseListener() {
                @Override
                public void onGroupExpanded(ExpandableGroup group) {
                    ChapterGroup mGroup = ((ChapterGroup) group);
                    mGroup.setTitle("" + mGroup.default_init_title);
                    mGroup.expand = true;
                }

                @Override
                public void onGroupCollapsed(ExpandableGroup group) {
                    ChapterGroup mGroup = ((ChapterGroup) group);
                    mGroup.setTitle("" + mGroup.default_init_title);
                    mGroup.expand = false;
                }
            });
            for (int i = adapter.getGroups().size() - 1; i >= 0; i--) {
                adapter.toggleGroup(i);
            }
        }
        // Clear button. After confirmation it shows an empty list and the detection panel,
        // collapses the search bar, empties index_map, deletes the "_list" file and sends the host
        // the background message "del_chapter".
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), default_alertDialog_theme);
                builder.setTitle("")
                        .setMessage("確定清除目錄？之後可再重新生成。")
                        .setPositiveButton("", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //reset
                                ListAdapter adapter_temp = new ListAdapter(getActivity(), new String[]{}, new int[]{}, get_chapter_group(new String[]{}, new int[]{}));
                                listView.setAdapter(adapter_temp);
                                adapter_temp.notifyDataSetChanged();
                                scrollView.setVisibility(View.VISIBLE);
                                fastScroller.setVisibility(View.GONE);
                                floatingActionButton.setVisibility(View.GONE);
                                floatingActionButton_search.setVisibility(View.GONE);
                                LinearLayout layout = getActivity().findViewById(R.id.edittext_layout);
                                if (layout.getVisibility() == View.VISIBLE) {
                                    showViewAnimationByHeightChange(layout, 250, View.GONE);
                                }

                                // When index_map is the host's list (taken in onCreateView),
                                // clearing it also empties the host's copy.
                                index_map.clear();
                                try {
                                    File chapter_file = new File(getActivity().getExternalFilesDir(null).getAbsolutePath() + "/Book_Data/" + mBookMd5 + "/" + mBookMd5.substring(0, 8) + "_list");
                                    if (chapter_file.exists()) {
                                        //Delete
                                        chapter_file.delete();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // The host is told after the local list and the file are gone.
                                mListener.onFragmentInteractionBackground(new String[]{"del_chapter"});
                            }
                        })
                        .setNegativeButton("", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //do nothing
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                //cancel to do nothing!
                            }
                        });


                final AlertDialog dialog = builder.create();
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE); // Set not focusable
                dialog.show();
                dialog.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
        });

        final TextView textView_search_chapter_result = rootView.findViewById(R.id.textView_search_chapter_result);
        // Toggles the search bar. Closing it also resets the search state and clears the result
        // label and the input, so the next search starts from the first match.
        floatingActionButton_search.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                LinearLayout layout = rootView.findViewById(R.id.edittext_layout);
                if (layout.getVisibility() == View.VISIBLE) {
                    showViewAnimationByHeightChange(layout, 250, View.GONE);
                    // An empty keyword also turns off title highlighting in the rows.
                    keyword_chapter = "";
                    keyword_search_match_total = 0;
                    keyword_search_postition = -1;
                    textView_search_chapter_result.setText("");
                    editText_searchChapter.setText("");
                } else {
                    layout.setVisibility(View.VISIBLE);
                    showViewAnimationByHeightChange(layout, 250, View.VISIBLE);
                }
            }
        });

        floatingActionButton_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    ((PlainTextViewActivity) getActivity()).close_tab_layout();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        // The watcher does nothing; searches start only from the keyboard action and the
        // previous/next buttons.
        editText_searchChapter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The keyboard shows a search key, which triggers onEditorAction below.
        editText_searchChapter.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        editText_searchChapter.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event) {
                // The keyword is lowercased so that matching and highlighting ignore case. A new
                // search always shows the first match.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    keyword_chapter = v.getEditableText().toString().toLowerCase();
                    search_chapter(textView_search_chapter_result, editText_searchChapter, 1);
                }
                return false;
            }
        });
        // The Enter key's release is consumed, so nothing else handles it; the search itself runs
        // from the IME search action.
        editText_searchChapter.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    //Ignore
                    return true;
                } else {
                    return false;
                }
            }
        });
        Button button_search_found_prev = rootView.findViewById(R.id.textView_search_found_prev);
        Button button_search_found_next = rootView.findViewById(R.id.textView_search_found_next);
        // Previous match. With the same keyword and more than one match, the position steps back.
        // From 1 it reaches 0, which search_chapter shows only as a wrap notice, and the next
        // press jumps to the last match. Example with 3 matches starting at 3: 2, 1, notice, 3. A
        // changed keyword, or at most one match, restarts at match 1 with the total reset to -1
        // for a recount.
        button_search_found_prev.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String current_keyword = editText_searchChapter.getEditableText().toString().toLowerCase();
                // Comparing against keyword_chapter tells a repeated press from a changed keyword.
                if (keyword_chapter.equals(current_keyword)) {
                    //Keyword same
                    if (keyword_search_match_total > 1) {
                        if (keyword_search_postition - 1 < 0) {
                            keyword_search_postition = keyword_search_match_total;
                        } else {
                            keyword_search_postition = keyword_search_postition - 1;
                        }
                    } else {
                        keyword_search_postition = 1;
                        keyword_search_match_total = -1;
                    }
                } else {
                    keyword_search_postition = 1;
                    keyword_search_match_total = -1;
                }
                keyword_chapter = current_keyword;
                search_chapter(textView_search_chapter_result, editText_searchChapter, keyword_search_postition);
            }
        });
        // Next match, mirroring the previous button: with 3 matches starting at 1, the position
        // goes 2, 3, then 0 (the wrap notice only), then 1.
        button_search_found_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String current_keyword = editText_searchChapter.getEditableText().toString().toLowerCase();
                if (keyword_chapter.equals(current_keyword)) {
                    //Keyword same
                    if (keyword_search_match_total > 1) {
                        if (keyword_search_postition + 1 > keyword_search_match_total) {
                            keyword_search_postition = 0;
                        } else {
                            keyword_search_postition = keyword_search_postition + 1;
                        }
                    } else {
                        keyword_search_postition = 1;
                        keyword_search_match_total = -1;
                    }
                } else {
                    keyword_search_postition = 1;
                    keyword_search_match_total = -1;
                }
                keyword_chapter = current_keyword;
                search_chapter(textView_search_chapter_result, editText_searchChapter, keyword_search_postition);
            }
        });


        return rootView;
    }


    /**
     * Lowercased keyword of the last search. While it is non-empty, the adapter also highlights it
     * in titles.
     */
    String keyword_chapter = "";
    /**
     * 1-based number of the match last shown; 0 means a wrap notice is pending, and -1 means no
     * match.
     */
    int keyword_search_postition = -1;
    /**
     * Number of matching titles counted by the last search, or -1 to mark it stale.
     */
    int keyword_search_match_total = 0;

    /**
     * Finds the result_position-th title in index_map that matches keyword_chapter, counting from
     * 1. Position 0 only shows the wrap notice and returns; negative positions become 1. The loop
     * visits every entry, so keyword_search_match_total ends up holding the full count. When no
     * match has that number a toast says so, and with no match at all the position becomes -1. The
     * label shows "(position/total)", or "(-1/0)" when nothing matched.
     */
    public void search_chapter(TextView textView_search_chapter_result, EditText editText_searchChapter, int result_position) {
        if (result_position == 0) {
            try {
                ((PlainTextViewActivity) getActivity()).toast_short("開始循環搜尋下一個！");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        if (result_position < 0) {
            result_position = 1;
        }
        // An empty keyword does nothing and leaves the label and counters unchanged.
        if (!keyword_chapter.equals("")) {
            int found_times = 0;
            String sys_info = "";
            boolean found = false;
            boolean found_positive = false;
            for (int i = 0; i < index_map.size(); i++) {
                String current_title = index_map.get(i).get(0).toLowerCase();
                // Titles are lowercased like the keyword; MainActivity.keyword_match decides what
                // counts as a match.
                if (MainActivity.keyword_match(current_title, keyword_chapter)) {
                    found_positive = true;
                    found_times++;
                    if (found_times == result_position) {
                        keyword_search_postition = result_position;
                        found = true;
                        try {
                            // Redrawing first updates the highlighted titles for the new keyword.
                            refresh_listview();
                            int[] temp_realposition = get_real_position_of_expandable_recyclerview(i);
                            //Support Expand ListView
                            if (adapter != null) {
                                // A collapsed group is expanded first, since its children have no
                                // row to scroll to. The row is then computed again, because the
                                // expansion shifts everything below the group.
                                if (temp_realposition[1] >= 0) {
                                    ChapterGroup _g = (ChapterGroup) adapter.getGroups().get(temp_realposition[1]);
                                    if (!_g.expand) {
                                        // thoughtbot 1.0 toggles by flat position; the group is collapsed here,
                                        // so [0] is the group's own flat position.
                                        adapter.toggleGroup(temp_realposition[0]);
                                        _g.expand = true;
                                    }
                                }
                            }

                            ((LinearLayoutManager) listView.getLayoutManager()).scrollToPositionWithOffset(get_real_position_of_expandable_recyclerview(i)[0], 0);
                            ((PlainTextViewActivity) getActivity()).toast_short("" + (i + 1) + "項含有此字串！");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            //find
            keyword_search_match_total = found_times;
            if (!found) {
                sys_info = "" + result_position + "";
                if (!found_positive) {
                    sys_info = "找不到目標章節！沒有任何一個章節命中關鍵字。";
                    keyword_search_postition = -1;
                }
                try {
                    ((PlainTextViewActivity) getActivity()).toast_short(sys_info);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            textView_search_chapter_result.setText("(" + (found_positive ? (String.valueOf(result_position)) : ("-1")) + "/" + found_times + ")");
            //focus
            editText_searchChapter.requestFocus();
        }
    }

    /**
     * Shared by every call to showViewAnimationByHeightChange, which refuses to start while it is
     * running, so quick taps cannot run two height animations on the bar at once.
     */
    ValueAnimator view_ValueAnimator = new ValueAnimator();

    /**
     * Slides view open or closed by animating its layout height between 0 and its measured natural
     * height over mAnimDuration milliseconds; visible must be View.VISIBLE or View.GONE. Opening
     * ends by focusing the search field inside view and showing the keyboard. Closing ends by
     * setting view to GONE and hiding the keyboard 300 milliseconds later. The layout height is
     * left at the final animated value.
     */
    public void showViewAnimationByHeightChange(final View view, final int mAnimDuration, final int visible) {
        if ((view_ValueAnimator != null) && view_ValueAnimator.isRunning()) {
            return;
        }
        // The view must be visible for the opening animation to be seen. Measuring with
        // UNSPECIFIED yields the height its content wants, whatever its current layout height.
        view.setVisibility(View.VISIBLE);
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int measuredHeight = view.getMeasuredHeight();
        if (visible == View.VISIBLE) {
            view_ValueAnimator = ValueAnimator.ofInt(0, measuredHeight);
        } else {
            view_ValueAnimator = ValueAnimator.ofInt(measuredHeight, 0);
        }
        // Each frame writes the animated value into the layout height and requests a new layout.
        view_ValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                view.requestLayout();
            }
        });
        view_ValueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                if (view != null) {
                    if (visible == View.VISIBLE) {
                        view.setVisibility(View.VISIBLE);
                        view.requestFocus();
                    }
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (view != null) {
                    // The view is hidden only once the collapse ends, so the bar shrinks while
                    // still visible.
                    if (visible == View.GONE) {
                        view.setVisibility(View.GONE);
                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (view != null) {
                                        InputMethodManager imm = (InputMethodManager) ((PlainTextViewActivity) getActivity()).getSystemService(Activity.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 300);//delay
                    } else if (visible == View.VISIBLE) {
                        //try to focus and See
                        try {
                            // The search field is looked up inside view; if it is not there, the
                            // exception is only logged.
                            EditText editText_chapter_search = view.findViewById(R.id.searchChapterTextEditText);
                            editText_chapter_search.requestFocus();
                            InputMethodManager imm = (InputMethodManager) ((PlainTextViewActivity) getActivity()).getSystemService(Activity.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(editText_chapter_search, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        view_ValueAnimator.setDuration(mAnimDuration);
        view_ValueAnimator.start();
    }

    /**
     * Keeps the host as mListener when it implements the interface.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    /**
     * Renders the groups from get_chapter_group. Group headers and children each bind their entry
     * from index_map: the progress percentage, current-position highlighting, keyword
     * highlighting, a per-row popup menu and click handling. titleList holds the display titles,
     * possibly numbered; depth is empty for text books and per-title for EPUB books.
     */
    public class ListAdapter
            extends ExpandableRecyclerViewAdapter<ListViewHolder, SubListViewHolder> {
        private Context mContext;
        private String[] titleList = new String[]{};
        private int[] depth = new int[]{};
        private LayoutInflater mInflater;

        /**
         * The groups go to the library; titleList and depth are indexed by title index.
         */
        public ListAdapter(Context mContext_b, String[] title_data, int[] depth_data, List<ChapterGroup> chapterGroups) {
            super(chapterGroups);
            mContext = mContext_b;
            titleList = title_data;
            depth = depth_data;
            mInflater = LayoutInflater.from(mContext_b);
        }

        /**
         * Group headers and children use different row layouts.
         */
        @Override
        public ListViewHolder onCreateGroupViewHolder(ViewGroup parentViewGroup, int viewType) {
            View view = mInflater.inflate(R.layout.listviewitem_chapter, parentViewGroup, false);
            return new ListViewHolder(view);
        }

        @Override
        public SubListViewHolder onCreateChildViewHolder(ViewGroup childViewGroup, int viewType) {
            View view = mInflater.inflate(R.layout.listviewitem_subchapter, childViewGroup, false);
            return new SubListViewHolder(view);
        }

        /**
         * Binds a group header. position is the group's index: the title index of the heading
         * entry, or 0 for the book-name group. It selects the index_map entry used for the menu,
         * the percentage and the highlight. The popup menu is refilled on every bind and emptied
         * in onViewRecycled.
         */
        @Override
        public void onBindGroupViewHolder(final ListViewHolder holder, final int parentPosition, ExpandableGroup group) {
            final PlainTextViewActivity activity = (PlainTextViewActivity) getActivity();
            final int position = ((ChapterGroup) group).index;
            final String title = ((ChapterGroup) group).title;
            mBookTextLength = activity.mBookTextLength;
            // An empty depth array, as for text books, shows depth 0 for every row.
            int current_depth = (depth.length != 0) ? depth[position] : 0;

            holder.mPostion = position;
            final CustomPopupWindow customPopupWindow = holder.customPopupWindow;
            customPopupWindow.setTitle("" + title);
            customPopupWindow.addMenu("", 0, position);  //First
            // Only text books get the edit entries; EPUB rows offer code 0 alone.
            if (mBookFormat == 0) {
                customPopupWindow.addMenu("", 1, position);
                customPopupWindow.addMenu("", 2, position);
                customPopupWindow.addMenu("", 4, position);
            }
            // A chosen item goes through onContextItemSelected with the entry index, and then the
            // popup dialog closes.
            customPopupWindow.setOnItemSelectedListener(new CustomPopupWindow.onItemSelectedListener() {
                @Override
                public void onClick(View view, String item_title, int request_code, int select_position, Dialog dialog_to_dismiss) {
                    TabFragmentList.this.onContextItemSelected(request_code, select_position);
                    if (dialog_to_dismiss != null) {
                        dialog_to_dismiss.dismiss();
                    }
                }
            });
            // Fetched from the host again while still null; the EPUB percentage below indexes it.
            if (epub_list_info_array == null) {
                try {
                    epub_list_info_array = ((PlainTextViewActivity) getActivity()).epub_list_info_array;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            holder.mChapterTitle.setText(((ChapterGroup) group).title);
            // Each space-separated keyword is located at its first occurrence in the lowercased
            // title; when several start at the same place, the longest wins. Spans are then
            // painted from left to right, skipping a word that ends before the previous painted
            // span ends. Example: title "abcdef" with keyword "abcd b": "abcd" at 0 paints 0–4,
            // and "b" at 1 ends at 2, before 4, so it is skipped.
            if (!keyword_chapter.equals("") && MainActivity.keyword_match(title.toLowerCase(), keyword_chapter)) {
                //Highlight Word
                String[] splitted_keyword = ProcessText.google_split(keyword_chapter, ' ');
                List<Integer> texts_index = new ArrayList<Integer>();
                Map sp_map = new HashMap();
                for (String single_keyword_item : splitted_keyword) {
                    String keyword_item = single_keyword_item.trim();
                    if (!keyword_item.equals("")) {
                        int current_pos = title.toLowerCase().indexOf(keyword_item);
                        if (current_pos >= 0) {
                            if (sp_map.containsKey(current_pos)) {
                                //current_pos same .
                                if (((int) sp_map.get(current_pos)) < keyword_item.length()) {
                                    //Override Old
                                    sp_map.put(current_pos, keyword_item.length());
                                }

                            } else {
                                sp_map.put(current_pos, keyword_item.length());
                            }
                            texts_index.add(current_pos);
                        }
                    }
                }
                // Sorting the start offsets lets painting proceed from left to right.
                Collections.sort(texts_index); //Sort
                SpannableString spannable_text = new SpannableString(title);
                int select_left_min_pos = 0;
                for (int index_pos = 0, len = texts_index.size(); index_pos < len; index_pos++) {
                    if (sp_map.containsKey(texts_index.get(index_pos))) {
                        int current_left_pos = texts_index.get(index_pos);
                        int current_len = ((int) sp_map.get(texts_index.get(index_pos)));
                        int current_right_pos = current_left_pos + current_len;
                        if (current_right_pos >= select_left_min_pos) {
                            spannable_text.setSpan(new ForegroundColorSpan(0xFFFF4000), current_left_pos, current_right_pos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spannable_text.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), current_left_pos, current_right_pos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                            select_left_min_pos = current_right_pos;

                        }
                    }
                }

                holder.mChapterTitle.setText(spannable_text);
            }
            // The default background is set first, so a recycled row loses any fill or outline
            // from its previous entry.
            holder.mItemRoot.setBackgroundResource(DefaultColor);
            holder.mDepth.setText(BaseActivity.str_force_pad_left_str(current_depth, ""));
            boolean set_color = false;
            if (mBookFormat == 0) {
                mProgress_i = activity.mBookProgress_next;
                // The text percentage is offset × 100 / mBookTextLength, rounded to two places:
                // offset 2500 in a 10000-character book gives 25.0.
                holder.mChapterProgess.setText(ProcessText.get_percent_str_short(String.valueOf(BaseActivity.round(BaseActivity.str_to_int(index_map.get(position).get(1)) * 100.0 / mBookTextLength, 2))) + " %");
                // Same current-chapter rule as refresh_listview. set_color records the fill so
                // that the outline below is not drawn over it.
                if (mProgress_i > Integer.valueOf(index_map.get(position).get(1))) {
                    if (position + 1 < index_map.size()) {
                        if (Integer.valueOf(index_map.get(position + 1).get(1)) >= mProgress_i) {
                            holder.mItemRoot.setBackgroundColor(SelectColor);
                            set_color = true;
                        }
                    } else {
                        holder.mItemRoot.setBackgroundColor(SelectColor);
                        set_color = true;
                    }
                }
            } else {
                //Epub
                mProgress_i = activity.mBookProgress;

                // EPUB entries use their chapter index; -1 has no table row and shows a
                // placeholder.
                int chapter_position = Integer.valueOf(index_map.get(position).get(1));
                double percent_raw = 0; //percent_Main
                // Entries built from the chapter file have four elements; shorter ones count as
                // fraction 0.
                if (index_map.get(position).size() >= 4) {
                    percent_raw = Double.valueOf(index_map.get(position).get(3));
                }
                // Example: column 5 = 2000, column 4 = 1000, fraction 0.5 and total 10000 give
                // (2000 + 500) × 100 / 10000 = 25.
                if (chapter_position != -1) {
                    holder.mChapterProgess.setText(ProcessText.get_percent_str_short(String.valueOf(BaseActivity.round(
                            (BaseActivity.str_to_int(epub_list_info_array[chapter_position][5]) + BaseActivity.str_to_int(epub_list_info_array[chapter_position][4]) * percent_raw) * 100.0 / epub_total_chapter_size, 2)))
                            + " %");
                } else {
                    holder.mChapterProgess.setText("--.--%");
                }
                // The header is filled when its own chapter index equals the reading chapter.
                if (mProgress_i == chapter_position) {
                    holder.mItemRoot.setBackgroundColor(SelectColor);
                    set_color = true;
                }
            }
            // A collapsed group whose children hold the current position gets a 10-pixel outline
            // in the highlight color instead of a fill.
            if (!((ChapterGroup) group).expand && group.getItemCount() != 0 && !set_color) {
                // Collapsed group: outline it when the current position lies inside one of its children
                if (mBookFormat != 0) {
                    // EPUB: the outline is drawn when any child's chapter index equals the reading
                    // chapter.
                    mProgress_i = activity.mBookProgress;
                    for (int i = 0; i < group.getItemCount(); i++) {
                        int current_index = ((Chapter) group.getItems().get(i)).index;
                        int current_chapter_progress = BaseActivity.str_to_int(index_map.get(current_index).get(1));
                        if (mProgress_i == current_chapter_progress) {
                            final ShapeDrawable shapeDrawable1 = new ShapeDrawable();
                            shapeDrawable1.setShape(new RectShape());
                            shapeDrawable1.getPaint().setColor(SelectColor);
                            shapeDrawable1.getPaint().setStrokeWidth(10f);
                            shapeDrawable1.getPaint().setStyle(Paint.Style.STROKE);
                            holder.mItemRoot.setBackground(shapeDrawable1);
                            break;
                        }
                    }
                } else {
                    mProgress_i = activity.mBookProgress_next;
                    // Text: the position must be past the header's offset and not past the start
                    // of the entry after the group's last child; a group that ends at the final
                    // entry has no upper bound. Example: header at 1000, last child entry 7, entry
                    // 8 at 5000, position 3000: the group is outlined.
                    if ((mProgress_i > BaseActivity.str_to_int(index_map.get(position).get(1)))) {
                        // max_pos is the entry index of the group's last child.
                        int max_pos = ((Chapter) group.getItems().get(group.getItemCount() - 1)).index; //size
                        if (max_pos + 1 < index_map.size()) {
                            if (BaseActivity.str_to_int(index_map.get(max_pos + 1).get(1)) >= mProgress_i) {


                                final ShapeDrawable shapeDrawable = new ShapeDrawable();
                                shapeDrawable.setShape(new RectShape());
                                shapeDrawable.getPaint().setColor(SelectColor);
                                shapeDrawable.getPaint().setStrokeWidth(10f);
                                shapeDrawable.getPaint().setStyle(Paint.Style.STROKE);
                                holder.mItemRoot.setBackground(shapeDrawable);
                            }
                        } else {

                            final ShapeDrawable shapeDrawable = new ShapeDrawable();
                            shapeDrawable.setShape(new RectShape());
                            shapeDrawable.getPaint().setColor(SelectColor);
                            shapeDrawable.getPaint().setStrokeWidth(10f);
                            shapeDrawable.getPaint().setStyle(Paint.Style.STROKE);
                            holder.mItemRoot.setBackground(shapeDrawable);

                        }
                    }
                }
            }
            // A group with no children jumps straight to its entry. Otherwise the click goes to
            // the group holder, which the library uses to expand or collapse the group.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (group.getItemCount() == 0) {
                        // A group without children jumps directly
                        jump_chapter_by_position_with_hint(position);
                    } else {
                        holder.onClick(holder.itemView);
                    }
                }
            });
            // A long click builds and shows the holder's popup.
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View mHolderView) {
                    holder.customPopupWindow.create();
                    holder.customPopupWindow.show();
                    // Consumed, so the release does not also click the row and jump.
                    return true;
                }
            });
        }

        /**
         * Binds a child row. position is the Chapter's index into index_map and titleList. The
         * menu adds code 3 (flag as volume) where headers add code 4, and a click always goes
         * through the jump confirmation.
         */
        @Override
        public void onBindChildViewHolder(final SubListViewHolder holder, final int flatPosition, ExpandableGroup group, final int childIndex) {
            final PlainTextViewActivity activity = (PlainTextViewActivity) getActivity();
            final int position = ((ChapterGroup) group).getItems().get(childIndex).index;
            // Children show the display title from titleList, which may carry the added chapter
            // number.
            final String title = titleList[position];
            mBookTextLength = activity.mBookTextLength;
            int current_depth = (depth.length != 0) ? depth[position] : 0;

            holder.mPostion = position;
            final CustomPopupWindow customPopupWindow = holder.customPopupWindow;
            customPopupWindow.setTitle("" + title);
            customPopupWindow.addMenu("", 0, position);  //First
            if (mBookFormat == 0) {
                customPopupWindow.addMenu("", 1, position);
                customPopupWindow.addMenu("", 2, position);
                customPopupWindow.addMenu("", 3, position);
            }
            customPopupWindow.setOnItemSelectedListener(new CustomPopupWindow.onItemSelectedListener() {
                @Override
                public void onClick(View view, String item_title, int request_code, int select_position, Dialog dialog_to_dismiss) {
                    TabFragmentList.this.onContextItemSelected(request_code, select_position);
                    if (dialog_to_dismiss != null) {
                        dialog_to_dismiss.dismiss();
                    }
                }
            });
            if (epub_list_info_array == null) {
                try {
                    epub_list_info_array = ((PlainTextViewActivity) getActivity()).epub_list_info_array;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            holder.mChapterTitle.setText(title);
            if (!keyword_chapter.equals("") && MainActivity.keyword_match(title.toLowerCase(), keyword_chapter)) {
                //Highlight Word
                String[] splitted_keyword = ProcessText.google_split(keyword_chapter, ' ');
                List<Integer> texts_index = new ArrayList<Integer>();
                Map sp_map = new HashMap();
                for (String single_keyword_item : splitted_keyword) {
                    String keyword_item = single_keyword_item.trim();
                    if (!keyword_item.equals("")) {
                        int current_pos = title.toLowerCase().indexOf(keyword_item);
                        if (current_pos >= 0) {
                            if (sp_map.containsKey(current_pos)) {
                                //current_pos same .
                                if (((int) sp_map.get(current_pos)) < keyword_item.length()) {
                                    //Override Old
                                    sp_map.put(current_pos, keyword_item.length());
                                }

                            } else {
                                sp_map.put(current_pos, keyword_item.length());
                            }
                            texts_index.add(current_pos);
                        }
                    }
                }
                Collections.sort(texts_index); //Sort
                SpannableString spannable_text = new SpannableString(title);
                int select_left_min_pos = 0;
                for (int index_pos = 0, len = texts_index.size(); index_pos < len; index_pos++) {
                    if (sp_map.containsKey(texts_index.get(index_pos))) {
                        int current_left_pos = texts_index.get(index_pos);
                        int current_len = ((int) sp_map.get(texts_index.get(index_pos)));
                        int current_right_pos = current_left_pos + current_len;
                        if (current_right_pos >= select_left_min_pos) {
                            spannable_text.setSpan(new ForegroundColorSpan(0xFFFF4000), current_left_pos, current_right_pos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spannable_text.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), current_left_pos, current_right_pos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                            select_left_min_pos = current_right_pos;

                        }
                    }
                }

                holder.mChapterTitle.setText(spannable_text);
            }
            holder.mItemRoot.setBackgroundResource(DefaultColor);
            holder.mDepth.setText(BaseActivity.str_force_pad_left_str(current_depth, ""));
            // The text percentage and highlight follow the same rules as the group header.
            if (mBookFormat == 0) {
                mProgress_i = activity.mBookProgress_next;
                holder.mChapterProgess.setText(ProcessText.get_percent_str_short(String.valueOf(BaseActivity.round(Integer.valueOf(index_map.get(position).get(1)) * 100.0 / mBookTextLength, 2))) + " %");
                if (mProgress_i > Integer.valueOf(index_map.get(position).get(1))) {
                    if (position + 1 < index_map.size()) {
                        if (Integer.valueOf(index_map.get(position + 1).get(1)) >= mProgress_i) {
                            holder.mItemRoot.setBackgroundColor(SelectColor);
                        }
                    } else {
                        holder.mItemRoot.setBackgroundColor(SelectColor);
                    }
                }
            } else {
                //Epub
                mProgress_i = activity.mBookProgress;

                int chapter_position = Integer.valueOf(index_map.get(position).get(1));
                double percent_raw = 0; //percent_Main
                // next_percent_raw stays 0 when there is no next entry or the entry has no
                // fraction; the test below treats 0 as no upper bound.
                double next_percent_raw = 0;
                if (index_map.get(position).size() >= 4) {
                    percent_raw = Double.valueOf(index_map.get(position).get(3));
                    if (position + 1 < index_map.size()) {
                        next_percent_raw = Double.valueOf(index_map.get(position + 1).get(3));
                    }
                }
                if (chapter_position != -1) {
                    holder.mChapterProgess.setText(ProcessText.get_percent_str_short(String.valueOf(BaseActivity.round(
                            (BaseActivity.str_to_int(epub_list_info_array[chapter_position][5]) + BaseActivity.str_to_int(epub_list_info_array[chapter_position][4]) * percent_raw) * 100.0 / epub_total_chapter_size, 2)))
                            + " %");
                } else {
                    holder.mChapterProgess.setText("--.--%");
                }
                if (mProgress_i == chapter_position) {
                    // Several entries can share one chapter; the page fraction places the reader
                    // within it. Example: entry fraction 0.3, next fraction 0.6, page 40 of 100
                    // gives 0.4, so this entry is filled.
                    double percent_below_window = (double) activity.mBookPage / activity.mMaxBookPage; //percent of the current page

                    if (percent_below_window > percent_raw && (percent_below_window < next_percent_raw || next_percent_raw == 0)) {
                        holder.mItemRoot.setBackgroundColor(SelectColor);
                    } else if (0 == percent_raw) {
                        // An entry at fraction 0 is filled whenever its chapter is current, even
                        // if a later entry of that chapter also matches.
                        holder.mItemRoot.setBackgroundColor(SelectColor);
                    }
                }
            }

            // The click and long-click listeners are set on the row root.
            holder.mItemRoot.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    jump_chapter_by_position_with_hint(position);
                }
            });
            holder.mItemRoot.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View mHolderView) {
                    holder.customPopupWindow.create();
                    holder.customPopupWindow.show();
                    // Consumed, so the release does not also click the row and jump.
                    return true;
                }
            });
        }

        /**
         * Clears the row's click listeners and its popup menu before the holder is reused. Binds
         * add menu items every time, so without clearing they would pile up.
         */
        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            holder.itemView.setOnClickListener(null);
            holder.itemView.setOnLongClickListener(null);
            if (holder instanceof TabFragmentList.SubListViewHolder) {
                ((TabFragmentList.SubListViewHolder) holder).customPopupWindow.clearMenu();
            } else if (holder instanceof TabFragmentList.ListViewHolder) {
                ((TabFragmentList.ListViewHolder) holder).customPopupWindow.clearMenu();
            }
            super.onViewRecycled(holder);
        }
    }

    /**
     * Background chapter detection for text books. The constructor and onPreExecute run on the
     * main thread and build the dialogs. doInBackground clears index_map, refills it with [title,
     * offset] entries by the chosen method, sorts it and writes the "_list" file. onPostExecute
     * shows the outcome and, on success, builds the list. The cancel button only sets cancel_yet,
     * which the loops poll.
     */
    public class find_list_in_book extends AsyncTask<byte[], String, String> {
        private String[] title_array;
        private ProgressDialog prog;
        /**
         * Written on the main thread by the cancel button and read by the background loops.
         */
        private boolean cancel_yet = false;
        /**
         * Created up front and used for the fail and cancel messages.
         */
        private AlertDialog alertDialog;
        // Taken here on the main thread: the screen may be closed or recreated while doInBackground runs.
        private TxtReader txtReader;

        /**
         * The dialog and the application object are taken at construction, which happens on the
         * main thread when the find button is pressed.
         */
        public find_list_in_book() {
            alertDialog = new AlertDialog.Builder(getActivity(), default_alertDialog_theme).create();
            txtReader = (TxtReader) getActivity().getApplicationContext();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            prog = new ProgressDialog(getActivity(), default_alertDialog_theme);
            prog.setTitle("");
            prog.setMessage("");
            prog.setIndeterminate(true);
            prog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            prog.setCancelable(false);
            // The button is added with no listener, and its click handler is replaced after show.
            // Pressing it therefore only sets cancel_yet, and the dialog stays until onPostExecute
            // cancels it; back presses and outside taps do not close it.
            prog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.code_cancel), (DialogInterface.OnClickListener) null);
            prog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE); // Set not focusable
            prog.show();
            // getButton returns the button only after show.
            prog.getButton(ProgressDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancel_yet = true;
                    ((PlainTextViewActivity) getActivity()).toast_short("");
                }
            });
            prog.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
            prog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }

        /**
         * Returns "succ", "fail" or "cancel". Each match becomes [trimmed title, offset] and is
         * kept only when isNonsense finds nothing in it and it has at most 40 characters. Regex
         * methods use the match start as the offset; line methods use the offset of the line
         * start.
         */
        @Override
        protected String doInBackground(byte[]... parr) {

            book_whole_text = txtReader.data_for_preview;
            // The list is emptied before scanning, so entries from an earlier list never mix with
            // the new ones.
            index_map.clear();

            // The code arrives as bytes and is turned back into the decimal text the switch
            // compares.
            String chapter_detect_method = String.valueOf(BaseActivity.BytetoString(parr[0]));

            // One rejection pattern is shared by every method; candidates it finds anything in are
            // dropped.
            Pattern pattern_nonsense = Pattern.compile("", Pattern.MULTILINE);
            Matcher matcher;

            switch (chapter_detect_method) {
                case "0":
                case "":
                    matcher = Pattern.compile("", Pattern.MULTILINE).matcher(book_whole_text);
                    while (matcher.find()) {
                        // The title is trimmed, but the offset stays at the start of the untrimmed
                        // match.
                        String temp_str2 = matcher.group(0).trim(); //match_text
                        // A match is kept only when the trimmed text passes the endsWith check and
                        // the nonsense and length checks.
                        if (!temp_str2.endsWith("") && !isNonsense(temp_str2, pattern_nonsense) && temp_str2.length() <= 40) {
                            int match_pos = matcher.start(0);
                            List<String> temp = new ArrayList<String>();
                            temp.add(trim_space(temp_str2));  //match_str
                            temp.add(String.valueOf(match_pos));  //pos
                            index_map.add(temp);
                            // Cancellation is checked only after a match is kept.
                            if (cancel_yet) {
                                return "cancel";
                            }
                        }
                    }
                    break;
                // Code 1 differs from code 0 only in the pattern scanned.
                case "1":
                    matcher = Pattern.compile("", Pattern.MULTILINE).matcher(book_whole_text);
                    while (matcher.find()) {
                        String temp_str2 = matcher.group(0).trim(); //match_text
                        if (!temp_str2.endsWith("") && !isNonsense(temp_str2, pattern_nonsense) && temp_str2.length() <= 40) {
                            int match_pos = matcher.start(0);
                            List<String> temp = new ArrayList<String>();
                            temp.add(trim_space(temp_str2));  //match_str
                            temp.add(String.valueOf(match_pos));  //pos
                            index_map.add(temp);
                            if (cancel_yet) {
                                return "cancel";
                            }
                        }
                    }
                    break;
                case "2":
                    // Lines with a particular leading indentation are taken as titles
                    String[] newArr_RE_WHOLE_LINE = ProcessText.google_split(book_whole_text, '\n');
                    List<Integer> index_map_RE_WHOLE_LINE = new ArrayList<Integer>();
                    int _MaxLen = -1;
                    int _MinLen = -1;
                    int _MaxLen_2 = -1;
                    int before_MinLen = 0;
                    int before_MaxLen = 0;
                    int before_MaxLen_2 = 0;
                    // The first three distinct widths of non-blank lines are recorded in order of
                    // appearance as _MaxLen, _MinLen and _MaxLen_2, and each is counted over the
                    // non-blank lines that have it; other widths are ignored. Example: widths 4,
                    // 4, 0, 4, 2, 6 record 4, 0 and 2 with counts 3, 1 and 1.
                    for (int i = 0; i < newArr_RE_WHOLE_LINE.length; i++) {
                        // Widths are counted by space_len_in_front. All lines are kept in the
                        // list, blank ones included, so the offsets below line up.
                        int current_Len = space_len_in_front(newArr_RE_WHOLE_LINE[i]);
                        index_map_RE_WHOLE_LINE.add(current_Len);
                        if (trim_space(newArr_RE_WHOLE_LINE[i]).length() != 0) {
                            //not null
                            if (_MaxLen == -1 && (_MinLen != current_Len && _MaxLen_2 != current_Len)) {
                                _MaxLen = current_Len;
                            } else if (_MinLen == -1 && (_MaxLen != current_Len && _MaxLen_2 != current_Len)) {
                                _MinLen = current_Len;
                            } else if (_MaxLen_2 == -1 && (_MaxLen != current_Len && _MinLen != current_Len)) {
                                _MaxLen_2 = current_Len;
                            }
                            if (_MaxLen == current_Len) {
                                before_MaxLen++;
                            }
                            if (_MinLen == current_Len) {
                                before_MinLen++;
                            }
                            if (_MaxLen_2 == current_Len) {
                                before_MaxLen_2++;
                            }
                            if (cancel_yet) {
                                return "cancel";
                            }
                        }
                    }
                    // The arguments go in third-seen, second-seen, first-seen order, matching the
                    // function's parameters. The returned middle value is the title width; the
                    // scan fails when it equals the first value, the width with the largest count.
                    int[] neat_arrangement = array_sort_find_chapter(before_MaxLen_2, before_MinLen, before_MaxLen, _MaxLen_2, _MinLen, _MaxLen);
                    int _MatchLen = neat_arrangement[2];
                    int _ThirdMatchLen = neat_arrangement[1];
                    if (_ThirdMatchLen == neat_arrangement[0]) {
                        //error
                        return "fail";
                    }

                    // len2 is the character offset of line i: each line adds its length plus one
                    // for the separating newline. Example: lines "  Ch1" and "text" start at 0 and
                    // 6.
                    int len2 = 0;
                    for (int i = 0, len = index_map_RE_WHOLE_LINE.size(); i < len; i++) {
                        if (cancel_yet) {
                            return "cancel";
                        }
                        // A line qualifies when its width equals the chosen one and it is not
                        // blank.
                        if (index_map_RE_WHOLE_LINE.get(i) == _ThirdMatchLen) {
                            //get string
                            if (trim_space(newArr_RE_WHOLE_LINE[i]).length() != 0) {
                                String temp_str = trim_space(newArr_RE_WHOLE_LINE[i]);
                                if (!isNonsense(temp_str, pattern_nonsense) && temp_str.length() <= 40) {
                                    List<String> temp = new ArrayList<String>();
                                    temp.add(temp_str);  //match_str
                                    temp.add(String.valueOf(len2));  //pos
                                    index_map.add(temp);
                                }
                            }
                        }
                        len2 = len2 + newArr_RE_WHOLE_LINE[i].length() + 1;
                    }
                    break;
                case "3":
                    // Titles are detected by the number of line breaks before a line
                    List<Integer> len_list = new ArrayList<Integer>();
                    // Blank-line method: it records how many newlines come before each line and
                    // takes lines that follow the rarer gap size as titles.
                    List<Integer> pos_list = new ArrayList<Integer>();
                    int nullLen = 0;
                    int _MaxnullLen = -1;
                    int _MinnullLen = -1;
                    int before_2_MaxnullLen = 0;
                    int before_2_MinnullLen = 0;
                    // check_start_posi notes a text that starts with a newline; the first recorded
                    // line is then the text's first line.
                    int check_start_posi = 0;
                    if (book_whole_text.startsWith("\n")) {
                        check_start_posi = 1;
                    }
                    // For each non-blank character that follows at least one newline, the newline
                    // count and the character's offset are recorded; spaces, tabs and full-width
                    // spaces between newlines do not end the run. The first two distinct counts
                    // become _MaxnullLen and _MinnullLen, and each is counted when later lines
                    // repeat it.
                    for (int i = 0; i < book_whole_text.length(); i++) {
                        if (cancel_yet) {
                            return "cancel";
                        }
                        if (book_whole_text.charAt(i) == '\n') {
                            nullLen++;
                        } else if (book_whole_text.charAt(i) == ' ' || book_whole_text.charAt(i) == '\t' || book_whole_text.charAt(i) == '　') {
                            //ignore
                        } else {
                            // Every non-blank character resets the run, so only line starts that
                            // follow newlines are recorded.
                            if (nullLen != 0) {
                                len_list.add(nullLen);
                                pos_list.add(i);
                                if (_MaxnullLen == -1 && _MinnullLen != nullLen) {
                                    _MaxnullLen = nullLen;
                                }
                                if (_MinnullLen == -1 && _MaxnullLen != nullLen) {
                                    _MinnullLen = nullLen;
                                }
                                if (nullLen == _MaxnullLen) {
                                    before_2_MaxnullLen++;
                                }
                                if (nullLen == _MinnullLen) {
                                    before_2_MinnullLen++;
                                }
                            }
                            nullLen = 0;
                        }
                    }

                    // Both stay -1 only when no line followed a newline, leaving nothing to
                    // compare.
                    if (_MaxnullLen == _MinnullLen) {
                        return "fail";
                    }
                    // After the swap, _MaxnullLen holds the less frequent gap and _MinnullLen the
                    // more frequent one. Example: 900 single-newline gaps and 40 triple-newline
                    // gaps give 3 and 1.
                    if (before_2_MaxnullLen > before_2_MinnullLen) {
                        int temp_len = _MinnullLen;
                        _MinnullLen = _MaxnullLen;
                        _MaxnullLen = temp_len;
                    }

                    // When the rarer gap is the smaller one, lines after a gap no larger than it
                    // are titles; otherwise (the next branch) lines after a gap at least as large
                    // are titles. Once a title is taken, bf_match blocks the following qualifying
                    // lines until a non-qualifying line resets it, so each run gives one title.
                    if (_MaxnullLen < _MinnullLen) {
                        // The first line is made to qualify: a text that starts with a newline has
                        // its first recorded gap overwritten; otherwise an entry for offset 0 is
                        // inserted at the front.
                        if (check_start_posi == 1) {
                            len_list.set(0, 0);
                        } else {
                            len_list.add(0, 0);
                            pos_list.add(0, 0);
                        }
                        // bf_result_match is read after the front entry is added, so that entry is
                        // included.
                        int bf_result_match = len_list.size();
                        boolean bf_match = false;
                        for (int i = 0; i < bf_result_match; i++) {
                            if (len_list.get(i) <= _MaxnullLen && bf_match == false) {
                                String temp_str = get_current_line_title(book_whole_text, pos_list.get(i));
                                temp_str = trim_space(temp_str);
                                if (!isNonsense(temp_str, pattern_nonsense) && temp_str.length() <= 40) {
                                    List<String> temp = new ArrayList<String>();
                                    temp.add(temp_str);  //match_str
                                    temp.add(String.valueOf(pos_list.get(i)));  //pos
                                    index_map.add(temp);
                                    bf_match = true;
                                }
                            } else {
                                bf_match = false;
                            }
                        }

                    } else {
                        // In the example above, lines after three or more newlines become titles,
                        // plus the first line of the book.
                        if (check_start_posi == 1) {
                            len_list.set(0, _MaxnullLen);
                        } else {
                            len_list.add(0, _MaxnullLen);
                            pos_list.add(0, 0);
                        }
                        int bf_result_match = len_list.size();
                        boolean bf_match = false;
                        for (int i = 0; i < bf_result_match; i++) {
                            if (cancel_yet) {
                                return "cancel";
                            }
                            // Same run rule as the first branch, with the comparison reversed.
                            if (len_list.get(i) >= _MaxnullLen && bf_match == false) {
                                String temp_str = get_current_line_title(book_whole_text, pos_list.get(i));
                                temp_str = trim_space(temp_str);
                                if (!isNonsense(temp_str, pattern_nonsense) && temp_str.length() <= 40) {
                                    List<String> temp = new ArrayList<String>();
                                    temp.add(temp_str);  //match_str
                                    temp.add(String.valueOf(pos_list.get(i)));  //pos
                                    index_map.add(temp);
                                    bf_match = true;
                                }
                            } else {
                                bf_match = false;
                            }
                        }
                    }
                    break;
                case "4":
                case "5":
                case "6":
                case "7":
                    // Codes 4 to 7 differ only in the pattern scanned; the filtering follows codes
                    // 0 and 1.
                    Pattern pattern3 = Pattern.compile("", Pattern.MULTILINE);
                    Pattern pattern32 = Pattern.compile("", Pattern.MULTILINE);
                    Pattern pattern33 = Pattern.compile("", Pattern.MULTILINE);
                    Pattern pattern34 = Pattern.compile("", Pattern.MULTILINE);
                    Matcher matcher3;
                    // Code 7 takes the fourth pattern through the final else.
                    if (chapter_detect_method.equals("4")) {
                        matcher3 = pattern3.matcher(book_whole_text);
                    } else if (chapter_detect_method.equals("5")) {
                        matcher3 = pattern32.matcher(book_whole_text);
                    } else if (chapter_detect_method.equals("6")) {
                        matcher3 = pattern33.matcher(book_whole_text);
                    } else {
                        matcher3 = pattern34.matcher(book_whole_text);
                    }
                    while (matcher3.find()) {
                        if (cancel_yet) {
                            return "cancel";
                        }
                        String temp_str3 = matcher3.group(0).trim(); //match_text
                        if (!temp_str3.endsWith("") && !isNonsense(temp_str3, pattern_nonsense) && temp_str3.length() <= 40) {
                            int match_pos = matcher3.start(0);
                            List<String> temp = new ArrayList<String>();
                            temp.add(trim_space(temp_str3));  //match_str
                            temp.add(String.valueOf(match_pos));  //pos
                            index_map.add(temp);
                        }
                    }
                    break;
                case "8":
                case "9":
                case "10":
                case "11":
                    // Fixed-width indentation: codes 8, 9, 10 and 11 take lines indented by
                    // exactly 0, 2, 4 and 6 width units, as counted by space_len_in_front.
                    int _detect_space = 4;
                    if (chapter_detect_method.equals("8")) {
                        _detect_space = 0;
                    }
                    if (chapter_detect_method.equals("9")) {
                        _detect_space = 2;
                    }
                    if (chapter_detect_method.equals("11")) {
                        _detect_space = 6;
                    }
                    String[] newArr4 = ProcessText.google_split(book_whole_text, '\n');//spliting
                    List<Integer> index_map4 = new ArrayList<Integer>();
                    for (int i = 0; i < newArr4.length; i++) {
                        if (cancel_yet) {
                            return "cancel";
                        }
                        int current_len = space_len_in_front(newArr4[i]);
                        index_map4.add(current_len);
                        trim_space(newArr4[i]).length();
                    }
                    int len3 = 0;
                    for (int i = 0, len = index_map4.size(); i < len; i++) {
                        if (cancel_yet) {
                            return "cancel";
                        }
                        // Lines indented by exactly the chosen width qualify when they are not
                        // blank.
                        if (index_map4.get(i) == _detect_space) {
                            //get string
                            if (trim_space(newArr4[i]).length() != 0) {
                                String temp_str = trim_space(newArr4[i]);  //trim_space
                                if (!isNonsense(temp_str, pattern_nonsense) && temp_str.length() <= 40) {
                                    List<String> temp = new ArrayList<String>();
                                    temp.add(temp_str);  //match_str
                                    temp.add(String.valueOf(len3));  //pos
                                    index_map.add(temp);
                                }
                            }
                        }
                        // Offsets are built as in the indentation method above.
                        len3 = len3 + newArr4[i].length() + 1;
                    }
                    break;

                // Codes 12 to 14 skip the endsWith check the other pattern methods apply.
                case "12": //format chapter symbol ★☆
                    matcher = Pattern.compile("", Pattern.MULTILINE).matcher(book_whole_text);
                    while (matcher.find()) {
                        if (cancel_yet) {
                            return "cancel";
                        }
                        String temp_str2 = matcher.group(0).trim(); //match_text
                        if (!isNonsense(temp_str2, pattern_nonsense) && temp_str2.length() <= 40) {
                            int match_pos = matcher.start(0);
                            List<String> temp = new ArrayList<String>();
                            temp.add(trim_space(temp_str2));  //match_str
                            temp.add(String.valueOf(match_pos));  //pos
                            index_map.add(temp);
                        }
                    }
                    break;
                case "13": //format chapter symbol 【】［］
                case "14":
                    // Code 14 replaces the pattern before scanning.
                    Pattern pattern2 = Pattern.compile("", Pattern.MULTILINE);
                    if (chapter_detect_method.equals("14")) {
                        pattern2 = Pattern.compile("", Pattern.MULTILINE);
                    }
                    matcher = pattern2.matcher(book_whole_text);
                    while (matcher.find()) {
                        if (cancel_yet) {
                            return "cancel";
                        }
                        String temp_str2 = matcher.group(0).trim(); //match_text
                        if (!isNonsense(temp_str2, pattern_nonsense) && temp_str2.length() <= 40) {
                            int match_pos = matcher.start(0);
                            List<String> temp = new ArrayList<String>();
                            temp.add(trim_space(temp_str2));  //match_str
                            temp.add(String.valueOf(match_pos));  //pos
                            index_map.add(temp);
                        }
                    }
                    break;

            }


            // A cancel noticed after the scan empties the list as well.
            if (cancel_yet) {
                index_map.clear();
                return "cancel";
            }

            // With at least five entries and the first starting after offset 20, an entry at
            // offset 0 is added in front, so the text before the first detected title has its own
            // entry. Example: a first title at 350 adds an entry at 0; a first title at 15 adds
            // none.
            if (index_map.size() >= 5) {
                int first_element = BaseActivity.str_to_int(index_map.get(0).get(1));
                if (first_element > 20) {
                    List<String> temp = new ArrayList<String>();
                    temp.add("");  //match_str
                    temp.add(String.valueOf(0));  //pos
                    index_map.add(0, temp);
                }
            }
            // Sorted by offset, the order every position lookup assumes.
            Collections.sort(index_map, new Comparator<List<String>>() {

                public int compare(List<String> a, List<String> b) {
                    return Integer.valueOf(a.get(1)).compareTo(Integer.valueOf(b.get(1)));
                }
            });
            // The file text uses the same alternating title/offset format that write_indexmap
            // produces, without volume flags, since a fresh scan has none.
            title_array = new String[index_map.size()];
            String out_put_list_progress = "";
            // The loop polls cancel_yet, so a cancel during the string build is honoured.
            for (int i = 0; i < title_array.length; i++) {
                if (cancel_yet) {
                    index_map.clear();
                    return "cancel";
                }
                title_array[i] = index_map.get(i).get(0);
                if (out_put_list_progress.equals("")) {
                    out_put_list_progress = title_array[i] + "\n" + index_map.get(i).get(1);
                } else {
                    out_put_list_progress = out_put_list_progress + "\n" + title_array[i] + "\n" + index_map.get(i).get(1);
                }
            }
            if (cancel_yet) {
                index_map.clear();
                return "cancel";
            }

            // Numbering changes only title_array, which onPostExecute uses for display; the saved
            // file and index_map keep the raw titles.
            if (txtReader.auto_add_chapter_number == 1) {
                //Replace with added title
                if (ProcessText.NoIndexDetect(title_array)) {
                    for (int i = 0; i < title_array.length; i++) {
                        title_array[i] = (i + 1) + "" + title_array[i];
                    }
                }
            }
            // When nothing is found, the file is not written.
            if (title_array.length == 0) {
                return "fail";
            }
            // save the list
            if (!BaseActivity.writeFile_bg(BaseActivity.StringtoByte(out_put_list_progress), txtReader.getExternalFilesDir(null).getAbsolutePath() + "/Book_Data/" + mBookMd5 + "/" + mBookMd5.substring(0, 8) + "_list")) {
                // A failed write is only logged; "succ" is still returned and the list is shown.
                Log.e("Error", "Write Chapter Data Fail！");
            }
            return "succ";

        }

        /**
         * Updates the progress dialog message for three known keys; "wrote_list_fail" also lets
         * the user dismiss the dialog.
         */
        @Override
        protected void onProgressUpdate(String... progressObj) {
            super.onProgressUpdate(progressObj);
            if (progressObj[0].equals("re_join_list")) {
                prog.setMessage("重算列表中…");
            } else if (progressObj[0].equals("wrote_list")) {
                prog.setMessage("寫入列表完成！");
            } else if (progressObj[0].equals("wrote_list_fail")) {
                prog.setMessage("");
                prog.setCancelable(true);
            }
        }


        /**
         * Runs on the main thread. It dismisses the progress dialog, then on "fail" or "cancel"
         * shows a message and the detection panel. On "succ" it computes depths and groups,
         * installs a new adapter, shows the list, sends index_map to the host and expands the
         * groups. A cancel that arrived after the scan finished is also treated as cancelled.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The screen was closed or recreated meanwhile: its dialogs and views are gone with it.
            if (getActivity() == null) return;
            prog.cancel();


            //If have no any txt chapter list.
            alertDialog.setTitle("");
            alertDialog.setCancelable(true);
            alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE); // Set not focusable
            // Failure: a message says no chapter list was found and suggests another method.
            if (result.equals("fail")) {
                alertDialog.setMessage("找不到任何章節目錄，請改用其他偵測法！");
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
                alertDialog.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
                alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                // The detection panel returns so another method can be tried.
                scrollView.setVisibility(View.VISIBLE);
                fastScroller.setVisibility(View.GONE);
                floatingActionButton.setVisibility(View.GONE);
                floatingActionButton_search.setVisibility(View.GONE);
            } else if (result.equals("cancel") || cancel_yet) {
                alertDialog.setMessage("");
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
                alertDialog.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
                alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                scrollView.setVisibility(View.VISIBLE);
                fastScroller.setVisibility(View.GONE);
                floatingActionButton.setVisibility(View.GONE);
                floatingActionButton_search.setVisibility(View.GONE);
            } else if (result.equals("succ")) {
                //End
                int[] depth = create_depth_via_title_array(title_array);
                // title_array and index_map come from the same sorted list, so the depth
                // computation can read flags by index. Like other text lists, the adapter gets
                // empty depths.
                adapter = new ListAdapter(getActivity(), title_array, new int[]{}, get_chapter_group(title_array, depth));
                listView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                scrollView.setVisibility(View.GONE);
                fastScroller.setVisibility(View.VISIBLE);
                floatingActionButton.setVisibility(View.VISIBLE);
                floatingActionButton_search.setVisibility(View.VISIBLE);

                // The host gets the new list only on success.
                mListener.onFragmentInteraction_sendIndexMap(index_map);

                // Same listener and reverse toggling as the other rebuild paths. This path does
                // not scroll to the reading position.
                if (adapter != null) {
                    //compact
                    adapter.setOnGroupExpandCollapseListener(new GroupExpandCollapseListener() {
                        @Override
                        public void onGroupExpanded(ExpandableGroup group) {
                            ChapterGroup mGroup = ((ChapterGroup) group);
                            mGroup.setTitle("" + mGroup.default_init_title);
                            mGroup.expand = true;
                        }

                        @Override
                        public void onGroupCollapsed(ExpandableGroup group) {
                            ChapterGroup mGroup = ((ChapterGroup) group);
                            mGroup.setTitle("" + mGroup.default_init_title);
                            mGroup.expand = false;
                        }
                    });
                    for (int i = adapter.getGroups().size() - 1; i >= 0; i--) {
                        adapter.toggleGroup(i);
                    }
                }


            } else {
                // Any other result also leaves the detection panel showing.
                scrollView.setVisibility(View.VISIBLE);
                fastScroller.setVisibility(View.GONE);
                floatingActionButton.setVisibility(View.GONE);
                floatingActionButton_search.setVisibility(View.GONE);
            }

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives background commands; this class sends {"del_chapter"} after the list is
         * cleared.
         */
        public void onFragmentInteractionBackground(String[] message);

        /**
         * Receives jump commands: {"jump", position}, {"jump", position, target}, and
         * {"jump_chapter_fragment", position, target} for anchored targets.
         */
        public void onFragmentInteraction(String[] message);

        /**
         * Receives the index_map list object itself after every edit and after a successful scan.
         */
        public void onFragmentInteraction_sendIndexMap(List<List<String>> index_map_passing);
    }

    /**
     * Width of a line's leading indentation, counting a space as 1, a full-width space as 2 and a
     * tab as 3, and stopping at the first other character. Example: a full-width space, a tab and
     * a space before the text give 2 + 3 + 1 = 6. A line made only of such characters counts them
     * all; an empty line gives 0.
     */
    public static int space_len_in_front(String this_str) {
        int space_len = 0;
        for (int index = 0; index < this_str.length(); index++) {
            // Any other character ends the indentation.
            if (this_str.charAt(index) == ' ' || this_str.charAt(index) == '　' || this_str.charAt(index) == '\t') {
                if (this_str.charAt(index) == ' ') {
                    space_len += 1;
                } else if (this_str.charAt(index) == '　') {
                    space_len += 2;
                } else if (this_str.charAt(index) == '\t') {
                    space_len += 3;
                }
                continue;

            } else {
                break;
            }
        }
        return space_len;
    }


    /**
     * Applies String.trim, then repeatedly cuts one character from each end while the string
     * starts or ends with any of the listed characters. Every candidate title and line passes
     * through it before the length and content checks.
     */
    public static String trim_space(String a) {
        String b = a.trim();
        while (b.startsWith("") || b.startsWith(" ") || b.startsWith("\t")) {
            b = b.substring(1);
        }
        while (b.endsWith("") || b.endsWith(" ") || b.endsWith("\t")) {
            b = b.substring(0, b.length() - 1);
        }
        return b;
    }

    /**
     * True when pattern finds anything in the trimmed text; the scan rejects such candidates as
     * titles. The loop stops at the first match.
     */
    public static boolean isNonsense(String a, Pattern pattern) {
        boolean nonsense_flag = false;
        String b = trim_space(a);
        Matcher nonsense_m = pattern.matcher(b);
        while (nonsense_m.find()) {
            nonsense_flag = true;
            break;
        }

        return nonsense_flag;
    }

    //find first line and get title of string
    public static String get_current_line_title(String book_whole_text, int pos) {
        // Returns the text from pos up to, but not including, the next newline, or up to the end
        // for the last line; pos must not exceed the text length.
        int end_line_pos_l = book_whole_text.indexOf("\n", pos);
        return (end_line_pos_l >= 0) ? book_whole_text.substring(pos, end_line_pos_l) : book_whole_text.substring(pos);
    }


    // Reorders the three values according to their counts
    public static int[] array_sort_find_chapter(int before_MaxLen_b, int before_MinLen_b, int before_MaxLen_2_b, int _MaxLen_b, int _MinLen_b, int _MaxLen_2_b) {
        // Takes three counts and their three values and returns the values as [largest count,
        // middle slot, rest]. The middle slot, which the indentation scan uses, gets the value
        // whose count ranks second; in some orderings, a second-ranked count of 3000 or more hands
        // the middle slot to the third-ranked value instead.
        int temp_value;
        // Example: counts 50, 2000 and 10 for values 0, 4 and 2. The second count is largest and
        // the first exceeds the third, so the first two values swap and the result is [4, 0, 2],
        // making 0 the title width.
        if (before_MaxLen_b < before_MinLen_b || before_MaxLen_b < before_MaxLen_2_b) {
            if (before_MinLen_b >= before_MaxLen_b && before_MinLen_b >= before_MaxLen_2_b) {
                if (before_MaxLen_b < before_MaxLen_2_b || before_MaxLen_b >= 3000) {
                    temp_value = _MaxLen_2_b;
                    _MaxLen_2_b = _MaxLen_b;
                    _MaxLen_b = _MinLen_b;
                    _MinLen_b = temp_value;
                } else {
                    temp_value = _MinLen_b;
                    _MinLen_b = _MaxLen_b;
                    _MaxLen_b = temp_value;
                }
            } else if (before_MaxLen_2_b < before_MaxLen_b || before_MaxLen_2_b < before_MinLen_b) {
                _MaxLen_b = -1;
                _MinLen_b = -1;
                _MaxLen_2_b = -1;
            } else if (before_MaxLen_b >= before_MinLen_b && before_MaxLen_b < 3000) {
                temp_value = _MinLen_b;
                _MinLen_b = _MaxLen_b;
                _MaxLen_b = _MaxLen_2_b;
                _MaxLen_2_b = temp_value;
            } else {
                temp_value = _MaxLen_2_b;
                _MaxLen_2_b = _MaxLen_b;
                _MaxLen_b = temp_value;
            }
        } else if (before_MinLen_b < before_MaxLen_2_b || before_MinLen_b >= 3000) {
            // Example: counts 5000, 3500 and 10 for values 4, 0 and 2 take this branch because the
            // second count reaches 3000. The last two values swap, giving [4, 2, 0], so 2 becomes
            // the middle value.
            temp_value = _MaxLen_2_b;
            _MaxLen_2_b = _MinLen_b;
            _MinLen_b = temp_value;
        }
        // With the first count largest and the second below 3000 and not below the third, nothing
        // moves: counts 1200, 80 and 5 for values 4, 0 and 2 return [4, 0, 2].
        return new int[]{_MaxLen_b, _MinLen_b, _MaxLen_2_b};
    }

    /**
     * Parcelable child item: title, depth and index, which is the title's position in index_map
     * and titleList. The parcel order (title, depth, index) must be the same when writing and
     * reading.
     */
    public class Chapter implements Parcelable {
        public String title;
        public int depth;
        public int index;


        public Chapter(String title_b, int depth_b, int index_b) {
            this.title = title_b;
            this.depth = depth_b;
            this.index = index_b;

        }

        /**
         * Reads the fields in the order writeToParcel writes them.
         */
        protected Chapter(Parcel in) {
            title = in.readString();
            depth = in.readInt();
            index = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(title);
            dest.writeInt(depth);
            dest.writeInt(index);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public final Creator<Chapter> CREATOR = new Creator<Chapter>() {
            @Override
            public Chapter createFromParcel(Parcel in) {
                return new Chapter(in);
            }

            @Override
            public Chapter[] newArray(int size) {
                return new Chapter[size];
            }
        };
    }

    /**
     * Group type for the expandable-list library. index is the heading title's index (0 for the
     * book-name group), title and default_init_title keep the shown name, and expand mirrors the
     * library's expanded state through the adapter's listener.
     */
    public class ChapterGroup extends ExpandableGroup<Chapter> {

        /**
         * Starts true; the listener overwrites it on every expand or collapse.
         */
        public boolean expand = true;
        public int index;
        public String title;
        public String default_init_title;

        public ChapterGroup(String title_b, List<Chapter> items, int index_b) {
            super(title_b, items);
            index = index_b;
            this.default_init_title = title_b;
            this.title = title_b;
        }

        public void setTitle(String new_title) {
            title = new_title;
        }
    }

    /**
     * Group header holder. Each one owns a popup menu window that is refilled on bind and emptied
     * on recycle. mPostion is the entry index of the last bind.
     */
    public class ListViewHolder extends GroupViewHolder {
        public TextView mChapterTitle;
        public TextView mDepth;
        public TextView mChapterProgess;
        public LinearLayout mItemRoot;
        public int mPostion = -1;
        public CustomPopupWindow customPopupWindow;

        public ListViewHolder(View mView) {
            super(mView);
            mChapterTitle = mView.findViewById(R.id.simpleitem_textview_title);
            mChapterProgess = mView.findViewById(R.id.chapter_prog_textview);
            mDepth = mView.findViewById(R.id.depth_textview);
            mItemRoot = mView.findViewById(R.id.whole_simple_item);
            // Each holder gets its own popup, built with the stored system UI flags.
            customPopupWindow = new CustomPopupWindow(getActivity(), systemUiVisibility);
        }
    }

    /**
     * Child row holder, with the same fields bound to the child row layout.
     */
    public class SubListViewHolder extends ChildViewHolder {
        public TextView mChapterTitle;
        public TextView mDepth;
        public TextView mChapterProgess;
        public LinearLayout mItemRoot;
        public int mPostion = -1;
        public CustomPopupWindow customPopupWindow;

        public SubListViewHolder(View mView) {
            super(mView);
            mChapterTitle = mView.findViewById(R.id.simpleitem_textview);
            mChapterProgess = mView.findViewById(R.id.chapter_prog_textview);
            mDepth = mView.findViewById(R.id.depth_textview);
            mItemRoot = mView.findViewById(R.id.whole_simple_item);
            customPopupWindow = new CustomPopupWindow(getActivity(), systemUiVisibility);
        }
    }

    /**
     * Adds space around rows, at the top only for the first row; this class passes 0.
     */
    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        /**
         * Left, right and bottom get the space on every row.
         */
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.left = space;
            outRect.right = space;
            outRect.bottom = space;

            // Add top margin only for the first item to avoid double space between items
            if (parent.getChildPosition(view) == 0)
                outRect.top = space;
        }
    }
}
