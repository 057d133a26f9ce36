/*
 * An inflated row for editing one contact phone number, with a type spinner and a "default"
 * checkbox. Its getters and setters read and write the child views directly, so the views hold the
 * row's only state. Checking the checkbox posts a ContactCrudActivity.DefaultNumber carrying this
 * row's position on the default EventBus. Spinner selections are only logged.
 */
package com.galvevik.vera.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.galvevik.vera.R
import com.galvevik.vera.ui.activities.ContactCrudActivity
import com.galvevik.vera.utils.Logger
import org.greenrobot.eventbus.EventBus

class ContactPhoneItem : ConstraintLayout, AdapterView.OnItemSelectedListener {

    private val view: View
    /**
     * Only the (context, pos) constructor sets this. Rows built from XML keep -1, and that value
     * is what their default event carries.
     */
    var position: Int = -1
    lateinit var spinnerPhoneType: Spinner

    constructor(context: Context, pos: Int) : super(context) {
        view = inflate(context, R.layout.new_contact_phone_item, this)
        position = pos
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        view = inflate(context, R.layout.new_contact_phone_item, this)
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        view = inflate(context, R.layout.new_contact_phone_item, this)
        initView(context)
    }

    private fun initView(context: Context) {
        spinnerPhoneType = view.findViewById<Spinner>(R.id.spinner_phone_type)

        // Create an ArrayAdapter using the string array and a default spinner layout
        val adapter = ArrayAdapter.createFromResource(
                context,
                R.array.new_contact_phone_type_array,
                R.layout.new_contact_spinner_item
        )
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(R.layout.new_contact_spinner_dropdown_item)
        // Apply the adapter to the spinner
        spinnerPhoneType.adapter = adapter
        // Selecting a type is only logged. The chosen type is read back from spinnerPhoneType
        // itself.
        spinnerPhoneType.onItemSelectedListener = this

        val defaultCheckbox = findViewById<CheckBox>(R.id.new_contact_phone_as_default)
        // Unchecking posts nothing. Calling setAsDefault(true) fires this listener too, so it also
        // posts the event.
        defaultCheckbox.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                val event = ContactCrudActivity.DefaultNumber(position)
                EventBus.getDefault().post(event)
            }
        }
    }

    override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
        Logger.d("==> onItemSelected " + parent.getItemAtPosition(pos) + " pos: " + pos)
    }

    override fun onNothingSelected(parent: AdapterView<*>) {
    }

    fun setPhoneType(type: Int) {
        // The type is an index into new_contact_phone_type_array, so it must be below that array's
        // length.
        spinnerPhoneType.setSelection(type)
    }

    fun setNewContactPhone(phone: String) {
        view.findViewById<TextView>(R.id.new_contact_phone_number).text = phone
    }

    /**
     * This reads the text field on every access, so it reflects the user's latest edits.
     */
    val newContactPhone: String
        get() = view.findViewById<TextView>(R.id.new_contact_phone_number).text.toString()

    fun setAsDefault(checked: Boolean) {
        view.findViewById<CheckBox>(R.id.new_contact_phone_as_default).isChecked = checked
    }

    val isSetAsDefault: Boolean
        get() = view.findViewById<CheckBox>(R.id.new_contact_phone_as_default).isChecked
}
