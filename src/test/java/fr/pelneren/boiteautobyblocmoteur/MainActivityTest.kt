package fr.pelneren.boiteautobyblocmoteur

import android.app.NotificationManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.lifecycle.ViewModelProvider
import fr.pelneren.boiteautobyblocmoteur.data.PreferencesManager
import fr.pelneren.boiteautobyblocmoteur.ui.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun onboardingLeadsToTheHomeListAndIsNotShownAgain() {
        val activity = UiDriver.launch().get()
        assertTrue("VIDÉO" in UiDriver.texts(activity))
        UiDriver.tap(activity, "COMMENCER")
        listOf("PARAMÈTRES RESTREINTS", "NOTIFICATIONS", "ACCÈS À L'UTILISATION", "SUPERPOSITION", "INSTALLATION D'APPLICATIONS").forEach {
            assertTrue(it in UiDriver.texts(activity))
            UiDriver.tap(activity, "SUIVANT")
        }
        assertTrue("CARNET ENTRETIEN" in UiDriver.texts(activity))
        assertTrue("APPLICATIONS" in UiDriver.texts(UiDriver.launch().get()))
    }

    @Test
    fun permissionStepButtonOpensItsSystemScreen() {
        val activity = UiDriver.launch().get()
        UiDriver.tap(activity, "COMMENCER")
        UiDriver.tap(activity, "SUIVANT")
        UiDriver.tap(activity, "OUVRIR LES RÉGLAGES")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.action)
        assertEquals(app.packageName, intent.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun managementCardSwitchTurnsAntiKillOnForItsApp() {
        UiDriver.install("fr.pelneren.carnet", "1.4")
        val activity = UiDriver.launch(onboarded = true).get()
        UiDriver.tap(activity, "GESTION")
        assertTrue(UiDriver.texts(activity).containsAll(listOf("CARNET ENTRETIEN", "RÉGLAGE NÉCESSAIRE")))
        UiDriver.tap(activity, "RÉGLER")
        assertEquals("package:fr.pelneren.carnet", shadowOf(app).nextStartedActivity.dataString)
        // The supervision switch comes first, then the card's anti-kill switch.
        val antiKill = UiDriver.nodes(activity).filter { SemanticsProperties.ToggleableState in it.config }[1]
        antiKill.config[SemanticsActions.OnClick].action!!.invoke()
        UiDriver.settle(300)
        assertTrue(PreferencesManager(app).isAntiKillEnabledForApp("fr.pelneren.carnet"))
        val switches = UiDriver.nodes(activity).mapNotNull { it.config.getOrNull(SemanticsProperties.ToggleableState) }
        assertEquals(listOf(ToggleableState.Off, ToggleableState.On), switches)
    }

    @Test
    fun faqScreenShowsTheServerItemsAndItsButtonsWork() {
        val activity = UiDriver.launch(onboarded = true).get()
        UiDriver.tap(activity, "FAQ")
        assertTrue("Comment installer une mise à jour ?" in UiDriver.texts(activity))
        UiDriver.tap(activity, "TESTER LES NOTIFICATIONS")
        assertNotNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(99))
        UiDriver.tap(activity, "REVOIR LE TUTORIEL")
        assertTrue("VIDÉO" in UiDriver.texts(activity))
    }

    @Test
    fun backInTheAppRefreshesThePermissionWarnings() {
        val controller = UiDriver.launch(onboarded = true)
        assertTrue("SUPERPOSITION NON AUTORISÉE" in UiDriver.texts(controller.get()))
        val model = ViewModelProvider(controller.get() as ComponentActivity)[MainViewModel::class.java]
        UiDriver.install("fr.pelneren.carnet", "1.3")
        model.onActivityResumed()
        // Rewritten on the main thread before the call returns, never under fetchApps' feet.
        assertEquals("1.3" to "ARRÊTÉE", model.apps[0].installedVersion to model.apps[0].status)
        ShadowSettings.setCanDrawOverlays(true)
        controller.pause().resume()
        UiDriver.settle(300)
        assertFalse("SUPERPOSITION NON AUTORISÉE" in UiDriver.texts(controller.get()))
    }
}
