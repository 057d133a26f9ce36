/*
 * Shows a contact's profile screen, filled from Contact objects delivered on the main thread by
 * the EventBus handler. fillProfile writes name, presence label, presence image and photo, then
 * hands the custom message to initCustomPresence. When the contact is the current user,
 * initCustomPresence makes the custom message editable. A view-mode/edit-mode toggle is kept in
 * isEditCustomMessage and shared by the click and keyboard-send listeners. Both listeners end in
 * updateCustomPresenceMessage, which restores view mode and, if the text changed, shows the dot
 * loader and sends the new status; the next fillProfile call hides the loader again.
 */
package com.galvevik.vera.ui.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.Contact;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.ui.views.ProfileStateImageView;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.PresenceStateToColorConverter;
import com.galvevik.vera.utils.Strings;
import com.galvevik.vera.utils.Ui;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProfileFragment extends EventBusSubscriberFragment {

    /**
     * True while the inline editor is open; reset on each initCustomPresence call and flipped by
     * the click listener or cleared by the keyboard send action.
     */
    private boolean isEditCustomMessage = false;
    /**
     * Upper bound passed to the character-count label; the shown code does not enforce it on the
     * EditText itself.
     */
    private static final int MAX_MESSAGE_LENGTH = 140;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    public ProfileFragment() {
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Contact contact) {
        fillProfile(contact);
    }


    private void initCustomPresence(View view, boolean isSupported, String customMessage) {
        final TextView customStatus = view.findViewById(R.id.custom_status);

        // A null message shows the placeholder label; an empty but non-null message is shown as
        // empty text.
        customStatus.setText(customMessage == null ? getResources().getString(R.string.label_add_additional_text) : customMessage);
        customStatus.setVisibility(View.VISIBLE);

        final Button editCustomStatusBtn = view.findViewById(R.id.button_edit_custom_status);

        // Without edit support the edit button is hidden and a placeholder-only status is hidden
        // too, so other users' profiles show only real messages.
        if (!isSupported) {
            editCustomStatusBtn.setVisibility(View.GONE);
            if (customStatus.getText().equals(getResources().getString(R.string.label_add_additional_text))){
                customStatus.setVisibility(View.GONE);
            }
            return;
        }

        editCustomStatusBtn.setVisibility(View.VISIBLE);
        final RelativeLayout layout =  view.findViewById(R.id.layout_custom_status);
        layout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.edit_text_background_style, view.getContext().getTheme()));
        final EditText editCustomStatus = view.findViewById(R.id.edit_custom_status);
        final TextView messageCharacterCount = view.findViewById(R.id.message_character_count);
        final LinearLayout editLayout = view.findViewById(R.id.layout_edit_custom_status);
        editLayout.setVisibility(View.GONE);

        editCustomStatusBtn.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.mtrx_edit_room_button, view.getContext().getTheme()));

        isEditCustomMessage = false;

        editCustomStatus.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Recomputed from the full field length on every change, e.g. typing the 12th
                // character updates the label using 12 and 140.
                messageCharacterCount.setText(Strings.getCustomMessageCharacterCountLabel(App.getAppContext(), editCustomStatus.getText().length(), MAX_MESSAGE_LENGTH));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Keyboard "send" commits the edit and returns to view mode; returning false leaves the
        // event to default handling.
        editCustomStatus.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                updateCustomPresenceMessage();
                isEditCustomMessage = false;
            }
            return false;
        });

        // Shared by the edit button and the whole status layout, so tapping either one toggles
        // edit mode.
        View.OnClickListener editCustomPresenceClickListener = v -> {

            // While the dot loader is visible an update is pending, so taps are ignored until the
            // next fillProfile hides it.
            if (view.findViewById(R.id.dot_loader).getVisibility() == View.VISIBLE) {
                return;
            }

            if (!isEditCustomMessage) {
                editCustomStatusBtn.setBackground(ResourcesCompat.getDrawable(getResources(),R.drawable.mtrx_send_button_style, v.getContext().getTheme()));
                customStatus.setVisibility(View.GONE);
                editLayout.setVisibility(View.VISIBLE);
                editCustomStatus.setHorizontallyScrolling(false);
                editCustomStatus.setVerticalScrollBarEnabled(false);
                editCustomStatus.setLines(1);
                editCustomStatus.setMaxLines(5);
                editCustomStatus.setText(customMessage);
                // Puts the cursor after the existing message, or at position 0 when there is none.
                editCustomStatus.setSelection(!TextUtils.isEmpty(customMessage) ? editCustomStatus.getText().length() : 0);
                Ui.setFocusAndShowKeyboard(editCustomStatus);
            } else {
                updateCustomPresenceMessage();
            }
            // Flips after either branch, so the first tap opens the editor and the next tap sends
            // and closes it.
            isEditCustomMessage =! isEditCustomMessage;
        };

        editCustomStatusBtn.setOnClickListener(editCustomPresenceClickListener);
        layout.setOnClickListener(editCustomPresenceClickListener);

    }

    /**
     * Returns the UI to view mode first, so the early returns below still leave the editor closed
     * and the keyboard hidden.
     */
    private void updateCustomPresenceMessage() {

        final View view = getView();
        if (view == null) {
            return;
        }

        final Button editCustomStatusBtn = view.findViewById(R.id.button_edit_custom_status);
        final EditText editCustomStatus = view.findViewById(R.id.edit_custom_status);
        final TextView customStatus = view.findViewById(R.id.custom_status);
        final LinearLayout editLayout = view.findViewById(R.id.layout_edit_custom_status);

        editCustomStatusBtn.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.mtrx_edit_room_button, view.getContext().getTheme()));
        editLayout.setVisibility(View.GONE);
        customStatus.setVisibility(View.VISIBLE);

        Ui.hideSoftKeyboard(editCustomStatus);

        // The editor allows up to 5 lines, but the status is stored as one line, e.g. "out\nback
        // soon" becomes "out back soon".
        String text = editCustomStatus.getText().toString().replace('\n', ' ');

        String defaultPresence = getResources().getString(R.string.label_add_additional_text);

        // Nothing to send when the field is empty and no message was set; an empty field with a
        // real message shown falls through and sends the empty text.
        if (TextUtils.isEmpty(text) && customStatus.getText().toString().equals(defaultPresence)) {
            return;
        }

        // An unchanged message sends no update.
        if (text.contentEquals(customStatus.getText())) {
            return;
        }

        UserProfile profile = UserProfile.getCurrent();
        if (profile == null) {
            return;
        }

        FirebaseHandler.logAnalytics(App.getAppContext(), "cli_changes");

        // Status text and edit button give way to the loader until fresh contact data arrives.
        customStatus.setVisibility(View.GONE);
        editCustomStatusBtn.setVisibility(View.INVISIBLE);
        view.findViewById(R.id.dot_loader).setVisibility(View.VISIBLE);

        profile.updateCustomStatus(App.getAppContext(), text);
    }

    private void fillProfile(Contact contact) {

        if (contact == null) {
            Logger.d("Contact not initialzed yet");
            return;
        }

        final View v = getView();
        if (v == null) {
            Logger.d("View is null");
            return;
        }

        // Decides whether the custom message is editable and whether the avatar buttons are shown.
        final boolean isMyself = UserProfile.isMyself(contact.contactId);

        final TextView name = (TextView) v.findViewById(R.id.name);
        final TextView phoneNumber = (TextView) v.findViewById(R.id.availability);
        final ImageView profilePic = (ImageView) v.findViewById(R.id.profile_image);
        final View dotLoader = v.findViewById(R.id.dot_loader);
        View profileLine = v.findViewById(R.id.profile_line);
        // A new contact means any pending status update has finished, so the loader is hidden and
        // the status line shown.
        dotLoader.setVisibility(View.GONE);
        profileLine.setVisibility(View.VISIBLE);
        
        ProfileStateImageView profileStateImage = v.findViewById(R.id.profile_color);

        if (contact.publicInfo != null) {
            Contact.PublicInfo pi = contact.publicInfo;
            final String presence = Strings.getPresenceStateLabel(v.getContext(), pi.presenceState);
            final Strings.PresenceState snp = Strings.getPresenceState(pi.presenceState);
            final int color = PresenceStateToColorConverter.getColorResource(v.getContext(), snp);

            // AVAILABLE shows no text label; other states show their label in the state's colour.
            if (Strings.getPresenceState(pi.presenceState).equals(Strings.PresenceState.AVAILABLE)) {
                phoneNumber.setVisibility(View.GONE);
            } else {
                phoneNumber.setText(presence);
                phoneNumber.setTextColor(color);
                phoneNumber.setVisibility(View.VISIBLE);
            }

            name.setText(contact.displayName);
            initCustomPresence(v, isMyself, pi.customPresenceState);

            profileStateImage.setState(snp);

            if (pi.urlPhoto != null && !TextUtils.isEmpty(pi.urlPhoto)) {
                Ui.setImageView(v.getContext(), profilePic, pi.urlPhoto);
            } else {
                profilePic.setImageDrawable(ResourcesCompat.getDrawable(v.getResources(), R.drawable.profile_placeholder, v.getContext().getTheme()));
            }

            v.findViewById(R.id.avatar_update_button_container).setVisibility(isMyself ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.avatar_reset_button_container).setVisibility(isMyself ? View.VISIBLE : View.GONE);

        } else {
            profilePic.setImageDrawable(ResourcesCompat.getDrawable(v.getResources(), R.drawable.profile_placeholder, v.getContext().getTheme()));
            name.setText(contact.displayName);
        }
    }
}
