// Stand-in for the chat SDK (org.gallarel.android.sdk), which no registry serves: written from the
// app's calls (only the members the app uses), backed by the in-memory home server in internal.inmemory.
package org.gallarel.android.sdk.api.auth.data

import android.net.Uri

class HomeServerConnectionConfig(val homeServerUri: Uri) {

    class Builder {
        private var hsUri: Uri? = null

        fun withHomeServerUri(hsUri: Uri): Builder {
            this.hsUri = hsUri
            return this
        }

        /** Throws when no http(s) address with a host was given. */
        fun build(): HomeServerConnectionConfig {
            val uri = hsUri ?: throw IllegalArgumentException("No home server URI")
            if ((uri.scheme != "http" && uri.scheme != "https") || uri.host.isNullOrEmpty()) {
                throw IllegalArgumentException("Invalid home server URI: $uri")
            }
            return HomeServerConnectionConfig(uri)
        }
    }
}

object LoginFlowTypes {
    const val PASSWORD = "m.login.password"
}

class LoginFlowResult(val supportedLoginTypes: List<String>, val homeServerUrl: String)

data class Credentials(
    val userId: String,
    val accessToken: String,
    val homeServer: String?,
    val deviceId: String?
)

data class SessionParams(
    val credentials: Credentials,
    val homeServerConnectionConfig: HomeServerConnectionConfig
) {
    val userId: String get() = credentials.userId
    val deviceId: String? get() = credentials.deviceId
    val homeServerUrl: String get() = homeServerConnectionConfig.homeServerUri.toString()
}
