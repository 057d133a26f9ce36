/*
 * Models a contact returned by a REST server, mapped by Gson, and also holds static helpers that
 * fetch contacts and announce them on EventBus. fetch can first make sure the realtime listener
 * "ContactL" is installed, then getData requests the contact, posts it as a sticky event and
 * remembers its URI in shared static state. A hidden static instance subscribes to contact-updated
 * push messages and refetches that remembered URI. Instance methods derive phone numbers, a
 * default number and a default email from public and private info according to alias, and edit the
 * current user's substitute list by a GET followed by a whole-list PUT and a refetch.
 */
package com.galvevik.vera.core.models;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.galvevik.vera.App;
import com.galvevik.vera.core.domain.RealtimeListeners;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.services.VeraFirebaseMessagingService;
import com.galvevik.vera.utils.AvatarUtils;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.SearchLocalContact;
import com.google.gson.Gson;

import java.io.Reader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Contact data structure.
 */
public class Contact implements Serializable {

    /**
     * Values for publicInfo.telephonicState, which defaults to the available state when the JSON
     * leaves it out.
     */
    public static final String CONTACT_CALL_STATE_AVAILABLE = "available";
    public static final String CONTACT_CALL_STATE_BUSY = "busy";
    public static final String CONTACT_CALL_STATE_DO_NOT_DISTURB = "dnd";
    public static final String CONTACT_CALL_STATE_FORWARDED = "forwarded";
    public static final String CONTACT_CALL_STATE_UNAVAILABLE = "unavailable";
    public static final String CONTACT_CALL_STATE_RINGING = "ringing";

    /**
     * Compared case-insensitively with privateInfo.externalProvider in isLocalContactImported to
     * recognise a user contact imported from a device contact.
     */
    public static final String EXTERNAL_PROVIDER_VERA = "Android-Vera";

    /**
     * Alias set by createFakeExternalContact; getPhoneNumbers matches it to list
     * privateInfo.defaultNumber.
     */
    public static final String ALIAS_FAKECONTACT_EXTERNAL = "EXTERNAL_CONTACT";
    /**
     * getDefaultNumber treats this alias like "UserContact" and reads private numbers;
     * getPhoneNumbers compares against the same literal "LocalContact".
     */
    public static final String ALIAS_FAKECONTACT_LOCAL = "LocalContact";

    /**
     * This instance exists only as an EventBus subscriber; the static block registers it once,
     * when the class is first initialised, so onMessageEvent runs for every later
     * ContactUpdatedMessage. Its own data fields stay empty.
     */
    static private final Contact instance = new Contact();
    static {
        EventBus.getDefault().register(instance);
    }

    /**
     * Event carrying one of the SUCCESS_ codes in type for EventBus subscribers.
     */
    public static class Success {
        public static final int SUCCESS_CONTACT_DELETED = 20;
        public static final int SUCCESS_CONTACT_UPDATED = 21;
        public final int type;
        public Success(int type) { this.type = type; }
    }

    /**
     * Posted on EventBus by the failure paths of getData, updateSubstitutes and
     * synchronizeLocalContact; type names the operation that failed. Codes here (10 to 19) do not
     * overlap the Success codes (20, 21).
     */
    public static class Error {
        public static final int ERROR_UPPATE_SUBSTITUE = 10;
        public static final int ERROR_UNEXPECTED = 15;
        public static final int ERROR_SYNCHRONIZE_LOCALCONTACT = 16;
        public static final int ERROR_CONTACT_NOT_DELETED = 17;
        public static final int ERROR_CONTACT_NOT_UPDATED = 18;
        public static final int ERROR_CONTACT_NOT_CREATED= 19;
        public static final int ERROR_CONTACT_NOT_FETCHED = 11;
        public final int type;
        public Error(int type) { this.type = type; }
    }

    /**
     * Body for the substitute PUT; Gson serialises it as {"substitutes":[...]} holding rest URIs.
     */
    static class WorkingSubstitutes {
        String [] substitutes = new String [0];
    }

    /**
     * Wrapper so the PUT body becomes {"relations":{"substitutes":[...]}}, sending only the
     * relations part of the contact.
     */
    static class WorkingRelations {
        public WorkingSubstitutes relations = null;
    }

