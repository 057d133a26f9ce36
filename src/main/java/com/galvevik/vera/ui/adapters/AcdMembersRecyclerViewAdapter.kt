/*
 * Lists the members of an ACD group, binding each row's avatar, a colored status bubble, the name,
 * a status label and the active flag, and attaching a popup menu to manage that member. Which menu
 * entries show depends on activeMember and on whether operatorStatus is "PAUSE". The chosen entry
 * places a call, opens contact details, toggles login against groupRestUri or cancels a pause. It
 * can also store the member in currentMember and open a non-cancelable reason dialog. membersList
 * can be replaced through setData and is read both for the row count and for binding.
 */
package com.galvevik.vera.ui.adapters

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.galvevik.vera.App
import com.galvevik.vera.R
import com.galvevik.vera.core.models.groups.Member
import com.galvevik.vera.core.rest.ConstsRest
import com.galvevik.vera.ui.fragments.AcdGroupReasonFragment
import com.galvevik.vera.utils.CallsUtils
import com.galvevik.vera.utils.FirebaseHandler
import com.galvevik.vera.utils.Logger
import com.galvevik.vera.utils.NavigateTo
import com.galvevik.vera.utils.Strings
import com.galvevik.vera.utils.Ui

import de.hdodenhof.circleimageview.CircleImageView

/**
 *
 * Adapter listing the members of an ACD group, with a popup menu to manage each member.
 *
 */
