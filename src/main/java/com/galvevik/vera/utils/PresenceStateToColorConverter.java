package com.galvevik.vera.utils;

import android.content.Context;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;

import com.galvevik.vera.R;

/**
 * Maps a presence group (Strings.getPresenceState) to its text colour, the colours of the
 * presence backgrounds: green available, yellow away from the desk, red busy.
 */
public class PresenceStateToColorConverter {

    /**
     * A null or unknown state gives grey.
     */
    @ColorInt
    public static int getColorResource(Context context, Strings.PresenceState state) {
        int colorId = R.color.grey;
        if (state != null) {
            switch (state) {
                case AVAILABLE:
                    colorId = R.color.green;
                    break;
                case AWAY:
                    colorId = R.color.yellow;
                    break;
                case BUSY:
                    colorId = R.color.red;
                    break;
                default:
                    break;
            }
        }
        return ContextCompat.getColor(context, colorId);
    }
}
