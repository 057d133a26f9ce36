/*
 * Shows the parties of a conference call and its status text, reading both from the hosting
 * GroupCallControlActivity; any other host would throw ClassCastException at each cast.
 * onViewCreated binds the views, sets the toolbar title and fills the list once. On stop, the
 * activity's call control view is shown again.
 */
package com.galvevik.vera.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.calls.Call;
import com.galvevik.vera.ui.activities.GroupCallControlActivity;
import com.galvevik.vera.ui.adapters.ConferenceMembersRecyclerViewAdapter;
import com.galvevik.vera.utils.CallStateToColorConverter;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;

/**
 * The parties of the conference the user leads, over the call screen. The activity refreshes it:
 * updateMembers on each call change, setCallStatusText on each tick of the duration.
 */
public class ConferenceMembersFragment extends Fragment {

    /**
     * These stay null until onViewCreated. updateMembers and setCallStatusText check for null
     * because the activity may call them before the view exists.
     */
    private TextView callerNumber;
    private TextView callerStatus;
    private RecyclerView membersList;

    /**
     * Constructor public mandatory.
     */
    public ConferenceMembersFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_conference_members, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        callerNumber = view.findViewById(R.id.caller_number);
        callerStatus = view.findViewById(R.id.caller_status);
        membersList = view.findViewById(R.id.conference_members_list);
        membersList.setLayoutManager(new LinearLayoutManager(view.getContext()));

        GroupCallControlActivity activity = (GroupCallControlActivity) getActivity();
        if (activity != null) {
            Ui.setToolbarTitle(activity, R.string.callcontrol_text_conference);
        }
        // Fills the list now, since an earlier updateMembers call from the activity returned at
        // the null check and showed nothing.
        updateMembers();
    }

    /**
     * Shows the parties of the current call again. Nothing is shown for a call that is not a
     * conference the user leads.
     */
    public void updateMembers() {
        GroupCallControlActivity activity = (GroupCallControlActivity) getActivity();
        if (activity == null || membersList == null) {
            Logger.w("GroupCallControlActivity view is null this is unexpected.");
            return;
        }
        Call call = activity.getCurrentCall();
        // Skips the update when there is no call, when its state is 3, or when it is not a
        // conference the user leads. The count and list then keep their last content.
        if (call == null || 3 == call.getCallState() || !(call.isConference() && call.isConferenceMaster())) {
            Logger.w("Call is null, disconnected or not a conference.");
            return;
        }
        Call.Party[] parties = call.getConferencesParties();
        // The count label is formatted with the number of parties; for example, three parties put
        // 3 into the string.
        callerNumber.setText(getResources().getString(R.string.callcontrol_text_conference_number_members, parties.length));
        // A new adapter on each call replaces every row, so parties that have left the conference
        // disappear.
        membersList.setAdapter(new ConferenceMembersRecyclerViewAdapter(activity, parties));
    }

    /**
     * @param text the duration, or the state, of the current call
     */
    public void setCallStatusText(String text) {
        GroupCallControlActivity activity = (GroupCallControlActivity) getActivity();
        if (activity == null || callerStatus == null) {
            return;
        }
        Call call = activity.getCurrentCall();
        // Without a call the colour stays as it was, but the text is still set.
        if (call != null) {
            callerStatus.setTextColor(CallStateToColorConverter.getColorResource(activity, call.getCallState(), call.isIncoming));
        }
        callerStatus.setText(text);
    }

    @Override
    public void onStop() {
        super.onStop();
        GroupCallControlActivity activity = (GroupCallControlActivity) getActivity();
        if (activity != null) {
            activity.showCallControlView(true);
        }
    }
}
