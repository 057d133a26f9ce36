/*
 * Shows one chat thread and picks between an instant-message input row and an SMS button row. On
 * create, the launch extras give the thread id for the embedded ChatFragment, the optional SMS
 * number and the title. When a ChatMessages event arrives on the main thread, it replaces the
 * thread id, chooses the input row from the thread's remotes, and rebuilds the title and avatar.
 * If that fetch failed, the event shows the IM row instead and is removed from the sticky store.
 * Sending trims the typed text and hands it to ChatMessages.sendIM with the current thread id, and
 * onStop stops real-time updates for the thread.
 */
package com.galvevik.vera.ui.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.ChatMessages;
import com.galvevik.vera.core.models.TextMessage;
import com.galvevik.vera.ui.fragments.ChatFragment;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.SMSSender;
import com.galvevik.vera.utils.Strings;
import com.galvevik.vera.utils.Ui;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class IstraChatDetailActivity extends BaseActivity {

    /**
     * Only passed to the character-count label; nothing in this class shortens or blocks longer
     * input.
     */
    private static final int MAX_MESSAGE_LENGTH = 900;
    /**
     * Starts as the "id" extra and is overwritten with cm.threadID by each successful chat event;
     * sendIm does nothing while it is null.
     */
    String recipientID;
    String smsNumber; // optionally used (when valid) in SMS-only threads

    /**
     * True unless there is exactly one remote whose remoteContactID starts with "IUser-". Two
     * remotes give true, one remote with a null id gives true, an empty array gives true, and a
     * single "IUser-42" remote gives false.
     */
    public static boolean isSmsMessage(TextMessage.Remote[] remotes) {
        return remotes.length != 1 || remotes[0].remoteContactID == null || !remotes[0].remoteContactID.startsWith("IUser-");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_istra_chat_detail);
        Ui.setupToolBar(this, R.id.toolbar_subpage);
        // Without extras, recipientID stays null and the fragment is not initialised, so sending
        // is a no-op until a chat event supplies a thread id.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            recipientID = extras.getString("id"); // a threadID
            smsNumber = extras.getString("number"); // optional, used by the send SMS button

            setSMSThreadUi(extras.getBoolean("smsOnly", false));

            String title = extras.getString("title");
            if (title != null && title.length() > 0)
                ((TextView) findViewById(R.id.label)).setText(title);

            ((ChatFragment) getSupportFragmentManager().findFragmentById(R.id.chatFragment)).init(recipientID);
        }

        ((EditText) findViewById(R.id.im_edit_text)).addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit with the current length, so typing 12 characters shows a
                // label built from 12 and 900.
                setCharacterCountLabel(s.length());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        findViewById(R.id.sendIM_button).setOnClickListener(v -> sendIm());
        // Runs after setSMSThreadUi above, so both rows start hidden whatever the smsOnly extra
        // said; the chat event then decides which one to show.
        findViewById(R.id.im_input_layout).setVisibility(View.GONE); // shown by the chat event if fetching the thread fails
        findViewById(R.id.sms_input_layout).setVisibility(View.GONE);
        setCharacterCountLabel(0);
    }

    /**
     * The text is trimmed, so input made only of whitespace sends nothing and stays in the field;
     * the field is cleared only after sendIM returns.
     */
    private void sendIm() {
        EditText inputTxt = findViewById(R.id.im_edit_text);
        if (recipientID != null) {
            String content = inputTxt.getText().toString().trim();
            if (content.length() > 0) {
                ChatMessages.sendIM(getApplicationContext(), content, recipientID);
                inputTxt.setText("");
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.in();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.in();
        // onStart does not restart these updates here.
        ChatMessages.stopThreadRealtime(this);
    }

    /**
     * A non-empty URL is loaded through Ui.setImageView; an empty or null URL falls back to the
     * group icon or the single-person placeholder, depending on the flag.
     */
    private void setProfilePic(String avatarUrl, boolean group) {
        ImageView imageView = findViewById(R.id.profilePic);
        if (avatarUrl != null && avatarUrl.length() > 0) {
            Ui.setImageView(this, imageView, avatarUrl);
        } else {
            if (group) {
                imageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.group_icon, getTheme()));
            } else {
                imageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.profile_placeholder, getTheme()));
            }
        }
    }

    /**
     * Keeps exactly one of the two input rows visible.
     */
    private void setSMSThreadUi(boolean isSmsOnly) {
        View sms_input_layout = findViewById(R.id.sms_input_layout);
        View im_input_layout = findViewById(R.id.im_input_layout);

        if (isSmsOnly) {
            sms_input_layout.setVisibility(View.VISIBLE);
            im_input_layout.setVisibility(View.GONE);
        } else {
            sms_input_layout.setVisibility(View.GONE);
            im_input_layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sticky, so the last posted ChatMessages is also delivered right after registration, always
     * on the main thread.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ChatMessages cm) { // sticky event, also delivered right after registration
        if (!cm.failedFetch) {
            View sms_input_layout = findViewById(R.id.sms_input_layout);
            View im_input_layout = findViewById(R.id.im_input_layout);

            if (isSmsMessage(cm.remotes)) {
                // The SMS row appears only with a non-empty number from the extras and
                // SMSSender.smsPossible; otherwise both rows are hidden and the thread gets no
                // input at all.
                if (smsNumber != null && smsNumber.length() > 0 && SMSSender.smsPossible(this)) {
                    setSMSThreadUi(true);
                } else { // no usable SMS number, disable input
                    sms_input_layout.setVisibility(View.GONE);
                    im_input_layout.setVisibility(View.GONE);
                }
            } else {
                setSMSThreadUi(false);
            }

            // Later sends go to the thread id carried by the event, not the one from the extras.
            recipientID = cm.threadID;
            TextMessage.Remote[] contactIds = cm.remotes;
            String sep = getResources().getString(R.string.comma_separation);
            String title = "";
            // Each remote is named by its label, or by its SMS number when it has no label, and
            // remotes with neither are skipped. Two remotes labelled "Ana" and "Bo" give "Ana",
            // the separator, then "Bo".
            for (int i = 0; i < contactIds.length; i++) {
                TextMessage.Remote rn = contactIds[i];
                String name = null;
                if (rn.remoteLabel != null && rn.remoteLabel.length() > 0) name = rn.remoteLabel;
                else if (rn.smsNumber != null && rn.smsNumber.length() > 0) name = rn.smsNumber;

                if (name != null) {
                    title += name;
                    if (i < contactIds.length - 1) title += sep;
                }
            }
            // Several remotes get the group icon, one remote gets its own photo URL (the
            // placeholder when that URL is empty), and none gets the placeholder.
            if (contactIds.length > 1)
                setProfilePic("", true);
            else if (contactIds.length == 1)
                setProfilePic(contactIds[0].remoteUrlPhoto, false);
            else
                setProfilePic("", false);

            TextView label = findViewById(R.id.label);
            // Replaces the title taken from the extras, even with an empty string when no remote
            // has a name.
            label.setText(title);
        } else { // failed to retrieve chat
            // When the fetch fails, the IM row is shown with focus and the keyboard. Removing the
            // sticky event stops it from being delivered again on a later registration.
            final EditText inputTxt = findViewById(R.id.im_edit_text);
            inputTxt.requestFocus();
            Ui.showSoftKeyboard(this);
            View im_input_layout = findViewById(R.id.im_input_layout);
            im_input_layout.setVisibility(View.VISIBLE);
            EventBus.getDefault().removeStickyEvent(cm);
        }
    }

    /**
     * Does nothing when the layout lacks the counter view or it is not a TextView.
     */
    private void setCharacterCountLabel(int typedCharacters) {
        View counter = findViewById(R.id.message_character_count);
        if (counter != null) {
            if (counter instanceof TextView)
                ((TextView) counter).setText(Strings.getCustomMessageCharacterCountLabel(
                        this, typedCharacters, MAX_MESSAGE_LENGTH));
        }
    }

    /**
     * smsNumber comes only from the launch extras and is passed on unchanged.
     */
    public void onSMSClicked(View view) {
        SMSSender.sendSMS(this, smsNumber);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the default back handling, which may already be finishing the activity.
        Ui.hideSoftKeyboard((EditText) findViewById(R.id.im_edit_text));
    }

}