    /**
     * Shared by all instances: the URI of the latest getData call, overwritten on each fetch and
     * reused by onMessageEvent. It is null until the first fetch, in which case fetch logs and
     * returns.
     */
    static private String currentContactURI;

    /**
     * Compared with UserProfile.isMyself to tell whether a contact is the current user.
     */
    public String contactId;
    public String displayName;
    public String visibility;
    /**
     * Selects the kind of contact; getPhoneNumbers, getDefaultNumber, isLocalContactImported and
     * canBeSubstitute branch on its value.
     */
    public String alias;
    /**
     * Relative path; getData adds the "/restletrouter/" prefix only when missing,
     * synchronizeLocalContact always adds it.
     */
    public String restUri;

    // presence state
    public String nextCalendarPresenceState;
    public String timeNextCalendarPresenceState;

    // Matching info to manage display
    public Matchings matchings;

    // Object storing all the information related to the contact
    public PublicInfo publicInfo;
    /**
     * Read by getPhoneNumbers and getDefaultNumber only for the aliases they list.
     */
    public PrivateInfo privateInfo;

    // External services info
    public ExternalServices externalServices;
    // Derived fields
    public boolean isSoftphoneSecureAllowed = false;
    public String softphoneSecurePhoneNumber = null;
    /**
     * Overwritten by getData after parsing, so for fetched contacts it is true only when
     * externalServices.Coligo.coligoUrl is non-null.
     */
    public boolean isColigoAllowed = false;

    /**
     * Arrays default to empty so loops work when the JSON omits a field; Gson keeps these defaults
     * for missing keys but sets null for explicit nulls, hence the null checks elsewhere.
     */
    public static class PublicInfo implements  Serializable {
        public String label;
        public String urlPhoto;
        public String[] emails = new String [0];
        public String[] homeNumbers = new String [0];
        public String addressNumber;
        public String department;
        public String additionalExplanations;
        public String[] plmnNumbers = new String [0];
        public String[] pstnNumbers = new String [0];
        public String externalDestination = null;
        public String[] mobileNumbers = new String [0];
        public String presenceState;

        public String title;
        public String nickName;
        public String firstName;
        public String lastName;
        public String[] duties = new String[0];
        public Relations relations = null;
        public String customPresenceState;
        public String telephonicState =  CONTACT_CALL_STATE_AVAILABLE;

        public boolean hasTerminalsConnectedOnDemand = false;
        /**
         * Names of protected fields, matched by fieldIsProtected against literals such as
         * "pstnNumbers".
         */
        public String[] protectedFields = new String[0];
        /**
         * Individual plmn numbers to hide even when the plmnNumbers field itself is not protected;
         * read by plmnNumberProtected.
         */
        public String[] secondaryPlmns = new String [0];
        public boolean isHidden = false;

        //address book
        public ProfessionalPostalAddresses[] professionalPostalAddresses = new ProfessionalPostalAddresses[0];
    }

    /**
     * Inner class, so each instance is tied to an enclosing Contact; initMatchings creates an
     * empty one.
     */
    public class Matchings implements  Serializable {
        public String lastName;
        public String firstName;
        public String nickName;
        public String addressNumber;
        public String[] pstnNumbers = new String [0];
        public String[] plmnNumbers = new String [0];
        public String mobileNumbers;
        public String homeNumbers;
        public String workNumbers;
        public String company;
        public String emails;
        public String department;
        public String title;
        public String ivrName;
        public String label;
        public String location;
        public String websites;
        public String [] tagNames = new String [0];
        public String [] duties = new String [0];
    }

    //Address book
    public class ProfessionalPostalAddresses implements  Serializable {
        public String postalAddressID;
        public String [] postalAddresses =  new String [0];
        public String address1;
        public String alias;
        public String district;
        public String zip;
        public String city;
        public String country;
        public String restUri;
        public String type;
        public String name;
    }

    public class Relations implements  Serializable {
        public  Contact[] assistantOf;
        public  Contact[] assistants;
        public  Contact[] superiorOf;
        public  Contact[] superiors;
        public  Contact[] substituteOf;
        public  Contact[] substitutes;
    }

