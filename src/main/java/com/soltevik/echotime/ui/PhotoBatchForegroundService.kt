package com.soltevik.echotime.ui

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.soltevik.echotime.R

/**
 * Keeps the process in the foreground, with an ongoing notification, while a photo batch runs in
 * the background. Controllers register with begin and leave with end; the last one out stops it.
 */
class PhotoBatchForegroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        NotificationManagerCompat.from(this).createNotificationChannel(NotificationChannel(CHANNEL_ID, "批量识别", NotificationManager.IMPORTANCE_LOW))
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.echotime_icon_monochrome)
            .setContentTitle("正在批量识别图片")
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        return START_NOT_STICKY
    }

    // The system ends a data-sync service after its time limit: every batch still running is
    // paused with a reason, as interruptBackground records it.
    override fun onTimeout(startId: Int, fgsType: Int) {
        owners.toList().forEach { it.interruptBackground("后台运行时间已到，识别已暂停。") }
        stopSelf()
    }

    companion object {
        private const val CHANNEL_ID = "photo_batch"
        private const val NOTIFICATION_ID = 1042
        private val owners = LinkedHashSet<PhotoBatchController>()

        /** Returns false when the system refuses to start a foreground service now. */
        fun begin(context: Context, controller: PhotoBatchController): Boolean = try {
            ContextCompat.startForegroundService(context, Intent(context, PhotoBatchForegroundService::class.java))
            owners += controller
            true
        } catch (error: IllegalStateException) {
            // ForegroundServiceStartNotAllowedException (Android 12+) is an IllegalStateException.
            false
        }

        fun end(context: Context, controller: PhotoBatchController) {
            owners -= controller
            if (owners.isEmpty()) context.stopService(Intent(context, PhotoBatchForegroundService::class.java))
        }
    }
}
