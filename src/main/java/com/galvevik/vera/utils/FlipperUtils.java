package com.galvevik.vera.utils;

import android.content.Context;

import com.galvevik.vera.BuildConfig;

/**
 * Hook of the desktop debugging bridge, which only debug builds would start. This build carries
 * no bridge, so it does nothing.
 */
public class FlipperUtils {

    public static void init(Context context) {
        if (BuildConfig.DEBUG) {
            Logger.i("No debugging bridge in this build.");
        }
    }
}
