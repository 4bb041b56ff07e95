package fr.pelneren.boiteautobyblocmoteur.network

import com.google.gson.annotations.SerializedName

data class FaqItem(
    @SerializedName("question") val question: String = "",
    @SerializedName("answer") val answer: String = ""
)

/**
 * Maps the JSON object whose "faq" array holds one FaqItem per entry.
 */
data class FaqResponse(
    @SerializedName("faq") val faq: List<FaqItem>
)
