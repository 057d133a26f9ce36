/*
 * Lets the user set or change the passphrase that protects the key backup, with the screen driven
 * by key-state events rather than by onCreate. Each MtrxState event picks what is shown: a
 * progress panel while keys load, a confirmation once a submitted change is done, or the form in
 * manual or auto mode. initDisplayMode wires the fields and the save button. A valid save hides
 * the form, sets isSubmited and hands the passphrase to MtrxKeys, so the next READY or
 * WAIT_MANUAL_PASSPHRASE_SETUP event shows the confirmation instead.
 */
package com.galvevik.vera.ui.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.mtrxwrapper.MtrxConstants;
import com.galvevik.vera.mtrxwrapper.MtrxControl;
import com.galvevik.vera.mtrxwrapper.MtrxKeys;
import com.galvevik.vera.mtrxwrapper.State;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MtrxPassphraseActivity extends BaseActivity {

    /**
     * Set when a valid passphrase is sent. It is cleared on ERROR or when the confirmation is
     * closed, and while it is true a ready state means the change went through.
     */
    private boolean isSubmited = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mtrx_passphrase);

        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(this, R.string.mtrx_popup_passphrase_title);
    }

    /**
     * Sticky delivery hands over the last posted state as soon as the subscriber registers, so the
     * screen is built from the current state without waiting for a new one.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxControl.MtrxState mtrxState)
    {
        MtrxControl mtrxC = MtrxControl.getInstance();
        // Read again on each event, because the stored mode decides between the manual form, which
        // asks for the current passphrase, and the auto form.
        int backupLoadedMode = mtrxC.getKeysBackupLoadedMode();

        Logger.in("RCV mtrxState " + mtrxState.getState().name() + " getLoadedSucessKeysMode " + backupLoadedMode);

        switch (mtrxState.getState()) {
            case LOADING_CRYPTO_KEYS:
                ((TextView) findViewById(R.id.mtrx_state)).setText(R.string.mtrx_popup_passphrase_update_in_progress);
                showLoading(true);
                break;

            case READY:
            case WAIT_MANUAL_PASSPHRASE_SETUP:
                if (isSubmited) {
                    findViewById(R.id.group_mtrx_state).setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.explanation_text)).setText(R.string.mtrx_popup_passphrase_change_confirmed);
                    findViewById(R.id.explanation_text).setVisibility(View.VISIBLE);
                    // The save button is rewired into a close button, replacing the submit
                    // listener set by initDisplayMode.
                    findViewById(R.id.save).setOnClickListener((v) -> {
                        isSubmited = false;
                        finish();
                    });
                    findViewById(R.id.save).setVisibility(View.VISIBLE);

                } else if (mtrxState.getState() == State.WAIT_MANUAL_PASSPHRASE_SETUP) {
                    // Waiting for a manual setup always shows the auto-mode form, whatever mode is
                    // stored.
                    initDisplayMode(MtrxConstants.MODE_AUTO);

                } else if (backupLoadedMode == MtrxConstants.MODE_AUTO || backupLoadedMode == MtrxConstants.MODE_MANUAL) {
                    // Only the two known modes build a form. For any other stored mode, READY
                    // leaves the screen unchanged.
                    initDisplayMode(backupLoadedMode);
                }
                break;

            // ERROR and any state not listed raise a warning popup; an ERROR after a save also
            // clears the pending save and brings the form back.
            case ERROR:
                if (isSubmited) {
                    isSubmited = false;
                    showLoading(false);
                }
            default:
                displayError();
                break;
        }
    }

    // Mode 21 requires the current passphrase to change it
    private void initDisplayMode(int backupLoadedMode) {
        int explanationText;
        // Any value other than manual, auto included, gets the auto explanation.
        if (backupLoadedMode == MtrxConstants.MODE_MANUAL)
            explanationText = R.string.mtrx_popup_passphrase_mode_manual_explanation_text;
        else
            explanationText = R.string.mtrx_popup_passphrase_mode_auto_explanation_text;

        ((TextView) findViewById(R.id.explanation_text)).setText(explanationText);

        // showLoading reads the stored mode itself, so current_passphrase appears only when that
        // mode is manual, even when this method was called with MODE_AUTO.
        showLoading(false);

        // One watcher shared by all three fields hides the error as soon as any of them is edited.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (findViewById(R.id.passphrase_error).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.passphrase_error).setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) { }
        };

        ((TextView) findViewById(R.id.current_passphrase)).addTextChangedListener(textWatcher);
        ((TextView) findViewById(R.id.passphrase)).addTextChangedListener(textWatcher);
        ((TextView) findViewById(R.id.confirm_passphrase)).addTextChangedListener(textWatcher);


        View.OnClickListener saveOnclickListener = v -> {
            Ui.hideSoftKeyboard(v);
            ((TextView) findViewById(R.id.mtrx_state)).setText(R.string.mtrx_popup_passphrase_update_in_progress);


            // Values are trimmed, so input made only of spaces counts as empty.
            String oldPassphrase = ((TextView) findViewById(R.id.current_passphrase)).getText().toString().trim();
            String newPassphrase = ((TextView) findViewById(R.id.passphrase)).getText().toString().trim();
            String confirmPassphrase = ((TextView) findViewById(R.id.confirm_passphrase)).getText().toString().trim();

            ((TextView) findViewById(R.id.current_passphrase)).setText("");
            ((TextView) findViewById(R.id.passphrase)).setText("");
            ((TextView) findViewById(R.id.confirm_passphrase)).setText("");


            // The fields are already cleared at this point, so after any rejection the user
            // retypes everything.
            if (backupLoadedMode == MtrxConstants.MODE_MANUAL && TextUtils.isEmpty(oldPassphrase)) {
                findViewById(R.id.passphrase_error).setVisibility(View.VISIBLE);
                findViewById(R.id.current_passphrase).requestFocus();
                Ui.showSoftKeyboard(MtrxPassphraseActivity.this);
                return;
            }


            // Example: new "abc" with confirm "abd" is rejected here, as is an empty field. Focus
            // goes to the first visible field, which is current_passphrase in manual mode.
            if (TextUtils.isEmpty(newPassphrase) || TextUtils.isEmpty(confirmPassphrase) || !newPassphrase.equals(confirmPassphrase)) {
                findViewById(R.id.passphrase_error).setVisibility(View.VISIBLE);
                findViewById(backupLoadedMode == MtrxConstants.MODE_MANUAL ? R.id.current_passphrase : R.id.passphrase).requestFocus();
                Ui.showSoftKeyboard(MtrxPassphraseActivity.this);
                return;
            }


            // The panel and flag are set before the call, so a state event sent in response
            // already finds isSubmited true.
            showLoading(true);
            isSubmited = true;
            // Manual mode changes the existing passphrase and needs the old one. Otherwise a
            // manual passphrase is set up from the new value alone.
            if (backupLoadedMode == MtrxConstants.MODE_MANUAL) {
                MtrxKeys.updatePassPhrase(newPassphrase, oldPassphrase);
            } else {
                MtrxKeys.setupManualPassphrase(newPassphrase);
            }
        };

        findViewById(R.id.save).setOnClickListener(saveOnclickListener);

    }

    private void displayError() {
        ErrorManager.showPopup(App.getAppContext(), R.string.mtrx_popup_passphrase_error, "", ErrorManager.ErrorLevel.WARNING);
    }

    /**
     * true hides the form and error and shows the progress group, and false does the reverse.
     */
    private void showLoading(boolean mode) {
        MtrxControl mtrxC = MtrxControl.getInstance();
        int backupLoadedMode = mtrxC.getKeysBackupLoadedMode();

        findViewById(R.id.explanation_text).setVisibility(mode ? View.GONE : View.VISIBLE);
        findViewById(R.id.passphrase_error).setVisibility(View.GONE);
        findViewById(R.id.current_passphrase).setVisibility(mode || backupLoadedMode != MtrxConstants.MODE_MANUAL ? View.GONE : View.VISIBLE);
        findViewById(R.id.passphrase).setVisibility(mode ? View.GONE : View.VISIBLE);
        findViewById(R.id.confirm_passphrase).setVisibility(mode ? View.GONE : View.VISIBLE);
        findViewById(R.id.save).setVisibility(mode ? View.GONE : View.VISIBLE);

        findViewById(R.id.group_mtrx_state).setVisibility(mode ? View.VISIBLE : View.GONE);
    }

}
