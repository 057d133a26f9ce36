package com.galvevik.vera.mtrxwrapper.utils

import com.galvevik.vera.mtrxwrapper.MtrxControl

/**
 * Links chat user ids with the app's directory. The app server's chat bridge owns the user ids
 * "@<prefix>_<directory id>:<server>" of the directory users (prefix: MtrxAttributes.istraASPrefix),
 * and acts itself as "@<prefix>:<server>".
 */
object LinkIstraUtils {

    private fun localPart(matrixId: String) = matrixId.removePrefix("@").substringBefore(':')

    private fun prefix(): String? = MtrxControl.getInstance()?.getKeyIstraprefix()?.takeIf { it.isNotEmpty() }

    /** True for the bridge's own user, which is not shown as a room member. */
    @JvmStatic
    fun isServerIstraMember(matrixId: String): Boolean {
        val prefix = prefix() ?: return false
        return localPart(matrixId) == prefix
    }

    /** True for a directory user (as opposed to an external chat user). */
    @JvmStatic
    fun isInternalIstraMember(matrixId: String): Boolean = convertToIstraUserId(matrixId) != null

    /** The directory id of a directory user, or null for any other chat user id. */
    @JvmStatic
    fun convertToIstraUserId(matrixId: String): String? {
        val prefix = prefix() ?: return null
        if (!matrixId.startsWith("@")) return null
        return localPart(matrixId).removePrefix(prefix + "_").takeIf { it.isNotEmpty() && it != localPart(matrixId) }
    }
}
