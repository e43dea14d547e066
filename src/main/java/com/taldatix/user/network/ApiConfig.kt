package com.taldatix.user.network

object ApiConfig {
    /** The API's base URL; the system property "taldatix.api.base_url" points it elsewhere. */
    val BASE_URL: String = System.getProperty("taldatix.api.base_url", "https://app.example/api/")
    const val SITE_URL = "https://app.example/"
}
