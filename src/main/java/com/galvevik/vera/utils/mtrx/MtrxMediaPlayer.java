/*
 * Plays a local audio file through one Android MediaPlayer and reports progress on the default
 * EventBus. play() resets the player, loads the file by descriptor and prepares it asynchronously.
 * Once prepared it posts MediaData with the duration and starts playback. On completion or load
 * failure it posts ResetMedia. Each play() call starts a new MediaObserver thread, which posts a
 * ChangingEvent about every 600 ms while audio plays, reading mCurrentId and mDuration that the
 * main code writes. After destroy() the player field is null, so play, reset, release, seekTo and
 * stop must not be called afterwards.
 */
package com.galvevik.vera.utils.mtrx;

import android.media.AudioAttributes;
import android.media.MediaPlayer;

import com.galvevik.vera.utils.Logger;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;

public class MtrxMediaPlayer {
    private MediaPlayer mMediaPlayer;
    private MediaObserver observer = null;
    /**
     * Id of the clip being played, copied into every ChangingEvent so listeners can match progress
     * to an item.
     */
    private long mCurrentId = 0;
    /**
     * Duration in milliseconds, set when preparation finishes and set back to zero on completion,
     * stop and destroy.
     */
    private int mDuration = 0;

    public MtrxMediaPlayer() {
        mMediaPlayer = new MediaPlayer();

    }

    /**
     * Ignores null and swallows close errors, so both the normal path and the IOException path can
     * call it.
     */
    private static void closeStream(Closeable stream) {
        if (null != stream) {
            try {
                stream.close();
            } catch (Exception e) {
                // Internal Error
            }
        }
    }

    public void play(String file, long id) {

        FileInputStream fis = null;
        try {
            mCurrentId = id;
            // Stopping the previous observer keeps one active polling thread per playback; the old
            // thread exits after its current sleep.
            if (observer != null) {
                observer.stop();
            }
            observer = new MediaObserver();
            new Thread(observer).start();

            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            // Reset returns the player to the idle state, which setDataSource requires when the
            // player was used before.
            mMediaPlayer.reset();

            fis = new FileInputStream(file);
            mMediaPlayer.setDataSource(fis.getFD());
            closeStream(fis);
            // Returns immediately; playback begins only in the prepared listener below.
            mMediaPlayer.prepareAsync();
            mMediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .build());
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // start playback
                    mDuration = mediaPlayer.getDuration();
                    // Listeners get the total length before audio starts, for example 12000 for a
                    // 12-second clip.
                    EventBus.getDefault().post(new MediaData(mDuration));
                    mMediaPlayer.start();
                }
            });
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // finish playing audio
                    mMediaPlayer.reset();
                    // The observer stops and the duration is cleared here, so no further
                    // ChangingEvents follow the ResetMedia post.
                    observer.stop();
                    mDuration = 0;
                    EventBus.getDefault().post(new ResetMedia());
                }
            });
        } catch (IOException io) {
            // Covers a missing file or a setDataSource failure; cleanup mirrors the completion
            // path so listeners still get ResetMedia.
            Logger.e(io.getMessage());
            closeStream(fis);
            mMediaPlayer.reset();
            observer.stop();
            EventBus.getDefault().post(new ResetMedia());
        }

    }

    public boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    public void reset() {
        mMediaPlayer.reset();
    }

    public void release() {
        mMediaPlayer.release();
    }

    public void seekTo(int time) {
        mMediaPlayer.seekTo(time);
    }

    public void stop() {
        if (observer != null) {
            observer.stop();
        }
        // The player is reset and ResetMedia is posted only if audio was actually playing;
        // otherwise only the observer and the duration are cleared.
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            EventBus.getDefault().post(new ResetMedia());
        }
        mDuration = 0;
    }

    public void destroy() {
        if (observer != null) {
            observer.stop();
        }
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            // Null marks the player as destroyed; isPlaying and the observer loop both check for
            // it.
            mMediaPlayer = null;
        }
        mDuration = 0;
    }

    private class MediaObserver implements Runnable {
        /**
         * Atomic, so a stop set from another thread is seen by the polling loop.
         */
        private AtomicBoolean stop = new AtomicBoolean(false);

        public void stop() {
            stop.set(true);
        }

        @Override
        public void run() {
            while (!stop.get()) {
                try {
                    // The null check lets the loop survive a destroy() that runs while the thread
                    // is still going.
                    if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                        ChangingEvent changingEvent =
                                new ChangingEvent(mMediaPlayer.getCurrentPosition(),
                                        mCurrentId,
                                        mDuration);
                        EventBus.getDefault().post(changingEvent);
                    }
                    // Sets the update rate: a 3000 ms clip gives about five ChangingEvents; an
                    // interrupt or other exception is logged and the loop continues.
                    Thread.sleep(600);
                } catch (Exception e) {
                    Logger.e("Unexpected Exception ", e);
                }
            }
        }
    }

    /**
     * Carries no data; its arrival alone signals that playback ended, failed or was stopped.
     */
    public class ResetMedia {

    }

    /**
     * Position and duration come from the player in milliseconds, and the id is the one given to
     * play().
     */
    public class ChangingEvent {
        private int position;
        private long id;
        private int duration;

        ChangingEvent(int position, long id, int duration) {
            this.position = position;
            this.id = id;
            this.duration = duration;
        }

        public int getPosition() {
            return position;
        }

        public long getId() {
            return id;
        }

        public int getDuration() {
            return duration;
        }

    }

    public class MediaData {
        private int duration;

        MediaData(int duration) {
            this.duration = duration;
        }

        public int getDuration() {
            return duration;
        }
    }
}
