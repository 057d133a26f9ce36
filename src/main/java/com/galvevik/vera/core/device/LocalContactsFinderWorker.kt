/*
 * Loads the device's contacts that have a phone number into a shared in-memory snapshot and
 * searches that snapshot by name prefix. The static create method checks the contacts permission
 * and enqueues a one-time worker. On a background thread, doWork walks the contacts cursor and
 * builds each Contact with a split name, photo thumbnail, phone numbers and emails. It then swaps
 * the whole snapshot in under the companion lock that both search methods also take. Searches made
 * before the first load finishes see an empty list; the lookup-key helpers query the provider
 * directly and skip the snapshot.
 */
package com.galvevik.vera.core.device

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.BaseColumns
import android.provider.ContactsContract
import android.provider.ContactsContract.Contacts
import android.telephony.PhoneNumberUtils
import android.text.TextUtils
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.galvevik.vera.App
import com.galvevik.vera.core.domain.Permission
import com.galvevik.vera.core.models.Contact
import com.galvevik.vera.utils.Logger
import java.util.Locale
import org.greenrobot.eventbus.EventBus

/**
 * Worker to load the local directory.
 * Loads contacts with phone number only, and the info need to display the contacts on the UI.
 */

class LocalContactsFinderWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    /**
     * Typed list of contacts; the copy constructor makes a shallow copy, so the new list holds the
     * same Contact objects as the source.
     */
    class LocalContactsList : ArrayList<Contact> {
        constructor() : super()

        // Copy constructor
        constructor(lc: LocalContactsList) : super(lc)
    }

    /**
     * Returns failure when permission is missing at run time or the query throws; otherwise
     * success, even when the provider returns a null cursor, which leaves the previous snapshot
     * untouched.
     */
    override fun doWork(): Result {
        Logger.`in`("Start work ${hashCode()}")

        if (!Permission.checkContactsPermission(App.getAppContext())) {
            Logger.`in`("No Permission to read local contacts")
            return Result.failure()
        }

        val tmpLocalContacts = LocalContactsList()

        val contentResolver = App.getAppContext().contentResolver
        var cursor: Cursor? = null

        try {
            // The bare HAS_PHONE_NUMBER column serves as the whole where clause, so only rows
            // whose flag is nonzero come back, sorted by display name.
            cursor = contentResolver.query(Contacts.CONTENT_URI, PROJECTION_SEARCH, ContactsContract.Data.HAS_PHONE_NUMBER, null, Contacts.DISPLAY_NAME)
        } catch (e: Exception) {
            Logger.w(e.message)
            return Result.failure()
        }

        if (cursor != null) {
            var result = cursor.moveToFirst()

            // Column indexes are resolved once per cursor; a missing column gives -1, which the
            // reads below turn into null.
            val indexDisplayName = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)
            val indexPhotoURI = cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI)
            val indexLookup = cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY)

            while (result) {
                val contact = Contact()
                contact.alias = "LocalContact"

                val rawDisplayName: String? = if (indexDisplayName > -1) cursor.getString(indexDisplayName) else null
                var urlPhoto: String? = if (indexPhotoURI > -1) cursor.getString(indexPhotoURI) else null
                val lookupKey: String? = if (indexLookup > -1) cursor.getString(indexLookup) else null

                // Rows with a null or empty display name are skipped entirely and never reach the
                // snapshot.
                if (rawDisplayName != null && rawDisplayName.isNotEmpty()) {
                    var firstName = ""
                    var lastName = ""
                    // The last space splits the name, so "Ana Maria Lopez" gives first name "Ana
                    // Maria" and last name "Lopez", while "Ana" gives first name "Ana" and an
                    // empty last name.
                    val nameSplit = rawDisplayName.split(" ")
                    if (nameSplit.size > 1) {
                        lastName = rawDisplayName.substring(rawDisplayName.lastIndexOf(" ") + 1)
                        firstName = rawDisplayName.substring(0, rawDisplayName.lastIndexOf(' '))
                    } else {
                        firstName = rawDisplayName
                    }

                    contact.initPrivateInfo()
                    // An empty lookup key is stored as null rather than "".
                    contact.privateInfo.externalID = if (!TextUtils.isEmpty(lookupKey)) lookupKey else null;   // Local Lookup Key
                    contact.privateInfo.lastName = lastName
                    contact.privateInfo.firstName = firstName
                    contact.displayName = rawDisplayName

                    contact.publicInfo = Contact.PublicInfo()
                    contact.publicInfo.urlPhoto = urlPhoto   // Local Photo Thumbnail

                    // Matchings get the full display name, not the split first name.
                    contact.initMatchings()
                    contact.matchings.firstName = rawDisplayName

                    // Each contact costs two extra provider queries, keyed by the _ID in column 2
                    // of this cursor; the helpers may also set the default number and email on the
                    // contact.
                    val localContactNumbers = getLocalContactNumbers(contentResolver, cursor, contact)
                    if (localContactNumbers.isNotEmpty()) {
                        contact.privateInfo.mobileNumbers = localContactNumbers.toTypedArray()
                    }

                    val localContactMails = getLocalContactMails(contentResolver, cursor, contact)
                    if (localContactMails.isNotEmpty()) {
                        contact.privateInfo.emails = localContactMails.toTypedArray()
                    }

                    // contact _ID + suffix
                    contact.contactId = cursor.getString(2) + "_Local"

                    tmpLocalContacts.add(contact)
                }
                result = cursor.moveToNext()
            }
            cursor.close()

            // The snapshot is replaced only after the loop ends, so a search never sees a
            // half-built list.
            copyContact(tmpLocalContacts)

            Logger.out("Done! Local contacts loaded. ${tmpLocalContacts.size}")
        }

        return Result.success()
    }

    companion object {
        /**
         * Column order matters: index 2 must stay _ID, because doWork and both detail helpers read
         * the contact id by position.
         */
        private val PROJECTION_SEARCH = arrayOf(Contacts.PHOTO_THUMBNAIL_URI, Contacts.DISPLAY_NAME, BaseColumns._ID, Contacts.LOOKUP_KEY)

        private val PROJECTION_PHONE_NUMBER = arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE)
        private val PROJECTION_EMAIL = arrayOf(ContactsContract.CommonDataKinds.Email.DATA, ContactsContract.CommonDataKinds.Email.TYPE)

        /**
         * Shared snapshot for all worker runs and search callers; it is replaced wholesale, never
         * mutated, and stays empty until the first load completes.
         */
        private var mContacts = LocalContactsList()

        /**
         * Enqueues a one-time worker that loads the local contacts.
         */
        @JvmStatic
        fun create(context: Context) {
            // Each call enqueues a new, non-unique request, so runs can overlap; the last one to
            // finish decides the snapshot.
            if (!Permission.checkContactsPermission(context)) {
                Logger.`in`("No Permission to read local contacts. Worker not started!")
                return
            }

            val req: OneTimeWorkRequest = OneTimeWorkRequest.Builder(LocalContactsFinderWorker::class.java)
                .build()
            WorkManager.getInstance(App.getAppContext()).enqueue(req)
        }

        /**
         * Reads one contact by lookup key. Returns null when permission is missing, the query
         * throws, or the contact has no phone number (same filter as doWork). If the name is
         * empty, the returned Contact has no private info. Display name, photo, external id and
         * contact id are never set here.
         */
        @JvmStatic
        fun getLocalContactByLookUpKey(context: Context?, lookUpKey: String?): Contact? {
            if (!Permission.checkContactsPermission(context)) {
                Logger.`in`("No Permission to read local contacts")
                return null
            }

            val contentResolver = App.getAppContext().contentResolver
            val contactUri = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, lookUpKey)
            var cursor: Cursor? = null

            var contact: Contact? = null

            try {
                cursor = contentResolver.query(contactUri, PROJECTION_SEARCH, ContactsContract.Data.HAS_PHONE_NUMBER, null, Contacts.DISPLAY_NAME)
            } catch (e: SecurityException) {
                Logger.i("Security Exception getLocalContactByLookupKey. Unexpected.")
                return null
            } catch (e: Exception) {
                Logger.w("Unexpected error looking for a local contact", e)
                return null
            }

            // Only the first matching row is used.
            if (cursor != null && cursor.moveToFirst()) {
                contact = Contact()

                val indexDisplayName = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)
                var lastName: String = ""
                // Holds the full display name until the split below trims it to the first-name
                // part.
                var firstName: String? = if (indexDisplayName > -1) cursor.getString(indexDisplayName) else ""

                if (firstName != null && firstName.isNotEmpty()) {
                    val nameSplit = firstName.split(" ")
                    if (nameSplit.size > 1) {
                        lastName = firstName.substring(firstName.lastIndexOf(" ") + 1)
                        firstName = firstName.substring(0, firstName.lastIndexOf(' '))
                    }
                    contact.initPrivateInfo()
                    contact.privateInfo.lastName = lastName
                    contact.privateInfo.firstName = firstName

                    val localContactNumbers = getLocalContactNumbers(contentResolver, cursor, contact)
                    if (localContactNumbers.isNotEmpty()) {
                        contact.privateInfo.mobileNumbers = localContactNumbers.toTypedArray()
                    }

                    val localContactMails = getLocalContactMails(contentResolver, cursor, contact)
                    if (localContactMails.isNotEmpty()) {
                        contact.privateInfo.emails = localContactMails.toTypedArray()
                    }
                }

            }
            // Closes the cursor on every path that got past the query.
            cursor?.close()

            return contact
        }

        /**
         * Collects the distinct phone numbers of the contact whose _ID is in column 2 of the given
         * cursor, which must use PROJECTION_SEARCH. If the query throws, the error is logged and
         * an empty list is returned. As a side effect it sets the default number: any TYPE_MOBILE
         * row overwrites it, so the last mobile wins. A work or work-mobile row fills it only
         * while it is still empty. For rows work "555", mobile "777", the default ends as "777".
         */
        private fun getLocalContactNumbers(contentResolver: ContentResolver, cursor: Cursor, contact: Contact): ArrayList<String> {
            val mobileNumbers = ArrayList<String>()

            var subCursor: Cursor? = null
            try {
                subCursor = contentResolver.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, LocalContactsFinderWorker.PROJECTION_PHONE_NUMBER,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                    arrayOf(cursor.getString(2)), null
                )
            } catch (e: RuntimeException) {
                Logger.w("Error querying the contacts.$e")
            }

            if (subCursor != null) {
                while (subCursor.moveToNext()) {
                    // A null number becomes "N/A" before the pattern check; only rows matching the
                    // phone pattern are used at all.
                    val mobileNumber: String = subCursor.getString(0) ?: "N/A"
                    if (android.util.Patterns.PHONE.matcher(mobileNumber).matches()) {
                        var isAlreadyIncluded = false
                        for (number in mobileNumbers) {
                            // The characters in the class are stripped from both sides before
                            // comparing. A match marks the row as a duplicate, so the first
                            // spelling seen is kept, though a duplicate can still set the default
                            // number below.
                            if (PhoneNumberUtils.compare(mobileNumber.replace("[ -+()]".toRegex(), ""), number.replace("[ -+()]".toRegex(), ""))) {
                                isAlreadyIncluded = true
                            }
                        }

                        val strType = subCursor.getString(1)

                        var mobileType: Int = 0
                        try {
                            // A null or non-numeric type throws NumberFormatException and leaves
                            // 0, which matches none of the types checked below.
                            mobileType = Integer.valueOf(strType)
                        }
                        catch (e:java.lang.NumberFormatException) {
                            Logger.d("Error Phone type is not valid " + e.message)
                        }

                        // Phone Type Mobile
                        if (mobileType == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
                            contact.privateInfo.defaultNumber = subCursor.getString(0)   // Take the default number
                        }

                        // Take default number if it is not set yet and it is work or work mobile.
                        if (contact.privateInfo.defaultNumber == null || contact.privateInfo.defaultNumber.isNullOrEmpty()) {
                            if (mobileType == ContactsContract.CommonDataKinds.Phone.TYPE_WORK || mobileType == ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE) {
                                contact.privateInfo.defaultNumber = subCursor.getString(0) // Take the default number
                            }
                        }

                        if (!isAlreadyIncluded) {
                            mobileNumbers.add(mobileNumber)
                        }
                    }
                }

                subCursor.close()
            }

            return mobileNumbers
        }

        /**
         * Collects every email of the contact whose _ID is in column 2 of the given cursor,
         * keeping only values that match the email pattern. Unlike numbers, duplicates are not
         * removed. A work-type row sets the default email, so the last work email wins.
         */
        private fun getLocalContactMails(contentResolver: ContentResolver, cursor: Cursor, contact: Contact): ArrayList<String> {
            val emailAddresses = ArrayList<String>()

            val subCursor = contentResolver.query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI, LocalContactsFinderWorker.PROJECTION_EMAIL,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                arrayOf(cursor.getString(2)), null
            )

            if (subCursor != null) {
                while (subCursor.moveToNext()) {
                    val emailAddress: String = subCursor.getString(0) ?: "N/A"
                    if (android.util.Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()) {
                        val strEmailType = subCursor.getString(1)

                        var emailType: Int = 0
                        try {
                            // A null or non-numeric type leaves 0, so that row can't become the
                            // default.
                            emailType = Integer.valueOf(strEmailType)
                        }
                        catch (e:java.lang.NumberFormatException) {
                            Logger.d("Error Email type is not valid " + e.message)
                        }

                        // Email Type Work
                        if (emailType == 2) {
                            contact.privateInfo.defaultEmail = subCursor.getString(0)   // Take the default email
                        }

                        emailAddresses.add(emailAddress)
                    }
                }
                subCursor.close()
            }

            return emailAddresses
        }

        /**
         * Looks for a local contact's photo with a given lookup_key.
         *
         * @param   context     Used to check the contacts permission
         * @param   lookUpKey   String, unique key identifier for the contact
         * @return  String      URI for the local contact's photo, empty if no contact was found, null on error
         */
        @JvmStatic
        fun getLocalContactPhotoByLookUpKey(context: Context?, lookUpKey: String?): String? {
            // Unlike getLocalContactByLookUpKey, this query has no phone-number filter, so
            // contacts without numbers are found too. A found contact without a thumbnail also
            // returns null, the same value as an error.
            if (!Permission.checkContactsPermission(context)) {
                Logger.`in`("No Permission to read local contacts")
                return null
            }

            var contactPhoto: String? = null

            val contentResolver = App.getAppContext().contentResolver
            val contactUri = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, lookUpKey)
            var cursor: Cursor? = null

            try {
                cursor = contentResolver.query(contactUri, arrayOf(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI), null, null, null)
            } catch (e: java.lang.Exception) {
                Logger.e("Unexpected error looking for a local contact", e)
                return null
            }

            if (cursor == null || cursor.moveToFirst() == false) {
                cursor?.close()
                return ""; // No contact row found: empty string instead of null
            }

            val indexPhotoURI = cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI)
            contactPhoto = if (indexPhotoURI > -1) cursor.getString(indexPhotoURI) else null

            cursor.close()

            return contactPhoto
        }

        /**
         * Shares the companion lock with both search methods, so a search iterates either the old
         * list or the new one, never a swap in progress.
         */
        @Synchronized private fun copyContact(tmpContacts: LocalContactsList) {
            mContacts = LocalContactsList(tmpContacts)
        }

        /**
         * Case-insensitive prefix match, using the default locale, on the whole display name or on
         * the last name. "Ana Maria Lopez" is found by "ana" or "lo" but not by "maria". An empty
         * search matches every contact. The returned list is new, but its Contact objects are
         * shared with the snapshot.
         */
        @JvmStatic
        @Synchronized fun getSearchResult(search:String): LocalContactsList {
            Logger.`in`()

            if (mContacts.isEmpty()) {
                return LocalContactsList()
            }

            val searchLower = search.lowercase(Locale.getDefault())

            // Return value
            val contacts = LocalContactsList()

            for (contact in mContacts) {
                // Contacts built by doWork always have a display name; this guard only skips
                // entries without one.
                if (contact.displayName != null) {
                    val name: String? = contact.displayName?.lowercase(Locale.getDefault())
                    val lastName: String? = contact.privateInfo?.lastName?.lowercase(Locale.getDefault())

                    val lastNameStartWith = lastName != null && lastName.startsWith(searchLower)
                    val nameStartWith = name != null && name.startsWith(searchLower)

                    if (lastNameStartWith || nameStartWith) {
                        contacts.add(contact)
                    }
                }
            }

            return contacts
        }

        /**
         * Uses the same filter as getSearchResult but delivers the result by posting it to the
         * default EventBus. When the snapshot is empty, nothing is posted, so subscribers get no
         * event at all rather than an empty list.
         */
        @JvmStatic
        @Synchronized fun fetchSearchLocalContacts(search:String) {
            Logger.`in`("Search $search")

            if (mContacts.isEmpty()) {
                Logger.i("Call fetch local contact. not ready or empty.")
                return
            }

            val searchLower = search.lowercase(Locale.getDefault())

            // Return value
            val contacts = LocalContactsList()

            for (contact in mContacts) {
                if (contact.displayName != null) {
                    val name: String? = contact.displayName?.lowercase(Locale.getDefault())
                    val lastName: String? = contact.privateInfo?.lastName?.lowercase(Locale.getDefault())

                    val lastNameStartWith = lastName != null && lastName.startsWith(searchLower)
                    val nameStartWith = name != null && name.startsWith(searchLower)

                    if (lastNameStartWith || nameStartWith) {
                        contacts.add(contact)
                    }
                }
            }

            // The post happens while the companion lock is held.
            EventBus.getDefault().post(contacts)
        }
    }
}