    /**
     * Element of the set built in getPhoneNumbers; equality covers both number and isHidden, so
     * the same number hidden and visible counts as two entries.
     */
    public class PhoneNumber {

        public boolean isHidden;
        public String number;

        PhoneNumber(String number, boolean isHidden) {
            this.number = number;
            this.isHidden = isHidden;
        }
        PhoneNumber(String number) {
            this.number = number;
            this.isHidden = false;
        }

        @Override
        public boolean equals(Object o) {
            // getClass comparison rather than instanceof keeps equality symmetric with subclasses.
            if ((o == null) || (getClass() != o.getClass())) return false;
            PhoneNumber other = (PhoneNumber) o;
            return ((number.equals(other.number)) && (isHidden == other.isHidden));
        }

        @Override
        public int hashCode() {
            // Consistent with equals: equal objects share number and flag, so they get the same
            // sum; "100" visible and hidden hash one apart.
            return number.hashCode() + (isHidden? 1 : 0);
        }
    }

    public class ExternalServices implements  Serializable {
        /**
         * Field names match the JSON keys "Matrix" and "Coligo" that Gson maps by name.
         */
        public Matrix Matrix = null;
        public  Coligo Coligo = null;
    }

    public static class Matrix implements  Serializable {
        public String userType;
        public String userName;
        public String password;
        public String userID;
        public boolean secureAllowed;
    }

    public static class Coligo implements Serializable {
        public String pin = null;
        public String coligoUrl = null;
    }

    public static class PrivateInfo implements  Serializable {
        public String nickName;
        public String firstName;
        public String lastName;
        /**
         * First choice in getDefaultNumber for user and local contacts when non-empty.
         */
        public String defaultNumber = null;
        public String defaultEmail = null;
        public String[] emails = new String [0];
        public String[] homeNumbers = new String [0];
        public String[] fax = new String [0];
        public String[] websites = new String [0];
        public String[] mobileNumbers = new String [0];
        public String address;
        public String[] workNumbers = new String [0];
        public String company;
        public String title;
        public boolean applyVipService;
        public boolean starred;
        public String speedDialCode;

        // External Properties
        public String externalProvider = null;   // external provider  for imported local contact
        /**
         * Together with externalProvider, marks a user contact imported from a device contact; see
         * isLocalContactImported.
         */
        public String externalID = null;  // external ID for imported local contact
        public String[] duties = new String[0];
        public String photoURILocalContact =  null;
    }

    /**
     * Null URI only logs and posts nothing. Without synchronisation it requests directly.
     * Otherwise it ensures "ContactL" is installed; if it has to install it, the request waits for
     * the callback and is synchronised only when installation succeeds, a failure still fetching
     * the contact unsynchronised.
     */
    public static void fetch(Context ctx, String contactURI, boolean mustBeSynchronized) {

        if (contactURI == null) {
            Logger.w("ContactURI is null. Unexpected. No fetch possible.");
            return;
        }

        if (!mustBeSynchronized) {
            getData(ctx, contactURI, false);
            return;
        }

        // check if the real time is set up
        RealtimeListeners realtime = ((App) ctx.getApplicationContext()).getRealtimeListeners();
        // When the listener is already ready the request goes out at once, synchronised.
        if (!realtime.isListenerReady("ContactL")) {

            realtime.addListener("ContactL", new RealtimeListeners.RTCallback() {
                @Override
                public void realtimeSuccess(String listenerName) {
                    getData(ctx, contactURI, true);
                }

                @Override
                public void realtimeFailed(String listenerName, String message) {
                    Logger.w("Cannot install the realtime");
                    getData(ctx, contactURI, false);
                }
            });

        } else
            getData(ctx, contactURI, true);
    }

