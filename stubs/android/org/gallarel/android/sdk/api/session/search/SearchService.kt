// Stand-in for the chat SDK (org.gallarel.android.sdk), which no registry serves: written from the
// app's calls (only the members the app uses), backed by the in-memory home server in internal.inmemory.
package org.gallarel.android.sdk.api.session.search

import org.gallarel.android.sdk.api.session.events.model.Event

interface SearchService {
    /** Case-insensitive search in the bodies of the room's messages, newest first, at most limit results. */
    suspend fun search(
        searchTerm: String,
        roomId: String,
        nextBatch: String?,
        orderByRecent: Boolean,
        limit: Int,
        beforeLimit: Int,
        afterLimit: Int,
        includeProfile: Boolean
    ): SearchResult
}

data class SearchResult(val results: List<EventAndSender>?)

data class EventAndSender(val event: Event)
