// Stand-in for the chat SDK (org.gallarel.android.sdk), which no registry serves: written from the
// app's calls (only the members the app uses), backed by the in-memory home server in internal.inmemory.
package org.gallarel.android.sdk.api.auth.login

import org.gallarel.android.sdk.api.session.Session
import org.gallarel.android.sdk.api.util.JsonDict

interface LoginWizard {
    /** Logs in with a login body: "user", "password", "initial_device_display_name" (and a "type"). */
    suspend fun loginCustom(data: JsonDict): Session
}
