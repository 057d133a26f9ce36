/*
 * Fetches the media attached to chat events, then shows it, hands it to other apps, saves it to
 * shared storage, or reports where it is through EventBus or a callback. Each public entry point
 * follows the same path: look up the event in the current session by room and event id, convert
 * its clear content with a Moshi adapter into an image, audio, video or file model, download the
 * file through the session's file service, then pass the file on. The share methods send the
 * downloaded file through getContentUri, which copies it to a place other apps can reach, and then
 * either open a chooser or hide the popup. Failures inside the coroutines are logged and turned
 * into ERROR_UNEXPECTED through the control singleton instead of being thrown to the caller.
 */
package com.galvevik.vera.mtrxwrapper.utils

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.core.content.FileProvider

import com.galvevik.vera.mtrxwrapper.MtrxControl
import com.galvevik.vera.mtrxwrapper.api.MtrxErrorManager
import com.galvevik.vera.mtrxwrapper.models.MtrxMessage

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.gallarel.android.sdk.api.session.room.model.message.MessageAudioContent
import org.gallarel.android.sdk.api.session.room.model.message.MessageFileContent
import org.gallarel.android.sdk.api.session.room.model.message.MessageImageContent
import org.gallarel.android.sdk.api.session.room.model.message.MessageVideoContent
import org.gallarel.android.sdk.internal.di.MoshiProvider

import timber.log.Timber

/**
 * Holds no state; each call launches into a newly created CoroutineScope, so the work runs apart
 * from the caller and gives back nothing to wait on or cancel.
 */
object MtrxMediasUtils {

