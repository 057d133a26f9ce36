package com.galvevik.vera.ui.data;

import com.galvevik.vera.core.models.Contact;

/**
 * Bus messages that ask the contacts screen to show a contact.
 */
public class ContactShower {

    /**
     * Posted when a row of the contact list is tapped. A device contact has no directory uri, so
     * it travels whole; any other contact travels by its restUri and is fetched by the details
     * screen. Exactly one of the two fields is set.
     */
    public static class ShowDetailContactMessage {
        public final Contact contact;
        public final String restUri;

        public ShowDetailContactMessage(Contact contact) {
            this.contact = contact;
            this.restUri = null;
        }

        public ShowDetailContactMessage(String restUri) {
            this.contact = null;
            this.restUri = restUri;
        }
    }
}
