// Stand-in for the chat SDK (org.gallarel.android.sdk), which no registry serves: written from the
// app's calls (only the members the app uses), backed by the in-memory home server in internal.inmemory.
package org.gallarel.android.sdk.api.auth.registration

data class RegistrationFlowResponse(
    val flows: List<InteractiveAuthenticationFlow>? = null,
    val completedStages: List<String>? = null,
    val session: String? = null
)

data class InteractiveAuthenticationFlow(val stages: List<String>? = null)

/** The first stage of the given flow that is not completed yet, or null. */
fun RegistrationFlowResponse.nextUncompletedStage(flowIndex: Int = 0): String? {
    val completed = completedStages ?: emptyList()
    return flows?.getOrNull(flowIndex)?.stages?.firstOrNull { it !in completed }
}
