/*
 * Fetches the restricted ACD group list over REST, keeps the latest copy in the shared companion
 * field savedAcdList, and broadcasts results on the default EventBus. fetch replaces the whole
 * saved list, followRealtime merges a page of groups into it by rest URI, and refreshGroup reloads
 * a single entry and can chain a member fetch. Results arrive asynchronously through RestCallback,
 * and most failure paths replace the saved list with an empty one flagged isInError.
 * followRealtime and refreshGroup only update entries already present, so a successful fetch must
 * come first for their merges to find anything.
 */
package com.galvevik.vera.core.models.groups

import android.content.Context
import com.galvevik.vera.App
import com.galvevik.vera.core.domain.RealtimeListeners
import com.galvevik.vera.core.rest.ConstsRest
import com.galvevik.vera.core.rest.RestCallback
import com.galvevik.vera.core.rest.RestClient
import com.galvevik.vera.utils.Logger
import com.galvevik.vera.utils.Strings
import com.google.gson.Gson
import java.io.Reader
import org.greenrobot.eventbus.EventBus

/**
 * Gson fills count and results from the JSON body, while isInError is set only locally by
 * sendAsError.
 */
data class ACDGroupSupervision(val count: Int = 0,
                               val results: ArrayList<GroupSummary> = ArrayList(0),
                               var isInError: Boolean = false) {

    companion object {

        private val URL_GROUPS = ConstsRest.V2_BASE_CONFIG + "RestrictedACDGroups"

        /**
         * Shared mutable state that every method here reads or replaces; it starts empty with
         * count 0, so any lookup before the first fetch finds nothing.
         */
        var savedAcdList = ACDGroupSupervision()

        @JvmStatic
        fun fetch(context: Context, force: Boolean) {
            RestClient.getInstance().executeGet(context, URL_GROUPS, null, object : RestCallback() {

                override fun onSuccess(response: Reader) {
                    try {
                        val onlineText = Strings.getStringFromReader(response)
                        val tempAcdList = Gson().fromJson(onlineText, ACDGroupSupervision::class.java)

                        Logger.d("Get ${tempAcdList.count} ACD group to supervise // ${tempAcdList.results.size}")

                        // The saved list is replaced before the post, so a subscriber that reads
                        // savedAcdList sees the same object it was sent.
                        savedAcdList = tempAcdList
                        EventBus.getDefault().post(tempAcdList)

                    } catch (e: Exception) {
                        // A parse failure, such as malformed JSON, ends in the same error
                        // broadcast as a network failure.
                        Logger.w("Unexpected error.  " + e.message)
                        sendAsError()
                    }

                }

                override fun onError(ex: Exception) {
                    super.onError(ex)
                    sendAsError()
                }
            })
        }

        /**
         * Only counts groups and never touches savedAcdList. With 5 results of which 3 are open
         * and 2 of those are active, it posts GroupsOpenEvent(5, 2, false). Failures are only
         * logged, and no error event is posted.
         */
        fun fetchGroupsOpen(context: Context) {
            RestClient.getInstance().executeGet(context, URL_GROUPS, null, object : RestCallback() {
                override fun onSuccess(response: Reader) {
                    try {
                        val onlineText = Strings.getStringFromReader(response)
                        val tempAcdList = Gson().fromJson(onlineText, ACDGroupSupervision::class.java)

                        val nbOpen = tempAcdList.results.count { it.isOpen && it.active }

                        Logger.d("Amount open total/open ${tempAcdList.results.size}/$nbOpen")
                        EventBus.getDefault().post(GroupsOpenEvent(tempAcdList.results.size, nbOpen, false))

                    } catch (e: Exception) {
                        Logger.w("Cannot fetchGroupsOpen. " + e.message)
                    }
                }
            })
        }

        @JvmStatic
        fun followRealtime(context: Context, startIndex: Int, length: Int, firstItemId: String) {

            // The offset and length select the window of groups to return. The listener name is
            // sent as a parameter and also set as the active listener, and destroyRealtime removes
            // the listener by this same name.
            val params = mapOf("listenerName" to "SupGroupsL",
                    "offset" to startIndex.toString(),
                    "length" to length.toString())
            (App.getAppContext().applicationContext as App).realtimeListeners.setActiveListener("SupGroupsL")

            RestClient.getInstance().executeGet(context, URL_GROUPS, params, object : RestCallback() {

                override fun onSuccess(response: Reader) {
                    try {
                        val onlineText = Strings.getStringFromReader(response)
                        val tempAcdList = Gson().fromJson(onlineText, ACDGroupSupervision::class.java)

                        Logger.d("Get ${tempAcdList.count} ACD group to supervise // ${tempAcdList.results.size}")

                        // The bound comes from the count field of the saved list, not from the
                        // size of its results.
                        val maxLength = savedAcdList.count

                        for (eachGroup in tempAcdList.results) {
                            val index = getIndexFromId(eachGroup.groupId)
                            // An entry is replaced only when its restUri equals the incoming
                            // groupId exactly. A match that getIndexFromId found by substring
                            // fails this test and is logged instead: incoming "g/12" against saved
                            // "groups/g/12" leaves the entry unchanged.
                            if (index > -1 && index <= maxLength && savedAcdList.results[index].restUri == eachGroup.groupId) {
                                savedAcdList.results[index] = eachGroup
                                Logger.d("savedList[$index] / group ${eachGroup.label} updated")
                            } else {
                                Logger.d("Something wrong here. index or groupId not found $index / max $maxLength / ${eachGroup.groupId}")
                            }
                        }
                        // The saved list is posted even when no entry was replaced.
                        EventBus.getDefault().post(savedAcdList)

                    } catch (e: Exception) {
                        Logger.w("Unexpected error.  " + e.message)
                        sendAsError()
                    }
                }

                override fun onError(ex: Exception) {
                    super.onError(ex)
                    sendAsError()
                }
            })

        }

        @JvmStatic
        fun refreshGroup(groupId: String, refreshMembers: Boolean) {
            Logger.d("Refresh $groupId")
            // The group whose restUri is the id, else the first whose restUri contains it as a
            // substring. No match means no request is sent.
            val foundGroup = savedAcdList.results.firstOrNull { it.restUri == groupId }
                    ?: savedAcdList.results.firstOrNull { it.restUri?.contains(groupId) ?: false }
            if (foundGroup == null) {
                Logger.d("not found that group. Ignore $groupId")
                return
            }

            Logger.d("Found that uri ${foundGroup.label}")
            // The restUri of foundGroup is non-null here, because both lookups only match a
            // non-null value.
            val restUri = "/restletrouter/${foundGroup.restUri}"
            // This index is used only in the log message below.
            val index = savedAcdList.results.indexOf(foundGroup)
            ACDGroupDetail.fetchForRefresh(restUri, object : RestCallback() {

                override fun onSuccess(response: Reader) {
                    try {
                        val onlineText = Strings.getStringFromReader(response)
                        if (onlineText.isEmpty()) {
                            Logger.w("Unexpected error. Response null")
                            return
                        }
                        val tempGroup = Gson().fromJson(onlineText, GroupSummary::class.java)
                        // savedAcdList may have been replaced while the request was pending (for
                        // example by sendAsError, which leaves it empty), so the entry is looked
                        // up again here; if it is gone nothing more is done.
                        val current = savedAcdList.results.indexOfFirst { it.restUri == foundGroup.restUri }
                        if (current < 0) {
                            Logger.d("Group no longer in saved list. Ignore $groupId / was $index")
                            return
                        }
                        // Only the matching slot is overwritten; the rest of the saved list and
                        // its count stay as they were.
                        savedAcdList.results[current] = tempGroup

                        EventBus.getDefault().post(savedAcdList)

                        // The same JSON is parsed a second time as a detail object, so subscribers
                        // to ACDGroupDetail receive it separately from the list update.
                        val tempDetail = Gson().fromJson(onlineText, ACDGroupDetail::class.java)
                        EventBus.getDefault().post(tempDetail)

                        // The member fetch runs only when refreshMembers is set and the detail
                        // carries a members rest URI.
                        if (refreshMembers)
                            tempDetail.summaryMembers?.restUri?.let { ACDGroupMembers.fetch(it) }

                    } catch (e: Exception) {
                        Logger.w("Unexpected error.  " + e.message)
                    }
                }

                // This path does not call sendAsError, so a failed single-group refresh leaves the
                // saved list intact.
                override fun onError(ex: Exception) {
                    super.onError(ex)
                }
            })
        }

        // Position in the saved list of the group whose rest URI is the id, else of the first
        // whose rest URI contains it, or -1
        private fun getIndexFromId(id: String) : Int {
            val foundGroup = savedAcdList.results.firstOrNull { it.restUri == id }
                    ?: savedAcdList.results.firstOrNull { it.restUri?.contains(id) ?: false }
            if(foundGroup != null) {
                return savedAcdList.results.indexOf(foundGroup)
            }

            return -1
        }

        @JvmStatic
        fun destroyRealtime() {
            (App.getAppContext().applicationContext as App).realtimeListeners.removeListener("SupGroupsL", object : RealtimeListeners.RTCallback {
                override fun realtimeSuccess(listenerName: String) {
                    // do nothing here right now
                }

                override fun realtimeFailed(listenerName: String, exception: String) {
                    Logger.d("Realtime Groups not correctly removed")
                }
            })
        }

        /**
         * Clears the saved list to a fresh empty instance, so later merges and refreshes find
         * nothing until fetch succeeds again. The flag is set before the post, so subscribers
         * receive isInError as true.
         */
        private fun sendAsError() {
            val inErrorAcd = ACDGroupSupervision()
            savedAcdList = inErrorAcd
            inErrorAcd.isInError = true
            EventBus.getDefault().post(inErrorAcd)
        }
    }



}
