/*
 * Wraps the feed's top-level "apps" array so Gson can parse it into AppUpdate entries.
 */
package fr.pelneren.boiteautobyblocmoteur.data

import com.google.gson.annotations.SerializedName

data class AppUpdateResponse(
    @SerializedName("apps") val apps: List<AppUpdate>
)
