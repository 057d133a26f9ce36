/*
 * Builds a per-member action dialog for a chat participant and carries out the chosen action, some
 * of which finish asynchronously. setPopupMenu either opens the current user's own contact details
 * directly or shows a dialog whose clicks start a room creation or a contact fetch. The instance
 * then registers itself on the default EventBus and waits for the matching NewRoomCreated, Contact
 * or Contact.Error event. The pending call lives in eventAction between the click and the fetched
 * contact, and destroy ends it once an outcome arrives. isPopupDisplayable is a static check
 * callers can run before building the menu.
 */
package com.galvevik.vera.utils.mtrx;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.domain.calls.CallMaker;
import com.galvevik.vera.core.models.Contact;
import com.galvevik.vera.core.models.calls.CallLocal;
import com.galvevik.vera.core.rest.ConstsRest;
import com.galvevik.vera.mtrxwrapper.MtrxControl;
import com.galvevik.vera.mtrxwrapper.models.MtrxRooms;
import com.galvevik.vera.mtrxwrapper.utils.LinkIstraUtils;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.PopupLoadInProgress;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Popup member action
 */
public class MtrxPopupMemberActions {
    /**
     * Holds the pending action while a contact fetch is in flight; null makes both Contact
     * handlers ignore their events. Only the call item sets it, while the direct chat path leaves
     * it null and is finished by the NewRoomCreated handler instead.
     */
    private EventMemberAction eventAction = null;

    /**
     * Ends the pending action. It stops event delivery, drops the pending action and hides the
     * progress popup. The event handlers call it, so each click leads to at most one outcome.
     */
    public void destroy() {
        unregister();
        eventAction = null;
        PopupLoadInProgress.hide();
    }

    /**
     * The guard matters because greenrobot EventBus throws when the same subscriber registers
     * twice, which would otherwise happen on a second action before destroy runs.
     */
    private void register() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void unregister() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Returns true only when senderId is non-null and LinkIstraUtils can convert it to an internal
     * user id; setPopupMenu builds its contact URIs from that converted id.
     */
    public static boolean isPopupDisplayable(final String senderId) {
        if (senderId == null) {
            Logger.w("Sender ID is null. This is unexpected");
            return false;
        }

        final String senderiStraId = LinkIstraUtils.convertToIstraUserId(senderId);
        if (senderiStraId == null) {
            Logger.w("Convert matrixID to istraID error. Unexpected matrixID = " + senderId);
            return false;
        }
        return true;
    }

    public void setPopupMenu(final String senderId, final Activity activity) {
        Logger.in();

        final LayoutInflater inflater = activity.getLayoutInflater();
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        final boolean isIstraMember = LinkIstraUtils.isInternalIstraMember(senderId);
        // Clears any pending action left from an earlier menu, so a late Contact event for a
        // previous member is not turned into a call.
        eventAction = null;

        final String senderiStraId = LinkIstraUtils.convertToIstraUserId(senderId);
        // Tapping on oneself skips the dialog entirely; the URI is the contacts base path followed
        // by the converted id.
        if (senderId.equals(MtrxControl.getInstance().getMyMtrxUserId())) {
            Bundle bundle = new Bundle();
            bundle.putString("CONTACT_URI", ConstsRest.V2_BASE_CONTACTS + senderiStraId);
            NavigateTo.contactDetailsActivity(activity, bundle);
            return;
        }
        final View view = inflater.inflate(R.layout.dialog_mtrx_user_actions, null, false);
        alertDialogBuilder.setView(view);
        final AlertDialog dialog = alertDialogBuilder.create();
        // One listener serves all three items and tells them apart by view id; every branch then
        // falls through to dismiss the dialog.
        final View.OnClickListener listener = cl -> {
            final int id = cl.getId();
            if (id == R.id.direct_chat_item) {
                // Direct chat
                PopupLoadInProgress.show(activity);
                register();
                // The new room id comes back only through the NewRoomCreated event, so
                // registration has to happen before this call or the event could be missed.
                MtrxRooms.createOneToOneRoom(senderId);
            } else if (id == R.id.call_item) {
                // Call
                PopupLoadInProgress.show(activity);
                // Set before register and the fetch so that onMessageEvent(Contact) finds the
                // pending call when the fetched contact is posted.
                eventAction = new EventMemberAction(senderId, EventMemberAction.START_CALL);
                register();
                // The result comes back as a Contact or Contact.Error event rather than as a
                // return value.
                Contact.fetch(App.getAppContext(), ConstsRest.V2_BASE_CONTACTS + senderiStraId, false);
            } else if (id == R.id.details_item) {
                // Details
                Bundle bundle = new Bundle();
                bundle.putString("CONTACT_URI", ConstsRest.V2_BASE_CONTACTS + senderiStraId);
                NavigateTo.contactDetailsActivity(activity, bundle);
            } else {
                eventAction = null;
                Logger.w("Unexpected click item!");
            }
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        };

        view.findViewById(R.id.call_item).setOnClickListener(listener);
        view.findViewById(R.id.direct_chat_item).setOnClickListener(listener);
        view.findViewById(R.id.details_item).setOnClickListener(listener);
        // Call, details and both separator lines are shown only for internal members, so external
        // senders see just the direct chat item.
        view.findViewById(R.id.call_item).setVisibility(isIstraMember ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.details_item).setVisibility(isIstraMember ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.line).setVisibility(isIstraMember ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.line1).setVisibility(isIstraMember ? View.VISIBLE : View.GONE);

        dialog.show();
    }

