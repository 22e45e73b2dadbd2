/*
 * Declares the Retrofit endpoints for auth, users, sections, documents and an update check. Every
 * method is a suspend function, so it must be called from a coroutine, and a non-2xx reply is
 * thrown as an exception rather than returned. Paths resolve against the Retrofit base URL except
 * in getUpdateVersion. Login and register send form fields, upload sends multipart parts, and the
 * other edits send body objects through the configured converter.
 */
package com.example.mathfilestidyup.api

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

interface MathFilesApi {

    // ── Auth ──────────────────────────────────────────────────────────────────

    @FormUrlEncoded
    @POST("api/auth/login")
    suspend fun login(
        @Field("username") username: String,
        @Field("password") password: String
    ): LoginResponse

    /**
     * No auth header is declared here, so any token must be attached outside this interface.
     */
    @GET("api/auth/me")
    suspend fun getMe(): UserResponse

    /**
     * Returns the raw body, so the caller must read or close it.
     */
    @FormUrlEncoded
    @POST("api/auth/register")
    suspend fun register(
        @Field("username") username: String,
        @Field("password") password: String
    ): ResponseBody

    // ── Users ─────────────────────────────────────────────────────────────────

    @GET("api/users")
    suspend fun getUsers(): List<User>

    @PATCH("api/users/{id}")
    suspend fun updateUser(
        @Path("id") id: Int,
        @Body update: UserUpdate
    ): User

    // ── Sections ──────────────────────────────────────────────────────────────

    @GET("api/sections")
    suspend fun getSections(): TreeResponse

    /**
     * Like the other section edits that return ResponseBody, the reply is left unparsed for the
     * caller to close.
     */
    @POST("api/sections")
    suspend fun createSection(
        @Body body: CreateSectionRequest
    ): ResponseBody

    @PATCH("api/sections/{id}")
    suspend fun renameSection(
        @Path("id") id: Int,
        @Body body: RenameSectionRequest
    ): ResponseBody

    /**
     * Has no return type, so the reply body is discarded; cascade_docs is always sent as true or
     * false.
     */
    @DELETE("api/sections/{id}")
    suspend fun deleteSection(
        @Path("id") id: Int,
        @Query("cascade_docs") cascadeDocs: Boolean
    )

    @PATCH("api/sections/reorder")
    suspend fun reorderSections(
        @Body request: ReorderRequest
    ): ResponseBody

    @PATCH("api/sections/{id}/move")
    suspend fun moveSection(
        @Path("id") id: Int,
        @Body body: MoveSectionRequest
    ): ResponseBody

    /**
     * Uses the same MoveSectionRequest as moveSection to give the target parent and position.
     */
    @POST("api/sections/{id}/copy")
    suspend fun copySection(
        @Path("id") id: Int,
        @Body body: MoveSectionRequest
    ): ResponseBody

    // ── Documents ─────────────────────────────────────────────────────────────

    @GET("api/documents")
    suspend fun getDocuments(
        @Query("section_id") sectionId: Int? = null
    ): List<DocumentResponse>

    /**
     * display_name is sent on every upload; a null section_id or notes part is left out.
     */
    @Multipart
    @POST("api/documents/upload")
    suspend fun uploadDocument(
        @Part file: MultipartBody.Part,
        @Part("display_name") displayName: RequestBody,
        @Part("section_id") sectionId: RequestBody?,
        @Part("notes") notes: RequestBody?
    ): DocumentResponse

    /**
     * delete_file is always sent as a query flag, and the reply body is discarded.
     */
    @DELETE("api/documents/{id}")
    suspend fun deleteDocument(
        @Path("id") id: Int,
        @Query("delete_file") deleteFile: Boolean
    )

    @GET("api/documents/{id}/download")
    @Streaming
    suspend fun downloadDocument(
        @Path("id") id: Int
    ): ResponseBody

    /**
     * The body is a free-form string map, so its key names are checked only by the server.
     */
    @PATCH("api/documents/{id}")
    suspend fun renameDocument(
        @Path("id") id: Int,
        @Body body: Map<String, String>
    ): DocumentResponse

    // ── Update ────────────────────────────────────────────────────────────────

    // Full URL used (overrides baseUrl).
    @GET
    suspend fun getUpdateVersion(@Url url: String): AppVersion
}
