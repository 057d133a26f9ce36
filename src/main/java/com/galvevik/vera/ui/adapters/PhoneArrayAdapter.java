package com.galvevik.vera.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.galvevik.vera.R;
import com.galvevik.vera.core.domain.calls.CallMaker;
import com.galvevik.vera.core.domain.calls.CallState;
import com.galvevik.vera.core.models.Contact;
import com.galvevik.vera.core.models.calls.Call;
import com.galvevik.vera.ui.activities.ContactDetailsActivity;
import com.galvevik.vera.ui.data.CallContactShower;
import com.galvevik.vera.utils.CallsUtils;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.SMSSender;
import com.galvevik.vera.utils.Ui;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * An {@link ArrayAdapter} implementation to handle the phone numbers of a contact
 */
public class PhoneArrayAdapter extends ArrayAdapter<Contact.PhoneNumber> {

    private Context mContext;

    private Bundle bundlePickable;

    private final Contact mContact;

    private List<Call> mCallsOngoing = null;

    /**
     * {@link ArrayAdapter} constructor
     * @param context    The {@link Context} instance (we are using it as listener)
     * @param contact    The {@link Contact} instance
     * @param phones     The list of {@link Contact.PhoneNumber} wrapped as a {@link List}
     * @param bundlePickable The {@link Bundle} instance for pickable information
     */
    public PhoneArrayAdapter(Context context, Contact contact, List<Contact.PhoneNumber> phones, Bundle bundlePickable) {
        // The row layout is also inflated by hand in getView, so both places must name the same
        // layout.
        super(context, R.layout.fragment_contact_details_phone_item, phones);
        mContext = context;
        mContact = contact;
        this.bundlePickable = bundlePickable;
    }

    /**
     * Builds the row for one phone number
     * @param position The position
     * @param convertView The {@link View}
     * @param parent The {@link ViewGroup}
     * @return  The updated {@link View}
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // Rows are recycled. getContext() must be an Activity because its LayoutInflater is
            // used through a cast.
            convertView = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.fragment_contact_details_phone_item, parent, false);
        }

        TextView txtNumberView = convertView.findViewById(R.id.phone_number);
        Button btnSMSNumberView = convertView.findViewById(R.id.sms_button);
        ImageButton callButtonView = convertView.findViewById(R.id.call_button);
        TextView numberTypeView = convertView.findViewById(R.id.call_button_telephonic_state_text);
        View secureIconView = convertView.findViewById(R.id.secret_icon);

        // These three views are hidden first because a recycled row keeps the state of the number
        // it showed before. setCallButtonClickListener shows the call button and its text again.
        callButtonView.setVisibility(View.GONE);
        numberTypeView.setVisibility(View.GONE);
        secureIconView.setVisibility(View.GONE);

        Contact.PhoneNumber data = getItem(position);

        // A null item gives a row with the call button, its state text and the secure icon hidden.
        if (data == null) {
            return convertView;
        }

        secureIconView.setVisibility(data.isHidden ? View.VISIBLE : View.GONE);

        txtNumberView.setText(data.number);

        View smsLayoutLvw = convertView.findViewById(R.id.sms_layout);
        // The SMS block is hidden by default. It is shown only when SMS is possible, the contact
        // is not the IVR service and this number is not the contact's public address number.
        smsLayoutLvw.setVisibility(View.GONE);

        boolean isIvrService = "IVRService".equals(mContact.alias);
        boolean isPublicIfrInfo = mContact.publicInfo != null && data.number.equals(mContact.publicInfo.addressNumber);

        if (SMSSender.smsPossible(mContext) && !isIvrService && !isPublicIfrInfo) {
            btnSMSNumberView.setOnClickListener(view -> {
                // The number is read from the row's text at click time. It was set from
                // data.number above.
                String numberToSend = txtNumberView.getText().toString();
                Logger.d("Send SMS to " + numberToSend);
                SMSSender.sendSMS(mContext, numberToSend);
                Ui.blockButtonInputTemporarily(view);
            });
            smsLayoutLvw.setVisibility(View.VISIBLE);
        }

        // handle call
        if (!TextUtils.isEmpty(data.number)) {
            setCallButtonClickListener(callButtonView, data.number, numberTypeView);
        }

        // The secure number is softphoneSecurePhoneNumber if set, otherwise
        // publicInfo.addressNumber, otherwise null.
        String privateNumber;

        if (mContact.softphoneSecurePhoneNumber != null) {
            privateNumber = mContact.softphoneSecurePhoneNumber;
        }
        else if (mContact.publicInfo != null && mContact.publicInfo.addressNumber != null) {
            privateNumber = mContact.publicInfo.addressNumber;
        }
        else {
            privateNumber = null;
        }

        View secureCallLayout = convertView.findViewById(R.id.secure_call_layout);
        boolean isVisible = CallMaker.getInstance().canSecureCall() && mContact.isSoftphoneSecureAllowed;
        // The secure-call block appears only on the row whose number equals that secure number.
        // Secure calls must also be possible and allowed for the contact.
        secureCallLayout.setVisibility(isVisible && !TextUtils.isEmpty(privateNumber) && privateNumber.equals(data.number) ? View.VISIBLE : View.GONE);
        // The listener is attached even when the block is hidden. mContext must be a
        // ContactDetailsActivity when it is clicked.
        secureCallLayout.setOnClickListener(v -> ((ContactDetailsActivity)mContext).onSecureCallClicked(v));

        return convertView;
    }

    /**
     * Set the value for the list of current {@link List} of {@link Call}
     * Must be performed by the caller environment
     * @param ongoingCall The {@link List} of {@link Call}
     */
    public void setCallOngoing(List<Call> ongoingCall) {
        // The list is copied, so later changes to the caller's list do not reach the adapter. Null
        // becomes an empty list. Until this is called, mCallsOngoing is null and getCallToHandle
        // receives null.
        mCallsOngoing = ongoingCall == null ? new ArrayList<>(0) : new ArrayList<>(ongoingCall);
    }

