/*
 * Scans the platform codec list for encoders and decoders of one MIME type and profile, and stores
 * each match in a static list as a new AmsipMediaCodecInfo built from the codec, the MIME type, a
 * color format and a second int. ListAllMediaCodec does the scan and uses isFormatSupported to
 * test each color format a codec advertises. The two lists, codec_loaded, codecCount and totalSize
 * are static state shared by every caller. Each list is filled at most once: after it holds
 * entries, later calls skip that side, and a call with both sides skipped only sets codec_loaded.
 */
package com.beldanix.amsip;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import java.util.ArrayList;

public class AmsipMediaCodecFinder {
    static final int COLOR_QCOM_FORMATYUV420PackedSemiPlanar32m = 2141391876;
    static final int COLOR_QCOM_FORMATYVU420PackedSemiPlanar16m4ka = 2141391874;
    static final int COLOR_QCOM_FORMATYVU420PackedSemiPlanar32m4ka = 2141391873;
    static final int COLOR_QCOM_FORMATYVU420PackedSemiPlanar64x32Tile2m8ka = 2141391875;
    static final String EXYNOS_PREFIX = "OMX.Exynos.";
    static final String INTEL_PREFIX = "OMX.Intel.";
    static final String NVIDIA_PREFIX = "OMX.Nvidia.";
    static final String QCOM_PREFIX = "OMX.qcom.";
    private static final String mTag = "AmsipMediaCodecFinder";
    static final String[] SOFTWARE_IMPLEMENTATION_PREFIXES = {"OMX.google.", "OMX.SEC.", "c2.android"};
    static final int[] DECODER_COLOR_FORMATS = {19, 21, 2141391872, COLOR_QCOM_FORMATYVU420PackedSemiPlanar32m4ka, COLOR_QCOM_FORMATYVU420PackedSemiPlanar16m4ka, COLOR_QCOM_FORMATYVU420PackedSemiPlanar64x32Tile2m8ka, COLOR_QCOM_FORMATYUV420PackedSemiPlanar32m};
    static final int[] ENCODER_COLOR_FORMATS = {19, 21, 2141391872, COLOR_QCOM_FORMATYUV420PackedSemiPlanar32m};
    /**
     * This class only appends to these lists and reads their size; callers see entries in scan
     * order, and for one codec in the fixed order of the format checks below.
     */
    public static final ArrayList<AmsipMediaCodecInfo> AvcEncoders = new ArrayList<>();
    public static final ArrayList<AmsipMediaCodecInfo> AvcDecoders = new ArrayList<>();
    public static boolean codec_loaded = false;
    public static int codecCount = 0;
    public static int totalSize = 0;

