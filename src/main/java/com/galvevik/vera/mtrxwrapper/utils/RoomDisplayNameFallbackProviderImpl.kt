/*
 * Supplies fixed English fallback room names, joining member names with commas and "and". Up to
 * four members are named in full. Beyond that, three names are shown with a count, e.g.
 * ("A","B","C",2) gives "A, B, C and 2 others".
 */
package com.galvevik.vera.mtrxwrapper.utils

import org.gallarel.android.sdk.api.RoomDisplayNameFallbackProvider

class RoomDisplayNameFallbackProviderImpl : RoomDisplayNameFallbackProvider {


    override fun getNameForEmptyRoom(isDirect: Boolean, leftMemberNames: List<String>): String {

        return "Empty room"
    }

    override fun getNameFor2members(name1: String, name2: String): String {
        return "$name1 and $name2"
    }

    override fun getNameFor3members(name1: String, name2: String, name3: String): String {
        return "$name1, $name2 and $name3"
    }

    override fun getNameFor4members(name1: String, name2: String, name3: String, name4: String): String {
        return "$name1, $name2, $name3 and $name4"
    }

    override fun getNameFor4membersAndMore(name1: String, name2: String, name3: String, remainingCount: Int): String {
        return "$name1, $name2, $name3 and $remainingCount others"
    }

    override fun getNameFor1member(name: String): String {
        return name
    }

    override fun getNameForRoomInvite(): String {
        return "Room invite"
    }
}