    /**
     * Add click listener for direct redirect
     * @param button The {@link ImageButton} instance
     * @param number The caller number
     * @param call   The {@link Call}
     */
    private void addonClickRedirect(final ImageButton button, final String number, final Call call) {
        button.setOnClickListener(view -> {
            // If the number is already the call's displayed number, the group call control opens
            // instead of redirecting the call to itself.
            if (number.equals(call.displayedNumber)) {
                NavigateTo.groupCallControlActivity(getContext());
                Ui.blockButtonInputTemporarily(view);
            }
            else {
                CallsUtils.makeRedirect(view, call, number);
            }
        });
    }

    /**
     * Add click listener for direct add party
     * @param button The {@link ImageButton} instance
     * @param number The caller number
     * @param call   The {@link Call}
     */
    private void addonClickAddParty(final ImageButton button, final String number, final Call call) {
        button.setOnClickListener(view -> {
            // Same guard as the redirect: adding the party already shown opens the group call
            // control.
            if (number.equals(call.displayedNumber)) {
                NavigateTo.groupCallControlActivity(getContext());
                Ui.blockButtonInputTemporarily(view);
            }
            else {
                CallsUtils.makeAddParty(view, call, number);
            }
        });
    }

    /**
     * Add click listener for a new call
     * @param button The {@link ImageButton} instance
     * @param number The caller number
     * @param call   The {@link Call}
     */
    private void addOnClickNewCall(final ImageButton button, final String number, final Call call) {
        button.setOnClickListener(view -> {
            // With no call, every click starts a new call to this number.
            if (call == null || !number.equals(call.displayedNumber)) {
                CallsUtils.makeCall(view, number, mContact, false);
            }
            else {
                NavigateTo.groupCallControlActivity(getContext());
                Ui.blockButtonInputTemporarily(view);
            }
        });
    }

