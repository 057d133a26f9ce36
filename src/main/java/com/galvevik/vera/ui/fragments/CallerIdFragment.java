package com.galvevik.vera.ui.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.UserProfile;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Caller id tile of the home screen: the number shown to the people the user calls, or that it is
 * hidden or set by the presence state. A tap posts the fragment itself; the home screen then opens
 * the caller id management.
 */
public class CallerIdFragment extends EventBusSubscriberFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_caller_id, container, false);
        rootView.setOnClickListener(v -> EventBus.getDefault().post(CallerIdFragment.this));
        return rootView;
    }

    /**
     * A sticky profile can arrive before the view exists; the tile then fills on the next one.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UserProfile profile) {
        View view = getView();
        if (view == null) {
            return;
        }
        TextView number = view.findViewById(R.id.caller_id_number);
        TextView label = view.findViewById(R.id.caller_id_label);

        UserProfile.CustomCallerIDs.Call call = profile.customCallerIDs != null ? profile.customCallerIDs.call : null;
        boolean fromPresence = profile.user != null && "FromPresenceState".equals(profile.user.customCallerIDChoice);
        if (call != null && call.hideCallerID) {
            number.setText(R.string.number_hidden);
            label.setText("");
        } else if (fromPresence) {
            number.setText(R.string.caller_id_chooser_from_presence_state);
            label.setText("");
        } else if (call != null) {
            number.setText(call.callerID != null ? call.callerID : call.pstnNumber != null ? call.pstnNumber : "");
            label.setText(call.label != null ? call.label : "");
        } else {
            number.setText("");
            label.setText("");
        }
        label.setVisibility(TextUtils.isEmpty(label.getText()) ? View.GONE : View.VISIBLE);
    }
}
