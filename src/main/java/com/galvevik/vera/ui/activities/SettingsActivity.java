/*
 * Shows the main settings menu. onCreate hides the feature entries, and each UserProfile event,
 * requested on every onStart, shows them again according to profile flags and application
 * capabilities. Most click handlers open another screen through NavigateTo. The full-version entry
 * instead fetches a WebApplication and opens the web view when that event arrives. The screen also
 * offers a report-on-demand button that records an id and crashes the app a second later, and a
 * logout that goes through the application's authentication object.
 */
package com.galvevik.vera.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.FeedbackSender;
import com.galvevik.vera.core.domain.Permission;
import com.galvevik.vera.core.models.ApplicationCapabilities;
import com.galvevik.vera.core.models.Settings;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.core.models.WebApplication;
import com.galvevik.vera.utils.CrashlyticsUtils;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.Ui;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(this, R.string.title_activity_settings);

        // These entries stay hidden until the profile event decides. Nothing in this class makes
        // the theme or onboarding entries visible again.
        findViewById(R.id.settings_softphone).setVisibility(View.GONE);
        findViewById(R.id.settings_voicemail).setVisibility(View.GONE);
        findViewById(R.id.settings_messages).setVisibility(View.GONE);
        findViewById(R.id.settings_calendar).setVisibility(View.GONE);
        findViewById(R.id.settings_coligo).setVisibility(View.GONE);
        findViewById(R.id.settings_zoom).setVisibility(View.GONE);
        findViewById(R.id.settings_theme).setVisibility(View.GONE);
        findViewById(R.id.settings_onboarding).setVisibility(View.GONE);

        // The report button is made visible only while Settings reports on-demand mode.
        if (Settings.isReportOnDemand(this)) {
            findViewById(R.id.button_report_on_demand).setVisibility(View.VISIBLE);
        }

        findViewById(R.id.settings_onboarding).setVisibility(View.GONE);

    }


    @Override
    protected void onStart() {
        super.onStart();
        // Fetching in onStart means that returning to the screen refreshes every entry's
        // visibility through onMessageEvent(UserProfile).
        UserProfile.fetch(this, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UserProfile userProfile) {
        // A null profile is logged and leaves every entry as it was.
        if (userProfile == null) {
            Logger.w("RCV userProfile null! This is unexpected");
            return;
        }

        findViewById(R.id.settings_coligo).setVisibility(userProfile.isColigoSupported ? View.VISIBLE : View.GONE);

        // The softphone entry needs both flags set.
        findViewById(R.id.settings_softphone).setVisibility(userProfile.isSoftphoneAllowed && userProfile.isGSMAllowed ? View.VISIBLE : View.GONE);
        // The voicemail and account entries depend on application capabilities, not on profile
        // flags.
        findViewById(R.id.settings_voicemail).setVisibility(new ApplicationCapabilities(this).isVoicemailSettingsSUpported() ? View.VISIBLE : View.GONE);
        findViewById(R.id.settings_messages).setVisibility(userProfile.isMatrixSupported ? View.VISIBLE : View.GONE);
        findViewById(R.id.settings_calendar).setVisibility(userProfile.isExternalCalendarSyncAllowed ? View.VISIBLE : View.GONE);
        findViewById(R.id.settings_account).setVisibility(new ApplicationCapabilities(this).isProfileUpdateSupported() ? View.VISIBLE : View.GONE);
        findViewById(R.id.settings_verba).setVisibility(userProfile.isVerbaActived ? View.VISIBLE : View.GONE);

        if (TextUtils.isEmpty("https://help.example/assistance/contact")) {
            findViewById(R.id.settings_help).setVisibility(View.GONE);
        }

        // This entry appears only when the profile lists the external service. Its title is a
        // format string filled with a naming resource.
        if (userProfile.externalServices != null && userProfile.externalServices.Zoom != null) {
            String zoomTitle = String.format(getString(R.string.settings_video_zoom_activity_title), getString(R.string.zoom_naming));
            ((TextView) findViewById(R.id.settings_title_zoom)).setText(zoomTitle);
            findViewById(R.id.settings_zoom).setVisibility(View.VISIBLE);
            findViewById(R.id.settings_zoom).setOnClickListener(view -> NavigateTo.zoomActivity(view.getContext()));
        } else {
            findViewById(R.id.settings_zoom).setVisibility(View.GONE);
        }

        if (userProfile.isColigoSupported) {
            String coligoTitle = String.format(getString(R.string.settings_video_coligo_activity_title), getString(R.string.coligo_naming));
            ((TextView) findViewById(R.id.settings_title_coligo)).setText(coligoTitle);
        }

        // The warning shows when Permission.checkPowerBatterySaver returns false. Clicking it
        // opens the system battery optimisation list, and any failure to launch is logged.
        findViewById(R.id.settings_warning_battery_optimisation).setVisibility(Permission.checkPowerBatterySaver(this) ? View.GONE : View.VISIBLE);
        findViewById(R.id.settings_warning_battery_optimisation).setOnClickListener(view -> {
            try {
                startActivity(new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            } catch (Exception ex) {
                Logger.w("Unexpected error starting battery optimisation." + ex.getMessage());
            }
        });
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(WebApplication webApplicationSettings) {
        NavigateTo.webviewActivity(this);
    }

    /**
     * The id is read before on-demand mode is switched off, and the button is hidden either way.
     * When the preference write fails, nothing is crashed. Otherwise the id is set on crash
     * reports and a crash is posted to the main looper 1000 ms later.
     */
    public void reportOnDemandClicked(View view) {
        String reportID = Settings.getReportOnDemandId(this);
        if (Settings.enableReportOnDemand(this, false, null)) {
            findViewById(R.id.button_report_on_demand).setVisibility(View.GONE);
        } else {
            findViewById(R.id.button_report_on_demand).setVisibility(View.GONE);
            Logger.d("Unexpected Error. Can not read/write SharedPreferences");
            return;
        }
        CrashlyticsUtils.setReportId(reportID);
        new Handler(Looper.getMainLooper()).postDelayed(() -> forceCrash(reportID), 1000);
    }

    /**
     * Throws an unchecked exception whose message carries the report id, for example "On demand
     * crash report ID 42" for id 42.
     */
    public void forceCrash(String reportId) {
        Logger.i("Send report as force Crash app. ID : " + reportId);
        throw new RuntimeException("On demand crash report ID " + reportId);
    }

    public void onSettingsVerbaClicked(View view) {
        NavigateTo.settingsVerbaActivity(this);
    }

    public void onSettingsSoftphoneClicked(View view) {
        NavigateTo.settingsSoftphoneActivity(this);
    }

    public void onSettingsVoicemailClicked(View view) {
        NavigateTo.settingsVoicemailActivity(this, null);
    }

    public void onSettingsMessagesClicked(View view) {
        NavigateTo.mtrxGlobalsSettingsActivity(this);
    }

    public void onSettingsThemeClicked(View view) {
        NavigateTo.themesActivity(this);
    }

    public void onSettingsCalendarClicked(View view) {
        NavigateTo.settingsCalendarActivity(this);
    }

    public void onSettingsFeatureClicked(View view) {
        NavigateTo.settingsFeatureActivity(this);
    }

    public void aboutClicked(View view) {
        NavigateTo.aboutActivity(this);
    }

    public void onSettingsAccountClicked(View view) {
        NavigateTo.settingsAccountActivity(this);
    }

    public void onSettingsFullVersionClicked(View view) {
        // Only starts the fetch. Navigation happens in onMessageEvent(WebApplication).
        WebApplication.fetch(view.getContext());
    }

    public void onSettingsFeedbackClicked(View view) {
        // The feedback sender is created fresh on every click.
        new FeedbackSender().sendFeedBack(view.getContext());
    }

    public void onSettingsOnboardingClicked(View view) {
        NavigateTo.onBoardingTextActivity(view.getContext());
    }

    public void onSettingsHelpClicked(View view) {

        // Logs the "help_view" analytics event before opening the browser screen with the type
        // extra set to "web".
        FirebaseHandler.logAnalytics(view.getContext(), "help_view");

        Bundle extras = new Bundle();
        extras.putString("type", "web");
        NavigateTo.browserActivity(this, extras);
    }

    public void onColigoClicked(View view) {
        NavigateTo.coligoLauncherActivity(this);
    }

    public void onSettingsLogoutClicked(View view) {

        // The "logout" analytics event is logged before the application's authentication object
        // logs out.
        FirebaseHandler.logAnalytics(view.getContext(), "logout");

        // User explicitly disconnects. Voluntary action, to disconnect
        ((App) view.getContext().getApplicationContext()).getAuthentication().logout();
    }

}
