/*
 * Shows a dialog listing ACD pause reasons and reports user actions over EventBus. onViewCreated
 * fills a RecyclerView from the current ACDPauseReasons through the reasons adapter and wires the
 * close icon. Closing posts a ReasonDialog event rather than dismissing directly, and onResume
 * rescales the dialog each time it becomes visible. ReasonDialog carries either an action code or
 * a chosen pause reason ID.
 */
package com.galvevik.vera.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.ACDPauseReasons;
import com.galvevik.vera.ui.adapters.acdGroupReasonsRecyclerViewAdapter;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.Ui;

import org.greenrobot.eventbus.EventBus;

public class AcdGroupReasonFragment extends DialogFragment  {
    public AcdGroupReasonFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_acd_group_reason, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no reasons, the list and the close button are left unwired.
        ACDPauseReasons pauseReasons = ACDPauseReasons.getCurrent();
        if (pauseReasons == null) {
            Logger.d("Error no reasons. This is unexpected.");
            return;
        }

        RecyclerView recyclerView = view.findViewById(R.id.acd_groups_list_reason);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(new acdGroupReasonsRecyclerViewAdapter(pauseReasons.items));

        ImageView buttonCloseReason = view.findViewById(R.id.close_reason);
        // The dialog is not dismissed here; a subscriber receiving the CLOSE event must do it.
        buttonCloseReason.setOnClickListener(view1 -> {
            EventBus.getDefault().post(new ReasonDialog(ReasonDialog.CLOSE));
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Scale the dialog.
        Ui.scaleDialog(this);
    }

    /**
     * Event posted by this dialog. The action constructor leaves the ID as an empty string, while
     * the reason constructor sets action to -1 so it cannot match CLOSE.
     */
    public static class ReasonDialog {
        public int action;
        public String acdPauseReasonID;
        public static final int CLOSE = 0;

        public ReasonDialog(int action) {
            this.action = action;
            this.acdPauseReasonID = "";
        }

        /**
         * Used for a selected pause reason; action -1 tells subscribers this is a selection, not a
         * command.
         */
        public ReasonDialog(String pauseReasonID) {
            this.action = -1;
            this.acdPauseReasonID = pauseReasonID;
        }
    }
}
