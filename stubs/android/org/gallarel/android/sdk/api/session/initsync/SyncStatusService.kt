// Stand-in for the chat SDK (org.gallarel.android.sdk), which no registry serves: written from the
// app's calls (only the members the app uses), backed by the in-memory home server in internal.inmemory.
package org.gallarel.android.sdk.api.session.initsync

import androidx.lifecycle.LiveData

interface SyncStatusService {
    fun getSyncStatusLive(): LiveData<Status>

    sealed class Status {
        object Idle : Status()
        /** Posted after every batch of changes that reached the session while it syncs. */
        object IncrementalSyncDone : Status()
    }
}
