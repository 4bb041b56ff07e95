package fr.pelneren.boiteautobyblocmoteur.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

private val BoiteAutoColors = darkColorScheme(
    primary = sportRed,
    onPrimary = white,
    background = carbonBlack,
    onBackground = white,
    surface = carbonBlack,
    onSurface = white,
    surfaceVariant = graphiteGrey,
    onSurfaceVariant = white
)

@Composable
fun BoiteAutoTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = BoiteAutoColors, typography = Typography, content = content)
}
