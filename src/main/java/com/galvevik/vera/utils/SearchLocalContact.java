/*
 * Resolves a phone number against the device address book through ContactsContract.PhoneLookup.
 * getContactName returns only the display name of the first matching row; it has no permission
 * check and no cache. getAsContact first checks the contacts permission, then consults a static
 * map keyed by the raw number string. On a miss it builds a Contact from the first row and stores
 * it in that map. The map is shared by all calls for the life of the process, and nothing in this
 * class removes entries.
 */
package com.galvevik.vera.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.galvevik.vera.core.domain.Permission;
import com.galvevik.vera.core.models.Contact;

import java.util.HashMap;

public class SearchLocalContact {

    /**
     * Maps a phone number to a Contact built earlier. A key with a null value records a number
     * whose query returned no cursor; numbers whose query returned an empty cursor are not stored,
     * so they are queried again on each call.
     */
    private static HashMap<String, Contact> results = new HashMap<>();

    public static String getContactName(Context context, String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return null;
        }
        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        // The thumbnail URI is read only so it can be logged; the method returns just the name. It
        // returns null when nothing matches.
        Cursor cursor = cr.query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI}, null, null, null);
        if (null == cursor) {
            return null;
        }
        String name = null;
        String pictureUri = null;
        if (cursor.moveToFirst()) {
            name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            pictureUri = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI));
        }
        Logger.d("Find from local contact " + name + " uri picture " + pictureUri);
        // Closes the cursor before returning, because only the extracted string escapes this
        // method.
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return name;
    }

    public static Contact getAsContact(Context context, String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            Logger.i("Search local contact discarded. phone number empty or null");
            return null;
        }

        // Check for permission
        if (!checkForPermission(context)) {
            Logger.w("Search local contact - no permission. discard.");
            return null;
        }

        // Check if previous contact search has been done.
        if (results.containsKey(phoneNumber)) {
            Logger.d("Get it from cache!");
            return results.get(phoneNumber);
        }

        // Search in local contact.
        Contact c = null;
        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        Cursor cursor = cr.query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI, ContactsContract.Contacts.LOOKUP_KEY}, null, null, null);
        if (null == cursor) {
            Logger.i("Find Zero local concat  matching" + phoneNumber);
            // Caches the null result so later calls for this number skip the content resolver.
            results.put(phoneNumber, null);
            return c;
        }

        if (cursor.moveToFirst()) {
            c = new Contact();
            // Fixed alias and disabled secure-softphone flag mark this as a Contact built from the
            // address book rather than from the service.
            c.alias = "LocalContact";
            c.displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            c.isSoftphoneSecureAllowed = false;
            c.publicInfo = new Contact.PublicInfo();
            c.publicInfo.urlPhoto = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI));
            c.initPrivateInfo();
            c.privateInfo.mobileNumbers = new String[]{phoneNumber};
            c.privateInfo.defaultNumber = phoneNumber;
            // externalID keeps the address-book lookup key, which can later identify the same
            // local contact.
            c.privateInfo.externalID = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.LOOKUP_KEY));
            // Sets first and last name because there is only one display name
            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            // An empty or null display name leaves the first and last name fields as
            // initPrivateInfo set them.
            if (name == null || name.isEmpty()) {
            } else {

                String firstName, lastName;
                // The last word becomes the last name and everything before it becomes the first
                // name. For example, "Anna Maria Berg" gives firstName "Anna Maria" and lastName
                // "Berg", while "Cher" gives firstName "Cher" and an empty lastName. A leading
                // space, as in " Anna", splits into two parts and yields an empty firstName.
                if (name.split(" ").length > 1) {
                    lastName = name.substring(name.lastIndexOf(" ") + 1);
                    firstName = name.substring(0, name.lastIndexOf(' '));
                } else {
                    firstName = name;
                    lastName = "";
                }
                c.privateInfo.firstName = firstName;
                c.privateInfo.lastName = lastName;
            }

            Logger.d("Find local concat matching " + phoneNumber);
            // Only successful matches are cached here; a cursor with no rows leaves c null and the
            // map untouched.
            results.put(phoneNumber, c);
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }
        return c;
    }
    private static boolean checkForPermission(Context context) {
        return Permission.checkContactsPermission(context);
    }
}