    /**
     * Refreshes the user profile, records the URI, then GETs the contact; synchronized2 adds
     * listenerName=ContactL so the server ties the request to the realtime listener. Success posts
     * a sticky Contact, failure posts ERROR_CONTACT_NOT_FETCHED.
     */
    private static void getData(final Context ctx, final String contactURI, final boolean synchronized2) {

        // get corresponding profile in background
        UserProfile.fetch(ctx, false);

        // Recorded before the request, so a later push event refetches this URI even if this
        // request fails.
        currentContactURI = contactURI;

        Map<String, String> params = new HashMap<>();
        if (synchronized2)
            params.put("listenerName", "ContactL");

        // Example: "contacts/12" becomes "/restletrouter/contacts/12";
        // "/restletrouter/contacts/12" is left unchanged.
        String uri = contactURI;
        if (!uri.startsWith("/restletrouter/"))
            uri = "/restletrouter/" +uri;

        RestClient.getInstance().executeGet(ctx, uri, params, new RestCallback() {
            @Override
            public void onSuccess(Reader response) {
                Logger.d("fetch contact Success");

                Contact contact = null;
                // Gson returns null for an empty body, in which case nothing is posted.
                contact = new Gson().fromJson(response, Contact.class);
                if (contact != null)
                    contact.isColigoAllowed = (contact.externalServices != null ) && ( contact.externalServices.Coligo != null) && (contact.externalServices.Coligo.coligoUrl != null) ;
                if (contact != null)
                    EventBus.getDefault().postSticky( contact);
            }
            @Override
            public void onError (Exception e) {
                // No contact is posted on failure, so its subscribers receive nothing new; the
                // error tells a screen that waits for this contact.
                Logger.d("Error" );
                // Posted non-sticky, so only subscribers registered at this moment receive it.
                EventBus.getDefault().post(new Error(Error.ERROR_CONTACT_NOT_FETCHED));
            }
        });
    }

    /**
     * Prefers a device contact matching the number, returned as found. Otherwise builds a minimal
     * contact whose only number is privateInfo.defaultNumber and whose alias is EXTERNAL_CONTACT,
     * which getPhoneNumbers handles.
     */
    public static Contact createFakeExternalContact(String contactNumber, String displayName) {
        Context ctx = App.getAppContext();
        Contact c = SearchLocalContact.getAsContact(ctx, contactNumber);
        if (c == null) {
            c = new Contact();
            c.displayName =  displayName;
            c.privateInfo =  new PrivateInfo();
            c.privateInfo.defaultNumber = contactNumber;
            c.alias = ALIAS_FAKECONTACT_EXTERNAL;
        }
        return c;
    }

    /**
     * Removes "ContactL" only when it reports ready; otherwise nothing is removed.
     */
    public static void destroy(Context context) {
        App app = (App) context.getApplicationContext();

        // remove the contact realtime listener
        RealtimeListeners realtime = app.getRealtimeListeners();

        if (realtime.isListenerReady("ContactL"))
            realtime.removeListener("ContactL", null);
    }

    public boolean isMatrixAllowed(){
        if  ((externalServices != null) && (externalServices.Matrix != null)) {
            final String userID = externalServices.Matrix.userID;
            return (!TextUtils.isEmpty(userID) && !userID.startsWith("@null:"));
        }
        return false;
    }

    public boolean isMatrixSecureAllowed(){
        final boolean isMatrixAllowed = isMatrixAllowed();
        // Short-circuit matters: isMatrixAllowed being true guarantees externalServices.Matrix is
        // non-null before secureAllowed is read.
        return isMatrixAllowed && externalServices.Matrix.secureAllowed;
    }

    /**
     * True only for alias "UserContact" whose privateInfo has a matching externalProvider and a
     * non-null externalID.
     */
    public boolean isLocalContactImported() {

        if (alias.equals("UserContact")) {
            if ((privateInfo != null) && EXTERNAL_PROVIDER_VERA.equalsIgnoreCase(privateInfo.externalProvider) &&
                    (privateInfo.externalID != null))
                return true;
        }
        return false;
    }

    /**
     * Linear scan of protectedFields by exact, case-sensitive name.
     */
    boolean fieldIsProtected(String fieldName) {
        if (publicInfo != null && publicInfo.protectedFields != null) {
            for (String name : publicInfo.protectedFields) {
                if (name.equals(fieldName))
                    return true;
            }
        }
        return false;
    }

    /**
     * Exact string match against secondaryPlmns; a number formatted differently is not matched.
     */
    boolean plmnNumberProtected(String number) {
        if (publicInfo != null && publicInfo.secondaryPlmns != null) {
            for (String s : publicInfo.secondaryPlmns) {
                if (s.equals(number))
                    return true;
            }
        }
        return false;
    }

