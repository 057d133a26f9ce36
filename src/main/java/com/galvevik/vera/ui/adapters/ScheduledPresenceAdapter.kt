/*
 * Shows scheduled presence entries in a RecyclerView as three row kinds: date headers, hour slots
 * and day slots. Each PresenceUi item carries a type that getItemViewType passes to
 * onCreateViewHolder to pick a layout, and that onBindViewHolder uses again to cast the holder and
 * fill it. Hour and day rows share the BaseViewHolder fields and the same click rules, which open
 * the edit screen only for slots that have no external source. add and clear change the list
 * without calling any notify method, so the caller must refresh the adapter.
 */
package com.galvevik.vera.ui.adapters

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.galvevik.vera.App
import com.galvevik.vera.R
import com.galvevik.vera.core.models.scheduledpresence.CalendarSlot
import com.galvevik.vera.ui.activities.ScheduledPresenceActivity
import com.galvevik.vera.utils.ErrorManager
import com.galvevik.vera.utils.Logger
import com.galvevik.vera.utils.NavigateTo
import com.galvevik.vera.utils.ScheduledPresenceUtils
import com.galvevik.vera.utils.Strings
import com.galvevik.vera.utils.mtrx.Utils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Objects

/**
 * Kept as a var so clear can swap in a new list; positions index straight into it.
 */
