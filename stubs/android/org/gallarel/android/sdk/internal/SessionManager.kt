// Stand-in for the chat SDK (org.gallarel.android.sdk), which no registry serves: written from the
// app's calls (only the members the app uses), backed by the in-memory home server in internal.inmemory.
package org.gallarel.android.sdk.internal

/** Only the type of a field that the generated Matrix_MembersInjector writes; nothing calls it. */
class SessionManager
