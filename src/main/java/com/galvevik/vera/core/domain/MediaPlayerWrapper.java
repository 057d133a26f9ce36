/*
 * Wraps one MediaPlayer for playing audio files such as voicemail and publishes position and
 * completion events on the EventBus. Each playAudio call starts a MediaObserver thread that polls
 * every 20 ms and posts ChangingEvent with the position and id while playing; completion, pause or
 * a new play stops it. Replaying the same Uri only seeks and resumes, while a different Uri resets
 * and prepares the player. subscribe has to be called before PauseAudioPlaying events reach this
 * object; unSubscribe unregisters, pauses and stops polling.
 */
package com.galvevik.vera.core.domain;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.voicemail.VoicemailDetail;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MediaPlayerWrapper {





    /**
     * Created once and reused; it is reset for each new file rather than released.
     */
    private MediaPlayer mMediaPlayer;

    private MediaObserver observer = null;


    /**
     * Uri last prepared; a match selects the seek-and-resume path, and resetCurrentPlayingFile
     * clears it to force a full reload.
     */
    private Uri mCurrentPlayingFile = null;

    /**
     * Id attached to position events; set only when a new file is fully loaded.
     */
    private String mCurrentId = null;

    public static class CompleteAudioPlaying {
    }

    public MediaPlayerWrapper() {
        mMediaPlayer =  new MediaPlayer();
    }



    public void subscribe() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

    }


    public void unSubscribe() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (mMediaPlayer.isPlaying())
            mMediaPlayer.pause();

        if (observer!= null)
            observer.stop();
    }

    public boolean isPlaying() {
        return mMediaPlayer.isPlaying();
    }

    public int getDuration() {
        return mMediaPlayer.getDuration();
    }


    public void resetCurrentPlayingFile(){
        mCurrentPlayingFile =null;
    }




    /**
     * The observer is replaced before the player is touched, so one polling thread runs per
     * wrapper. Example: playing the same Uri with seekToMilli 5000 only seeks and starts, leaving
     * the id and audio attributes as they were.
     */
    public void playAudio(final Context context, Uri file, boolean useVoiceAsDefaultStream, String id, int seekToMilli) {
        try {
            if (observer != null) {
                observer.stop();
            }

            observer = new MediaObserver();

            new Thread(observer).start();


            if (file.equals(mCurrentPlayingFile)) {
                mMediaPlayer.seekTo(seekToMilli);
                // just start the same music and return

                mMediaPlayer.start();
                return;
            }

            // Reset returns the player to its idle state so setDataSource can be called on a
            // player that already held a file.
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(context, file);

            if (useVoiceAsDefaultStream) {
                mMediaPlayer.setAudioAttributes(
                        new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                .build());

            }
            // prepare is synchronous and blocks the caller until the source is ready.
            mMediaPlayer.prepare();

            mMediaPlayer.seekTo(seekToMilli);
            mMediaPlayer.start();

            mCurrentId = id;
            mCurrentPlayingFile = file;
            // On completion the listener stops polling and posts CompleteAudioPlaying.
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    observer.stop();
                    Logger.d("Play done ? " +!mp.isPlaying());
                    EventBus.getDefault().post(new CompleteAudioPlaying());
                }
            });

        } catch (IOException e) {
            // On an IO failure a warning popup is shown and CompleteAudioPlaying is still posted,
            // so listeners stop waiting.
            ErrorManager.showPopup(App.getAppContext(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
            // Processing is done / Even the finish did not occur.
            EventBus.getDefault().post(new CompleteAudioPlaying());
            Logger.e("IO Mesage", e);
        }
    }


    /**
     * Converts the message file to a Uri and plays it with voice-communication attributes at the
     * message's stored position.
     */
    public void playVoiceMail(final VoicemailDetail.PlayMessage data, boolean restart){

        Uri file = Uri.fromFile(data.file);
        playAudio(data.context.get(), file, true, data.id, data.seekToMilliseconds);

    }
    /**
     * Current playing position of the media identified by id.
     */
    public class ChangingEvent {
        private int position;
        private String id;

        public ChangingEvent(int position, String id) {
            this.position = position;
            this.id = id;
        }

        public int getPosition() {
            return position;
        }

        public String getId() {
            return id;
        }
    }

    /***
     * Polls the player and publishes its position while it is playing.
     */
    private class MediaObserver implements Runnable {
        /**
         * Atomic, so a stop called from the main or completion thread is seen by the polling
         * thread.
         */
        private AtomicBoolean stop = new AtomicBoolean(false);

        public void stop() {
            stop.set(true);
        }

        @Override
        public void run() {
            // Loops every 20 ms until stopped, even while paused; an event is built only while
            // playing and posted only when something subscribes to ChangingEvent.
            while (!stop.get()) {

                try {
                    if (mMediaPlayer.isPlaying()) {
                        MediaPlayerWrapper.ChangingEvent event = new MediaPlayerWrapper.ChangingEvent(mMediaPlayer.getCurrentPosition(), mCurrentId);
                        if (EventBus.getDefault().hasSubscriberForEvent(MediaPlayerWrapper.ChangingEvent.class)) {
                            EventBus.getDefault().post(event);
                        }
                    }
                    Thread.sleep(20);
                } catch (Exception e) {
                    Logger.e(  "Exception on stop get. " + e);
                }
            }
        }
    }

    // Handled on the UI thread
    public static class PauseAudioPlaying {
    }


    /**
     * Runs on the main thread and stops polling only when it actually pauses playback.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PauseAudioPlaying action) {
        if ( mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            observer.stop();
        }
    }



}
