/*
 * Checks the TXT page splitter directly, using the layout of the array it returns: [0] the
 * position after the page, [1] the page text and [2] a flag. The flag is "0" for a page that
 * starts at 0, "1" after a backward step or a clamped negative start, and "2" on the last page.
 * The second and third arguments act as the row width and the rows per page.
 */
package org.dorvolia.weil.txtreader;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The TXT page splitting that paged reading rests on: line ends, page ends and the text's two ends. */
@RunWith(RobolectricTestRunner.class)
public class ProcessTextTest {

    /**
     * No line is longer than five characters, so at ten per row each line fills exactly one row
     * and a three-row page holds three lines.
     */
    private static final String BOOK = "one\ntwo\nthree\nfour\nfive\nsix\nseven";

    @Test
    public void forwardPageEndsAfterTheLastWholeLineAndBackwardReturnsToItsStart() {
        String[] page1 = ProcessText.MainSplitProcess_forward(BOOK, 10, 3, 0, 5, 0);
        assertEquals("one\ntwo\nthree", page1[1]);
        assertEquals("0", page1[2]);
        // "one\n" and "two\n" take 4 characters each and "three\n" takes 6, so next is 14, the
        // index of "four".
        int next = Integer.parseInt(page1[0]);
        assertEquals("four", BOOK.substring(next, next + 4));

        String[] page2 = ProcessText.MainSplitProcess_forward(BOOK, 10, 3, next, 5, 0);
        assertEquals("four\nfive\nsix", page2[1]);

        // Stepping back from 14 returns the three lines before it, with start position 0.
        String[] back = ProcessText.MainSplitProcess_backward(BOOK, 10, 3, next, 5, 0);
        assertEquals("one\ntwo\nthree", back[1]);
        assertEquals("0", back[0]);
        assertEquals("1", back[2]);
    }

    @Test
    public void longLineIsCutIntoRowsAndItsRestStartsTheNextPage() {
        String text = "abcdefghijklmnopqrstuvwxyz\nend";
        // At five characters per row, two rows take 10 of the 26 letters, so the next page starts
        // at index 10 with 'k', mid-line.
        String[] page1 = ProcessText.MainSplitProcess_forward(text, 5, 2, 0, 26, 0);
        assertEquals("abcde\nfghij", page1[1]);
        assertEquals("10", page1[0]);
        String[] page2 = ProcessText.MainSplitProcess_forward(text, 5, 2, 10, 26, 0);
        assertEquals("klmno\npqrst", page2[1]);
    }

    @Test
    public void negativePositionStartsAtTheTextStartThoughTheTextIsShorterThanTheWindow() {
        // Start position -5 is read as 0, yet the flag comes back "1" rather than the "0" returned
        // for a start at 0.
        String[] page = ProcessText.MainSplitProcess_forward(BOOK, 10, 3, -5, 5, 0);
        assertEquals("one\ntwo\nthree", page[1]);
        assertEquals("1", page[2]);
    }

    @Test
    public void lastPageIsFlaggedAndPositionStopsAtTheTextEnd() {
        // "seven" starts at 28 in this 33-character text; the page holds only that line and
        // returns 33 as the next position.
        String[] last = ProcessText.MainSplitProcess_forward(BOOK, 10, 3, BOOK.indexOf("seven"), 5, 0);
        assertEquals("seven", last[1]);
        assertEquals("2", last[2]);
        assertEquals(String.valueOf(BOOK.length()), last[0]);
    }
}
