/*
 * maxStep and currentStep are the state, and both stay in 1..maxStep. drawStepNumbers rebuilds one
 * round number view per step and then colours them. stepBack and stepNext only move currentStep
 * and recolour the children already there. Calling setMaxStep or resetStepView therefore changes
 * nothing on screen until drawStepNumbers is called again.
 */
package com.galvevik.vera.ui.views;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.galvevik.vera.R;
import com.galvevik.vera.utils.Ui;

/**
 * The numbers of the steps of a wizard, 1 to the last step, with the current step highlighted.
 * Steps are 1-based.
 */
public class StepNumbersView extends LinearLayout {

    private static final int NUMBER_SIZE_DP = 28;

    private int maxStep = 1;
    private int currentStep = 1;

    public StepNumbersView(Context context) {
        super(context);
        init();
    }

    public StepNumbersView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StepNumbersView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    /**
     * Back to step 1, without numbers until drawStepNumbers.
     */
    public void resetStepView() {
        currentStep = 1;
        removeAllViews();
    }

    public void setMaxStep(int maxStep) {
        // Example: setMaxStep(0) stores 1. With currentStep 5, setMaxStep(3) also pulls
        // currentStep down to 3.
        this.maxStep = Math.max(1, maxStep);
        if (currentStep > this.maxStep) {
            currentStep = this.maxStep;
        }
    }

    public int getMaxStep() {
        return maxStep;
    }

    public int getCurrentStep() {
        return currentStep;
    }

    public void drawStepNumbers() {
        removeAllViews();
        for (int step = 1; step <= maxStep; step++) {
            TextView number = new TextView(getContext());
            number.setText(String.valueOf(step));
            number.setGravity(Gravity.CENTER);
            int size = Ui.dpToPx(getContext(), NUMBER_SIZE_DP);
            LayoutParams params = new LayoutParams(size, size);
            // The gap between two numbers is half a number's size: for a 28 dp number, each side
            // gets a 7 dp margin.
            params.setMargins(size / 4, 0, size / 4, 0);
            addView(number, params);
        }
        highlightCurrentStep();
    }

    /**
     * Step 1 stays at step 1.
     */
    public void stepBack() {
        if (currentStep > 1) {
            currentStep--;
            highlightCurrentStep();
        }
    }

    /**
     * The last step stays the last step.
     */
    public void stepNext() {
        if (currentStep < maxStep) {
            currentStep++;
            highlightCurrentStep();
        }
    }

    private void highlightCurrentStep() {
        // The loop walks the children, not maxStep, so after resetStepView it does nothing.
        for (int i = 0; i < getChildCount(); i++) {
            TextView number = (TextView) getChildAt(i);
            // Child i shows step i + 1. With currentStep 2, child 0 is done (dark grey disc, white
            // text), child 1 is current (primary disc, bold), and child 2 is upcoming (light grey
            // disc, dark grey text).
            boolean isCurrent = i + 1 == currentStep;
            boolean isDone = i + 1 < currentStep;
            GradientDrawable disc = new GradientDrawable();
            disc.setShape(GradientDrawable.OVAL);
            disc.setColor(ContextCompat.getColor(getContext(),
                    isCurrent ? R.color.colorPrimary : (isDone ? R.color.dark_grey : R.color.light_grey)));
            number.setBackground(disc);
            number.setTextColor(ContextCompat.getColor(getContext(),
                    isCurrent || isDone ? R.color.white : R.color.dark_grey));
            number.setTypeface(null, isCurrent ? Typeface.BOLD : Typeface.NORMAL);
        }
    }
}
