/*
 * Asks the user for a passphrase in a dialog and hands the result to a PassPhraseCallback.
 * showNotTrustedPassphrase delegates to show with a fixed layout, and the dialog is held in a
 * static field so only one is shown at a time and hide can close it. When the retry count is above
 * zero an explanation appears, and the first edit of the field hides it again. Save reports a
 * non-blank trimmed passphrase through success, Cancel reports cancel, and each then closes the
 * dialog.
 */
package com.galvevik.vera.utils.mtrx;

import android.app.Activity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galvevik.vera.R;
import com.galvevik.vera.mtrxwrapper.api.MtrxPopupPassphrase;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;

/**
 * Popup Passphrase Impl
 */
public class MtrxPopupPassphraseImpl implements MtrxPopupPassphrase {
    /**
     * Static so hide can be called without an instance; null or not showing lets show build a new
     * dialog.
     */
    private static AlertDialog dialog;

    /**
     * Show not trusted passphrase.
     *
     * @param activity        activity
     * @param isFirstRetry    is dialog first retry
     * @param numberOfRetry   number retry
     * @param callback        callback callback
     */
    @Override
    public void showNotTrustedPassphrase(final Activity activity, final boolean isFirstRetry,
                                         final int numberOfRetry, final PassPhraseCallback callback) {
        show(activity, callback, isFirstRetry, numberOfRetry, R.layout.dialog_mtrx_passphrase);
    }

    private void show(final Activity activity, final PassPhraseCallback callback,
                      final boolean isFirstRetry, final int numberOfRetry, final int layout) {

        Logger.in();
        // Without a callback an entered passphrase could not be delivered, so the request is
        // discarded and any open dialog closed.
        if (activity == null || activity.isFinishing() || callback == null) {
            hide();
            Logger.d("Activity null| finishing | callbabcack null. Discard loading");
            return;
        }

        if (dialog != null && dialog.isShowing()) {
            Logger.d("Already showing!");
            return;
        }

        final View view = activity.getLayoutInflater().inflate(layout, null, false);

        // Hide the error message as soon as the passphrase is edited
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any keystroke hides a visible error, so the retry explanation disappears as soon
                // as the user starts retyping.
                if (view.findViewById(R.id.passphrase_error).getVisibility() == View.VISIBLE) {
                    view.findViewById(R.id.passphrase_error).setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        ((TextView) view.findViewById(R.id.passphrase)).addTextChangedListener(textWatcher);

        System.out.println("==> attempt:" + numberOfRetry);

        // A count of 0 shows no error; 1 or more shows the retry explanation and puts focus in the
        // passphrase field.
        if (numberOfRetry > 0) {
            ((TextView) view.findViewById(R.id.passphrase_error)).setText(R.string.mtrx_popup_passphrase_retry_explanation);
            view.findViewById(R.id.passphrase_error).setVisibility(View.VISIBLE);
            view.findViewById(R.id.passphrase).requestFocus();
        }

        // Save
        view.findViewById(R.id.save).setOnClickListener(v -> {
            // Trimmed first, so a passphrase of only spaces counts as empty and Save leaves the
            // dialog open.
            String passphrase = ((TextView) view.findViewById(R.id.passphrase)).getText().toString().trim();

            if (TextUtils.isEmpty(passphrase)) {
                // Do nothing, waiting user input
                return;
            }

            // The callback receives the passphrase before the dialog closes.
            callback.success(passphrase);
            hide();
        });

        // Cancel
        view.findViewById(R.id.cancel).setOnClickListener(v -> {
            callback.cancel();
            hide();
        });

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setView(view);
        // Dismissing by back or an outside tap closes the dialog without calling either callback
        // method.
        alertDialogBuilder.setCancelable(true);
        dialog = alertDialogBuilder.create();
        // The soft keyboard is raised only once the dialog is visible, so the user can type
        // straight away.
        dialog.setOnShowListener(__ -> Ui.showSoftKeyboard(activity));
        dialog.show();
    }

    /**
     * Hide the dialog.
     */
    public static void hide() {
        Logger.in();
        if (dialog != null && dialog.isShowing()) {
            Logger.d("dismiss");
            dialog.dismiss();
        }
        dialog = null;
    }
}
