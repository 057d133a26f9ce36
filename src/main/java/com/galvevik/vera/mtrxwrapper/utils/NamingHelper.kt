/*
 * Builds a room name for the current session from the first word of each other member's display
 * name, or from their raw id. Each part is followed by a comma. The caller either trims the final
 * comma or appends the user's own first name in its place.
 */
package com.galvevik.vera.mtrxwrapper.utils

import com.galvevik.vera.mtrxwrapper.MtrxControl

object NamingHelper {
    internal fun computeNameExtendedRoom(membersIds: List<String>, excludeMySelf: Boolean): String {
        var name: String
        var returnedName = ""

        val session = MtrxControl.getInstance()?.getCurrentSession()

        if (session == null) {
            Logger.w("Error Mtrx not ready. No session. Cannot compute a room name!")
            return ""
        }

        val myUserId = session.myUserId

        val getMyName : () -> String = {
            val myName = session.getUser(myUserId)?.displayName
            if (!myName.isNullOrEmpty()){
                myName.split(" ")[0]
            }else{
                myUserId
            }
        }

        membersIds
            .filter { it != myUserId }.forEach { userId ->
                if (returnedName.encodeToByteArray().size < 250) { // stop appending once the name reaches 250 bytes
                    name = session.getUser(userId)?.displayName ?: userId
                    if (name.isNotEmpty()) {
                        returnedName += name.split(" ")[0] + ","
                    }
                }
            }
        // Example: others "Ann Lee" and "Bob" give "Ann,Bob", or "Ann,Bob,Me" when not excluding,
        // where Me is the own first name.
        if(excludeMySelf) {
            if (returnedName.endsWith(",")) {
                returnedName = returnedName.substring(0, returnedName.lastIndex)
            }
        }else{
            returnedName += getMyName()
        }
        return returnedName
    }
}
