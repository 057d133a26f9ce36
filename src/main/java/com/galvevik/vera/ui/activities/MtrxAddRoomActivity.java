/*
 * Form for creating a chat room of one of three kinds: public, private or announcement. onCreate
 * reads the current profile's Matrix attributes and hides each kind that allows neither an
 * encrypted nor an unencrypted variant. It then wires the kind selectors and preselects the first
 * visible kind. Selecting a kind resets the encryption and history switches to that kind's rules.
 * The create button is enabled only while the name has non-space text. Tapping it disables the
 * button, shows a progress popup and sends the request. A NewRoomCreated event either re-enables
 * the button after an error or opens the new room.
 */
package com.galvevik.vera.ui.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.core.models.mtrx.CommunityRooms;
import com.galvevik.vera.mtrxwrapper.MtrxAttributes;
import com.galvevik.vera.mtrxwrapper.models.MtrxRooms;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.PopupLoadInProgress;
import com.galvevik.vera.utils.Ui;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MtrxAddRoomActivity extends BaseActivity {

    EditText roomName;
    EditText roomTopic;
    Button createRoomButton;
    SwitchCompat switchRoomHistory;
    SwitchCompat switchRoomEncrypted;
    /**
     * Both rights gate the announcement kind and its encryption switch; they are read from the
     * profile in onCreate and stay false when the profile lacks them.
     */
    boolean isSwitchBoardAllowed = false;
    boolean isChatRoomAdministrator = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mtrx_add_room);
        Ui.setupToolBar(MtrxAddRoomActivity.this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(MtrxAddRoomActivity.this, R.string.mtrx_add_room_title);

        roomName = findViewById(R.id.room_name);
        roomName.requestFocus();

        roomTopic = findViewById(R.id.room_topic);
        createRoomButton = findViewById(R.id.create_room_button);
        // Starts disabled; the text watcher below enables it once the name holds a non-space
        // character.
        createRoomButton.setEnabled(false);

        switchRoomHistory = findViewById(R.id.switchRoomHistory);
        switchRoomEncrypted = findViewById(R.id.switchRoomEncrypted);

        UserProfile pro = UserProfile.getCurrent();
        // Null when there is no profile or the profile has no external services, which sends
        // onCreate down the error path below.
        MtrxAttributes matrixAttributes = (pro != null && null != pro.externalServices) ? pro.externalServices.Matrix : null;
        this.isSwitchBoardAllowed = pro != null && pro.extension != null && pro.extension.isSwitchBoardAllowed;
        this.isChatRoomAdministrator = matrixAttributes != null ? matrixAttributes.isChatRoomAdministrator : false;
        // Without Matrix attributes the form is hidden and a warning shown. Returning here sets up
        // no listeners and selects no kind, so the create button stays disabled.
        if (matrixAttributes == null) {
            findViewById(R.id.scroll_add_room).setVisibility(View.GONE);
            ErrorManager.showPopup(this, R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
            return;
        }

        // Hide channels when not supported
        findViewById(R.id.container_add_room_public).setVisibility(
                matrixAttributes.isPublicUnEncryptedAllowed ||
                matrixAttributes.isPublicEncryptedAllowed ? View.VISIBLE : View.GONE);
        findViewById(R.id.container_add_room_private).setVisibility(
                matrixAttributes.isPrivateUnEncryptedAllowed ||
                matrixAttributes.isPrivateEncryptedAllowed ? View.VISIBLE : View.GONE);
        // Announcement also needs switchboard or chat-room admin rights. For example, with both
        // announcement variants allowed but neither right, the row is hidden.
        findViewById(R.id.container_add_room_announcement).setVisibility(
                ((matrixAttributes.isAnnoucementUnEncryptedAllowed ||
                        matrixAttributes.isAnnoucementEncryptedAllowed) &&
                        (this.isSwitchBoardAllowed || this.isChatRoomAdministrator)) ? View.VISIBLE : View.GONE);

        // Must come after the visibility settings above, because it preselects the first container
        // that is still visible.
        setRoomsTypeListener(matrixAttributes);
        roomName.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimmed, so a name made only of spaces keeps the button disabled;
                // onClickCreateRoom checks the trimmed name again.
                createRoomButton.setEnabled(s.toString().trim().length() > 0);
            }
        });

        // OnClick listener to display encrypted room feature description
        findViewById(R.id.container_encrypted_room_explanation).setOnClickListener((v) -> {
            String description = v.getContext().getString(R.string.mtrx_add_room_encrypted_information_dialog_text);

            AlertDialog dialog = new AlertDialog.Builder(v.getContext(),
                    android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar)
                    .setMessage(description)
                    .setPositiveButton(R.string.ok, (click, w) -> {
                        click.dismiss();
                    })
                    .create();

            dialog.show();
        });

        // Touching the scroll area hides the keyboard and clears focus from both fields; returning
        // false lets the scroll view still handle the touch.
        findViewById(R.id.scroll_add_room).setOnTouchListener((v, event) -> {
            Ui.hideSoftKeyboard(v);
            roomName.clearFocus();
            roomTopic.clearFocus();
            return false;
        });
    }

    public void onClickCreateRoom(View v) {
        Logger.in();
        if (v == null)
            return;
        String room = roomName.getText().toString().trim();
        // The topic is not trimmed, unlike the room name.
        String topic = roomTopic.getText().toString();

        // An empty topic is replaced by "topic-" plus the trimmed name, e.g. the name "Sales"
        // gives "topic-Sales".
        if (TextUtils.isEmpty(topic))
            topic = "topic-" + room;

        // Check the input provided by the user
        if (TextUtils.isEmpty(room)) {
            // The watcher normally keeps the button disabled for a blank name, so this branch
            // guards direct calls.
            ErrorManager.showPopup(getApplicationContext(),
                    R.string.mtrx_error_creation_room_name_invalid, "",
                    ErrorManager.ErrorLevel.INFO);
            return;
        }

        // Log analytics that we have created a room
        FirebaseHandler.logAnalytics(MtrxAddRoomActivity.this, "mtrx_create_room");

        // Disable createRoom, to avoid duplicates
        createRoomButton.setEnabled(false);

        // Display popup
        PopupLoadInProgress.show(this);

        // A switch counts only while visible, so a switch left checked from another kind has no
        // effect once hidden. For example, the public kind hides history, so isRoomHistory is
        // false whatever its checked state.
        boolean isRoomEncrypted = switchRoomEncrypted.getVisibility() == View.VISIBLE && switchRoomEncrypted.isChecked();
        boolean isRoomHistory = switchRoomHistory.getVisibility() == View.VISIBLE && switchRoomHistory.isChecked();

        // Public and announcement rooms both go to CommunityRooms.create, told apart by the
        // boolean. Private rooms go to MtrxRooms.createRoom, the only call that gets the history
        // flag.
        if (((RadioButton) findViewById(R.id.add_room_public)).isChecked())
            CommunityRooms.create(room, topic, false, isRoomEncrypted);
        else if (((RadioButton) findViewById(R.id.add_room_private)).isChecked())
            MtrxRooms.createRoom(this, room, topic, isRoomEncrypted, isRoomHistory);
        else if (((RadioButton) findViewById(R.id.add_room_announcement)).isChecked())
            CommunityRooms.create(room, topic, true, isRoomEncrypted);
        else {
            // Reached when no kind is checked, for example when no container was visible to
            // preselect.
            Logger.w("Channel type not selected. Unexpected error.");
        }
    }

    ////////////////////////
    // Handle Rest response
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxRooms.NewRoomCreated event) {
        Logger.d("RCV new Room created hasError ? "+ event.hasError + " id " + event.roomId);
        // The popup is hidden for both outcomes before branching.
        PopupLoadInProgress.hide();

        if (event.hasError) // Server error, give the user the chance to retry
            createRoomButton.setEnabled(true);
        else
            NavigateTo.roomMessagesActivity(this, event.roomId);
    }

    ///////////////
    // Handle channels types
    private void setRoomsTypeListener(MtrxAttributes matrixAttributes) {
        // Both the radio button and its surrounding container select the kind, so a tap anywhere
        // on the row works.
        findViewById(R.id.add_room_public).setOnClickListener((v) -> {
            listenerPublic(matrixAttributes);
        });
        findViewById(R.id.add_room_private).setOnClickListener((v) -> {
            listenerPrivate(matrixAttributes);
        });
        findViewById(R.id.add_room_announcement).setOnClickListener((v) -> {
            listenerAnnouncement(matrixAttributes);
        });

        findViewById(R.id.container_add_room_public).setOnClickListener((v) -> {
            listenerPublic(matrixAttributes);
        });
        findViewById(R.id.container_add_room_private).setOnClickListener((v) -> {
            listenerPrivate(matrixAttributes);
        });
        findViewById(R.id.container_add_room_announcement).setOnClickListener((v) -> {
            listenerAnnouncement(matrixAttributes);
        });

        selectFirstVisibleRadioButton(matrixAttributes);
    }

    private void selectFirstVisibleRadioButton(MtrxAttributes matrixAttributes) {
        // The order sets the preference: public, then private, then announcement. If no container
        // is visible, nothing is selected.
        if (findViewById(R.id.container_add_room_public).getVisibility() == View.VISIBLE)
            listenerPublic(matrixAttributes);
        else if (findViewById(R.id.container_add_room_private).getVisibility() == View.VISIBLE)
            listenerPrivate(matrixAttributes);
        else if (findViewById(R.id.container_add_room_announcement).getVisibility() == View.VISIBLE)
            listenerAnnouncement(matrixAttributes);
    }

    private void listenerPublic(MtrxAttributes matrixAttributes) {
        radioButtonListener(findViewById(R.id.add_room_public));
        setPublic(matrixAttributes);
    }
    private void listenerPrivate(MtrxAttributes matrixAttributes) {
        radioButtonListener(findViewById(R.id.add_room_private));
        setPrivate(matrixAttributes);
    }
    private void listenerAnnouncement(MtrxAttributes matrixAttributes) {
        radioButtonListener(findViewById(R.id.add_room_announcement));
        setAnnouncement(matrixAttributes);
    }

    /**
     * Clears all three buttons first so that only the chosen kind stays checked.
     */
    private void radioButtonListener(View radioButton ){
        uncheckAllChannelsType();
        ((RadioButton) radioButton).setChecked(true);
    }

    private void uncheckAllChannelsType() {
        ((RadioButton) findViewById(R.id.add_room_public)).setChecked(false);
        ((RadioButton) findViewById(R.id.add_room_private)).setChecked(false);
        ((RadioButton) findViewById(R.id.add_room_announcement)).setChecked(false);
    }

    /**
     * Public rooms never show history. The encryption switch and both explanation views appear
     * when encrypted public rooms are allowed, and the switch starts checked in that case. It can
     * only be toggled when both variants are allowed. For example, encrypted allowed and
     * unencrypted not gives a visible, checked switch that cannot be unchecked.
     */
    private void setPublic(MtrxAttributes matrixAttributes) {
        // Remove OnCheckedChangeListener to avoid switchRoomEncrypted onCheckedChangeListener triggering
        switchRoomEncrypted.setOnCheckedChangeListener(null);

        // Hide switchRoomHistory
        switchRoomHistory.setVisibility(View.GONE);

        switchRoomEncrypted.setVisibility(matrixAttributes.isPublicEncryptedAllowed ?
                View.VISIBLE : View.GONE);
        findViewById(R.id.encrypted_room_explanation).setVisibility(matrixAttributes.isPublicEncryptedAllowed ?
                View.VISIBLE : View.GONE);
        findViewById(R.id.container_encrypted_room_explanation).setVisibility(matrixAttributes.isPublicEncryptedAllowed ?
                View.VISIBLE : View.GONE);

        // Set switchRoomEncrypted default configurations
        switchRoomEncrypted.setChecked(matrixAttributes.isPublicEncryptedAllowed);
        switchRoomEncrypted.setEnabled(matrixAttributes.isPublicUnEncryptedAllowed &&
                matrixAttributes.isPublicEncryptedAllowed);
    }

    private void setPrivate(MtrxAttributes matrixAttributes) {
        // Shows history only for unencrypted private rooms: those must be allowed and the
        // encryption switch must be off.
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener =
                (compoundButton, isChecked) -> {
            //Change switchRoomHistory visibility
            switchRoomHistory.setVisibility(matrixAttributes.isPrivateUnEncryptedAllowed
                    && !switchRoomEncrypted.isChecked() ? View.VISIBLE : View.GONE);
        };

        // Remove OnCheckedChangeListener, to not trigger it when setChecked in switchRoomEncrypted
        switchRoomEncrypted.setOnCheckedChangeListener(null);

        // Add OnCheckedChangeListener
        switchRoomEncrypted.setOnCheckedChangeListener(onCheckedChangeListener);

        // Set switchRoomHistory visibility
        switchRoomHistory.setVisibility(!matrixAttributes.isPrivateEncryptedAllowed ?
                View.VISIBLE : View.GONE);

        // History starts visible only when encrypted private rooms are not allowed. The setChecked
        // below calls the new listener only if it changes the switch state, and the listener then
        // recomputes history from that state.
        switchRoomEncrypted.setVisibility(matrixAttributes.isPrivateEncryptedAllowed ?
                View.VISIBLE : View.GONE);
        findViewById(R.id.encrypted_room_explanation).setVisibility(matrixAttributes.isPrivateEncryptedAllowed ?
                View.VISIBLE : View.GONE);
        findViewById(R.id.container_encrypted_room_explanation).setVisibility(matrixAttributes.isPrivateEncryptedAllowed ?
                View.VISIBLE : View.GONE);

        // Set switchRoomEncrypted default configurations
        switchRoomEncrypted.setChecked(matrixAttributes.isPrivateEncryptedAllowed);
        switchRoomEncrypted.setEnabled(matrixAttributes.isPrivateUnEncryptedAllowed &&
                matrixAttributes.isPrivateEncryptedAllowed);
    }

    /**
     * Same rules as setPublic, except that every encryption control also needs switchboard or
     * chat-room admin rights.
     */
    private void setAnnouncement(MtrxAttributes matrixAttributes) {
        // Remove OnCheckedChangeListener to avoid switchRoomEncrypted onCheckedChangeListener triggering
        switchRoomEncrypted.setOnCheckedChangeListener(null);

        // Hide switchRoomHistory
        switchRoomHistory.setVisibility(View.GONE);

        switchRoomEncrypted.setVisibility(matrixAttributes.isAnnoucementEncryptedAllowed &&
                (isSwitchBoardAllowed || isChatRoomAdministrator) ? View.VISIBLE : View.GONE);
        findViewById(R.id.encrypted_room_explanation).setVisibility(matrixAttributes.isAnnoucementEncryptedAllowed &&
                (isSwitchBoardAllowed || isChatRoomAdministrator) ? View.VISIBLE : View.GONE);
        findViewById(R.id.container_encrypted_room_explanation).setVisibility(matrixAttributes.isAnnoucementEncryptedAllowed &&
                (isSwitchBoardAllowed || isChatRoomAdministrator) ? View.VISIBLE : View.GONE);

        // Set switchRoomEncrypted default configurations
        switchRoomEncrypted.setChecked(matrixAttributes.isAnnoucementEncryptedAllowed
                && (isSwitchBoardAllowed || isChatRoomAdministrator));
        switchRoomEncrypted.setEnabled(matrixAttributes.isAnnoucementUnEncryptedAllowed &&
                matrixAttributes.isAnnoucementEncryptedAllowed &&
                (isSwitchBoardAllowed || isChatRoomAdministrator));
    }
}
