/*
 * Holds the UI state for the update screen and the onboarding flow, and drives downloads and
 * installs of the apps listed by a remote API. Construction creates the notification channel,
 * reads permission state, starts two network loads in viewModelScope, schedules a unique 15-minute
 * periodic worker, and starts a once-a-second countdown based on the last check time saved in
 * preferences. fetchApps rebuilds the Compose apps list as a whole, while refreshAppStatuses, the
 * toggles and the install queue replace single entries, which they find by package name. Installs
 * run one at a time. installSelected fills a queue, and processNextInQueue downloads each app and
 * then polls isWaitingForInstallation until onActivityResumed or another installSelected call
 * clears it, before it moves to the next package.
 */
package fr.pelneren.boiteautobyblocmoteur.ui

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import fr.pelneren.boiteautobyblocmoteur.data.AppUpdate
import fr.pelneren.boiteautobyblocmoteur.data.PreferencesManager
import fr.pelneren.boiteautobyblocmoteur.manager.AppDownloadManager
import fr.pelneren.boiteautobyblocmoteur.network.ApiService
import fr.pelneren.boiteautobyblocmoteur.network.FaqItem
import fr.pelneren.boiteautobyblocmoteur.service.SupervisionService
import fr.pelneren.boiteautobyblocmoteur.worker.UpdateWorker

