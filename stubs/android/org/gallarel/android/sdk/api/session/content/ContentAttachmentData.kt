// Stand-in for the chat SDK (org.gallarel.android.sdk), which no registry serves: written from the
// app's calls (only the members the app uses), backed by the in-memory home server in internal.inmemory.
package org.gallarel.android.sdk.api.session.content

import android.net.Uri

/** A file to send; its bytes are read from queryUri through the content resolver. */
data class ContentAttachmentData(
    val size: Long = 0,
    val height: Long? = 0,
    val width: Long? = 0,
    val name: String? = null,
    val queryUri: Uri,
    val mimeType: String?,
    val type: Type
) {
    enum class Type { FILE, IMAGE, AUDIO, VIDEO }
}
