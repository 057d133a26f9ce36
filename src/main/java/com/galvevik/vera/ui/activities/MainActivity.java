/*
 * Main screen of the app. On each start it shows at most one of three things: the update prompt,
 * the precall promotion prompt or the survey. It then checks Bluetooth permission. On each resume
 * it asks again for log, phone-control, profile and capability data. The sticky UserProfile
 * handler fills the header, presence message, ACD rows, voicemail banner and secure-call
 * preferences, and keeps userId and restUriContact for later navigation. Fragment-typed events and
 * click handlers open other screens, a GroupsOpenEvent fills the supervisor count, and permission
 * and activity results are passed on to AvatarUtils.
 */
package com.galvevik.vera.ui.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.galvevik.vera.R;
import com.galvevik.vera.core.domain.CapabilitiesAndVersionSync;
import com.galvevik.vera.core.domain.Permission;
import com.galvevik.vera.core.domain.calls.PhoneControls;
import com.galvevik.vera.core.models.ApplicationCapabilities;
import com.galvevik.vera.core.models.CallerIdsAllowed;
import com.galvevik.vera.core.models.Log;
import com.galvevik.vera.core.models.Settings;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.core.models.groups.ACDGroupSupervision;
import com.galvevik.vera.core.models.groups.GroupsOpenEvent;
import com.galvevik.vera.services.AppUpdateService;
import com.galvevik.vera.services.PopupPromotingPrecallService;
import com.galvevik.vera.ui.fragments.AcdGroupFragment;
import com.galvevik.vera.ui.fragments.AvailabilityFragment;
import com.galvevik.vera.ui.fragments.CallerIdFragment;
import com.galvevik.vera.utils.AvatarUtils;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.PermissionsDialogs;
import com.galvevik.vera.utils.GarralinHandler;
import com.galvevik.vera.utils.Ui;
import com.galvevik.vera.utils.notifications.NotificationShower;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The main page for the app
 */
public class MainActivity extends AvatarActivity {

    /**
     * Set only by the UserProfile handler, so it is null until the first profile event arrives;
     * the caller-id event passes whatever value it holds at that moment.
     */
    private String userId;
    /**
     * Also set by the UserProfile handler and handed to the profile screen when the picture is
     * tapped; null before the first profile event.
     */
    private String restUriContact;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Instead of presenting bloc in the middle of the page, align ourself top
        ConstraintLayout.LayoutParams param = (ConstraintLayout.LayoutParams) findViewById(R.id.bloc_container).getLayoutParams();
        // A vertical bias of 0 pins the container to the top of its constraints, where the
        // ConstraintLayout default of 0.5 would centre it.
        param.verticalBias = 0.f;
        findViewById(R.id.bloc_container).setLayoutParams(param);

    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.in();

        // The promotion is tried only when displayUpdate returns false, and the survey only when
        // both calls return false, so a true result stops the chain at that prompt.
        if (!AppUpdateService.displayUpdate(this)) {
            if (!PopupPromotingPrecallService.display(this)) {
                GarralinHandler.showSurvey(false);
            }
        }
        // Runs on every start, not just the first, so the Bluetooth dialog can come back each time
        // the screen returns while the permission is still missing.
        checkForBluetoothPermissions();

    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.in();

