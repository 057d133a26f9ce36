// Stand-in for the chat SDK (org.gallarel.android.sdk), which no registry serves: written from the
// app's calls (only the members the app uses), backed by the in-memory home server in internal.inmemory.
package org.gallarel.android.sdk.api.session.room.members

import org.gallarel.android.sdk.api.query.QueryStringValue
import org.gallarel.android.sdk.api.session.room.model.Membership

data class RoomMemberQueryParams(
    val displayName: QueryStringValue,
    val memberships: List<Membership>,
    val userId: QueryStringValue,
    val excludeSelf: Boolean
)