    /**
     * Runs on the main dispatcher because the result is drawn into the given views. Unlike the
     * other entry points, it makes no readiness check before looking up the session.
     */
    @JvmStatic
    fun loadImage(c: Context?, message: MtrxMessage, view: ImageView?, dot_loader: RelativeLayout?, roomId: String) {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val session = MtrxControl.getInstance()?.getCurrentSession()
                // fromJsonValue converts the already-parsed content value straight into the typed
                // model, without going through JSON text.
                val content = session?.getEvent(roomId, message.id)?.getClearContent()
                val adapter = MoshiProvider.providesMoshi().adapter(MessageImageContent::class.java)
                // Content the adapter cannot read is logged and treated as absent, so the method
                // ends quietly instead of reaching the outer catch.
                val imageContent = try {
                    adapter.fromJsonValue(content)
                } catch (e: Exception) {
                    Timber.e(e, "To model failed : $e")
                    null
                }
                if (imageContent != null) {
                    var file: File? = null
                    val fileService = session?.fileService()
                    file = fileService?.downloadFile(imageContent)
                    // The image is drawn only when the message carries both an original width and
                    // an original height. If either is null, the download still happens but
                    // nothing reaches the view; for example, originalW 800 with originalH null
                    // skips drawImage.
                    message.imageDetail?.originalW?.let { width ->
                        message.imageDetail?.originalH?.let { height ->
                            ImageUtils.drawImage(c, message.senderId, file, width, height, view, dot_loader)
                        }
                    }
                }
            } catch (e1: Throwable) {
                // Here a failure is only logged; no ERROR_UNEXPECTED is sent, unlike in the other
                // loaders.
                Logger.w("Unexpected error. Error " + e1.message)
            }
        }
    }

    @JvmStatic
    fun loadAudio(message: MtrxMessage, roomId: String) {
        Logger.enter()
        // The check runs before launching, so a control that is not ready is reported at once on
        // the caller's thread and nothing is downloaded.
        if(!MtrxControl.isReady()) {
            Logger.w("MtrxControl is not ready. Unexpected")
            MtrxControl.getInstance()!!.sendError(MtrxErrorManager.ERROR_UNEXPECTED)
            return
        }
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val session = MtrxControl.getInstance()?.getCurrentSession()
                val content = session?.getEvent(roomId, message.id)?.getClearContent()
                val adapter = MoshiProvider.providesMoshi().adapter(MessageAudioContent::class.java)
                val audioContent = try {
                    adapter.fromJsonValue(content)
                } catch (e: Exception) {
                    Timber.e(e, "To model failed : $e")
                    null
                }
                if (audioContent != null) {
                    var file: File? = null
                    val fileService = session?.fileService()
                    file = fileService?.downloadFile(audioContent)
                    try {
                        // The file reaches its users through EventBus as a Download event carrying
                        // the absolute path and TYPE_AUDIO, so subscribers on the bus receive it
                        // rather than this caller. The log before the post records path, size,
                        // readability and file status.
                        val path= file?.absolutePath;
                        val size = file?.length()
                        val read= file?.canRead();
                        val isFile= file?.isFile();
                        Logger.d("audio stored !" + path + " size " + size + " can read " + read + " isFile ? " + isFile)
                        EventBus.getDefault().post(MtrxMessage.Download(file?.absolutePath, MtrxMessage.TYPE_AUDIO))
                    } catch (e: Exception) {
                        Logger.d(e.message)
                    }
                }
            } catch (e: Throwable) {
                // Any failure in lookup, download or posting becomes ERROR_UNEXPECTED through the
                // control singleton, with the message logged.
                Logger.w("Unexpected error. Error " + e.message)
                MtrxControl.getInstance()?.sendError(MtrxErrorManager.ERROR_UNEXPECTED)
            }
        }
    }

    /**
     * Runs on the IO dispatcher because downloading and copying are file work. downloadOnly true
     * saves the audio to shared storage and hides the popup; false opens a share chooser for it.
     */
    @JvmStatic
    fun shareAudio(c: Context, message: MtrxMessage, roomId: String, downloadOnly: Boolean) {
        Logger.enter()
        if(!MtrxControl.isReady()) {
            Logger.w("MtrxControl is not ready. Unexpected")
            MtrxControl.getInstance()!!.sendError(MtrxErrorManager.ERROR_UNEXPECTED)
            return;
        }
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val session = MtrxControl.getInstance()?.getCurrentSession()
                val content = session?.getEvent(roomId, message.id)?.getClearContent()
                val adapter = MoshiProvider.providesMoshi().adapter(MessageAudioContent::class.java)
                val audioContent = try {
                    adapter.fromJsonValue(content)
                } catch (e: Exception) {
                    Timber.e(e, "To model failed : $e")
                    null
                }
                if (audioContent != null) {
                    var file: File? = null
                    val fileService = session?.fileService()
                    file = fileService?.downloadFile(audioContent)
                    // The event's MIME type sets the chooser's type and, in getContentUri, which
                    // MediaStore collection receives the copy. A null mimeType becomes the text
                    // "null" through toString, which matches no prefix and lands in Downloads.
                    if (downloadOnly == false) showMediaShareIntent(c, file, audioContent.mimeType.toString(), message) else copyMediaFileToDownloadFolder(c, file, audioContent.mimeType.toString(), message)
                }
            } catch (e: Throwable) {
                Logger.w("Unexpected error. Error " + e.message)
                MtrxControl.getInstance()?.sendError(MtrxErrorManager.ERROR_UNEXPECTED)
            }
        }
    }

    /**
     * Same flow as shareAudio, but the event is read as video content; a type starting with video/
     * sends the copy to the Movies collection on Android 10 and later.
     */
    @JvmStatic
    fun shareVideo(c: Context, message: MtrxMessage, roomId: String, downloadOnly: Boolean) {
        Logger.enter()
        if(!MtrxControl.isReady()) {
            Logger.w("MtrxControl is not ready. Unexpected")
            MtrxControl.getInstance()!!.sendError(MtrxErrorManager.ERROR_UNEXPECTED)
            return;
        }
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val session = MtrxControl.getInstance()?.getCurrentSession()
                val content = session?.getEvent(roomId, message.id)?.getClearContent()
                val adapter = MoshiProvider.providesMoshi().adapter(MessageVideoContent::class.java)
                val videoContent = try {
                    adapter.fromJsonValue(content)
                } catch (e: Exception) {
                    Timber.e(e, "To model failed : $e")
                    null
                }
                if (videoContent != null) {
                    var file: File? = null
                    val fileService = session?.fileService()
                    file = fileService?.downloadFile(videoContent)
                    if (downloadOnly == false) showMediaShareIntent(c, file, videoContent.mimeType.toString(), message) else copyMediaFileToDownloadFolder(c, file, videoContent.mimeType.toString(), message)
                }
            } catch (e: Throwable) {
                Logger.w("Unexpected error. Error " + e.message)
                MtrxControl.getInstance()?.sendError(MtrxErrorManager.ERROR_UNEXPECTED)
            }
        }
    }

    /**
     * Result channel for getVideoUrl. Both methods are called from the IO dispatcher, so an
     * implementation that touches views has to switch to the main thread itself.
     */
    interface VideoCallBack{
        fun onSuccess(url: String)
        fun onError(error: String)
    }

    /**
     * Produces a URI string another component can open. On Android 10 and later it is the
     * MediaStore URI of the copied video; below that it is a FileProvider URI for the copy in the
     * app's external Downloads folder.
     */
    @JvmStatic
    fun getVideoUrl(context: Context, message: MtrxMessage, roomId: String,callback :VideoCallBack){
        if(!MtrxControl.isReady()) {
            Logger.w("MtrxControl is not ready. Unexpected")
            MtrxControl.getInstance()!!.sendError(MtrxErrorManager.ERROR_UNEXPECTED)
            callback.onError("Error")
            return;
        }
        CoroutineScope(Dispatchers.IO).launch {
            try {
                var uri: Uri?
                val session = MtrxControl.getInstance()?.getCurrentSession()
                val content = session?.getEvent(roomId, message.id)?.getClearContent()
                val adapter = MoshiProvider.providesMoshi().adapter(MessageVideoContent::class.java)
                val videoContent = try {
                    adapter.fromJsonValue(content)
                } catch (e: Exception) {
                    Timber.e(e, "To model failed : $e")
                    null
                }
                // If the content cannot be read as video, the coroutine returns without calling
                // either callback method.
                if (videoContent != null) {
                    var file: File? = null
                    val fileService = session?.fileService()
                    file = fileService?.downloadFile(videoContent)
                    uri = getContentUri(context, file, videoContent.mimeType.toString(), message)
                }else {
                    return@launch
                }
                // getContentUri gives null when the copy fails or the file URI has no authority;
                // this case is reported as onError.
                if (uri == null) {
                    callback.onError("Error")
                    return@launch
                }
                // Below Android 10, getContentUri returns a plain path URI. The path is wrapped as
                // a File and converted with FileProvider under the authority "<app id>.provider",
                // which has to match a provider the app declares.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    val fileNoIntent = File(uri?.path)
                    uri = FileProvider.getUriForFile(context, MtrxControl.getInstance()?.getAppID() + ".provider", fileNoIntent)
                }
                callback.onSuccess(uri.toString())
            } catch (e: Throwable) {
                Logger.w("Unexpected error. Error " + e.message)
                MtrxControl.getInstance()?.sendError(MtrxErrorManager.ERROR_UNEXPECTED)
                callback.onError("Error")
            }

        }
    }

    /**
     * Generic attachment path: reads the event as file content and otherwise behaves like
     * shareAudio.
     */
    @JvmStatic
    fun shareFile(c: Context, message: MtrxMessage, roomId: String, downloadOnly: Boolean) {
        Logger.enter()
        if(!MtrxControl.isReady()) {
            Logger.w("MtrxControl is not ready. Unexpected")
            MtrxControl.getInstance()!!.sendError(MtrxErrorManager.ERROR_UNEXPECTED)
            return;
        }
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val session = MtrxControl.getInstance()?.getCurrentSession()
                val content = session?.getEvent(roomId, message.id)?.getClearContent()
                val adapter = MoshiProvider.providesMoshi().adapter(MessageFileContent::class.java)
                val fileContent = try {
                    adapter.fromJsonValue(content)
                } catch (e: Exception) {
                    Timber.e(e, "To model failed : $e")
                    null
                }
                if (fileContent != null) {
                    var file: File? = null
                    val fileService = session?.fileService()
                    file = fileService?.downloadFile(fileContent)
                    if (downloadOnly == false) showMediaShareIntent(c, file, fileContent.mimeType.toString(), message) else copyMediaFileToDownloadFolder(c, file, fileContent.mimeType.toString(), message)
                }
            } catch (e: Throwable) {
                Logger.w("Unexpected error. Error " + e.message)
                MtrxControl.getInstance()?.sendError(MtrxErrorManager.ERROR_UNEXPECTED)
            }
        }
    }

    /**
     * Same flow for images, but it launches without the readiness check that the other share
     * methods make.
     */
    @JvmStatic
    fun shareImage(c: Context, message: MtrxMessage, roomId: String, downloadOnly: Boolean) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val session = MtrxControl.getInstance()?.getCurrentSession()
                val content = session?.getEvent(roomId, message.id)?.getClearContent()
                val adapter = MoshiProvider.providesMoshi().adapter(MessageImageContent::class.java)
                val imageContent = try {
                    adapter.fromJsonValue(content)
                } catch (e: Exception) {
                    Timber.e(e, "To model failed : $e")
                    null
                }
                if (imageContent != null) {
                    var file: File? = null
                    val fileService = session?.fileService()
                    file = fileService?.downloadFile(imageContent)
                    if (downloadOnly == false) showMediaShareIntent(c, file, imageContent.mimeType.toString(), message) else copyMediaFileToDownloadFolder(c, file, imageContent.mimeType.toString(), message)
                }
            } catch (e: Throwable) {
                Logger.w("Unexpected error. Error " + e.message)
                MtrxControl.getInstance()?.sendError(MtrxErrorManager.ERROR_UNEXPECTED)
            }
        }
    }

    /**
     * Saves the media to shared storage through getContentUri and drops the returned URI. The
     * popup is hidden right after the attempt, before the null check, so it closes whether or not
     * the copy worked.
     */
    private fun copyMediaFileToDownloadFolder(c: Context, file: File?, type: String, message: MtrxMessage) {
        val uri = getContentUri(c, file, type, message);
        sendHide()
        if(uri==null) {
            Logger.d("Error contentUri is null!")
            return
        }
    }

    /**
     * Builds a chooser whose main entry is ACTION_SEND with the file as EXTRA_STREAM. An
     * ACTION_VIEW intent is added as an initial intent, so apps that open the type appear next to
     * share targets.
     */
    private fun showMediaShareIntent(c: Context, file: File?, type: String, message: MtrxMessage) {
        var uri = getContentUri(c, file, type, message);
        if(uri==null) {
            Logger.d("Error contentUri is null!")
            return
        }
        // Before Android 10 the URI is a bare path, so it is turned into a content URI through
        // FileProvider, since other apps are given content URIs, not file paths.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val fileNoIntent = File(if(uri.path != null) uri.path else "")
            uri = FileProvider.getUriForFile(c, MtrxControl.getInstance()!!.getApplicationID() + ".provider", fileNoIntent)
        }
        val intentShare = Intent(Intent.ACTION_SEND)
        intentShare.setType(type)
        intentShare.putExtra(Intent.EXTRA_STREAM, uri)
        // Read permission on the URI is granted to whichever app handles each intent; without it
        // the receiving app cannot open the MediaStore or FileProvider URI.
        intentShare.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val intentView = Intent(Intent.ACTION_VIEW)
        intentView.setDataAndType(uri, type)
        intentView.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val chooserIntent = Intent.createChooser(intentShare, "")
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(intentView))
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the given Context is not an
        // Activity.
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        c.startActivity(chooserIntent)
    }

    private fun getContentUri(c: Context, src: File?, type: String, message: MtrxMessage): Uri? {
        val uri: Uri = Uri.fromFile(src)
        // Copies src to a place other apps can reach and returns the new location, or null on
        // failure. The work happens only when the file URI has an authority; otherwise the method
        // logs and returns null.
        if(uri.authority != null) {
            var pendingUrl: Uri? = null
            try {
                val title = getMediaFileName(src, message)
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // Before Android 10 the file is copied into the app's external Downloads folder
                    val downloadDir = c.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!
                    val destPath = downloadDir.getPath() + "/" + title
                    val dest = File(destPath)
                    // Stops a file name taken from the message from leaving the folder. A title
                    // such as "../x" resolves outside downloadDir, fails the prefix check and
                    // aborts with an IOException, which the catch below turns into null. The added
                    // separator also rejects a sibling folder whose name merely begins with the
                    // same text.
                    if (!dest.canonicalPath.startsWith(downloadDir.canonicalPath + File.separator)) {
                        throw IOException("Invalid media file name.")
                    }
                    // An earlier copy with the same name is removed, so the new bytes replace it.
                    if (dest.exists()) {
                        dest.delete()
                    }
                    // use closes both streams even when a read or write throws; bytes move in
                    // 1024-byte chunks.
                    FileInputStream(src).use { inputStream ->
                        FileOutputStream(dest).use { o ->
                            val buf = ByteArray(1024)
                            var len: Int
                            while (inputStream.read(buf).also { len = it } != -1) {
                                o.write(buf, 0, len)
                            }
                            o.flush()
                        }
                    }
                    // Returns a path-only URI with no scheme; callers turn it into a FileProvider
                    // URI through its path.
                    return Uri.parse(destPath);
                } else {
                    var bitmapData: Bitmap? = null
                    // For images the stream is consumed and closed by the decoder in the branch
                    // below; for other types it stays open for the byte copy further down.
                    var inputStream: InputStream? = c.getContentResolver().openInputStream(uri)
                    val collection: String = when {
                        type.startsWith("image/") -> {
                            // Images are decoded to a Bitmap so they can be re-encoded. The
                            // decoder uses up the stream, which is why a new one is opened further
                            // down when decoding gives null.
                            bitmapData = BitmapFactory.decodeStream(inputStream)
                            inputStream?.close()
                            Environment.DIRECTORY_PICTURES
                        }
                        type.startsWith("video/") -> Environment.DIRECTORY_MOVIES
                        type.startsWith("audio/") -> Environment.DIRECTORY_MUSIC
                        else -> Environment.DIRECTORY_DOWNLOADS
                    }
                    val contentValues = ContentValues()

                    contentValues.put(MediaStore.MediaColumns.TITLE, title)
                    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, title)
                    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, type)
                    // DATE_ADDED is stored in seconds and DATE_TAKEN in milliseconds, so the same
                    // clock reading is divided by 1000 for the first.
                    contentValues.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
                    contentValues.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis())
                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, collection)
                    // IS_PENDING 1 keeps the new row hidden from other apps while it is written.
                    // It is reset to 0 only after the bytes are complete.
                    contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1)

                    val resolver = c.contentResolver
                    // The same prefix test chooses both the folder above and the collection here,
                    // keeping them paired. image/ goes to Pictures in Images, video/ to Movies in
                    // Video, audio/ to Music in Audio, and anything else to Downloads.
                    val url: Uri? = when {
                        type.startsWith("image/") -> resolver.insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                        type.startsWith("video/") -> resolver.insert(
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues)
                        type.startsWith("audio/") -> resolver.insert(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, contentValues)
                        else -> resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)
                    }
                    if (url == null) {
                        throw IOException("Failed to create new MediaStore record.")
                    }
                    // Kept so the catch can delete a half-written row; set back to null once the
                    // row is published.
                    pendingUrl = url
                    val outputStream: OutputStream? = resolver.openOutputStream(url)
                    if (outputStream == null) {
                        throw IOException("Failed to get output stream.")
                    }
                    if (type.startsWith("image/") && bitmapData != null) {
                        // Decoded images are saved as JPEG at quality 90 whatever their source
                        // format, so a PNG is stored as JPEG data under its original display name.
                        if (!bitmapData.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)) {
                            throw IOException("Failed to save bitmap.")
                        }
                    } else {
                        // Non-image types, and images whose decoding gave null, are copied byte
                        // for byte in 1024-byte chunks.
                        val buf = ByteArray(1024)
                        // The decoder already read from the image stream, so the copy uses a fresh one.
                        if (type.startsWith("image/")) inputStream = c.getContentResolver().openInputStream(uri)
                        if (inputStream != null) {
                            var len: Int
                            while (inputStream.read(buf).also { len = it } != -1) {
                                outputStream.write(buf, 0, len)
                            }
                            outputStream.flush()
                            inputStream.close()
                        }
                    }
                    outputStream.close()
                    contentValues.clear()
                    // Publishing the row: only IS_PENDING is updated, and the other columns keep
                    // the values inserted above.
                    contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
                    resolver.update(url, contentValues, null, null)
                    pendingUrl = null
                    return url
                }
            } catch (e: Exception) {
                Logger.w("Error : " + e.message)
                // On a failure after the insert, the pending row is deleted so no empty or partial
                // entry stays in shared storage.
                pendingUrl?.let { c.contentResolver.delete(it, null, null) }
                return null
            }
        }else {
            Logger.i("Unexpected error, Uri is null or not have Authority.")
        }
        return null
    }

    /**
     * Chooses the name for the shared copy. The default is "shared_media" plus the source's
     * extension, replaced by the fileName from the detail that matches the message type. For
     * example, /cache/abc.mp4 on a video message without videoDetail gives "shared_media.mp4";
     * with videoDetail it gives that fileName, or "null" when the name is null.
     */
    private fun getMediaFileName(src: File?, message: MtrxMessage): String {
        // The extension is everything from the last dot onward, the dot included.
        var title = "shared_media" + src?.absolutePath?.substring(src?.absolutePath?.lastIndexOf(".")!!)
        when (message.type) {
            // image
            MtrxMessage.TYPE_IMAGE -> message.imageDetail?.let { title = it.fileName.toString() }
            // audio
            MtrxMessage.TYPE_AUDIO -> message.audioDetail?.let { title = it.fileName.toString() }
            // video
            MtrxMessage.TYPE_VIDEO -> message.videoDetail?.let { title = it.fileName.toString() }
            // file
            MtrxMessage.TYPE_FILE -> message.fileDetail?.let { title = it.fileName.toString() }
        }
        return title
    }

    /**
     * Closes the popup held by the error manager; used after a download-only save.
     */
    private fun sendHide() {
        val controller = MtrxControl.getInstance()?.getMtrxErrorManager()
        controller?.hidePopup()
    }

    /**
     * Downloads an image and posts its file, with the width and height from the event, as an
     * ImageSize event for viewers that wait on the bus instead of a callback.
     */
    @JvmStatic
    fun loadImageSize(roomId: String, eventId: String) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                var imageSize: MtrxMessage.ImageSize? = null
                val session = MtrxControl.getInstance()?.getCurrentSession()
                val content = session?.getEvent(roomId, eventId)?.getClearContent()
                val adapter = MoshiProvider.providesMoshi().adapter(MessageImageContent::class.java)
                val imageContent = try {
                    adapter.fromJsonValue(content)
                } catch (e: Exception) {
                    Timber.e(e, "To model failed : $e")
                    null
                }
                if (imageContent != null) {
                    var file: File? = null
                    val fileService = session?.fileService()
                    file = fileService?.downloadFile(imageContent)
                    // The sizes come from the event's info, not from the message's imageDetail as
                    // in loadImage.
                    imageContent.info?.width?.let { width ->
                        imageContent.info?.height?.let { height ->
                            imageSize = MtrxMessage.ImageSize(file, width, height)
                        }
                    }
                    // Posted only when both dimensions are known, since EventBus does not accept a null event;
                    // otherwise the error is sent, which closes the viewer's progress popup.
                    imageSize?.let { EventBus.getDefault().post(it) } ?: MtrxControl.getInstance()?.sendError(MtrxErrorManager.ERROR_UNEXPECTED)
                }
            } catch (e: Throwable) {
                Logger.w("Unexpected error. Error " + e.message)
                MtrxControl.getInstance()?.sendError(MtrxErrorManager.ERROR_UNEXPECTED)
            }
        }
    }

}
