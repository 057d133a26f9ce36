package com.galvevik.vera.core.domain.calls;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import com.galvevik.vera.App;
import com.galvevik.vera.utils.Logger;

/**
 * Pauses the music of other apps while the softphone has a call: it takes the transient audio focus
 * when a call is created and gives it back when the softphone is unregistered.
 */
public class MusicManager {

    private static AudioFocusRequest focusRequest = null;
    private static boolean hasFocus = false;

    private static final AudioManager.OnAudioFocusChangeListener focusListener =
            focusChange -> Logger.d("Audio focus change " + focusChange);

    /**
     * @param mute true to take the focus (once; a second call keeps it), false to give it back
     */
    public static synchronized void muteMusic(boolean mute) {
        Context context = App.getAppContext();
        if (context == null) {
            return;
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            Logger.w("No audio manager. Music not muted.");
            return;
        }
        if (mute == hasFocus) {
            return;
        }
        if (mute) {
            int result;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build())
                        .setOnAudioFocusChangeListener(focusListener)
                        .build();
                result = audioManager.requestAudioFocus(focusRequest);
            } else {
                result = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }
            hasFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            Logger.d("Music muted ? " + hasFocus);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (focusRequest != null) {
                    audioManager.abandonAudioFocusRequest(focusRequest);
                }
            } else {
                audioManager.abandonAudioFocus(focusListener);
            }
            focusRequest = null;
            hasFocus = false;
            Logger.d("Music unmuted");
        }
    }
}
