/*
 * The step runnable advances activeDot and posts itself again every STEP_DELAY milliseconds, so
 * one posting starts an endless loop of redraws. updateAnimation starts or stops that loop when
 * the view is attached or its visibility changes, and detaching removes the pending step. onDraw
 * splits the width into DOT_COUNT equal cells and draws one dot centred in each.
 */
package com.galvevik.vera.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.galvevik.vera.R;
import com.galvevik.vera.utils.Ui;

/**
 * The "loading" indicator: three dots, one of them highlighted in turn while the view is shown.
 * Callers only show and hide it.
 */
public class DotLoader extends View {

    private static final int DOT_COUNT = 3;
    private static final long STEP_DELAY = 300;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int activeDot = 0;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            // The dot wraps after the last one: with activeDot 2, (2 + 1) % 3 gives 0.
            activeDot = (activeDot + 1) % DOT_COUNT;
            invalidate();
            postDelayed(this, STEP_DELAY);
        }
    };

    public DotLoader(Context context) {
        super(context);
    }

    public DotLoader(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DotLoader(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: a 90 by 20 view gives cells 30 wide and a radius of min(30, 20) / 4 = 5, with
        // dot centres at 15, 45 and 75.
        float cellWidth = (float) getWidth() / DOT_COUNT;
        float radius = Math.min(cellWidth, getHeight()) / 4f;
        int color = Ui.getThemeAttrColor(getContext(), R.attr.themeIconTint);
        if (color == 0) {
            // A theme without the attribute
            color = ContextCompat.getColor(getContext(), R.color.grey);
        }
        for (int i = 0; i < DOT_COUNT; i++) {
            paint.setColor(color);
            // The alpha is set after setColor, because setColor replaces the whole colour, alpha
            // included.
            paint.setAlpha(i == activeDot ? 255 : 90);
            canvas.drawCircle(cellWidth * i + cellWidth / 2f, getHeight() / 2f, radius, paint);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateAnimation();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(step);
        super.onDetachedFromWindow();
    }

    /**
     * The dots move only while the view can be seen.
     */
    private void updateAnimation() {
        // The pending step is removed first, so only one loop ever runs; without this, each
        // visibility change would add another loop and the dots would step faster.
        removeCallbacks(step);
        if (isAttachedToWindow() && isShown()) {
            postDelayed(step, STEP_DELAY);
        }
    }
}
