/*
 * Worker that posts the ongoing-call notification from NotificationOnGoingCallBuilder under the
 * fixed id 1 when WorkManager constructs it, reading the title and content from its input data.
 */
package com.galvevik.vera.workers

import android.app.NotificationManager
import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.galvevik.vera.App
import com.galvevik.vera.utils.Logger
import com.galvevik.vera.utils.notifications.NotificationOnGoingCallBuilder
import com.galvevik.vera.utils.notifications.NotificationShower

class OnGoingCallNotificationWorker(context: Context, workerParams : WorkerParameters) : Worker(context, workerParams)
{
    /**
     * Kept only so doWork can log them; each is null when its key was not supplied.
     */
    private val title : String?
    private val content : String?

    init {
        title = workerParams.inputData.getString("title")
        content = workerParams.inputData.getString("content")

        if (title != null && content != null) {
            val notificationManager =
                App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(1, NotificationOnGoingCallBuilder.build(title, content))
        }
    }

    companion object {
        @JvmStatic
        fun removeNotification() {
            // Uses the same fixed id 1 that init posts under, so this call targets that
            // notification.
            NotificationShower.removeNotification(App.getAppContext(), 1)
        }
    }

    override fun doWork(): Result {
        Logger.d("OnGoingCallNotification Worker do work ! $title/$content")
        return Result.success()
    }
}
