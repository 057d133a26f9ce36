package com.galvevik.vera.ui.activities;

import android.os.Bundle;
import android.text.TextUtils;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.CallerId;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.ui.fragments.CallerIdManagementFragment;
import com.galvevik.vera.utils.Ui;

/**
 * Host of CallerIdManagementFragment. The hide switch and the presence switch apply at once; the
 * caller id picked in the list is sent when the user saves or leaves the screen.
 */
public class CallerIdManagementActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_caller_id_management);

        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(this, R.string.title_activity_caller_id_management);

        findViewById(R.id.caller_id_management_save).setOnClickListener(v -> {
            saveSelectedCallerId();
            finish();
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        saveSelectedCallerId();
        super.onBackPressed();
    }

    /**
     * Sends the caller id picked in the list when it differs from the profile's. Nothing is sent
     * while the caller id follows the presence state (the list is hidden then).
     */
    private void saveSelectedCallerId() {
        UserProfile profile = UserProfile.getCurrent();
        CallerIdManagementFragment fragment = (CallerIdManagementFragment) getSupportFragmentManager().findFragmentById(R.id.callerIdManagementFragment);
        if (fragment == null || profile == null || profile.customCallerIDs == null || profile.customCallerIDs.call == null) {
            return;
        }
        if (profile.user != null && "FromPresenceState".equals(profile.user.customCallerIDChoice)) {
            return;
        }
        String selected = fragment.getSelectedCallerIdUri();
        if (!TextUtils.isEmpty(selected) && !selected.equals(profile.customCallerIDs.call.restUri)) {
            CallerId.updateCallerID(this, profile.customCallerIDs.call.hideCallerID, selected, profile.userId);
        }
    }
}
