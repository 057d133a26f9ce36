/*
 * Shows the user's current presence state together with a list of upcoming scheduled presence
 * slots, grouped under per-day headers. onStart requests the timeline, the user calendar and the
 * presence; their results arrive as EventBus events on the main thread, handled by the three
 * onMessageEvent overloads. The timeline and user calendar are kept in fields so that tapping the
 * active-state card can find the matching slot and open the creation screen in edit mode. If no
 * slot matches, that screen opens in create mode instead. Each timeline event clears the list and
 * rebuilds it from scratch.
 */
package com.galvevik.vera.ui.activities

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvevik.vera.R
import com.galvevik.vera.core.models.Presence
import com.galvevik.vera.core.models.scheduledpresence.CalendarSlot
import com.galvevik.vera.core.models.scheduledpresence.PresenceTimeLine
import com.galvevik.vera.ui.adapters.ScheduledPresenceAdapter
import com.galvevik.vera.utils.Logger
import com.galvevik.vera.utils.NavigateTo
import com.galvevik.vera.utils.ScheduledPresenceUtils
import com.galvevik.vera.utils.Strings
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.ArrayList
import java.util.Calendar

class ScheduledPresenceActivity : BaseActivity() {

    /**
     * Latest timeline received; showDetail searches its items, and null means none has arrived.
     */
    private var mPresenceTimeLine: PresenceTimeLine? = null
    /**
     * Latest user calendar received; it only supplies the active slot id for showDetail and does
     * not redraw anything.
     */
    private var userCalendar: PresenceTimeLine.UserCalendar? = null
    /**
     * Created once and reused: each timeline event clears it and refills it.
     */
    private val scheduledPresenceAdapter: ScheduledPresenceAdapter = ScheduledPresenceAdapter(ArrayList(0))

    companion object {
        // One list row: the slot it belongs to plus the adapter view type (a header or an item). A
        // header carries the slot it introduces so its date can be shown.
        class PresenceUi(var calendarSlot: CalendarSlot, var type: Int)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scheduled_presence)

        findViewById<TextView>(R.id.toolbar_title).text = getString(R.string.scheduled_presence_state_title)
        findViewById<ImageView>(R.id.toolbar_back).setOnClickListener {
            onBackPressed()
        }

        // Without an extras bundle or a "presence" extra, onCreate stops here and the views below
        // are not set up.
        val extras = intent.extras ?: return
        val presence = (extras.getSerializable("presence") as Presence?) ?: return

        updatePresenceView(presence)

        // Set the action when clicking the "Add" buttton to start the Scheduled Presence creation
        val fabButtonAdd = findViewById<FloatingActionButton>(R.id.button_add_scheduled_presence)
        fabButtonAdd.setOnClickListener { view ->
            val bundle = Bundle()
            // isCreate = true opens the creation screen empty, for a new scheduled presence.
            bundle.putBoolean("isCreate", true)

            NavigateTo.scheduledPresenceCreationActivity(view.context, bundle)
        }

