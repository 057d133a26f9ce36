package com.galvevik.vera.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.galvevik.vera.R;
import com.galvevik.vera.utils.Date;

/**
 * The player and recorder of a voicemail greeting: a vertical compound view that inflates
 * view_voicemails_recorder into itself. Its public fields are the views of the same ids; the
 * owner sets their listeners, and the setUi methods switch the buttons between idle, recording
 * and playing.
 */
public class VoicemailsRecorderView extends LinearLayout {

    public CompoundButton play_button;
    public View record_button;
    public View stop_record_button;
    public View upload_button;
    public View activate_button;
    public Button use_calendar_button;

    public View layout_upload_button;
    public View layout_record_button;
    public View layout_stop_record_button;
    public View layout_play_button;
    public View layout_until;
    public View layout_seek_bar;

    public SeekBar seek_bar;
    public TextView max_duration;
    public TextView current_time;

    public VoicemailsRecorderView(Context context) {
        super(context);
        init(context);
    }

    public VoicemailsRecorderView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VoicemailsRecorderView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        inflate(context, R.layout.view_voicemails_recorder, this);

        play_button = findViewById(R.id.play_button);
        record_button = findViewById(R.id.record_button);
        stop_record_button = findViewById(R.id.stop_record_button);
        upload_button = findViewById(R.id.upload_button);
        activate_button = findViewById(R.id.activate_button);
        use_calendar_button = findViewById(R.id.use_calendar_button);

        layout_upload_button = findViewById(R.id.layout_upload_button);
        layout_record_button = findViewById(R.id.layout_record_button);
        layout_stop_record_button = findViewById(R.id.layout_stop_record_button);
        layout_play_button = findViewById(R.id.layout_play_button);
        layout_until = findViewById(R.id.layout_until);
        layout_seek_bar = findViewById(R.id.layout_seek_bar);

        seek_bar = findViewById(R.id.seek_bar);
        max_duration = findViewById(R.id.max_duration);
        current_time = findViewById(R.id.current_time);
    }

    /**
     * A recording of at most the given seconds starts: only the stop button and the progress
     * (counted in tenths of a second) remain.
     */
    public void setUiRecord(int seconds) {
        layout_record_button.setVisibility(GONE);
        layout_play_button.setVisibility(GONE);
        layout_upload_button.setVisibility(GONE);
        layout_stop_record_button.setVisibility(VISIBLE);
        layout_seek_bar.setVisibility(VISIBLE);
        seek_bar.setMax(seconds * 10);
        seek_bar.setProgress(0);
        max_duration.setText(Date.getDurationOnlyNumbers(seconds));
        current_time.setText(Date.getDurationOnlyNumbers(0));
    }

    /**
     * Playing starts (or is about to stop): no recording meanwhile. The progress counts
     * milliseconds; the player sets the real duration once it knows it.
     *
     * @param hasLocalRecording true when the audio is the recording not yet uploaded, which can
     *                          still be uploaded.
     */
    public void setUiPlay(int seconds, boolean hasLocalRecording) {
        layout_record_button.setVisibility(GONE);
        layout_stop_record_button.setVisibility(GONE);
        layout_upload_button.setVisibility(hasLocalRecording ? VISIBLE : GONE);
        layout_seek_bar.setVisibility(VISIBLE);
        seek_bar.setMax(seconds * 1000);
        seek_bar.setProgress(0);
        max_duration.setText(Date.getDurationOnlyNumbers(seconds));
        current_time.setText(Date.getDurationOnlyNumbers(0));
    }

    /**
     * Playing ended: back to idle.
     *
     * @param hasRecording true when a recording waits to be uploaded.
     * @param isActive     true when the greeting shown is the active one, which needs no
     *                     activation.
     */
    public void setUiStopPlaying(boolean hasRecording, boolean isActive) {
        play_button.setChecked(false);
        layout_play_button.setVisibility(VISIBLE);
        layout_record_button.setVisibility(VISIBLE);
        layout_stop_record_button.setVisibility(GONE);
        layout_upload_button.setVisibility(hasRecording ? VISIBLE : GONE);
        if (isActive) {
            findViewById(R.id.layout_activate_button).setVisibility(GONE);
        }
        seek_bar.setProgress(0);
        current_time.setText(Date.getDurationOnlyNumbers(0));
    }

    public void seekBarRequestFocus() {
        seek_bar.requestFocus();
    }

    public int getSeekBarProgress() {
        return seek_bar.getProgress();
    }
}
