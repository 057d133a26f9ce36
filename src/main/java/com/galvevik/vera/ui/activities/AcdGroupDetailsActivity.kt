/*
 * Shows the details of a single ACD group and rebuilds the whole screen each time fresh data
 * arrives. onCreate reads the REST URI, group id and supervisor flag from the intent extras.
 * onResume starts ACDGroupDetail.fetch, and onPause stops the realtime updates. Results arrive as
 * sticky EventBus events on the main thread in onMessageEvent. That method ignores other groups,
 * then fills the header, open switch, queue status, member counts, phone numbers, opening hours
 * and ring pattern. The supervisor flag controls which of these parts are visible or editable.
 */
package com.galvevik.vera.ui.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout

import com.galvevik.vera.R
import com.galvevik.vera.core.domain.ACDUtils
import com.galvevik.vera.core.models.groups.ACDGroupDetail
import com.galvevik.vera.utils.AcdGroupUtils
import com.galvevik.vera.utils.CallsUtils
import com.galvevik.vera.utils.FirebaseHandler
import com.galvevik.vera.utils.NavigateTo
import com.galvevik.vera.utils.Ui

import de.hdodenhof.circleimageview.CircleImageView

import java.text.DateFormatSymbols

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AcdGroupDetailsActivity : BaseActivity() {

    /**
     * When this stays null, onResume skips the fetch, so no event is ever requested for this
     * screen.
     */
    private var restUri: String? = ""
    /**
     * Every incoming ACDGroupDetail is compared against this id. With no extras it is null, so
     * only events whose groupId is also null get through.
     */
    private var groupId: String? = ""
    /**
     * Picks the toolbar title and analytics event, and whether the status labels, the open switch,
     * the members section and its divider are shown.
     */
    private var isSupervisorView: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_acd_group_details)
        Ui.setupToolBar(this, R.id.toolbar_subpage)

        // finish() does not end onCreate, so the lines below still run. With null extras the safe
        // calls leave restUri and groupId null and isSupervisorView false.
        intent.extras.let {
            if (it == null) {
                finish()
            }
            this.restUri = it?.getString("restUri")
            this.groupId = it?.getString("groupId")
            // Comparing with true turns the nullable result from the safe call into false when
            // there are no extras.
            this.isSupervisorView = it?.getBoolean("isSupervisor", false) == true
        }

        if (isSupervisorView) {
            Ui.setToolbarTitle(this, R.string.acd_groups_supervisor_tab)
            FirebaseHandler.logAnalytics(this, "acd_supervisor_view_detail")
        } else {
            Ui.setToolbarTitle(this, R.string.acd_groups_agent_tab)
            FirebaseHandler.logAnalytics(this, "acd_agent_view_detail")
        }
    }

    override fun onResume() {
        super.onResume()
        // Fetching on every resume refreshes the screen after returning from another activity,
        // such as the members screen.
        restUri?.let {
            ACDGroupDetail.fetch(it, isSupervisorView)
        }
    }

    override fun onPause() {
        super.onPause()
        // Called on every pause to balance the fetch started in onResume.
        ACDGroupDetail.destroyRealtime()
    }

    /**
     * Inflates the row against root only to get layout params, with attachToRoot false, then adds
     * it to container. A divider follows each row. An empty number adds neither the row nor a
     * divider.
     */
    private fun addPhoneView(container: LinearLayout, root: ViewGroup, number: String) {
        if (number.isEmpty()) {
            return
        }

        val layout = LayoutInflater.from(this)
            .inflate(R.layout.item_acd_phone_number, root,false)

        (layout.findViewById(R.id.phone_number) as TextView).text = number
        layout.findViewById<ImageView>(R.id.phone_number_button).setOnClickListener {
            CallsUtils.makeCall(layout, number, null, false)
        }
        container.addView(layout)
        container.addView(LayoutInflater.from(this).inflate(R.layout.line_item, root, false))
    }

    /**
     * Being sticky, the last posted ACDGroupDetail is delivered as soon as this subscriber
     * registers. The groupId check drops an event left over from a different group.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onMessageEvent(item:ACDGroupDetail) {

        if (item.groupId != this.groupId) {
            return
        }

        val urlPhoto = this.findViewById<CircleImageView>(R.id.urlPhoto)
        val queueStatus = this.findViewById<TextView>(R.id.queue_status_color)

        val info = this.findViewById<ConstraintLayout>(R.id.info)
        val infoContainer = this.findViewById<ConstraintLayout>(R.id.info_container)
        val infoExpand = this.findViewById<ImageView>(R.id.info_expand)

        val bar = this.findViewById<SeekBar>(R.id.currently_queue_seek_bar)

        val membersLayout = this.findViewById<ConstraintLayout>(R.id.members_container)

        // Display group image
        if (item.urlPhoto != null) {
            Ui.setImageView(this, urlPhoto, item.urlPhoto)
        }

        // Load the texts
        this.findViewById<TextView>(R.id.name).text = item.label
        this.findViewById<TextView>(R.id.group_number).text = item.addressNumber
        this.findViewById<TextView>(R.id.group_status_label).visibility = if (isSupervisorView) View.VISIBLE else View.GONE
        this.findViewById<TextView>(R.id.group_status_info_label).visibility = if (isSupervisorView) View.VISIBLE else View.GONE
        // The switch mirrors item.active, but only supervisors can see or toggle it.
        this.findViewById<SwitchCompat>(R.id.switchAcd).also {
            it.isChecked = item.active
            it.isEnabled = this.isSupervisorView
            it.visibility = if (isSupervisorView) View.VISIBLE else View.GONE
        }

        // Manage open group
        if (this.isSupervisorView) {
            // setOnClickListener replaces the earlier listener, so the handler always holds the
            // item from the latest event. isChecked is read after the click has toggled it, so the
            // analytics name reflects the new state.
            this.findViewById<SwitchCompat>(R.id.switchAcd).setOnClickListener {
                item.switchGroup()
                FirebaseHandler.logAnalytics(it.context, if (this.findViewById<SwitchCompat>(R.id.switchAcd).isChecked) "acd_supervisor_manage_group_open" else "acd_supervisor_manage_group_close")
                // Make sure the user doesn't overclick
                Ui.blockButtonInputTemporarily(it)
            }
        }

        // Manage queue status
        queueStatus.setTextColor(getColor(R.color.white))
        val nbClientsInQueue = item.nbClientsInQueue
        val queueSize = item.queueSize
        // A null queueSize is passed as 0. The else branch covers any result that matches none of
        // the five named constants.
        val squareToDisplay = AcdGroupUtils.getSquareToDisplay(nbClientsInQueue, queueSize?.toInt() ?: 0, item.isOpen, item.active)
        val squareText: Int
        var squareBackground: Int

        when (squareToDisplay) {
            AcdGroupUtils.queueFull -> {
                squareText = R.string.acd_groups_queue_full
                squareBackground = R.drawable.layout_background_red_2dp
            }

            AcdGroupUtils.queueInferior50 -> {
                squareText = R.string.acd_groups_queue_under_50
                squareBackground = R.drawable.layout_background_yellow_2dp
            }

            AcdGroupUtils.queueSuperior50 -> {
                squareText = R.string.acd_groups_queue_over_50
                squareBackground = R.drawable.layout_background_orange_2dp
            }

            AcdGroupUtils.queueManualClose -> {
                squareText = R.string.acd_groups_queue_manual_close
                queueStatus.setTextColor(Ui.getThemeAttrColor(this, R.attr.themeAcdQueueClosedText))
                squareBackground = R.drawable.layout_background_grey_2dp
            }

            AcdGroupUtils.queueCalendarClose -> {
                squareText = R.string.acd_groups_queue_calendar_close
                queueStatus.setTextColor(Ui.getThemeAttrColor(this, R.attr.themeAcdQueueClosedText))
                squareBackground = R.drawable.layout_background_grey_2dp
            }

            else -> {
                // With zero operators the square reads "no agents in group" in grey. Otherwise the
                // free count decides: for example, 3 operators and computeFee returning 0 gives
                // the yellow "no agents" text, while any nonzero count gives green "free".
                if (item.nbOperators == 0) {
                    squareText = R.string.acd_groups_queue_no_agents_in_group
                    queueStatus.setTextColor(Ui.getThemeAttrColor(this, R.attr.themeAcdQueueClosedText))
                    squareBackground = R.drawable.layout_background_grey_2dp

                } else {
                    if (ACDUtils.computeFee(item) != 0) {
                        squareText = R.string.acd_groups_queue_free
                        squareBackground = R.drawable.layout_background_green_2dp
                    } else {
                        squareText = R.string.acd_groups_queue_no_agents
                        squareBackground = R.drawable.layout_background_yellow_2dp
                    }
                }
            }
        }

        queueStatus.setText(squareText)
        queueStatus.setBackgroundResource(squareBackground)

        // Display/Hide information section (queue + members)
        info.setOnClickListener {
            // Adding 180 on each click flips the arrow. Visibility is not reset on later events,
            // so the expanded state survives data updates.
            infoExpand.rotation = infoExpand.rotation + 180

            // Display or hide info section
            if (infoContainer.visibility == View.VISIBLE)
                infoContainer.visibility = View.GONE
            else
                infoContainer.visibility = View.VISIBLE
        }

        // Current number of people in queue
        this.findViewById<TextView>(R.id.currently_queue_counter)
            .text = "${nbClientsInQueue}/${item.queueSize}"

        // Seek bar settings
        bar.max = queueSize?.toInt() ?: 0
        bar.progress = nbClientsInQueue

        // Members section
        this.findViewById<TextView>(R.id.members_label)
            .text = getString(R.string.acd_group_detail_members_label, item.nbOperators.toString())

        // These four counts fill the members summary. The free count is the same value that chose
        // the green or yellow status above.
        val nbMembersWorking = ACDUtils.computeWorking(item)
        val nbMembersInPause = ACDUtils.computePause(item)
        val nbMembersFree = ACDUtils.computeFee(item)
        val nbMembersOffline = ACDUtils.computeOffline(item)

        this.findViewById<TextView>(R.id.members_free).text = nbMembersFree.toString()
        this.findViewById<TextView>(R.id.members_working).text = nbMembersWorking.toString()
        this.findViewById<TextView>(R.id.members_pause).text = nbMembersInPause.toString()
        this.findViewById<TextView>(R.id.members_offline).text = nbMembersOffline.toString()

        membersLayout.visibility = if (isSupervisorView) View.VISIBLE else View.GONE

        this.findViewById<View>(R.id.acd_line_2).visibility = if (isSupervisorView) View.VISIBLE else View.GONE

        membersLayout.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("memberRestUri", item.summaryMembers?.restUri)
            bundle.putString("groupName", item.label)
            // Prefers restUri_GroupInfo and falls back to the group's own restUri when it is null.
            if (item.restUri_GroupInfo != null) {
                bundle.putString("groupRestUri", item.restUri_GroupInfo) // to fetch the correct group members view
            } else {
                bundle.putString("groupRestUri", item.restUri) // to fetch the correct group members view
            }
            NavigateTo.acdGroupMembersActivity(this, bundle)
        }

        // Phone numbers section
        val phoneNumbers = this.findViewById<LinearLayout>(R.id.phone_numbers_container)
        // Each event rebuilds the rows from scratch; without clearing them, every update would
        // append duplicate numbers.
        phoneNumbers.removeAllViews()
        val mainView = this.findViewById<ConstraintLayout>(R.id.main_acd_detail_container)
        // The section shows when either list has content. It starts with a divider, then the
        // group's address number, then each pn number, and each non-empty row is followed by its
        // own divider.
        if (item.pnNumbers.isNotEmpty() || item.addressNumber?.isNotEmpty() == true) {
            this.findViewById<TextView>(R.id.phone_number_label).visibility = View.VISIBLE
            phoneNumbers.visibility = View.VISIBLE
            // The first phone number is the group phone number
            phoneNumbers.addView(LayoutInflater.from(this).inflate(R.layout.line_item, mainView, false))
            item.addressNumber?.let { addPhoneView(phoneNumbers, mainView, it) }
            item.pnNumbers.forEach { phoneNumber ->
                addPhoneView(phoneNumbers, mainView, phoneNumber)
            }
        } else {
            this.findViewById<TextView>(R.id.phone_number_label).visibility = View.GONE
            phoneNumbers.visibility = View.GONE
        }

        // Opening hours section
        val calendarContainer = this.findViewById<LinearLayout>(R.id.calendar_container)
        // Cleared for the same reason as the phone rows, since every event re-adds the slots.
        calendarContainer.removeAllViews()
        val calendarName = this.findViewById<TextView>(R.id.calendar_name)
        val calendar = item.loadOpenHours
        // Blank when no calendar is loaded.
        calendarName.text = calendar?.name?.toString() ?: ""

        if (calendar != null && calendar.weekSlots.isNotEmpty()) {
            this.findViewById<TextView>(R.id.calendar_label).visibility = View.VISIBLE
            calendarContainer.visibility = View.VISIBLE
            // Slots are sorted by day and then by start hour, so each day's ranges appear in
            // order; inactive slots are skipped.
            for (i in calendar.weekSlots.sortedWith(compareBy({ it.dayOfWeek }, { it.dayHourStart }))) {
                if (i.active) {
                    // Uses the default locale, so weekday names follow the device language.
                    val dateFormatSymbol = DateFormatSymbols()

                    // DateFormatSymbols.weekdays is indexed by java.util.Calendar day constants,
                    // where Sunday is 1, so dayOfWeek is read in that scheme.
                    val dateCalendar = dateFormatSymbol.weekdays[i.dayOfWeek]
                    // For example, start 8:0 and end 17:30 become "08:00 - 17:30".
                    val hours = "${i.dayHourStart.toDigits()}:${i.dayMinuteStart.toDigits()} - ${i.dayHourEnd.toDigits()}:${i.dayMinuteEnd.toDigits()}"
                    val layout = LayoutInflater.from(this)
                        .inflate(R.layout.item_acd_calendar, mainView, false)

                    layout.findViewById<TextView>(R.id.dayOfWeek).text = dateCalendar
                    layout.findViewById<TextView>(R.id.hours).text = hours

                    calendarContainer.addView(layout)
                }
            }
        } else {
            this.findViewById<TextView>(R.id.calendar_label).visibility = View.GONE
            calendarContainer.visibility = View.GONE
        }

        // Support data
        // Clerical fields are hidden
        this.findViewById<TextView>(R.id.clerical_label).visibility = View.GONE
        this.findViewById<TextView>(R.id.clerical_value).visibility = View.GONE

        // AcdGroupUtils turns the group's ring pattern into display text.
        this.findViewById<TextView>(R.id.ring_pattern_value).text = AcdGroupUtils.getRingPatternText(item.ringPattern)

        // Callback fields are hidden
        this.findViewById<TextView>(R.id.callback_label).visibility = View.GONE
        this.findViewById<TextView>(R.id.callback_value).visibility = View.GONE
    }
}

/**
 * Pads to at least two digits with the default locale: 5 becomes "05", while 123 stays "123".
 */
private fun Int.toDigits(): String {
    return String.format("%02d", this)
}
