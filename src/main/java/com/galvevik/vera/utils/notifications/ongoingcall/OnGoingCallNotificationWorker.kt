/*
 * Posts the ongoing-call notification through WorkManager. create packs the title, content and
 * notificationId into input data and enqueues a one-time request. The notification is posted from
 * the init block, when WorkManager constructs the worker. doWork then reports success without
 * further work.
 */
package com.galvevik.vera.utils.notifications.ongoingcall

import android.app.NotificationManager
import android.content.Context

import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.galvevik.vera.App

class OnGoingCallNotificationWorker(context: Context, workerParams : WorkerParameters) : Worker(context, workerParams) {

    init {
        // TODO: Check correctness
        val title = workerParams.inputData.getString("title")
        val content = workerParams.inputData.getString("content")
        // Defaults to 1 when the key is absent. Posting again under an id replaces the earlier
        // notification instead of adding a second one.
        val notificationId = workerParams.inputData.getInt("notificationId", 1)

        // Both strings are required. If either one is missing, nothing is posted, and doWork still
        // reports success.
        if (title != null && content != null) {
            val notificationManager = App.getAppContext().getSystemService(
                Context.NOTIFICATION_SERVICE
            ) as NotificationManager
            notificationManager.notify(notificationId, OnGoingCallNotificationBuilder.build(title, content))
        }
    }

    companion object {
        @JvmStatic
        fun create(title : String, content : String, notificationId: Int) {
            val inputData = Data.Builder()
            inputData.putString("title", title)
            inputData.putString("content", content)
            inputData.putInt("notificationId", notificationId)

            val constraint = OneTimeWorkRequest.Builder(OnGoingCallNotificationWorker::class.java)
                .setInputData(inputData.build())
                .build()

            WorkManager.getInstance(App.getAppContext()).enqueue(constraint)
        }
    }

    override fun doWork(): Result {
        // TODO: Check if it's still ringing, otherwise throw some error (?)
        return Result.success()
    }
}
