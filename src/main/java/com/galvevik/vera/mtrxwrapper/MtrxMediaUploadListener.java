package com.galvevik.vera.mtrxwrapper;

import androidx.annotation.Nullable;

import com.galvevik.vera.mtrxwrapper.utils.Logger;

/**
 * Receives some events during a media upload and logs them
 */
public abstract class MtrxMediaUploadListener {

    /**
     * Never null: a null message is stored as empty, so log lines never start with "null".
     */
    final String message;

    public MtrxMediaUploadListener(@Nullable final String message) {
        this.message = message != null ? message : "";
    }

    /**
     * Called when the upload is started
     */
    public void onUploadStart(final String uploadId) {
        // No space is added between message and upload id here, so the message needs its own
        // trailing space to separate them.
        Logger.d(this.message + uploadId);
    }

    /**
     * Called when the upload is cancelled
     */
    public void onUploadCancel(final String uploadId) {
        Logger.d(this.message + " " + uploadId);
    }

    /**
     * Called when the upload fails.
     */
    public void onUploadError(final String uploadId, int serverReponseCode, String serverErrorMessage) {
        // As in onUploadStart, no space is added before the upload id.
        Logger.d(this.message + uploadId + " error code " + serverReponseCode + " " + serverErrorMessage);
    }

    /**
     * Called when the upload succeeds.
     */
    public void onUploadComplete(String uploadId, String serverResponse) {
        Logger.d(this.message + " " + uploadId + " " + serverResponse);
    }

}
