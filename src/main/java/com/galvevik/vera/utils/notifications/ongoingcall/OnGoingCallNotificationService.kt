/*
 * Keeps the ongoing-call notification on screen by running as a foreground service, driven by the
 * action of each start intent. The "foreground" action builds the notification from extras and
 * calls startForeground. The "stop" action removes the notification and stops the service, and
 * "start" only logs. Clients bound in the same process get the instance through LocalBinder and
 * can read isForeground.
 */
package com.galvevik.vera.utils.notifications.ongoingcall

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

import com.galvevik.vera.utils.Logger

class OnGoingCallNotificationService : Service() {
    private val binder = LocalBinder()

    @JvmField
    var isForeground : Boolean = false

    companion object {
        const val START_SERVICE : String = "start"
        const val STOP_SERVICE : String = "stop"
        const val FOREGROUND_SERVICE : String = "foreground"
    }

    override fun onCreate() {
        super.onCreate()
        this.isForeground = false
        Logger.i("On create ${this.hashCode()}")
    }

    override fun onDestroy() {
        Logger.i("On destroy ${this.hashCode()}")
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logger.i("On start command ${intent} flags ${intent?.action}  this. ${this.hashCode()}")
        // When the system restarts the service it can pass a null intent, which maps to "NA" and
        // matches no action.
        val flag = intent?.action ?: "NA"
        if (flag == START_SERVICE) {
            Logger.i("Service started! ${this.hashCode()}")
        }
        else if (flag ==  STOP_SERVICE) {
            stopService()
        }
        else if (flag == FOREGROUND_SERVICE) {
            Logger.i("Service foreground! ${this.hashCode()}")
            val title = intent?.getStringExtra("title") ?: ""
            val content = intent?.getStringExtra("content") ?: ""
            // Defaults to 1, since startForeground rejects an id of 0.
            val notificationId = intent?.getIntExtra("notificationId", 1) ?: 1
            doForegroundThings(title, content, notificationId)
        }
        // The base Service returns START_STICKY, so the system may recreate the service after
        // killing it.
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent): IBinder {
        Logger.i("On bind called! ${this.hashCode()}")

        return binder
    }

    override fun onUnbind(intent: Intent?): Boolean {
        Logger.d("Unbind! ${this.hashCode()}")
        return super.onUnbind(intent)
    }

    inner class LocalBinder : Binder() {
        fun getService() : OnGoingCallNotificationService {
            return this@OnGoingCallNotificationService
        }
    }

    private fun doForegroundThings(title : String, content : String, notificationId : Int) {
        startForeground(notificationId, OnGoingCallNotificationBuilder.build(title, content))
        this.isForeground = true
        Logger.i("Foreground started!")
    }

    private fun stopService() {
        Logger.i("Service stop and foreground! ${this.hashCode()} isForeground ? $isForeground")
        try {
            // Passing true removes the notification as well as the foreground state before
            // stopSelf ends the service.
            stopForeground(true)
            this.isForeground = false
            stopSelf()

        }
        catch (e : Exception) {
            Logger.w("Unexpected error on stopService. ", e)
        }
    }
}
