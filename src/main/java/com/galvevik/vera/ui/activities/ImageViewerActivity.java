/*
 * Shows a full-size chat image in a zoomable TouchImageView. Room and event ids come from the
 * intent extras. On each start, a loading popup is shown and MtrxMediasUtils.loadImageSize is
 * asked for the image; the answer arrives as an ImageSize event with the file and its dimensions.
 * Glide then decodes the file at those dimensions. On success the popup is hidden and the image is
 * shown; on a load or display failure, handleError hides the popup, shows an error popup and
 * finishes the activity.
 */
package com.galvevik.vera.ui.activities;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.mtrxwrapper.models.MtrxMessage;
import com.galvevik.vera.mtrxwrapper.utils.MtrxMediasUtils;
import com.galvevik.vera.ui.views.TouchImageView;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.PopupLoadInProgress;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ImageViewerActivity extends BaseActivity {

    private String roomId;
    private String eventId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_viewer);

        Bundle extras = getIntent().getExtras();
        // Null when there are no extras or the key is absent; the value is passed on unchanged to
        // loadImageSize.
        roomId = (extras != null && extras.getString("roomId") != null)
                  ? extras.getString("roomId") : null ;
        eventId = (extras != null && extras.getString("eventId") != null)
                  ? extras.getString("eventId") : null;
    }

    @Override
    public void onStart(){
        super.onStart();
        // The popup shown here is hidden only by a successful load or by handleError.
        PopupLoadInProgress.show(this);
        MtrxMediasUtils.loadImageSize(roomId, eventId);
    }

    /**
     * Shared by the load-failure and display-failure paths; finish() closes the viewer after the
     * error popup.
     */
    private void handleError() {
        PopupLoadInProgress.hide();
        ErrorManager.showPopup(App.getAppContext(), R.string.mtrx_error_generic, "", ErrorManager.ErrorLevel.ERROR);
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxMessage.ImageSize imageSize){
        Logger.d("RCV ImageSize: " + imageSize);

        TouchImageView image = findViewById(R.id.image);
        Glide.with( this )
            .asBitmap()
            .load( imageSize.file )
            .into( new CustomTarget<Bitmap>( imageSize.width, imageSize.height ) {
                @Override
                public void onResourceReady( @NonNull Bitmap resource,
                                             @Nullable Transition<? super Bitmap> transition) {
                    PopupLoadInProgress.hide();
                    try {
                        // The decoded bitmap is shown at once, then Glide loads the same file
                        // straight into the view; any exception on this path goes to handleError.
                        image.setImageBitmap(resource);
                        Glide.with( ImageViewerActivity.this ).load( imageSize.file ).into( image );
                    } catch (Exception e){
                        Logger.w("Error displaying  image" + e.getMessage());
                        handleError();
                    }

                }
                @Override public void onLoadCleared(Drawable placeholder) {}
                @Override public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    Logger.w("Error loading image");
                    handleError();
                }
            });
    }
}
