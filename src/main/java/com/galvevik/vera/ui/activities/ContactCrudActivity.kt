/*
 * Shows an editable form for one user contact and saves it through Contacts, either as a new
 * contact or as an update of a given one. The form starts blank, or is prefilled from a name and
 * number passed in the intent, or from an existing Contact. Phone rows are ContactPhoneItem views
 * kept in phoneItemListView in the same order as in their container. Each row's spinner position
 * is its phone type, and a row can be checked as the default. Saving shows a progress popup, and
 * the event bus handlers below then hide it, show an error, go back, or open the details screen.
 */
package com.galvevik.vera.ui.activities

import android.os.Bundle
import android.text.TextUtils
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.widget.LinearLayoutCompat

import com.galvevik.vera.App
import com.galvevik.vera.R
import com.galvevik.vera.core.models.Contact
import com.galvevik.vera.core.models.Contacts
import com.galvevik.vera.ui.views.ContactPhoneItem
import com.galvevik.vera.utils.ErrorManager
import com.galvevik.vera.utils.Logger
import com.galvevik.vera.utils.NavigateTo
import com.galvevik.vera.utils.PopupLoadInProgress
import com.galvevik.vera.utils.Ui

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Contact creation or modification. This activity displays the contact data
 * (first name, last name, email, ...) in editable fields.
 */
class ContactCrudActivity : BaseActivity() {

    /**
     * These values are compared with each row's spinner selectedItemPosition in getTypeNumber and
     * passed to setPhoneType in handleContact, so they must follow the order of the spinner
     * entries.
     */
    private val CONTACT_PHONE_TYPE_MOBILE = 0
    private val CONTACT_PHONE_TYPE_HOME = 1
    private val CONTACT_PHONE_TYPE_WORK = 2
    private val CONTACT_PHONE_TYPE_FAX = 3