class AcdMembersRecyclerViewAdapter(
    private var membersList: Array<out Member?>?,
    private val groupRestUri: String
) : RecyclerView.Adapter<AcdMembersRecyclerViewAdapter.MembersViewHolder>() {

    /**
     * Looks up the row views once when the holder is created, so binding only assigns values.
     */
    class MembersViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var memberAvatar: CircleImageView = view.findViewById(R.id.member_avatar)
        var memberBubbleAvatar: ImageView = view.findViewById(R.id.member_bubble_state)
        var memberName: TextView = view.findViewById(R.id.member_name)
        var memberState: TextView = view.findViewById(R.id.member_state)
        var memberActive: TextView = view.findViewById(R.id.member_active)
        var memberAction: ImageView = view.findViewById(R.id.member_action)
    }

    /**
     *
     * Member for which a pause was requested from the popup menu.
     */
    lateinit var currentMember: Member
        /**
         * Assigned only when the pause entry is picked, just before the reason dialog opens;
         * because it is lateinit, reading it before any pause request throws
         * UninitializedPropertyAccessException.
         */
        private set

    /**
     *
     * Set current data into adapter
     */
    fun setData(data: Array<out Member?>?) {
        // Only swaps the array; the caller must notify the adapter for the list to redraw with the
        // new rows.
        membersList = data
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MembersViewHolder {
        val itemView = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.item_acd_members, parent, false)
        return MembersViewHolder(itemView)
    }

    /**
     * If the list is null or the element at this position is null, nothing is bound, so the
     * recycled row keeps its previous content.
     */
    override fun onBindViewHolder(holder: MembersViewHolder, position: Int) {
        if (membersList != null) {
            membersList?.get(position)?.let { member ->
                holder.memberAvatar.let {
                    val displayCtx = it.context
                    // Without a photo URL the avatar is cleared, so a recycled row drops the last photo.
                    if (member.urlPhoto != null) {
                        Ui.setImageView(displayCtx, it, member.urlPhoto)
                    } else {
                        it.setImageDrawable(null)
                    }

                    // LOGOUT and UNREACHABLE map to red, PAUSE maps to blue, and any other value,
                    // including null, maps to green; for example, an unlisted status shows green.
                    val bubbleResId: Int = when (member.operatorStatus) {
                        "LOGOUT" -> R.drawable.bubble_red
                        "UNREACHABLE" -> R.drawable.bubble_red
                        "PAUSE" -> R.drawable.bubble_blue
                        else -> R.drawable.bubble_green
                    }

                    holder.memberBubbleAvatar.background =
                        ContextCompat.getDrawable(displayCtx, bubbleResId)

                    holder.memberName.text = member.displayName
                    holder.memberState.text =
                        Strings.getOperatorStatusLabel(displayCtx, member.operatorStatus)
                    holder.memberActive.text =
                        if (member.activeMember)
                            displayCtx.getString(R.string.acd_group_members_active)
                        else
                            displayCtx.getString(R.string.acd_group_members_inactive)


                    // The listener captures this member and holder, so each bind replaces it and
                    // it acts on the row's current member.
                    holder.memberAction.setOnClickListener { autoCompleteView ->
                        try {
                            FirebaseHandler.logAnalytics(
                                autoCompleteView.context,
                                "acd_supervisor_manage_member"
                            )

                            //PopupMenu
                            val wrapper = ContextThemeWrapper(
                                App.getAppContext(),
                                R.style.MtrxPopupMenuStyle
                            )
                            val popup = PopupMenu(wrapper, holder.memberAction)
                            popup.inflate(R.menu.menu_acd_members)

                            // Only an exact "PAUSE" status counts as paused, the same value that
                            // picks the blue bubble.
                            val isInPause = member.operatorStatus == "PAUSE"

                            // Only the valid transitions are shown. An inactive member gets login
                            // only, and an active member gets logout plus either pause or, when
                            // already paused, cancel pause. The call and contact entries stay as
                            // the menu resource defines them.
                            popup.menu.findItem(R.id.action_login).isVisible =
                                !member.activeMember
                            popup.menu.findItem(R.id.action_logout).isVisible = member.activeMember
                            popup.menu.findItem(R.id.action_pause).isVisible =
                                !isInPause && member.activeMember
                            popup.menu.findItem(R.id.action_pause_cancel).isVisible =
                                isInPause && member.activeMember

                            popup.setOnMenuItemClickListener { item: MenuItem ->
                                when (item.itemId) {
                                    R.id.action_call -> {
                                        CallsUtils.makeCall(
                                            holder.memberAction,
                                            member.addressNumber,
                                            null,
                                            false
                                        )
                                        true
                                    }
                                    R.id.action_contact -> {
                                        val bundle = Bundle()
                                        bundle.putString(
                                            "CONTACT_URI",
                                            ConstsRest.V2_BASE_CONTACTS + member.contactId
                                        )
                                        NavigateTo.contactDetailsActivity(displayCtx, bundle)
                                        true
                                    }
                                    // Both entries lead to the same call, so switchLogin decides
                                    // the direction for this member; the menu only controls which
                                    // of the two is offered.
                                    R.id.action_login, R.id.action_logout -> {
                                        member.switchLogin(groupRestUri)
                                        true
                                    }
                                    R.id.action_pause -> {
                                        // Launch the reason selection fragment.
                                        currentMember = member
                                        // The cast requires the row's context to be an
                                        // AppCompatActivity.
                                        val fragmentManager =
                                            (displayCtx as AppCompatActivity).supportFragmentManager
                                        // Made non-cancelable so that a back press or a touch
                                        // outside cannot dismiss it; the dialog has to close
                                        // through its own handling.
                                        val addGroupDialogFragment =
                                            AcdGroupReasonFragment().apply {
                                                isCancelable = false
                                            }
                                        addGroupDialogFragment.show(
                                            fragmentManager,
                                            "fragment_dialog_reason"
                                        )
                                        true
                                    }
                                    R.id.action_pause_cancel -> {
                                        // Cancelling a pause sends an empty reason, since no
                                        // reason dialog is shown for it.
                                        member.switchPause("")
                                        true
                                    }
                                    else -> false
                                }
                            }
                            popup.show() //showing popup menu
                        } catch (e: Exception) {
                            // Failures while building or showing the menu are only logged, so a
                            // failed tap shows no popup rather than crashing.
                            Logger.w("Error : ${e.localizedMessage}")
                        }
                    }
                }
            }
        }
    }

    /**
     * A null list gives zero rows, so onBindViewHolder is never called for it.
     */
    override fun getItemCount(): Int = membersList?.size ?: 0
}
