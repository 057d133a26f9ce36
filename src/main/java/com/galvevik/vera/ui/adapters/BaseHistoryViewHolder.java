package com.galvevik.vera.ui.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.HistoryItemInterface;

/**
 * Row of a history list (BaseHistoryRecyclerViewAdapter). The subclass sets mItem when it binds a
 * row; the adapter then colours mReadMarker (the row's read_marker view) after the item's read
 * state.
 */
abstract class BaseHistoryViewHolder<T extends HistoryItemInterface> extends RecyclerView.ViewHolder {

    T mItem;
    final View mReadMarker;

    BaseHistoryViewHolder(View view) {
        super(view);
        mReadMarker = view.findViewById(R.id.read_marker);
    }
}
