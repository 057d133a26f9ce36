// Stand-in for the chat SDK (org.gallarel.android.sdk), which no registry serves: written from the
// app's calls (only the members the app uses), backed by the in-memory home server in internal.inmemory.
package org.gallarel.android.sdk.internal.network

import android.content.Context
import org.gallarel.android.sdk.api.MatrixConfiguration

/** Types of fields that the generated Matrix_MembersInjector writes; nothing calls them. */
class ApiInterceptor

/** The generated UserAgentHolder_Factory builds it with this constructor. */
class UserAgentHolder(context: Context, matrixConfiguration: MatrixConfiguration)
