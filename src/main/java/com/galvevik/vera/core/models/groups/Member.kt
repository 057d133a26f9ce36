/*
 * Models one member of a group, with flags read from the server and methods that POST status
 * changes through the shared RestClient, using the application context. The group-scoped
 * switchLogin builds its path from the group URI and contactId and flips the local activeMember
 * flag only after a successful response. switchPause and the forceLogin overload build their paths
 * from restUri, log on error and change no local field. activeMember is the only mutable field, so
 * other status changes must come back as a new Member.
 */
package com.galvevik.vera.core.models.groups

import com.galvevik.vera.App
import com.galvevik.vera.core.rest.RestCallback
import com.galvevik.vera.core.rest.RestClient
import com.galvevik.vera.utils.Logger
import java.io.Reader

data class Member(
    var activeMember: Boolean = false,
    val addressNumber: String = "",
    val contactId: String = "",
    val displayName: String? = null,
    val operatorPaused: Boolean = false,
    val operatorStatus: String = "UNREACHABLE",
    val operatorSatusTime : String = "0",
    val presenceState: String = "NA",
    val restUri : String? = null,
    val timeNextCalendarPresenceState: String = "0",
    val urlPhoto: String? = null
) {
    override fun toString(): String {
        super.toString()
        return "displayName : "+ displayName +", operatorStatus " + operatorStatus + ", active ? " + activeMember
    }

    fun switchLogin(uriGroup: String) {
        // With uriGroup "g1", contactId "42" and activeMember true, the path is
        // /restletrouter/g1/members/42/logoutUser.
        val restRequest = "/restletrouter/" + uriGroup + "/members/" + contactId +
                if (activeMember) "/logoutUser" else "/loginUser"
        RestClient.getInstance().executePost(
            App.getAppContext(), restRequest, null, null, object: RestCallback() {
                override fun onSuccess(response: Reader?) {
                    super.onSuccess(response)
                    // Toggled only on success, so a failed request leaves the local flag as it
                    // was.
                    activeMember = !activeMember
                    // Only an "UNREACHABLE" operator status asks ACDGroupSupervision to refresh
                    // the group, passing true.
                    if(operatorStatus == "UNREACHABLE") {
                        ACDGroupSupervision.refreshGroup(uriGroup, true)
                    }
                }
                override fun onError(ex: Exception) {
                    Logger.w("Unexpected error on group login/logout operator.")
                }
            }
        )
    }

    fun switchPause(idPauseReason: String?) {
        // A logged-out operator is not sent any pause request.
        if (operatorStatus == "LOGOUT") {
            Logger.w("Operator is logged off. Do nothing. ")
            return
        }
        // The current pause flag picks the action: unpaused starts a pause, paused cancels it.
        val start = ! operatorPaused
        val restMethod = "/restletrouter/$restUri"
        var bodyPauseReason: String? = null

        // A start with a reason sends {"acdPauseReasonID": id}, a start without one sends "{}",
        // and a cancel sends a null body.
        val finalConfRestRequest = if(start){
            if(idPauseReason!=null){
                // Pause and write a PauseReason
                bodyPauseReason = "{\"acdPauseReasonID\": \"$idPauseReason\"}"
                "$restMethod/operatorStartPause"
            } else {
                // Pause without a PauseReason
                bodyPauseReason = "{}"
                "$restMethod/operatorStartPause"
            }
        } else {
            // Cancel current pause
            "$restMethod/operatorCancelPause"
        }
        // Only onError is overridden, so operatorPaused stays as it was here whatever the outcome.
        RestClient.getInstance().executePost(App.getAppContext(), finalConfRestRequest, null, bodyPauseReason, object : RestCallback(){
            override fun onError(exception: Exception) {
                Logger.w("Error while trying to send the operator status change request to the server.")
            }
        })
    }

    fun switchLogin(forceLogin : Boolean) {
        // Login is sent when the status is "LOGOUT" or forceLogin is true; any other status, such
        // as "UNREACHABLE", sends operatorLogout.
        val requestSuffix = if(operatorStatus == "LOGOUT" || forceLogin) "operatorLogin" else "operatorLogout"
        RestClient.getInstance().executePost(App.getAppContext(), "/restletrouter/" + restUri + "/" + requestSuffix, null, null, object: RestCallback() {

            override fun onError(exception: Exception) {
                Logger.w("Error while trying to send the operator status change request to the server.")
            }
        })
    }

}
