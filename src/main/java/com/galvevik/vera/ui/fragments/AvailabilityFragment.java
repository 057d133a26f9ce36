/*
 * Keeps the tile in step with the user's presence. onResume asks Presence.fetch for a fresh
 * reading, and the answer comes back as a Presence event that onMessageEvent handles on the main
 * thread. onMessageEvent sets the background, the icon, the state label and the end time from the
 * current and next slots. Nothing is cached between events: each one redraws the tile from
 * scratch.
 */
package com.galvevik.vera.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.Presence;
import com.galvevik.vera.utils.PresenceStateToBackgroundConverter;
import com.galvevik.vera.utils.PresenceStateToIconConverter;
import com.galvevik.vera.utils.Strings;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Availability tile of the home screen: the current presence state, with its icon and colour, and
 * until when it lasts. A tap posts the fragment itself; the home screen then opens the presence
 * screen.
 */
public class AvailabilityFragment extends EventBusSubscriberFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_availability, container, false);
        // The fragment instance itself is the event, and subscribers tell it apart by its type.
        rootView.setOnClickListener(v -> EventBus.getDefault().post(AvailabilityFragment.this));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read again on every return to the home screen, so a change made elsewhere shows.
        Presence.fetch(requireContext());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Presence presence) {
        View view = getView();
        // The event may come with no view yet or after it is gone, or with no current slot, and
        // the tile is then left as it is.
        if (view == null || presence.getCurrent() == null) {
            return;
        }
        String state = presence.getCurrent().presenceState;

        int background = PresenceStateToBackgroundConverter.getPresenceBackgroundResourceId(state);
        // A zero id means the converter has no background for this state, so the default tile
        // background is used.
        view.setBackgroundResource(background != 0 ? background : R.drawable.layout_background_style);
        int icon = PresenceStateToIconConverter.getPresenceIconResourceId(state);
        ImageView iconView = view.findViewById(R.id.availability_icon);
        iconView.setImageResource(icon);
        // A state with no icon hides the image view instead of leaving an empty gap.
        iconView.setVisibility(icon != 0 ? View.VISIBLE : View.GONE);

        ((TextView) view.findViewById(R.id.availability_state)).setText(Strings.getPresenceStateLabel(view.getContext(), state));

        // The next slot's start is where the current state ends. It is null when no slot follows,
        // and Strings then builds the text from the week-slot and holiday flags alone.
        String next = presence.getNext() != null ? presence.getNext().startTimestamp : null;
        String time = Strings.getPresenceStateTimeString(view.getContext(), next,
                presence.getCurrent().isWeekSlot, presence.getCurrent().isBankHoliday);
        TextView timeView = view.findViewById(R.id.availability_time);
        timeView.setText(time);
        // An empty text hides the time line.
        timeView.setVisibility(time.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
