package fr.pelneren.boiteautobyblocmoteur.ui.theme

import androidx.compose.ui.graphics.Color

val greenSuccess = Color(0xFF2E7D32)
val alertYellow = Color(0xFFFFC107)
val sportRed = Color(0xFFD32F2F)
val white = Color(0xFFFFFFFF)

// Dark backgrounds: white text sits on them.
val carbonBlack = Color(0xFF121212)
val graphiteGrey = Color(0xFF2A2A2A)
