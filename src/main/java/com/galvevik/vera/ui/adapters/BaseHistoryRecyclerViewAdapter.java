/*
 * Base adapter for history lists that holds the items and lets subclasses supply the view holders.
 * Content can be replaced wholesale, filled page by page with addContentToRange, or reduced with
 * deleteContent. Each page fill is reported to the scroll listener through onLoadingDone.
 * initBaseHolder colors a row's read marker from its item's read flag.
 */
package com.galvevik.vera.ui.adapters;

import android.content.Context;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.HistoryItemInterface;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseHistoryRecyclerViewAdapter<T extends BaseHistoryViewHolder, T2 extends HistoryItemInterface> extends RecyclerView.Adapter<T> {

    private final UpdatingRangeRecyclerViewScrollListener mListener;
    private final T2 mEmptyItem;
    /**
     * Package-visible so subclasses can read items while binding.
     */
    List<T2> mValues;

    BaseHistoryRecyclerViewAdapter(UpdatingRangeRecyclerViewScrollListener listener, T2 emptyItem) {
        mValues = new ArrayList<>();
        mListener = listener;
        mEmptyItem = emptyItem;

    }

    public void setContent(List<T2> items) {

        // The list is held as given, not copied, so later range fills and deletions change the
        // caller's list.
        mValues = items;
        notifyDataSetChanged();
    }

    /**
     * Overwrites existing slots and appends past the end. With 25 items, startIndex 20 and 10 new
     * items, slots 20–24 are replaced and five are appended. If startIndex exceeds the size, for
     * example 20 on a list of 10, the first item lands at index 10, not 20.
     */
    public void addContentToRange(List<T2> items, int pagePos, int startIndex) {

        if (items != null) {

            for (int i = 0; i < items.size(); i++) {

                T2 item = items.get(i);

                int itemIndex = startIndex + i;

                if (itemIndex >= mValues.size()) {
                    mValues.add(item);
                } else {
                    mValues.set(itemIndex, item);
                }
            }
            // The page is reported as loaded only for non-null input; null items trigger neither
            // this callback nor a redraw.
            mListener.onLoadingDone(pagePos);
            notifyDataSetChanged();
        }
    }

    /**
     * An empty list, an index past the end, or a null slot leaves the list unchanged.
     */
    public void deleteContent(int index) {

        if (mValues.size() == 0) {
            return;
        }

        if (index >= mValues.size()) {
            return;
        }

        if (mValues.get(index) == null) {
            return;
        }

        mValues.remove(index);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    void initBaseHolder(BaseHistoryViewHolder holder) {

        setReadMarker(holder);
    }

    /**
     * Unread items get the highlight color and read items the base color; holder.mItem must
     * already be set before initBaseHolder is called.
     */
    private void setReadMarker(BaseHistoryViewHolder holder) {

        Context context = holder.mReadMarker.getContext();

        if (!holder.mItem.getRead()) {
            holder.mReadMarker.setBackgroundColor(ContextCompat.getColor(context, R.color.history_item_highlight_color));
        } else {
            holder.mReadMarker.setBackgroundColor(ContextCompat.getColor(context, R.color.history_item_base_color));
        }
    }

    public List<T2> getItems() {
        return mValues;
    }
}