    /**
     * Order is addressNumber, pstn, plmn, mobile and externalDestination, then private numbers for
     * "UserContact" and "LocalContact", then the default number of a fake external contact. The
     * LinkedHashSet drops repeats while keeping first positions; repeats differing in isHidden
     * both stay.
     */
    public List<PhoneNumber> getPhoneNumbers() {
        Set<PhoneNumber> set = new LinkedHashSet<PhoneNumber>();  // will remove duplicates and keep order
        boolean isHidden;

        // parse for public info
        if (publicInfo != null) {
            if (publicInfo.addressNumber != null) {
                set.add(new PhoneNumber(publicInfo.addressNumber));
            }
            if (publicInfo.pstnNumbers != null) {
                // Computed once for the whole field, so every pstn number shares the flag.
                isHidden = fieldIsProtected("pstnNumbers");
                for (String number : publicInfo.pstnNumbers)
                    set.add(new PhoneNumber(number, isHidden));
            }
            if (publicInfo.plmnNumbers != null) {
                isHidden = fieldIsProtected("plmnNumbers");
                for (String number : publicInfo.plmnNumbers) {
                    // Example: field unprotected but "0600" listed in secondaryPlmns gives "0600"
                    // hidden while other plmn numbers stay visible.
                    boolean numberHidden = isHidden || plmnNumberProtected(number);
                    set.add(new PhoneNumber(number, numberHidden));
                }
            }

            // Mobile numbers are never marked hidden.
            if (publicInfo.mobileNumbers != null) {
                for (String number : publicInfo.mobileNumbers)
                    set.add(new PhoneNumber(number));

            }
            // Empty externalDestination is skipped like null.
            if (publicInfo.externalDestination != null && publicInfo.externalDestination.length() > 0) {
                isHidden = fieldIsProtected("externalDestination");
                set.add(new PhoneNumber(publicInfo.externalDestination, isHidden));
            }
        }

        // parse for private info if the contact is a user or local contact
        if ((alias.equals("UserContact") || alias.equals("LocalContact")) && (privateInfo != null)) {
            // Private numbers are added visible; no protection applies to them.
            if (privateInfo.defaultNumber != null && privateInfo.defaultNumber.length() > 0) {
                set.add(new PhoneNumber(privateInfo.defaultNumber, false));
            }
            if (privateInfo.mobileNumbers != null && privateInfo.mobileNumbers.length > 0) {
                for (String number : privateInfo.mobileNumbers)
                    set.add(new PhoneNumber(number));
            }
            if (privateInfo.homeNumbers != null && privateInfo.homeNumbers.length > 0) {
                for (String number : privateInfo.homeNumbers)
                    set.add(new PhoneNumber(number));
            }
            if (privateInfo.workNumbers != null && privateInfo.workNumbers.length > 0) {
                for (String number : privateInfo.workNumbers)
                    set.add(new PhoneNumber(number));
            }
        }

        //fake external contact alias
        if (alias.equals(ALIAS_FAKECONTACT_EXTERNAL) && (privateInfo.defaultNumber != null) && (privateInfo.defaultNumber.length() > 0))
            set.add(new PhoneNumber(privateInfo.defaultNumber, false));


        // The ArrayList copy preserves the set's insertion order.
        return new ArrayList<PhoneNumber>(set);  // keep order of original set (no need to sort)
    }

