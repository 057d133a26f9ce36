/*
 * Builds the persistent notification shown while a call is in progress; tapping it opens
 * GroupCallControlActivity. On Android O and above it first registers a low-importance channel
 * with vibration, lights and badges turned off. On older versions it sets priority, category and
 * visibility directly on the builder. Both paths then share one setter chain that marks the
 * notification ongoing and not auto-cancelling, so the user cannot swipe it away.
 */
package com.galvevik.vera.utils.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat

import com.galvevik.vera.App
import com.galvevik.vera.R
import com.galvevik.vera.ui.activities.GroupCallControlActivity

class NotificationOnGoingCallBuilder {

    companion object {

        @JvmStatic
        fun build (title : String, content : String) : Notification {
            val channelName = App.getAppContext().getString(R.string.notification_channel_ongoingCalls)
            val notificationManager = App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val notificationBuilder: NotificationCompat.Builder

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // 3) Create channel (once)
                val notificationChannel = NotificationChannel(
                    "OnGoingCallNotificationService",
                    channelName,
                    NotificationManager.IMPORTANCE_LOW).apply {
                    enableVibration(false)
                    enableLights(false)
                    setShowBadge(false)
                    lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                }

                // Android keeps the stored settings of a channel whose id already exists, so this
                // call can run on every build.
                notificationManager.createNotificationChannel(notificationChannel)
                notificationBuilder = NotificationCompat.Builder(App.getAppContext(), notificationChannel.id)
            }
            else {  // 4) Or prepare builder (old Android)
                // Pre-O platforms ignore the channel id. The shared chain below overwrites the
                // priority and category set here, and it sets PRIORITY_HIGH.
                notificationBuilder = NotificationCompat.Builder(App.getAppContext(), "OnGoingCallNotificationService").apply {
                    setPriority(Notification.PRIORITY_LOW)
                    setCategory(NotificationCompat.CATEGORY_CALL)
                    setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                }
            }

            val i = Intent(App.getAppContext(), GroupCallControlActivity::class.java)
            // Request code 0 with FLAG_UPDATE_CURRENT gives every call of build the same
            // PendingIntent for this activity intent. FLAG_IMMUTABLE is needed on Android 12 and
            // later to state the PendingIntent's mutability.
            val pi = PendingIntent.getActivity(App.getAppContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            val notification : Notification = (notificationBuilder).setContentTitle(
                title).setContentText(content)
                .setSmallIcon(R.drawable.status_bar_icon)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setOngoing(true)
                .setAutoCancel(false)
                .setPriority(Notification.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_CALL)
                .setContentIntent(pi)
                .build()
            return notification
        }
    }

}