import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val downloadManager = AppDownloadManager(application)
    private val prefs = PreferencesManager(application)
    private val notificationManager = application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Used both to create the channel in init and to build the test and reminder notifications.
     * The two must match for the notifications to appear on API 26 and later.
     */
    private val CHANNEL_ID = "boite_auto_status"
    
    /**
     * The base URL is read from preferences once, at construction, with a fixed fallback, so a
     * changed preference only takes effect in a new ViewModel. Retrofit requires the URL to end
     * with a slash.
     */
    private val retrofit = Retrofit.Builder()
        .baseUrl(prefs.apiBaseUrl ?: "https://www.app-updates.example/")
        .addConverterFactory(GsonConverterFactory.create())
        .build()
    private val apiService = retrofit.create(ApiService::class.java)

    /**
     * Users who already finished onboarding start on COMPLETED, and everyone else starts at VIDEO.
     */
    val onboardingStep = mutableStateOf(if (prefs.isOnboardingCompleted) OnboardingStep.COMPLETED else OnboardingStep.VIDEO)
    val apps = mutableStateListOf<AppUpdate>()
    val faqItems = mutableStateListOf<FaqItem>()
    val isLoading = mutableStateOf(false)
    val globalStatus = mutableStateOf("")
    val needsInstallPermission = mutableStateOf(false)
    val needsNotificationPermission = mutableStateOf(false)
    /**
     * Starts as true until checkPermissions, run in init, reads the real value from PowerManager.
     */
    val isBatteryOptimized = mutableStateOf(true)
    val needsUsageStatsPermission = mutableStateOf(false)
    val needsOverlayPermission = mutableStateOf(false)
    val currentScreen = mutableStateOf<Screen>(Screen.Home)
    val isSupervisionEnabled = mutableStateOf(prefs.isSupervisionEnabled)
    
    // Timer de prochaine vérification
    val nextCheckCountdown = mutableStateOf("")

    val showCompletionDialog = mutableStateOf(false)
    /**
     * Set after a successful download hands the package to the installer. processNextInQueue waits
     * while it is true, and onActivityResumed or installSelected clear it so the queue can
     * advance.
     */
    val isWaitingForInstallation = mutableStateOf(false)
    
    /**
     * The package being handled by processNextInQueue. It is set when its download starts and
     * reset to null when the queue runs empty.
     */
    private var currentInstallingPackage: String? = null
    /**
     * Package names waiting to be installed. They are taken from the front, so the order of the
     * apps list is kept.
     */
    private val installationQueue = mutableListOf<String>()

    /**
     * The channel must exist before any notification is posted. fetchApps and fetchFaq launch
     * coroutines and return at once, so the lists fill later.
     */
    init {
        createNotificationChannel()
        checkPermissions()
        fetchApps()
        fetchFaq()
        startUpdateCheckWorker()
        startCountdownTimer()
    }

    /**
     * The loop lives in viewModelScope, so it stops when the ViewModel is cleared. Each second it
     * recomputes from the stored timestamp instead of counting down, so a check saved by the
     * worker shows up on the next tick.
     */
    private fun startCountdownTimer() {
        viewModelScope.launch {
            while(true) {
                val last = prefs.lastCheckTimestamp
                // Zero means no check has been recorded yet.
                if (last == 0L) {
                    nextCheckCountdown.value = "En attente..."
                } else {
                    // Same 15-minute period as the periodic worker. Example: last check at
                    // 10:00:00 and now 10:07:30 leaves 450000 ms, shown as "07:30".
                    val interval = 15 * 60 * 1000L
                    val next = last + interval
                    val now = System.currentTimeMillis()
                    val diff = next - now
                    // Once the interval has passed, the text stays on this message until a newer
                    // timestamp is stored.
                    if (diff <= 0) {
                        nextCheckCountdown.value = "Recherche imminente"
                    } else {
                        // m and s are the whole minutes and the leftover seconds of the remaining
                        // time, truncated. For example, 61999 ms gives 61 s, so m is 1 and s is 1,
                        // shown as "01:01".
                        val m = diff / 1000 / 60
                        val s = (diff / 1000) % 60
                        nextCheckCountdown.value = String.format(Locale.getDefault(), "%02d:%02d", m, s)
                    }
                }
                delay(1000)
            }
        }
    }

    private fun createNotificationChannel() {
        // IMPORTANCE_LOW makes notifications on this channel silent. Creating a channel whose id
        // already exists keeps the user's changed settings, so repeating this at every
        // construction does not reset them.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Statut des installations",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Notifications lors du téléchargement et de l'installation"
        }
        notificationManager.createNotificationChannel(channel)
    }

    fun checkPermissions() {
        val context = getApplication<Application>()
        // Each flag is true when something still has to be granted, which lets the UI show the
        // matching prompt.
        needsInstallPermission.value = !downloadManager.canInstallPackages()
        needsNotificationPermission.value = !NotificationManagerCompat.from(context).areNotificationsEnabled()
        
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        isBatteryOptimized.value = !pm.isIgnoringBatteryOptimizations(context.packageName)
        
        val usageManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val now = System.currentTimeMillis()
        val stats = try {
            usageManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - 1000 * 60 * 60, now)
        } catch (e: Exception) { null }
        // Usage access is inferred from the data. A thrown exception and an empty list for the
        // last hour both count as a missing permission, so a device with no app use in that hour
        // is also reported as needing it.
        needsUsageStatsPermission.value = stats == null || stats.isEmpty()
        needsOverlayPermission.value = !Settings.canDrawOverlays(context)
    }

    fun nextOnboardingStep() {
        onboardingStep.value = when (onboardingStep.value) {
            // On API 33 and later, a restricted-settings step is inserted before notifications.
            // Earlier versions skip it.
            OnboardingStep.VIDEO -> if (Build.VERSION.SDK_INT >= 33) OnboardingStep.RESTRICTED_SETTINGS else OnboardingStep.NOTIFICATIONS
            OnboardingStep.RESTRICTED_SETTINGS -> OnboardingStep.NOTIFICATIONS
            OnboardingStep.NOTIFICATIONS -> OnboardingStep.USAGE_STATS
            OnboardingStep.USAGE_STATS -> OnboardingStep.OVERLAY
            OnboardingStep.OVERLAY -> OnboardingStep.INSTALL_APPS
            OnboardingStep.INSTALL_APPS -> {
                // Completion is saved only here, so leaving part-way starts the flow again at
                // VIDEO on the next launch.
                prefs.setOnboardingCompleted(true)
                OnboardingStep.COMPLETED
            }
            OnboardingStep.COMPLETED -> OnboardingStep.COMPLETED
        }
    }

    fun refreshAppStatuses() {
        // Runs on the main thread, where fetchApps clears and refills the same list.
        viewModelScope.launch {
            val context = getApplication<Application>()
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            val usageManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
            val now = System.currentTimeMillis()
            val stats = try {
                // Queries a two-hour window of daily stats. Below, an app counts as running if it
                // was used in the last five minutes.
                usageManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - 1000 * 60 * 60 * 2, now)
            } catch (e: Exception) { null }

            for (i in 0 until apps.size) {
                val app = apps[i]
                val installedVersion = downloadManager.getInstalledVersion(app.packageName)
                // Only installed apps are refreshed. Entries for apps that are not installed keep
                // their previous values.
                if (installedVersion != null) {
                    val isIgnoring = pm.isIgnoringBatteryOptimizations(app.packageName)
                    
                    // This app's own package is always treated as running.
                    val isRunning = if (app.packageName == context.packageName) true else {
                        stats?.any { it.packageName == app.packageName && it.lastTimeUsed > now - 1000 * 60 * 5 } ?: false
                    }
                    val isAntiKill = prefs.isAntiKillEnabledForApp(app.packageName)
                    
                    val newStatus = if (isRunning) "EN MARCHE" else "ARRÊTÉE"
                    // An entry is replaced only when one of the four values changed, so the state
                    // list does not notify the UI on every resume.
                    if (app.installedVersion != installedVersion || app.isIgnoringBattery != isIgnoring || app.status != newStatus || app.isAntiKillEnabled != isAntiKill) {
                        apps[i] = apps[i].copy(
                            installedVersion = installedVersion,
                            status = newStatus,
                            isIgnoringBattery = isIgnoring,
                            isAntiKillEnabled = isAntiKill
                        )
                    }
                }
            }
            // Permission flags are state read by the UI; this coroutine is already on the main thread.
            checkPermissions()
        }
    }

    fun restartTutorial() {
        // Only the step is reset. The stored completed flag stays set, so after a restart the app
        // opens on COMPLETED again.
        onboardingStep.value = OnboardingStep.VIDEO
    }

    fun setScreen(screen: Screen) {
        currentScreen.value = screen
    }

    fun getInstallPermissionIntent() = downloadManager.getInstallPermissionIntent()
    
    fun getBatteryPermissionIntent() = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
        data = Uri.parse("package:${getApplication<Application>().packageName}")
    }

    fun getOverlayPermissionIntent() = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION).apply {
        data = Uri.parse("package:${getApplication<Application>().packageName}")
    }

    fun testNotification() {
        val notification = NotificationCompat.Builder(getApplication(), CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("Test de notification")
            .setContentText("Le système de notification Atelier Nova est opérationnel !")
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .build()
        // Id 99 keeps the test notification apart from the reminder, which uses id 1.
        notificationManager.notify(99, notification)
    }

    fun getUsageStatsPermissionIntent() = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)

    fun fetchApps() {
        viewModelScope.launch {
            isLoading.value = true
            // A failure loading the standard list reaches the catch before apps.clear(). The
            // current list therefore stays on screen and the error status is set.
            try {
                // Charger les applications standards
                val standardResponse = apiService.getUpdates()
                
                // Tenter de charger les applications adhérents
                val adherentResponse = try { apiService.getAdherentApps() } catch(e: Exception) { null }
                
                // Selection is remembered by package name because every entry is rebuilt below.
                val previouslySelected = apps.filter { it.isSelected }.map { it.packageName }.toSet()
                
                val combinedApps = mutableListOf<AppUpdate>()
                combinedApps.addAll(standardResponse.apps)
                
                // Fusionner les apps adhérents installées, avec une position d'au moins 200
                adherentResponse?.apps?.forEach { adherentApp ->
                    if (downloadManager.getInstalledVersion(adherentApp.packageName) != null) {
                        // A position of 5 becomes 200, while 350 is kept. Only adherent apps that
                        // are already installed reach this line.
                        val finalApp = adherentApp.copy(position = adherentApp.position.coerceAtLeast(200))
                        combinedApps.add(finalApp)
                    }
                }
                
                val pm = getApplication<Application>().getSystemService(Context.POWER_SERVICE) as PowerManager
                
                apps.clear()
                // sortedBy is stable, so entries with equal positions keep the order they were
                // added in, with standard apps before adherent ones.
                val processedApps = combinedApps.sortedBy { it.position }.map { app ->
                    val installedVersion = downloadManager.getInstalledVersion(app.packageName)
                    val isSelfApp = app.packageName == getApplication<Application>().packageName
                    val isAntiKillActive = prefs.isAntiKillEnabledForApp(app.packageName)
                    // isAppRunning uses a ten-minute window, wider than the five minutes in
                    // refreshAppStatuses, and runs one usage-stats query per app.
                    val isRunning = isSelfApp || isAppRunning(app.packageName)
                    // A selection survives a reload only if the app is not installed or AppUpdate
                    // still reports an update available. For example, an app updated since the
                    // last load becomes deselected.
                    val shouldBeSelected = previouslySelected.contains(app.packageName) && (installedVersion == null || app.copy(installedVersion = installedVersion).isUpdateAvailable)
                    val isBatteryIgnored = pm.isIgnoringBatteryOptimizations(app.packageName)
                    
                    // The status is "EN MARCHE" when the app is running, "ARRÊTÉE" when it is
                    // installed but idle, and empty when it is not installed.
                    app.copy(
                        isSelected = shouldBeSelected,
                        installedVersion = installedVersion,
                        status = when { isRunning -> "EN MARCHE"; installedVersion != null -> "ARRÊTÉE"; else -> "" },
                        isIgnoringBattery = isBatteryIgnored,
                        isAntiKillEnabled = isAntiKillActive
                    )
                }
                apps.addAll(processedApps)
            } catch (e: Exception) { 
                e.printStackTrace() 
                globalStatus.value = "Erreur de connexion au serveur"
            } finally { isLoading.value = false }
        }
    }

    fun fetchFaq() {
        viewModelScope.launch {
            try {
                val response = apiService.getFaq()
                // The FAQ is replaced only after a successful call. On failure the previous items
                // stay and nothing is shown to the user.
                faqItems.clear()
                faqItems.addAll(response.faq)
            } catch (e: Exception) { e.printStackTrace() }
        }
    }

    fun isAppRunning(packageName: String): Boolean {
        // This app's own package returns true without a query. For other packages, any exception,
        // including missing usage access, gives false.
        if (packageName == getApplication<Application>().packageName) return true
        return try {
            val usageStatsManager = getApplication<Application>().getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
            val time = System.currentTimeMillis()
            val stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 3600 * 2, time)
            // Running here means the app was last used within ten minutes, checked inside a
            // two-hour daily-stats query.
            stats?.any { it.packageName == packageName && it.lastTimeUsed > time - 1000 * 60 * 10 } ?: false
        } catch (e: Exception) { false }
    }

    fun toggleSelection(app: AppUpdate) { 
        // Up-to-date apps can never be selected. The entry is looked up by package name because
        // the passed object may be an older copy than the one in the list.
        if (app.isUpToDate) return
        val index = apps.indexOfFirst { it.packageName == app.packageName }
        if (index != -1) apps[index] = apps[index].copy(isSelected = !apps[index].isSelected)
    }

    fun toggleSupervision() {
        val newState = !isSupervisionEnabled.value
        isSupervisionEnabled.value = newState
        prefs.setSupervisionEnabled(newState)
        val intent = Intent(getApplication(), SupervisionService::class.java)
        // From API 26, startForegroundService requires the service to call startForeground within
        // a few seconds.
        if (newState) getApplication<Application>().startForegroundService(intent)
        else getApplication<Application>().stopService(intent)
    }

    fun toggleAntiKill(app: AppUpdate) {
        // The current state is read from preferences rather than from app, which may be a stale
        // copy. The new value is stored before the list entry is updated.
        val newState = !prefs.isAntiKillEnabledForApp(app.packageName)
        prefs.setAntiKillForApp(app.packageName, newState)
        val index = apps.indexOfFirst { it.packageName == app.packageName }
        if (index != -1) apps[index] = apps[index].copy(isAntiKillEnabled = newState)
        // When supervision is on, the running service is sent a new start intent after the
        // preference changes. When supervision is off, nothing is started.
        if (isSupervisionEnabled.value) getApplication<Application>().startService(Intent(getApplication(), SupervisionService::class.java))
    }

    fun isAntiKillEnabled(packageName: String) = prefs.isAntiKillEnabledForApp(packageName)

    private fun startUpdateCheckWorker() {
        // Fifteen minutes is the shortest period WorkManager accepts. KEEP leaves an existing
        // "update_check" schedule as it is, so recreating this ViewModel does not restart the
        // period.
        val workRequest = PeriodicWorkRequestBuilder<UpdateWorker>(15, TimeUnit.MINUTES).build()
        WorkManager.getInstance(getApplication()).enqueueUniquePeriodicWork("update_check", ExistingPeriodicWorkPolicy.KEEP, workRequest)
    }

    fun onActivityResumed() {
        // On nettoie les notifications de rappel quand l'application s'ouvre
        notificationManager.cancel(1)
        refreshAppStatuses()
        // refreshAppStatuses also calls checkPermissions from its coroutine, so permissions are
        // read twice on each resume.
        checkPermissions()
        // Clearing the flag releases the polling loop in processNextInQueue, so coming back from
        // the installer moves the queue on. The id 1 cancelled above is the reminder from
        // showReminderNotification.
        if (isWaitingForInstallation.value) isWaitingForInstallation.value = false
    }

    fun showReminderNotification() {
        // Does nothing unless an install is waiting for the user.
        if (isWaitingForInstallation.value) {
            val launchIntent = getApplication<Application>().packageManager.getLaunchIntentForPackage(getApplication<Application>().packageName)
            // FLAG_IMMUTABLE is required for PendingIntents on API 31 and later. Request code 0
            // with FLAG_UPDATE_CURRENT reuses one PendingIntent for every reminder.
            val pendingIntent = PendingIntent.getActivity(getApplication(), 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            
            val notification = NotificationCompat.Builder(getApplication(), CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("Installation en cours")
                .setContentText("Cliquez pour continuer l'installation des applications Atelier Nova.")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build()
            // Reusing id 1 replaces any earlier reminder instead of stacking a new one.
            notificationManager.notify(1, notification)
        }
    }

    fun installSelected() {
        // While an install is waiting, this action works as "continue". It clears the flag so the
        // paused queue moves on, and no new queue is built.
        if (isWaitingForInstallation.value) { isWaitingForInstallation.value = false; return }
        // Only entries that are selected and not up to date are queued, in list order.
        val selected = apps.filter { it.isSelected && !it.isUpToDate }.map { it.packageName }
        if (selected.isEmpty()) return
        // Any queue left from an earlier run is discarded.
        installationQueue.clear()
        installationQueue.addAll(selected)
        showCompletionDialog.value = false
        processNextInQueue()
    }

    private fun processNextInQueue() {
        // An empty queue, reached at the end or on the first call, shows the completion dialog and
        // resets the waiting state.
        if (installationQueue.isEmpty()) {
            globalStatus.value = "PROCESS TERMINE"
            showCompletionDialog.value = true
            currentInstallingPackage = null
            isWaitingForInstallation.value = false
            return
        }

        val nextPkg = installationQueue.removeAt(0)
        // A package no longer in the list, for example after fetchApps rebuilt it, is skipped by
        // recursing to the next one.
        val app = apps.find { it.packageName == nextPkg } ?: run { processNextInQueue(); return }
        
        viewModelScope.launch {
            currentInstallingPackage = nextPkg
            // The callbacks look the entry up by package name on every call, since the list can be
            // rebuilt or reordered while the download runs.
            val success = downloadManager.downloadAndInstall(
                app = app,
                onProgress = { progress -> val idx = apps.indexOfFirst { it.packageName == nextPkg }; if (idx != -1) apps[idx] = apps[idx].copy(downloadProgress = progress) },
                onStatusChange = { status -> val idx = apps.indexOfFirst { it.packageName == nextPkg }; if (idx != -1) apps[idx] = apps[idx].copy(status = status); globalStatus.value = "${app.name} : $status" }
            )
            if (success) {
                isWaitingForInstallation.value = true
                // Polls every half second until onActivityResumed or installSelected clears the
                // flag. The coroutine stays suspended until then.
                while (isWaitingForInstallation.value) { delay(500) }
                val idx = apps.indexOfFirst { it.packageName == nextPkg }
                if (idx != -1) {
                    val newVer = downloadManager.getInstalledVersion(nextPkg)
                    // The status becomes "TERMINÉ" only when the installed version equals the
                    // version the app had when it was queued. If the install did not happen, the
                    // versions differ and the status is left blank.
                    apps[idx] = apps[idx].copy(isSelected = false, installedVersion = newVer, downloadProgress = 0f, status = if (newVer != null && app.version == newVer) "TERMINÉ" else "")
                }
                processNextInQueue()
            } else { globalStatus.value = "Échec pour ${app.name}."; processNextInQueue() }
        }
    }

    fun dismissCompletionDialog() {
        showCompletionDialog.value = false
        // Reloading rebuilds the list, so versions and selections reflect the packages now
        // installed.
        fetchApps()
    }
}
