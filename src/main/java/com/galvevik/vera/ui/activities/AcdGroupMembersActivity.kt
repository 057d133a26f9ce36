/*
 * Shows the members of one ACD group in a list that two toggle chips, active and pause, can
 * narrow. onResume starts live updates for the member URI taken from the launch extras, and
 * onPause stops them. Each update arrives as a sticky ACDGroupMembers event on the main thread,
 * which stores the member array, rebuilds the adapter and reapplies the chip selection. A second
 * event, from the pause-reason dialog, either closes the dialog or pauses the adapter's current
 * member with the chosen reason.
 */
package com.galvevik.vera.ui.activities

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galvevik.vera.R
import com.galvevik.vera.core.models.ACDPauseReasons
import com.galvevik.vera.core.models.groups.ACDGroupMembers
import com.galvevik.vera.core.models.groups.Member
import com.galvevik.vera.ui.adapters.AcdMembersRecyclerViewAdapter
import com.galvevik.vera.ui.fragments.AcdGroupReasonFragment
import com.galvevik.vera.utils.FirebaseHandler
import com.galvevik.vera.utils.Ui

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AcdGroupMembersActivity : BaseActivity() {
    /**
     * Group URI handed to each new adapter; a missing extra becomes the text "null" through
     * toString().
     */
    private lateinit var groupRestUri: String
    private lateinit var recyclerView: RecyclerView
    /**
     * Source of the live member updates started in onResume; null skips the fetch.
     */
    private var memberRestUri: String? = ""
    private lateinit var adapter: AcdMembersRecyclerViewAdapter
    /**
     * Last member array received; it stays unset until the first members event, which
     * updateSelectedFilter checks for.
     */
    private lateinit var localMembersList: Array<Member>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_acd_group_members)
        Ui.setupToolBar(this, R.id.toolbar_subpage)
        Ui.setToolbarTitle(this, R.string.acd_group_detail_members_list_label)

        // recover extras : group restUri
        val extras = intent.extras
        if (extras == null) {
            finish()
        }

        ACDPauseReasons.fetch(this, false)

        memberRestUri = extras?.getString("memberRestUri")
        groupRestUri = extras?.getString("groupRestUri").toString()
        val groupName = extras?.getString("groupName").toString()

        val name = findViewById<TextView>(R.id.name)

        name.text = groupName

        // Each chip passes itself and its own close icon, so the two filters keep separate state.
        findViewById<TextView>(R.id.filter_active).setOnClickListener {
            updateSelectedFilter(
                findViewById(R.id.filter_active),
                findViewById<ImageView>(R.id.close_filter_active)
            )
        }

        findViewById<TextView>(R.id.filter_pause).setOnClickListener {
            updateSelectedFilter(
                findViewById(R.id.filter_pause),
                findViewById<ImageView>(R.id.close_filter_pause)
            )
        }

        FirebaseHandler.logAnalytics(this, "acd_supervisor_view_members")
    }

    private fun updateSelectedFilter(textView: TextView, imageView: ImageView) {
        // No members yet means no adapter either, so the chip stays unchanged instead of filtering
        // a missing list.
        if (!this::localMembersList.isInitialized) {
            return
        }
        // The view's selected flag is the only record of the filter state; applyFilter reads it
        // back from the views.
        textView.isSelected = !textView.isSelected
        val isSelected = textView.isSelected
        textView.setTextColor(if (isSelected) ContextCompat.getColor(this, R.color.white) else Ui.getThemeAttrColor(this, R.attr.themeTextColor))
        textView.background = ContextCompat.getDrawable(this, if (isSelected) R.drawable.button_members_filter_selected else R.drawable.button_members_filter)
        imageView.setColorFilter(if (isSelected) ContextCompat.getColor(this, R.color.white) else Ui.getThemeAttrColor(this, R.attr.themeIconTint))
        imageView.visibility = if (isSelected) View.VISIBLE else View.GONE

        applyFilter()
    }

    /**
     * Builds the union of both filters. With both chips on, a member that is active and whose
     * status contains "PAUSE" is added by the first pass and skipped by the second, so it appears
     * once. With only pause on, that same member is listed because the active check no longer
     * applies. With neither chip on, the whole list is shown.
     */
    private fun applyFilter() {
        val isFilterActiveSelected = findViewById<TextView>(R.id.filter_active).isSelected
        val isFilterPauseSelected = findViewById<TextView>(R.id.filter_pause).isSelected

        val members = ArrayList<Member>()

        if (isFilterActiveSelected) {
            val filteredMembers = localMembersList.filter {
                // Inside this branch the flag is true, so this keeps members whose activeMember is
                // true.
                it.activeMember == isFilterActiveSelected
            }
            for (member in filteredMembers) {
                members.add(member)
            }
        }

        if (isFilterPauseSelected) {
            val filteredMembers = localMembersList.filter {
                // Case-sensitive substring match, so any status containing "PAUSE" counts.
                it.operatorStatus.contains("PAUSE") && !(isFilterActiveSelected && it.activeMember)
            }
            for (member in filteredMembers) {
                members.add(member)
            }
        }

        if (!isFilterActiveSelected && !isFilterPauseSelected) {
            adapter.setData(localMembersList)
        } else {
            adapter.setData (members.toTypedArray())
        }

        adapter.notifyDataSetChanged()
    }

    override fun onResume() {
        super.onResume()

        // Start live update for group details onResume
        memberRestUri?.let { ACDGroupMembers.fetch(it) }
    }

    override fun onPause() {
        super.onPause()

        // Destroy realtime from mqtt connection
        ACDGroupMembers.destroyRealtime()
    }

    /**
     * Being sticky, this also receives the latest members event posted before the subscriber
     * registered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    @SuppressLint("SetTextI18n", "NotifyDataSetChanged")
    fun onMessageEvent(groups: ACDGroupMembers) {
        recyclerView = findViewById(R.id.members_list)
        recyclerView.layoutManager = LinearLayoutManager(this)

        localMembersList = groups.results

        // A fresh adapter is built for every update, and applyFilter then keeps whatever chips are
        // selected.
        adapter = AcdMembersRecyclerViewAdapter(localMembersList, groupRestUri)
        recyclerView.adapter = adapter
        applyFilter()
    }

    private fun dismissReasonDialog() {
        val reasonsDialog = supportFragmentManager.findFragmentByTag("fragment_dialog_reason")
        if (reasonsDialog != null) {
            val fragment = reasonsDialog as DialogFragment
            fragment.dismiss()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onMessageEvent(event: AcdGroupReasonFragment.ReasonDialog) {
        // Action 0 only closes the dialog. Any other action needs a non-empty reason id, and an
        // empty one leaves the dialog open.
        if(event.action == 0){
            dismissReasonDialog()
        }else {
            val pauseReasonId = event.acdPauseReasonID
            if (pauseReasonId.isNotEmpty()) {
                // Relies on an adapter already built by a members event.
                adapter.currentMember.switchPause(event.acdPauseReasonID)
                dismissReasonDialog()
            }
        }
    }
}
