package com.example.mathfilestidyup.api

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    /**
     * Set by each new TokenManager; its stored token is sent as "Authorization: Bearer …".
     */
    @Volatile
    var tokenManager: TokenManager? = null

    private val client = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val token = tokenManager?.getToken()
            val request = chain.request()
            chain.proceed(
                if (token == null) request
                else request.newBuilder().header("Authorization", "Bearer $token").build()
            )
        }
        .build()

    // Retrofit needs the base URL to end with a slash.
    fun getApi(baseUrl: String): MathFilesApi = Retrofit.Builder()
        .baseUrl(if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/")
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(MathFilesApi::class.java)
}
