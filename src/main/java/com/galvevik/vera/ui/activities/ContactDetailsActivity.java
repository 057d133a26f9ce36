/*
 * Shows one contact's details and the actions available on it, driven by EventBus messages.
 * onResume reads the intent extras and does one of three things: it posts a Contact the intent
 * already carries, builds and posts a placeholder for an external number, or calls Contact.fetch
 * for a URI. Each Contact event then goes through handleContactData, which stores the contact in
 * mContactData and rebuilds the name, presence, picture, substitute, favourite/VIP, import/sync,
 * action-button and phone-list views. Sticky CallState and UserProfile events keep
 * currentCallState and mEnterpriseVM current; the phone list and the call handlers read them.
 * Click handlers start calls, email, IM or Coligo, or send REST updates and flip the checkbox back
 * if the request fails.
 */
package com.galvevik.vera.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.device.LocalContactsFinderWorker;
import com.galvevik.vera.core.domain.calls.CallMaker;
import com.galvevik.vera.core.domain.calls.CallState;
import com.galvevik.vera.core.models.ApplicationCapabilities;
import com.galvevik.vera.core.models.Contact;
import com.galvevik.vera.core.models.Contacts;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.core.models.calls.Call;
import com.galvevik.vera.core.models.calls.CallLocal;
import com.galvevik.vera.core.rest.RestCallback;
import com.galvevik.vera.core.rest.RestClient;
import com.galvevik.vera.mtrxwrapper.models.MtrxRooms;
import com.galvevik.vera.ui.adapters.PhoneArrayAdapter;
import com.galvevik.vera.ui.data.CallContactShower;
import com.galvevik.vera.ui.views.CallDialog;
import com.galvevik.vera.ui.views.ProfileStateImageView;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.PopupLoadInProgress;
import com.galvevik.vera.utils.PresenceStateToColorConverter;
import com.galvevik.vera.utils.Strings;
import com.galvevik.vera.utils.Ui;

