// Stand-in for the chat SDK (org.gallarel.android.sdk), which no registry serves: written from the
// app's calls (only the members the app uses), backed by the in-memory home server in internal.inmemory.
package org.gallarel.android.sdk.api.failure

sealed class Failure(cause: Throwable? = null) : Throwable(cause) {
    data class ServerError(val error: MatrixError, val httpCode: Int) : Failure(RuntimeException(error.toString()))
}

data class MatrixError(val code: String, val message: String) {
    companion object {
        const val M_FORBIDDEN = "M_FORBIDDEN"
        const val M_NOT_FOUND = "M_NOT_FOUND"
        const val M_ROOM_IN_USE = "M_ROOM_IN_USE"
        const val M_UNKNOWN_TOKEN = "M_UNKNOWN_TOKEN"
    }
}

/** Errors that concern the whole session, passed to Session.Listener.onGlobalError. */
sealed class GlobalError {
    data class InvalidToken(val softLogout: Boolean) : GlobalError()
}
