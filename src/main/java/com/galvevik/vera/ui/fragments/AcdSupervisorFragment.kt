/*
 * Shows the summaries of ACD groups in a list and keeps a window of rows subscribed to realtime
 * updates. On resume it shows the loader and, if the capability is supported, requests a fetch.
 * Each sticky ACDGroupSupervision event, delivered on the main thread, replaces localGroup and the
 * adapter contents. The first event while resumed starts following at row 0. Scrolling cancels any
 * pending follow, and once scrolling is idle outside the current window a new follow is scheduled
 * on a Timer thread. Pausing tears realtime down and resets the one-time start flag.
 */
package com.galvevik.vera.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvevik.vera.App
import com.galvevik.vera.R
import com.galvevik.vera.core.models.ApplicationCapabilities
import com.galvevik.vera.core.models.groups.ACDGroupSupervision
import com.galvevik.vera.core.models.groups.GroupSummary
import com.galvevik.vera.ui.adapters.AcdGroupRecyclerViewAdapter
import com.galvevik.vera.ui.adapters.UpdatingRangeRecyclerViewScrollListener
import com.galvevik.vera.ui.views.DotLoader
import com.galvevik.vera.utils.FirebaseHandler
import java.util.Timer
import java.util.TimerTask
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AcdSupervisorFragment : EventBusSubscriberFragment() {

    private lateinit var loader : DotLoader
    private var recyclerView: RecyclerView? = null
    private var adapter: AcdGroupRecyclerViewAdapter? = null
    /**
     * Number of rows passed to each realtime follow request, and the width added to startIndex to
     * get endIndex.
     */
    private val range: Int = 5
    @Volatile var startIndex = 0
    @Volatile var endIndex = 0
    var localGroup: ArrayList<GroupSummary> = ArrayList()
    /**
     * A follow waits this many milliseconds, so a scroll that resumes within 800 ms cancels it
     * before it is sent.
     */
    private val delay: Long = 800
    private var realTimeTimer: Timer? = null
    private var realTimeInitialized: Boolean = false

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_acd_supervisor, container, false)
        loader = view.findViewById<DotLoader>(R.id.acd_supervisor_loader)
        recyclerView = view.findViewById<RecyclerView>(R.id.acd_supervisor_list)
        val mLayoutManager = LinearLayoutManager(context)
        recyclerView?.layoutManager = mLayoutManager
        // The list starts empty with switches hidden, and rows arrive only through onMessageEvent.
        adapter = AcdGroupRecyclerViewAdapter(arrayOf(), null)
        adapter?.setSwitchVisibility(false)
        recyclerView?.adapter = adapter
        initRecyclerViewScrollListener(mLayoutManager)

        return view
    }

    override fun onResume() {
        super.onResume()
        loader.visibility = View.VISIBLE
        if (ApplicationCapabilities(App.getAppContext()).isACDGroupSupervisorSupported()) {
            this.context?.let { ACDGroupSupervision.fetch(it, true) }
        }
        FirebaseHandler.logAnalytics(context, "acd_supervisor_view_list")
    }

    override fun onPause() {
        super.onPause()
        if (ApplicationCapabilities(App.getAppContext()).isACDGroupSupervisorSupported()) {
            ACDGroupSupervision.destroyRealtime()
        }
        cancelTimer()
        // Cleared so that the first event after the next resume starts following at row 0 again.
        realTimeInitialized = false
    }

    private fun initRecyclerViewScrollListener(mLayoutManager: LinearLayoutManager) {
        val scrollListener: UpdatingRangeRecyclerViewScrollListener = object : UpdatingRangeRecyclerViewScrollListener(mLayoutManager, this.range) {
            override fun onScrollStateChanged(view: RecyclerView, newState: Int) {
                super.onScrollStateChanged(view, newState)
                // Always want to cancel the timer whenever scrolling is detected
                cancelTimer()

                // With startIndex 7 and endIndex 12, stopping at first visible row 9 keeps the
                // current window, while stopping at 5 or 13 schedules a follow from that row. The
                // window is only updated when a follow fires, so a cancelled follow is retried on
                // the next idle.
                val pos = mLayoutManager.findFirstVisibleItemPosition()
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && (pos < startIndex || pos > endIndex)) {
                    followRealtime(pos)
                }
            }

            override fun onLoadRange(range: Range) {
            }
        }
        recyclerView?.addOnScrollListener(scrollListener)
    }

    /**
     * Does nothing until group data has arrived. The group id is taken from the first entry, and
     * the request is sent after the delay from a Timer background thread.
     */
    internal fun followRealtime(index: Int) {
        if (localGroup.isEmpty())
            return

        val groupId = localGroup[0].groupId
        // Mark that the timer has started
        realTimeTimer = Timer()
        realTimeTimer?.schedule(object : TimerTask() {
            override fun run() {
                ACDGroupSupervision.followRealtime(App.getAppContext(), index, range, groupId)
                // The window moves only once the request actually runs. For example, index 4 gives
                // the window 4 to 9.
                startIndex = index
                endIndex = startIndex + range
            }
        }, delay)
    }

    internal fun cancelTimer() {
        if (realTimeTimer != null) {
            realTimeTimer!!.cancel()
            realTimeTimer = null
        }
    }

    /**
     * Because the subscription is sticky, the last posted result is delivered again when the
     * fragment subscribes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onMessageEvent(groups: ACDGroupSupervision) {

        localGroup = groups.results
        loader.visibility = View.GONE
        adapter?.setContent(groups.results.toTypedArray())

        // Only the first event while resumed starts realtime, at row 0. Later events only refresh the list.
        if (!realTimeInitialized && isResumed) {
            realTimeInitialized = true
            //load start of the list
            followRealtime(0)
        }
    }
}
