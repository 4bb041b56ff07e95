package fr.pelneren.boiteautobyblocmoteur

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import fr.pelneren.boiteautobyblocmoteur.data.AppUpdate
import fr.pelneren.boiteautobyblocmoteur.ui.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogueTest {
    private fun viewModel(activity: ComponentActivity) = ViewModelProvider(activity)[MainViewModel::class.java]

    @Test
    fun homeListsStandardAppsAndInstalledMemberAppsByPosition() {
        UiDriver.install("fr.pelneren.club", "1.1")
        UiDriver.install("fr.pelneren.carnet", "1.3")
        val activity = UiDriver.launch(onboarded = true).get()
        val apps = viewModel(activity as ComponentActivity).apps
        assertEquals(listOf("fr.pelneren.carnet", "fr.pelneren.telemetrie", "fr.pelneren.chronopiste", "fr.pelneren.club"), apps.map { it.packageName })
        assertEquals(200, apps.last().position)
        assertEquals("1.3" to "ARRÊTÉE", apps[0].installedVersion to apps[0].status)
        val texts = UiDriver.texts(activity)
        assertTrue(texts.containsAll(listOf("CLUB ADHÉRENTS", "PROPOSÉE 1.4 · INSTALLÉE 1.3")))
    }

    @Test
    fun unreachableServerShowsErrorAndKeepsTheList() {
        val activity = UiDriver.launch(onboarded = true, server = "http://127.0.0.1:1/").get()
        assertTrue("Erreur de connexion au serveur" in UiDriver.texts(activity))
        val model = viewModel(activity as ComponentActivity)
        model.apps.add(AppUpdate(name = "Carnet Entretien", packageName = "fr.pelneren.carnet"))
        model.fetchApps()
        UiDriver.settle { !model.isLoading.value }
        assertEquals(listOf("fr.pelneren.carnet"), model.apps.map { it.packageName })
    }

    @Test
    fun refreshKeepsTheSelectionOfAppsThatStillNeedWork() {
        UiDriver.install("fr.pelneren.carnet", "1.3")
        UiDriver.install("fr.pelneren.chronopiste", "2.1.0")
        val activity = UiDriver.launch(onboarded = true).get()
        listOf("CARNET ENTRETIEN", "TÉLÉMÉTRIE", "CHRONO PISTE").forEach { UiDriver.tap(activity, it) }
        val model = viewModel(activity as ComponentActivity)
        UiDriver.tap(activity, "ACTUALISER")
        UiDriver.settle { !model.isLoading.value }
        // Chrono Piste is up to date: it can't be ticked.
        assertEquals(listOf(true, true, false), model.apps.map { it.isSelected })
    }
}
