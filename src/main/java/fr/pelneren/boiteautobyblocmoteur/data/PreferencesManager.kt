package fr.pelneren.boiteautobyblocmoteur.data

import android.content.Context
import android.content.SharedPreferences

class PreferencesManager(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("boite_auto_prefs", Context.MODE_PRIVATE)

    val isOnboardingCompleted: Boolean
        get() = prefs.getBoolean("onboarding_completed", false)

    val isSupervisionEnabled: Boolean
        get() = prefs.getBoolean("supervision_enabled", false)

    /**
     * Zero means no check has been recorded yet.
     */
    var lastCheckTimestamp: Long
        get() = prefs.getLong("last_check_timestamp", 0L)
        set(value) = prefs.edit().putLong("last_check_timestamp", value).apply()

    /** Adresse du serveur de mises à jour ; vide, chaque appelant garde la sienne */
    var apiBaseUrl: String?
        get() = prefs.getString("api_base_url", null)?.ifEmpty { null }
        set(value) = prefs.edit().putString("api_base_url", value).apply()

    /** Définit si l'Anti-Kill est activé pour une application spécifique (Réversible) */
    fun setAntiKillForApp(packageName: String, enabled: Boolean) {
        // One key per package. apply() writes in the background, but reads in this process see the
        // value at once.
        prefs.edit().putBoolean("antikill_$packageName", enabled).apply()
    }

    /** Vérifie si l'Anti-Kill est actif pour cette application */
    fun isAntiKillEnabledForApp(packageName: String): Boolean {
        return prefs.getBoolean("antikill_$packageName", false)
    }

    /** Récupère la liste des packages sous protection */
    fun getMonitoredPackages(): Set<String> {
        // Disabling stores false under the same key, so the value must be checked as well as the
        // prefix.
        return prefs.all.keys
            .filter { it.startsWith("antikill_") }
            .filter { prefs.getBoolean(it, false) }
            .map { it.removePrefix("antikill_") }
            .toSet()
    }

    fun setOnboardingCompleted(value: Boolean) {
        prefs.edit().putBoolean("onboarding_completed", value).apply()
    }

    fun setSupervisionEnabled(value: Boolean) {
        prefs.edit().putBoolean("supervision_enabled", value).apply()
    }
}
