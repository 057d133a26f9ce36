// Stand-in for the native SIP/media stack's Java layer (com.beldanix.amsip): the hardware H.264
// encoder filter. Only the codec selection the engine writes is kept; no video is encoded.
package com.beldanix.amsip;

public class MSH264AHEncoder {
    public static AmsipMediaCodecInfo mMediaCodecInfo;
}
