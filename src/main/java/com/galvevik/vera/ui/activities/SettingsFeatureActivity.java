/*
 * Runs the feature settings screen with switches for overlay call button, analytics,
 * call-recording opt-out, restricting personal calls, call waiting, pre-call service and biometric
 * authentication. Local options are saved through Settings. Profile-backed options call
 * UserProfile methods and are revealed and initialised when the sticky UserProfile event arrives
 * after the fetch in onStart. Each overlay permission request sets the static toRecreate flag. The
 * next onResume then refetches the profile and recomputes the overlay warnings after a delay, and
 * every resume rebuilds the biometric section.
 */
package com.galvevik.vera.ui.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.device.biometric.Biometric;
import com.galvevik.vera.core.domain.Permission;
import com.galvevik.vera.core.models.ApplicationCapabilities;
import com.galvevik.vera.core.models.Settings;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.utils.BiometricUtils;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsFeatureActivity extends BaseActivity {

    /**
     * Static, so the flag is shared by all instances of this activity. It is set just before an
     * overlay permission request and cleared by the next onResume.
     */
    private static boolean toRecreate = false;
    /**
     * Last value known from the profile. The two listeners call UserProfile only when the switch
     * differs from it, so restoring the switch from the profile sends no update.
     */
    private boolean preferedOptOutCallRecorded;
    private boolean preferedRestrictPersonalCalls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_feature);
        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(this, R.string.settings_feature_activity_title);

        // Stays hidden until a profile event with isGSMAllowed shows it.
        findViewById(R.id.switchPreCallService).setVisibility(View.GONE);


        ((SwitchCompat) findViewById(R.id.switchOveralyCallButton)).setChecked(Settings.isOverlayCallButton(this));
        ((SwitchCompat) findViewById(R.id.switchOveralyCallButton)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The warning is shown only while the option is on and overlay permission is not
                // granted.
                findViewById(R.id.preferenceOverlayCallWarning).setVisibility(isChecked && !Permission.isOverlayPermissionGranted() ? View.VISIBLE : View.GONE);
                Settings.setOverlayCallButton(SettingsFeatureActivity.this.getApplicationContext(), isChecked);

                if (isChecked) {
                    FirebaseHandler.logAnalytics(SettingsFeatureActivity.this.getApplicationContext(), "floatingButton_settings_enabled");
                    if (!Permission.isOverlayPermissionGranted()) {
                        // Set before the request, so the resume after the permission screen takes
                        // the delayed refresh path.
                        toRecreate = true;
                        Permission.requestOverlayPermissions(SettingsFeatureActivity.this);
                    }
                }
                else {
                    FirebaseHandler.logAnalytics(SettingsFeatureActivity.this.getApplicationContext(), "floatingButton_settings_disabled");
                }
            }
        });

        ((SwitchCompat) findViewById(R.id.switchAnalytics)).setChecked(Settings.isAnalyticsAllowed(this));
        ((SwitchCompat) findViewById(R.id.switchAnalytics)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Settings.setAnalyticsAllowed(SettingsFeatureActivity.this.getApplicationContext(), isChecked);
            }
        });

        ((SwitchCompat) findViewById(R.id.switchOptCallRecorded)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // For example, if the profile reports true, the field is set to true before
                // setChecked(true), so this check fails and no profile update is sent.
                if (isChecked != preferedOptOutCallRecorded) {
                    UserProfile.getCurrent().switchOptCallRecorded(SettingsFeatureActivity.this.getApplicationContext(), isChecked);
                    preferedOptOutCallRecorded = isChecked;
                }
            }
        });

        ((SwitchCompat) findViewById(R.id.switchRestrictPersonalCalls)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked != preferedRestrictPersonalCalls) {
                    UserProfile.getCurrent().switchRestrictPersonalCalls(SettingsFeatureActivity.this.getApplicationContext(), isChecked);
                    preferedRestrictPersonalCalls = isChecked;
                }
            }

        });

        // Hidden until a profile event confirms call waiting is supported.
        findViewById(R.id.preferenceCallWaiting).setVisibility(View.GONE);

        ((SwitchCompat) findViewById(R.id.switchCallWaiting)).setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Without a profile, only a warning popup is shown and the switch change is not sent.
            UserProfile userProfile = UserProfile.getCurrent();
            if (userProfile == null) {
                Logger.i("UserProfile is null. That's unexpected! ");
                ErrorManager.showPopup(App.getAppContext(),
                        R.string.error_dialog_500, "",
                        ErrorManager.ErrorLevel.WARNING);
                return;
            }

            // Passes the inverse of the switch state, matching onMessageEvent, where the switch
            // shows !dropCallWaiting.
            userProfile.switchCallWaiting(getApplicationContext(), !isChecked);
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The biometric section is evaluated again on every resume.
        initializeBiometricSettings();

        if (toRecreate) {
            // Cleared at once, so one permission request causes a single delayed refresh.
            toRecreate = false;
            try {
                // The profile refetch and warning updates run 1000 ms after resume on the main
                // looper. The catch covers only the posting; an exception thrown inside the
                // delayed code is not caught here. The direct warning updates below are skipped for
                // this resume.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    Logger.d("Recreate me!");
                    UserProfile.fetch(SettingsFeatureActivity.this, false);

                    findViewById(R.id.preferencePreCallServiceWarning).setVisibility(Settings.isPreCallService(SettingsFeatureActivity.this) && !Permission.isOverlayPermissionGranted() ? View.VISIBLE : View.GONE);

                    findViewById(R.id.preferenceOverlayCallWarning).setVisibility(Settings.isOverlayCallButton(SettingsFeatureActivity.this) && !Permission.isOverlayPermissionGranted() ? View.VISIBLE : View.GONE);

                }, 1000);
            } catch (Exception e) {
                Logger.w("recreate Unexepected error. "+e.getMessage());
            }
        } else {
            findViewById(R.id.preferencePreCallServiceWarning).setVisibility(Settings.isPreCallService(this) && !Permission.isOverlayPermissionGranted() ? View.VISIBLE : View.GONE);

            findViewById(R.id.preferenceOverlayCallWarning).setVisibility(Settings.isOverlayCallButton(this) && !Permission.isOverlayPermissionGranted() ? View.VISIBLE : View.GONE);
        }

        // The click re-requests overlay permission only while the warning is visible, the switch
        // is on and permission is still missing.
        findViewById(R.id.preferenceOverlayCallWarning).setOnClickListener(v -> {
            if (findViewById(R.id.preferenceOverlayCallWarning).getVisibility() == View.VISIBLE) {
                if (((SwitchCompat) findViewById(R.id.switchOveralyCallButton)).isChecked()) {
                    FirebaseHandler.logAnalytics(getApplicationContext(), "floatingButton_settings_enabled");

                    if (!Permission.isOverlayPermissionGranted()) {
                        toRecreate = true;
                        Permission.requestOverlayPermissions(this);
                    }
                }

            }
        });

        // Re-requests overlay permission only while it is not granted.
        findViewById(R.id.preferencePreCallServiceWarning).setOnClickListener(v -> {
            if (!Permission.isOverlayPermissionGranted()) {
                toRecreate = true;
                Permission.requestOverlayPermissions(this);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The fetched profile comes back through the sticky onMessageEvent below.
        UserProfile.fetch(this, false);
    }

    /**
     * Because the subscription is sticky, it also receives the most recently posted UserProfile
     * when the subscriber registers, as well as later posts.
     */
    @SuppressWarnings("unused")
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UserProfile userProfile) {

        Logger.d("RCV userprofile");

        // The stored state is applied before the listener is attached, so on the first delivery
        // setChecked runs no listener. The listener is replaced on each later delivery.
        if (userProfile.isGSMAllowed == true) {

            ((SwitchCompat) findViewById(R.id.switchPreCallService)).setChecked(Settings.isPreCallService(this));
            ((SwitchCompat) findViewById(R.id.switchPreCallService)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Logger.d("switchPrecallService clicked " + isChecked);
                    findViewById(R.id.preferencePreCallServiceWarning).setVisibility(isChecked && !Permission.isOverlayPermissionGranted() ? View.VISIBLE : View.GONE);
                    Settings.setPreCallService(SettingsFeatureActivity.this.getApplicationContext(), isChecked);
                    if (isChecked) {
                        FirebaseHandler.logAnalytics(SettingsFeatureActivity.this.getApplicationContext(), "gsm_precall_service_settings_enabled");

                        if (!Permission.isOverlayPermissionGranted()) {
                            toRecreate = true;
                            Permission.requestOverlayPermissions(SettingsFeatureActivity.this);
                        }
                    }
                    else
                        FirebaseHandler.logAnalytics(SettingsFeatureActivity.this.getApplicationContext(), "gsm_precall_service_settings_disabled");
                }
            });

            findViewById(R.id.switchPreCallService).setVisibility(View.VISIBLE);
        }
        else
            findViewById(R.id.switchPreCallService).setVisibility(View.GONE);


        if (userProfile.extension.optInOutCallRecorded) {
            // Must be assigned before setChecked so the switch listener sees no difference and
            // skips the profile update.
            preferedOptOutCallRecorded = userProfile.extension.optOutCallRecorded;
            ((SwitchCompat) findViewById(R.id.switchOptCallRecorded)).setChecked(preferedOptOutCallRecorded);
            findViewById(R.id.preferenceOptCallRecorded).setVisibility(View.VISIBLE);
        }

        if (userProfile.loadProOnOffElligibility) {
            preferedRestrictPersonalCalls = userProfile.user.restrictPersonalCallsToMobileTerminal;
            ((SwitchCompat) findViewById(R.id.switchRestrictPersonalCalls)).setChecked(preferedRestrictPersonalCalls);
            findViewById(R.id.preferenceRestrictPersonalCalls).setVisibility(View.VISIBLE);
        }

        // Shows the call-waiting row only when ApplicationCapabilities reports support, and checks
        // the switch when dropCallWaiting is false.
        if (new ApplicationCapabilities(this).isCallWaitingSupported()) {
            findViewById(R.id.preferenceCallWaiting).setVisibility(View.VISIBLE);
            ((SwitchCompat) findViewById(R.id.switchCallWaiting)).setChecked(!userProfile.extension.dropCallWaiting);
        }
        else {
            findViewById(R.id.preferenceCallWaiting).setVisibility(View.GONE);
        }
    }

    /**
     * Without hardware support the row is hidden. Otherwise the listener is detached, and the
     * switch is turned off and disabled before any case is chosen, so the reset triggers no link,
     * unlink or analytics. With no enrolment or no credentials, the biometric link is removed and
     * a warning explains why. Only when both are present is the switch enabled, restored from
     * Settings and given its listener, which is attached after setChecked so restoring does not
     * fire it.
     */
    private void initializeBiometricSettings() {
        if (!Biometric.isHardwareSupported()) {
            findViewById(R.id.preferenceBiometricAuthentication).setVisibility(View.GONE);
            return;
        }

        ((SwitchCompat) findViewById(R.id.switchBiometricAuthentication)).setOnCheckedChangeListener(null);
        ((SwitchCompat) findViewById(R.id.switchBiometricAuthentication)).setChecked(false);
        findViewById(R.id.switchBiometricAuthentication).setEnabled(false);
        findViewById(R.id.preferenceBiometricAuthentication).setVisibility(View.VISIBLE);

        if (!Biometric.isActivatedOnDevice()) {
            BiometricUtils.unlinkToBiometric();
            ((TextView) findViewById(R.id.preferenceBiometricAuthenticationWarning)).setText(R.string.settings_pref_biometric_none_enrolled);
            findViewById(R.id.preferenceBiometricAuthenticationWarning).setVisibility(View.VISIBLE);
        }
        else if (!Biometric.hasCredentials()) {
            BiometricUtils.unlinkToBiometric();
            ((TextView) findViewById(R.id.preferenceBiometricAuthenticationWarning)).setText(R.string.settings_pref_biometric_logout_to_enable);
            findViewById(R.id.preferenceBiometricAuthenticationWarning).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.switchBiometricAuthentication).setEnabled(true);
            findViewById(R.id.preferenceBiometricAuthenticationWarning).setVisibility(View.GONE);

            ((SwitchCompat) findViewById(R.id.switchBiometricAuthentication)).setChecked((Settings.isBiometricAuthenticationAllowed(this)));
            ((SwitchCompat) findViewById(R.id.switchBiometricAuthentication)).setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    BiometricUtils.linkToBiometric();
                    FirebaseHandler.logAnalytics(this, "biometrics_settings_enabled");
                }
                else {
                    BiometricUtils.unlinkToBiometric();
                    FirebaseHandler.logAnalytics(this, "biometrics_settings_disabled");
                }
            });
        }
    }
}