    /**
     * Incremented together with each add to phoneItemListView, so it equals the list size. counter
     * - 1 is the index of the newest row, and the counter before the increment is passed to each
     * new row as its position.
     */
    private var phoneItemListCounter = 0
    private var phoneItemListView = ArrayList<ContactPhoneItem>(0)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_crud)

        Ui.setupToolBar(this, R.id.toolbar_subpage)
        Ui.setToolbarTitle(this, R.string.new_contact_activity_title)

        // The first row must exist before checkBundle runs, because handleExternalContact writes
        // straight into phoneItemListView[0].
        addNewPhoneItem()

        // addNewPhoneItem adds nothing while the last row is still empty, so repeated taps give at
        // most one blank row.
        findViewById<LinearLayoutCompat>(R.id.more_fields).setOnClickListener {
            addNewPhoneItem()
        }

        // This listener creates a new contact. handleContact replaces it with one that updates the
        // contact it was given.
        findViewById<Button>(R.id.new_contact_save).setOnClickListener {
            saveContact()
        }

        // Runs after the listeners are set, so handleContact's update listener replaces the create
        // listener.
        checkBundle()
    }

    private fun checkBundle() {
        val bundle = this.intent.extras
        if (bundle != null) {
            // Check if we have an external contact to be added to the user's contacts
            val externalContactURI = bundle.getString("CONTACT_URI")
            // A name equal to the number is cleared so that the number is not copied into the
            // first name field.
            if (externalContactURI != null && externalContactURI.startsWith("EXTERNAL_CONTACT")) {
                var displayName = bundle.getString("name", "")
                val number = bundle.getString("number", "")
                if (displayName == number) {
                    displayName = ""
                }
                handleExternalContact(number, displayName)
            }

            // This is checked independently of the external branch, so a bundle holding both
            // extras fills the form twice.
            val contact = bundle.getSerializable("contactsData") as Contact?
            if (contact != null) {
                handleContact(contact)
            }
        }
    }

    private fun handleExternalContact(numberToCall: String, displayName: String) {
        // With "Ann Lee Acme Corp" the split has four parts, so the first name is "Ann", the last
        // name is "Lee", and the company starts at index 3 + 1 + 3 + 1 = 8, giving "Acme Corp".
        val displayNameSplit = TextUtils.split(displayName, " ")
        if (displayNameSplit.size > 1) {
            findViewById<EditText>(R.id.new_contact_firstname).setText(displayNameSplit[0])
            findViewById<EditText>(R.id.new_contact_lastname).setText(displayNameSplit[1])
            if (displayNameSplit.size > 2) {
                // The company is the whole rest of the name after the first two words and their
                // spaces, so spaces inside it are kept.
                findViewById<EditText>(R.id.new_contact_company).setText(displayName.substring(displayNameSplit[0].length + 1 + displayNameSplit[1].length + 1, displayName.length))
            }
        } else {
            findViewById<EditText>(R.id.new_contact_firstname).setText(displayName)
        }
        // The number goes into the blank row created in onCreate, and that row is checked as the
        // default.
        phoneItemListView[0].setNewContactPhone(numberToCall)
        phoneItemListView[0].setAsDefault(true)
    }

    private fun handleContact(contact: Contact) {
        //In case we are trying to modify a contact from another source, we don't display anything
        if (!contact.alias.equals("UserContact"))
            return

        if (contact.privateInfo == null)
            return

        // The title switches to update only after both checks pass.
        Ui.setToolbarTitle(this, R.string.new_contact_update_activity_title)

        // Set the contact data in the fields
        if (contact.privateInfo.firstName != null)
            findViewById<EditText>(R.id.new_contact_firstname).setText(contact.privateInfo.firstName)
        if (contact.privateInfo.lastName != null)
            findViewById<EditText>(R.id.new_contact_lastname).setText(contact.privateInfo.lastName)
        if (contact.privateInfo.address != null)
            findViewById<EditText>(R.id.new_contact_address).setText(contact.privateInfo.address)
        if (contact.privateInfo.company != null)
            findViewById<EditText>(R.id.new_contact_company).setText(contact.privateInfo.company)
        // The form has a single email field and a single website field, so only the first stored
        // value of each is shown.
        if (contact.privateInfo.emails != null && contact.privateInfo.emails.isNotEmpty())
            findViewById<EditText>(R.id.new_contact_emails).setText(contact.privateInfo.emails[0])
        if (contact.privateInfo.nickName != null)
            findViewById<EditText>(R.id.new_contact_nickname).setText(contact.privateInfo.nickName)
        if (contact.privateInfo.title != null)
            findViewById<EditText>(R.id.new_contact_job_title).setText(contact.privateInfo.title)
        if (contact.privateInfo.speedDialCode != null) {
            findViewById<EditText>(R.id.new_contact_personal_speed_dial).setText(contact.privateInfo.speedDialCode)
        }

        // The first call finds the blank row from onCreate and adds nothing, so it reuses row 0.
        // For mobile numbers ["111", "222"], "111" fills row 0 and the second call adds row 1 for
        // "222". If a stored number is empty, the last row stays empty and the next number reuses
        // it.
        if (contact.privateInfo.mobileNumbers != null && contact.privateInfo.mobileNumbers.isNotEmpty()) {
            for (i in 0 until contact.privateInfo.mobileNumbers.size) {
                addNewPhoneItem()
                phoneItemListView[phoneItemListCounter - 1].setNewContactPhone(contact.privateInfo.mobileNumbers[i])
                // Rows are checked by comparing their number with defaultNumber, so every row
                // holding that number ends up checked.
                phoneItemListView[phoneItemListCounter - 1].setAsDefault(contact.privateInfo.mobileNumbers[i] == contact.privateInfo.defaultNumber)
                phoneItemListView[phoneItemListCounter - 1].setPhoneType(CONTACT_PHONE_TYPE_MOBILE)
            }
        }
        if (contact.privateInfo.homeNumbers != null && contact.privateInfo.homeNumbers.isNotEmpty()) {
            for (i in 0 until contact.privateInfo.homeNumbers.size) {
                addNewPhoneItem()
                phoneItemListView[phoneItemListCounter - 1].setNewContactPhone(contact.privateInfo.homeNumbers[i])
                phoneItemListView[phoneItemListCounter - 1].setAsDefault(contact.privateInfo.homeNumbers[i] == contact.privateInfo.defaultNumber)
                phoneItemListView[phoneItemListCounter - 1].setPhoneType(CONTACT_PHONE_TYPE_HOME)
            }
        }
        if (contact.privateInfo.workNumbers != null && contact.privateInfo.workNumbers.isNotEmpty()) {
            for (i in 0 until contact.privateInfo.workNumbers.size) {
                addNewPhoneItem()
                phoneItemListView[phoneItemListCounter - 1].setNewContactPhone(contact.privateInfo.workNumbers[i])
                phoneItemListView[phoneItemListCounter - 1].setAsDefault(contact.privateInfo.workNumbers[i] == contact.privateInfo.defaultNumber)
                phoneItemListView[phoneItemListCounter - 1].setPhoneType(CONTACT_PHONE_TYPE_WORK)
            }
        }
        if (contact.privateInfo.fax != null && contact.privateInfo.fax.isNotEmpty()) {
            for (i in 0 until contact.privateInfo.fax.size) {
                addNewPhoneItem()
                phoneItemListView[phoneItemListCounter - 1].setNewContactPhone(contact.privateInfo.fax[i])
                phoneItemListView[phoneItemListCounter - 1].setAsDefault(contact.privateInfo.fax[i] == contact.privateInfo.defaultNumber)
                phoneItemListView[phoneItemListCounter - 1].setPhoneType(CONTACT_PHONE_TYPE_FAX)
            }
        }
        if (contact.privateInfo.websites != null && contact.privateInfo.websites.isNotEmpty())
            findViewById<EditText>(R.id.new_contact_website).setText(contact.privateInfo.websites[0])

        //Set the save button text and make it update the existing contact
        findViewById<Button>(R.id.new_contact_save).setText(R.string.new_contact_update_button)
        // The update writes into this same Contact. Fields the user leaves empty keep the values
        // they already had, because saveContact only assigns non-empty input.
        findViewById<Button>(R.id.new_contact_save).setOnClickListener {
            saveContact(false, contact)
        }
    }

    private fun saveContact() {
        val contact = Contact()
        contact.initPrivateInfo()
        // The external ID is the current time in milliseconds, turned into a string.
        contact.privateInfo.externalID =  System.currentTimeMillis().toString()
        saveContact(true, contact)
    }

    /**
     * Only non-empty, valid input is written into contact.privateInfo. On an update, clearing a
     * field therefore leaves its old value in place.
     */
    private fun saveContact(isNewContact: Boolean, contact: Contact) {

        // Read the saved contact data from the layout
        val firstName = findViewById<EditText>(R.id.new_contact_firstname).text.toString()
        if (!TextUtils.isEmpty(firstName))
            contact.privateInfo.firstName = firstName
        val lastName = findViewById<EditText>(R.id.new_contact_lastname).text.toString()
        if (!TextUtils.isEmpty(lastName))
            contact.privateInfo.lastName = lastName

        // At least a first name or a last name is required
        if (!TextUtils.isEmpty(firstName) || !TextUtils.isEmpty(lastName)) {

            val address = findViewById<EditText>(R.id.new_contact_address).text.toString()
            if (!TextUtils.isEmpty(address))
                contact.privateInfo.address = address
            val company = findViewById<EditText>(R.id.new_contact_company).text.toString()
            if (!TextUtils.isEmpty(company))
                contact.privateInfo.company = company
            // getDefaultNumber returns "" when no row is checked. In that case any earlier
            // defaultNumber is kept.
            val defaultNumber = getDefaultNumber()
            if (!TextUtils.isEmpty(defaultNumber))
                contact.privateInfo.defaultNumber = defaultNumber

            val emails = findViewById<EditText>(R.id.new_contact_emails).text.toString()
            // An email that does not match EMAIL_ADDRESS is ignored without any message.
            if (!TextUtils.isEmpty(emails) && android.util.Patterns.EMAIL_ADDRESS.matcher(emails).matches()) {
                contact.privateInfo.emails =  arrayOfNulls(1)
                contact.privateInfo.emails[0] = emails
            }
            val nickName = findViewById<EditText>(R.id.new_contact_nickname).text.toString()
            if (!TextUtils.isEmpty(nickName))
                contact.privateInfo.nickName = nickName
            val title = findViewById<EditText>(R.id.new_contact_job_title).text.toString()
            if (!TextUtils.isEmpty(title))
                contact.privateInfo.title = title

            val speedDialCode = findViewById<EditText>(R.id.new_contact_personal_speed_dial).text.toString()
            if (!TextUtils.isEmpty(speedDialCode))
                contact.privateInfo.speedDialCode = speedDialCode

            // Set the different phone numbers by type
            var phoneNumberList = getTypeNumber(CONTACT_PHONE_TYPE_MOBILE)
            // Empty rows match the regex and so reach this list, and the filter then drops them.
            // Rows "+33(0)1" and "" typed mobile give a list of size 2 but store ["+33(0)1"]. If
            // every entry is empty, an empty array is stored.
            if (phoneNumberList.isNotEmpty()) {
                contact.privateInfo.mobileNumbers = arrayOfNulls(phoneNumberList.size)
                contact.privateInfo.mobileNumbers = phoneNumberList.filter { it.isNotEmpty() }.toTypedArray()
            }

            phoneNumberList = getTypeNumber(CONTACT_PHONE_TYPE_HOME)
            if (phoneNumberList.isNotEmpty()) {
                contact.privateInfo.homeNumbers = arrayOfNulls(phoneNumberList.size)
                contact.privateInfo.homeNumbers = phoneNumberList.filter { it.isNotEmpty() }.toTypedArray()
            }

            phoneNumberList = getTypeNumber(CONTACT_PHONE_TYPE_WORK)
            if (phoneNumberList.isNotEmpty()) {
                contact.privateInfo.workNumbers = arrayOfNulls(phoneNumberList.size)
                contact.privateInfo.workNumbers = phoneNumberList.filter { it.isNotEmpty() }.toTypedArray()
            }

            phoneNumberList = getTypeNumber(CONTACT_PHONE_TYPE_FAX)
            if (phoneNumberList.isNotEmpty()) {
                contact.privateInfo.fax = arrayOfNulls(phoneNumberList.size)
                contact.privateInfo.fax = phoneNumberList.filter { it.isNotEmpty() }.toTypedArray()
            }

            val website = findViewById<EditText>(R.id.new_contact_website).text.toString()
            // As with email, a website that does not match WEB_URL is not saved, and no message is
            // shown.
            if (!TextUtils.isEmpty(website) && Patterns.WEB_URL.matcher(website).matches()) {
                contact.privateInfo.websites = arrayOfNulls(1)
                contact.privateInfo.websites[0] = website
            }

            Ui.hideSoftKeyboard(findViewById<EditText>(R.id.new_contact_firstname))
            // The popup stays open until one of the event handlers below hides it.
            PopupLoadInProgress.show(this)

            // Creation is given only the private info, while an update is given the whole Contact.
            if (isNewContact)
                Contacts.addUserContact(contact.privateInfo)
            else
                Contacts.updateUserContact(contact)
        } else {
            // Both names are missing, set the focus on first name and display the soft keyboard
            findViewById<EditText>(R.id.new_contact_firstname).requestFocus()
            // Scroll to the first name label
            findViewById<ScrollView>(R.id.new_contact_scrollview).scrollTo(0, findViewById<TextView>(R.id.new_contact_firstname_label).y.toInt())
            // Nothing is sent to Contacts in this branch. The user is brought back to the first
            // name field.
            Ui.showSoftKeyboard(this)
        }
    }

    /**
     * Triggered when an error message is sent by the notification bus
     * @param contactError an error message containing the error message details
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(contactError: Contact.Error) {
        // Only these four error types hide the popup and show the warning. Any other type is
        // ignored.
        when (contactError.type) {
            Contact.Error.ERROR_UNEXPECTED, Contact.Error.ERROR_CONTACT_NOT_DELETED, Contact.Error.ERROR_CONTACT_NOT_UPDATED, Contact.Error.ERROR_CONTACT_NOT_CREATED -> {
            PopupLoadInProgress.hide()
            // Every handled error shows the same generic message, with an empty detail string,
            // using the application context.
            ErrorManager.showPopup(App.getAppContext(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING)
            }
        }
    }

    /**
     * Triggered on successful modification, goes back to the previous screen
     * @param contactSuccess the success object
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(contactSuccess: Contact.Success) {
        // Only SUCCESS_CONTACT_UPDATED goes back. A completed creation arrives in the Contact
        // handler below.
        if (contactSuccess.type == Contact.Success.SUCCESS_CONTACT_UPDATED) {
            onBackPressed()
        }
    }

    /**
     * On contact created, navigate to the contact details page
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(contact: Contact?) {
        // The created contact's restUri is passed as CONTACT_URI to the details screen. Finishing
        // this activity keeps the form out of the back stack.
        PopupLoadInProgress.hide()
        val bundle = Bundle()
        bundle.putString("CONTACT_URI", contact!!.restUri)
        NavigateTo.contactDetailsActivity(this, bundle)
        finish()
    }

    /**
     * Returns, in row order, the numbers of rows whose spinner position equals type, keeping only
     * those that match the regex.
     */
    private fun getTypeNumber(type: Int): ArrayList<String> {
        val numberList: ArrayList<String> = ArrayList(0)

        // Inside the brackets, + ( * ? ) are literal characters, so "+33(0)1*2" passes and "06-12"
        // is dropped. The pattern also matches an empty string; the caller drops empty ones.
        val regex = Regex("^[+(*?)0-9]*$")

        for (tmpContactPhoneItem in phoneItemListView) {
            if (tmpContactPhoneItem.spinnerPhoneType.selectedItemPosition == type)
                // A number containing spaces, dashes or letters fails the match and is left out of
                // the saved contact.
                if (tmpContactPhoneItem.newContactPhone.matches(regex)) {
                    numberList.add(tmpContactPhoneItem.newContactPhone)
                }
        }

        return numberList
    }

    /**
     * If several rows are checked, the last one in the list wins. If none is checked, the result
     * is "".
     */
    private fun getDefaultNumber(): String {
        var defaultNumber = ""

        for (tmpContactPhoneItem in phoneItemListView) {
            if (tmpContactPhoneItem.isSetAsDefault) {
                defaultNumber = tmpContactPhoneItem.newContactPhone
            }
        }

        return defaultNumber
    }

    private fun addNewPhoneItem() {
        // A row is added only when the list is empty or the last row has text. The counter passed
        // to the new row equals its index in the list.
        if (phoneItemListView.isEmpty() || !TextUtils.isEmpty(phoneItemListView[phoneItemListView.size - 1].newContactPhone)) {
            val container = findViewById<View>(R.id.contact_phone_item_container) as LinearLayoutCompat
            val contactPhoneItem = ContactPhoneItem(this, phoneItemListCounter)
            container.addView(contactPhoneItem)
            phoneItemListView.add(contactPhoneItem)
            phoneItemListCounter++
        }
    }

    // Message sent by the event bus
    class DefaultNumber(pos: Int) {
        /**
         * This is the row index given to ContactPhoneItem at creation, and it is compared with
         * list indexes in the handler below.
         */
        var position: Int = pos
    }

    /**
     * Triggered on default number selection change
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(defaultNumber: DefaultNumber?) {
        // Each message makes one pass to uncheck the other rows and a second pass to check the
        // selected one.
        Logger.d("RCV DefaultNumber " + defaultNumber?.position)

        // Set isDefaultNumber to false for the other number items
        phoneItemListView.forEachIndexed { idx, view ->
            // Clearing the other rows keeps at most one default. A null message leaves no row set
            // as default. The selected row is left checked: checking it again would post this
            // message again, and again.
            if (defaultNumber == null || defaultNumber.position != idx) {
                view.setAsDefault(false)
            }
        }

        // Set isDefaultNumber to true for the selected number item
        phoneItemListView.forEachIndexed{ idx, view ->
            if (defaultNumber != null && defaultNumber.position == idx) {
                // A position outside the list matches no row here, so every row ends up unchecked.
                view.setAsDefault(true)
            }
        }
    }
}
