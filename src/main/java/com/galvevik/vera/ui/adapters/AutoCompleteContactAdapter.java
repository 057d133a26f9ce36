/*
 * Backs an auto-complete field with contacts. updateList replaces the full list. The filter, which
 * runs off the main thread, copies that list under its lock and keeps the contacts that have a
 * number and match the typed text. It then publishes the matches into shownContacts, which is what
 * getCount, getItem and getView read. When a row is chosen, the contact is turned into its number
 * through getNumber, the same lookup the rows display.
 */
package com.galvevik.vera.ui.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.galvevik.vera.core.models.Contact;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Suggestions of contacts for the number fields of the forwarding rule wizard. The list comes from
 * a directory search (updateList); the filter keeps the contacts whose name or number holds the
 * typed text, and choosing one puts its number in the field.
 */
public class AutoCompleteContactAdapter extends ArrayAdapter<Contact> implements Filterable {

    /**
     * The layout's root view must be a TextView, since getView casts it.
     */
    private final int rowLayout;
    /**
     * The full set to filter from; it is guarded by its own lock because updateList and the
     * filter's background thread both use it.
     */
    private final List<Contact> allContacts = new ArrayList<>();
    /**
     * The current filter result; it is changed only by the constructor and publishResults.
     */
    private final List<Contact> shownContacts = new ArrayList<>();

    public AutoCompleteContactAdapter(Context context, int rowLayout, List<Contact> contacts) {
        // ArrayAdapter's own item list stays empty; the overrides below read shownContacts
        // instead.
        super(context, rowLayout);
        this.rowLayout = rowLayout;
        if (contacts != null) {
            allContacts.addAll(contacts);
            shownContacts.addAll(contacts);
        }
    }

    /**
     * Replaces the suggestions with a new search result.
     */
    public void updateList(ArrayList<Contact> contacts) {
        // Only the full list changes here; the rows shown follow at the next filtering.
        synchronized (allContacts) {
            allContacts.clear();
            if (contacts != null) {
                allContacts.addAll(contacts);
            }
        }
    }

    @Override
    public int getCount() {
        // The count follows the last filter result, not the full list.
        return shownContacts.size();
    }

    @Override
    public Contact getItem(int position) {
        return shownContacts.get(position);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Recycled rows are reused as they are; only their text is replaced.
        View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
        Contact contact = getItem(position);
        String number = getNumber(contact);
        String name = contact.displayName != null ? contact.displayName : "";
        ((TextView) view).setText(TextUtils.isEmpty(number) ? name : name + "  " + number);
        return view;
    }

    /**
     * The number a contact is reached at: the internal one first, then the landline, the mobile.
     * Null when it has none.
     */
    static String getNumber(Contact contact) {
        // Public numbers win over private ones. For example, an empty addressNumber with
        // pstnNumbers {"", "0123"} returns "0123". A contact whose public info has no number falls
        // through to its private info.
        if (contact.publicInfo != null) {
            if (!TextUtils.isEmpty(contact.publicInfo.addressNumber)) {
                return contact.publicInfo.addressNumber;
            }
            String number = first(contact.publicInfo.pstnNumbers);
            if (number == null) {
                number = first(contact.publicInfo.plmnNumbers);
            }
            if (number != null) {
                return number;
            }
        }
        if (contact.privateInfo != null) {
            // A personal contact: its default number, else a work, mobile or home one.
            if (!TextUtils.isEmpty(contact.privateInfo.defaultNumber)) {
                return contact.privateInfo.defaultNumber;
            }
            String number = first(contact.privateInfo.workNumbers);
            if (number == null) {
                number = first(contact.privateInfo.mobileNumbers);
            }
            if (number == null) {
                number = first(contact.privateInfo.homeNumbers);
            }
            // May still be null when every private list is empty.
            return number;
        }
        return null;
    }

    /**
     * Returns the first entry that is neither null nor empty, so blank entries are skipped.
     */
    private static String first(String[] numbers) {
        if (numbers != null) {
            for (String n : numbers) {
                if (!TextUtils.isEmpty(n)) {
                    return n;
                }
            }
        }
        return null;
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Lower-cased and trimmed. The name is lower-cased to match, but the number is
                // not, so "An" finds "Anna" and digits match as typed.
                String query = constraint == null ? "" : constraint.toString().toLowerCase(Locale.getDefault()).trim();
                List<Contact> matches = new ArrayList<>();
                List<Contact> snapshot;
                synchronized (allContacts) {
                    // The copy is taken under the lock, so updateList can run while the loop below
                    // iterates.
                    snapshot = new ArrayList<>(allContacts);
                }
                for (Contact contact : snapshot) {
                    String name = contact.displayName == null ? "" : contact.displayName.toLowerCase(Locale.getDefault());
                    String number = getNumber(contact);
                    if (number == null) {
                        // Nothing to put in a number field.
                        continue;
                    }
                    // An empty query keeps every contact that has a number.
                    if (query.isEmpty() || name.contains(query) || number.contains(query)) {
                        matches.add(contact);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // publishResults runs on the main thread, so the list read by getView changes only
                // there.
                shownContacts.clear();
                if (results != null && results.values != null) {
                    shownContacts.addAll((List<Contact>) results.values);
                }
                if (shownContacts.isEmpty()) {
                    // An empty result signals the data as invalidated; otherwise it signals a
                    // change.
                    notifyDataSetInvalidated();
                } else {
                    notifyDataSetChanged();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // The text put into the field when a suggestion is chosen: the contact's number,
                // or an empty string for anything else.
                String number = resultValue instanceof Contact ? getNumber((Contact) resultValue) : null;
                return number != null ? number : "";
            }
        };
    }
}
