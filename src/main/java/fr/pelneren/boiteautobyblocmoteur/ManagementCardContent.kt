/*
 * Draws one management card for a single AppUpdate, as a composable ColumnScope content block, so
 * an instance can be handed to any API that expects such a lambda. The layout is a padded Column
 * of three rows: a header with a status dot and the app name, a battery-optimization row with a
 * settings button, and, after a divider, an anti-kill switch. It only renders values; clicks and
 * toggles go to BatterySettingsButtonClick and AntiKillToggle, built from the same update, context
 * and model the card was constructed with.
 */
package fr.pelneren.boiteautobyblocmoteur

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.pelneren.boiteautobyblocmoteur.data.AppUpdate
import fr.pelneren.boiteautobyblocmoteur.ui.MainViewModel
import fr.pelneren.boiteautobyblocmoteur.ui.theme.alertYellow
import fr.pelneren.boiteautobyblocmoteur.ui.theme.greenSuccess
import fr.pelneren.boiteautobyblocmoteur.ui.theme.sportRed
import fr.pelneren.boiteautobyblocmoteur.ui.theme.white

/**
 * Holds the update to show, the Android context for the battery button and the view model for the
 * anti-kill state, and exposes them to Compose by implementing the function type directly.
 */
internal class ManagementCardContent(
    private val update: AppUpdate,
    private val context: Context,
    private val model: MainViewModel
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Status dot: green while the app is running, yellow otherwise
                Box(
                    modifier = Modifier
                        .size(14.dp)
                        .clip(CircleShape)
                        .background(if (update.status == "EN MARCHE") greenSuccess else alertYellow)
                )
                Spacer(Modifier.width(12.dp))
                // Weight 1f gives the name all the width left after the 14 dp dot and the 12 dp
                // spacer.
                Text(
                    text = update.name.uppercase(),
                    modifier = Modifier.weight(1f),
                    color = white,
                    fontWeight = FontWeight.Black
                )
            }
            Row(
                modifier = Modifier.padding(top = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Text and color depend on the same flag: true gives "PARAMÈTRES OK" in green,
                // false gives "RÉGLAGE NÉCESSAIRE" in red.
                Text(
                    text = if (update.isIgnoringBattery) "PARAMÈTRES OK" else "RÉGLAGE NÉCESSAIRE",
                    color = if (update.isIgnoringBattery) greenSuccess else sportRed,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.width(8.dp))
                // The click handler is remembered against update and context, so it is rebuilt
                // only when one of them changes; zero content padding keeps the button flush with
                // the status text.
                TextButton(
                    onClick = remember(update, context) { BatterySettingsButtonClick(context, update) },
                    contentPadding = PaddingValues(0.dp),
                    content = BatterySettingsButtonLabel(update)
                )
            }
            // A 0.5 dp line of white at 10% alpha separates the status rows from the anti-kill
            // control.
            HorizontalDivider(
                modifier = Modifier.padding(vertical = 8.dp),
                thickness = 0.5.dp,
                color = white.copy(alpha = 0.1f)
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "ANTI-KILL",
                    modifier = Modifier.weight(1f),
                    color = white,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelMedium
                )
                // The checked value comes from the model by package name on each composition, and
                // the toggle handler is remembered against model and update.
                Switch(
                    checked = model.isAntiKillEnabled(update.packageName),
                    onCheckedChange = remember(model, update) { AntiKillToggle(model, update) },
                    modifier = Modifier.scale(0.8f)
                )
            }
        }
    }
}
