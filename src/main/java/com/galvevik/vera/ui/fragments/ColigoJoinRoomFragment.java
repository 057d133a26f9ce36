package com.galvevik.vera.ui.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.galvevik.vera.R;
import com.galvevik.vera.ui.activities.ColigoLauncherActivity;
import com.galvevik.vera.utils.Ui;

/**
 * Class to UI for Coligo join meeting on a click of button from UI
 */
public class ColigoJoinRoomFragment extends DialogFragment {
    /**
     * Constructor Mandatory empty public
     */
    public ColigoJoinRoomFragment() {
        // Required empty public constructor
    }


    /*
     * (non-Javadoc)
     *
     * @see androidx.fragment.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup,
     * android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set fragment_coligo_join_room.xml view for ColigoJoinRoomFragment Fragment
        return inflater.inflate(R.layout.fragment_coligo_join_room, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Get instance of Button from Fragment View
        Button joinRoomAcceptButton = view.findViewById(R.id.button_confirm_join_meeting_room);
        // Get instance of EditText from Fragment View
        EditText meetingIDEditText = view.findViewById(R.id.meeting_id);

        // Empty input is ignored. The host activity must be ColigoLauncherActivity, and the ID is
        // passed trimmed.
        joinRoomAcceptButton.setOnClickListener(v -> {
            // Get meeting Id edit text string
            String meetingID = meetingIDEditText.getText().toString();
            // Check if string is empty
            if (TextUtils.isEmpty(meetingID)) {
                // Do nothing
                return;
            }

            // Check if activity not null
            if (getActivity() == null) {
                // Do nothing
                return;
            }

            // Get instance of ColigoLauncherActivity by current activity
            ColigoLauncherActivity coligoLauncherActivity = (ColigoLauncherActivity) getActivity();
            // call onDialogJoinMeeting method of ColigoLauncherActivity class on button click
            coligoLauncherActivity.onDialogJoinMeeting(meetingID.trim());
        });
    }

    /**
     * Scaling is applied on every resume rather than once when the view is created.
     */
    @Override
    public void onResume() {
        super.onResume();
        Ui.scaleDialog(this);
    }
}
