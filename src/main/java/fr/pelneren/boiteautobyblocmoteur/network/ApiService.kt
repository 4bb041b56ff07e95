package fr.pelneren.boiteautobyblocmoteur.network

import fr.pelneren.boiteautobyblocmoteur.data.AppUpdateResponse
import retrofit2.http.GET

interface ApiService {
    /** Applications standards */
    @GET("updates.json")
    suspend fun getUpdates(): AppUpdateResponse

    /** Applications adhérents */
    @GET("adherents.json")
    suspend fun getAdherentApps(): AppUpdateResponse

    @GET("faq.json")
    suspend fun getFaq(): FaqResponse
}