        // Scheduled presence list
        val benchmarkResultRecyclerView = findViewById<RecyclerView>(R.id.scheduled_presence_list)
        val mLayoutManager = LinearLayoutManager(this)
        benchmarkResultRecyclerView.layoutManager = mLayoutManager
        benchmarkResultRecyclerView.adapter = scheduledPresenceAdapter
    }

    override fun onStart() {
        super.onStart()
        // These fetches run on every start, so returning from the creation screen reloads the list
        // and state; results come back through the subscribers below.
        PresenceTimeLine.fetch(this)
        PresenceTimeLine.fetchUserCalendar(this)
        Presence.fetch(this)
    }

    private fun updatePresenceView(presence: Presence) {
        val presenceTimeStamp = presence.next?.startTimestamp
        findViewById<TextView>(R.id.presence_state).text = Strings.getPresenceStateLabel(this, presence.current.presenceState)
        findViewById<TextView>(R.id.presence_time).text =
            Strings.getPresenceStateTimeString(this, presenceTimeStamp, presence.current.isWeekSlot, presence.current.isBankHoliday)
        findViewById<ImageView>(R.id.active_event_icon).setImageResource(ScheduledPresenceUtils.getActivePresenceResourceId(presence.current.presenceState))

        // Tapping the card for the current state opens that state's slot, as resolved by
        // showDetail.
        findViewById<ConstraintLayout>(R.id.active_event_container).setOnClickListener { showDetail() }
    }

    private fun showDetail() {
        Logger.i("")
        // Null whenever the calendar has not arrived yet or has no current presence slot.
        val calendarSlotID = userCalendar?.contact?.calendarPresenceSlot?.calendarSlotID

        var calendarSlot: CalendarSlot? = null
        for (slot in (mPresenceTimeLine?.items ?: emptyArray())) {
            // A slot's id is the last path segment of its restUri, e.g. ".../slots/42" gives "42".
            val slotID = slot.restUri.split(Regex("/")).lastOrNull()
            // With a null calendarSlotID, the nullable equals call is true only against null, so
            // nothing matches; the loop has no break, so if several slots match, the last one
            // wins.
            if (slotID != null && (calendarSlotID.equals(slotID))) {
                calendarSlot = slot
            }
        }

        val bundle = Bundle()
        // A matching slot opens the creation screen in edit mode with that slot; with no match, it
        // opens empty in create mode.
        if (calendarSlot != null) {
            bundle.putBoolean("isCreate", false)
            bundle.putSerializable("calendarSlot", calendarSlot)
        } else {
            bundle.putBoolean("isCreate", true)
        }

        NavigateTo.scheduledPresenceCreationActivity(this, bundle)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(uc: PresenceTimeLine.UserCalendar) {
        userCalendar = uc
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(presence: Presence?) {
        // A null presence is ignored and the current display is kept.
        presence ?: return
        updatePresenceView(presence)
    }

    private fun displayNoResult() {
        val presenceListRv = findViewById<RecyclerView>(R.id.scheduled_presence_list)
        presenceListRv.visibility = View.GONE
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(presenceTimeLine: PresenceTimeLine?) {
        Logger.d("RCV PresenceTimeLine")

        mPresenceTimeLine = presenceTimeLine
        // The list is cleared before checking the result, so a null, empty or failed timeline
        // leaves no stale rows.
        scheduledPresenceAdapter.clear()

        if (presenceTimeLine == null) {
            displayNoResult()
            return
        }

        if (presenceTimeLine.items.isEmpty() || presenceTimeLine.isError) {
            displayNoResult()
            return
        }

        // For each items:
        //  -> if it is the first element of the list, we add an header with the date first
        //  -> if it the date of the last element is not the same day as this one, we add a new header with the date

        presenceTimeLine.items.forEach { timeSlot: CalendarSlot ->
            if (scheduledPresenceAdapter.itemCount == 0) {
                // A header is added only once the first future slot is reached; slots that already
                // started are skipped entirely, since the second check below also fails for them.
                if (timeSlot.startDateTime.toLong() >= System.currentTimeMillis()) {
                    scheduledPresenceAdapter.add(PresenceUi(timeSlot, ScheduledPresenceAdapter.TYPE_SCHEDULED_HEADER))
                }
            }

            if (timeSlot.startDateTime.toLong() >= System.currentTimeMillis()) {

                // A count of 1 means only the opening header is present, so this slot goes
                // straight under it.
                if (scheduledPresenceAdapter.itemCount == 1) {
                    scheduledPresenceAdapter.add(PresenceUi(timeSlot, displayItem(timeSlot)))
                } else {
                    // If the day differs from the previous tile, add a header
                    val calendarSlot = scheduledPresenceAdapter.getCalendarSlot(scheduledPresenceAdapter.itemCount - 1)
                    if (calendarSlot != null && (!isSameDay(timeSlot.startDateTime.toLong(), calendarSlot.startDateTime.toLong()))) {
                        scheduledPresenceAdapter.add(PresenceUi(timeSlot, ScheduledPresenceAdapter.TYPE_SCHEDULED_HEADER))
                        scheduledPresenceAdapter.add(PresenceUi(timeSlot, displayItem(timeSlot)))
                    } else {
                        scheduledPresenceAdapter.add(PresenceUi(timeSlot, displayItem(timeSlot)))
                    }
                }
            }
        }

        findViewById<RecyclerView>(R.id.scheduled_presence_list).visibility = View.VISIBLE
        // One full refresh after the loop, because the rows were added without individual
        // notifications.
        scheduledPresenceAdapter.notifyDataSetChanged()
    }

    /**
     * A slot ending on a different calendar day from its start is shown as a day slot, otherwise
     * as an hour slot; e.g. 23:00 to 01:00 the next day gives TYPE_SCHEDULED_DAY.
     */
    private fun displayItem(timeSlot: CalendarSlot): Int {
        if (!isSameDay(timeSlot.startDateTime.toLong(), timeSlot.endDateTime.toLong())) {
            return ScheduledPresenceAdapter.TYPE_SCHEDULED_DAY
        }
        return ScheduledPresenceAdapter.TYPE_SCHEDULED_HOUR
    }

    /**
     * Both millisecond timestamps are read in the default time zone and locale, so two instants
     * match only if their local year, month and day are all equal.
     */
    private fun isSameDay(ts1: Long, ts2: Long): Boolean {
        val cal1 = Calendar.getInstance()
        cal1.timeInMillis = ts1
        val cal2 = Calendar.getInstance()
        cal2.timeInMillis = ts2
        return cal1[Calendar.YEAR] == cal2[Calendar.YEAR] &&
            cal1[Calendar.MONTH] == cal2[Calendar.MONTH] &&
            cal1[Calendar.DAY_OF_MONTH] == cal2[Calendar.DAY_OF_MONTH]
    }
}
