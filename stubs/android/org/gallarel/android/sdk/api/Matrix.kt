// Stand-in for the chat SDK (org.gallarel.android.sdk), which no registry serves: written from the
// app's calls (only the members the app uses), backed by the in-memory home server in internal.inmemory.
package org.gallarel.android.sdk.api

import android.content.Context
import org.gallarel.android.sdk.api.auth.AuthenticationService
import org.gallarel.android.sdk.api.auth.HomeServerHistoryService
import org.gallarel.android.sdk.api.crypto.MXCryptoConfig
import org.gallarel.android.sdk.api.legacy.LegacySessionImporter
import org.gallarel.android.sdk.api.raw.RawService
import org.gallarel.android.sdk.internal.SessionManager
import org.gallarel.android.sdk.internal.inmemory.InMemoryAuthenticationService
import org.gallarel.android.sdk.internal.inmemory.InMemoryHomeServer
import org.gallarel.android.sdk.internal.network.ApiInterceptor
import org.gallarel.android.sdk.internal.network.UserAgentHolder
import org.gallarel.android.sdk.internal.util.BackgroundDetectionObserver
import org.gallarel.olm.OlmManager

/**
 * Entry point. One instance per process; the first initialize() gives the configuration, later
 * calls only give a new context.
 * The non-private fields are those the generated Matrix_MembersInjector writes; nothing here reads them
 * except authenticationService.
 */
class Matrix private constructor(context: Context, private val matrixConfiguration: MatrixConfiguration) {

    @JvmField var legacySessionImporter: LegacySessionImporter? = null
    @JvmField var authenticationService: AuthenticationService = InMemoryAuthenticationService()
    @JvmField var rawService: RawService? = null
    @JvmField var userAgentHolder: UserAgentHolder? = null
    @JvmField var backgroundDetectionObserver: BackgroundDetectionObserver? = null
    @JvmField var olmManager: OlmManager? = null
    @JvmField var sessionManager: SessionManager? = null
    @JvmField var homeServerHistoryService: HomeServerHistoryService? = null
    @JvmField var apiInterceptor: ApiInterceptor? = null

    init {
        InMemoryHomeServer.attach(context, matrixConfiguration)
    }

    fun authenticationService(): AuthenticationService = authenticationService

    companion object {
        private var instance: Matrix? = null

        @JvmStatic
        @Synchronized
        fun initialize(context: Context, matrixConfiguration: MatrixConfiguration) {
            val appContext = context.applicationContext ?: context
            val current = instance
            if (current == null) {
                instance = Matrix(appContext, matrixConfiguration)
            } else {
                // Keeps the first configuration; only the context is taken again (a test's new application).
                InMemoryHomeServer.attach(appContext, current.matrixConfiguration)
            }
        }

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): Matrix {
            return instance ?: throw IllegalStateException("Matrix.initialize() has not been called")
        }
    }
}

data class MatrixConfiguration(
    val cryptoConfig: MXCryptoConfig,
    val roomDisplayNameFallbackProvider: RoomDisplayNameFallbackProvider
)

interface MatrixCallback<in T> {
    fun onSuccess(data: T) {}
    fun onFailure(failure: Throwable) {}
}

interface RoomDisplayNameFallbackProvider {
    fun getNameForRoomInvite(): String
    fun getNameForEmptyRoom(isDirect: Boolean, leftMemberNames: List<String>): String
    fun getNameFor1member(name: String): String
    fun getNameFor2members(name1: String, name2: String): String
    fun getNameFor3members(name1: String, name2: String, name3: String): String
    fun getNameFor4members(name1: String, name2: String, name3: String, name4: String): String
    fun getNameFor4membersAndMore(name1: String, name2: String, name3: String, remainingCount: Int): String
}
