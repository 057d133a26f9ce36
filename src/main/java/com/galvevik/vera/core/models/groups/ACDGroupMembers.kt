package com.galvevik.vera.core.models.groups

import androidx.annotation.Keep
import com.galvevik.vera.App
import com.galvevik.vera.core.domain.RealtimeListeners
import com.galvevik.vera.core.rest.RestCallback
import com.galvevik.vera.core.rest.RestClient
import com.galvevik.vera.utils.Logger
import com.galvevik.vera.utils.Strings
import com.google.gson.Gson
import org.greenrobot.eventbus.EventBus
import java.io.Reader

/*
{"count":3,"results":[
    {"extension":"000@141x35","first":"Toto8000","id":5000000016,"name":"000@141x35 Toto8000"},
    {"extension":"111@141x35","first":"Toto111","id":5000000023,"name":"111@141x35 Toto111"},
    {"extension":"101@141x35","first":"Toto10","id":5000000024,"name":"101@141x35 Toto10"}
]}
 */
@Keep
data class ACDGroupMembers(val count: Int = 0, val restUri: String? = null, val results: Array<Member> = arrayOf()) {

    override fun toString(): String {
        // super is Any here, so this starts with the class name and hash code, not the data class
        // field listing.
        var out = super.toString() + " count: " + count + ", members size: " + results.size + "}"
        for (member in results) {
            out += "[ " + member.toString() + "]"
        }
        return out
    }

    @Keep
    companion object {

        /**
         * Fetch details add ask an event to the realtime engine
         * @param uri The group detail id
         */
        fun fetch(uri: String) {
            /** TODO TEMPORARY CODE **/
            hackAddRealtime(uri)
            /** END OF TEMPORARY CODE **/

            val path = "/restletrouter/$uri"
            RestClient.getInstance().executeGet(App.getAppContext(), path, null, object : RestCallback() {
                override fun onSuccess(response: Reader) {
                    super.onSuccess(response)

                    val resultStr = Strings.getStringFromReader(response)
                    val gson = Gson()
                    // Every constructor parameter has a default, so fields missing from the JSON,
                    // such as restUri in the sample above, keep their defaults.
                    val result = gson.fromJson(resultStr, ACDGroupMembers::class.java)
                    Logger.d("Get detail Result " + result)
                    // Subscribers for ACDGroupMembers receive the parsed result here.
                    EventBus.getDefault().post(result)
                }

                // No event is posted on error, so subscribers get nothing.
                override fun onError(ex: Exception) {
                    super.onError(ex)
                }
            })
        }

        /**
         * Simulates the request to add the realtime listener to the application
         * Here we get an existing group detail to force the API to listen for
         * events on the group passed by arguments.
         *
         * @param uri The group detail uri
         */
        private fun hackAddRealtime(uri: String) {
            val realtimeListeners = (App.getAppContext().applicationContext as App).realtimeListeners

            val listenerName = "ACDMembers"

            // The listener is requested only while not ready, and it is marked active before the
            // request goes out.
            if (!realtimeListeners.isListenerReady(listenerName)) {
                realtimeListeners.setActiveListener(listenerName)

                val data = mapOf("listenerName" to listenerName)
                // Every "/members" is removed, so "groups/7/members" becomes
                // "/restletrouter/groups/7".
                val path = "/restletrouter/" + (if (uri.contains("/members"))uri.replace("/members", "") else uri)
                // The response and errors of this request are ignored.
                RestClient.getInstance()
                        .executeGet(App.getAppContext(), path, data, object : RestCallback() {})
            }
        }

        /**
         * Called when the members realtime listener needs to be destroyed
         */
        fun destroyRealtime() {
            val realtimeListeners = (App.getAppContext().applicationContext as App).realtimeListeners

            // Must match the name used in hackAddRealtime or the wrong listener is removed.
            val listenerName = "ACDMembers"

            realtimeListeners.removeListener(listenerName, object : RealtimeListeners.RTCallback {
                override fun realtimeSuccess(listenerName: String) {
                    // Do nothing
                }

                override fun realtimeFailed(listenerName: String, exception: String) {
                    // A failed removal is only logged.
                    Logger.d("Realtime Groups not correctly removed")
                }
            })
        }
    }
}