    /**
     * Scans the advertised color formats linearly; any exception while reading the capabilities is
     * logged and counted as "not supported" rather than passed up.
     */
    private static boolean isFormatSupported(MediaCodecInfo codecInfo, MediaCodecInfo.CodecCapabilities capabilities, int colorFormat) {
        try {
            for (int i = 0; i < capabilities.colorFormats.length; i++) {
                if (capabilities.colorFormats[i] == colorFormat) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            AmsipLog.d(mTag, "Codec: Skipping codec " + codecInfo.getName());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The mime argument must match a supported type exactly (case-sensitive compareTo), and the
     * codec must list the given profile in its profile levels. Returns the number of codecs
     * enumerated on the last scan, including those filtered out.
     */
    public static int ListAllMediaCodec(String mime, int profile, boolean add_encoders, boolean add_decoders) {
        int sdk = Build.VERSION.SDK_INT;
        // MediaCodecList is only available from API 16; below that the current totalSize comes
        // back and codec_loaded is left unchanged.
        if (sdk < 16) {
            return totalSize;
        }
        // Example: a first call with both flags true fills both lists; a later call with both true
        // finds both lists non-empty, skips the scan, sets codec_loaded and returns the old
        // totalSize.
        if (AvcEncoders.size() > 0) {
            add_encoders = false;
        }
        if (AvcDecoders.size() > 0) {
            add_decoders = false;
        }
        if (!add_encoders && !add_decoders) {
            codec_loaded = true;
            return totalSize;
        }
        // Reset only when a scan really runs, then incremented for every codec in the platform
        // list before any filtering.
        totalSize = 0;
        int mediaCodecCount = MediaCodecList.getCodecCount();
        codecCount = mediaCodecCount;
        for (int c = 0; c < codecCount; c++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(c);
            String[] types = codecInfo.getSupportedTypes();
            if (codecInfo.isEncoder() && types.length > 0) {
                AmsipLog.d(mTag, "Codec: Found " + codecInfo.getName() + " // + " + types[0] + " // encoder");
            } else if (codecInfo.isEncoder()) {
                AmsipLog.d(mTag, "Codec: Found " + codecInfo.getName() + " // decoder");
            } else if (types.length > 0) {
                AmsipLog.d(mTag, "Codec: Found " + codecInfo.getName() + " // + " + types[0] + " // decoder");
            } else {
                AmsipLog.d(mTag, "Codec: Found " + codecInfo.getName() + " // decoder");
            }
            totalSize++;
            // The encoder/decoder filter comes after counting, so totalSize still includes codecs
            // of a skipped side.
            if (!add_encoders && codecInfo.isEncoder()) {
                continue;
            }
            if (!add_decoders && !codecInfo.isEncoder()) {
                continue;
            }
            try {
                for (String codecType : types) {
                    // A null mime makes compareTo throw; the catch below logs it and moves on to
                    // the next codec.
                    if (codecType.compareTo(mime) != 0) {
                        continue;
                    }
                    MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(codecType);
                    MediaCodecInfo.CodecProfileLevel[] profile_levels = capabilities.profileLevels;
                    boolean profileFound = false;
                    for (MediaCodecInfo.CodecProfileLevel profileLevel : profile_levels) {
                        if (profile == profileLevel.profile) {
                            profileFound = true;
                            break;
                        }
                    }
                    if (!profileFound) {
                        continue;
                    }
                    // Software AVC encoders are not used on GM1903 devices
                    if (codecInfo.getName().equalsIgnoreCase("c2.android.avc.encoder") && Build.MODEL.equalsIgnoreCase("GM1903")) {
                        continue;
                    } else if (codecInfo.getName().equalsIgnoreCase("OMX.google.h264.encoder") && Build.MODEL.equalsIgnoreCase("GM1903")) {
                        continue;
                    } else if (Build.VERSION.SDK_INT > 29 && !codecInfo.isHardwareAccelerated()) {
                        continue;
                    }
                    // One codec can yield several entries, one per supported format, checked in
                    // this fixed order: 21, 19, 20, 39, 2130706688, 2130706433, 2141391872.
                    if (isFormatSupported(codecInfo, capabilities, 21)) {
                        AmsipLog.d(mTag, "Codec: Found " + codecInfo.getName() + " // " + codecType + " // COLOR_FormatYUV420SemiPlanar");
                        // This continue leaves the whole type, so that Intel decoder gets no entry
                        // for any format, not just format 21.
                        if (codecInfo.getName().equalsIgnoreCase("OMX.Intel.VideoDecoder.AVC")) {
                            continue;
                        }
                        // The fourth argument is 8 only for OMX.SEC.avc.enc below API 17; every
                        // other codec gets 9 for format 21.
                        AmsipMediaCodecInfo f = (!codecInfo.getName().equalsIgnoreCase("OMX.SEC.avc.enc") || Build.VERSION.SDK_INT >= 17) ? new AmsipMediaCodecInfo(codecInfo, mime, 21, 9) : new AmsipMediaCodecInfo(codecInfo, mime, 21, 8);
                        if (codecInfo.isEncoder()) {
                            AvcEncoders.add(f);
                        } else {
                            AvcDecoders.add(f);
                        }
                    }
                    if (isFormatSupported(codecInfo, capabilities, 19)) {
                        AmsipLog.d(mTag, "Codec: Found " + codecInfo.getName() + " // " + codecType + " // COLOR_FormatYUV420Planar");
                        // Formats 19 and 20 pass 0 as the fourth argument, while 39 and the three
                        // vendor formats below pass 9.
                        AmsipMediaCodecInfo f2 = new AmsipMediaCodecInfo(codecInfo, mime, 19, 0);
                        if (codecInfo.isEncoder()) {
                            AvcEncoders.add(f2);
                        } else {
                            AvcDecoders.add(f2);
                        }
                    }
                    if (isFormatSupported(codecInfo, capabilities, 20)) {
                        AmsipLog.d(mTag, "Codec: Found " + codecInfo.getName() + " // " + codecType + " // COLOR_FormatYUV420PackedPlanar");
                        AmsipMediaCodecInfo f3 = new AmsipMediaCodecInfo(codecInfo, mime, 20, 0);
                        if (codecInfo.isEncoder()) {
                            AvcEncoders.add(f3);
                        } else {
                            AvcDecoders.add(f3);
                        }
                    }
                    if (isFormatSupported(codecInfo, capabilities, 39)) {
                        AmsipLog.d(mTag, "Codec: Found " + codecInfo.getName() + " // " + codecType + " // COLOR_FormatYUV420PackedSemiPlanar");
                        AmsipMediaCodecInfo f4 = new AmsipMediaCodecInfo(codecInfo, mime, 39, 9);
                        if (codecInfo.isEncoder()) {
                            AvcEncoders.add(f4);
                        } else {
                            AvcDecoders.add(f4);
                        }
                    }
                    if (isFormatSupported(codecInfo, capabilities, 2130706688)) {
                        AmsipLog.d(mTag, "Codec: Found " + codecInfo.getName() + " // " + codecType + " // COLOR_TI_FormatYUV420PackedSemiPlanar");
                        AmsipMediaCodecInfo f5 = new AmsipMediaCodecInfo(codecInfo, mime, 2130706688, 9);
                        if (codecInfo.isEncoder()) {
                            AvcEncoders.add(f5);
                        } else {
                            AvcDecoders.add(f5);
                        }
                    }
                    if (isFormatSupported(codecInfo, capabilities, 2130706433)) {
                        AmsipLog.d(mTag, "Codec: Found " + codecInfo.getName() + " // " + codecType + " // COLOR_TI_FormatYUV420PackedSemiPlanarInterlaced");
                        AmsipMediaCodecInfo f6 = new AmsipMediaCodecInfo(codecInfo, mime, 2130706433, 9);
                        if (codecInfo.isEncoder()) {
                            AvcEncoders.add(f6);
                        } else {
                            AvcDecoders.add(f6);
                        }
                    }
                    if (isFormatSupported(codecInfo, capabilities, 2141391872)) {
                        AmsipLog.d(mTag, "Codec: Found " + codecInfo.getName() + " // " + codecType + " // COLOR_QCOM_FormatYUV420SemiPlanar");
                        AmsipMediaCodecInfo f7 = new AmsipMediaCodecInfo(codecInfo, mime, 2141391872, 9);
                        if (codecInfo.isEncoder()) {
                            AvcEncoders.add(f7);
                        } else {
                            AvcDecoders.add(f7);
                        }
                    }
                }
            } catch (Exception e) {
                AmsipLog.d(mTag, "Codec: Skipping codec " + codecInfo.getName());
                e.printStackTrace();
            }
        }
        // Set even when no codec matched, so it means a scan ran, not that a codec was found.
        codec_loaded = true;
        return totalSize;
    }
}
