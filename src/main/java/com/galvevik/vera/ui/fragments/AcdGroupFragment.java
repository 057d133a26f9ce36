/*
 * Shows an ACD operator status panel for the current user, driven by sticky UserProfile events.
 * onMessageEvent hides the panel for users who are not ACD agents, and otherwise wires the click
 * handler and picks a status through initAcdView and setStatus. A click either posts this fragment
 * on EventBus, when the app supports ACD groups, or switches the operator login itself. Meanwhile,
 * setUpdateOngoing shows a loader and blocks further clicks until the next profile event arrives.
 */
package com.galvevik.vera.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.ApplicationCapabilities;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.utils.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AcdGroupFragment extends EventBusSubscriberFragment {
    private ConstraintLayout acdGroupLayout;
    private TextView acdStatusTextView;
    private RelativeLayout dot_loader;
    /**
     * Guards against repeated toggles; cleared when a toggle starts and set again on the next
     * UserProfile event.
     */
    private boolean clickAllowed = true;
    /**
     * Read once in onCreateView from ApplicationCapabilities and decides both the click behaviour
     * and whether the pause state can be shown.
     */
    private boolean isACDGroupSupported = false;

    public AcdGroupFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_acd_group, container, false);

        // Load the API Capabilities of the application
        isACDGroupSupported = new ApplicationCapabilities(view.getContext().getApplicationContext()).isACDGroupSupported();

        acdGroupLayout = (ConstraintLayout) view.findViewById(R.id.container_acdgroup);
        acdStatusTextView = (TextView) view.findViewById(R.id.ACD_operatorStatus_TextView);
        dot_loader = (RelativeLayout) view.findViewById(R.id.dot_loader);
        return view;
    }


    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UserProfile userProfile) {
        // Any profile event ends a pending toggle, hiding the loader and re-enabling clicks before
        // the checks below run.
        setUpdateOngoing(false);
        if (userProfile == null) {
            acdGroupLayout.setVisibility(View.GONE);
            return;
        }

        // getView() is null while the fragment has no view.
        View view = getView();
        if (view == null) {
            acdGroupLayout.setVisibility(View.GONE);
            return;
        }

        if (!userProfile.isACDAgent()) {
            // not acd member. no need for ACD option
            // ACD Group Disabled
            acdGroupLayout.setVisibility(View.GONE);
            return;
        }
        // ACD Group Enabled
        initAcdClickListener();
        // The listener is wired before the status is set, so it is replaced on every qualifying
        // profile event.
        initAcdView(userProfile);

    }

    private void initAcdView(UserProfile userProfile) {
        // Any status other than "LOGOUT" or "UNREACHABLE" counts as available, including null.
        boolean userAvailable = !"LOGOUT".equals(userProfile.extension.operatorStatus) &&
                !"UNREACHABLE".equals(userProfile.extension.operatorStatus);

        // Examples: status "LOGOUT" always gives LOGOUT; an available paused operator gives PAUSE
        // only when ACD groups are supported; without support, an available operator shows IDLE
        // even if paused.
        if (isACDGroupSupported && userAvailable) {
           setStatus(userProfile.extension.operatorPaused ? "PAUSE" : "IDLE");
        } else {
            setStatus(userAvailable ? "IDLE" : "LOGOUT");
        }
    }

    /**
     * Swaps the label for the loader while a status change is pending and toggles clickAllowed
     * with it.
     */
    private void setUpdateOngoing(boolean ongoing) {
        if (ongoing) {
            clickAllowed = false;

            // Hide label. show loader
            acdStatusTextView.setVisibility(View.GONE);
            dot_loader.setVisibility(View.VISIBLE);
        } else {
            clickAllowed = true;

            // Restore
            acdStatusTextView.setVisibility(View.VISIBLE);
            dot_loader.setVisibility(View.GONE);
        }

    }

    /**
     * Maps a status to a label and a border color. A null status hides the panel. An unknown
     * status is logged, but the panel is still made visible with whatever text and background it
     * had before.
     */
    private void setStatus(String status) {
        if (status == null) {
            Logger.w("Unexpected. no operator status. ");
            acdGroupLayout.setVisibility(View.GONE);
            return;
        }

        switch (status) {
            case "LOGOUT":
                acdStatusTextView.setText(R.string.acd_operator_status_logout);
                acdGroupLayout.setBackgroundResource(R.drawable.layout_background_red_border_style);
                break;
            case "IDLE":
                acdStatusTextView.setText(R.string.acd_operator_status_login);
                acdGroupLayout.setBackgroundResource(R.drawable.layout_background_green_border_style);
                break;
            case "PAUSE":
                acdStatusTextView.setText(R.string.acd_operator_status_pause);
                acdGroupLayout.setBackgroundResource(R.drawable.layout_background_blue_border_style);
                break;
            default:
                Logger.w("Status not handled" + status);
                break;
        }

        acdGroupLayout.setVisibility(View.VISIBLE);
    }

    private void initAcdClickListener() {
        acdGroupLayout.setVisibility(View.VISIBLE);

        // Remove listener if already exist
        acdGroupLayout.setOnClickListener(null);
        acdGroupLayout.setOnClickListener(view -> {

            // ACD Group Enabled
            if (isACDGroupSupported) {
                // Posts the fragment object itself, so a subscriber registered for
                // AcdGroupFragment handles the supported flow.
                EventBus.getDefault().post(this);
            } else {
                // Prevent click spamming 
                if (!clickAllowed) {
                    return;
                }

                // Toggle the status
                setUpdateOngoing(true);

                UserProfile profile = UserProfile.getCurrent();
                if (profile == null) {
                    Logger.w("User profile not found. Unexpected.");
                    return;
                }

                // The loader is cleared only when a later UserProfile event reaches
                // onMessageEvent.
                profile.switchOperatorStatusLogin(getContext(), false);
            }

        });
    } 
}