    /**
     * Starts from a non-empty public addressNumber; for "UserContact" and "LocalContact" with
     * privateInfo, the first non-empty of defaultNumber, mobileNumbers[0], homeNumbers[0],
     * workNumbers[0] replaces it. Example: addressNumber "200", defaultNumber "" and mobileNumbers
     * ["0611"] gives "0611". Null when nothing applies.
     */
    public String getDefaultNumber() {
        String defaultnumber = null;

        if ((publicInfo != null) && (publicInfo.addressNumber != null) && (publicInfo.addressNumber.length() > 0))
            defaultnumber = publicInfo.addressNumber;
        // private info numbers take precedence for user and local contacts
        if ((alias != null) && (alias.equals("UserContact") || alias.equals(Contact.ALIAS_FAKECONTACT_LOCAL)) && (privateInfo != null)) {
            if ((privateInfo.defaultNumber != null) && (privateInfo.defaultNumber.length() > 0)) {
                defaultnumber = privateInfo.defaultNumber;
            } else if ((privateInfo.mobileNumbers != null) && (privateInfo.mobileNumbers.length > 0)) {
                defaultnumber = privateInfo.mobileNumbers[0];
            } else if ((privateInfo.homeNumbers != null) && (privateInfo.homeNumbers.length > 0)) {
                defaultnumber = privateInfo.homeNumbers[0];
            } else if ((privateInfo.workNumbers != null) && (privateInfo.workNumbers.length > 0)) {
                defaultnumber = privateInfo.workNumbers[0];
            }
        }
        return defaultnumber;
    }

    /**
     * Public emails[0] wins; otherwise private defaultEmail when non-null, even if empty, then
     * private emails[0]; null when no source exists.
     */
    public String getDefaultEmail() {
        String defaultEmail = null;

        if ((publicInfo != null) && (publicInfo.emails != null) && (publicInfo.emails.length > 0))
            defaultEmail = publicInfo.emails[0];
        else if (privateInfo == null)
            return null;
        else if ((privateInfo.defaultEmail != null))
            defaultEmail = privateInfo.defaultEmail;
        else if ((privateInfo.emails != null) && (privateInfo.emails.length > 0))
            defaultEmail = privateInfo.emails[0];

        return defaultEmail;
    }

    public void initMatchings() {
        matchings = new Matchings();
    }

    public void initPrivateInfo() {
        privateInfo = new PrivateInfo();
    }

    /**
     * Deep copy by a JSON round trip, so edits to the copy leave this contact's privateInfo
     * untouched; a null privateInfo yields null.
     */
    public PrivateInfo clonePrivateInfo() {
        String json = new Gson().toJson(privateInfo);
        return new Gson().fromJson(json, PrivateInfo.class);
    }

    /**
     * Only "IUser" and "GroupAddress" contacts other than the current user qualify.
     */
    public boolean canBeSubstitute() {

        return ((alias.equals("IUser")) || alias.equals("GroupAddress")) &&
                !UserProfile.isMyself(contactId);
    }

    /**
     * True when the contact qualifies and one entry of substituteOf is the current user; the loop
     * stops at the first match.
     */
    public boolean isMySubstitute () {

        boolean isMySubstitute = false;
        if (canBeSubstitute() && (publicInfo != null) && (publicInfo.relations != null) && (publicInfo.relations.substituteOf != null)) {
            for (Contact c : publicInfo.relations.substituteOf) {
                if (UserProfile.isMyself(c.contactId)) {
                    Logger.d("Is my substitute ? "+ c.contactId);
                    isMySubstitute = true;
                    break;
                }
            }
            Logger.d("Is my substitute ? "+ isMySubstitute);
        }
        return isMySubstitute;
    }


