/*
 * Exercises the endless-scroll listener against a stub layout manager whose item count and last
 * visible position are set by hand. Each onLoadMore call is recorded into a shared list. Every
 * scroll call sets both numbers and fires onScrolled with a downward dy, so the threshold, page
 * counting, reset and grid scaling can be checked without real views.
 */
package com.drasarex.breakingbelizenews;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RViewEndlessScrollListenerTest {
    /** A list whose size and last visible row the test sets. */
    static class Rows extends GridLayoutManager {
        /**
         * Plain fields read by the two overrides; scroll() writes both before each onScrolled
         * call.
         */
        int count, last;

        Rows(int spans) {
            super(RuntimeEnvironment.getApplication(), spans);
        }

        @Override
        public int getItemCount() {
            return count;
        }

        @Override
        public int findLastVisibleItemPosition() {
            return last;
        }
    }

    /**
     * JUnit creates a new instance for each test method, so this list starts empty in every test.
     */
    private final List<Integer> pages = new ArrayList<>();

    private RViewEndlessScrollListener listener(LinearLayoutManager rows) {
        return new RViewEndlessScrollListener(rows) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                pages.add(page);
            }
        };
    }

    /**
     * Passes a null RecyclerView with dy 1, a downward scroll; the recording overrides never touch
     * the view.
     */
    private static void scroll(RViewEndlessScrollListener listener, Rows rows, int count, int last) {
        rows.count = count;
        rows.last = last;
        listener.onScrolled(null, 0, 1);
    }

    @Test
    public void moreIsLoadedOnceWithinFiveRowsOfTheEndUntilTheListGrows() {
        Rows rows = new Rows(1);
        RViewEndlessScrollListener listener = listener(rows);
        // Position 15 of 20 is still five rows from the end and loads nothing; 16 crosses the
        // threshold and loads page 1, and 19 adds nothing more while the list has not grown.
        scroll(listener, rows, 20, 15);
        assertTrue(pages.isEmpty());
        scroll(listener, rows, 20, 16);
        scroll(listener, rows, 20, 19);
        assertEquals(Arrays.asList(1), pages);

        // Growing to 30 items ends the pending load: 20 is outside the threshold, and 26 is inside
        // it, giving page 2.
        scroll(listener, rows, 30, 20);
        scroll(listener, rows, 30, 26);
        assertEquals(Arrays.asList(1, 2), pages);

        // After resetState, a shorter list of 10 starts counting again from page 1.
        listener.resetState();
        scroll(listener, rows, 10, 9);
        assertEquals(Arrays.asList(1, 2, 1), pages);
    }

    @Test
    public void aGridCountsItsThresholdInRowsOfSpans() {
        // With 3 spans the threshold is 5 rows times 3 = 15 items, so position 15 of 30 is just
        // outside and 16 is inside.
        Rows rows = new Rows(3);
        RViewEndlessScrollListener listener = new RViewEndlessScrollListener((GridLayoutManager) rows) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // This override records totalItemsCount instead of the page, so the single entry
                // is 30.
                pages.add(totalItemsCount);
            }
        };
        scroll(listener, rows, 30, 15);
        assertTrue(pages.isEmpty());
        scroll(listener, rows, 30, 16);
        assertEquals(Arrays.asList(30), pages);
        // For {4, 7, 6}, getLastVisibleItem returns 7, the largest entry.
        assertEquals(7, listener.getLastVisibleItem(new int[]{4, 7, 6}));
    }
}
