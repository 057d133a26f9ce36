/*
 * Builds and shows one popup of call actions for a number: start a new outgoing call, redirect an
 * existing call, or add a party to it. Which rows appear depends on the flags and call carried in
 * the ShowCallDialogMessage, and on whether that call supports action 414. The single dialog lives
 * in a static field shared by showCallDialog, each row's click listener and hide(). So a second
 * request made while a dialog is showing is ignored, and each action dismisses the dialog once it
 * has run.
 */
package com.galvevik.vera.ui.views;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galvevik.vera.R;
import com.galvevik.vera.core.domain.calls.CallMaker;
import com.galvevik.vera.core.models.Contact;
import com.galvevik.vera.core.models.calls.Call;
import com.galvevik.vera.core.models.calls.CallLocal;
import com.galvevik.vera.ui.data.CallContactShower;
import com.galvevik.vera.utils.CallsUtils;
import com.galvevik.vera.utils.Logger;

public class CallDialog {
    /**
     * Holds the last created dialog, or null after hide(); listeners and hide() all act on
     * whatever is stored here at that moment.
     */
    private static AlertDialog dialog;

    public static void showCallDialog(Activity activity, CallContactShower.ShowCallDialogMessage message) {
        final Contact contact = message.contact;
        final String number = message.number;
        final Call call = message.call;
        final boolean secureCallPreferred = message.secureCallPreferred;
        boolean hasNewCallAction = message.hasNewCallAction;
        boolean hasRedirectAction = message.hasRedirectAction;

        ///
        // Graphic part
        ///
        if (activity == null || activity.isFinishing()) {
            // Discard loading
            hide();
            // An unusable activity still clears any previous dialog through hide() before giving
            // up.
            Logger.d("Activity null or finishing. Discard loading");
            return;
        }
        // Only one dialog at a time: a request that arrives while the previous dialog is visible
        // is dropped, not queued, so its message is lost.
        if (dialog != null && dialog.isShowing()){
            Logger.d("Already showing!");
            return;
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_contacts_call, null, false);

        dialogBuilder.setView(view);

        View callItem = view.findViewById(R.id.call_item);
        callItem.setVisibility(hasNewCallAction ? View.VISIBLE : View.GONE);
        if (hasNewCallAction) {
            // The listener reads the static field when clicked, not when built, so it dismisses
            // whichever dialog is stored at that time.
            callItem.setOnClickListener(v -> {
                CallLocal newCall = CallLocal.createOutgoingCall(number, 511, contact, secureCallPreferred);
                CallMaker.getInstance().makeCall(newCall);
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            });
        }
        View redirectItem = view.findViewById(R.id.redirect_item);
        redirectItem.setVisibility(hasRedirectAction ? View.VISIBLE : View.GONE);
        if (hasRedirectAction) {
            // Without a call the row keeps the layout's default text; otherwise the title uses the
            // call's label, falling back to its displayed number when the label is empty.
            if (call != null) {
                String title = String.format(activity.getResources().getString(R.string.contact_title_selectionfor_redirect),
                        TextUtils.isEmpty(call.displayedLabel) ? call.displayedNumber : call.displayedLabel);
                ((TextView)view.findViewById(R.id.redirect_item_text)).setText(title);
            }
            redirectItem.setOnClickListener(v -> {
                CallsUtils.makeRedirect(v, call, number);
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            });
        }
        // The separator between the new-call and redirect rows is shown only when both rows are
        // visible.
        boolean hasLine = (hasRedirectAction && hasNewCallAction);
        view.findViewById(R.id.line).setVisibility(hasLine ? View.VISIBLE : View.GONE);

        // Unlike the other two rows, this one is not driven by a message flag; the call itself
        // must report support for action 414, and the title can use call directly because it is
        // non-null here.
        boolean hasAddParty = call != null && call.isCallSupportAction(414);
        view.findViewById(R.id.line1).setVisibility(hasAddParty ? View.VISIBLE : View.GONE);
        View addPartyItem = view.findViewById(R.id.add_party_item);
        addPartyItem.setVisibility(hasAddParty ? View.VISIBLE : View.GONE);
        if (hasAddParty) {
            String addPartyTitle = String.format(activity.getResources().getString(R.string.contact_title_selectionfor_addParty),
                    TextUtils.isEmpty(call.displayedLabel) ? call.displayedNumber : call.displayedLabel);
            ((TextView)view.findViewById(R.id.add_party_item_text)).setText(addPartyTitle);
            addPartyItem.setOnClickListener(v -> {
                CallsUtils.makeAddParty(v, call, number);
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            });
        }

        // The field is assigned before show(), so the listeners and hide() see this new dialog.
        dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Dismisses only if visible but always clears the field, so the next showCallDialog builds a
     * fresh dialog.
     */
    public static void hide() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
