package com.galvevik.vera.ui.data;

import com.galvevik.vera.core.models.Contact;
import com.galvevik.vera.core.models.calls.Call;

/**
 * Bus messages that show or hide the call dialog (CallDialog): with a call in progress, a number
 * can be called alongside it, or the call redirected to it, or added to it.
 */
public class CallContactShower {

    /**
     * Asks the screen shown to open the call dialog for a number.
     */
    public static class ShowCallDialogMessage {
        /**
         * The contact behind the number, null for a dialed number.
         */
        public Contact contact;
        public String number;
        /**
         * The call in progress the redirect or the added party applies to; may be null.
         */
        public Call call;
        public boolean secureCallPreferred;
        public boolean hasNewCallAction;
        public boolean hasRedirectAction;

        public ShowCallDialogMessage(String number, Call call, boolean secureCallPreferred, boolean hasNewCallAction,
                                     boolean hasRedirectAction) {
            this.contact = null;
            this.number = number;
            this.call = call;
            this.secureCallPreferred = secureCallPreferred;
            this.hasNewCallAction = hasNewCallAction;
            this.hasRedirectAction = hasRedirectAction;
        }

        /**
         * The number is the contact's default number.
         */
        public ShowCallDialogMessage(Contact contact, Call call, boolean secureCallPreferred, boolean hasNewCallAction,
                                     boolean hasRedirectAction) {
            this(contact.getDefaultNumber(), call, secureCallPreferred, hasNewCallAction, hasRedirectAction);
            this.contact = contact;
        }
    }

    /**
     * Asks the screen shown to close the call dialog, if one is open.
     */
    public static class HideCallDialogMessage {
    }
}
