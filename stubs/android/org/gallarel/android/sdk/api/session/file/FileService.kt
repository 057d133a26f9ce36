// Stand-in for the chat SDK (org.gallarel.android.sdk), which no registry serves: written from the
// app's calls (only the members the app uses), backed by the in-memory home server in internal.inmemory.
package org.gallarel.android.sdk.api.session.file

import java.io.File
import org.gallarel.android.sdk.api.session.room.model.message.MessageWithAttachmentContent

interface FileService {
    /** Writes the media of the content to the cache, under its original file name, and returns the file. */
    suspend fun downloadFile(messageContent: MessageWithAttachmentContent): File
}
