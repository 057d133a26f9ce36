// Stand-in for the native SIP/media stack's Java layer (com.beldanix.amsip): per-device audio
// settings. The stand-in keeps the platform's voice-call values and tunes nothing per model.
package com.beldanix.amsip;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;

public class AudioCompatibility {
    public static int mAudiomanager_stream_type = AudioManager.STREAM_VOICE_CALL;
    public static int mAudiomanager_mode_internal = AudioManager.MODE_IN_COMMUNICATION;
    public static int mAudiomanager_mode_speakermode = AudioManager.MODE_IN_COMMUNICATION;
    public static int mAudiomanager_audio_source_internal = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
    public static int mAudiomanager_audio_source_speakermode = MediaRecorder.AudioSource.VOICE_COMMUNICATION;

    public static void configureAudioManagerMode(Context context) {
    }

    public static void configureAudioManagerStreamType() {
    }

    public static void configureAudioRecordAudioSource() {
    }

    /** The requested sample rate is used as is. */
    public static int getRate(int rate) {
        return rate;
    }
}
