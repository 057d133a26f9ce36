/*
 * Re-encodes a video into a fixed file under filesDir/transcode and returns the Uri the caller
 * should use. compress builds the video and audio strategies and starts the transcoder with a
 * listener. It then suspends on a bare Job that the listener completes, cancels or fails, so the
 * listener's callbacks decide when the function resumes. The success code captured in a callback
 * chooses between the new file's Uri and the untouched input Uri.
 */
package com.galvevik.vera.mtrxwrapper.utils

import android.content.Context
import android.net.Uri
import com.otaliastudios.transcoder.Transcoder
import com.otaliastudios.transcoder.TranscoderListener
import com.otaliastudios.transcoder.resize.FractionResizer
import com.otaliastudios.transcoder.resize.PassThroughResizer
import com.otaliastudios.transcoder.source.UriDataSource
import com.otaliastudios.transcoder.strategy.DefaultAudioStrategy
import com.otaliastudios.transcoder.strategy.DefaultVideoStrategy
import kotlinx.coroutines.Job
import java.io.File
import java.io.IOException

class MtrxVideoCompressor {
    suspend fun compress(context: Context, uri: Uri): Uri {
        try {
            // Serves only as a one-shot signal, and join below waits until a listener callback
            // completes, cancels or fails it.
            val job = Job()
            var resultCode = -1

            val destinationDirectory = File(context.filesDir, "transcode")
            destinationDirectory.mkdir()
            val destinationFile = "$destinationDirectory/transcode.mp4"
            val file = File(destinationFile)

            // Every call writes to the same path, so any earlier output is removed first.
            if (file.exists()) file.delete()

            // Resizers run in order, and FractionResizer scales both sides by a third, e.g.
            // 1920x1080 becomes 640x360.
            val videoStrategy = DefaultVideoStrategy.Builder()
                .addResizer(PassThroughResizer())
                .addResizer(FractionResizer(1F / 3))
                .frameRate(30)
                .build()

            val audioStrategy = DefaultAudioStrategy.builder()
                .channels(DefaultAudioStrategy.CHANNELS_AS_INPUT)
                .sampleRate(32000)
                .build()

            Transcoder.into(file.absolutePath)
                .addDataSource(UriDataSource(context, uri))
                .setAudioTrackStrategy(audioStrategy)
                .setVideoTrackStrategy(videoStrategy)
                .setListener(object : TranscoderListener {
                    override fun onTranscodeProgress(progress: Double) {
                        Logger.d("Compressing: $progress%")
                    }

                    override fun onTranscodeCompleted(successCode: Int) {
                        Logger.d("Compressing: success: $successCode")
                        resultCode = successCode
                        job.complete()
                    }

                    override fun onTranscodeCanceled() {
                        Logger.d("Compressing: cancel")
                        file.delete()
                        job.cancel()
                    }

                    override fun onTranscodeFailed(exception: Throwable) {
                        Logger.w("Compressing: failure " + exception.message)
                        file.delete()
                        job.completeExceptionally(exception)
                    }
                })
                .transcode()

            // join returns normally whether the job completed, was cancelled or failed, so the
            // outcome is read from resultCode and not from an exception.
            job.join()

            // resultCode stays -1 after a cancel or failure, and any other success code (e.g. when
            // no transcoding was needed) also returns the input uri.
            return if (resultCode == Transcoder.SUCCESS_TRANSCODED)
                Uri.fromFile(file)
            else
                uri
        } catch (exception: IOException) {
            Logger.w("Unexpected. " + exception.message)
            return uri
        }
    }
}
