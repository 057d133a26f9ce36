package com.galvevik.vera.ui.adapters;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Follows the rows a paged list shows and asks for the range of rows to load (onLoadRange) as it
 * scrolls: a window of at least one page that starts a few rows above the first visible row and
 * reaches a few rows past the last one. The same range is not asked twice in a row unless the
 * adapter has reported the last load done (onLoadingDone) or the list was reset.
 * <p>
 * For example, with a page of 50, 10 rows ahead and 0 behind, rows 35 to 45 on screen ask for
 * 35..85; with 10 behind they ask for 25..75.
 */
public abstract class UpdatingRangeRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    /**
     * A range of rows, from startIndex (included) to endIndex (excluded).
     */
    public static class Range {
        public int startIndex;
        public int endIndex;

        public Range(int startIndex, int endIndex) {
            this.startIndex = startIndex;
            this.endIndex = endIndex;
        }

        boolean sameAs(Range other) {
            return other != null && other.startIndex == startIndex && other.endIndex == endIndex;
        }
    }

    private static final int DEFAULT_ROWS_AHEAD = 10;

    private final LinearLayoutManager rangeLayoutManager;
    private final int rangePageSize;
    /**
     * No range starts before this row.
     */
    private final int rangeFirstRow;
    /**
     * Rows past the last visible one that the range covers.
     */
    private final int rangeRowsAhead;
    /**
     * Rows above the first visible one that the range covers.
     */
    private final int rangeRowsBehind;
    /**
     * For a list read from the bottom up: ahead and behind swap.
     */
    private final boolean rangeReversed;

    private Range lastRangeAsked = null;
    private boolean rangeLoading = false;

    public UpdatingRangeRecyclerViewScrollListener(LinearLayoutManager layoutManager, int pageSize) {
        this(layoutManager, pageSize, 0, DEFAULT_ROWS_AHEAD, 0, false);
    }

    /**
     * @param layoutManager the layout manager of the list
     * @param pageSize      the least number of rows a range covers
     * @param firstRow      no range starts before this row
     * @param rowsAhead     rows past the last visible one that the range covers
     * @param rowsBehind    rows above the first visible one that the range covers
     * @param reversed      true for a list read from the bottom up
     */
    public UpdatingRangeRecyclerViewScrollListener(LinearLayoutManager layoutManager, int pageSize, int firstRow,
                                                   int rowsAhead, int rowsBehind, boolean reversed) {
        this.rangeLayoutManager = layoutManager;
        this.rangePageSize = Math.max(1, pageSize);
        this.rangeFirstRow = Math.max(0, firstRow);
        this.rangeRowsAhead = Math.max(0, rowsAhead);
        this.rangeRowsBehind = Math.max(0, rowsBehind);
        this.rangeReversed = reversed;
    }

    /**
     * The rows the list needs now. Runs on the main thread, while scrolling.
     */
    public abstract void onLoadRange(Range range);

    /**
     * The adapter received rows (a page or the whole list); the next range may be asked again even
     * when it is the same as the last one.
     *
     * @param itemCount the number of rows the adapter reported; the ranges do not depend on it
     */
    public void onLoadingDone(int itemCount) {
        rangeLoading = false;
    }

    /**
     * The list was emptied: the next scroll asks for its range whatever was asked before.
     */
    public void reset() {
        lastRangeAsked = null;
        rangeLoading = false;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        int first = rangeLayoutManager.findFirstVisibleItemPosition();
        int last = rangeLayoutManager.findLastVisibleItemPosition();
        if (first == RecyclerView.NO_POSITION || last == RecyclerView.NO_POSITION) {
            return;
        }

        int behind = rangeReversed ? rangeRowsAhead : rangeRowsBehind;
        int ahead = rangeReversed ? rangeRowsBehind : rangeRowsAhead;
        int start = Math.max(rangeFirstRow, first - behind);
        int end = Math.max(last + ahead + 1, start + rangePageSize);
        Range range = new Range(start, end);

        if (rangeLoading && range.sameAs(lastRangeAsked)) {
            return;
        }
        lastRangeAsked = range;
        rangeLoading = true;
        onLoadRange(range);
    }
}
