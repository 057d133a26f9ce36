package com.galvevik.vera.utils;

import android.view.View;

/**
 * Small view animations.
 */
public class Animate {

    private static final long FADE_DURATION = 300;

    /**
     * Makes the view visible and fades it from its current alpha to opaque.
     */
    public static void fadeIn(View view) {
        if (view == null) {
            return;
        }
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(FADE_DURATION).setListener(null);
    }
}
