package com.galvevik.vera.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.galvevik.vera.R;
import com.galvevik.vera.ui.activities.ZoomAppLauncherActivity;
import com.galvevik.vera.utils.Ui;

/**
 * Dialog asking the number of the meeting to join. The cancel button calls the activity's
 * closeJoinDialog (android:onClick in the layout).
 */
public class ZoomJoinRoomFragment extends DialogFragment {

    /**
     * Constructor Mandatory empty public
     */
    public ZoomJoinRoomFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_zoom_join_room, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((TextView) view.findViewById(R.id.join_meeting_title)).setText(
                String.format(getString(R.string.zoom_activity_button_join_meeting), getString(R.string.zoom_naming)));
        EditText meetingNumberEditText = view.findViewById(R.id.meeting_number);

        // The text goes to the activity as typed: it removes the spaces and answers an empty
        // number with its own message.
        view.findViewById(R.id.button_confirm_join_meeting_room).setOnClickListener(v -> {
            if (getActivity() == null) {
                return;
            }
            ((ZoomAppLauncherActivity) getActivity()).onDialogJoinMeeting(meetingNumberEditText.getText().toString());
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        Ui.scaleDialog(this);
    }
}
