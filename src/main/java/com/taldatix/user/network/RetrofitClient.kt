/*
 * Exposes one shared ApiService built by Retrofit with Gson JSON conversion.
 */
package com.taldatix.user.network

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    /**
     * lazy builds the service on first access to api and returns that same instance afterwards.
     */
    val api: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(ApiConfig.BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
