// Compile-level stand-in of the chat SDK's internal class UploadContentWorker (the SDK can't be had): what UploadContentWorker_MembersInjector uses.
package org.gallarel.android.sdk.internal.session.content;

import org.gallarel.android.sdk.internal.session.DefaultFileService;
import org.gallarel.android.sdk.internal.session.room.send.CancelSendTracker;
import org.gallarel.android.sdk.internal.session.room.send.LocalEchoRepository;
import org.gallarel.android.sdk.internal.util.TemporaryFileCreator;

public class UploadContentWorker {
    /**
     * Like the other fields, this is public, and nothing in this class sets it. It stays null
     * until the member injector writes it.
     */
    public FileUploader fileUploader;
    public DefaultContentUploadStateTracker contentUploadStateTracker;
    public DefaultFileService fileService;
    public CancelSendTracker cancelSendTracker;
    public ImageCompressor imageCompressor;
    public ImageExifTagRemover imageExitTagRemover;
    public VideoCompressor videoCompressor;
    public ThumbnailExtractor thumbnailExtractor;
    public LocalEchoRepository localEchoRepository;
    public TemporaryFileCreator temporaryFileCreator;
}
