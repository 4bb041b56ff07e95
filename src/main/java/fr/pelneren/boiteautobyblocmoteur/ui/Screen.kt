package fr.pelneren.boiteautobyblocmoteur.ui

/** The main screen's tabs. */
sealed class Screen {
    object Home : Screen()
    object Management : Screen()
    object Faq : Screen()
}
