/*
 * Checks under Robolectric that turning on supervision from the management screen starts
 * SupervisionService, and that the service then relaunches only the monitored packages that are
 * not running. Three packages are installed and two get anti-kill. Only one of those two gets a
 * usage-stats record, which is the one thing the test sets to tell a stopped package from a
 * running one.
 */
package fr.pelneren.boiteautobyblocmoteur

import android.app.usage.UsageStatsManager
import fr.pelneren.boiteautobyblocmoteur.data.PreferencesManager
import fr.pelneren.boiteautobyblocmoteur.service.SupervisionService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder

@RunWith(RobolectricTestRunner::class)
class SupervisionServiceTest {
    @Test
    fun relaunchesOnlyTheMonitoredAppsThatAreStopped() {
        val app = RuntimeEnvironment.getApplication()
        // The third package never gets anti-kill, so it must stay unlaunched even though it has no
        // usage record either.
        listOf("fr.pelneren.carnet", "fr.pelneren.telemetrie", "fr.pelneren.chronopiste").forEach { UiDriver.install(it, "1.0") }
        val prefs = PreferencesManager(app)
        prefs.setAntiKillForApp("fr.pelneren.carnet", true) // stopped
        prefs.setAntiKillForApp("fr.pelneren.telemetrie", true) // running
        val now = System.currentTimeMillis()
        // A daily bucket spanning the last hour with a last use one minute ago; it is the only
        // difference the test creates between the two monitored packages.
        shadowOf(app.getSystemService(UsageStatsManager::class.java)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
            UsageStatsBuilder.newBuilder().setPackageName("fr.pelneren.telemetrie").setFirstTimeStamp(now - 3600_000)
                .setLastTimeStamp(now).setLastTimeUsed(now - 60_000).build())

        val activity = UiDriver.launch(onboarded = true).get()
        UiDriver.tap(activity, "GESTION")
        UiDriver.tap(activity, "SUPERVISION") // the switch's label
        // The intent the switch sent is reused to build the service, so the service receives
        // exactly what the UI started.
        val intent = shadowOf(app).nextStartedService
        assertEquals(SupervisionService::class.java.name, intent.component!!.className)

        // No flags and start id 1: onCreate runs, then onStartCommand once.
        val service = Robolectric.buildService(SupervisionService::class.java, intent).create().startCommand(0, 1).get()
        assertEquals("Supervision active", shadowOf(shadowOf(service).lastForegroundNotification).contentTitle)
        // Exactly one activity start is expected, for the stopped monitored package; the second
        // poll proves the queue is then empty.
        assertEquals("fr.pelneren.carnet", shadowOf(app).nextStartedActivity.component!!.packageName)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
