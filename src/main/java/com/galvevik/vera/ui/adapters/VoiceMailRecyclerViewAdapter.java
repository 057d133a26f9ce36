/*
 * Binds voicemail history entries to expandable list rows. Each row shows the caller, an optional
 * called label or number, the date, the duration and a photo, and when expanded it offers play and
 * pause with a seek bar, a callback call, sharing and deletion. Expansion state is kept by item id
 * in an adapter-wide set, so a recycled holder restores the right state when it is rebound, and
 * one shared flag throttles taps on every row for 200 ms. Pausing, expansion and download progress
 * are announced as EventBus posts. Deletion removes the local file, sends a REST delete, and on
 * success removes the matching row on the UI thread.
 */
package com.galvevik.vera.ui.adapters;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.transition.ChangeBounds;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;
import com.galvevik.vera.BuildConfig;
import com.galvevik.vera.R;
import com.galvevik.vera.core.domain.MediaPlayerWrapper;
import com.galvevik.vera.core.domain.calls.CallMaker;
import com.galvevik.vera.core.models.Log;
import com.galvevik.vera.core.models.calls.CallLocal;
import com.galvevik.vera.core.models.voicemail.VoicemailDetail;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.utils.Date;
import com.galvevik.vera.utils.FileUtils;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;

import java.io.File;
import java.io.Reader;
import java.util.HashSet;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class VoiceMailRecyclerViewAdapter extends BaseHistoryRecyclerViewAdapter<VoiceMailRecyclerViewAdapter.ViewHolder, VoicemailDetail> {

    /**
     * Ids of items whose details are open. The row click listener adds and removes entries and
     * bind reads them, so the state follows the item id rather than the row position.
     */
    private Set<String> mExpandedItems = new HashSet<>();
    /**
     * Shared by all holders: a tap sets it and a runnable posted for 200 ms later clears it, so
     * taps on any row during an expand or collapse animation are ignored.
     */
    private boolean blockExpansion = false;

    public VoiceMailRecyclerViewAdapter(UpdatingRangeRecyclerViewScrollListener mTabScrollListener, VoicemailDetail history) {
        super(mTabScrollListener, history);
    }

    /**
     * Replaces the set rather than clearing it; rows already on screen keep their current
     * visibility until they are bound again.
     */
    public void resetExpandedItem() {
        mExpandedItems = new HashSet<>();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_voicemail_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Cancels any pending Glide request into the recycled image view, so a late load for the
        // previous item cannot overwrite this item's photo or placeholder.
        Glide.with(holder.mImage.getContext()).clear(holder.mImage);
        holder.bind(position);
        initBaseHolder(holder);
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    public class ViewHolder extends BaseHistoryViewHolder<VoicemailDetail> {

        /**
         * Stops markAsRead from repeating its update when play is pressed again within the same
         * binding; bind resets it.
         */
        boolean markedRead = false;
        /**
         * Blocks repeated share taps while a download runs; it is cleared when the file already
         * exists or when the download callback fires.
         */
        boolean downloadInProgress = false;

        final TextView  mName;
        final TextView  mAcd;
        final TextView  mPhoneNumber;

        final TextView  mDate;
        final ImageView mImage;
        final ImageView mExpandIcon;
        final TextView  mDuration;
        final View      mDetailsView;
        final public CheckBox mPlayButton;
        final Button    mCallButton;
        final Button    mDownloadButton;
        final Button    mDeleteButton;
        final SeekBar   mSeekBar;
        final TextView  mCurrentTime;
        final TextView  mDurationExpanded;
        final TextView  call_button_explanation;

        public ViewHolder(View view) {
            super(view);
            mName               = (TextView) view.findViewById(R.id.name);
            mAcd                = (TextView) view.findViewById(R.id.acd);
            mPhoneNumber        = (TextView) view.findViewById(R.id.phone_number);
            mDate               = (TextView) view.findViewById(R.id.date);
            mImage              = (ImageView) view.findViewById(R.id.profile_image);
            mExpandIcon         = (ImageView) view.findViewById(R.id.expand_icon);
            mDuration           = (TextView) view.findViewById(R.id.duration);
            mDetailsView        = view.findViewById(R.id.details_layout);
            mPlayButton         = (CheckBox) view.findViewById(R.id.play_button);
            mCallButton         = (Button) view.findViewById(R.id.call_button);
            mDownloadButton     = (Button) view.findViewById(R.id.send_to_email_button);
            mDeleteButton       = (Button) view.findViewById(R.id.delete_button);
            mSeekBar            = (SeekBar) view.findViewById(R.id.seek_bar);
            mCurrentTime        = (TextView) view.findViewById(R.id.currentTime);
            mDurationExpanded   = (TextView) view.findViewById(R.id.maxDuration);
            call_button_explanation = (TextView) view.findViewById(R.id.call_button_explanation);
        }

        /**
         * Reads the item at position into mItem, fills every view, then rewires all listeners,
         * because a recycled holder still carries the previous item's listeners and flags.
         */
        private void bind(final int position) {

            final Context context = mDetailsView.getContext();

            mItem = mValues.get(position);
            markedRead = false;
            downloadInProgress = false;

            String inboxName = mItem.remoteLabel;
            mName.setText(inboxName);

            mAcd.setVisibility(View.GONE);
            // The label appears only when calledLabel is non-null; if it is empty, calledNumber is
            // used instead, so calledLabel "" with calledNumber "200" shows "(200)", while a null
            // calledLabel hides it whatever calledNumber holds.
            if (mItem.calledLabel != null) {

                String acdString = "";
                if (!TextUtils.isEmpty(mItem.calledLabel)) {
                    acdString = mItem.calledLabel;

                } else if (mItem.calledNumber != null && !TextUtils.isEmpty(mItem.calledNumber)) {
                    acdString = mItem.calledNumber;

                }

                if (!TextUtils.isEmpty(acdString)) {
                    acdString = "(" + acdString + ")";
                    mAcd.setText(acdString);
                    mAcd.setVisibility(View.VISIBLE);
                }
            }

            mPhoneNumber.setText(mValues.get(position).remoteNumber);
            // The number is shown only if it is non-empty, not "anonymous" in any letter case, the
            // item has no contact restUri, and it differs from remoteLabel, so a caller labelled
            // "0123" with number "0123" shows the number once.
            mPhoneNumber.setVisibility(!TextUtils.isEmpty(mItem.remoteNumber) && !mItem.remoteNumber.equalsIgnoreCase("anonymous") && TextUtils.isEmpty(mItem.restUriContact) && !mItem.remoteNumber.equals(mItem.remoteLabel)? View.VISIBLE:View.GONE);

            String forDate = Date.getDateTimeWithDayShortTime(context, mItem.timestamp);
            mDate.setText(forDate);

            String forDuration = Date.getDuration(context, mItem.durationSecond);
            mDuration.setText(forDuration);

            String durationNumbers = Date.getDurationOnlyNumbers(mItem.durationSecond);
            mDurationExpanded.setText(durationNumbers);

            if (mItem.remoteUrlPhoto != null) {
                Ui.setImageView(context, mImage, mItem.remoteUrlPhoto);
            } else {
                mImage.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.profile_placeholder, context.getTheme()));
            }

            // The seek bar works in milliseconds: a 45-second message gives a max of 45000, the
            // same unit as currentTimeMilliseconds and changeTime.
            mSeekBar.setMax(mItem.durationSecond * 1000);

            boolean expand = mExpandedItems.contains(mItem.id);

            if (expand) {
                showDetails(context);
            } else {
                hideDetails(context);
            }

            itemView.setOnClickListener(v -> {
                if (!blockExpansion) {
                    blockExpansion = true; //do not allow rapid fire tapping before animation completes
                    new Handler(Looper.getMainLooper()).postDelayed(() -> blockExpansion = false, 200);
                    // The current visibility, not membership in mExpandedItems, decides whether
                    // this tap collapses or expands.
                    boolean expanded = mDetailsView.getVisibility() == View.VISIBLE;
                    ChangeBounds transition = new ChangeBounds();
                    transition.setDuration(200);

                    if (expanded) {
                        mExpandedItems.remove(mItem.id);
                        hideDetails(context);
                    } else {
                        mExpandedItems.add(mItem.id);
                        showDetails(context);
                        // Posted only when expanding, and it carries the position captured when
                        // this holder was bound.
                        EventBus.getDefault().post(new ExpandItem(position));
                    }
                    // Animates the list's resulting bounds change over 200 ms; the activated state
                    // follows the new expansion.
                    TransitionManager.beginDelayedTransition((ViewGroup) itemView.getParent(), transition);
                    itemView.setActivated(!expanded);
                }
            });

            mPlayButton.setOnClickListener(v -> {
                // The checkbox state after the click picks the action: checked starts the item
                // playing and marks it read, unchecked posts a pause event rather than calling the
                // player directly.
                if (((CheckBox)v).isChecked()) {
                    mItem.play(context);
                    markAsRead();
                } else {
                    EventBus.getDefault().post(new MediaPlayerWrapper.PauseAudioPlaying());
                }
            });

            // A callback is offered only for a non-empty number that is not "anonymous"; otherwise
            // the button turns INVISIBLE, keeping its space, while the explanation turns GONE.
            if (!TextUtils.isEmpty(mItem.callbackNumber) && !"anonymous".equalsIgnoreCase(mItem.callbackNumber)){

                mCallButton.setOnClickListener(v -> {
                    // Playback is paused before the outgoing call is placed.
                    EventBus.getDefault().post(new MediaPlayerWrapper.PauseAudioPlaying());
                    CallLocal call = CallLocal.createOutgoingCall(mItem.callbackNumber, 512, null, false);
                    CallMaker.getInstance().makeCall(call);
                    Ui.blockButtonInputTemporarily(v);
                });
                mCallButton.setVisibility(View.VISIBLE);
                call_button_explanation.setVisibility(View.VISIBLE);

            } else {
                mCallButton.setVisibility(View.INVISIBLE);
                call_button_explanation.setVisibility(View.GONE);
            }

            mDownloadButton.setOnClickListener(v -> {
                // DownloadingVoiceMailMessage is always posted first. An existing file is shared
                // at once after DownloadedVoiceMailMessage; otherwise the share waits for the
                // download callback, and a null or missing file only clears the flag, posting
                // nothing and sharing nothing.
                if(!downloadInProgress) {
                    downloadInProgress = true;
                    EventBus.getDefault().post(new VoicemailDetail.DownloadingVoiceMailMessage());
                    if(mItem.isFileExists(context, true)) {
                        downloadInProgress = false;
                        EventBus.getDefault().post(new VoicemailDetail.DownloadedVoiceMailMessage());
                        shareIntent(context, mItem.getFile(context, true));
                    } else {
                        mItem.download(context, true, new FileUtils.FileDownloadedCallBack() {
                            @Override
                            public void onFileDownloaded(File file) {
                                downloadInProgress = false;
                                if (file != null) {
                                    if (file.exists()) {
                                        EventBus.getDefault().post(new VoicemailDetail.DownloadedVoiceMailMessage());
                                        shareIntent(context, file);
                                    }
                                }
                            }
                        });
                    }
                }

            });

            mDeleteButton.setOnClickListener(v -> {
                // Captured at click time, so OK deletes the item shown when delete was tapped,
                // even if the holder is rebound before the dialog is confirmed.
                final VoicemailDetail clickedItem = mItem;
                new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar)
                        .setMessage(context.getString(R.string.voicemail_dialog_delete_message))
                        .setNegativeButton(R.string.cancel, (dialog, which) -> {
                            dialog.dismiss();
                        })
                        .setPositiveButton(R.string.ok, (dialog, which) -> {
                            EventBus.getDefault().post(new MediaPlayerWrapper.PauseAudioPlaying());
                            confirmDeleteVoiceMail(context, clickedItem);
                            dialog.dismiss();
                        })
                        .create()
                        .show();
            });

            // Restores the position saved on the model, so scrolling a row away and back keeps its
            // playback position.
            mSeekBar.setProgress(mItem.currentTimeMilliseconds);
            mSeekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // A drag while playing stores the new position and calls play again;
                            // while paused it only moves the display and the stored position
                            // through changeTime.
                            if (fromUser) {
                                if (mPlayButton.isChecked()) {
                                    mItem.currentTimeMilliseconds = progress;
                                    mItem.play(context);
                                } else {
                                    changeTime(progress);
                                }
                            }
                            // We reached the end of the voicemail
                            if (progress >= seekBar.getMax()) {
                                // setChecked does not fire the OnClickListener, so reaching the
                                // end unchecks play and rewinds to 0 without posting a pause
                                // event.
                                mPlayButton.setChecked(false);
                                changeTime(0);
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    }
            );
        }

        public String getId() {
            return mItem.id;
        }

        /**
         * Updates the seek bar, the time label and the model together. Below one second the label
         * stays "0:00"; otherwise whole seconds are formatted, so 65400 ms passes 65 to
         * getDurationOnlyNumbers. Reaching max recurses once with 0, and the max > 0 check keeps a
         * zero max from recursing without end.
         */
        public void changeTime(int millis) {
            mSeekBar.setProgress(millis);
            String currentTime = "0:00";
            if (millis >= 1000){
                currentTime = Date.getDurationOnlyNumbers(millis/1000);
            }
            mCurrentTime.setText(currentTime);
            mItem.currentTimeMilliseconds = millis;

            if (mSeekBar.getMax() > 0 && millis >= mSeekBar.getMax()) {
                changeTime(0);
            }
        }

        private void markAsRead() {
            // Acts only if the model is not yet read and this binding has not already marked it:
            // it recolours the read marker to the base colour, then updates the model.
            if (!mItem.getRead() && !markedRead) {
                Context context = mReadMarker.getContext();
                mReadMarker.setBackgroundColor(ContextCompat.getColor(context, R.color.history_item_base_color));
                mItem.markAsRead(mCurrentTime.getContext());
                markedRead = true;
            }
        }

        private void hideDetails(Context context) {
            mDetailsView.setVisibility(View.GONE);
            mDuration.setVisibility(View.VISIBLE);
            mExpandIcon.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.down_arrow, context.getTheme()));
        }

        private void showDetails(Context context) {
            mDetailsView.setVisibility(View.VISIBLE);
            mDuration.setVisibility(View.GONE);
            mExpandIcon.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.up_arrow, context.getTheme()));
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mName.getText() + "'";
        }

        /**
         * Builds a content URI through the FileProvider authority of the application id plus
         * ".provider" and sends it as audio/mp3 through a chooser with an empty title; the URI is
         * also placed in ClipData so the read grant flag covers it for the receiving app.
         */
        private void shareIntent(Context context, File file) {
            Uri subjectUri = FileProvider.getUriForFile(
                    context,
                    BuildConfig.APPLICATION_ID + ".provider",
                    file);
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("audio/mp3");
            shareIntent.putExtra(Intent.EXTRA_STREAM, subjectUri);

            shareIntent.setClipData(new ClipData(
                    "",
                    new String[]{"audio/mp3"},
                    new ClipData.Item(subjectUri)));
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(shareIntent, ""));
        }

        /**
         * The local file is deleted before the server call, whatever the server answers. A failure
         * is logged and followed by Log.fetch(context, false).
         */
        private void confirmDeleteVoiceMail(Context context, VoicemailDetail voiceMail){
            FileUtils.deleteFileInternal(context, voiceMail.filename);

            String path = "/restletrouter/" + voiceMail.restUri;
            RestClient.getInstance().executeDelete(context, path, null, new RestCallback() {
                @Override
                public void onSuccess(Reader reader) {
                    Logger.d("delete success!");

                    // The row is found by timestamp rather than the captured position, because the
                    // list may have changed while the request ran; only the first match is
                    // removed, through deleteContent posted via Ui.runOnUiThread.
                    for (int i = 0; i < getItemCount(); i++) {
                        VoicemailDetail item = getItems().get(i);
                        if (item.timestamp.equals(voiceMail.timestamp)) {
                            int position = i;
                            Ui.runOnUiThread(context, () -> deleteContent(position));
                            break;
                        }
                    }
                }

                @Override
                public void onError(Exception e) {
                    Logger.d("delete failed!");
                    Log.fetch(context, false);
                }
            });

        }

    }

    /**
     * EventBus payload holding the adapter position of a row that was just expanded.
     */
    public static class ExpandItem {
        public int position;

        ExpandItem(int pos) {
            position = pos;
        }
    }
}
