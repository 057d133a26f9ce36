// Stand-in for the chat SDK (org.gallarel.android.sdk), which no registry serves: written from the
// app's calls (only the members the app uses), backed by the in-memory home server in internal.inmemory.
package org.gallarel.android.sdk.api.util

typealias JsonDict = Map<String, @JvmSuppressWildcards Any>

/** Returned by the send and redact calls; the in-memory server sends at once, so cancel does nothing. */
interface Cancelable {
    fun cancel() {}
}

/** A value that may be absent, as carried by Room.roomSummaryLive. */
class Optional<T : Any> private constructor(private val value: T?) {

    fun getOrNull(): T? = value

    fun <R : Any> map(fn: (T) -> R?): Optional<R> = Optional(value?.let(fn))

    companion object {
        @JvmStatic
        fun <T : Any> from(value: T?): Optional<T> = Optional(value)
    }
}
