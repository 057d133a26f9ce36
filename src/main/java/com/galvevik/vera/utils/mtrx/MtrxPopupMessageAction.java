/*
 * Builds and shows an action dialog for one chat message, choosing which actions appear from the
 * message type and the user's rights. The dialog is kept in a static field, so only one is shown
 * at a time and hide can close it from any caller. Text messages get reply and share, while image,
 * video, audio and file messages get share and save through the matching MtrxMediasUtils call,
 * with a progress popup left up while that work runs. Delete appears for the sender or for
 * moderators, and details appears for every message. Most listeners close the dialog before
 * acting.
 */
package com.galvevik.vera.utils.mtrx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.mtrxwrapper.MtrxControl;
import com.galvevik.vera.mtrxwrapper.models.MtrxMessage;
import com.galvevik.vera.mtrxwrapper.models.MtrxRoom;
import com.galvevik.vera.mtrxwrapper.models.MtrxRoomMessages;
import com.galvevik.vera.mtrxwrapper.utils.MtrxMediasUtils;
import com.galvevik.vera.ui.activities.MtrxRoomMessagesActivity;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.PopupLoadInProgress;

/**
 * Popup Message Action
 */
public class MtrxPopupMessageAction {
    /**
     * Shared by all callers; a null value or a dialog that is not showing lets show build a new
     * one, and hide resets it to null.
     */
    private static AlertDialog dialog;

