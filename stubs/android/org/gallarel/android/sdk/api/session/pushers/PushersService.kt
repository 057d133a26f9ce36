// Stand-in for the chat SDK (org.gallarel.android.sdk), which no registry serves: written from the
// app's calls (only the members the app uses), backed by the in-memory home server in internal.inmemory.
package org.gallarel.android.sdk.api.session.pushers

interface PushersService {
    /** Only recorded: the in-memory server sends no pushes. */
    suspend fun addHttpPusher(pusher: HttpPusher)

    data class HttpPusher(
        val pushkey: String,
        val appId: String,
        val profileTag: String,
        val lang: String,
        val appDisplayName: String,
        val deviceDisplayName: String,
        val url: String,
        val append: Boolean,
        val withEventIdOnly: Boolean
    )
}
