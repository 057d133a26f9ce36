/*
 * Plays the video at the url given in the "url" extra, with the standard media controls. It starts
 * as soon as the player is prepared. On any playback error it shows a generic error popup and
 * closes.
 */
package com.galvevik.vera.ui.activities;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.MediaController;
import android.widget.VideoView;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;

/**
 * Plays a chat video full screen. The first commit shows nothing of this screen but its one
 * caller, the room's timeline, which gives the video's url.
 * extras: "url"
 */
public class VideoViewerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_viewer);

        Bundle extras = getIntent().getExtras();
        // A missing bundle and a missing or empty url both end in the same early close.
        String url = extras != null ? extras.getString("url") : null;
        if (TextUtils.isEmpty(url)) {
            Logger.w("No video to play");
            finish();
            return;
        }

        VideoView video = findViewById(R.id.video);
        MediaController controller = new MediaController(this);
        // Anchors the play and seek controls to the video view.
        controller.setAnchorView(video);
        video.setMediaController(controller);
        // setVideoURI prepares asynchronously, so playback starts here rather than right after the
        // uri is set.
        video.setOnPreparedListener(mp -> video.start());
        video.setOnErrorListener((mp, what, extra) -> {
            Logger.w("Cannot play the video " + what + " " + extra);
            // Uses the application context because this activity finishes on the next line.
            ErrorManager.showPopup(App.getAppContext(), R.string.mtrx_error_generic, "", ErrorManager.ErrorLevel.ERROR);
            finish();
            // Returning true marks the error as handled, so VideoView does not show its own error
            // dialog as well.
            return true;
        });
        // Set last, so the prepared and error listeners are in place before preparation begins.
        video.setVideoURI(Uri.parse(url));
    }
}
