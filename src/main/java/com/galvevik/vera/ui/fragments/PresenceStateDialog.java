/*
 * Dialog for a chosen presence state: it shows the state's label as a title and up to four
 * duration buttons. PresenceStatePredefinedDuration sets each button's visibility and label from
 * the state and a slot index from 0 to 3. The schedule button appears only when
 * ApplicationCapabilities reports scheduled agenda support. The state comes from the "state"
 * argument, and the dialog is rescaled on every resume.
 */
package com.galvevik.vera.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.ApplicationCapabilities;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.PresenceStatePredefinedDuration;
import com.galvevik.vera.utils.Strings;
import com.galvevik.vera.utils.Ui;

public class PresenceStateDialog extends DialogFragment {

    TextView selectedPresenceTitle;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        return inflater.inflate(
                R.layout.fragment_dialog_presence,
                container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        /*~ Retrieve selected presence ~*/
        Bundle mArgs = getArguments();
        // Without arguments the method returns early, leaving the title, schedule button and slot
        // buttons as the layout defines them.
        if(mArgs == null) {
            Logger.d("Bundle error this is unexpected");
            return;
        }
        String selectedPresence = mArgs.getString("state");
        String selectedPresenceLabel = Strings.getPresenceStateLabel(getContext(), selectedPresence);

        /*~ Define Button visibility ~*/
        ApplicationCapabilities mApplicationCapabilities = new ApplicationCapabilities(App.getAppContext());
        // The capability object is built from the application context each time the view is
        // created.
        boolean scheduleEventVisibility = mApplicationCapabilities.isAgendaScheduledSupported();
        view.findViewById(R.id.button_schedule_event).setVisibility(scheduleEventVisibility ? View.VISIBLE : View.GONE );

        /*~ Make title accurate ~*/
        selectedPresenceTitle = view.findViewById(R.id.selected_presence_title);
        selectedPresenceTitle.setText(selectedPresenceLabel);

        // initialize the button
        Button button1 = view.findViewById(R.id.button_slot_1);
        Button button2 = view.findViewById(R.id.button_slot_2);
        Button button3 = view.findViewById(R.id.button_slot_3);
        Button button4 = view.findViewById(R.id.button_slot_4);

        // Slot buttons 1–4 map to indexes 0–3 of the predefined durations for the selected state.
        button1.setVisibility(PresenceStatePredefinedDuration.getVisibility(selectedPresence,0));
        button2.setVisibility(PresenceStatePredefinedDuration.getVisibility(selectedPresence,1));
        button3.setVisibility(PresenceStatePredefinedDuration.getVisibility(selectedPresence,2));
        button4.setVisibility(PresenceStatePredefinedDuration.getVisibility(selectedPresence,3));

        button1.setText(PresenceStatePredefinedDuration.getLabel(getContext(), selectedPresence,0));
        button2.setText(PresenceStatePredefinedDuration.getLabel(getContext(), selectedPresence,1));
        button3.setText(PresenceStatePredefinedDuration.getLabel(getContext(), selectedPresence,2));
        button4.setText(PresenceStatePredefinedDuration.getLabel(getContext(), selectedPresence,3));
    }

    @Override
    public void onResume() {
        super.onResume();

        /*{{--- Scale Popup ---}}*/
        Ui.scaleDialog(this);
    }
}
