/*
 * Holds one app entry parsed by Gson from the update feed, plus mutable state set afterwards. The
 * derived flags compare installedVersion with the feed version numerically through
 * compareVersions.
 */
package fr.pelneren.boiteautobyblocmoteur.data

import com.google.gson.annotations.SerializedName

data class AppUpdate(
    @SerializedName("name") val name: String = "",
    @SerializedName("version") val version: String = "",
    @SerializedName("description") val description: String = "",
    @SerializedName("packageName") val packageName: String = "",
    @SerializedName("download") val downloadUrl: String = "",
    @SerializedName("position") val position: Int = 999,
    var isSelected: Boolean = false,
    var installedVersion: String? = null,
    var downloadProgress: Float = 0f,
    var status: String = "",
    var isIgnoringBattery: Boolean = false,
    var isAntiKillEnabled: Boolean = false
) {
    /**
     * True when the installed version is equal to or newer than the feed version, and false when
     * nothing is installed.
     */
    val isUpToDate: Boolean
        get() = installedVersion != null && compareVersions(installedVersion!!, version) >= 0

    val isUpdateAvailable: Boolean
        get() = installedVersion != null && compareVersions(version, installedVersion!!) > 0

    val isInstalled: Boolean
        get() = installedVersion != null

    /**
     * Returns -1, 0 or 1; for example "v1.2-beta" and "1.2.0" both reduce to segments 1,2 and
     * compare equal.
     */
    private fun compareVersions(v1: String, v2: String): Int {
        // Nettoyer les versions pour ne garder que les nombres et points
        val v1Clean = v1.filter { it.isDigit() || it == '.' }
        val v2Clean = v2.filter { it.isDigit() || it == '.' }

        // Empty segments from doubled or edge dots are dropped, and a segment too large for Int
        // becomes 0.
        val parts1 = v1Clean.split(".").filter { it.isNotEmpty() }.map { it.toIntOrNull() ?: 0 }
        val parts2 = v2Clean.split(".").filter { it.isNotEmpty() }.map { it.toIntOrNull() ?: 0 }

        // Missing segments count as 0, and two strings with no digits compare equal.
        val maxLength = maxOf(parts1.size, parts2.size)
        for (i in 0 until maxLength) {
            val p1 = parts1.getOrElse(i) { 0 }
            val p2 = parts2.getOrElse(i) { 0 }
            if (p1 < p2) return -1
            if (p1 > p2) return 1
        }
        return 0
    }
}
