package com.galvevik.vera.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.galvevik.vera.R;

import org.greenrobot.eventbus.EventBus;

/**
 * The error popups. Any code, on any thread and with any context, asks for a popup; it travels as a
 * Message on the EventBus and the activity on screen (BaseActivity) shows it with displayError.
 * One popup shows at a time: a new one replaces the previous one.
 */
public class ErrorManager {

    public enum ErrorLevel {
        INFO, WARNING, ERROR
    }

    /**
     * A popup waiting to be shown.
     */
    public static class Message {
        public final String text;
        public final String detail;
        public final ErrorLevel level;
        /**
         * Run when the user closes the popup with its button; may be null.
         */
        final Runnable onClose;

        Message(String text, String detail, ErrorLevel level, Runnable onClose) {
            this.text = text;
            this.detail = detail;
            this.level = level;
            this.onClose = onClose;
        }
    }

    private static AlertDialog currentDialog = null;

    /**
     * Shows the popup now, or on the next activity that comes to the screen.
     *
     * @param resId  the message
     * @param detail a detail shown below it (an error code for instance); may be empty
     */
    public static void showPopup(Context context, int resId, String detail, ErrorLevel level) {
        showPopup(context, resId, detail, level, true);
    }

    /**
     * @param sticky true to keep the popup for the next activity when none is on screen; false to
     *               show it only on the activity on screen, if any.
     */
    public static void showPopup(Context context, int resId, String detail, ErrorLevel level, boolean sticky) {
        post(new Message(context.getString(resId), detail, level, null), sticky);
    }

    /**
     * @param onClose run when the user closes the popup with its button.
     */
    public static void showPopup(Context context, int resId, String detail, ErrorLevel level, Runnable onClose) {
        post(new Message(context.getString(resId), detail, level, onClose), true);
    }

    public static void showPopup(Context context, String message, String detail, ErrorLevel level) {
        post(new Message(message, detail, level, null), true);
    }

    /**
     * A toast instead of a popup; it must be called on the main thread.
     */
    public static void showToast(Context context, int resId, boolean longDuration) {
        Toast.makeText(context.getApplicationContext(), resId, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    private static void post(Message message, boolean sticky) {
        Logger.i("Popup " + message.level + ": " + message.text + " " + (message.detail == null ? "" : message.detail));
        if (sticky) {
            EventBus.getDefault().postSticky(message);
        } else {
            EventBus.getDefault().post(message);
        }
    }

    /**
     * Shows the message on the activity; it runs on the main thread.
     */
    public static void displayError(Activity activity, Message message) {
        EventBus.getDefault().removeStickyEvent(message);
        if (activity.isFinishing()) {
            return;
        }
        dismiss();

        String text = message.text;
        if (!TextUtils.isEmpty(message.detail)) {
            text = text + "\n" + message.detail;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar)
                .setMessage(text)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                    if (message.onClose != null) {
                        message.onClose.run();
                    }
                });
        if (message.level == ErrorLevel.INFO) {
            builder.setIcon(R.drawable.popup_icon_info).setTitle(R.string.error_level_info);
        } else {
            builder.setIcon(R.drawable.popup_icon_error);
        }
        currentDialog = builder.create();
        currentDialog.setOnDismissListener(dialog -> {
            if (currentDialog == dialog) {
                currentDialog = null;
            }
        });
        currentDialog.show();
    }

    /**
     * Closes the popup on screen, if any; it runs on the main thread.
     */
    public static void dismiss() {
        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                Logger.w("Cannot dismiss the popup " + e.getMessage());
            }
            currentDialog = null;
        }
    }
}
