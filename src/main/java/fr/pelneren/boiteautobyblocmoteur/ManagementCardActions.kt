package fr.pelneren.boiteautobyblocmoteur

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import fr.pelneren.boiteautobyblocmoteur.data.AppUpdate
import fr.pelneren.boiteautobyblocmoteur.ui.MainViewModel
import fr.pelneren.boiteautobyblocmoteur.ui.theme.white

/** Opens the app's details screen, where its battery setting is changed. */
internal class BatterySettingsButtonClick(
    private val context: Context,
    private val update: AppUpdate
) : () -> Unit {
    override fun invoke() {
        context.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${update.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}

/**
 * The battery button's label. A lambda, not a class: a class implementing a @Composable function
 * type throws AbstractMethodError when Compose calls it as a button's content.
 */
internal fun BatterySettingsButtonLabel(update: AppUpdate): @Composable RowScope.() -> Unit = {
    Text(
        text = if (update.isIgnoringBattery) "VOIR" else "RÉGLER",
        color = white,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold
    )
}

/** Flips the app's anti-kill; the switch shows the new value once the model has stored it. */
internal class AntiKillToggle(
    private val model: MainViewModel,
    private val update: AppUpdate
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        model.toggleAntiKill(update)
    }
}
