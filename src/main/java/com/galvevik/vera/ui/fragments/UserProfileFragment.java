/*
 * Shows the signed-in user's own profile, rebuilt whenever a UserProfile or UserProfileException
 * arrives on the main thread through EventBus. Both events store a profile in the userProfile
 * field and pass it to updateViews. On error, the shared INITIALIZED_WITH_ERRORS instance stands
 * in. The keyboard send action on the status field reads that stored profile to push the typed
 * custom status.
 */
package com.galvevik.vera.ui.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.core.rest.UserProfileException;
import com.galvevik.vera.utils.Strings;
import com.galvevik.vera.utils.Ui;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserProfileFragment extends EventBusSubscriberFragment {

    /**
     * Last profile received; stays null until the first event, and while it is null the send
     * action does nothing beyond closing the keyboard.
     */
    private UserProfile userProfile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_user_profile, container, false);
        EditText customStatusMessageInput = v.findViewById(R.id.customStatusMessage);
        customStatusMessageInput.setOnEditorActionListener(new StatusMessageSendActionListener());
        return v;
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UserProfile userProfile) {
        this.userProfile = userProfile;
        updateViews(userProfile);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UserProfileException exception) {
        // The shared error instance is rendered like a normal profile, so the screen still fills
        // with its values instead of staying blank.
        UserProfile brokenProfile = UserProfile.INITIALIZED_WITH_ERRORS;
        this.userProfile = brokenProfile;
        updateViews(brokenProfile);
    }

    private void updateViews(UserProfile profile) {
        // Events must arrive while the fragment's view exists, because every lookup here goes
        // through getView().
        TextView customStatusMessage = getView().findViewById(R.id.customStatusMessage);
        customStatusMessage.setText(profile.user.customPresenceState);

        setProfilePicOrDefaultIfEmpty((ImageView) getView().findViewById(R.id.profilePic), profile);

        String nextCalendarEvent = Strings.getNextPresenceStateTimeString(getContext(), profile.user.nextCalendarPresenceState, profile.user.timeNextCalendarPresenceState);
        TextView nextCalendarView = getView().findViewById(R.id.nextCalendarEvent);
        nextCalendarView.setText(nextCalendarEvent);

        TextView callerId = getView().findViewById(R.id.callerId);
        callerId.setText(profile.user.callerId);

        TextView presenceState = getView().findViewById(R.id.presenceState);
        presenceState.setText(Strings.getPresenceStateLabel(getContext(), profile.user.presenceState));
    }

    private void setProfilePicOrDefaultIfEmpty(ImageView profilePic, UserProfile profile) {

        // Compared by identity with the error instance, so its photo field is never read and the
        // placeholder is shown directly.
        if (profile == UserProfile.INITIALIZED_WITH_ERRORS) {
            profilePic.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.profile_placeholder, profilePic.getContext().getTheme()));
            return;
        }

        // TextUtils.isEmpty treats both null and "" as no photo, choosing the placeholder.
        if (TextUtils.isEmpty(profile.extension.urlPhoto)) {
            profilePic.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.profile_placeholder, profilePic.getContext().getTheme()));
        } else {
            Ui.setImageView(getContext(), profilePic, profile.extension.urlPhoto);
        }

    }

    /**
     * On a send action, pushes the field's text as the new status if a profile has arrived, then
     * clears focus and hides the keyboard; returning false leaves the event to default handling.
     */
    class StatusMessageSendActionListener implements TextView.OnEditorActionListener  {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                if (userProfile != null) {
                    userProfile.updateCustomStatus(getContext(), v.getText().toString());
                }
                v.clearFocus();
                Ui.hideSoftKeyboard(v);
            }

            return false;
        }
    }


}
