/*
 * Loads the detail of one call-distribution group from the REST backend and toggles the group's
 * active flag. fetch and fetchForRefresh both pass through internalFetch, which issues a GET with
 * deep 2 and asks for opening hours, open state and the member summary. fetch parses the JSON
 * reply into this class and posts it on the default EventBus, while fetchForRefresh hands the raw
 * reply to its caller. The realtime listener named "SupGroupD" is used by both fetches, and
 * destroyRealtime removes it. switchGroup sends the inverted active flag and keeps the new value
 * locally only after the server accepts it.
 */
package com.galvevik.vera.core.models.groups

import com.galvevik.vera.App
import com.galvevik.vera.core.domain.RealtimeListeners
import com.galvevik.vera.core.rest.RestCallback
import com.galvevik.vera.core.rest.RestClient
import com.galvevik.vera.utils.Logger
import com.galvevik.vera.utils.Strings
import com.google.gson.Gson
import java.io.Reader
import org.greenrobot.eventbus.EventBus

/**
 * Every constructor parameter has a default, so Kotlin also emits a no-argument constructor that
 * Gson can use; fields absent from the JSON then keep these defaults, such as "NA" for groupId or
 * 0 for the counters.
 */
data class ACDGroupDetail(
        val acdGroupCallbackEnabled: Boolean = false,
        val allowMembersEditFwd : Boolean = false,
        val bypassDnd : Boolean = false,
        val groupId: String = "NA",
        val groupType: String = "NA",
        val isGroupAcdMessageCapable: Boolean = false,
        val isOpen: Boolean = false,
        val isSkillBasedDistributionEnabled: Boolean = false,
        val isVoiceMailNoMessage: Boolean = false,
        val label: String = "NA",
        var active: Boolean = false,
        val activeMember: Boolean = false,
        val addressNumber: String? = null,
        val alias: String? = null,
        val groupFreeText: String? = null,
        val nbClientsInQueue: Int = 0,
        val nbInAcdCallOperators: Int = 0,
        val nbInCallOperators: Int = 0,
        val nbInNonAcdCallOperators: Int = 0,
        val nbInPauseOperators: Int = 0,
        val nbInSyndicalPauseOperators: Int = 0,
        val nbLoggedOperators: Int = 0,
        val nbOperators: Int = 0,
        val pnNumbers: Array<String> = arrayOf(),
        val ringPattern: String? = null,
        val queueSize: String? = null,
        val restUri_GroupInfo: String? = null,
        val restUri: String? = null,
        val syndicalPause: Int = 0,
        val urlPhoto: String? = null,
        val summaryMembers: SummaryMembers? = null,
        val loadOpenHours: LoadOpenHours? = null) {

    companion object {

        fun fetch(uri: String, useRealTimeSupervisor: Boolean) {
            var params: Map<String, String>
            // Only supervision mode adds listenerName "SupGroupD"; otherwise the request carries
            // the same depth and searches without it.
            if (useRealTimeSupervisor) {
                // supervision mode, we add a listener
                params = mapOf("deep" to "2", "searches" to "loadOpenHours,isOpen,summaryMembers", "listenerName" to "SupGroupD")
            } else {
                params = mapOf("deep" to "2", "searches" to "loadOpenHours,isOpen,summaryMembers")
            }

            val u = "/restletrouter/$uri"
            (App.getAppContext().applicationContext as App).realtimeListeners.setActiveListener("SupGroupD")
            internalFetch(u, params, object : RestCallback() {
                override fun onSuccess(response: Reader) {
                    super.onSuccess(response)
                    // The reply body is read into a string and parsed into a new ACDGroupDetail,
                    // which default EventBus subscribers receive by its type.
                    val recordsResult = Gson().fromJson(Strings.getStringFromReader(response), ACDGroupDetail::class.java)
                    Logger.d("Get detail Result ${recordsResult}")
                    EventBus.getDefault().post(recordsResult)
                }

                override fun onError(ex: Exception) {
                    super.onError(ex)
                    // Errors are only logged and nothing is posted, so subscribers receive no
                    // event for a failed fetch.
                    Logger.w("Unexpected error . Request: $uri,  exception: $ex")
                }
            })
        }

        // Fetches the group detail with the realtime listener, results go to the given callback.
        internal fun fetchForRefresh(uri: String, callBack: RestCallback) {
            // Unlike fetch, this uses uri as given, without the "/restletrouter/" prefix, and
            // always sends the listener name; the caller's callback gets the unparsed reply.
            internalFetch(uri, mapOf("deep" to "2", "searches" to "loadOpenHours,isOpen,summaryMembers", "listenerName" to "SupGroupD"), callBack)
        }

        private fun internalFetch(uri: String, params: Map<String, String>, callBack: RestCallback) {
            RestClient.getInstance()
                    .executeGet(App.getAppContext(), uri, params, callBack)
        }

        /**
         * Success is ignored and a failed removal is only logged, so callers get no result either
         * way.
         */
        @JvmStatic
        fun destroyRealtime() {

            (App.getAppContext().applicationContext as App).realtimeListeners.removeListener("SupGroupD", object : RealtimeListeners.RTCallback {
                override fun realtimeSuccess(listenerName: String) {
                    return
                }

                override fun realtimeFailed(listenerName: String, exception: String) {
                    Logger.d("Realtime Groups not correctly removed")
                    return
                }

            }
            )
        }
    }

    /**
     * Sends the inverse of active to restUri with rt=active, e.g. active false gives the body
     * {"active": true}; active changes only in onSuccess, so a failed request leaves it as it was.
     */
    fun switchGroup() {
        val uri = "/restletrouter/$restUri?rt=active"
        val value = !active
        val bodyParams = "{\"active\": " + value + "}"
        RestClient.getInstance()
                .executePut(App.getAppContext(), uri, null, bodyParams, object : RestCallback() {
                    override fun onSuccess(response: Reader) {
                        super.onSuccess(response)
                        this@ACDGroupDetail.active = value
                    }

                    override fun onError(ex: Exception) {
                        Logger.w("Unexpected error on group login/logout operator.")
                    }
                })
    }

    override fun toString(): String {
        // super is Any.toString here, giving the class name and hash code, because this override
        // replaces the data class's generated text; summaryMembers shows null when absent, and
        // each week slot is appended after a space.
        var result = super.toString()
        result += ", groupID: $groupId, label: $label, groupType: $groupType, active ? $active, activeMember ? $activeMember, extension: $addressNumber"
        result += " summaryMembers: " + summaryMembers?.count
        if (loadOpenHours != null) {
            for (ts in loadOpenHours.weekSlots) {
                result += " " + ts
            }
        }
        return result
    }
}
