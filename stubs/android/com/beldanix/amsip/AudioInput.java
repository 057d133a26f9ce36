// Stand-in for the native SIP/media stack's Java layer (com.beldanix.amsip): the capture side of
// the audio path. Only the state the app reads and writes is kept; nothing is recorded.
package com.beldanix.amsip;

import android.media.MediaRecorder;

public class AudioInput {
    public static boolean beready;
    public static boolean muted;
    public static int mAudiomanager_audio_source = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
}
