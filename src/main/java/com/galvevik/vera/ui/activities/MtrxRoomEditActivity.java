/*
 * Edits the name and topic of the room given by the ROOM_ID extra. Both fields start from the
 * room's stored values, and text watchers enable the edit button only when an entry differs from
 * them. The button, or the Done key on the topic field, passes both texts to submitRoom, which
 * writes only what changed and closes the screen.
 */
package com.galvevik.vera.ui.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import com.galvevik.vera.R;
import com.galvevik.vera.mtrxwrapper.models.MtrxRoom;
import com.galvevik.vera.mtrxwrapper.models.MtrxRooms;
import com.galvevik.vera.utils.Ui;

public class MtrxRoomEditActivity extends BaseActivity {
    /**
     * Intent extra holding the id of the room to edit, which is looked up through MtrxRooms.
     */
    public static final String ROOM_ID = "ROOM_ID";

    private MtrxRoom room;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mtrx_room_edit);

        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(this, R.string.mtrx_edit_room_title);

        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            String roomId = bundle.getString(ROOM_ID);
            if (roomId != null) { // edit room
                room = MtrxRooms.getRoom(roomId);
            }
        }

        EditText roomName = (EditText)findViewById(R.id.room_name);
        EditText topic = (EditText) findViewById(R.id.room_topic);
        Button editButton = (Button) findViewById(R.id.edit_room_button);

        // Raw text input with a Done action lets the keyboard submit straight from the topic
        // field. The listener returns false, so the default Done handling still runs after the
        // submit.
        topic.setRawInputType(InputType.TYPE_CLASS_TEXT);
        topic.setImeActionLabel(getResources().getString(R.string.ok), EditorInfo.IME_ACTION_DONE);
        topic.setImeOptions(EditorInfo.IME_ACTION_DONE);

        topic.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitRoom(roomName.getText().toString(), topic.getText().toString());
            }
            return false;
        });

        if(room != null) {
            roomName.setText(room.name);
            if (!TextUtils.isEmpty(room.topic)) {
                topic.setText(room.topic);
            }
        }

        // The button starts disabled, so an unchanged form cannot be saved until a watcher finds a
        // difference.
        editButton.setEnabled(false);

        roomName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void afterTextChanged(Editable s) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The name watcher also keeps Save enabled while the topic has unsaved changes.
                editButton.setEnabled(s.length() > 0 && (!room.name.equals(roomName.getText().toString())
                        || (topic.length() > 0 && !topic.getText().toString().equals(room.topic))));
            }
        });

        topic.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void afterTextChanged(Editable s) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the topic is compared here. Example: "news" edited to "newsx" enables the
                // button, while clearing the topic disables it, even if the name has changed.
                editButton.setEnabled(s.length() > 0 && !room.topic.equals(topic.getText().toString()));
            }
        });

        editButton.setOnClickListener(v -> submitRoom(roomName.getText().toString(), topic.getText().toString()));
    }

    private void submitRoom(String roomName, String topic) {

        // Compared with the stored topic, so an unchanged topic sends no update. The topic is
        // written before the direct-chat check, so direct chats still get topic changes.
        if(!room.topic.equals(topic)) {
            room.setTopic(topic);
        }

        // Direct chat rooms are not renamed
        if (room.isDirectChat) {
            finish(); // close screen
            return;
        }

        // The rename is sent only when the text differs from the stored name.
        if(!room.name.equals(roomName)) {
            room.setName(roomName);
        }

        finish(); // close screen
    }
}
