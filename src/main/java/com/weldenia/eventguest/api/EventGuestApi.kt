/*
 * Declares the Retrofit endpoints for one event's timeline, each addressed by the event's title
 * and code as path segments. Api builds the implementation, and callers run the returned Call, for
 * example through executeForBody. publishText and publishPicture post a PublishContent to the same
 * path and differ only in name.
 */
package com.weldenia.eventguest.api

import com.weldenia.eventguest.api.model.Event
import com.weldenia.eventguest.api.model.Message
import com.weldenia.eventguest.api.model.PublishContent
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/**
 * API EventGuest
 */
interface EventGuestApi {

    /**
     * The same title and code pair must be passed to every endpoint below to reach that event's
     * messages.
     */
    @GET("galerie/timeline/{title}/{code}")
    fun auth(@Path("title") title: String, @Path("code") code: String): Call<Event>?

    @GET("galerie/timeline/{title}/{code}/message")
    fun getMessages(@Path("title") title: String, @Path("code") code: String): Call<Timeline>?

    @PUT("galerie/timeline/{title}/{code}/message/{messageid}/coeur")
    fun likeMessage(@Path("title") title: String, @Path("code") code: String, @Path("messageid") messageid: Int): Call<Message>?

    @POST("galerie/timeline/{title}/{code}/message")
    fun publishText(@Path("title") title: String, @Path("code") code: String, @Body content: PublishContent): Call<Any>?

    @POST("galerie/timeline/{title}/{code}/message")
    fun publishPicture(@Path("title") title: String, @Path("code") code: String, @Body content: PublishContent): Call<Any>?
}