    /**
     * Reads the current user's contact, rebuilds its complete substitute URI list and PUTs it
     * back, since the PUT replaces the list. Example: existing [A,B]; removing B sends [A], adding
     * C sends [A,B,C]. Success refetches this contact, which posts the updated Contact; any
     * failure posts ERROR_UPPATE_SUBSTITUE.
     */
    private void updateSubstitutes(boolean isAddMode) {

        Logger.in("isAdd mode " + isAddMode);

        UserProfile profile = UserProfile.getCurrent();
        // Without a profile nothing is requested and no event is posted.
        if (profile == null) {
            Logger.w("UserProfile is null. Cannot proceed.");
            return;
        }

        // get the substitute relations of the current user profile from the server
        final String uri = "/restletrouter/"+profile.restUriContact;
        RestClient.getInstance().executeGet(App.getAppContext(), uri, null, new RestCallback() {
            @Override
            public void onSuccess(Reader response) {

                Contact c = new Gson().fromJson(response, Contact.class);
                if ((c == null)  || (c.publicInfo == null) || (c.publicInfo.relations == null)) {
                    Logger.w("Unexpected error. no relations! throw an error. ");
                    EventBus.getDefault().post(new Error( Error.ERROR_UPPATE_SUBSTITUE) );
                    return;
                }

                Contact[] substitutes = c.publicInfo.relations.substitutes;
                // Treated as empty, so adding to a user with no substitutes sends a one-entry
                // list.
                if (substitutes == null)
                    substitutes = new Contact[0];
                List<String> uris = new ArrayList<>();
                for (Contact substitute : substitutes) {
                    // Removal matches on contactId, but what is sent are the rest URIs of the kept
                    // entries.
                    if (isAddMode || !substitute.contactId.equals(contactId))
                        uris.add(substitute.restUri);
                }
                if (isAddMode)
                    uris.add(restUri);
                Logger.d("uris length" + uris.size());

                WorkingSubstitutes newSubstitutes = new WorkingSubstitutes();
                newSubstitutes.substitutes = uris.toArray(new String [0]);

                WorkingRelations data = new WorkingRelations();
                data.relations = newSubstitutes;
                String body = new Gson().toJson(data, WorkingRelations.class);

                RestClient.getInstance().executePut(App.getAppContext(), uri, null, body, new RestCallback() {
                    @Override
                    public void onSuccess(Reader response) {
                        Logger.d("Success Added to myself as contact. Refersh current contact");
                        // This fetch also makes restUri the shared current URI used by later push
                        // events.
                        Contact.fetch(App.getAppContext(), restUri, true);  // propagate event
                    }
                    @Override
                    public void onError (Exception e) {
                        Logger.w("Unexpected error updating substitute. " +e.getMessage());
                        EventBus.getDefault().post(new Error( Error.ERROR_UPPATE_SUBSTITUE) );
                    }
                });
            }

            @Override
            public void onError (Exception e) {
                Logger.w("Unexpected error updating substitute. " +e.getMessage());
                EventBus.getDefault().post(new Error( Error.ERROR_UPPATE_SUBSTITUE) );
            }
        });

    }

    public void addToMySubstitutes() {
        updateSubstitutes(true);
    }

    public void removeFromMySubstitutes() {
        updateSubstitutes(false);
    }

    /**
     * PUTs privateInfo wrapped under "privateInfo". On success, when urlPhoto is given, the
     * contact parsed from the response is used to upload the avatar, and the contact is refetched
     * whether the upload succeeds or fails; a failed PUT posts ERROR_SYNCHRONIZE_LOCALCONTACT.
     */
    public void synchronizeLocalContact(PrivateInfo privateInfo, String urlPhoto) {

        String body = "{\"privateInfo\" :"+ new Gson().toJson(privateInfo)+"}";
        RestClient.getInstance().executePut(App.getAppContext(), "/restletrouter/" + restUri, null, body, new RestCallback() {
            @Override
            public void onSuccess(Reader response) {
                Logger.d("Success.  Refersh current contact");
                if (urlPhoto != null) {

                    Contact c = new Gson().fromJson(response, Contact.class);
                    AvatarUtils.uploadContactAvatar(App.getAppContext(), c, Uri.parse(urlPhoto), new RestCallback() {
                        @Override
                        public void onSuccess(Reader response2) {
                            Contact.fetch(App.getAppContext(), restUri, true);  // propagate event to reload
                        }
                        @Override
                        public void onError (Exception e2) {
                            // do not report error
                            Contact.fetch(App.getAppContext(), restUri, true);
                        }
                    });
                }
                else
                    Contact.fetch(App.getAppContext(), restUri, true);  // propagate event to reload

            }
            @Override
            public void onError(Exception e) {
                Logger.w("Unexpected error synchronizing with a local contact " + e.getMessage());
                EventBus.getDefault().post(new Error( Error.ERROR_SYNCHRONIZE_LOCALCONTACT) );
            }
        });

    }

    /**
     * Runs on the main thread on the static subscriber instance; it refetches the last fetched
     * contact synchronised, so the sticky Contact is refreshed. With no earlier fetch the URI is
     * null and fetch just logs.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(VeraFirebaseMessagingService.ContactUpdatedMessage message) {
        Contact.fetch(App.getAppContext(), currentContactURI, true);
    }
}
