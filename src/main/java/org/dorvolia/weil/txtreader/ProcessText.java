/*
 * Static text helpers for a plain-text reader. Raw file text is normalised (line endings,
 * byte-order marks, a few entity and punctuation replacements), paged into screens by
 * MainSplitProcess_forward and MainSplitProcess_backward, and then wrapped into an HTML page by
 * getHtmlCode. The two paging methods take a character offset into the whole text and cut a window
 * around it. They split that window on newlines and break overlong lines into fixed-width rows
 * until the page's row count is full, returning the new offset, the page text, a position flag and
 * the row count as strings. At the text edges each calls the other once, passing resolved
 * dimensions with vertical mode 0, so the recursion stops after one hop. Three static maps, filled
 * once in static blocks, drive the per-character full-width and vertical conversions and the
 * trie-based multi-pattern replacement.
 */
package org.dorvolia.weil.txtreader;

import android.text.TextUtils;

import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.hankcs.algorithm.AhoCorasickDoubleArrayTrie;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public final class ProcessText {

    /**
     * Removes every U+FEFF in the text, not only a leading one.
     */
    public static String RemoveBOM(String text) {
        return text.replace("\uFEFF", "");
    }

    /**
     * Pattern.quote makes keyword literal, so "." or "|" do not act as regex. Limit -1 keeps
     * trailing empty pieces: "a,b,," with "," gives ["a","b","",""].
     */
    public static String[] fast_split(String str, String keyword) {
        return str.split(Pattern.quote(keyword), -1);
    }

    /**
     * With limit 0 trailing empty pieces are dropped; with a negative limit they are kept.
     */
    public static String[] fast_split(String str, String keyword, int limit) {
        // At most limit pieces; the last one keeps the rest: "a:b:c" with ":" and 2 gives ["a",
        // "b:c"].
        return str.split(Pattern.quote(keyword), limit);
    }

    /**
     * Guava's splitter keeps every empty piece, so "a\n\nb\n" gives ["a","","b",""]. In the paging
     * methods each of those empty pieces becomes a row of its own.
     */
    public static String[] google_split(String str, char s) {
        return Iterables.toArray(Splitter.on(s).split(str), String.class);
    }

    /**
     * Appends mode (length - str.length()) times. Nothing is appended when str is already that
     * long, and a mode longer than one character makes the result exceed length.
     */
    private static String str_pad_right(String str, int length, String mode) {
        StringBuilder s = new StringBuilder();
        s.append(str);
        for (int i = 0; i < (length - str.length()); i++) {
            s.append(mode);
        }
        return s.toString();
    }

    /**
     * Same count as str_pad_right, with the padding placed before str.
     */
    private static String str_pad_left(String str, int length, String mode) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < (length - str.length()); i++) {
            s.append(mode);
        }
        s.append(str);
        return s.toString();
    }

    public static String get_percent_str_short(String percent_str) {
        // Pads the whole part to at least two digits on the left and the fraction to at least two
        // on the right: "5.3" gives "05.30", while "12.345" keeps all three decimals. The input
        // must contain a dot, because the second split piece is read without a check.
        String[] float_split = fast_split(percent_str, ".");
        return str_pad_left(float_split[0], 2, "0") + "." + str_pad_right(float_split[1], 2, "0");
    }

    /**
     * Appends separator after every piece and then cuts the last one off: ["a","b"] with "\n"
     * builds "a\nb\n" and returns "a\nb". A null array gives null.
     */
    public static String str_impload(String[] str, String separator) {
        if (str == null) {
            return null;
        } else {
            StringBuilder str_builder = new StringBuilder();
            for (String value : str) {
                str_builder.append(value);
                str_builder.append(separator);
            }
            String str_return = str_builder.toString();

            // For an empty array the builder is empty and substring(0, -separator.length()) would
            // throw, so that case returns "" directly.
            return str_return.equals("") ? "" : str_return.substring(0, str_return.length() - separator.length());
        }
    }

    /**
     * Cuts str into pieces of length characters counted from its start; the last piece holds the
     * remainder, so "abcdefg" with 3 gives ["abc","def","g"].
     */
    private static String[] google_split(String str, int length) {
        return Iterables.toArray(Splitter.fixedLength(length).split(str), String.class);
    }

    /**
     * Arrays.asList is a view backed by the given array, so Collections.reverse reverses
     * array_original itself. toArray then fills and returns that same array, because it is large
     * enough; callers get their input reordered, not a copy.
     */
    private static String[] ArrayReverse(String[] array_original) {
        List<String> list = Arrays.asList(array_original);
        Collections.reverse(list);
        return list.toArray(array_original);
    }

    /**
     * Drops at most one trailing "\n" and reports it as "1" (else "0") in the second slot.
     * Backward paging uses the flag to add that newline back when it turns the page length into a
     * start offset.
     */
    private static String[] trimEnd(String str) {
        String newline_flag = "0";
        if (str.endsWith("\n")) {
            str = str.substring(0, str.length() - 1);
            newline_flag = "1";
        }
        return new String[]{str, newline_flag};
    }

    public static String trim_space(String text) {
        text = text.trim();
        while (text.startsWith("\u3000")) {
            text = text.substring(1);
        }
        while (text.endsWith("\u3000")) {
            text = text.substring(0, text.length() - 1);
        }
        return text.trim();
    }

    public static String trim_space_tab_line(String text) {
        while (true) {
            if (text.startsWith(" ") || text.startsWith("\u3000") || text.startsWith("\r") || text.startsWith("\n") || text.startsWith("\t")) {
                text = text.substring(1);
            } else {
                break;
            }
        }
        while (true) {
            if (text.endsWith(" ") || text.endsWith("\u3000") || text.endsWith("\r") || text.endsWith("\n") || text.endsWith("\t")) {
                text = text.substring(0, text.length() - 1);
            } else {
                break;
            }
        }
        return text;
    }

    public static String trim_space_start(String text) {
        // This trim works on both ends, so trailing ASCII whitespace goes too; only leading U+3000
        // is stripped afterwards.
        text = text.trim();
        while (text.startsWith("\u3000")) {
            text = text.substring(1);
        }
        return text;
    }

    public static String trim_space_end(String text) {
        text = text.trim();
        while (text.endsWith("\u3000")) {
            text = text.substring(0, text.length() - 1);
        }
        return text;
    }

    //binary search
    public static int find_line_index_by_text_length(ArrayList<Integer> lines, int length) {
        // Expects lines in ascending order and returns the index i with lines[i] <= length <
        // lines[i+1]. A length at or past the last entry gives the last index, a length of 0 or
        // less gives 0, and a positive length below lines[0] ends the search with -1. Example with
        // [0,10,25,40]: for 12, mid 1 holds 10 < 12, start moves to 2, and 12 lies in [10,25), so
        // 1 is returned. For 25, the equal branch returns 2.
        int index = -1;
        if (lines == null) {
            return -1;
        }
        if (lines.size() == 0) {
            return -1;
        }
        if (length >= lines.get(lines.size() - 1)) {
            return lines.size() - 1;
        }
        if (length <= 0) {
            return 0;
        }
        // Each probe of the search is also printed to standard output.
        System.out.println("target=" + length);
        int start = 0;
        int end = lines.size() - 1;
        while (start <= end) {
            int mid = ((end - start) / 2) + start;
            System.out.println("start[" + start + "]=" + lines.get(start));
            System.out.println("mid[" + mid + "]=" + lines.get(mid));
            System.out.println("end[" + end + "]=" + lines.get(end));
            System.out.println("====");
            if (lines.get(mid) > length) {
                end = mid - 1;
            } else if (lines.get(mid) < length) {

                start = mid + 1;
                if (lines.size() - 1 >= start) {
                    // Returns as soon as the target falls between the probed value and its right
                    // neighbour, without narrowing the range further.
                    if (is_exact_in_two_int(length, lines.get(mid), lines.get(start))) {
                        System.out.println("result=>" + mid);
                        return mid;
                    }
                }
            } else {
                index = mid;
                break;
            }
        }
        return index;
    }

    //returns {position, text, flag, line count}; flag is "2" at end of text, "1" when position was negative, else "0"
    public static String[] MainSplitProcess_forward(final String txt, int width_txtlength0, int per_line_count, int position, final int max_length_per_line, final int vertically_display) {
        final int width_txtlength, line_count;
        // Empty text is an immediate end-of-text result with no rows.
        if (txt.equals("")) {
            return new String[]{"0", "", "2", "0"};
        }

        // In vertical mode the two size arguments swap roles: per_line_count becomes the row width
        // and width_txtlength0 the number of rows.
        if (vertically_display == 1) {
            width_txtlength = per_line_count;
            line_count = width_txtlength0;
        } else {
            width_txtlength = width_txtlength0;
            line_count = per_line_count;
        }

        // The window is twice a page of characters. A row never consumes more than width + 1
        // source characters (its text plus one newline), and 2 * width >= width + 1 for any width
        // of at least 1, so a full page always fits. Width 3 and 2 rows give a 12-character
        // window.
        final int current_output_length_interval = width_txtlength * line_count * 2;
        final int current_txt_length = txt.length();
        int current_position = position;
        boolean is_no_more_text = false;
        String position_flag = "0";


        // At or past the end, the last page comes from paging backward from the text length. The
        // dimensions passed are already resolved and vertical mode is 0, so they are not swapped a
        // second time.
        if (current_position >= current_txt_length) {
            //end of file
            String[] result_split = MainSplitProcess_backward(txt, width_txtlength, line_count, current_txt_length, max_length_per_line, 0);
            result_split[0] = String.valueOf(current_txt_length);
            result_split[2] = "2";
            return result_split;
        }

        String current_txt_output;
        final int current_position_result;
        // Less than a window left after a non-negative position means the window runs to the end
        // and is marked as having no more text. A negative position starts at 0 with flag "1".
        // Otherwise a full window starts at position.
        if (current_position >= 0 && (current_position + current_output_length_interval) > current_txt_length) {
            current_position_result = current_txt_length;
            is_no_more_text = true;
            current_txt_output = txt.substring(current_position);
        } else if (current_position < 0) {
            // A text shorter than the window is taken whole.
            current_position_result = Math.min(current_output_length_interval, current_txt_length);
            current_txt_output = txt.substring(0, current_position_result);
            current_position = 0;
            position_flag = "1";
        } else {
            current_position_result = current_position + current_output_length_interval;
            current_txt_output = txt.substring(current_position, current_position_result);
        }
        // Counts the source characters consumed by the rows taken, including one for each newline
        // passed; adding it to position gives the next page's start.
        int current_read_length = 0;
        final String[] txt_split = google_split(current_txt_output, '\n');
        final List<String> output_multi = new ArrayList<>();

        // Example: "abcdefg\nhi\nj" with width 3, 2 rows and position 0 uses the whole
        // 12-character text as window. "abcdefg" is cut into "abc", "def" and "g", and the first
        // two fill the page. The read length is 6, so the result is {"6","abc\ndef","0","2"}; from
        // 6 the next page is "g\nhi" ending at 11.
        int i = 0;
        int line_counter = 0;
        while (true) {
            if (!(i < txt_split.length && line_counter < line_count)) break;

            if (txt_split[i].length() <= width_txtlength) {
                //txt_split's per count <= max count
                output_multi.add(txt_split[i]);
                line_counter++;
                current_read_length += txt_split[i].length();
                // Counts the newline that ended this piece. At the text end, where the last piece
                // has no newline after it, this overshoots by one, and the end checks below pull
                // the position back to the text length.
                current_read_length++;
            } else if (txt_split[i].length() > width_txtlength) {//max
                // An overlong piece becomes width-sized rows taken in order. When the page fills
                // mid-piece, the loop exits without counting a newline, so the next page resumes
                // inside the same source line.
                String[] single_line = google_split(txt_split[i], width_txtlength);
                boolean is_exit = false;
                for (int j = 0; j < single_line.length; j++) {
                    if (line_counter < line_count) {
                        output_multi.add(single_line[j]);
                        line_counter++;
                        current_read_length += single_line[j].length();
                    } else {
                        is_exit = true;
                        break;
                    }
                }
                if (is_exit) {
                    break;
                }
                // The newline after a long piece is counted only here, once all of its rows fitted
                // on the page.
                current_read_length++;
            }
            i++;
        }
        // Continuing the example from 11: the window is "j", one row reads 2 characters and gives
        // 13, and the checks below turn that into 12 with flag "2".
        int final_position = current_position + current_read_length;
        if (is_no_more_text && current_read_length <= line_count) {
            final_position = current_txt_length;
            position_flag = "2";
        }
        if (final_position >= current_txt_length) {
            position_flag = "2";
            final_position = current_txt_length;
        }


        String[] out_multi_array = new String[output_multi.size()];
        output_multi.toArray(out_multi_array);
        // Rows are joined with "\n", including rows that come from one long source line. The
        // returned text can therefore hold more newlines than the source span it covers.
        String output_line_str = str_impload(out_multi_array, "\n");
        output_multi.clear();

        return new String[]{String.valueOf(final_position), output_line_str, position_flag, String.valueOf(line_counter)};
    }

    //returns {position, text, flag, line count}; flag is "1" at start of text, else "0"
    public static String[] MainSplitProcess_backward(final String txt, int width_txtlength0, int per_line_count, final int position, final int max_length_per_line, final int vertically_display) {
        final int width_txtlength, line_count;
        // Empty text counts as being at the start, with flag "1".
        if (txt.equals("")) {
            return new String[]{"0", "", "1", "0"};
        }

        if (vertically_display == 1) {
            width_txtlength = per_line_count;
            line_count = width_txtlength0;
        } else {
            width_txtlength = width_txtlength0;
            line_count = per_line_count;
        }

        final int math_current_output_length_interval = width_txtlength * line_count;
        int current_output_length_interval = math_current_output_length_interval * 2;

        // max_row is how many rows the longest source line needs. When that exceeds a page, the
        // window grows to twice that line length plus two, so it can hold a whole such line.
        // Pieces are chunked from their first character, so a line cut at the window start would
        // be split at different offsets than forward paging uses. Width 10, 5 rows and a
        // 120-character longest line give max_row 12 and a 244-character window instead of 100.
        int max_row = (int) Math.ceil(((double) max_length_per_line / width_txtlength));
        if (max_row > line_count) {
            current_output_length_interval = (max_length_per_line + 2) * 2;
        }

        int current_position_result;
        int line_counter, current_read_length = 0;
        String current_txt_output;
        boolean is_trimEnd;
        String position_flag = "1";



        // At or before the start, the first page comes from paging forward from 0, again with
        // resolved dimensions and vertical mode 0.
        if (position <= 0) {
            //start of file
            String[] result_split = MainSplitProcess_forward(txt, width_txtlength, line_count, 0, max_length_per_line, 0);
            result_split[0] = "0";
            result_split[2] = "1";
            return result_split;
        } else if ((position - current_output_length_interval) <= 0) {
            current_txt_output = txt.substring(0, position);
            current_position_result = 0;
        } else {
            current_txt_output = txt.substring(position - current_output_length_interval, position);
            current_position_result = position - current_output_length_interval;
        }

        // The newline just before position ends the previous row rather than opening an empty one.
        // It is removed here and added back in the offset computed below.
        final String[] txt_trimEnd_split = trimEnd(current_txt_output);
        is_trimEnd = Integer.parseInt(txt_trimEnd_split[1]) == 1;

        final String[] txt_split = google_split(txt_trimEnd_split[0], '\n');

        final List<String> output_multi = new ArrayList<>();

        // Pieces are walked from the last one back, and the rows of a long piece from its last
        // chunk back. output_multi is therefore filled in reverse and flipped before joining.
        int i = txt_split.length - 1;
        line_counter = 0;
        while (true) {
            if (!(i >= 0 && line_counter < line_count)) break;

            if (txt_split[i].length() <= width_txtlength) {
                //txt_split's per count <= max count
                output_multi.add(txt_split[i]);
                line_counter++;
            } else if (txt_split[i].length() > width_txtlength) {//max
                String[] single_line = google_split(txt_split[i], width_txtlength);
                boolean is_exit = false;
                for (int j = single_line.length - 1; j >= 0; j--) {
                    if (line_counter < line_count) {
                        output_multi.add(single_line[j]);
                        line_counter++;
                        // current_read_length gains one for each row taken from a chunked piece
                        // and loses one per piece after the loop. What remains equals the newlines
                        // the join inserts between rows of one source line, which have no
                        // character in the source text.
                        current_read_length++;
                    } else {
                        is_exit = true;
                        break;
                    }
                }
                current_read_length--;
                if (is_exit) {
                    break;
                }
            }
            i--;
        }

        String[] out_multi_array = new String[output_multi.size()];
        output_multi.toArray(out_multi_array);
        output_multi.clear();
        String output_line_str = str_impload(ArrayReverse(out_multi_array), "\n");

        // Start offset = position minus the joined page length (plus the removed newline), plus
        // the inserted newlines. Example: "abcdefg\nhi\nj" with width 3, 2 rows and position 8.
        // The window "abcdefg\n" loses its newline, rows "g" and "def" are taken, and the page
        // "def\ng" is 5 characters with one inserted newline. The result is 8 - 6 + 1 = 3, where
        // "def" begins.
        int final_position = position - (is_trimEnd ? output_line_str.length() + 1 : output_line_str.length());
        final_position += current_read_length;
        // A window that began at 0 but could not fill the page means the text start was reached,
        // so the offset is forced to 0 with flag "1".
        if (current_position_result <= 0 && line_counter < line_count) {
            //start of file
            position_flag = "1";
            final_position = 0;
        } else if (final_position <= 0) {
            final_position = 0;
            position_flag = "1";
        } else {
            position_flag = "0";
        }

        return new String[]{String.valueOf(final_position), output_line_str, position_flag, String.valueOf(line_counter)};
    }

    public static String get_pad_space_str(String str, int max_length_per_line) {
        String[] str_split = fast_split(str, "\n");
        for (int i = 0; i < str_split.length; i++) {
            while (true) {
                if (str_split[i].endsWith("\t") || str_split[i].endsWith(" ")) {
                    str_split[i] = str_split[i].substring(0, str_split[i].length() - 1);
                } else {
                    break;
                }
            }
            str_split[i] = str_pad_right(str_split[i], max_length_per_line, "\u3000");
        }
        return str_impload(str_split, "\n");
    }

    /**
     * Strips any number of trailing -VolumeInclude- and -VolumeExclude- markers, in any order.
     * Both markers are 15 characters, so the include marker's length serves for either.
     */
    public static String remove_built_keyword(String string) {
        final String keyword_volume_include = "-VolumeInclude-";
        final String keyword_volume_exclude = "-VolumeExclude-";

        while (true) {
            if (string.endsWith(keyword_volume_include) || string.endsWith(keyword_volume_exclude)) {
                string = string.substring(0, string.length() - keyword_volume_include.length());
            } else {
                break;
            }
        }
        return string;
    }

    /**
     * Keys are one-character ASCII strings: digits, letters, punctuation and the space. Each is
     * mapped to a full-width or CJK punctuation form for toFullText.
     */
    public static final Map<String, String> fullTextMap = new HashMap<>();

    static {
        fullTextMap.put("0", "\uFF10");
        fullTextMap.put("1", "\uFF11");
        fullTextMap.put("2", "\uFF12");
        fullTextMap.put("3", "\uFF13");
        fullTextMap.put("4", "\uFF14");
        fullTextMap.put("5", "\uFF15");
        fullTextMap.put("6", "\uFF16");
        fullTextMap.put("7", "\uFF17");
        fullTextMap.put("8", "\uFF18");
        fullTextMap.put("9", "\uFF19");
        fullTextMap.put("a", "\uFF41");
        fullTextMap.put("b", "\uFF42");
        fullTextMap.put("c", "\uFF43");
        fullTextMap.put("d", "\uFF44");
        fullTextMap.put("e", "\uFF45");
        fullTextMap.put("f", "\uFF46");
        fullTextMap.put("g", "\uFF47");
        fullTextMap.put("h", "\uFF48");
        fullTextMap.put("i", "\uFF49");
        fullTextMap.put("j", "\uFF4A");
        fullTextMap.put("k", "\uFF4B");
        fullTextMap.put("l", "\uFF4C");
        fullTextMap.put("m", "\uFF4D");
        fullTextMap.put("n", "\uFF4E");
        fullTextMap.put("o", "\uFF4F");
        fullTextMap.put("p", "\uFF50");
        fullTextMap.put("q", "\uFF51");
        fullTextMap.put("r", "\uFF52");
        fullTextMap.put("s", "\uFF53");
        fullTextMap.put("t", "\uFF54");
        fullTextMap.put("u", "\uFF55");
        fullTextMap.put("v", "\uFF56");
        fullTextMap.put("w", "\uFF57");
        fullTextMap.put("x", "\uFF58");
        fullTextMap.put("y", "\uFF59");
        fullTextMap.put("z", "\uFF5A");
        fullTextMap.put("A", "\uFF21");
        fullTextMap.put("B", "\uFF22");
        fullTextMap.put("C", "\uFF23");
        fullTextMap.put("D", "\uFF24");
        fullTextMap.put("E", "\uFF25");
        fullTextMap.put("F", "\uFF26");
        fullTextMap.put("G", "\uFF27");
        fullTextMap.put("H", "\uFF28");
        fullTextMap.put("I", "\uFF29");
        fullTextMap.put("J", "\uFF2A");
        fullTextMap.put("K", "\uFF2B");
        fullTextMap.put("L", "\uFF2C");
        fullTextMap.put("M", "\uFF2D");
        fullTextMap.put("N", "\uFF2E");
        fullTextMap.put("O", "\uFF2F");
        fullTextMap.put("P", "\uFF30");
        fullTextMap.put("Q", "\uFF31");
        fullTextMap.put("R", "\uFF32");
        fullTextMap.put("S", "\uFF33");
        fullTextMap.put("T", "\uFF34");
        fullTextMap.put("U", "\uFF35");
        fullTextMap.put("V", "\uFF36");
        fullTextMap.put("W", "\uFF37");
        fullTextMap.put("X", "\uFF38");
        fullTextMap.put("Y", "\uFF39");
        fullTextMap.put("Z", "\uFF3A");
        fullTextMap.put("(", "\uFF08");
        fullTextMap.put(")", "\uFF09");
        fullTextMap.put("[", "\u3014");
        fullTextMap.put("]", "\u3015");
        fullTextMap.put("{", "\uFF5B");
        fullTextMap.put("}", "\uFF5D");
        fullTextMap.put(".", "\u3002");
        fullTextMap.put(",", "\uFF0C");
        fullTextMap.put(";", "\uFF1B");
        fullTextMap.put(":", "\uFF1A");
        fullTextMap.put("-", "\uFF0D");
        fullTextMap.put("?", "\uFF1F");
        fullTextMap.put("!", "\uFF01");
        fullTextMap.put("@", "\uFF20");
        fullTextMap.put("#", "\uFF03");
        fullTextMap.put("$", "\uFF04");
        fullTextMap.put("%", "\uFF05");
        fullTextMap.put("&", "\uFF06");
        fullTextMap.put("|", "\uFF5C");
        fullTextMap.put("\\", "\uFF3C");
        fullTextMap.put("/", "\uFF0F");
        fullTextMap.put("+", "\uFF0B");
        fullTextMap.put("=", "\uFF1D");
        fullTextMap.put("*", "\uFF0A");
        fullTextMap.put("~", "\uFF5E");
        fullTextMap.put("`", "\u3001");
        fullTextMap.put("'", "\uFF07");
        fullTextMap.put("\"", "\uFF02");
        fullTextMap.put("<", "\uFF1C");
        fullTextMap.put(">", "\uFF1E");
        fullTextMap.put("^", "\uFE3F");
        fullTextMap.put("_", "\uFF3F");
        fullTextMap.put(" ", "\u3000");
    }

    /**
     * Works one UTF-16 char at a time, and any char without a key is copied unchanged. In "a1 b"
     * all four characters, the space included, are replaced.
     */
    public static String toFullText(String str) {
        StringBuilder str_builder = new StringBuilder();

        for (int i = 0; i < str.length(); i++) {
            String current = String.valueOf(str.charAt(i));
            if (fullTextMap.containsKey(current)) {
                str_builder.append(fullTextMap.get(current));
            } else {
                str_builder.append(current);
            }
        }

        return str_builder.toString();
    }

    /**
     * Maps horizontal brackets and punctuation to the forms used in vertical text. Two source
     * characters can share a target, as with the entries for U+FF1C and U+3008.
     */
    public static final Map<String, String> verticalMap = new HashMap<>();

    static {
        verticalMap.put("\uff08", "\ufe35");//（︵
        verticalMap.put("\uff09", "\ufe36");//）︶
        verticalMap.put("\uff3b", "\ufe39");//［︹
        verticalMap.put("\uff3d", "\ufe3a");//］︺
        verticalMap.put("\uff5b", "\ufe37");//｛︷
        verticalMap.put("\uff5d", "\ufe38");//｝︸
        verticalMap.put("\ufe56", "\uff1f");//？
        verticalMap.put("\ufe57", "\uff01");//！
        verticalMap.put("\uff5e", "\ufe34");//～︴
        verticalMap.put("\ufe50", "\uff0c");//,
        verticalMap.put("\ufe55", "\uff1a");//:
        verticalMap.put("\ufe54", "\uff1b");//;
        verticalMap.put("\u2026", "\u22ee");//…⋮


        verticalMap.put("\uff1c", "\ufe3f");//＜︿
        verticalMap.put("\uff1e", "\ufe40");//＞﹀

        verticalMap.put("\u3008", "\ufe3f");//〈︿
        verticalMap.put("\u3009", "\ufe40");//〉﹀

        verticalMap.put("\u300a", "\ufe3d");//《︽
        verticalMap.put("\u300b", "\ufe3e");//》︾

        verticalMap.put("\u3010", "\ufe3b");//【︻
        verticalMap.put("\u3011", "\ufe3c");//】︼

        verticalMap.put("\u300c", "\ufe41");//「﹁
        verticalMap.put("\u300d", "\ufe42");//」﹂

        verticalMap.put("\u201c", "\ufe41");//“﹁
        verticalMap.put("\u201d", "\ufe42");//”﹂

        verticalMap.put("\u300e", "\ufe43");//『﹃
        verticalMap.put("\u300f", "\ufe44");//』﹄
    }

    /**
     * Same per-char lookup as toFullText, driven by verticalMap; surrogate halves and unmapped
     * characters pass through unchanged.
     */
    public static String toVerticalStr(final String str) {
        StringBuilder str_builder = new StringBuilder();

        for (int i = 0; i < str.length(); i++) {
            String current = String.valueOf(str.charAt(i));
            if (verticalMap.containsKey(current)) {
                str_builder.append(verticalMap.get(current));
            } else {
                str_builder.append(current);
            }
        }

        return str_builder.toString();
    }

    /**
     * Builds one complete HTML page. The page text is optionally converted, padded per line and
     * HTML-escaped line by line, then placed in one inline-block div styled from the colour, font,
     * spacing, padding and writing-mode arguments.
     */
    public static String getHtmlCode(final String content,
                                     final String font_color, final String background_color,
                                     final String shadow_color, final String font_face,
                                     final int font_size, final int per_line_count,
                                     final int line_count, final String str_hit, final float LINE_SPACE_MULTI, final int LETTER_SPACING,
                                     final double window_width, final int FULL_TEXT, final int vertically_display, final int vertically_display_direction,
                                     final int vertically_display_replace, final int paddingLeft, final int paddingTop, final int paddingRight, final int paddingBottom) {
        // A positive window_width is written in double form, for example 360.0, as the viewport
        // width; zero or less falls back to device-width.
        final String width_content = window_width > 0 ? String.valueOf(window_width) : "device-width";
        final String font_face_style = font_face.equals("") ? "" : "<style>@font-face {\n" +
                "    font-family: myFirstFont;\n" +
                "    src:url(\"file://" + font_face + "\");\n" +
                "}</style>\n";

        String _result_replace = content;
        String _vertically, margin_space_align_center;
        int _per_line_count = per_line_count;
        // Vertical mode sets the writing mode: direction 0 gives vertical-lr and any other value
        // vertical-rl. It optionally swaps in vertical punctuation and pads lines to line_count
        // instead of per_line_count.
        if (vertically_display == 1) {
            if (vertically_display_replace == 1) {
                _result_replace = toVerticalStr(_result_replace);
            }
            _vertically = "-webkit-writing-mode:" + (vertically_display_direction == 0 ? "vertical-lr" : "vertical-rl") + ";" +
                    "writing-mode:" + (vertically_display_direction == 0 ? "vertical-lr" : "vertical-rl") + ";";
            _per_line_count = line_count;
            margin_space_align_center = "";
        } else {
            _vertically = "";
            // Horizontal pages centre the div and justify even the last line of the text.
            margin_space_align_center = "margin:auto;text-align-last:justify;";
        }

        final String CSS_SEPARATOR = ".separator{display:flex;align-items:center;text-align:center;font-size:10px}" +
                ".separator::after,.separator::before{" +
                "content:\"\";flex:1;border-bottom:1px solid #808080}" +
                ".separator:not(:empty)::before{margin-right:.25em}" +
                ".separator:not(:empty)::after{margin-left:.25em}";
        final String separator = "<div class=\"separator\">";
        final String div_end_separator = "</div>";

        String HTMLCODE_shadow = "";
        // A shadow rule is added unless the colour matches one of these two exact strings. Any
        // other spelling of a transparent colour still emits a shadow.
        if (!shadow_color.equals("rgba(0, 0, 0, 0.0)") && !shadow_color.equals("rgba(0, 0, 0, 0)")) {
            HTMLCODE_shadow = "text-shadow: 2px 2px 1px " + shadow_color + ";";
        }

        //negative paddings become 0
        int css_paddingTop = paddingTop < 0 ? 0 : paddingTop;
        int css_paddingRight = paddingRight < 0 ? 0 : paddingRight;
        int css_paddingBottom = paddingBottom < 0 ? 0 : paddingBottom;
        int css_paddingLeft = paddingLeft < 0 ? 0 : paddingLeft;

        final String HTMLCODE_txt = "<html><head><title>White Birch Reader</title>" +
                "<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\">\n" +
                "<meta name=\"viewport\" content=\"width=" + width_content + ",initial-scale=1,user-scalable=no\">\n" +
                font_face_style +
                "<style>" + CSS_SEPARATOR + "</style>" +
                "</head>" +
                "<body " +
                "style=\"text-align:center;" +
                "background-color:" + background_color + "\"" +
                ">\n" +
                "<div style=\"" +
                "display:inline-block;" +
                "overflow-x:hidden;" +
                "padding:" + css_paddingTop + "px " + css_paddingRight + "px " + css_paddingBottom + "px " + css_paddingLeft + "px;" +
                "text-align:justify;" +
                "color:" + font_color + ";" +
                HTMLCODE_shadow +
                _vertically +
                margin_space_align_center +
                "font-size:" + font_size + "px;" +

                "line-height:" + LINE_SPACE_MULTI + "em;" +

                "letter-spacing:" + LETTER_SPACING + "px;" +
                "font-family:myFirstFont,monospace;" +
                "\">\n";

        //real content
        final String str_content = FULL_TEXT == 1 ? toFullText(_result_replace) : _result_replace;
        StringBuilder output_str = new StringBuilder();
        // Vertical replacement ran before the full-width conversion, so ASCII brackets turned
        // full-width here keep their horizontal full-width forms. Each line is padded with U+3000
        // and then escaped with TextUtils.htmlEncode, so markup characters in the text show
        // literally.
        final String[] txt_split = google_split(get_pad_space_str(str_content, _per_line_count), '\n');
        for (int i = 0; i < txt_split.length; i++) {
            output_str.append("<span>");
            output_str.append(TextUtils.htmlEncode(txt_split[i]));
            output_str.append("</span>");
            output_str.append("<br>\n");
        }
        // A horizontal page with fewer lines than line_count gets a notice under a separator line.
        // str_hit "1" and "2" choose one of two texts, and any other value adds none. The count is
        // of padded lines, so empty content still counts as one line.
        if (txt_split.length < line_count && vertically_display != 1) {
            if (str_hit.equals("1")) {
                output_str.append(separator).append("請翻下一頁").append(div_end_separator);
            } else if (str_hit.equals("2")) {
                output_str.append(separator).append("已到最終頁").append(div_end_separator);
            }
        }

        final String HTMLCODE_ending = "</div></body></html>";
        return HTMLCODE_txt + output_str.toString() + HTMLCODE_ending;
    }

    /**
     * Replaces occurrences of the map's keys with their values in one left-to-right pass; the trie
     * is rebuilt from map on every call.
     */
    public static String acdat_replace(final Map<String, String> map, String str) {
        AhoCorasickDoubleArrayTrie<String> acdat = new AhoCorasickDoubleArrayTrie<>();
        acdat.build(map);
        Map<Integer, String[]> emits = new HashMap<>();

        // parseText reports every match, overlapping ones included, with end exclusive. emits
        // keeps, per start index, the end as a string in slot 0 and the replacement value in slot
        // 1.
        acdat.parseText(str, new AhoCorasickDoubleArrayTrie.IHit<String>() {
            @Override
            public void hit(int begin, int end, String value) {
                //keep the longest match for each start position
                if (emits.containsKey(begin)) {
                    if (end > BaseActivity.str_to_int(emits.get(begin)[0])) {
                        emits.put(begin, new String[]{String.valueOf(end), value});
                    }
                } else {
                    emits.put(begin, new String[]{String.valueOf(end), value});
                }
            }
        });
        // 提出要替換的字詞
        StringBuilder text = new StringBuilder(str.length() << 1);
        int cursor = 0;
        for (int i = 0; i < str.length(); ++i) {
            if (emits.containsKey(i)) {
                text.append(str.substring(cursor, i));// 保留的詞
                text.append(emits.get(i)[1]);
                cursor = BaseActivity.str_to_int(emits.get(i)[0]);
                i = cursor - 1;
            }
        }
        text.append(str.substring(cursor));// 保留的詞
        return text.toString();
    }

    /**
     * These replacements are applied by MainProcessText in a single pass. Because replaced text is
     * not scanned again, "&nbsp;&nbsp;" becomes two ASCII spaces and not U+3000.
     */
    public static final Map<String, String> mainProcessMap = new HashMap<>();

    static {
        mainProcessMap.put("&nbsp;", " ");
        mainProcessMap.put("&amp;", "\uFF06");
        mainProcessMap.put("  ", "\u3000");
        mainProcessMap.put("...", "\u2026");
        mainProcessMap.put(",", "\uFF0C");
        mainProcessMap.put("?", "\uFF1F");
    }

    public static String MainProcessText(String content) {

        // With any CRLF in the text, every CR is dropped, lone ones included. Text with CR but no
        // LF has every CR turned into LF. Text mixing lone CR with LF but no CRLF is left as it
        // is.
        if (content.contains("\r\n")){
            content=content.replace("\r","");
        }else if (content.contains("\r")  && !content.contains("\n")){
            content=content.replace("\r","\n");
        }
        content = RemoveBOM(content);
        content = acdat_replace(mainProcessMap, content);


        return content;
    }

    /**
     * Returns the length of the longest newline-separated line; the last line, which has no
     * newline after it, is compared after the loop. "ab\ncde" gives 3, "" gives 1, but "\n" gives
     * 0.
     */
    public static int maxLineLength(String Text) {
        if (Text.equals("")) {
            return 1;
        } else {
            int ResultLines, tmpCount, MaxLines = 0, Maxlength = 0;
            int file_length = Text.length();
            tmpCount = 0;
            for (int i = 0; i < file_length; i++) {
                if (Text.charAt(i) == '\n') {
                    if (tmpCount > MaxLines) {
                        MaxLines = tmpCount;
                    }
                    tmpCount = 0;
                    continue;
                }
                tmpCount++;
            }
            Maxlength = tmpCount;
            if (Maxlength > MaxLines) {
                ResultLines = Maxlength;
            } else {
                ResultLines = MaxLines;
            }
            return ResultLines;
        }
    }

    /**
     * Builds 28 lines in seven rounds. Each round appends four sample lines repeated once per
     * round number, so the line lengths grow with every round.
     */
    public static String create_test_string() {
        StringBuilder str = new StringBuilder();
        for (int i = 1; i <= 7; i++) {
            str.append(repeat_string("這是測試，測試文字。這是測試，測試文字。這是測試，測試文字。這是測試，測試文字※", i));
            str.append("\n");
            str.append(repeat_string("ABCabc, 0123456789, ABCabc, 012345678※", i));
            str.append("\n");
            str.append(repeat_string("這是測試，ABCabc123。這是測試，ABCabc123。這是測試，ABCab※", i));
            str.append("\n");
            str.append(repeat_string("\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\uff0a\u203b", i));
            str.append("\n");
        }
        return str.toString();
    }


    /**
     * A times value of 0 or less returns "".
     */
    public static String repeat_string(String string, int times) {
        StringBuilder str = new StringBuilder();
        for (int i = 1; i <= times; i++) {
            str.append(string);
        }
        return str.toString();
    }

    /**
     * Returns true only when lines without any listed digit or numeral strictly outnumber lines
     * with one; a tie, including an empty array, gives false. The pattern is compiled again for
     * every line.
     */
    public static boolean NoIndexDetect(String[] lines) {
        int _HasIndexCounter = 0;
        int _NoIndexCounter = 0;

        for (int i = 0; i < lines.length; i++) {
            // One digit of any listed kind anywhere in the line is enough.
            if (Pattern.compile("^.*[０１２３４５６７８９0123456789〇零一二三四五六七八九十百千壹貳參肆伍陸柒捌玖拾佰仟贰参陆]{1,7}.*$", Pattern.MULTILINE).matcher(lines[i]).find()) {
                //有阿拉伯數或中文字數字的行
                _HasIndexCounter += 1;


            } else {
                //無阿拉伯數或中文字數字的行
                _NoIndexCounter += 1;
            }
        }
        return _HasIndexCounter < _NoIndexCounter;
    }

    /**
     * Character.toChars throws IllegalArgumentException for a value that is not a valid code
     * point.
     */
    public static String getEmojiByUnicode(int unicode) {
        // 9888 gives the warning sign U+26A0; code points above U+FFFF give a surrogate pair.
        return new String(Character.toChars(unicode));
    }

    /**
     * mode 0 gives the smaller of the two values, any other mode the larger.
     */
    public static int get_min_max(int a, int b, int mode) {
        return mode == 0 ? Math.min(a, b) : Math.max(a, b);
    }

    /**
     * Half-open range test used by find_line_index_by_text_length: 10 lies in [10,25), but 25 does
     * not.
     */
    public static boolean is_exact_in_two_int(int length, int int1, int int2) {
        return length >= int1 && length < int2;
    }
}
