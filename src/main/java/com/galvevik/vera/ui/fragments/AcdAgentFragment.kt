/*
 * Shows the agent's ACD groups in a list under a status header, with toolbar buttons to log in to
 * all groups, log out of all groups, and pause or resume. onResume shows the loader and fetches
 * the groups. Sticky EventBus events for Groups and UserProfile then fill the shared
 * AggregationHeader and redraw the header through displayHeader. Each toolbar click first blocks
 * further clicks with setEnabled(false), and displayHeader re-enables them. When a pause needs a
 * choice among several reasons, AcdGroupReasonFragment is shown, and its ReasonDialog event either
 * closes it or applies the chosen reason.
 */
package com.galvevik.vera.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galvevik.vera.R
import com.galvevik.vera.core.models.ACDPauseReasons
import com.galvevik.vera.core.models.UserProfile
import com.galvevik.vera.core.models.groups.GroupSummary
import com.galvevik.vera.core.models.groups.Groups
import com.galvevik.vera.ui.adapters.AcdGroupRecyclerViewAdapter
import com.galvevik.vera.ui.views.DotLoader
import com.galvevik.vera.utils.Logger
import com.galvevik.vera.utils.Ui

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AcdAgentFragment : EventBusSubscriberFragment() {

    /**
     * Starts with an empty array and is refilled with the fetched groups in
     * onMessageEvent(groups).
     */
    private lateinit var adapter: AcdGroupRecyclerViewAdapter

    private lateinit var recyclerView: RecyclerView

    /**
     * Combines state from two event sources: login and group counts come from Groups, the pause
     * flag comes from UserProfile.
     */
    private lateinit var aggregationHeader: AggregationHeader

    private lateinit var loader: DotLoader

    /**
     * Kept invisible until the first displayHeader call, so no stale status shows while loading.
     */
    private var textViewOperatorStatus : TextView? = null

    /**
     * Gate shared by all three toolbar buttons; a click sets it false, and it becomes true again
     * only in displayHeader or when the reason dialog is closed.
     */
    private var canClick = true

    /**
     * The same tag is used to show the dialog and to find it again in dismissReasonDialog, so the
     * two must match.
     */
    private val fragmentDialogReason = "fragment_dialog_reason"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Inflate the layout with the input params
        val view = inflater.inflate(R.layout.fragment_acd_agent, container, false)

		// Set loader
		loader = view.findViewById(R.id.acd_agent_loader)

        // Load the pause reasons
        ACDPauseReasons.fetch(context, false)

        // Setup the recycler view
        aggregationHeader = AggregationHeader()
        recyclerView = view.findViewById(R.id.acd_groups_list)

        // Set the adapter
        recyclerView.layoutManager = LinearLayoutManager(context)
        // Passes this fragment to the adapter along with an empty list; rows appear once the
        // Groups event arrives.
        adapter = AcdGroupRecyclerViewAdapter(arrayOf<GroupSummary>(), this)
        recyclerView.adapter = adapter

        //init OperatorStatus
        textViewOperatorStatus = view.findViewById(R.id.acd_groups_operatorStatus_TextView)
        // Stays hidden until displayHeader has real state to show.
        textViewOperatorStatus?.visibility = View.INVISIBLE

        // set listener to toolbar buttons
        view.findViewById<ImageButton>(R.id.acd_groups_button_login_all).setOnClickListener { onLogInAllClicked() }
        view.findViewById<ImageButton>(R.id.acd_groups_button_pause).setOnClickListener { onPauseClicked() }
        view.findViewById<ImageButton>(R.id.acd_groups_button_logout_all).setOnClickListener { onLogOutAllClicked() }
        return view
    }

    override fun onResume() {
        super.onResume()

        // Shown on every resume and hidden again in onMessageEvent(groups) once results arrive.
        loader.visibility = View.VISIBLE

        // Load the groups
        Groups.fetch(context, true)
    }

    override fun onPause() {
        super.onPause()
        // Stops realtime group updates while the fragment is not in the foreground; onResume
        // fetches again.
        Groups.destroyRealtime(context)
    }

    /**
     * log in to all groups, or out of all groups when all are already active
     */
    private fun onLogInAllClicked() {

        if (!canClick) {
            return
        }
        // Blocks repeated clicks until the resulting state change triggers displayHeader.
        setEnabled(false)

        // Get logged in user
        val userProfile = UserProfile.getCurrent()

        // Cancel operation and report error if not found
        if (userProfile == null) {
            Logger.w("UserProfile is null. Unexpected")
            return
        }
        // Switch the login status of all groups
        val login = aggregationHeader.activeGroups < aggregationHeader.totalGroups
        // With 3 of 5 groups active, login is true and all groups are logged in; with 5 of 5 it is
        // false and all are logged out.
        userProfile.switchOperatorStatusLogin(context, login)
    }

    /**
     * pause or resume the operator
     */
    private fun onPauseClicked() {
        if (!canClick) {
            return
        }
        setEnabled(false)

        // Get logged in user
        val userProfile = UserProfile.getCurrent()

        // Cancel operation and report error if not found
        if (userProfile == null) {
            Logger.w("UserProfile is null. Unexpected")
            return
        }

        // Reasons were requested in onCreateView, so this reads whatever ACDPauseReasons holds
        // now.
        val reasonPause = ACDPauseReasons.getCurrent()

        // A logged-in, paused agent is resumed; otherwise a pause is requested, with no reason if
        // none exist, with the only reason's ID if exactly one exists, or through the dialog if
        // there are several.
        if (aggregationHeader.isLogged and aggregationHeader.onPause) {
            userProfile.switchOperatorStatusPause(context, false, null)
        } else if (reasonPause.items.isEmpty()) {
            userProfile.switchOperatorStatusPause(context, true, null)
        } else if (reasonPause.items.size == 1) {
            userProfile.switchOperatorStatusPause(
                context,
                true,
                reasonPause.items[0].acdPauseReasonID
            )
        } else {
            val manager = activity?.supportFragmentManager
            val reasonDialogFragment = AcdGroupReasonFragment().apply{
				// The dialog cannot be dismissed with back or an outside tap, so it closes only
				// through dismissReasonDialog after its ReasonDialog event.
				this.isCancelable = false
			}
          
            manager?.let { reasonDialogFragment.show(it, fragmentDialogReason) }
        }
    }


    /**
     * logout all groups from ACD
     */
    private fun onLogOutAllClicked() {
        if (!canClick) {
            return
        }
        setEnabled(false)
        // Get logged in user
        val userProfile = UserProfile.getCurrent()

        // Cancel operation and report error if not found
        if (userProfile == null) {
            Logger.w("UserProfile is null. Unexpected")
            return
        }
        // Log out of all groups
        userProfile.switchOperatorStatusLogin(context, false)
    }

    /**
     * Sticky, so the last posted UserProfile is delivered as soon as the fragment registers, and
     * it runs on the main thread because it updates views.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onMessage(user: UserProfile) {
        // Only the pause flag is taken from the user; login state comes from the groups event.
        aggregationHeader.onPause = user.extension.operatorPaused

        displayHeader()
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onMessageEvent(groups: Groups) {
        loader.visibility = View.GONE
        adapter.setContent(groups.results)
        // For example, 4 results with countGroupsActive 2 give isLogged true, activeGroups 2 and
        // totalGroups 4.
        aggregationHeader.isLogged = groups.countGroupsActive > 0
        aggregationHeader.activeGroups = groups.countGroupsActive
        aggregationHeader.totalGroups = groups.results.size
        displayHeader()
    }

    private fun displayHeader(){
        // Events can arrive while the fragment has no view, and every step below looks up views.
        if(view == null) return
        val pauseTextView = view?.findViewById(R.id.acd_groups_text_pause) as TextView
        textViewOperatorStatus?.visibility = View.VISIBLE
        // Any header redraw lifts the click block set by a toolbar button.
        setEnabled(true)
        var state: String
        // The pause flag only counts while logged in: logged and paused gives PAUSE, logged alone
        // gives IDLE, and not logged gives LOGOUT even if the flag is set.
        state = if (aggregationHeader.isLogged) {
            if (aggregationHeader.onPause) {
                "PAUSE"
            } else {
                "IDLE"
            }
        } else {
            "LOGOUT"
        }


        // The state is always one of the three values set above, so the else branch only logs.
        when (state) {
            "LOGOUT" -> {
                textViewOperatorStatus?.text =
                    getString(R.string.acd_groups_header_operator_status_inactive)
                textViewOperatorStatus?.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.red
                    )
                )
                val buttonColor = view?.findViewById<View>(R.id.acd_groups_button_pause)
                buttonColor?.background = ResourcesCompat.getDrawable(resources,R.drawable.acd_group_pause_button_style,context?.theme)
                pauseTextView.setText(R.string.acd_groups_paused_button_text)
                // When logged out, only log-in-all is usable.
                setEnabledAcdGroupButton(true,false,false)
            }
            "PAUSE" -> {
                textViewOperatorStatus?.text = getString(R.string.acd_groups_header_operator_status_pause)
                textViewOperatorStatus?.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.blue
                    )
                )
                val buttonColor = view?.findViewById<View>(R.id.acd_groups_button_pause)
                buttonColor?.background = ResourcesCompat.getDrawable(resources,R.drawable.acd_group_unpause_button_style,context?.theme)
                pauseTextView.setText(R.string.acd_groups_unpaused_button_text)
                // When paused, the pause button turns into resume, and log-in-all is disabled
                // while logout and resume stay enabled.
                setEnabledAcdGroupButton(false,true,true)

            }
            "IDLE" -> {
                textViewOperatorStatus?.text = String.format(getString(R.string.acd_groups_header_operator_status_active),aggregationHeader.activeGroups,aggregationHeader.totalGroups)
                textViewOperatorStatus?.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.green
                    )
                )
                val buttonColor = view?.findViewById<View>(R.id.acd_groups_button_pause)
                buttonColor?.background = ResourcesCompat.getDrawable(resources,R.drawable.acd_group_pause_button_style,context?.theme)
                pauseTextView.setText(R.string.acd_groups_paused_button_text)
                // Log-in-all stays enabled only while some groups are inactive: 2 of 4 enables it,
                // 4 of 4 disables it.
                setEnabledAcdGroupButton(aggregationHeader.activeGroups < aggregationHeader.totalGroups,true,true)
            }
            else -> {
                Logger.w("Unexpected ACD agent state discard $state")
            }
        }
    }

    /**
     * Enables or disables the three buttons and greys their labels to match, using colors from the
     * current theme.
     */
    private fun setEnabledAcdGroupButton(loginEnabled: Boolean, logoutEnabled : Boolean, pauseEnabled: Boolean) {
        if(view == null) return
        val loginTextView = view?.findViewById(R.id.acd_groups_text_login_all) as TextView
        val pauseTextView = view?.findViewById(R.id.acd_groups_text_pause) as TextView
        val logoutTextView = view?.findViewById(R.id.acd_groups_text_logout_all) as TextView
        view?.findViewById<View>(R.id.acd_groups_button_login_all)?.isEnabled = loginEnabled
        view?.findViewById<View>(R.id.acd_groups_button_logout_all)?.isEnabled = logoutEnabled
        view?.findViewById<View>(R.id.acd_groups_button_pause)?.isEnabled = pauseEnabled
        val colorEnabled = Ui.getThemeAttrColor(context, R.attr.themeTextColor)
        val colorDisabled = Ui.getThemeAttrColor(context, R.attr.themeDisabledIconTint)
        loginTextView.setTextColor(if(loginEnabled) colorEnabled else colorDisabled)
        logoutTextView.setTextColor(if(logoutEnabled) colorEnabled else colorDisabled)
        pauseTextView.setTextColor(if(pauseEnabled) colorEnabled else colorDisabled)
    }

    /**
     * enable or disable clicks and the switches of the shown groups
     */
    fun setEnabled(enabled: Boolean) {

        // Also guards the toolbar through onLogInAllClicked, onPauseClicked and
        // onLogOutAllClicked.
        canClick = enabled
        try {
            for (i in 0 until adapter.itemCount) {
                // Returns null for positions without a laid-out holder, so only rows currently on
                // screen get their switch changed.
                val viewHolder = recyclerView.findViewHolderForAdapterPosition(i)
                viewHolder?.let { holder ->
                    holder.itemView.findViewById<View>(R.id.switchAcd).apply {
                        (this as SwitchCompat).isEnabled = enabled
                    }
                }
            }
        } catch (e: Exception) {
            // Failures while toggling the switches are logged and never thrown, so a header redraw
            // still completes.
            Logger.w("Error : ${e.localizedMessage}")
        }

    }

    private fun setPause(reason: String) {
        // The reason dialog is closed before the request; clicks stay blocked until the next
        // header redraw.
        dismissReasonDialog()
        val userProfile = UserProfile.getCurrent()
        if (userProfile == null) {
            Logger.w("UserProfile is null. Unexpected")
            return
        }
        userProfile.switchOperatorStatusPause(context, true, reason)
    }

    /**
     * Called when close reason dialog
     */
    private fun onCloseReasonDialog() {
        // Closing without a choice sends no request, so no redraw would follow and clicks are
        // re-enabled here.
        setEnabled(true)
        dismissReasonDialog()
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onMessageEvent(reasonDialog: AcdGroupReasonFragment.ReasonDialog) {

        // Action 0 means the dialog was closed
        if (reasonDialog.action == 0) {
            onCloseReasonDialog()
            return
        }
        // An empty reason ID sends no request and leaves the dialog open.
        if (reasonDialog.acdPauseReasonID.isNotEmpty()) {
            setPause(reasonDialog.acdPauseReasonID)
        }
    }

    /**
     * dismiss the reason dialog
     */
    private fun dismissReasonDialog() {
        val manager = activity?.supportFragmentManager
        // Returns null when the dialog is not shown, and then nothing is dismissed.
        val frag = manager?.findFragmentByTag(fragmentDialogReason)
        if (frag != null) {
            (frag as DialogFragment).dismiss()
        }
    }

    /**
     * Plain mutable holder written by the two event handlers and read by displayHeader and
     * onLogInAllClicked.
     */
    private class AggregationHeader {
        var isLogged = false
        var onPause = false
        var activeGroups = 0
        var totalGroups = 0
    }
}
