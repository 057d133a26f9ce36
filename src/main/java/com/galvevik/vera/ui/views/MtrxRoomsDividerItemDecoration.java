/*
 * Item decoration that draws a horizontal divider drawable below each visible RecyclerView child
 * whose room_line tag is true. Each line spans the list width inside its horizontal padding,
 * starts just below the child's bottom margin, and is drawn over the items after they are painted.
 */
package com.galvevik.vera.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;

public class MtrxRoomsDividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Loaded once with the context's theme and reused for every row; its bounds are reset before
     * each draw.
     */
    private final Drawable lineDivider;

    public MtrxRoomsDividerItemDecoration(Context context) {
        lineDivider = ResourcesCompat.getDrawable(context.getResources(), R.drawable.mtrx_rooms_line_divider, context.getTheme());
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            // A null child ends the pass, so later children in this frame get no line.
            if (null == child) {
                return;
            }

            boolean hasLineDiv = (boolean)child.getTag(R.id.room_line);
            if (!hasLineDiv) {
                continue;
            }

            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // Example: a child ending at 200 px with a 4 px bottom margin and a drawable 1 px high
            // gets a line from y=204 to y=205.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + lineDivider.getIntrinsicHeight();

            lineDivider.setBounds(left, top, right, bottom);
            lineDivider.draw(c);
        }
    }
}
