/*
 * Screen for creating, editing or deleting a scheduled presence slot, made of a presence state,
 * start and end times, and an optional description and custom status text. onCreate reads the
 * extras, and initView wires the toolbar, presence picker, duration controls and save/delete
 * buttons; in edit mode it then loads the passed CalendarSlot's values over the defaults.
 * startDateTime, endDateTime, fixedDuration and presenceState are shared state: the pickers and
 * checkboxes write them, and createEvent and updateEvent read them to build the slot. Saving or
 * deleting shows a progress popup and hands off to CalendarSlotManager, and onMessageEvent
 * receives a StatusCRUD event that either closes the screen or shows an error.
 */
package com.galvevik.vera.ui.activities

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.TimePicker
import androidx.constraintlayout.widget.ConstraintLayout
import com.galvevik.vera.App
import com.galvevik.vera.R
import com.galvevik.vera.core.models.scheduledpresence.CalendarSlot
import com.galvevik.vera.core.models.scheduledpresence.CalendarSlotManager
import com.galvevik.vera.utils.ErrorManager
import com.galvevik.vera.utils.PopupLoadInProgress
import com.galvevik.vera.utils.ScheduledPresenceUtils
import com.galvevik.vera.utils.Strings
import com.galvevik.vera.utils.Ui
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ScheduledPresenceCreationActivity : BaseActivity() {

    /**
     * Scratch calendar that the date and time pickers edit before its value is copied into
     * startDateTime or endDateTime. It is assigned only in initView, so it stays unset when
     * onCreate returns early.
     */
    private lateinit var dateCalendar: Calendar

    /**
     * Start and end are epoch milliseconds and are the values saved; the matching TextViews are
     * refreshed only through setStartTimestamp and setEndTimestamp.
     */
    private var startDateTime = 0L
    private var endDateTime = 0L
    /**
     * Offset in milliseconds added to start to derive end while a fixed-duration checkbox is
     * checked; 0 means none, and end is then picked by hand.
     */
    private var fixedDuration = 0L
    /**
     * An empty string means no state has been picked yet, and the create button stays disabled
     * until one is.
     */
    private var presenceState = ""
    private var calendarSlot: CalendarSlot? = null
    private var datePickerDialog: DatePickerDialog? = null
    private var timePickerDialog: TimePickerDialog? = null

    // ************* //
    // * Lifecycle * //
    // ************* //

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scheduled_presence_creation)

        val b = intent.extras
        // Without extras the bare layout is shown: initView is skipped, so no listeners are
        // attached.
        if (b == null) {
            return
        }

        // isCreate selects create or edit mode; a non-empty currentState preselects the presence
        // state.
        val isCreate = b.getBoolean("isCreate")
        presenceState = b.getString("currentState", "")
        val isStateAlreadySelected = !TextUtils.isEmpty(presenceState)
        // In edit mode this slot supplies the initial values, and its restUri is what update and
        // delete target.
        val calendarSlotExtras = b.getSerializable("calendarSlot") as CalendarSlot?
        if (calendarSlotExtras != null) {
            this.calendarSlot = calendarSlotExtras
        }

        initView(isCreate, isStateAlreadySelected)
    }

    private fun initView(isCreate: Boolean, isStateAlreadySelected: Boolean) {
        dateCalendar = Calendar.getInstance()
        if (isCreate) {
            // Create mode starts from the current time; initDurationView later moves end to one
            // hour after it.
            dateCalendar.time = Date(System.currentTimeMillis())
            dateCalendarTimestamp.also {
                startDateTime = it
                endDateTime = it
            }
        }
        initToolbar(isCreate)
        initPresenceStateView(isStateAlreadySelected)
        initDurationView()
        initSaveUpdateButtons(isCreate)
        initDeleteEventModal()

        // This runs after initDurationView, so the slot's stored times replace the now and now+1h
        // defaults. If the slot has a start but no end, end keeps the default. Nothing is loaded
        // when startDateTime is null.
        if (!isCreate) {
            val slot = calendarSlot
            if (slot != null) {
                if (slot.startDateTime != null) {
                    slot.startDateTime?.toLong()?.let { setStartTimestamp(it) }
                    if (slot.endDateTime != null) {
                        slot.endDateTime?.toLong()?.let { setEndTimestamp(it) }
                    }
                    // Requires a non-null presenceState; the call also relabels the fixed-duration
                    // checkboxes for this state.
                    slot.presenceState.let { showPresenceEditableView(it!!) }
                    findViewById<EditText>(R.id.description).setText(slot.description)
                    findViewById<EditText>(R.id.edit_text_status_message).setText(slot.customPresenceState)
                }
            }
        }
    }

    private fun initToolbar(isCreate: Boolean) {
        findViewById<TextView>(R.id.toolbar_title).text =
            getString(if (isCreate) R.string.scheduled_presence_state_new_event_title else R.string.scheduled_presence_state_edit_event_title)
        findViewById<ImageView>(R.id.toolbar_back).setOnClickListener { onBackPressed() }
        // Closes the other modals before showing the delete confirmation, so only one modal is
        // visible at a time.
        findViewById<ImageView>(R.id.toolbar_trash).let {
            it.setOnClickListener { view ->
                Ui.hideSoftKeyboard(view)
                showPresenceStateModal(false)
                showDurationInfoModal(false)
                showDeleteEventModal(true)
            }
            // The trash icon is hidden in create mode because there is no stored slot to delete.
            it.visibility = if (isCreate) View.INVISIBLE else View.VISIBLE
        }
    }

    private fun initPresenceStateView(isStateAlreadySelected: Boolean) {
        initPresenceModal()
        findViewById<ConstraintLayout>(R.id.layout_presence_state_editable).setOnClickListener {
            Ui.hideSoftKeyboard(it)
            showPresenceStateModal(true)
        }
        findViewById<ConstraintLayout>(R.id.layout_presence_state_selectable).setOnClickListener {
            Ui.hideSoftKeyboard(it)
            showPresenceStateModal(true)
        }

        // Saving needs a presence state, so the create button is enabled only when one is already
        // known.
        if (isStateAlreadySelected) {
            findViewById<Button>(R.id.create_event_button).isEnabled = true
            showPresenceEditableView(presenceState)
        } else {
            findViewById<Button>(R.id.create_event_button).isEnabled = false
            showPresenceSelectableView()
        }
    }

    private fun initDurationView() {
        findViewById<ImageView>(R.id.duration_info).setOnClickListener { showDurationInfoModal(true) }
        findViewById<ImageView>(R.id.duration_info_close).setOnClickListener { showDurationInfoModal(false) }

        findViewById<ConstraintLayout>(R.id.layout_start_duration_container).setOnClickListener { showCalendar(true) }
        findViewById<ConstraintLayout>(R.id.layout_end_duration_container).setOnClickListener {
            // With a fixed duration, end is always start plus the offset, so tapping end does
            // nothing.
            if (fixedDuration == 0L) {
                showCalendar(false)
            }
        }
        // Hidden until a presence state is shown, because the checkbox labels depend on the state;
        // showPresenceEditableView reveals it.
        findViewById<ConstraintLayout>(R.id.layout_fixed_duration_container).visibility = View.GONE

        // Each checkbox passes its index from 0 to 3, which selects the label and the offset for
        // the current state in ScheduledPresenceUtils.
        findViewById<CheckBox>(R.id.duration_1).setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean -> applyFixedDuration(buttonView, isChecked, 0) }
        findViewById<CheckBox>(R.id.duration_2).setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean -> applyFixedDuration(buttonView, isChecked, 1) }
        findViewById<CheckBox>(R.id.duration_3).setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean -> applyFixedDuration(buttonView, isChecked, 2) }
        findViewById<CheckBox>(R.id.duration_4).setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean -> applyFixedDuration(buttonView, isChecked, 3) }

        updateFixedDurationView()
        setStartTimestamp(dateCalendarTimestamp)
        // 3600000 ms is one hour, the default length of the slot before any stored times are
        // loaded.
        setEndTimestamp(dateCalendarTimestamp + 3600000)
    }

    private fun initSaveUpdateButtons(isCreate: Boolean) {
        findViewById<Button>(R.id.create_event_button).let {
            // The create and update buttons are exclusive: only the one matching the mode is
            // shown.
            it.visibility = if (isCreate) View.VISIBLE else View.GONE
            it.setOnClickListener { view ->
                Ui.hideSoftKeyboard(view)
                createEvent()
            }
        }
        findViewById<Button>(R.id.update_event_button).let {
            it.visibility = if (isCreate) View.GONE else View.VISIBLE
            it.setOnClickListener { view ->
                Ui.hideSoftKeyboard(view)
                updateEvent()
            }
        }

    }

    private fun initDeleteEventModal() {
        findViewById<TextView>(R.id.delete_event_cancel_button).setOnClickListener { showDeleteEventModal(false) }
        findViewById<TextView>(R.id.delete_event_confirm_button).setOnClickListener {
            showDeleteEventModal(false)
            deleteEvent()
        }
    }

    /**
     * Delivered by EventBus on the main thread after a CalendarSlotManager request.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(statusCRUD: CalendarSlotManager.StatusCRUD) {
        if (statusCRUD.isSuccess) {
            // On success the progress popup stays up for one second; then it is hidden and the
            // activity is finished, both from the Timer's thread.
            Timer().schedule(object : TimerTask() {
                override fun run() {
                    PopupLoadInProgress.hide()
                    finish()
                }
            }, 1000)
        } else {
            // On failure the screen stays open with the user's input, so the action can be
            // retried.
            PopupLoadInProgress.hide()
            ErrorManager.showPopup(
                App.getAppContext(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING
            )

        }

    }

    /**
     * Reads the form into a new CalendarSlot. Blank text fields stay unset rather than being set
     * to empty strings.
     */
    private fun createEvent() {
        val description = findViewById<EditText>(R.id.description).text
        val customPresenceState = findViewById<EditText>(R.id.edit_text_status_message).text

        val slot = CalendarSlot()
        if (!TextUtils.isEmpty(customPresenceState.toString())) {
            slot.customPresenceState = customPresenceState.toString()
        }
        if (!TextUtils.isEmpty(description.toString())) {
            slot.description = description.toString()
        }
        // Timestamps are sent as decimal strings of epoch milliseconds.
        slot.startDateTime = startDateTime.toString()
        slot.endDateTime = endDateTime.toString()
        slot.presenceState = presenceState

        // Only equal start and end are rejected here; showTimeDuration already prevents an end
        // before the start. Equality happens when no fixed duration is checked and a new start is
        // picked, because end is then reset to start + 0.
        if (slot.endDateTime == slot.startDateTime) {
            ErrorManager.showPopup(
                applicationContext,
                R.string.error_presence_endtime_invalid,
                "",
                ErrorManager.ErrorLevel.ERROR
            )
            return
        }
        // The popup stays up until onMessageEvent hides it.
        PopupLoadInProgress.show(this)

        CalendarSlotManager.createSlot(slot)

    }

    /**
     * Works like createEvent, but for the slot being edited. Blank fields are left unset rather
     * than copied from the original slot.
     */
    private fun updateEvent() {
        val description = findViewById<EditText>(R.id.description).text
        val customPresenceState = findViewById<EditText>(R.id.edit_text_status_message).text

        val slot = CalendarSlot()
        if (!TextUtils.isEmpty(customPresenceState.toString())) {
            slot.customPresenceState = customPresenceState.toString()
        }
        if (!TextUtils.isEmpty(description.toString())) {
            slot.description = description.toString()
        }
        slot.startDateTime = startDateTime.toString()
        slot.endDateTime = endDateTime.toString()
        slot.presenceState = presenceState
        // Only restUri is taken from the edited slot; every other field comes from the current
        // form.
        slot.restUri = calendarSlot?.restUri

        if (slot.endDateTime == slot.startDateTime) {
            ErrorManager.showPopup(
                applicationContext,
                R.string.error_presence_endtime_invalid,
                "",
                ErrorManager.ErrorLevel.ERROR
            )
            return
        }


        PopupLoadInProgress.show(this)

        CalendarSlotManager.updateSlot(slot)

    }


    private fun deleteEvent() {
        PopupLoadInProgress.show(this)
        // Targets the slot from the extras by its restUri. This is reachable only in edit mode,
        // where the trash icon is visible.
        CalendarSlotManager.deleteSlot(calendarSlot?.restUri)
    }


    private fun showDeleteEventModal(display: Boolean) {
        findViewById<ConstraintLayout>(R.id.modal_delete).visibility = if (display) View.VISIBLE else View.GONE
    }



    // ********************** //
    // * Presence selection * //
    // ********************** //

    private fun showPresenceEditableView(presenceState: String) {
        // Stores the chosen state and swaps the selectable placeholder for the editable view,
        // which shows the state's icon and label.
        this.presenceState = presenceState
        findViewById<ConstraintLayout>(R.id.layout_presence_state_selectable).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.layout_presence_state_editable).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.editable_active_event_icon).setImageResource(ScheduledPresenceUtils.getActivePresenceResourceId(this.presenceState))
        findViewById<TextView>(R.id.presence_state).text = Strings.getPresenceStateLabel(this, this.presenceState)

        // Changing state clears the fixed durations because their offsets depend on the state.
        // Unchecking a checked box fires applyFixedDuration with false, which resets fixedDuration
        // to 0 and end to start.
        uncheckAllFixedDurations()

        // Show the fixed duration layout after a short delay, on the UI thread
        val timer = Timer()
        val timerTask: TimerTask = object : TimerTask() {
            override fun run() {
                Ui.runOnUiThread(App.getAppContext()) {
                    findViewById<ConstraintLayout>(R.id.layout_fixed_duration_container).visibility =
                        View.VISIBLE
                }
                // Cancelling inside the task ends the Timer's thread after its single run.
                timer.cancel()
            }
        }
        timer.schedule(timerTask, 300)

        // Relabels the four checkboxes for the new state.
        updateFixedDurationView()
    }

    private fun showPresenceSelectableView() {
        findViewById<ConstraintLayout>(R.id.layout_presence_state_editable).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.layout_presence_state_selectable).visibility = View.VISIBLE
    }

    private fun initPresenceModal() {
        findViewById<ImageView>(R.id.presence_state_close).setOnClickListener { showPresenceStateModal(false) }

        // Each layout maps to a dollar-separated presence key. The dollars are escaped so that
        // Kotlin does not read them as string templates.
        initPresenceButton(R.id.layout_working_button, "\$professionalActivity\$atDesk\$working")
        initPresenceButton(R.id.layout_meeting_button, "\$professionalActivity\$notAtDesk\$meeting\$customerMeeting")
        initPresenceButton(R.id.layout_lunch_button, "\$professionalActivity\$notAtDesk\$lunch")
        initPresenceButton(R.id.layout_travelling_button, "\$professionalActivity\$notAtDesk\$travelling")
        initPresenceButton(R.id.layout_training_button, "\$professionalActivity\$notAtDesk\$meeting\$courseTraining")
        initPresenceButton(R.id.layout_away_button, "\$personalActivity\$away")
        initPresenceButton(R.id.layout_sick_button, "\$personalActivity\$sick")
        initPresenceButton(R.id.layout_vacation_button, "\$personalActivity\$holidays")
    }

    private fun initPresenceButton(linearLayoutId: Int, state: String) {
        findViewById<LinearLayout>(linearLayoutId).setOnClickListener {
            showPresenceEditableView(state)
            showPresenceStateModal(false)
            // Picking any state enables saving, which covers the case where none was preselected.
            findViewById<Button>(R.id.create_event_button).isEnabled = true
        }
    }

    private fun showPresenceStateModal(display: Boolean) {
        findViewById<ConstraintLayout>(R.id.modal_presence_state).visibility = if (display) View.VISIBLE else View.GONE
    }

    // ******************** //
    // * Fixed Durations  * //
    // ******************** //

    private fun updateFixedDurationView() {
        setFixedDurationView(R.id.duration_1, 0, presenceState)
        setFixedDurationView(R.id.duration_2, 1, presenceState)
        setFixedDurationView(R.id.duration_3, 2, presenceState)
        setFixedDurationView(R.id.duration_4, 3, presenceState)
    }

    /**
     * Makes the box visible and takes its label from ScheduledPresenceUtils for the given state
     * and index.
     */
    private fun setFixedDurationView(checkboxViewId: Int, index: Int, presenceState: String) {
        with(findViewById<CheckBox>(checkboxViewId)) {
            visibility = View.VISIBLE
            text = ScheduledPresenceUtils.getLabel(context, presenceState, index)
        }
    }

    private fun applyFixedDuration(buttonView: CompoundButton, isChecked: Boolean, index: Int) {
        if (isChecked) {
            // Unchecking every box, including the tapped one, and then rechecking it makes the
            // boxes act as a single choice. A previously checked box fires its listener with false
            // along the way, which is why fixedDuration is assigned only afterwards.
            uncheckAllFixedDurations()
            buttonView.isChecked = true
            fixedDuration = ScheduledPresenceUtils.getFixedDurationOffset(presenceState, index)
        } else {
            fixedDuration = 0
        }
        // Start is kept as it is, and end follows as start + offset.
        // Unchecking gives an offset of 0, so end == start, which save rejects.
        setStartTimestamp(startDateTime)
        // Example: with an offset of 1800000 ms, a start of 09:00 gives an end of 09:30.
        setEndTimestamp(startDateTime + fixedDuration)

    }

    private fun uncheckAllFixedDurations() {
        findViewById<CheckBox>(R.id.duration_1).isChecked = false
        findViewById<CheckBox>(R.id.duration_2).isChecked = false
        findViewById<CheckBox>(R.id.duration_3).isChecked = false
        findViewById<CheckBox>(R.id.duration_4).isChecked = false
    }

    private fun showDurationInfoModal(show: Boolean) {
        findViewById<ConstraintLayout>(R.id.modal_duration_info).visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Seeds the picker from the current start or end, then chains into the time picker once a date
     * is chosen. Cancelling the date dialog leaves both timestamps unchanged.
     */
    private fun showCalendar(isStartDuration: Boolean) {
        if (dateCalendar == null) {
            dateCalendar = Calendar.getInstance()
        }
        if (isStartDuration) {
            dateCalendar?.time = Date(startDateTime)
        } else {
            dateCalendar?.time = Date(endDateTime)
        }
        val dateSetListener =
            DatePickerDialog.OnDateSetListener { _: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int ->
                setCalendarDate(year, monthOfYear, dayOfMonth)
                showTimeDuration(isStartDuration)
            }
        dateCalendar?.let {
            datePickerDialog = DatePickerDialog(
                this,
                R.style.DatePickerDialogStyle,
                dateSetListener,
                it.get(Calendar.YEAR),
                it.get(Calendar.MONTH),
                it.get(Calendar.DAY_OF_MONTH)
            )
            datePickerDialog?.show()
        }
    }

    private fun showTimeDuration(isStartDuration: Boolean) {
        val timeDurationListener =
            TimePickerDialog.OnTimeSetListener { _: TimePicker?, hourOfDay: Int, minute: Int ->
                setCalendarTime(hourOfDay, minute, 0)
                // A new start moves end to start + fixedDuration, so with no fixed duration end
                // equals start until end is picked again.
                if (isStartDuration) {
                    setStartTimestamp(dateCalendarTimestamp)
                    setEndTimestamp(startDateTime + fixedDuration)
                } else {
                    // End can be picked only when fixedDuration is 0, so this reset makes end
                    // equal start. Example: with a start of 14:00, picking 13:30 as the end sets
                    // the end to 14:00 and shows the error, while picking 15:00 keeps 15:00.
                    if (dateCalendarTimestamp < startDateTime) {
                        setEndTimestamp(startDateTime + fixedDuration)
                        ErrorManager.showPopup(
                            applicationContext,
                            R.string.error_presence_endtime_invalid,
                            "",
                            ErrorManager.ErrorLevel.ERROR
                        )
                    } else {
                        setEndTimestamp(dateCalendarTimestamp)
                    }
                }
            }
        dateCalendar?.let {
            // The final true requests a 24-hour clock.
            timePickerDialog = TimePickerDialog(
                this,
                R.style.TimePickerDialogStyle,
                timeDurationListener,
                it.get(Calendar.HOUR_OF_DAY),
                it.get(Calendar.MINUTE),
                true
            )
            timePickerDialog?.show()
        }
    }

    private fun setStartTimestamp(timestamp: Long) {
        startDateTime = timestamp
        // The date is shown as day, full month name and year, and the time on a 24-hour clock.
        findViewById<TextView>(R.id.start_date_duration_text).text = formatTimestamp(timestamp, "dd, MMMM yyyy")
        findViewById<TextView>(R.id.start_time_duration_text).text = formatTimestamp(timestamp, "HH:mm")
    }

    private fun setEndTimestamp(timestamp: Long) {
        endDateTime = timestamp
        findViewById<TextView>(R.id.end_date_duration_text).text = formatTimestamp(timestamp, "dd, MMMM yyyy")
        findViewById<TextView>(R.id.end_time_duration_text).text = formatTimestamp(timestamp, "HH:mm")
    }

    private fun formatTimestamp(timestamp: Long, pattern: String): String {
        // Negative values are clamped to the epoch. Formatting uses the device's default locale
        // and time zone.
        val timestampFloor = if (timestamp < 0) 0L else timestamp
        val sdf = SimpleDateFormat(pattern, Locale.getDefault())
        val date = Date(timestampFloor)
        return sdf.format(date)
    }

    private val dateCalendarTimestamp: Long
        get() = dateCalendar.timeInMillis

    private fun setCalendarDate(year: Int, monthOfYear: Int, dayOfMonth: Int) {
        // Keeps the hour and minute already in the calendar and zeroes the seconds; milliseconds
        // are left as they were.
        dateCalendar.set(year, monthOfYear, dayOfMonth, dateCalendar.get(Calendar.HOUR_OF_DAY), dateCalendar.get(Calendar.MINUTE), 0)
    }

    private fun setCalendarTime(hourOfDay: Int, minute: Int, second: Int) {
        // Keeps the date and replaces the hour, minute and second.
        dateCalendar.set(dateCalendar.get(Calendar.YEAR), dateCalendar.get(Calendar.MONTH), dateCalendar.get(Calendar.DAY_OF_MONTH), hourOfDay, minute, second)
    }
}
