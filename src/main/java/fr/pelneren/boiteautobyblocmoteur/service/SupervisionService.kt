package fr.pelneren.boiteautobyblocmoteur.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import fr.pelneren.boiteautobyblocmoteur.data.PreferencesManager

/**
 * Anti-kill supervision: a foreground service that relaunches every monitored app that is not
 * running, once at each start command and then every minute until it is stopped.
 */
class SupervisionService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private val check = object : Runnable {
        override fun run() {
            relaunchStoppedApps()
            handler.postDelayed(this, 60 * 1000L)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Supervision anti-kill", NotificationManager.IMPORTANCE_LOW)
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("Supervision active")
            .setContentText("Les applications protégées sont relancées si elles s'arrêtent.")
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
        // A new start command (after an anti-kill change) checks at once with the new list.
        handler.removeCallbacks(check)
        handler.post(check)
        return START_STICKY
    }

    private fun relaunchStoppedApps() {
        val monitored = PreferencesManager(this).getMonitoredPackages()
        if (monitored.isEmpty()) return
        val usageStatsManager = getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val time = System.currentTimeMillis()
        val stats = try {
            usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 3600 * 2, time)
        } catch (e: Exception) { null }
        for (packageName in monitored) {
            // Same test as MainViewModel.isAppRunning: used within the last 10 minutes.
            val isRunning = stats?.any { it.packageName == packageName && it.lastTimeUsed > time - 1000 * 60 * 10 } ?: false
            if (!isRunning) {
                packageManager.getLaunchIntentForPackage(packageName)
                    ?.let { startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            }
        }
    }

    override fun onDestroy() {
        handler.removeCallbacks(check)
        super.onDestroy()
    }

    private companion object {
        const val CHANNEL_ID = "supervision"
        const val NOTIFICATION_ID = 2
    }
}
