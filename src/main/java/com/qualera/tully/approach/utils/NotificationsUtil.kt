/*
 * Builds and posts the notifications for the file export work: one ongoing progress notification
 * that the worker uses for its foreground info, and one final notification each for success,
 * failure and stop. Every builder first ensures the shared export channel exists, so any method
 * can be called first. The progress notification carries a cancel action bound to the worker id,
 * while the final notifications are posted under a caller-supplied tag with a fixed id per
 * outcome.
 */
package com.qualera.tully.approach.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.WorkManager
import com.qualera.tully.R
import java.util.UUID

class NotificationsUtil(private val ctx: Context) {

    companion object {

        private const val CHANNEL_ID_EXPORT_FILE = "export_files"
        private const val NOTIFICATION_ID_EXPORT_FAILURE = 1003
        private const val NOTIFICATION_ID_EXPORT_SUCCESS = 1002
        private const val NOTIFICATION_ID_EXPORT_STOPPED = 1004

        /**
         * Public, unlike the other ids, because the worker passes it to ForegroundInfo when it
         * promotes itself to foreground.
         */
        const val NOTIFICATION_ID_EXPORT_PROGRESS = 1001

    }

    /**
     * Builds the ongoing export progress notification with a cancel action for the given worker.
     */
    fun createFileExportNotification(workerId: UUID): Notification {
        // WorkManager builds an intent that cancels the work with this id, so tapping the action
        // stops the export that owns this notification.
        val pendingIntent = WorkManager.getInstance(ctx).createCancelPendingIntent(workerId)

        // Notifications on channels that don't exist are not shown on API 26 and later, so the
        // channel is created before building.
        createFileExportChannel()

        return NotificationCompat.Builder(ctx, CHANNEL_ID_EXPORT_FILE)
            .setContentTitle(ctx.getString(R.string.notification_export_files_progress_title))
            .setTicker(ctx.getString(R.string.notification_export_files_progress_title))
            .setContentText(ctx.getString(R.string.notification_export_files_progress_message))
            .setProgress(0, 0, true)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOngoing(true)
            .addAction(
                R.drawable.ic_cancel_24,
                ctx.getString(R.string.notification_action_export_cancel),
                pendingIntent
            )
            .build()
    }

    fun notifyExportSuccess(tag: String) {
        createFileExportChannel()

        val notification = NotificationCompat.Builder(ctx, CHANNEL_ID_EXPORT_FILE)
            .setContentTitle(ctx.getString(R.string.notification_export_files_success_title))
            .setTicker(ctx.getString(R.string.notification_export_files_success_message))
            .setContentText(ctx.getString(R.string.notification_export_files_success_message))
            .setSmallIcon(R.drawable.ic_export_done_24)
            .build()

        // The notification manager keys notifications by tag and id together. With the worker id
        // as tag, results of different exports don't replace each other, and the distinct ids keep
        // a success and a failure for the same tag apart.
        getNotificationManager().notify(tag, NOTIFICATION_ID_EXPORT_SUCCESS, notification)
    }

    fun notifyExportFailure(tag: String) {
        createFileExportChannel()

        val notification = NotificationCompat.Builder(ctx, CHANNEL_ID_EXPORT_FILE)
            .setContentTitle(ctx.getString(R.string.notification_export_files_failure_title))
            .setTicker(ctx.getString(R.string.notification_export_files_failure_message))
            .setContentText(ctx.getString(R.string.notification_export_files_failure_message))
            .setSmallIcon(R.drawable.ic_export_failed_24)
            .build()

        getNotificationManager().notify(tag, NOTIFICATION_ID_EXPORT_FAILURE, notification)
    }

    fun notifyExportStopped(tag: String) {
        createFileExportChannel()

        val notification = NotificationCompat.Builder(ctx, CHANNEL_ID_EXPORT_FILE)
            .setContentTitle(ctx.getString(R.string.notification_export_files_stopped_title))
            .setTicker(ctx.getString(R.string.notification_export_files_stopped_message))
            .setContentText(ctx.getString(R.string.notification_export_files_stopped_message))
            .setSmallIcon(R.drawable.ic_export_stopped_24)
            .build()

        getNotificationManager().notify(tag, NOTIFICATION_ID_EXPORT_STOPPED, notification)
    }

    private fun createFileExportChannel() {
        // Channels only exist from API 26 (O). Recreating a channel with an existing id does not
        // duplicate it, so calling this before every notification is fine.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getNotificationManager().createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID_EXPORT_FILE,
                    ctx.getString(R.string.channel_export_files),
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            )
        }
    }

    private fun getNotificationManager(): NotificationManager =
        ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

}