    /**
     * From contact fetch.
     *
     * @param contact instance
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final Contact contact) {
        // Contacts that arrive with no pending call or without public info are only logged, and
        // the subscription stays in place.
        if (eventAction != null && contact != null && contact.publicInfo != null) {
            // Every Contact event on the bus reaches this subscriber, so the fetched contact's
            // Matrix user id must match the tapped member before anything is dialled.
            if (!eventAction.senderId.equals(contact.externalServices.Matrix.userID)) {
                Logger.w("Mismatch contact / eventAction. discard");
                return;
            }
            if (eventAction.action == EventMemberAction.START_CALL) {
                String phone = contact.getDefaultNumber();

                // With no default number no call is placed, but destroy below still runs, so the
                // progress popup closes quietly.
                if (!TextUtils.isEmpty(phone)) {
                    CallLocal outgoingCall = CallLocal.createOutgoingCall(phone, 511, null, false);
                    CallMaker.getInstance().makeCall(outgoingCall);
                }

            } else {
                Logger.w("unknown user eventAction");
            }

            destroy();
        } else {
            Logger.d("contact is null");
        }
    }

    /**
     * A contact fetch that failed: the pending call cannot be placed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final Contact.Error error) {
        // Only the not-fetched error type ends the action, and only while a call is pending; other
        // error types leave the subscription active.
        if (eventAction != null && error.type == Contact.Error.ERROR_CONTACT_NOT_FETCHED) {
            destroy();
            ErrorManager.showPopup(App.getAppContext(), R.string.error_dialog_500, "",
                    ErrorManager.ErrorLevel.WARNING);
        }
    }

    /**
     * Room creation client event.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(final MtrxRooms.NewRoomCreated data) {
        // Runs on a background thread and handles any NewRoomCreated event while registered,
        // ending the pending state before either showing an error or opening the room by its id.
        destroy();
        if (data.hasError) {
            ErrorManager.showPopup(App.getAppContext(), R.string.mtrx_error_generic, "",
                    ErrorManager.ErrorLevel.ERROR);
        } else {
            NavigateTo.roomMessagesActivity(App.getAppContext(), data.roomId);
        }
    }

    /**
     * Pairs the tapped member's Matrix id with the action to run once the contact fetch completes;
     * START_CALL is the only action code defined.
     */
    static class EventMemberAction {
        static final int START_CALL = 0;
        final String senderId;
        final int action;

        EventMemberAction(String vSenderId, int vAction) {
            senderId = vSenderId;
            action = vAction;
        }
    }
}
