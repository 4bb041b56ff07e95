package fr.pelneren.boiteautobyblocmoteur

import android.app.NotificationManager
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import fr.pelneren.boiteautobyblocmoteur.manager.AppDownloadManager
import fr.pelneren.boiteautobyblocmoteur.ui.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InstallQueueTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun selectedAppsAreDownloadedInOrderAndHandedToTheInstaller() {
        val controller = UiDriver.launch(onboarded = true)
        val activity = controller.get()
        val model = ViewModelProvider(activity as ComponentActivity)[MainViewModel::class.java]
        UiDriver.tap(activity, "TÉLÉMÉTRIE") // the stub server has no APK for it
        UiDriver.tap(activity, "CARNET ENTRETIEN")
        UiDriver.tap(activity, "INSTALLER LA SÉLECTION")
        UiDriver.settle { model.isWaitingForInstallation.value }
        assertTrue("CONTINUER" in UiDriver.texts(activity))
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", installer.action to installer.type)
        assertEquals("content://fr.pelneren.boiteautobyblocmoteur.fileprovider/apk/fr.pelneren.carnet.apk", installer.data.toString())
        assertEquals(1f, model.apps.first { it.packageName == "fr.pelneren.carnet" }.downloadProgress)

        // The user leaves for the installer: a reminder is posted; the installer installs the app.
        controller.pause().stop()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals("Installation en cours", shadowOf(notifications.getNotification(1)).contentTitle)
        UiDriver.install("fr.pelneren.carnet", "1.4")
        controller.restart().start().resume()
        UiDriver.settle { model.showCompletionDialog.value }

        assertNull(notifications.getNotification(1))
        assertEquals(listOf("TERMINÉ", "ÉCHEC"), model.apps.take(2).map { it.status })
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue("INSTALLATIONS TERMINÉES" in UiDriver.texts(activity))
        UiDriver.tap(activity, "OK")
        assertEquals(false, model.showCompletionDialog.value)
    }

    @Test
    fun installedVersionIsNullForAMissingPackage() {
        UiDriver.install("fr.pelneren.carnet", "1.3")
        val manager = AppDownloadManager(app)
        assertEquals("1.3", manager.getInstalledVersion("fr.pelneren.carnet"))
        assertNull(manager.getInstalledVersion("fr.pelneren.absent"))
    }
}
