// Stand-in for the native SIP/media stack's Java layer (com.beldanix.amsip): the wake lock the
// stack holds while it sends. The stand-in sends nothing over the air, so it holds no lock.
package com.beldanix.amsip;

import android.content.Context;

public class AmsipWakeLock {
    public static void configureAmsipWakeLock(Context context) {
    }

    public static void acquireOutgoingWakeLock(int timeoutMs) {
    }
}
