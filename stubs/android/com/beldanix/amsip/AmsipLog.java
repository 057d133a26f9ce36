// Stand-in for the native SIP/media stack's Java layer (com.beldanix.amsip): its log helper.
// Written from the callers in AmsipMediaCodecFinder; the native stack itself is not part of the build.
package com.beldanix.amsip;

import android.util.Log;

public class AmsipLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
