/*
 * Runs as a background WorkManager job that fetches the list of apps and versions from the API,
 * records when the check happened, and compares each listed version with the one installed on the
 * device. When at least one installed app differs, it posts a single notification giving the
 * count. Any exception makes WorkManager retry the job later.
 */
package fr.pelneren.boiteautobyblocmoteur.worker

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import fr.pelneren.boiteautobyblocmoteur.data.PreferencesManager
import fr.pelneren.boiteautobyblocmoteur.manager.AppDownloadManager
import fr.pelneren.boiteautobyblocmoteur.network.ApiService
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class UpdateWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    private val downloadManager = AppDownloadManager(context)
    private val prefs = PreferencesManager(context)
    /**
     * The base URL comes from preferences when one is set, otherwise from a fixed default; it is
     * read once, when the worker is constructed.
     */
    private val apiService = Retrofit.Builder()
        .baseUrl(prefs.apiBaseUrl ?: "https://www.ateliernord.example/")
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)

    override suspend fun doWork(): Result {
        return try {
            // 1. Fetch updates from API
            val response = apiService.getUpdates()
            
            // 2. Mettre à jour l'heure de dernière vérification
            prefs.lastCheckTimestamp = System.currentTimeMillis()
            
            // 3. Filter apps that actually need update
            val updatesAvailable = response.apps.filter { app ->
                val installedVersion = downloadManager.getInstalledVersion(app.packageName)
                // Apps that are not installed (null version) are skipped. Any inequality counts,
                // so a lower listed version also triggers, e.g. installed "2.1" against listed
                // "2.0".
                installedVersion != null && installedVersion != app.version
            }

            // 4. Send Local Notification if updates exist
            if (updatesAvailable.isNotEmpty()) {
                showUpdateNotification(updatesAvailable.size)
            }

            Result.success()
        } catch (e: Exception) {
            // Network, parsing and other failures all ask WorkManager to reschedule rather than
            // fail.
            Result.retry()
        }
    }

    private fun showUpdateNotification(count: Int) {
        val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = "updates_available"
        val channel = NotificationChannel(
            channelId,
            "Mises à jour disponibles",
            NotificationManager.IMPORTANCE_DEFAULT
        )
        // Creating a channel whose id already exists does not duplicate it, so this can run on
        // every notification.
        notificationManager.createNotificationChannel(channel)

        val notification = NotificationCompat.Builder(applicationContext, channelId)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("Mise à jour Atelier Nord")
            .setContentText("$count application(s) peuvent être mises à jour.")
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .build()

        // The fixed id 10 makes each new notification replace the previous one instead of
        // stacking.
        notificationManager.notify(10, notification)
    }
}
