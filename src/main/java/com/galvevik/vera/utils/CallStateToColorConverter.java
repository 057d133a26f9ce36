package com.galvevik.vera.utils;

import android.content.Context;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;

import com.galvevik.vera.R;

/**
 * Maps a call state (Call.getCallState: 1 talking, 2 ringing, 3 disconnected, 4 held, 5 dialing)
 * to the colour of its label.
 */
public class CallStateToColorConverter {

    /**
     * A ringing call is orange when it comes in and blue when it goes out; states without a
     * colour of their own give the text colour.
     */
    @ColorInt
    public static int getColorResource(Context context, int callState, boolean incoming) {
        int colorId;
        switch (callState) {
            case 1:
                colorId = R.color.green;
                break;
            case 2:
                colorId = incoming ? R.color.orange : R.color.blue;
                break;
            case 3:
                colorId = R.color.red;
                break;
            case 4:
                colorId = R.color.yellow;
                break;
            case 5:
                colorId = R.color.blue;
                break;
            default:
                colorId = R.color.text;
                break;
        }
        return ContextCompat.getColor(context, colorId);
    }
}
