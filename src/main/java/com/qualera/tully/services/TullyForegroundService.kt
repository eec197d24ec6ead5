/*
 * Base class for services that must run in the foreground. It starts its own work only on Android
 * O and later. There, both onCreate and every onStartCommand create a silent notification channel
 * and promote the service with the notification model that each subclass supplies. Binding returns
 * null, so these services are used only through start intents.
 */
package com.qualera.tully.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.annotation.RequiresApi
import com.qualera.tully.R
import com.qualera.tully.redesign.model.service.NotificationModel

abstract class TullyForegroundService : Service() {

    protected lateinit var channelId: String

    override fun onCreate() {
        super.onCreate()
        // The channel id is set here, before the channel is first created. Anything that reads
        // channelId before onCreate throws an UninitializedPropertyAccessException.
        channelId = getString(R.string.app_name)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannelAndStartForeground()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This runs again on each start command. Creating a channel whose id already exists
            // does not fail, so the channel and the foreground notification are simply applied
            // again.
            createChannelAndStartForeground()
        }
        return super.onStartCommand(intent, flags, startId)
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createChannelAndStartForeground() {
        // The model is read once, so the channel name, notification id and notification all come
        // from the same instance.
        val model = notificationModel
        val chan = NotificationChannel(
            channelId,
            getString(model.channelNameRes),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            // A null sound makes the channel silent, so frequent updates posted to it play
            // nothing.
            setSound(null, null)
        }
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(chan)

        startForeground(model.notificationId, model.notification)
    }

    abstract val notificationModel: NotificationModel

    override fun onBind(intent: Intent?): IBinder? = null
}
