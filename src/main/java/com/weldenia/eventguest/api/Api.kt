package com.weldenia.eventguest.api

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.GsonBuilder
import io.realm.RealmObject
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Api utilisé dans l'application (accessible static pour simplifier)
 */
object Api {

    /**
     * Built once, on first access to Api, and shared by the whole app. The system property
     * eventguest.api.url, when set, replaces the server's address.
     */
    val api: EventGuestApi = run {
        val gsonConverterFactory = GsonConverterFactory
                .create(GsonBuilder()
                        .setExclusionStrategies(object : ExclusionStrategy {
                            override fun shouldSkipClass(clazz: Class<*>): Boolean = false
                            override fun shouldSkipField(f: FieldAttributes): Boolean {
                                // Skips fields declared by RealmObject itself, so Gson reads and
                                // writes only the model's own fields.
                                return f.declaringClass == RealmObject::class.java
                            }

                        })
                        .create())
        val loggingInterceptor = HttpLoggingInterceptor()
        // BODY logs every full request and response body, including base64 photo uploads.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY)
        val httpClient = OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .build()
        val retrofit = Retrofit.Builder()
                .baseUrl(System.getProperty("eventguest.api.url", "https://api.guestbook.example/"))
                .addConverterFactory(gsonConverterFactory)
                .client(httpClient)
                .build()
        retrofit.create(EventGuestApi::class.java)
    }



    fun get() = api
}

/**
 * Runs the request and returns its body. An error status, such as 404 for a wrong event code, is
 * thrown as an HttpException instead of coming back as a null body.
 */
fun <T> Call<T>.executeForBody(): T? = execute().let { if (it.isSuccessful) it.body() else throw HttpException(it) }
