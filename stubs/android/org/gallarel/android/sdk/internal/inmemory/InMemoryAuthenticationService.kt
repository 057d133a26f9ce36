// Stand-in for the chat SDK (org.gallarel.android.sdk), which no registry serves: written from the
// app's calls (only the members the app uses), backed by the in-memory home server in internal.inmemory.
package org.gallarel.android.sdk.internal.inmemory

import org.gallarel.android.sdk.api.auth.AuthenticationService
import org.gallarel.android.sdk.api.auth.data.HomeServerConnectionConfig
import org.gallarel.android.sdk.api.auth.data.LoginFlowResult
import org.gallarel.android.sdk.api.auth.data.LoginFlowTypes
import org.gallarel.android.sdk.api.auth.login.LoginWizard
import org.gallarel.android.sdk.api.session.Session
import org.gallarel.android.sdk.api.util.JsonDict

/** Logs in against the in-memory home server; any login "type" is taken as a password login. */
class InMemoryAuthenticationService internal constructor() : AuthenticationService {

    override fun getLastAuthenticatedSession(): Session? = InMemoryHomeServer.lastAuthenticatedSession()

    override suspend fun getLoginFlow(homeServerConnectionConfig: HomeServerConnectionConfig): LoginFlowResult {
        InMemoryHomeServer.setPendingConfig(homeServerConnectionConfig)
        return LoginFlowResult(listOf(LoginFlowTypes.PASSWORD), homeServerConnectionConfig.homeServerUri.toString())
    }

    override fun getLoginWizard(): LoginWizard = object : LoginWizard {
        override suspend fun loginCustom(data: JsonDict): Session = InMemoryHomeServer.loginWithPendingConfig(
            data["user"] as? String,
            data["password"] as? String,
            data["initial_device_display_name"] as? String
        )
    }
}
