/*
 * Runs UpdateWorker directly against the local stub server and checks its two outcomes. On success
 * it posts one notification counting installed apps whose version differs from the offered one and
 * records the check time, and the launched UI then shows a countdown to the next check. When the
 * server is unreachable it asks for a retry, posts nothing and keeps the stored check time.
 * runWorker starts the server and sets the base URL before each run.
 */
package fr.pelneren.boiteautobyblocmoteur

import android.app.Notification
import android.app.NotificationManager
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import fr.pelneren.boiteautobyblocmoteur.data.PreferencesManager
import fr.pelneren.boiteautobyblocmoteur.worker.UpdateWorker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateWorkerTest {
    /**
     * JUnit builds a fresh instance per test, so these fields bind to that test's application and
     * notification shadow.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferencesManager(app)
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun runWorker(server: String): ListenableWorker.Result {
        StubServer.start()
        prefs.apiBaseUrl = server
        // runBlocking waits on the test thread for the suspend doWork, without scheduling through
        // WorkManager.
        return runBlocking { TestListenableWorkerBuilder<UpdateWorker>(app).build().doWork() }
    }

    @Test
    fun notifiesTheInstalledAppsWithAnotherVersionAndStartsTheCountdown() {
        UiDriver.install("fr.pelneren.carnet", "1.3") // offered 1.4
        UiDriver.install("fr.pelneren.telemetrie", "3.0.2") // up to date; Chrono Piste is not installed
        assertEquals(ListenableWorker.Result.success(), runWorker(StubServer.URL))
        assertEquals(1, notifications.allNotifications.size)
        // Id 10 is where the notification is expected; the count is 1 because only the 1.3 install
        // differs from its offered version.
        assertEquals("1 application(s) peuvent être mises à jour.",
            notifications.getNotification(10).extras.getString(Notification.EXTRA_TEXT))
        assertTrue(prefs.lastCheckTimestamp > 0)

        val countdown = Regex("PROCHAINE VÉRIFICATION : (\\d\\d):(\\d\\d)")
        val (minutes, seconds) = UiDriver.texts(UiDriver.launch(onboarded = true).get())
            .firstNotNullOf { countdown.matchEntire(it) }.destructured
        // Example: "14:59" gives 14*60+59 = 899, which is inside 1..900, so the next check falls
        // within fifteen minutes and has not yet passed.
        assertTrue(minutes.toInt() * 60 + seconds.toInt() in 1..900)
    }

    @Test
    fun failedFetchAsksForRetryAndKeepsTheCheckTime() {
        prefs.lastCheckTimestamp = 1234L
        // Nothing listens on loopback port 1, so the fetch fails and the worker must return retry.
        assertEquals(ListenableWorker.Result.retry(), runWorker("http://127.0.0.1:1/"))
        assertEquals(0, notifications.allNotifications.size)
        // The 1234 set beforehand must survive a failed run.
        assertEquals(1234L, prefs.lastCheckTimestamp)
    }
}
