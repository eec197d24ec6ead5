/*
 * Bundles a built notification with its id and a string resource naming its channel.
 */
package com.qualera.tully.redesign.model.service

import android.app.Notification
import androidx.annotation.StringRes

data class NotificationModel(
    @StringRes val channelNameRes: Int,
    val notificationId: Int,
    val notification: Notification,
)
