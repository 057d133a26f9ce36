/*
 * A RecyclerView adapter that lists Contact objects and binds each row's name, presence, photo,
 * company or title, search highlights and a call button. Contacts come in through setContacts,
 * addContacts and addLocalContacts, or through setContent and addContentToRange, which fill
 * page-sized ranges of placeholder slots. Each of these tells the scroll listener that loading is
 * done and then refreshes the whole list. The ids list holds the external IDs of imported local
 * contacts so that the same people are not added twice. Row clicks and call-button clicks post
 * EventBus messages or start call actions, and they read the ongoing calls and a pickable bundle
 * from the hosting ContactsActivity.
 */
package com.galvevik.vera.ui.adapters;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.core.domain.calls.CallState;
import com.galvevik.vera.core.models.Contact;
import com.galvevik.vera.core.models.Contacts;
import com.galvevik.vera.core.models.Settings;
import com.galvevik.vera.core.models.calls.Call;
import com.galvevik.vera.ui.activities.ContactsActivity;
import com.galvevik.vera.ui.data.CallContactShower;
import com.galvevik.vera.ui.data.ContactShower;
import com.galvevik.vera.ui.views.ProfileStateImageView;
import com.galvevik.vera.utils.CallsUtils;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.PresenceStateToColorConverter;
import com.galvevik.vera.utils.Strings;
import com.galvevik.vera.utils.Ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ContactRecyclerViewAdapter extends RecyclerView.Adapter<ContactRecyclerViewAdapter.ViewHolder> {

    /**
     * Constructor
     *
     * @param listener the listener notified when loading is done.
     */
    public ContactRecyclerViewAdapter(UpdatingRangeRecyclerViewScrollListener listener) {
        mListener = listener;
        // Stable ids are turned on, but getItemId returns the position, so an id belongs to a slot
        // rather than to a contact.
        setHasStableIds(true);
    }

    /**
     * Modify the values in the adapter
     *
     * @param items Contacts
     */
    public void setContacts(Contacts items) {
        // A Contacts object with a null items array leaves the list and listener untouched.
        // Otherwise the list and ids are rebuilt from scratch, and the listener receives the page
        // length.
        if (items.items != null) {
            mValues = new ArrayList<>();
            mValues.addAll(Arrays.asList(items.items));
            ids.clear();
            for (Contact item : items.items) {
                if (item.isLocalContactImported()) {
                    ids.add(item.privateInfo.externalID);
                }
            }
            // Here the listener gets the number of items just set, while addContacts and
            // addLocalContacts pass the total list size.
            mListener.onLoadingDone(items.items.length);
            notifyDataSetChanged();
        }
    }

    /**
     * Add more values at the end of the list
     *
     * @param items the Contacts to be added
     */
    public void addContacts(Contacts items) {
        if (mValues == null) {
            mValues = new ArrayList<>();
        }

        // A page is appended only while the loaded size does not exceed items.count. For example,
        // with 50 rows loaded and a count of 40, the page is ignored and neither the listener nor
        // the view is notified. Unlike setContacts, ids is extended here and not cleared.
        if (items.items != null && mValues.size() <= items.count) {
            mValues.addAll(Arrays.asList(items.items));
            for (Contact item : items.items) {
                if (item.isLocalContactImported()) {
                    ids.add(item.privateInfo.externalID);
                }
            }
            mListener.onLoadingDone(mValues.size());
            notifyDataSetChanged();
        }
    }

    /**
     * Add local contacts at the end of the list, skipping those already imported
     *
     * @param items the Contacts to be added
     */
    public void addLocalContacts(ArrayList<Contact> items) {
        if (mValues == null) {
            mValues = new ArrayList<>();
        }

        // When the list is empty, every local contact is added without checking ids. Otherwise
        // contacts whose external ID is already in ids are removed from the caller's own list
        // before it is appended, so the argument is changed.
        if (mValues.size() == 0) {
            mValues.addAll(items);
        } else {
            for (Iterator<Contact> iterator = items.iterator(); iterator.hasNext(); ) {
                Contact contact = iterator.next();
                if (contact.privateInfo != null &&
                        contact.privateInfo.externalID != null &&
                        ids.indexOf(contact.privateInfo.externalID) != -1) {
                    iterator.remove();
                }
            }
            mValues.addAll(items);
        }
        mListener.onLoadingDone(mValues.size());
        notifyDataSetChanged();
    }


    public List<Contact> getmValues() {
        // Returns a copy, so changes to the result do not reach the adapter.
        return new ArrayList(mValues);
    }

    public void setmValues(List<Contact> items) {
        // A null argument becomes an empty list. Nothing is notified here, so the caller must
        // refresh the view itself.
        mValues = items == null ? new ArrayList(0) : new ArrayList<>(items);
    }

    /**
     * Clear the list of all items
     */
    public void clear() {
        mValues.clear();
        // Only the rows and the listener are reset. ids keeps its entries.
        mListener.reset();
        notifyDataSetChanged();
    }

    public void setSearchText(String text) {
        // Only the field is stored. The highlight appears when bind next runs for a row, so a
        // refresh is needed to show it.
        searchText = text;
    }


    @NonNull
    List<String> ids = new ArrayList<>();
    @Nullable
    private List<Call> mCallsOngoing = null;
    private List<Contact> mValues = new ArrayList<>();
    private String searchText;
    /**
     * Its size marks where the remote slots end in addContentToRange. setContent clears it.
     */
    private List<Contact> mLocalContacts = new ArrayList<>();
    private UpdatingRangeRecyclerViewScrollListener mListener;


    public void setContent(Contacts remoteContacts) {
        // This sizes the list to the first page, drops the local contacts, and then fills from
        // position 0.
        initContent(remoteContacts.items.length);
        mLocalContacts.clear();
        addContentToRange(remoteContacts, 0);
    }

    private void initContent(int remoteContactsCount) {
        Contact newItem = new Contact();
        // nCopies puts the same Contact instance in every slot, so all placeholders share one
        // object until they are overwritten.
        mValues = new ArrayList<>(Collections.nCopies(remoteContactsCount, newItem));
    }


    public void addContentToRange(Contacts remoteContacts, int from) {
        // The list must hold the remote slots followed by the local contacts. On a size mismatch
        // it is rebuilt with placeholders, and the local contacts are appended after them. A later
        // page grows the remote slots instead, keeping those already loaded.
        int loadedRemoteSize = mValues.size() - mLocalContacts.size();
        // Example: with 20 rows loaded, no local contacts, from = 20 and a page of 20,
        // loadedRemoteSize is 20 and totalSize is max(40, 20) + 0 = 40. With from = 0 and a page
        // of 20 against 40 loaded rows, totalSize is max(20, 0) = 20, so the list is rebuilt.
        int totalSize = Math.max(from + remoteContacts.items.length, from > 0 ? loadedRemoteSize : 0) + mLocalContacts.size();
        if (mValues.size() != totalSize) {
            if (from > 0 && loadedRemoteSize > 0) {
                // Placeholders go in at loadedRemoteSize, just before the local contacts, so the
                // local contacts stay at the end. In the example above, 20 blank slots are
                // inserted at index 20.
                mValues.addAll(loadedRemoteSize, Collections.nCopies(totalSize - mValues.size(), new Contact()));
            } else {
                initContent(totalSize - mLocalContacts.size());
                for (Contact localContact : mLocalContacts) {
                    mValues.add(localContact);
                }
            }
        }
        if (remoteContacts.items != null) {
            for (int i = 0; i < remoteContacts.items.length; i++) {
                // Each page item overwrites its slot by absolute position. This needs from +
                // length to be within the list, which the resizing above ensures.
                mValues.set(from + i, remoteContacts.items[i]);
            }
        }

        // The listener receives the page length, not the total size.
        mListener.onLoadingDone(remoteContacts.items.length);
        notifyDataSetChanged();
    }

    @Override
    public ContactRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout and there is a single view type.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_contact_list_item, parent, false);
        return new ContactRecyclerViewAdapter.ViewHolder(view);
    }

    /**
     * Inform the adapter of the ongoing calls that will disable the secure call button and change the display of others call button
     *
     * @param callsOngoing The ongoing calls
     */
    public void setCallOngoing(@Nullable List<Call> callsOngoing) {
        if (callsOngoing != null) {
            // A defensive copy is stored. A null argument keeps the previous list but still
            // refreshes every row.
            mCallsOngoing = new ArrayList<>(callsOngoing);
        }
        notifyDataSetChanged();
    }

    @DrawableRes
    private int getCallButtonDrawable(Context context) {
        // -1 tells bind to use the drawable from the contact's telephonic state instead.
        int drawableId = -1;

        // The context must be a ContactsActivity, or this cast throws. A non-null pickable bundle
        // means the list was opened to pick a target for an action.
        Bundle bundle = ((ContactsActivity) context).pickableBundle;
        if (bundle != null) {
            // A missing action reads as "", which falls to the default case and gets the normal
            // call style.
            String action = bundle.getString("PICKABLE_ACTION", "");

            switch (action) {
                case "addParty":
                case "redirect":
                    drawableId = R.drawable.pickable_action_button_style;
                    break;
                case "new_call":
                    drawableId = R.drawable.call_button_style;
                    break;
                default:
                    Logger.w("Pickable action not handled. This is unexpected.");
                    drawableId = R.drawable.call_button_style;
                    break;
            }
        } else {
            // Outside pick mode, the call style is chosen only when both a new call and a redirect
            // are allowed. Every other combination returns -1.
            CallsUtils.CallDisplay callDisplay = CallsUtils.getCallToHandle(mCallsOngoing);
            if (callDisplay.hasNewCallAllowed && callDisplay.hasRedirectAllowed) {
                drawableId = R.drawable.call_button_style;
            }
        }

        return drawableId;
    }


    @Override
    public void onBindViewHolder(@NonNull ContactRecyclerViewAdapter.ViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        // Every slot counts, including blank placeholders from initContent.
        return mValues.size();
    }

    public List<Contact> getContactList() {
        // This is a null-safe copy. getmValues copies without a null check.
        return mValues == null ? new ArrayList(0) : new ArrayList(mValues);
    }

    private Spannable getMatchingNameText(@NonNull Context context, @Nullable String searchText, @NonNull String matching) {
        Spannable resultText = new SpannableString(matching);
        int highlightBackground = ContextCompat.getColor(context, R.color.highlight_background);
        int highlightForeground = ContextCompat.getColor(context, R.color.highlight_foreground);

        // The search text is split on single spaces. Consecutive spaces give empty words, which
        // match at index 0 as zero-length spans.
        String[] searchTextArray = TextUtils.isEmpty(searchText) ? new String[0] : searchText.split(" ");
        for (String word : searchTextArray) {
            // Only the first case-insensitive occurrence of each word is highlighted. For example,
            // "Ann Lee" with the search "an le" gets spans 0–2 and 4–6 in both colours.
            int index = matching.toLowerCase().indexOf(word.toLowerCase());
            if (index > -1) { //-1 is not found
                resultText.setSpan(new BackgroundColorSpan(highlightBackground), index, index + (word.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                resultText.setSpan(new ForegroundColorSpan(highlightForeground), index, index + (word.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return resultText;
    }


    private Spannable getMatchingResultText(@NonNull Context context, @NonNull Contact.Matchings matchings, @Nullable String searchText) {
        // An empty search gives empty text. bind still makes the view visible when matchings is
        // present, so it shows blank.
        if (TextUtils.isEmpty(searchText)) {
            return new SpannableString("");
        }
        int highlightBackground = ContextCompat.getColor(context, R.color.highlight_background);
        int highlightForeground = ContextCompat.getColor(context, R.color.highlight_foreground);

        String[] searchTextArray = searchText.split(" ");
        List<MatchingText> matchingTextList = new ArrayList<>();

        // Each non-null matched field becomes one labelled line, in the fixed order below. That
        // order decides where every highlight offset lands.
        if (matchings.firstName != null) {
            matchingTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_firstName), matchings.firstName));
        }

        if (matchings.lastName != null) {
            matchingTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_lastName), matchings.lastName));
        }

        if (matchings.nickName != null) {
            matchingTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_nickName), matchings.nickName));
        }

        if (matchings.title != null) {
            matchingTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_title), matchings.title));
        }

        if (matchings.label != null) {
            matchingTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_label), matchings.label));
        }

        if (matchings.addressNumber != null) {
            matchingTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_addressNumber), matchings.addressNumber));
        }

        if (matchings.ivrName != null) {
            matchingTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_ivrName), matchings.ivrName));
        }

        if (matchings.location != null) {
            matchingTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_location), matchings.location));
        }

        if (matchings.company != null) {
            matchingTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_company), matchings.company));
        }

        if (matchings.department != null) {
            matchingTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_department), matchings.department));
        }

        if (matchings.emails != null) {
            matchingTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_emails), matchings.emails));
        }

        if (matchings.workNumbers != null) {
            matchingTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_workNumbers), matchings.workNumbers));
        }

        if (matchings.homeNumbers != null) {
            matchingTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_homeNumbers), matchings.homeNumbers));
        }

        if (matchings.mobileNumbers != null) {
            matchingTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_mobileNumbers), matchings.mobileNumbers));
        }

        if (matchings.websites != null) {
            matchingTextList.add(new MatchingText(formatMatchingLabel(context, R.string.search_matching_websites), matchings.websites));
        }

        // Array fields are joined with ", " and skipped when empty. Unlike the string fields, an
        // empty array adds no line.
        if (matchings.tagNames != null && matchings.tagNames.length > 0) {
            String label = formatMatchingLabel(context, R.string.search_matching_tagNames);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < matchings.tagNames.length; i++) {
                sb.append(matchings.tagNames[i]);
                if (i < matchings.tagNames.length - 1) {
                    sb.append(", ");
                }
            }
            String matchingText = sb.toString();

            matchingTextList.add(new MatchingText(label, matchingText));
        }

        if (matchings.duties != null && matchings.duties.length > 0) {
            String label = formatMatchingLabel(context, R.string.search_matching_duties);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < matchings.duties.length; i++) {
                sb.append(matchings.duties[i]);
                if (i < matchings.duties.length - 1) {
                    sb.append(", ");
                }
            }
            String matchingText = sb.toString();

            matchingTextList.add(new MatchingText(label, matchingText));
        }

        if (matchings.pstnNumbers != null && matchings.pstnNumbers.length > 0) {
            String label = formatMatchingLabel(context, R.string.search_matching_pstnNumbers);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < matchings.pstnNumbers.length; i++) {
                // Spaces are removed from phone numbers before display. A search word containing
                // spaces therefore cannot match here, since words are already split on spaces.
                sb.append(matchings.pstnNumbers[i].replace(" ", ""));
                if (i < matchings.pstnNumbers.length - 1) {
                    sb.append(", ");
                }
            }
            String matchingText = sb.toString();

            matchingTextList.add(new MatchingText(label, matchingText));
        }


        if (matchings.plmnNumbers != null && matchings.plmnNumbers.length > 0) {
            String label = formatMatchingLabel(context, R.string.search_matching_plmnNumbers);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < matchings.plmnNumbers.length; i++) {
                sb.append(matchings.plmnNumbers[i].replace(" ", ""));
                if (i < matchings.plmnNumbers.length - 1) {
                    sb.append(", ");
                }
            }
            String matchingText = sb.toString();

            matchingTextList.add(new MatchingText(label, matchingText));
        }

        StringBuilder sb = new StringBuilder();

        for (MatchingText matchingText : matchingTextList) {
            sb.append(matchingText.getFullText());
        }

        // The text is built in full before any span is set, because spans index into the final
        // string.
        Spannable resultText = new SpannableString(sb.toString());


        int previousTextLength = 0;
        for (MatchingText matchingText : matchingTextList) {
            int labelLength = matchingText.getMatchingLabelLength();
            for (String word : searchTextArray) {
                // Matching is done against the value only, so a search word is never highlighted
                // inside a label.
                int index = matchingText.getMatchingText().toLowerCase().indexOf(word.toLowerCase());
                if (index > -1) { //-1 is not found
                    // Example with illustrative labels: if line one is "First name: Ann\n" (16
                    // chars) and line two is "Company: Annex\n", the word "ann" found at index 0
                    // of "Annex" starts at 0 + 16 + 9 = 25 and ends at 28.
                    int startIndex = index + previousTextLength + labelLength;
                    int endIndex = startIndex + word.length();
                    resultText.setSpan(new BackgroundColorSpan(highlightBackground), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    resultText.setSpan(new ForegroundColorSpan(highlightForeground), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            // The running offset includes the trailing newline from getFullText. Without it, every
            // later highlight would shift one character per line.
            previousTextLength += matchingText.getFullText().length();
        }

        return resultText;
    }

    private String formatMatchingLabel(@NonNull Context context, @StringRes int matchingId) {
        // The ": " suffix counts toward getMatchingLabelLength and so toward the offsets.
        return context.getResources().getString(matchingId) + ": ";
    }

    /**
     * One labelled line of the match summary. Its full length, including the newline, drives the
     * span offset arithmetic in getMatchingResultText.
     */
    public class MatchingText {
        String matchingLabel = null;
        String matchingText = null;

        MatchingText(String matchingLabel, String matchingText) {
            this.matchingLabel = matchingLabel;
            this.matchingText = matchingText;
        }

        String getFullText() {
            return matchingLabel + matchingText + "\n";
        }

        int getMatchingLabelLength() {
            // A null label counts as length 0 for the offset calculation.
            return matchingLabel == null ? 0 : matchingLabel.length();
        }

        String getMatchingText() {
            return matchingText;
        }
    }

    /**
     * Row views are looked up once per holder. mItem is set by bind and read later by both click
     * listeners, so a click acts on whichever contact was bound last.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        final View mView;
        final TextView mName;
        final TextView mStatusHeader;
        final TextView mCustomStatusText;
        final TextView mNextStatusText;
        final TextView mCallButtonTelephonicStateText;
        final TextView company;
        final TextView title;
        final TextView matchingsResult;
        final ImageView mImage;
        final ImageButton mCallButton;
        final ImageView mSecretIcon;
        final ImageView mStarredIcon;
        final ProfileStateImageView mProfileColor;
        final ImageView secure_call_button;

        /**
         * Null until the first bind. The listeners assume a bind has already happened.
         */
        Contact mItem;

        /**
         * Constructor of the ViewHolder class
         *
         * @param view the view to use
         */
        public ViewHolder(View view) {
            super(view);
            mView = view;
            mName = view.findViewById(R.id.name);
            mStatusHeader = view.findViewById(R.id.status_header);
            mNextStatusText = view.findViewById(R.id.next_status);
            mImage = view.findViewById(R.id.profile_image);
            mCallButton = view.findViewById(R.id.call_button);
            mProfileColor = view.findViewById(R.id.profile_color);
            mCustomStatusText = view.findViewById(R.id.custom_status);
            mCallButtonTelephonicStateText = view.findViewById(R.id.call_button_telephonic_state_text);
            company = view.findViewById(R.id.company);
            title = view.findViewById(R.id.title);
            mSecretIcon = view.findViewById(R.id.secret_icon);
            mStarredIcon = view.findViewById(R.id.starred);
            matchingsResult = view.findViewById(R.id.matchings_result);
            secure_call_button = view.findViewById(R.id.secure_call_button);

            Context context = view.getContext();

            // Whatever branch runs, the click hides the keyboard and briefly blocks further input
            // on the row.
            view.setOnClickListener(v -> {
                // Post an event to show the details of the selected contact.
                Contact contact = mItem;
                Ui.hideSoftKeyboard(v);
                Logger.d("Item clicked" + contact.alias);
                // A contact with a null alias posts nothing. "LocalContact" rows pass the object
                // itself, while every other alias passes only the restUri for the details screen
                // to load.
                if (contact.alias != null) {
                    if ("LocalContact".equals(contact.alias)) {
                        EventBus.getDefault().post(new ContactShower.ShowDetailContactMessage(contact));

                    } else {
                        EventBus.getDefault().post(new ContactShower.ShowDetailContactMessage(contact.restUri));

                    }
                }
                Ui.blockButtonInputTemporarily(v);
            });

            mCallButton.setOnClickListener(v -> {
                String defaultNumber = mItem.getDefaultNumber();
                if (defaultNumber == null) {
                    Logger.w("No number to call. Button should not be visible");
                    return;
                }
                CallsUtils.CallDisplay callDisplay = CallsUtils.getCallToHandle(mCallsOngoing);
                // A call is secure only when no call is ongoing and the settings prefer secure
                // calls for this number. This matches the secure icon rule in bind.
                boolean isSecure = (mCallsOngoing == null || mCallsOngoing.size() == 0) && Settings.getContactSecureCallPreferred(context, mItem.getDefaultNumber());

                Bundle bundle = ((ContactsActivity) mView.getContext()).pickableBundle;
                if (bundle != null) {
                    String action = bundle.getString("PICKABLE_ACTION", "");
                    // In pick mode the target call is looked up by the bundle's call ID. If it is
                    // not found, the click does nothing.
                    Call call = CallState.initialize().getCall(bundle.getString("PICKABLE_CALLID", null));

                    if (call == null) {
                        Logger.w("Unexpected. No call to handle. ");
                        return;
                    }

                    // Picking the number already on the target call opens the group call control
                    // screen instead of performing the action.
                    if (defaultNumber.equals(call.displayedNumber)) {
                        NavigateTo.groupCallControlActivity(mView.getContext());
                        Ui.blockButtonInputTemporarily(v);
                        return;
                    }

                    switch (action) {
                        case "addParty":
                            CallsUtils.makeAddParty(mView, call, defaultNumber);
                            break;
                        case "redirect":
                            CallsUtils.makeRedirect(mView, call, defaultNumber);
                            break;
                        case "new_call":
                            CallsUtils.makeCall(v, defaultNumber, mItem, isSecure);
                            break;
                        // An unknown pickable action does nothing at all, and the button is not
                        // blocked.
                        default:
                            break;
                    }

                    return;
                }

                // Outside pick mode, if the call being handled is already with this contact's
                // number, the group call control screen opens instead of a new call.
                if (callDisplay.callToHandle != null && callDisplay.callToHandle.displayedNumber != null && callDisplay.callToHandle.displayedNumber.equals(mItem.getDefaultNumber())) {
                    // we switch to the group control page
                    NavigateTo.groupCallControlActivity(mView.getContext());
                    Ui.blockButtonInputTemporarily(v);
                    return;
                }

                // the number of the call is different
                if (callDisplay.hasNewCallAllowed && callDisplay.hasRedirectAllowed)
                {
                    //open the popup menu
                    EventBus.getDefault().post(new CallContactShower.ShowCallDialogMessage(mItem, callDisplay.callToHandle, isSecure, true, true));
                    // Both options allowed: the dialog is posted with new call and redirect both
                    // enabled.
                    Ui.blockButtonInputTemporarily(v);
                } else if (callDisplay.hasRedirectAllowed){
                    //open the popup menu
                    EventBus.getDefault().post(new CallContactShower.ShowCallDialogMessage(mItem, callDisplay.callToHandle, isSecure, false, true));
                    // Only redirect allowed: the dialog is posted with the new-call option
                    // disabled.
                    Ui.blockButtonInputTemporarily(v);
                    
                } else if (callDisplay.hasNewCallAllowed){
                    // Only a new call allowed: the call starts at once without a dialog, and the
                    // button is not blocked.
                    CallsUtils.makeCall(v, defaultNumber, mItem, isSecure);
                } else {
                    Logger.w("Unexpected. should never happen. " + callDisplay);
                }
            });
        }

        private void displayNextPresenceState(Context context, Contact item) {
            //add nextPresence item
            String infos = Strings.getNextPresenceStateTimeString(context, item.nextCalendarPresenceState, item.timeNextCalendarPresenceState);
            // The NO_EVENTS text is detected by comparing against the localized string, so this
            // check depends on Strings returning exactly that resource.
            if (!infos.equals(context.getString(R.string.text_nextPresenceState_NO_EVENTS))) {
                mNextStatusText.setText(infos);
                mNextStatusText.setVisibility(View.VISIBLE);
            } else {
                mNextStatusText.setVisibility(View.GONE);
            }
        }

        private void displayContactIUser(Context context, Contact item) {
            String customPresenceText = item.publicInfo.customPresenceState;
            // A null or empty custom status hides the line, so an old value never lingers in a
            // recycled row.
            if ((customPresenceText != null) && (customPresenceText.length() > 0)) {
                mCustomStatusText.setText(customPresenceText);
                mCustomStatusText.setVisibility(View.VISIBLE);
            } else {
                mCustomStatusText.setVisibility(View.GONE);
            }
            // Company is always hidden for this contact type. Only the title from publicInfo is
            // shown.
            company.setVisibility(View.GONE);
            Strings.PresenceState presenceState = Strings.getPresenceState(item.publicInfo.presenceState);
            @ColorInt int colorId = PresenceStateToColorConverter.getColorResource(context, presenceState);
            mStatusHeader.setTextColor(colorId);
            mProfileColor.setState(presenceState);
            String presenceStateText = Strings.getPresenceStateLabel(context, item.publicInfo.presenceState);
            // The status header is hidden for AVAILABLE and shows the label for every other state.
            // Its colour is set either way.
            if (presenceState.equals(Strings.PresenceState.AVAILABLE)) {
                mStatusHeader.setVisibility(View.GONE);
            } else {
                mStatusHeader.setVisibility(View.VISIBLE);
                mStatusHeader.setText(presenceStateText);
            }

            //display image
            if (mItem.publicInfo.urlPhoto != null) {
                Ui.setImageView(context, mImage, item.publicInfo.urlPhoto);
            } else {
                mImage.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.profile_placeholder, context.getTheme()));
            }
            mSecretIcon.setVisibility(mItem.publicInfo.isHidden ? View.VISIBLE : View.GONE);

            // Title text is set only when present. Visibility is always reset, so a recycled row
            // does not keep a stale title.
            if (mItem.publicInfo != null && mItem.publicInfo.title != null) {
                title.setText(mItem.publicInfo.title);
            }
            title.setVisibility(mItem.publicInfo == null || mItem.publicInfo.title == null ? View.GONE : View.VISIBLE);
        }

        private void displayContactUserContact(Context context, Contact item) {
            if (mItem.publicInfo != null && mItem.publicInfo.urlPhoto != null) {
                Ui.setImageView(context, mImage, item.publicInfo.urlPhoto);
            } else {
                mImage.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.profile_placeholder, context.getTheme()));
            }

            // These contacts have no presence, so the presence views are cleared. This also hides
            // the next-status line that bind has just set.
            mProfileColor.setIsNone();
            mStatusHeader.setVisibility(View.GONE);
            mNextStatusText.setVisibility(View.GONE);
            mCustomStatusText.setVisibility(View.GONE);
            mSecretIcon.setVisibility(View.GONE);

            // Company and title come from privateInfo here, not publicInfo, and each is hidden
            // when it or privateInfo is null.
            if (mItem.privateInfo != null && mItem.privateInfo.company != null) {
                company.setText(mItem.privateInfo.company);
            }

            company.setVisibility(mItem.privateInfo != null && mItem.privateInfo.company != null ? View.VISIBLE : View.GONE);

            if (mItem.privateInfo != null && mItem.privateInfo.title != null) {
                title.setText(mItem.privateInfo.title);
            }

            title.setVisibility(mItem.privateInfo != null && mItem.privateInfo.title != null ? View.VISIBLE : View.GONE);
        }

        void bind(int pos) {
            mItem = mValues.get(pos);
            Context context = mCallButton.getContext();

            // Rows with a null or empty number hide the call button further down.
            String defaultNumber = mItem.getDefaultNumber();

            //display previsions
            displayNextPresenceState(context, mItem);

            //display secureCall
            boolean isSecureAvailable = Settings.getContactSecureCallPreferred(context, defaultNumber);
            // The secure icon shows only when secure calls are preferred for this number and no
            // call is ongoing.
            secure_call_button.setVisibility(isSecureAvailable && (mCallsOngoing == null || mCallsOngoing.size() == 0) ? View.VISIBLE : View.GONE);

            // displayNextPresenceState runs first because displayContactUserContact hides its
            // result. Only IUser rows with publicInfo ever keep the next-status line.
            if ("IUser".equals(mItem.alias) && mItem.publicInfo != null) {
                displayContactIUser(context, mItem);
            } else {
                displayContactUserContact(context, mItem);
            }

            //display Starred icon
            mStarredIcon.setVisibility(mItem.privateInfo != null && mItem.privateInfo.starred ? View.VISIBLE : View.GONE);

            //display name

            if (mItem.displayName != null) {
                // The name is highlighted only when the contact carries matchings, meaning it came
                // from a search.
                mName.setText(
                        mItem.matchings == null ?
                                mItem.displayName :
                                getMatchingNameText(context, searchText, mItem.displayName));
            } else {
                mName.setText("");
            }

            if (mItem.matchings != null) {
                matchingsResult.setText(getMatchingResultText(context, mItem.matchings, searchText));
                matchingsResult.setVisibility(View.VISIBLE);
            } else {
                matchingsResult.setVisibility(View.GONE);
            }

            //display callButton
            if (TextUtils.isEmpty(defaultNumber)) {
                //hide
                mCallButton.setVisibility(View.INVISIBLE);
                // INVISIBLE rather than GONE keeps the row layout the same whether or not a number
                // exists.
                mCallButtonTelephonicStateText.setVisibility(View.INVISIBLE);
            } else {
                int callButtonDrawable = getCallButtonDrawable(context);
                CallsUtils.TelephonicStateProperties layoutTelephonicState = CallsUtils.getLayoutTelephonicState(mItem.alias, mItem.publicInfo);

                // A -1 from getCallButtonDrawable falls back to the drawable for the contact's
                // telephonic state.
                mCallButton.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), callButtonDrawable == -1 ? layoutTelephonicState.drawableId : callButtonDrawable, context.getTheme()));
                if (layoutTelephonicState.colorTint != -1) {
                    // The tint is applied to the drawable currently on the button, only when the
                    // state defines one.
                    Ui.setColorFilter(mCallButton.getDrawable(), ContextCompat.getColor(context, layoutTelephonicState.colorTint));
                }

                mCallButtonTelephonicStateText.setText(layoutTelephonicState.stringId);

                mCallButton.setVisibility(View.VISIBLE);
                mCallButtonTelephonicStateText.setVisibility(View.VISIBLE);
            }
            // A HideCallDialogMessage is posted on every bind, including each rebind caused by
            // notifyDataSetChanged.
            EventBus.getDefault().post(new CallContactShower.HideCallDialogMessage());

        }
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids stay unique only within one list snapshot.
        return position;
    }
}
