package fr.pelneren.boiteautobyblocmoteur

import android.app.Application
import androidx.work.Configuration

/** Hands WorkManager its configuration, so the periodic update check can be enqueued at start. */
class BoiteAutoApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration get() = Configuration.Builder().build()
}
