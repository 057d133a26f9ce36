/*
 * Shows the global chat settings screen and keeps it in step with the connection state. Three
 * preferences (hidden system messages, notification type and room sort order) are read from
 * MtrxSettings when the views are built and written back by listeners. The listeners are attached
 * only after the initial values are set, so setting them up stores nothing. Sticky MtrxState
 * events, handled on the main thread, switch between a state message and the settings container.
 * In the setup-wait and ready states they also decide whether the passphrase entry is shown, while
 * the verification-wait state opens a passphrase prompt and counts the attempts in retry.
 */
package com.galvevik.vera.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.mtrxwrapper.MtrxAttributes;
import com.galvevik.vera.mtrxwrapper.MtrxControl;
import com.galvevik.vera.mtrxwrapper.MtrxKeys;
import com.galvevik.vera.mtrxwrapper.models.MtrxRoom;
import com.galvevik.vera.mtrxwrapper.models.MtrxSettings;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.Ui;
import com.galvevik.vera.utils.mtrx.MtrxPopupPassphraseImpl;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MtrxGlobalsSettingsActivity extends BaseActivity {

    /**
     * Counts passphrase verification prompts opened by this screen. It goes up after each prompt
     * and is reset to 0 in the setup-wait and ready states.
     */
    private int retry = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        retry = 0;

        setContentView(R.layout.activity_mtrx_globals_settings);

        final MtrxGlobalsSettingsActivity mContext = this;

        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(this, R.string.settings_mtrx_global_settings_activity_title);

        // Sets the initial visibility from MtrxControl.isReady(). The state event handler below
        // may override it later.
        findViewById(R.id.mtrx_settings_container).setVisibility(MtrxControl.isReady() ? View.VISIBLE : View.GONE);

        SwitchCompat switchSystemNotifications = (SwitchCompat) findViewById(R.id.switchSystemMessages);
        // The stored value is applied before the listener is attached, so this setChecked call
        // does not write the same value back.
        switchSystemNotifications.setChecked(MtrxSettings.isSystemMessagesHidden(MtrxGlobalsSettingsActivity.this));
        switchSystemNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MtrxSettings.setSystemMessagesHidden(mContext, isChecked);
            }
        });

        RadioGroup radioButtonsNotifications = (RadioGroup) findViewById(R.id.radiogroup_notifications);
        RadioButton radioAllNotifications = (RadioButton) findViewById(R.id.all_notifications);
        RadioButton radioMentionOnlyNotifications = (RadioButton) findViewById(R.id.mention_only_notifications);
        RadioButton radioMuteNotifications = (RadioButton) findViewById(R.id.mute_notifications);

        // Checks the button that matches the stored type. If the stored value matches none of the
        // three constants, no button is checked.
        switch (MtrxSettings.getNotificationsType(this)) {
            case MtrxRoom.NOTIFICATION_ALL_MESSAGES:
                radioAllNotifications.setChecked(true);
                break;

            case MtrxRoom.NOTIFICATION_MENTIONS_ONLY:
                radioMentionOnlyNotifications.setChecked(true);
                break;

            case MtrxRoom.NOTIFICATION_MUTE:
                radioMuteNotifications.setChecked(true);
                break;
        }

        RadioGroup.OnCheckedChangeListener listenerNotifications = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                // An id that matches none of the three buttons leaves type at 0, and 0 is what
                // gets stored.
                int type = 0;

                switch(id) {
                    case R.id.all_notifications:
                        type = MtrxRoom.NOTIFICATION_ALL_MESSAGES;
                        break;

                    case R.id.mention_only_notifications:
                        type = MtrxRoom.NOTIFICATION_MENTIONS_ONLY;
                        break;

                    case R.id.mute_notifications:
                        type = MtrxRoom.NOTIFICATION_MUTE;
                        break;

                }

                MtrxSettings.setNotificationsType(mContext, type);
            }
        };

        // Attached after the initial check above, so restoring the saved selection does not
        // trigger a write.
        radioButtonsNotifications.setOnCheckedChangeListener(listenerNotifications);


        RadioGroup radioButtonsSortRoom = (RadioGroup) findViewById(R.id.radiogroup_sort_room);
        RadioButton radioSortByActivity = (RadioButton) findViewById(R.id.sort_by_activity);
        RadioButton sortAlphabetically = (RadioButton) findViewById(R.id.sort_alphabetically);

        // Both buttons read the same stored flag, so exactly one starts checked. For example, a
        // stored true checks "alphabetically" and unchecks "by activity".
        radioSortByActivity.setChecked(!MtrxSettings.isRoomsSortedAlphabetically(this));
        sortAlphabetically.setChecked(MtrxSettings.isRoomsSortedAlphabetically(this));
        radioButtonsSortRoom.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                switch(checkedId) {
                    case R.id.sort_alphabetically:
                        MtrxSettings.setRoomsSortAlphabetical(MtrxGlobalsSettingsActivity.this, true);
                        break;

                    case R.id.sort_by_activity:
                        MtrxSettings.setRoomsSortAlphabetical(MtrxGlobalsSettingsActivity.this, false);
                        break;
                }
            }
        });

        // The same listener is set on both the row and its icon, so tapping either opens the
        // devices screen.
        View.OnClickListener OpenMangeDevices = view -> {
            NavigateTo.devicesActivity(view.getContext());
        };
        findViewById(R.id.openManageDevices).setOnClickListener(OpenMangeDevices);
        findViewById(R.id.openManageDevices_icon).setOnClickListener(OpenMangeDevices);
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        Logger.in();
        super.onResume();
    }

    /**
     * The passphrase group is visible only when the current profile, its externalServices and its
     * Matrix attributes are all non-null and isBackupKeysManualAllowed is true. In every other
     * case it is hidden.
     */
    private void setupManualPassphase() {
        UserProfile up = UserProfile.getCurrent();
        MtrxAttributes matrxAttribute = null;
        if(up != null && up.externalServices != null)
            matrxAttribute = up.externalServices.Matrix;

        if(matrxAttribute != null && matrxAttribute.isBackupKeysManualAllowed) {
            findViewById(R.id.group_manage_passphrase).setVisibility(View.VISIBLE);
            View.OnClickListener OpenMangePassphrase = view -> {
                NavigateTo.mtrxPassphraseActivity(view.getContext(),true);
            };

            findViewById(R.id.openManagePassphrase_icon).setOnClickListener(OpenMangePassphrase);
            findViewById(R.id.openManagePassphrase).setOnClickListener(OpenMangePassphrase);
        } else
            findViewById(R.id.group_manage_passphrase).setVisibility(View.GONE);
    }

    /**
     * Because the subscription is sticky, the most recently posted state is delivered as soon as
     * the subscriber is registered. The screen therefore reflects the current state on opening,
     * not only on later changes.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxControl.MtrxState mtrxState) {
        Logger.d("RCV mtrxState " + mtrxState.getState().name());

        switch (mtrxState.getState()) {
            case ERROR: {
                ((TextView) findViewById(R.id.mtrx_state)).setText(R.string.mtrx_error_system_login_forddiden);
                findViewById(R.id.mtrx_settings_container).setVisibility(View.GONE);
                findViewById(R.id.group_mtrx_state).setVisibility(View.VISIBLE);
            }
                break;

            case LOADING_CRYPTO_KEYS: {
                ((TextView) findViewById(R.id.mtrx_state)).setText(R.string.mtrx_state_idle);
                findViewById(R.id.mtrx_settings_container).setVisibility(View.GONE);
                findViewById(R.id.group_mtrx_state).setVisibility(View.VISIBLE);
            }
                break;

            // Both states show the settings and reset the retry count. Only these two states call
            // setupManualPassphase, so the passphrase entry is refreshed whenever the state
            // becomes ready.
            case WAIT_MANUAL_PASSPHRASE_SETUP:
            case READY: {
                retry = 0;
                findViewById(R.id.group_mtrx_state).setVisibility(View.GONE);
                findViewById(R.id.mtrx_settings_container).setVisibility(View.VISIBLE);
                setupManualPassphase();
            }
                break;

            case WAIT_MANUAL_PASSPHRASE_VERIFICATION: {
                ((TextView) findViewById(R.id.mtrx_state)).setText(R.string.mtrx_state_idle);
                findViewById(R.id.mtrx_settings_container).setVisibility(View.GONE);
                findViewById(R.id.group_mtrx_state).setVisibility(View.VISIBLE);
                // Each verification event opens a new prompt. The second argument becomes true
                // only once retry exceeds 2: the first three prompts (retry 0, 1, 2) pass false,
                // the fourth (retry 3) passes true.
                MtrxPopupPassphraseImpl mtrxPopupPassphrase = new MtrxPopupPassphraseImpl();
                MtrxKeys.startWithPassPhrase(this, retry > 2, retry, mtrxPopupPassphrase);
                retry++;
            }
                break;

            // Any other state shows the not-ready message but leaves the settings container's
            // visibility as it was.
            default:
                ((TextView) findViewById(R.id.mtrx_state)).setText(R.string.mtrx_state_not_ready);
                findViewById(R.id.group_mtrx_state).setVisibility(View.VISIBLE);
                break;
        }
    }
}
