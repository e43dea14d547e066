package com.taldatix.user.network

object ApiConfig {
    const val BASE_URL = "https://app.example/api/"
    const val SITE_URL = "https://app.example/"
}
