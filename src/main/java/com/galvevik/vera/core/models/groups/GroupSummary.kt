/*
 * Holds one group's status as read-only fields with defaults, and toggles the current user's
 * operator login for that group over REST. switchLoginOperator reads activeMember to choose logout
 * or login, then posts to a path built from restUri_GroupInfo. The result is never written back,
 * because every field is a val.
 */
package com.galvevik.vera.core.models.groups

import android.content.Context
import com.galvevik.vera.core.rest.RestCallback
import com.galvevik.vera.core.rest.RestClient
import com.galvevik.vera.utils.Logger
import java.io.Reader

data class GroupSummary(
    @JvmField val active: Boolean = false,
    @JvmField val activeMember: Boolean = false,
    @JvmField val addressNumber: String = "",
    @JvmField val alias: String = "",
    @JvmField val groupFreeText: String? = null,
    @JvmField val groupId: String = "",
    @JvmField val groupType: String = "",
    @JvmField val isOpen: Boolean = false,
    @JvmField val label: String? = null,
    @JvmField val nbClientsInQueue: Int = 0,
    @JvmField val nbInAcdCallOperators: Int = 0,
    @JvmField val nbInCallOperators: Int = 0,
    @JvmField val nbInNonAcdCallOperators: Int = 0,
    @JvmField val nbInPauseOperators: Int = 0,
    @JvmField val nbInSyndicalPauseOperators: Int = 0,
    @JvmField val nbLoggedOperators: Int = 0,
    @JvmField val nbOperators: Int = 0,
    @JvmField val pnNumbers: Array<String> = arrayOf(),
    @JvmField val queueSize: Int = 0,
    @JvmField val restUri_GroupInfo: String? = null, // to be used for connect/disconnect
    @JvmField val restUri: String? = null,
    @JvmField val summaryMembers: SummaryMembers? = null,
    @JvmField val urlPhoto: String? = null
) {
    fun switchLoginOperator(context: Context) {
        // The local restUri shadows the property of the same name. For example, restUri_GroupInfo
        // "groups/7" with activeMember true gives "/restletrouter/groups/7/logoutUser".
        val restUri = "/restletrouter/$restUri_GroupInfo${if (activeMember) "/logoutUser" else "/loginUser"}"
        RestClient.getInstance().executePost(context, restUri, null, null, object : RestCallback() {
            override fun onSuccess(response: Reader?) {
                super.onSuccess(response)
            }
            // Failures are only logged, so the caller gets no signal either way.
            override fun onError(ex: Exception) {
                Logger.w("Unexpected error on group login/logout operator.")
            }
        })
    }
}