class ScheduledPresenceAdapter(private var items: ArrayList<ScheduledPresenceActivity.Companion.PresenceUi>
): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Each PresenceUi type must equal one of these values, or creating its holder fails.
     */
    companion object {
        var TYPE_SCHEDULED_HEADER = 0
        var TYPE_SCHEDULED_HOUR = 1
        var TYPE_SCHEDULED_DAY = 2
    }

    /**
     * Appends only; the caller must notify the adapter before the new row appears.
     */
    fun add(presenceUi: ScheduledPresenceActivity.Companion.PresenceUi) {
        items.add(presenceUi)
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list, and the slot it returns
     * may be null.
     */
    fun getCalendarSlot(position: Int) = items[position].calendarSlot

    fun clear() {
        // Replaces the list with a new empty one rather than emptying it, so the list given to the
        // constructor keeps its entries.
        items = ArrayList(0)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder = if (viewType == TYPE_SCHEDULED_HEADER) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.scheduled_presence_header_item, parent, false)
            HeaderViewHolder(view)
        } else if (viewType == TYPE_SCHEDULED_HOUR) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.scheduled_presence_item, parent, false)
            PresenceViewHolder(view)
        } else if (viewType == TYPE_SCHEDULED_DAY) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.scheduled_presence_day_item, parent, false)
            DayViewHolder(view)
        } else {
            Logger.d("View type is not supported: $viewType")
            null
        }
        // An unsupported type leaves holder null, and requireNonNull then throws a
        // NullPointerException with this message after the log line.
        return Objects.requireNonNull<RecyclerView.ViewHolder>(holder, "null cannot be cast to non-null type androidx.recyclerview.widget.RecyclerView.ViewHolder")
    }

    override fun getItemViewType(position: Int): Int {
        // The row kind comes from the item itself, so one list can mix headers and slots in any
        // order.
        return items[position].type
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        val calendarSlot = item.calendarSlot

        // Set content of the view
        if (item.type == TYPE_SCHEDULED_HEADER) {
            // START with HEADER SECTION
            (holder as HeaderViewHolder).dateLabel.text = Utils.formatEventDate(calendarSlot!!.startDateTime!!.toLong())
            // END with HEADER SECTION
        } else if (item.type == TYPE_SCHEDULED_HOUR) {
            // START with SCHEDULED PRESENCE ITEM SECTION
            (holder as PresenceViewHolder).apply {
                // The checks run in order, so the first match wins. A slot with alias "WeekSlot"
                // and an externalSlotId shows the desktop popup, not the not-editable one. An
                // atDesk slot does nothing even if it is external.
                itemContainer.setOnClickListener {
                    if (calendarSlot?.presenceState == "\$professionalActivity\$atDesk\$available") {
                        // Ignore "atDesk" presence
                        return@setOnClickListener
                    } else if (calendarSlot?.alias == "WeekSlot"){
                        // Uses the application context, not the row's context, to show the popup.
                        ErrorManager.showPopup(App.getAppContext(), R.string.scheduled_presence_state_external_editable_desktop, "", ErrorManager.ErrorLevel.INFO)
                        return@setOnClickListener
                    } else if (calendarSlot?.slotSourceName == null && calendarSlot?.externalSlotId == null) {
                        showDetail(it, calendarSlot)
                    } else {
                        ErrorManager.showPopup(App.getAppContext(), R.string.scheduled_presence_state_not_editable, "", ErrorManager.ErrorLevel.INFO)
                        return@setOnClickListener
                    }
                }

                presenceState.text = Strings.getPresenceStateLabel(presenceState.context, calendarSlot?.presenceState)
                // The external marker shows when slotSourceName or externalSlotId is set, which is
                // the same test that blocks editing on click.
                externalIcon.visibility = if (calendarSlot?.slotSourceName == null && calendarSlot?.externalSlotId == null) View.GONE else View.VISIBLE
                externalText.visibility = if (calendarSlot?.slotSourceName == null && calendarSlot?.externalSlotId == null) View.GONE else View.VISIBLE

                // Builds "start - end". With start 09:00 and end 10:30 the text is "09:00 -
                // 10:30"; with only an end it is " - 10:30"; with neither it is empty.
                val sb = StringBuilder()

                if (calendarSlot?.startDateTime != null) {
                    sb.append(formatTimestamp(calendarSlot.startDateTime!!.toLong(), "HH:mm"))
                }
                if (calendarSlot?.endDateTime != null) {
                    sb.append(" - ").append(formatTimestamp(calendarSlot.endDateTime!!.toLong(), "HH:mm"))
                }
                presenceTime.text = sb.toString()

                // setText hides the field when the value is null or empty, so recycled rows do not
                // keep old text.
                setText(presenceDescription, calendarSlot?.description)
                setText(presenceCustom, calendarSlot?.customPresenceState)

                // The icon is set only when a state exists; with no state the image view is left
                // as it is.
                if (calendarSlot?.presenceState != null) {
                    presenceIcon.setImageResource(ScheduledPresenceUtils.getActivePresenceResourceId(calendarSlot.presenceState))
                }
            }
            // END with SCHEDULED PRESENCE ITEM SECTION
        } else if (item.type == TYPE_SCHEDULED_DAY) {
            // START with SCHEDULED PRESENCE DAY ITEM SECTION
            (holder as DayViewHolder).apply {
                // Day rows use the same click rules as hour rows.
                itemContainer.setOnClickListener {
                    if (calendarSlot?.presenceState == "\$professionalActivity\$atDesk\$available") {
                        // Ignore "atDesk" presence
                        return@setOnClickListener
                    } else if (calendarSlot?.alias == "WeekSlot"){
                        ErrorManager.showPopup(App.getAppContext(), R.string.scheduled_presence_state_external_editable_desktop, "", ErrorManager.ErrorLevel.INFO)
                        return@setOnClickListener
                    } else if (calendarSlot?.slotSourceName == null && calendarSlot?.externalSlotId == null) {
                        showDetail(it, calendarSlot)
                    } else {
                        ErrorManager.showPopup(App.getAppContext(), R.string.scheduled_presence_state_not_editable, "", ErrorManager.ErrorLevel.INFO)
                        return@setOnClickListener
                    }
                }

                presenceState.text = Strings.getPresenceStateLabel(presenceState.context, calendarSlot?.presenceState)
                externalIcon.visibility = if (calendarSlot?.slotSourceName == null && calendarSlot?.externalSlotId == null) View.GONE else View.VISIBLE
                externalText.visibility = if (calendarSlot?.slotSourceName == null && calendarSlot?.externalSlotId == null) View.GONE else View.VISIBLE

                // Unlike hour rows, the icon is looked up even when the state is null.
                presenceIcon.setImageResource(ScheduledPresenceUtils.getActivePresenceResourceId(calendarSlot?.presenceState))
                // The day pattern shows the short weekday, day, short month and time with a dot
                // between hour and minute, in the default locale; a missing time gives empty text.
                presenceStartTime.text = if (calendarSlot?.startDateTime != null) {
                    formatTimestamp(calendarSlot.startDateTime!!.toLong(), "EE dd. MMM, HH.mm")
                } else
                    ""
                presenceEndTime.text = if (calendarSlot?.endDateTime != null) {
                    formatTimestamp(calendarSlot.endDateTime!!.toLong(), "EE dd. MMM, HH.mm")
                } else
                    ""
                setText(presenceDescription, calendarSlot?.description)
                setText(presenceCustom, calendarSlot?.customPresenceState)
            }
            // END with SCHEDULED PRESENCE DAY ITEM SECTION
        }
    }

    /**
     * Takes a View but casts it to TextView, so it must only be passed text views.
     */
    private fun setText(view: View, value: String?) {
        (view as TextView).apply {
            text = value ?: ""
            visibility = if (TextUtils.isEmpty(value)) View.GONE else View.VISIBLE
        }
    }

    /**
     * Passes the slot as a Serializable together with isCreate=false to the creation screen,
     * started from the clicked view's context.
     */
    private fun showDetail(v: View, calendarSlot: CalendarSlot?) {
        val extras = Bundle().apply {
            putBoolean("isCreate", false)
            putSerializable("calendarSlot", calendarSlot)
        }
        NavigateTo.scheduledPresenceCreationActivity(v.context, extras)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Header rows need only the date label, filled from the slot's start time.
     */
    class HeaderViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val dateLabel: TextView = view.findViewById(R.id.date_label)
    }

    /**
     * Both slot layouts must contain every one of these ids. A missing id gives a null that fails
     * the non-null property type when the holder is built.
     */
    open class BaseViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val itemContainer: ConstraintLayout = view.findViewById(R.id.scheduled_presence_item_container)
        val presenceState: TextView = view.findViewById(R.id.presence_state)
        val presenceIcon: ImageView = view.findViewById(R.id.active_event_icon)
        val presenceDescription: TextView = view.findViewById(R.id.presence_description)
        val presenceCustom: TextView = view.findViewById(R.id.presence_custom)
        val externalText: TextView = view.findViewById(R.id.external_text)
        val externalIcon: ImageView = view.findViewById(R.id.external_icon)
    }

    /**
     * Hour rows show one "start - end" time line.
     */
    class PresenceViewHolder(view: View): BaseViewHolder(view) {
        val presenceTime: TextView = view.findViewById(R.id.presence_time)
    }

    /**
     * Day rows show start and end as separate full date-time lines.
     */
    class DayViewHolder(view: View): BaseViewHolder(view) {
        val presenceStartTime: TextView = view.findViewById(R.id.presence_start_time)
        val presenceEndTime: TextView = view.findViewById(R.id.presence_end_time)
    }

    /**
     * Negative timestamps are clamped to zero, so they show as the epoch rather than a time before
     * it. A new SimpleDateFormat is made on each call and uses the device's default locale and
     * time zone.
     */
    private fun formatTimestamp(timestamp: Long, pattern: String): String {
        // Ensure a valid timestamp
        var ts = timestamp
        if (ts < 0) ts = 0L
        val f = SimpleDateFormat(pattern, Locale.getDefault())
        return f.format(Date(ts))
    }
}
