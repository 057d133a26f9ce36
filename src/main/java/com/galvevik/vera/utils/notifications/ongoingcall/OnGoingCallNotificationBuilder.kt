/*
 * Creates the ongoing-call Notification that OnGoingCallNotificationService passes to
 * startForeground and that the worker in this package posts directly. On O and above it registers
 * the "OnGoingCallNotificationService" channel before creating the builder. Below O it applies
 * priority, category and visibility to the builder itself. A common chain then adds the title, the
 * content, the status bar icon and a content intent that opens GroupCallControlActivity.
 */
package com.galvevik.vera.utils.notifications.ongoingcall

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

class OnGoingCallNotificationBuilder {
    companion object {
        @JvmStatic
        fun build(title: String, content: String, ): Notification {
            val channelName = App.getAppContext().getString(R.string.notification_channel_ongoingCalls)
            val notificationManager =
                App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val notificationBuilder: NotificationCompat.Builder

            // On O and above the channel's LOW importance decides how prominently the notification
            // appears. The builder priority set later has no effect there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // 3) Create channel (once)
                val notificationChannel = NotificationChannel(
                    "OnGoingCallNotificationService",
                    channelName,
                    NotificationManager.IMPORTANCE_LOW)
                    .apply {
                        enableVibration(false)
                        enableLights(false)
                        setShowBadge(false)
                        lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                    }

                // Re-creating a channel with the same id keeps the stored channel settings, so
                // calling build repeatedly adds no further channels.
                notificationManager.createNotificationChannel(notificationChannel)
                notificationBuilder = NotificationCompat.Builder(App.getAppContext(), notificationChannel.id)
            } else {  // 4) Or prepare builder (old Android)
                notificationBuilder =
                    NotificationCompat.Builder(
                        App.getAppContext(),
                        "OnGoingCallNotificationService"
                    ).apply {
                        setPriority(Notification.PRIORITY_LOW)
                        setCategory(NotificationCompat.CATEGORY_CALL)
                        setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                    }
            }

            val i = Intent(App.getAppContext(), GroupCallControlActivity::class.java)
            // Request code 0 and FLAG_UPDATE_CURRENT make repeated builds share one PendingIntent.
            // FLAG_IMMUTABLE is needed on Android 12 and later to state the PendingIntent's
            // mutability.
            val pi = PendingIntent.getActivity(
                App.getAppContext(),
                0,
                i,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // With setOngoing(true) and setAutoCancel(false), the notification stays after a tap
            // and cannot be swiped away. It goes away only when it is cancelled or the service
            // drops its foreground state.
            val notification: Notification = (notificationBuilder).setContentTitle(
                title
            ).setContentText(content)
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