        // Removes the notification posted under id 991 each time the activity stops.
        NotificationShower.removeNotification(this, 991);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the prompts of onStart, so neither the update nor the promotion prompt outlives
        // the activity.
        AppUpdateService.dismissUpdate();
        PopupPromotingPrecallService.dismissUpdate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching here rather than in onCreate refreshes the data each time the screen comes back
        // from another activity.
        fetchData();
    }

    @Override
    public void onBackPressed() {
        // Exit the app instead of going back
        finishAffinity();
    }

    private void fetchData() {
        // Each fetch here is started with true as its last argument; the profile result is handled
        // by the sticky UserProfile subscriber below.
        Log.fetch(this, true);

        // Posts a phone-control event on the bus with the command name "PCSSync" and no payload.
        EventBus.getDefault().post(new PhoneControls.EventControl("PCSSync", null));
        // Always sync UserProfile, it contains mailbox, presence and....
        UserProfile.fetch(this, true);

        Logger.d("Start softphone sync Thread " + Thread.currentThread().getName());
        // Because this sits in fetchData, the automated capabilities and version sync is switched
        // on again on every resume.
        CapabilitiesAndVersionSync.setAutomatedSync(this, true);
    }

    // Tooling to dismiss keyboard when user taps outside
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // all touch events close the keyboard before they are processed
        Ui.hideKeyboardDispatchTouchEvent(this, event);
        // The event still goes to super after the keyboard call, so a tap outside the keyboard
        // both hides it and reaches its target view.
        return super.dispatchTouchEvent(event);
    }

    ///////////////
    // Handle events

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AvatarUtils.AvatarUpdated event) {
        Logger.d("Avatar updated. Reload");
        // Simply reload the user profile to see the new image
        UserProfile.fetch(this, true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CallerIdFragment event) {
        // Requested before navigating, using the userId from the last UserProfile event.
        CallerIdsAllowed.fetch(this, userId);
        NavigateTo.callerIdManagement(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AvailabilityFragment event) {
        NavigateTo.presenceStateActivity(MainActivity.this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AcdGroupFragment event) {
        Bundle bundle = new Bundle();
        // The "tab" extra selects the agent tab; the supervisor row below opens the same activity
        // with "supervisor".
        bundle.putString("tab", "agent");
        NavigateTo.acdGroupActivity(this, bundle);
    }

    /**
     * Sticky, so EventBus delivers the last posted profile as soon as this subscriber registers,
     * as well as each new one; every step below must therefore give the same result when repeated
     * with the same profile.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UserProfile userProfile) {

        // An empty string stands for no photo; the image view is only updated when a URL is
        // present, otherwise the current image stays.
        String photoUrl = "";
        if (userProfile.extension != null
                && userProfile.extension.urlPhoto != null)
            photoUrl = userProfile.extension.urlPhoto;

        // Supervisor rights need all three: a user object, the user flag and capability support.
        // For example, a flagged supervisor whose capabilities lack group supervision is treated
        // as a non-supervisor here.
        boolean isACDSupervisor =
                userProfile.user != null &&
                userProfile.user.isACDSupervisor &&
                        new ApplicationCapabilities(this).isACDGroupSupervisorSupported();

        // The open-group count in the supervisor row is filled by the GroupsOpenEvent handler
        // below.
        if (isACDSupervisor)
            ACDGroupSupervision.Companion.fetchGroupsOpen(this);

        // The first profile seeds the 4G preference from the server permission. After that the
        // stored choice is kept unless the permission is withdrawn, which forces it off. For
        // example, stored true and allowed false gives false; stored false and allowed true stays
        // false.
        if (!Settings.doesSecureCall4gExist(getApplicationContext())) {
            Settings.setPreferredSecureCallsOn4G(getApplicationContext(), userProfile.isSoftphoneSecureAllowed);
        } else if (!userProfile.isSoftphoneSecureAllowed){
            // Secure call option is disabled when not allowed
            Settings.setPreferredSecureCallsOn4G(getApplicationContext(), false);
        }

        // Same rule for the Wi-Fi preference, which is stored separately from the 4G one.
        if (!Settings.doesSecureCallWifiExist(getApplicationContext())) {
            Settings.setPreferredSecureCallsOnWifi(getApplicationContext(), userProfile.isSoftphoneSecureAllowed);
        } else if (!userProfile.isSoftphoneSecureAllowed){
            // Secure call option is disabled when not allowed
            Settings.setPreferredSecureCallsOnWifi(getApplicationContext(), false);
        }

        // Display user info and image
        userId = userProfile.userId;
        restUriContact = userProfile.restUriContact;
        if (!TextUtils.isEmpty(photoUrl))
            Ui.setImageView(this, findViewById(R.id.main_profile_pic), photoUrl);

        ((TextView) findViewById(R.id.main_profile_name)).setText(userProfile.userName);

        // The ACD separator and label show for agents or supervisors, while the supervisor
        // container below needs supervisor rights alone.
        findViewById(R.id.separator_acd)
                .setVisibility(userProfile.isACDAgent() || isACDSupervisor ?
                        View.VISIBLE : View.GONE);

        findViewById(R.id.label_acdGroupFragment)
                .setVisibility(
                        userProfile.isACDAgent() || isACDSupervisor ?
                                View.VISIBLE : View.GONE);
        findViewById(R.id.container_acdGroupSupervisor)
                .setVisibility(isACDSupervisor ?
                        View.VISIBLE : View.GONE);

        // Set again on every profile event; setOnClickListener replaces the previous listener, so
        // clicks do not stack.
        findViewById(R.id.container_acdGroupSupervisor).setOnClickListener((v) -> {
            Bundle b = new Bundle();
            b.putString("tab", "supervisor");
            NavigateTo.acdGroupActivity(v.getContext(), b);
        });


        // Display correct message, or default one
        ((TextView) findViewById(R.id.status_message_text)).setText(
                userProfile.user != null &&
                        userProfile.user.customPresenceState != null &&
                        !TextUtils.isEmpty(userProfile.user.customPresenceState) ?
                        userProfile.user.customPresenceState : getResources().getString(R.string.label_add_additional_text));

        // Caller Id fragment has a correct label for camel, not provis
        if (!userProfile.isCamel)
            ((TextView) findViewById(R.id.label_callerIdFragment)).setText(R.string.label_caller_id);

        // Mailbox full ?
        findViewById(R.id.voicemail_full).setVisibility(
                userProfile.mailbox.full ? View.VISIBLE : View.GONE);

        ((TextView) findViewById(R.id.voicemail_full_text)).setText(
                String.format(getString(R.string.voicemail_full_text), userProfile.mailbox.count));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GroupsOpenEvent event) {
        Logger.d("RCV groupsOpenEvent");
        // An error event returns early, leaving the loader dot visible and the earlier text
        // unchanged.
        if (event.isInError()) return;

        // Hides the loader and formats the open and total counts into the string resource, e.g. 2
        // open of 5.
        findViewById(R.id.supervisor_dot_loader).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.supervisor_group_open)).setText(
                getString(R.string.main_activity_groups_supervisor_open_text, event.getOpen(), event.getTotal()));
    }
    ///////////////
    // UI controllers

    // Redirect user to forwarding rules
    public void onForwardingRulesClicked(View v) {
        NavigateTo.forwardingRulesActivity(this);
    }

    // Navigate to the profile
    public void onProfilePicClicked(View v) {
        // restUriContact is still null here if no UserProfile event has arrived yet.
        NavigateTo.profileActivity(this, restUriContact);
    }

    // Handle the permission callbacks once the user made a choice for it
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Super runs first, then the same arguments are passed to AvatarUtils.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Deleguate handling to AvatarUtils
        AvatarUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Deleguate handling to AvatarUtils
        AvatarUtils.onActivityResult(this, requestCode, resultCode, data);
        // Here AvatarUtils sees the result before super, the reverse of the order used for
        // permission results.
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Navigate to settings
    public void onSettingsClicked(View view) {
        NavigateTo.settingsActivity(this);
    }

    // Redirect to voicemail
    public void onVoicemailFullClicked(View v) {
        NavigateTo.historyActivity(this, 1);
    }

    private void checkForBluetoothPermissions() {
        // Bluetooth runtime permissions exist only from API 31 (S), so older versions skip the
        // check entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!Permission.checkBluetoothPermission(this)) {
                // The custom dialog appears only when the system reports that no rationale is due;
                // when a rationale is due, nothing is shown here.
                if (!Permission.shouldShowRequestBluetoothPermissionRationale(this)) {
                    PermissionsDialogs.permissionBluetoothDialog(this).show();
                }
            }
        }
    }
}
