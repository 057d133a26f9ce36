/*
 * Dialog fragment that lets the user pick a caller ID from a list and toggle hiding it. On view
 * creation with an empty list it registers on EventBus and asks CallerIdsAllowed to fetch the
 * user's allowed IDs; the sticky CallerIdsAllowed event then fills the list and builds the
 * RecyclerView. A list already filled on this instance is reused directly. The adapter reports the
 * user's pick through setCallerId, and the outcome is exposed through isCanceled and
 * getSelectionCallerId.
 */
package com.galvevik.vera.ui.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.CallerId;
import com.galvevik.vera.core.models.CallerIdsAllowed;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.ui.adapters.CallerIdChooserRecyclerViewAdapter;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;

import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CallerIdChooserDialogFragment extends DialogFragment {
    private CallerIdChooserRecyclerViewAdapter adapter;
    private SwitchCompat hideCallerId;

    private LinearLayoutManager linearLayoutManager;

    /**
     * Set by the adapter through setCallerId; null means no explicit pick, and cancel resets it to
     * null.
     */
    private CallerIdsAllowed.CallerID selectedCallerId = null;
    /**
     * Local copy of the hide switch, seeded from the profile only while creationCount is zero.
     */
    private boolean isHideCallerId = false;

    private View view = null;

    /**
     * Counts confirm and cancel presses; while zero, initRecycle seeds isHideCallerId from the
     * profile, and afterwards it keeps the value held by this instance.
     */
    private int creationCount = 0;

    /**
     * Kept across showings of the same instance; an empty list is what triggers a fetch in
     * onViewCreated.
     */
    private ArrayList<CallerIdsAllowed.CallerID> callerIdArrayList = new ArrayList<>(0);

    /**
     * Result flag for the host: cancel sets it true, confirm sets it false.
     */
    public boolean isCanceled = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialog_caller_id_chooser, container);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.view = view;

        view.findViewById(R.id.dialog_caller_id_chooser_confirm).setOnClickListener((v) -> confirm());
        view.findViewById(R.id.dialog_caller_id_chooser_cancel).setOnClickListener((v) -> { cancel(); });
        view.findViewById(R.id.dialog_caller_id_chooser_close).setOnClickListener((v) -> { cancel(); });

        hideCallerId = view.findViewById(R.id.dialog_caller_id_chooser_hide_caller_id);

        // Fill callerId list
        if (callerIdArrayList.size() == 0) {
            UserProfile up = UserProfile.getCurrent();
            // Without a current profile nothing is fetched and nothing is registered, so the list
            // stays empty.
            if (up == null) {
                return;
            }

            // Registering before the fetch means its result is not missed, and because the
            // subscription is sticky, an event posted earlier is also delivered on registration.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }

            CallerIdsAllowed.fetch(App.getAppContext(), up.userId);
        } else {
            initRecycle();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Delivered on the main thread, so initRecycle can touch views; it can also run again after
     * re-registration in onResume.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CallerIdsAllowed callerIdsAllowed) {
        if (callerIdsAllowed == null || callerIdsAllowed.items == null) {
            return;
        }

        if (callerIdsAllowed.hasTooMuch) {
            // Too many caller IDs to offer the user a selection.
            Logger.w("Too much callerId for a selection ! Discard.");
            return;
        }

        // The list is replaced rather than appended to, so a repeated sticky event does not
        // duplicate entries.
        callerIdArrayList.clear();
        callerIdArrayList.addAll(Arrays.asList(callerIdsAllowed.items));

        initRecycle();
    }

    private void initRecycle() {
        if (creationCount == 0) {
            isHideCallerId = UserProfile.getCurrent().customCallerIDs.call.hideCallerID;
        }
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.dialog_caller_id_chooser_list);

        // A new layout manager and adapter are built on each call, and scrollToSelectedCallerId
        // uses whichever manager was created last.
        linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);

        adapter = new CallerIdChooserRecyclerViewAdapter(this, callerIdArrayList);
        recyclerView.setAdapter(adapter);

        hideCallerId.setChecked(isHideCallerId);
        // Both listeners keep isHideCallerId in step with the switch as the user toggles it.
        hideCallerId.setOnCheckedChangeListener((buttonView, isChecked) -> { isHideCallerId = isChecked; });
        hideCallerId.setOnClickListener((v) -> { isHideCallerId = ((SwitchCompat)v).isChecked(); });
    }

    private void confirm() {
        creationCount++;
        isCanceled = false;

        dismiss();
    }

    private void cancel() {
        creationCount++;

        // Restore previous values
        isCanceled = true;
        isHideCallerId = UserProfile.getCurrent().customCallerIDs.call.hideCallerID;
        // Listeners are detached before the switch is reset so the reset does not pass through
        // them; they are attached again only when initRecycle runs.
        hideCallerId.setOnCheckedChangeListener(null);
        hideCallerId.setOnClickListener(null);
        hideCallerId.setChecked(isHideCallerId);
        selectedCallerId = null;

        dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        Ui.scaleDialog(this);

        // Registration is dropped in onPause; resume it while the list is still awaited.
        if (view != null && callerIdArrayList.size() == 0 && UserProfile.getCurrent() != null
                && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public void setCallerId(CallerIdsAllowed.CallerID callerId) {
        selectedCallerId = callerId;
    }

    public void scrollToSelectedCallerId(int position) {
        // The second argument is the pixel offset from the list's top edge at which the item at
        // position is placed.
        linearLayoutManager.scrollToPositionWithOffset(position, 80);
    }

    /**
     * Builds a fresh CallerId.Call from the current state: hideCallerID is always set, while
     * restUri, label and pstnNumber are copied only when an ID was picked, otherwise keeping the
     * new object's defaults.
     */
    public CallerId.Call getSelectionCallerId() {
        CallerId.Call newSelection = new CallerId.Call();

        newSelection.hideCallerID = isHideCallerId;
        if (selectedCallerId != null) {
            newSelection.restUri = selectedCallerId.restUri;
            newSelection.label = selectedCallerId.label;
            newSelection.pstnNumber = selectedCallerId.displayNumber;
        }

        return newSelection;
    }
}