    /**
     * Set the click listener for switching the user function correctly
     * @param button The {@link ImageButton} instance
     * @param number The associated phone number
     * @param numberType The associated number text
     */
    private void setCallButtonClickListener(ImageButton button, String number, TextView numberType) {
        button.setOnClickListener(null);
        // check if we need to display the status icon

        CallsUtils.TelephonicStateProperties layoutTelephonicState = CallsUtils.getLayoutTelephonicState(mContact.alias, mContact.publicInfo);

        // The pickable bundle gives the call id and the action ("redirect", "addParty",
        // "new_call") that this row should perform.
        String callIdToHandle = null;
        if (bundlePickable != null) {
            callIdToHandle = bundlePickable.getString("PICKABLE_CALLID", null);
        }

        String actionType = null;
        if (bundlePickable != null) {
            actionType = bundlePickable.getString("PICKABLE_ACTION", null);
        }

        // An id that CallState does not resolve gives null, which falls through to the
        // ongoing-calls branch below.
        Call callToHandle = callIdToHandle != null ? CallState.initialize().getCall(callIdToHandle) : null;

        // -1 means the drawable of the telephonic state is used
        int pickableButtonStyle = callToHandle != null && actionType != null ? R.drawable.pickable_action_button_style : -1;

        // If a call is found but no action is given, neither branch runs and no listener is set
        // here.
        if (callToHandle != null && actionType != null) {
            switch (actionType) {
                case "redirect":
                    addonClickRedirect(button, number, callToHandle);
                    break;
                case "addParty":
                    addonClickAddParty(button, number, callToHandle);
                    break;
                case "new_call":
                    addOnClickNewCall(button, number, callToHandle);
                    pickableButtonStyle = -1;
                    break;
                default:
                    // Unknown actions behave like "new_call" and keep the drawable of the
                    // telephonic state.
                    addOnClickNewCall(button, number, callToHandle);
                    pickableButtonStyle = -1;
                    break;
            }
        }
        else if (callToHandle == null) {
            // register the default click listener depending on the ongoing calls
            CallsUtils.CallDisplay callDisplay = CallsUtils.getCallToHandle(mCallsOngoing);

            // When both a new call and a redirect are allowed, the number already in that call
            // starts a new call or opens control. Any other number opens the call dialog with both
            // choices.
            if (callDisplay.hasNewCallAllowed && callDisplay.hasRedirectAllowed) {
                if (number.equals(callDisplay.callToHandle.displayedNumber)) {
                    addOnClickNewCall(button, number, callDisplay.callToHandle);
                }
                else {
                    button.setOnClickListener(view -> {
                        EventBus.getDefault().post(new CallContactShower.ShowCallDialogMessage(mContact, callDisplay.callToHandle, false, true, true));
                        Ui.blockButtonInputTemporarily(view);
                    });
                }
            }
            else if (!callDisplay.hasNewCallAllowed && callDisplay.hasRedirectAllowed) {
                // When only a redirect is allowed, the plain call button style replaces the state
                // drawable.
                pickableButtonStyle = R.drawable.call_button_style;
                if (!number.equals(callDisplay.callToHandle.displayedNumber)) {
                    button.setOnClickListener(view -> {
                        EventBus.getDefault().post(new CallContactShower.ShowCallDialogMessage(mContact, callDisplay.callToHandle, false, false, true));
                        Ui.blockButtonInputTemporarily(view);
                    });
                }
                else {
                    button.setOnClickListener(view -> {
                        NavigateTo.groupCallControlActivity(getContext());
                        Ui.blockButtonInputTemporarily(view);
                    });
                }
            }
            else if (callDisplay.hasNewCallAllowed) {
                // Only new calls are allowed, so every click starts a call. When neither is
                // allowed, no listener is set.
                addOnClickNewCall(button, number, null);
            }
        }

        button.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), pickableButtonStyle == -1 ? layoutTelephonicState.drawableId : pickableButtonStyle, getContext().getTheme()));
        numberType.setText(layoutTelephonicState.stringId);
        // A colorTint of -1 means the drawable is used without a tint.
        if (layoutTelephonicState.colorTint != -1) {
            Ui.setColorFilter(button.getDrawable(), ContextCompat.getColor(getContext(), layoutTelephonicState.colorTint));
        }

        button.setVisibility(View.VISIBLE);
        numberType.setVisibility(View.VISIBLE);

        // hide the call dialog
        EventBus.getDefault().post(new CallContactShower.HideCallDialogMessage());
    }
}
