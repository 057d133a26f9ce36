// Stand-in for the chat SDK (org.gallarel.android.sdk), which no registry serves: written from the
// app's calls (only the members the app uses), backed by the in-memory home server in internal.inmemory.
package org.gallarel.android.sdk.api.auth

import kotlin.coroutines.Continuation
import org.gallarel.android.sdk.api.auth.data.HomeServerConnectionConfig
import org.gallarel.android.sdk.api.auth.data.LoginFlowResult
import org.gallarel.android.sdk.api.auth.login.LoginWizard
import org.gallarel.android.sdk.api.auth.registration.RegistrationFlowResponse
import org.gallarel.android.sdk.api.session.Session

interface AuthenticationService {
    /** The session of the last login in this process, or null (nothing is kept across processes). */
    fun getLastAuthenticatedSession(): Session?

    /** Checks that the home server address is usable; the wizard then logs in on that server. */
    suspend fun getLoginFlow(homeServerConnectionConfig: HomeServerConnectionConfig): LoginFlowResult

    fun getLoginWizard(): LoginWizard
}

/** Only the type of a field that the generated Matrix_MembersInjector writes; nothing calls it. */
interface HomeServerHistoryService

/** An answer to one stage of user-interactive authentication. */
interface UIABaseAuth

data class UserPasswordAuth(
    val session: String? = null,
    val type: String? = null,
    val user: String? = null,
    val password: String? = null
) : UIABaseAuth

interface UserInteractiveAuthInterceptor {
    fun performStage(flowResponse: RegistrationFlowResponse, errCode: String?, promise: Continuation<UIABaseAuth>)
}
