// Stand-in for the native SIP/media stack's Java layer (com.beldanix.amsip): the hardware H.264
// decoder filter. Only the codec selection the engine writes is kept; no video is decoded.
package com.beldanix.amsip;

public class MSH264AHDecoder {
    public static AmsipMediaCodecInfo mMediaCodecInfo;
}
