// Stand-in for the native SIP/media stack's Java layer (com.beldanix.amsip): one AVC codec entry
// found by AmsipMediaCodecFinder. Written from its callers; the native stack is not part of the build.
package com.beldanix.amsip;

import android.media.MediaCodecInfo;

public class AmsipMediaCodecInfo {
    private final MediaCodecInfo mCodecInfo;
    public int mColorFormat;

    public AmsipMediaCodecInfo(MediaCodecInfo codecInfo, String mime, int colorFormat, int extra) {
        mCodecInfo = codecInfo;
        mColorFormat = colorFormat;
    }

    public String getName() {
        return mCodecInfo.getName();
    }
}