    /**
     * Show
     *
     * @param activity        activity to the dialog
     * @param message         given message
     * @param roomId          given roomId
     */
    public static void show(final Activity activity, final MtrxMessage message, final String roomId) {
        Logger.in();
        // A finishing activity cannot host a dialog, so any dialog still up is closed here instead
        // of keeping a stale one in the static field.
        if (activity == null || activity.isFinishing()) {
            if (dialog != null && dialog.isShowing()) {
                hide();
            }
            Logger.d("Activity null or finishing. Discard loading");
            return;
        }

        // A second request while a dialog is up is dropped rather than stacking dialogs, and the
        // first message's actions stay in effect.
        if (dialog != null && dialog.isShowing()) {
            Logger.d("Already showing!");
            return;
        }

        final View view = activity.getLayoutInflater().inflate(R.layout.mtrx_modal_message, null, false);

        // Rows are switched to visible below only for the message types and rights they apply to.
        LinearLayout delete = view.findViewById(R.id.delete);
        LinearLayout reply = view.findViewById(R.id.reply);
        LinearLayout share = view.findViewById(R.id.share);
        LinearLayout save = view.findViewById(R.id.save);
        LinearLayout details = view.findViewById(R.id.details);

        // Types not listed fall to default and get only the delete and details rows.
        switch (message.type) {
            case MtrxMessage.TYPE_TEXT:
            case MtrxMessage.TYPE_TEXT_REPLIED:
                reply.setVisibility(View.VISIBLE);
                share.setVisibility(View.VISIBLE);
                share.setBackgroundColor(ContextCompat.getColor(App.getAppContext(), R.color.transparent));
                share.setOnClickListener((View v) -> {
                    hide();

                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    // Sends the raw message text as plain text to whichever app handles
                    // ACTION_SEND.
                    shareIntent.putExtra(Intent.EXTRA_TEXT, message.text);
                    shareIntent.setType("text/plain");
                    activity.startActivity(shareIntent);

                });

                reply.setOnClickListener((View v) -> {
                    hide();

                    String rootReplied;
                    // Replies always target the thread root: for a message already in a thread the
                    // root's event id is used, otherwise the message itself becomes the root, and
                    // the message id is passed separately as the one being answered.
                    if (message.repliedThread != null && message.repliedThread.root != null) {
                        rootReplied = message.repliedThread.root.eventId;
                    } else {
                        rootReplied = message.id;
                    }

                    Logger.d("rootReplied " + message.repliedThread + " " + message.id);
                    // The current room screen finishes before the same room is reopened in
                    // reply-thread mode.
                    activity.finish();
                    NavigateTo.roomMessagesActivityReplyThread(activity, roomId, rootReplied, message.id);
                });
                break;

            case MtrxMessage.TYPE_IMAGE:
                save.setVisibility(View.VISIBLE);
                share.setVisibility(View.VISIBLE);
                save.setBackgroundColor(ContextCompat.getColor(App.getAppContext(), R.color.transparent));
                share.setOnClickListener((View v) -> {
                    hide();
                    PopupLoadInProgress.show(activity);
                    // The last argument picks saving (true) over sharing (false), the same pattern
                    // used for video, audio and file; this dialog never hides the progress popup,
                    // which is left for the media helper's outcome.
                    MtrxMediasUtils.shareImage(App.getAppContext(), message, roomId, false);
                });
                save.setOnClickListener((View v) -> {
                    hide();
                    PopupLoadInProgress.show(activity);
                    MtrxMediasUtils.shareImage(App.getAppContext(), message, roomId, true);
                });
                break;

            case MtrxMessage.TYPE_VIDEO:
                save.setVisibility(View.VISIBLE);
                share.setVisibility(View.VISIBLE);
                save.setBackgroundColor(ContextCompat.getColor(App.getAppContext(), R.color.transparent));
                share.setOnClickListener((View v) -> {
                    hide();
                    PopupLoadInProgress.show(activity);
                    MtrxMediasUtils.shareVideo(App.getAppContext(), message, roomId, false);
                });
                save.setOnClickListener((View v) -> {
                    hide();
                    PopupLoadInProgress.show(activity);
                    MtrxMediasUtils.shareVideo(App.getAppContext(), message, roomId, true);
                });
                break;

            case MtrxMessage.TYPE_AUDIO:
                save.setVisibility(View.VISIBLE);
                share.setVisibility(View.VISIBLE);
                save.setBackgroundColor(ContextCompat.getColor(App.getAppContext(), R.color.transparent));
                share.setOnClickListener((View v) -> {
                    hide();
                    PopupLoadInProgress.show(activity);
                    MtrxMediasUtils.shareAudio(App.getAppContext(), message, roomId, false);
                });
                save.setOnClickListener((View v) -> {
                    hide();
                    PopupLoadInProgress.show(activity);
                    MtrxMediasUtils.shareAudio(App.getAppContext(), message, roomId, true);
                });
                break;

            case MtrxMessage.TYPE_FILE:
                save.setVisibility(View.VISIBLE);
                share.setVisibility(View.VISIBLE);
                save.setBackgroundColor(ContextCompat.getColor(App.getAppContext(), R.color.transparent));
                share.setOnClickListener((View v) -> {
                    hide();
                    PopupLoadInProgress.show(activity);
                    MtrxMediasUtils.shareFile(App.getAppContext(), message, roomId, false);
                });
                save.setOnClickListener((View v) -> {
                    hide();
                    PopupLoadInProgress.show(activity);
                    MtrxMediasUtils.shareFile(App.getAppContext(), message, roomId, true);
                });
                break;

            default:
                break;
        }

        // @Delete
        if ((message.senderId != null && message.senderId.equals(MtrxControl.getInstance().getMyMtrxUserId()))
                || ((MtrxRoomMessagesActivity) activity).getMyPowerLevel() >= MtrxRoom.POWERLEVEL_MODERATOR) {
            // Reached when the current user sent the message or holds at least moderator power
            // level; whenever the sender check fails, activity must be a MtrxRoomMessagesActivity
            // because it is cast to read that level.
            delete.setVisibility(View.VISIBLE);
            delete.setOnClickListener((View v) -> {
                MtrxPopupMessageAction.hide();
                // Deletion is requested at once, with no confirmation step and no progress popup.
                MtrxRoomMessages.deleteMessage(message.id, roomId);
            });
        }

        details.setVisibility(View.VISIBLE);
        details.setOnClickListener((View v) -> {
            hide();
            Bundle bundle = new Bundle();
            bundle.putString("id", message.id);
            bundle.putString("roomId", roomId);
            NavigateTo.mtrxRoomMessageDetailActivity(activity, bundle);
        });

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setView(view);
        // Back or an outside tap dismisses the dialog while the field stays non-null, which the
        // isShowing checks in show and hide account for.
        alertDialogBuilder.setCancelable(true);

        dialog = alertDialogBuilder.create();
        dialog.show();
    }

    /**
     * Hide dialog.
     */
    public static void hide() {
        Logger.in();
        if (dialog != null && dialog.isShowing()) {
            Logger.d("dismiss");
            dialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so the next show always builds a fresh
        // dialog for the new message.
        dialog = null;
    }

}