import java.io.Reader;
import java.util.Arrays;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactDetailsActivity extends BaseActivity {
    /**
     * Extra key under which onResume reads a serialized Contact, and under which the edit button
     * passes the current contact to the CRUD screen.
     */
    public static final String CONTACT_DATA = "contactsData";

    /**
     * Contact currently displayed. Only handleContactData sets it, and only when the contact and
     * its alias are non-null, so most click handlers check it for null before using it.
     */
    private Contact mContactData;
    /**
     * Builds one row per phone number. It is recreated on every handleContactData, and its rows
     * are inflated by hand into phone_list instead of being attached as an adapter.
     */
    private PhoneArrayAdapter mPhoneAdapter;
    /**
     * Last sticky CallState received. If it arrives before the contact, setupPhoneAdapter applies
     * it once the adapter exists.
     */
    private CallState currentCallState;

    /**
     * Holds the intent extras only when PICKABLE_CONTACT is true. It is handed to the phone
     * adapter and set back to null when its PICKABLE_CALLID no longer matches a call in CallState.
     */
    @Nullable
    public Bundle pickableBundle = null;
    /**
     * Enterprise voicemail number taken from the sticky UserProfile. It stays empty until a
     * profile arrives, and the call handlers treat a call displaying this number as already in
     * progress.
     */
    private String mEnterpriseVM = "";

    // Contact shown by this instance, saved in onPause and restored in onResume
    private HashMap<Integer, Contact> contactMap = new HashMap<>();

    //region lifecycle


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.in();
        setContentView(R.layout.activity_contact_details);

        // Setup toolbar
        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(this, R.string.title_fragment_contact_details);

        // initView hides the favourite, VIP and separator views and shows the dot loader until the
        // first Contact event reaches handleContactData.
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // contactMap only ever holds this instance's key. When it is non-empty, the contact saved
        // by onPause is redrawn at once, before the intent is processed again; a saved null is
        // ignored by handleContactData.
        if (contactMap.size() > 0) {
            handleContactData(contactMap.get(hashCode()));
        }
        // Get contact from intent extra
        Bundle extraData = getIntent().getExtras();
        // The extras are read again on every resume, so the contact is posted or fetched again
        // each time the screen returns to the foreground.
        if (extraData != null) {
            // check for pickable intent
            boolean isPickAble = extraData.getBoolean("PICKABLE_CONTACT", false);
            // Keeping the whole extras bundle only in pick mode lets the toolbar and the phone
            // adapter know the screen was opened to pick a number; in every other case the bundle
            // is null.
            this.pickableBundle = !isPickAble ? null : extraData;

            if (this.pickableBundle != null) {
                Ui.setToolbarTitleAction(this,
                        this.pickableBundle,
                        getResources().getString(R.string.title_fragment_contact_details));
            }

            // Three sources are tried in order: a serialized Contact under CONTACT_DATA, then a
            // CONTACT_URI starting with EXTERNAL_CONTACT together with name and number extras,
            // then any other CONTACT_URI to fetch. Posting the contact instead of calling
            // handleContactData directly sends it down the same subscriber path as fetched
            // contacts.
            Contact contactData = (Contact) extraData.getSerializable(CONTACT_DATA);
            if (contactData != null) {
                EventBus.getDefault().post(contactData);
            } else {
                String contactUri = extraData.getString("CONTACT_URI");

                if (contactUri != null) {
                    if (contactUri.startsWith("EXTERNAL_CONTACT")) {
                        String name = extraData.getString("name", "");
                        String number = extraData.getString("number", "");

                        // An empty name falls back to the number. For example, name "" with number
                        // "0123" gives a placeholder displayed as "0123".
                        Contact externalContact = Contact.createFakeExternalContact(number, TextUtils.isEmpty(name)?number:name);

                        EventBus.getDefault().post(externalContact);
                        // The search result comes back as a Contacts event.
                        // onMessageEvent(Contacts) forwards a single matching UserContact, which
                        // then replaces this placeholder on screen.
                        Contacts.fetchSearch(getBaseContext(), number);
                    } else {
                        Contact.fetch(this, contactUri, true);
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved under this instance's hashCode so that onResume can redraw it before fresh intent
        // data arrives. A null contact is stored as null.
        contactMap.put(this.hashCode(), this.mContactData);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Contact.destroy is given the same activity that onResume passes to Contact.fetch.
        Contact.destroy(this);
        this.pickableBundle = null;
        this.mContactData = null;
        this.mPhoneAdapter = null;
        this.currentCallState = null;
        contactMap.clear();
    }
    //endregion

    private void initView() {
        // INVISIBLE rather than GONE keeps the favourite and VIP slots taking up layout space
        // while the contact loads.
        findViewById(R.id.favorite_layout).setVisibility(View.INVISIBLE);
        findViewById(R.id.vip_button).setVisibility(View.INVISIBLE);
        findViewById(R.id.line).setVisibility(View.INVISIBLE);
        findViewById(R.id.dot_loader).setVisibility(View.VISIBLE);
    }

    //region onMessageEvent

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onMessageEvent(UserProfile userProfile) {
        // Because the subscription is sticky, the last profile posted is delivered on
        // registration, so the voicemail number is known even if the profile was posted before
        // this screen existed.
        mEnterpriseVM = userProfile.ent.enterpriseVM;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CallContactShower.ShowCallDialogMessage showCallDialogMessage) {
        CallDialog.showCallDialog(this, showCallDialogMessage);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CallContactShower.HideCallDialogMessage hideCallDialogMessage) {
        CallDialog.hide();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(@NonNull Contact.Error contactError) {
        // Only substitute-update and unexpected errors are handled. The spinner is removed and the
        // checkbox goes back to the contact's stored substitute state, which undoes the optimistic
        // toggle made in onSubstituteClick. Every other error type is ignored.
        switch (contactError.type) {
            case Contact.Error.ERROR_UPPATE_SUBSTITUE:
            case Contact.Error.ERROR_UNEXPECTED:
                showLoadingSubstitute(false);
                ((CheckBox) findViewById(R.id.substitute_button)).setChecked(mContactData.isMySubstitute());
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(@NonNull Contact.Success success) {
        switch (success.type) {
            // Any SUCCESS_CONTACT_DELETED event closes the screen; other success types are
            // ignored.
            case Contact.Success.SUCCESS_CONTACT_DELETED:
                finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(@NonNull Contact contact) {
        // Every Contact posted on the bus is shown here, whatever its source; handleContactData
        // drops contacts whose alias is null.
        handleContactData(contact);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(@NonNull Contacts contacts) {
        if (contacts.count == 0) { // Just ignoring this request if there is no result
            return;
        }
        // Only a TYPE_SEARCH_ONALL result with exactly one item, which must be a UserContact that
        // has an externalID, is forwarded. A search returning two items, or one LocalContact,
        // leaves the external placeholder on screen.
        if (contacts.typeRequest == Contacts.TYPE_SEARCH_ONALL && contacts.items.length == 1 && "UserContact".equals(contacts.items[0].alias) && contacts.items[0].privateInfo.externalID != null) {
            EventBus.getDefault().post(contacts.items[0]);
        }
    }

    /**
     * Rebuilds every contact-dependent view from the given contact, so it can run many times as
     * onResume, the search and fetches post new versions. A null contact or alias leaves both the
     * screen and mContactData unchanged.
     */
    private void handleContactData(@Nullable Contact contact) {
        if (contact != null && contact.alias != null) {
            mContactData = contact;

            // Capabilities are read again on every call, so a change takes effect at the next
            // contact event.
            boolean isImportContactEnabled = new ApplicationCapabilities(this).isContactImportSupported();
            boolean isGroupAsFavoriteEnabled = new ApplicationCapabilities(this).isGroupAsFavoriteSupported();
            // The alias string selects the kind of contact, and the flags below decide which
            // optional sections appear.
            boolean isLocalContact = "LocalContact".equals(mContactData.alias);
            boolean isExchangeContact = "IUser".equals(mContactData.alias);
            boolean isUserContact = "UserContact".equals(mContactData.alias);
            boolean isExchangeOrUserContact = isExchangeContact || isUserContact;
            // Both group aliases count as groups, but a group only gets the favourite toggle when
            // the group-as-favourite capability is on.
            boolean isGroup = "GroupAddress".equals(mContactData.alias) || "ACDGroupAddress".equals(mContactData.alias);
            boolean isSharedPrivateContact = "shared".equals(mContactData.visibility);

            // Turns off the picture spinner that the import and sync buttons switch on, so a
            // refreshed contact ends the loading state.
            showProfilePictureLoading(false);

            findViewById(R.id.dot_loader).setVisibility(View.GONE);
            findViewById(R.id.line).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.name)).setText(mContactData.displayName);
            findViewById(R.id.secret_icon).setVisibility(
                    mContactData.publicInfo != null && mContactData.publicInfo.isHidden ? View.VISIBLE : View.GONE
            );

            // Presence views need publicInfo, and they are never filled for user or local
            // contacts.
            if (!isUserContact && !isLocalContact && mContactData.publicInfo != null)
                setupLayoutPresenceState();

            // Setup profile image
            ImageView picture = findViewById(R.id.profile_image);
            // Without a photo URL the bundled placeholder drawable is shown instead.
            if (mContactData.publicInfo != null && mContactData.publicInfo.urlPhoto != null) {
                Ui.setImageView(this, picture, mContactData.publicInfo.urlPhoto);
            } else {
                picture.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.profile_placeholder, getTheme()));
            }

            // The substitute spinner is reset first, then the checkbox is read again from the
            // contact.
            showLoadingSubstitute(false);
            setupLayoutSubstitute();
            setupFavoriteAndVipLayout(
                    isExchangeOrUserContact,
                    isSharedPrivateContact,
                    isGroupAsFavoriteEnabled && isGroup
            );
            // Import and sync offers appear only when the import capability is on. A LocalContact
            // gets the import offer, while an already imported contact may get the sync offer.
            if (isImportContactEnabled) {
                if (isLocalContact) {
                    setupLayoutImportContact(true);
                } else if (mContactData.isLocalContactImported()) {
                    setupLayoutImportContact(false);
                }
            }

            // Buttons and phone rows come last. setupPhoneAdapter also applies any CallState that
            // arrived earlier.
            setupButtonsView();
            setupPhoneAdapter();

        }
    }

    // this event concerns IM launched by ContactDetailActivity
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxRooms.NewRoomCreated newRoom) {
        Logger.d("RCV NewRoomCreated");

        // Closes the progress popup opened by startMtrDirectChat. On success the new room opens;
        // on error a generic error popup is shown.
        PopupLoadInProgress.hide();
        if (newRoom.hasError) {
            Logger.d("room cannot be created.");
            ErrorManager.showPopup(App.getAppContext(), R.string.mtrx_error_generic, "", ErrorManager.ErrorLevel.ERROR);
        } else {
            NavigateTo.roomMessagesActivity(this, newRoom.roomId);
        }
    }

    //endregion onMessageEvent

    //region layout setup

    private void setupLayoutPresenceState() {
        // Setup presence state
        Strings.PresenceState presenceState;
        String label;


        // The label is hidden when the parsed state is AVAILABLE and shown otherwise. Its colour
        // and the ProfileStateImageView follow the same parsed state.
        label = Strings.getPresenceStateLabel(this, mContactData.publicInfo.presenceState);
        TextView availability = (TextView) findViewById(R.id.availability);
        if (Strings.getPresenceState(mContactData.publicInfo.presenceState).equals(Strings.PresenceState.AVAILABLE)) {
            availability.setVisibility(View.GONE);
        } else {
            availability.setText(label);
            availability.setVisibility(View.VISIBLE);
        }

        // Setup profile state
        ProfileStateImageView profileState = findViewById(R.id.profile_color);
        presenceState = Strings.getPresenceState(mContactData.publicInfo.presenceState);
        availability.setTextColor(PresenceStateToColorConverter.getColorResource(this, presenceState));
        profileState.setState(presenceState);

        // Also display custom status
        TextView customStatus = findViewById(R.id.custom_status);
        // The custom status is made visible every time, even when its text is empty or null.
        customStatus.setText(mContactData.publicInfo.customPresenceState);
        customStatus.setVisibility(View.VISIBLE);

        //Setup next presence state
        TextView nextStatus = findViewById(R.id.next_status);
        // The next calendar state is shown only when its formatted label differs from the
        // localised no-events string, so both strings must come from the same resources for the
        // comparison to work.
        label = Strings.getNextPresenceStateTimeString(this, mContactData.nextCalendarPresenceState, mContactData.timeNextCalendarPresenceState);
        if (!label.equals(getString(R.string.text_nextPresenceState_NO_EVENTS))) {
            nextStatus.setText(label);
            nextStatus.setVisibility(View.VISIBLE);
        } else {
            nextStatus.setVisibility(View.GONE);
        }

    }


    private void setupLayoutSubstitute() {
        ((CheckBox) findViewById(R.id.substitute_button)).setChecked(mContactData.isMySubstitute());
        if (mContactData.canBeSubstitute()) {
            findViewById(R.id.substitute_layout).setOnClickListener(this::onSubstituteClick);
            findViewById(R.id.substitute_layout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.substitute_layout).setVisibility(View.GONE);
        }
    }

    private void setupFavoriteAndVipLayout(
            boolean isExchangeOrUserContact,
            boolean isSharedPrivateContact,
            boolean isGroupAsFavoriteEnabled) {

        // A missing privateInfo counts as neither favourite nor VIP.
        final boolean isFavorite = mContactData.privateInfo != null && mContactData.privateInfo.starred;
        final boolean isVIP = mContactData.privateInfo != null && mContactData.privateInfo.applyVipService;
        ((CheckBox) findViewById(R.id.favorite_button)).setChecked(isFavorite);
        ((CheckBox) findViewById(R.id.vip_button)).setChecked(isVIP);
        // The favourite toggle appears for an IUser or UserContact that is not shared, or for a
        // group when group favourites are enabled. The VIP toggle appears for any IUser or
        // UserContact, shared ones included.
        if ((isExchangeOrUserContact && !isSharedPrivateContact) || isGroupAsFavoriteEnabled) {
            findViewById(R.id.favorite_layout).setOnClickListener(this::onFavoriteClick);
            findViewById(R.id.favorite_layout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.favorite_layout).setVisibility(View.INVISIBLE);
        }
        if (isExchangeOrUserContact) {
            // The VIP listener sits on the checkbox itself, unlike the favourite listener, which
            // sits on the surrounding layout. A CompoundButton toggles its own state before
            // calling its click listener, so onVIPClicked reads a state that has already changed.
            findViewById(R.id.vip_button).setOnClickListener(this::onVIPClicked);
            findViewById(R.id.vip_button).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.vip_button).setVisibility(View.INVISIBLE);
        }
    }

    private void setupLayoutImportContact(boolean isLocalContact) {
        // Both offers start hidden and at most one is shown: import for a local contact, or sync
        // for an imported contact whose fields differ from the device copy.
        findViewById(R.id.import_layout).setVisibility(View.GONE);
        findViewById(R.id.sync_layout).setVisibility(View.GONE);
        if (isLocalContact) {
            findViewById(R.id.explanation_import).setOnClickListener(v -> {
                findViewById(R.id.import_layout).setVisibility(View.GONE);

                // Start loading
                showProfilePictureLoading(true);

                // Sends the contact's private info and its photo URL, if any. The picture spinner
                // stays on until the next contact event.
                Contacts.importLocalContact(
                        mContactData.privateInfo, mContactData.publicInfo != null ? mContactData.publicInfo.urlPhoto : null);
            });
            ((Button) findViewById(R.id.explanation_import)).setText(String.format(getString(R.string.contact_detail_localcontact_import_text), getString(R.string.application_name)));
            findViewById(R.id.import_layout).setVisibility(View.VISIBLE);

        } else {
            // Local contact must be recovered to compare data with imported contact
            Contact localContact = LocalContactsFinderWorker.getLocalContactByLookUpKey(this, mContactData.privateInfo.externalID);
            // If no device contact has this lookup key, there is nothing to compare, so neither
            // offer is shown.
            if (localContact == null)
                return;

            boolean isOnlySynchronizationNeeded = false;
            // A field counts as changed only when the stored value is non-null and differs from
            // the device value. For example, stored firstName "A" against device "B" offers sync,
            // while a null stored lastName never does. Arrays are compared element by element with
            // Arrays.equals.
            if (
                    (mContactData.privateInfo.lastName != null && !mContactData.privateInfo.lastName.equals(localContact.privateInfo.lastName))
                            || (mContactData.privateInfo.firstName != null && !mContactData.privateInfo.firstName.equals(localContact.privateInfo.firstName))
                            || (mContactData.privateInfo.defaultNumber != null && !mContactData.privateInfo.defaultNumber.equals(localContact.privateInfo.defaultNumber))
                            || (mContactData.privateInfo.mobileNumbers != null && !Arrays.equals(mContactData.privateInfo.mobileNumbers, localContact.privateInfo.mobileNumbers))
                            || (mContactData.privateInfo.defaultEmail != null && !mContactData.privateInfo.defaultEmail.equals(localContact.privateInfo.defaultEmail))
                            || (mContactData.privateInfo.emails != null && !Arrays.equals(mContactData.privateInfo.emails, localContact.privateInfo.emails))) {
                isOnlySynchronizationNeeded = true;
            }

            if (isOnlySynchronizationNeeded) {
                findViewById(R.id.explanation_sync).setOnClickListener(v -> {
                    // Sync sends the device copy of the private info but keeps this contact's
                    // starred flag, so syncing never unstars it.
                    Contact.PrivateInfo localUpdatedPrivateInfo = localContact.clonePrivateInfo();
                    localUpdatedPrivateInfo.starred = (mContactData.privateInfo != null ? mContactData.privateInfo.starred : false);

                    findViewById(R.id.sync_layout).setVisibility(View.GONE);

                    // Start loading
                    showProfilePictureLoading(true);
                    // The device photo is read by lookup key when the button is clicked, not when
                    // the layout is set up.
                    mContactData.synchronizeLocalContact(
                            localUpdatedPrivateInfo, LocalContactsFinderWorker.getLocalContactPhotoByLookUpKey(ContactDetailsActivity.this, mContactData.privateInfo.externalID));
                });
                ((Button) findViewById(R.id.explanation_sync)).setText(String.format(getString(R.string.contact_detail_localcontact_synchronize_text), getString(R.string.application_name)));
                findViewById(R.id.sync_layout).setVisibility(View.VISIBLE);
            }
        }
    }

    private void setupButtonsView() {
        boolean hasEmail = mContactData.getDefaultEmail() != null;
        boolean isExchangeContact = "IUser".equals(mContactData.alias);
        boolean isSpeedDial = "SpeedDial".equals(mContactData.alias);
        boolean isIVRService = "IVRService".equals(mContactData.alias);
        boolean isSecureCallAllow = CallMaker.getInstance().canSecureCall() && mContactData.isSoftphoneSecureAllowed;
        boolean hasSpecificNumber = mContactData.publicInfo != null && mContactData.publicInfo.addressNumber != null;
        // Calling needs a public addressNumber and is ruled out for SpeedDial and IVRService
        // contacts; the voicemail row uses this flag.
        boolean isCallAllow = hasSpecificNumber && !isSpeedDial && !isIVRService;
        boolean isExternalContact = "EXTERNAL_CONTACT".equals(mContactData.alias);
        // Only your own UserContacts with no external provider and no shared visibility may be
        // edited or deleted.
        boolean isCrudAllow = "UserContact".equals(mContactData.alias) && mContactData.privateInfo.externalProvider == null && !"shared".equals(mContactData.visibility);
        // IM needs a current profile and a contact who is not yourself, and either Matrix must be
        // allowed or the contact must be an IUser.
        boolean isIMAllow = UserProfile.getCurrent() != null && !UserProfile.isMyself(mContactData.contactId) && (mContactData.isMatrixAllowed() || isExchangeContact);

        // Setup edit contact buttons view
        findViewById(R.id.crud_layout).setVisibility(isCrudAllow ? View.VISIBLE : View.GONE);
        // Edit passes the current contact, serialized under CONTACT_DATA, to the CRUD screen.
        findViewById(R.id.edit_contact).setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            bundle.putSerializable(CONTACT_DATA, mContactData);
            NavigateTo.contactCrudActivity(view.getContext(), bundle);
        });

        findViewById(R.id.delete_contact).setOnClickListener(view -> {
            new AlertDialog.Builder(view.getContext(), android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar)
                    .setMessage(view.getContext().getString(R.string.new_contact_delete_message))
                    .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                    .setPositiveButton(R.string.ok, (dialog, which) -> {
                        // Deletion is requested by restUri. The screen closes only when a
                        // SUCCESS_CONTACT_DELETED event arrives.
                        Contacts.deleteUserContact(mContactData.restUri);
                        dialog.dismiss();
                    })
                    .create()
                    .show();
        });

        // Setup buttons layout
        View contactViewLayout = findViewById(R.id.layout_4_buttons);
        contactViewLayout.setVisibility(View.VISIBLE);

        // handle visibility of corresponding layout/buttons

        // importContact (externalContact by consequence)
        ((Button) findViewById(R.id.import_contact_text)).setText(String.format(getString(R.string.explanation_icon_import_contact), getString(R.string.application_name)));
        // The import button is shown only for contacts whose alias is EXTERNAL_CONTACT.
        findViewById(R.id.import_contact_layout).setVisibility(isExternalContact ? View.VISIBLE : View.GONE);
        findViewById(R.id.import_contact_text).setOnClickListener(view -> onImportContact());

        // Coligo
        if (mContactData.isColigoAllowed) {
            // The Coligo label is formatted only when Coligo is allowed; the listener below is
            // attached even when the row is hidden.
            String coligo_label = String.format(getString(R.string.explanation_icon_join_video_coligo), getString(R.string.coligo_naming));
            ((TextView) findViewById(R.id.explanation_icon_join_video_coligo)).setText(coligo_label);
        }
        contactViewLayout.findViewById(R.id.join_meeting_coligo).setVisibility(mContactData.isColigoAllowed ? View.VISIBLE : View.GONE);
        contactViewLayout.findViewById(R.id.join_meeting_coligo_button).setOnClickListener(this::onJoinColigoMeeting);

        // IM
        contactViewLayout.findViewById(R.id.im_layout).setVisibility(isIMAllow ? View.VISIBLE : View.GONE);
        contactViewLayout.findViewById(R.id.im_layout).setOnClickListener(view -> onIMClicked());

        // Send Email
        contactViewLayout.findViewById(R.id.email_layout).setVisibility(hasEmail ? View.VISIBLE : View.GONE);
        contactViewLayout.findViewById(R.id.email_layout).setOnClickListener(this::onEmailClicked);

        // Voicemail
        contactViewLayout.findViewById(R.id.voicemail_layout).setVisibility(isCallAllow ? View.VISIBLE : View.GONE);
        contactViewLayout.findViewById(R.id.voicemail_layout).setOnClickListener(this::onVoiceMailClicked);
    }
    //endregion layout setup

    private void onImportContact() {
        // Reuses the EXTERNAL_CONTACT extras format that onResume reads, so the CRUD screen
        // receives the display name and default number. This screen then finishes.
        Bundle bundle = new Bundle();
        bundle.putString("CONTACT_URI", "EXTERNAL_CONTACT");
        bundle.putString("name", mContactData.displayName);
        bundle.putString("number", mContactData.privateInfo.defaultNumber);

        NavigateTo.contactCrudActivity(this, bundle);
        finish();
    }

    private void setupPhoneAdapter() {

        // Rows are built with a null convertView and parent. Existing rows are removed first so
        // that repeated contact events do not duplicate them.
        mPhoneAdapter = new PhoneArrayAdapter(this, mContactData, mContactData.getPhoneNumbers(), pickableBundle);

        LinearLayout phoneList = findViewById(R.id.phone_list);
        phoneList.removeAllViews();
        for (int i = 0, count = mPhoneAdapter.getCount(); i < count; i++) {
            phoneList.addView(mPhoneAdapter.getView(i, null, null));
        }

        if (currentCallState != null) {
            setCurrentCallState(currentCallState);
        }

    }

    private void showLoadingSubstitute(boolean enable) {
        // The spinner and checkbox swap places; INVISIBLE keeps the checkbox's space while
        // loading.
        findViewById(R.id.substitute_button).setVisibility(enable ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.substitute_loading).setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    private void showProfilePictureLoading(boolean enable) {
        findViewById(R.id.profile_image).setVisibility(enable ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.profile_image_dot_loader).setVisibility(enable ? View.VISIBLE : View.GONE);
    }


    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onMessageEvent(CallState callState) {

        // Only stored here. The phone list picks it up the next time setupPhoneAdapter runs.
        currentCallState = callState;
        // check whether the contact come from not existing callId
        if (this.pickableBundle != null) {
            // If the call this screen was picking a number for no longer exists, pick mode is
            // dropped and the toolbar shows the dial title instead.
            String callId = this.pickableBundle.getString("PICKABLE_CALLID");
            if (CallState.initialize().getCall(callId) == null) {
                this.pickableBundle = null;
                Ui.setToolbarTitleAction(this,
                        getResources().getString(R.string.title_fragment_dial).toUpperCase(),
                        true);
            }
        }
    }


    private void setCurrentCallState(CallState callState) {

        // Marks ongoing calls in the adapter, then redraws all rows the same way setupPhoneAdapter
        // does.
        mPhoneAdapter.setCallOngoing(callState.getCalls());

        // redraw content
        LinearLayout phoneListEl = findViewById(R.id.phone_list);
        phoneListEl.removeAllViews();
        for (int i = 0, count = mPhoneAdapter.getCount(); i < count; i++) {
            phoneListEl.addView(mPhoneAdapter.getView(i, null, null));
        }
    }

    //region onClick

    private void onIMClicked() {
        UserProfile userProfile = UserProfile.getCurrent();
        if (UserProfile.getCurrent() == null) {
            Logger.w("UserProfile current is null. Unexpected Cannot determine if IM is Matrix or Istra one");
            ErrorManager.showPopup(App.getAppContext(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
        } else {
            // With Matrix, a one-to-one room opens only if the contact allows Matrix; otherwise
            // the click does nothing. Without Matrix, the messages screen opens with the contact
            // id, default number and name.
            if (userProfile.isMatrixSupported) {
                if (mContactData.isMatrixAllowed()) {
                    startMtrDirectChat(mContactData.externalServices.Matrix.userID);
                }
            } else {
                NavigateTo.messagesActivity(
                        this,
                        mContactData.contactId,
                        mContactData.getDefaultNumber(),
                        false,
                        mContactData.displayName
                );
            }
        }

    }

    private void startMtrDirectChat(String mUserId2) {
        // The popup stays until the NewRoomCreated event hides it.
        PopupLoadInProgress.show(this);
        MtrxRooms.createOneToOneRoom(mUserId2);
    }

    public void onSecureCallClicked(View view) {
        if (mContactData == null) {
            Logger.w("Cannot execute a secure call on this contact. Contact is null. The button should not be visible");
            return;
        }

        // The number is chosen in this order: softphoneSecurePhoneNumber, then
        // publicInfo.addressNumber. If neither exists, nothing happens.
        String softphoneSecurePhoneNumber = null;
        if (mContactData.softphoneSecurePhoneNumber != null) {
            softphoneSecurePhoneNumber = mContactData.softphoneSecurePhoneNumber;
        } else {
            if (mContactData.publicInfo != null) {
                if (mContactData.publicInfo.addressNumber != null) {
                    softphoneSecurePhoneNumber = mContactData.publicInfo.addressNumber;
                }
            }

        }

        if (softphoneSecurePhoneNumber == null) {
            Logger.w("Cannot execute a secure call on this contact. The button should not be visible ");
            return;
        }

        // Any call showing the contact's default number or the voicemail number, or tied to this
        // contact, stops a new call from being placed. Only a secured call opens the call screen;
        // otherwise the click ends there.
        for (Call call : CallState.initialize().getCalls()) {
            boolean sameCallNumber = call.displayedNumber.equals(mContactData.getDefaultNumber()) || call.displayedNumber.equals(mEnterpriseVM);
            boolean sameContact = call.getContact() != null && call.getContact().contactId.equals(mContactData.contactId);
            // Go to Call activity if there is already a call in progress with this contact, direct or conference
            if (sameCallNumber || sameContact) {
                if (call.isSecuredCall()) {
                    // Go to call activity
                    NavigateTo.groupCallControlActivity(this);
                }
                return;
            }
        }

        // The last argument is true here, whereas onVoiceMailClicked passes false.
        CallLocal newCall = CallLocal.createOutgoingCall(softphoneSecurePhoneNumber, 511, mContactData, true);
        CallMaker callMaker = CallMaker.getInstance();
        callMaker.makeCall(newCall);
        Ui.blockButtonInputTemporarily(view);
    }

    public void onJoinColigoMeeting(View view) {
        if (mContactData == null) {
            Logger.w("Contact is null. Unexpected!");
            return;
        }


        // Opens the Coligo URL with ACTION_VIEW; a null URL does nothing.
        String coligoUrl = mContactData.externalServices.Coligo.coligoUrl;
        if (coligoUrl != null) {
            Uri responseUri = Uri.parse(coligoUrl);

            final Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(responseUri);
            startActivity(intent);
        }
    }


    public void onEmailClicked(View view) {
        if (mContactData == null) {
            Logger.w("mCurrent contact is null. This is unexpected");
            ErrorManager.showPopup(this, R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
            return;
        }

        // Analytics is logged before the email address is checked.
        FirebaseHandler.logAnalytics(this, "send_email");

        if (mContactData.getDefaultEmail() == null) {
            Logger.w("Cannot send an email to this contact. The button should not be visible ");
        }
        String TO[] = {mContactData.getDefaultEmail()};
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("*/*");
        send.putExtra(Intent.EXTRA_EMAIL, TO);
        if (send.resolveActivity(getPackageManager()) != null) {
            startActivity(send);
        }
        Ui.blockButtonInputTemporarily(view);

    }

    public void onVoiceMailClicked(View view) {


        // Requires the same public addressNumber as isCallAllow, which controls whether the
        // voicemail row is visible.
        if (mContactData == null || mContactData.publicInfo == null || mContactData.publicInfo.addressNumber == null) {
            Logger.w("Cannot call contact. The button should not be visible ");
            return;
        }

        // Any call showing the voicemail number, or tied to this contact, opens the call screen
        // instead of placing a new call.
        for (Call call : CallState.initialize().getCalls()) {
            // Go to Call activity if there is already a call in progress with this contact, direct or conference
            boolean sameCallNumber = call.displayedNumber.equals(mEnterpriseVM);
            boolean sameContact = call.getContact() != null && call.getContact().contactId.equals(mContactData.contactId);
            if (sameCallNumber || sameContact) {
                NavigateTo.groupCallControlActivity(this);

                return;
            }
        }

        // Dials publicInfo.addressNumber with the last argument false.
        CallLocal newCall = CallLocal.createOutgoingCall(mContactData.publicInfo.addressNumber, 513, mContactData, false);
        CallMaker callMaker = CallMaker.getInstance();
        callMaker.makeCall(newCall);
        Ui.blockButtonInputTemporarily(view);


    }

    public void onSubstituteClick(@NonNull View view) {
        if (mContactData == null) {
            Logger.w("mCurrent contact is null. This is unexpected");
            ErrorManager.showPopup(this, R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
            return;
        }
        // Optimistic toggle: the box flips at once and the spinner shows. A substitute error event
        // resets both from the stored state, and the next contact event clears the spinner.
        showLoadingSubstitute(true);
        // The clicked view is substitute_layout, so the checkbox is looked up inside it.
        CheckBox substitute = view.findViewById(R.id.substitute_button);
        substitute.setChecked(!substitute.isChecked());
        if (substitute.isChecked()) {
            mContactData.addToMySubstitutes();
        } else {
            mContactData.removeFromMySubstitutes();
        }
    }

    public void onFavoriteClick(@NonNull View view) {
        if (mContactData == null) {
            Logger.w("mCurrent contact is null. This is unexpected");
            ErrorManager.showPopup(this, R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
            return;
        }


        // The click lands on favourite_layout, so the checkbox is toggled by hand before the
        // request is sent.
        CheckBox box = view.findViewById(R.id.favorite_button);
        box.setChecked(!box.isChecked());

        // The body is {"privateInfo":{"starred":<new state>}}, sent as a PUT to /restletrouter/
        // followed by the contact's restUri.
        JSONObject params = new JSONObject();
        try {
            params.put("privateInfo", new JSONObject().put("starred", box.isChecked()));
        } catch (JSONException e) {
            Logger.e(e.getMessage());
        }
        RestClient.getInstance().executePut(this, "/restletrouter/" + mContactData.restUri, null, params.toString(), new RestCallback() {
            // Success keeps the optimistic state; mContactData.privateInfo.starred is not updated
            // here.
            @Override
            public void onSuccess(Reader result) {

            }

            @Override
            public void onError(Exception e) {
                Logger.d(e.getMessage());
                // On error the box is flipped back on the UI thread. For example, a box the click
                // turned from unchecked to checked becomes unchecked again.
                Ui.runOnUiThread(ContactDetailsActivity.this.getBaseContext(), () -> box.setChecked(!box.isChecked()));
            }
        });
    }

    private void onVIPClicked(@NonNull View view) {
        if (mContactData == null) {
            Logger.w("mCurrent contact is null. This is unexpected");
            ErrorManager.showPopup(App.getAppContext(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
            return;
        }

        // The CheckBox has already toggled itself when this listener runs, so its current state is
        // the one requested.
        CheckBox vipBox = (CheckBox) view;

        JSONObject params = new JSONObject();
        try {
            // The body has the same shape as the favourite request, but with applyVipService as
            // the key.
            params.put("privateInfo", new JSONObject().put("applyVipService", vipBox.isChecked()));
        } catch (JSONException e) {
            Logger.e(e.getMessage());
        }
        RestClient.getInstance().executePut(App.getAppContext(), "/restletrouter/" + mContactData.restUri, null, params.toString(), new RestCallback() {
            @Override
            public void onSuccess(Reader result) {
                Logger.d("set vip");
            }

            @Override
            public void onError(Exception e) {
                Logger.d(e.getMessage());
                // On failure the checkbox is flipped back to its state before the click.
                Ui.runOnUiThread(App.getAppContext(), () -> vipBox.setChecked(!vipBox.isChecked()));
            }
        });


    }

    //endregion onclick
}
