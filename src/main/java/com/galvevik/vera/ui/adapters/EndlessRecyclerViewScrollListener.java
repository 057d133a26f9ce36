package com.galvevik.vera.ui.adapters;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page when the list is scrolled near its end (onLoadMore), one page at a time:
 * the adapter ends the loading (setLoading(false)) once the page is there. A page that brings
 * nothing new ends the paging until invalidate().
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    private final LinearLayoutManager layoutManager;
    /**
     * How close to the last row the next page is asked for.
     */
    private final int visibleThreshold;
    private boolean loading = false;
    /**
     * Where the next page starts: the number of items already loaded.
     */
    private int offset = 0;
    /**
     * The item count when the last page was asked for, -1 when none was.
     */
    private int requestedAtCount = -1;

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager, int visibleThreshold) {
        this.layoutManager = layoutManager;
        this.visibleThreshold = visibleThreshold;
    }

    /**
     * @param offset where the page to load starts
     */
    public abstract void onLoadMore(int offset);

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int count = layoutManager.getItemCount();
        if (loading || count == 0 || count == requestedAtCount) {
            return;
        }
        if (layoutManager.findLastVisibleItemPosition() + visibleThreshold >= count) {
            loading = true;
            requestedAtCount = count;
            offset = Math.max(offset, count);
            onLoadMore(offset);
        }
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * The list holds a first page again: paging starts over.
     */
    public void invalidate() {
        offset = 0;
        requestedAtCount = -1;
    }
}
