/*
 * Declares the live-class session calls, most of them keyed by the class id in the path; the start
 * and private-chat answers stay a raw JsonObject for the caller to read.
 */
package co.valmera.app.data.remote

import co.valmera.app.data.model.antmedia.models.getExistingSession.GetExistingSessionResponseModel
import co.valmera.app.data.model.hms.responseModel.HmsStreamUrlResponse
import co.valmera.app.data.model.hms.responseModel.HybridSessionStudentCount
import co.valmera.app.data.model.hms.responseModel.JoinHMSSessionResponseModel
import co.valmera.app.data.model.liveClasses.EndLiveClassResponseModel
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/** The backend's live-class endpoints. */
interface LiveApi {
    /**
     * The Int id is written into the path as its decimal text; for example, 42 gives
     * v1/live/sessions/42/start.
     */
    @POST("v1/live/sessions/{id}/start")
    fun startSession(@Path("id") classId: Int, @Body body: Map<String, @JvmSuppressWildcards Any?>): Call<JsonObject>

    @POST("v1/live/sessions/{id}/private-chat")
    fun setPrivateChat(@Path("id") classId: Int, @Body body: Map<String, @JvmSuppressWildcards Any?>): Call<JsonObject>

    @POST("v1/live/sessions/join")
    fun joinSession(@Body body: Map<String, @JvmSuppressWildcards Any?>): Call<JoinHMSSessionResponseModel>

    @GET("v1/live/sessions/{id}")
    fun existingSession(@Path("id") classId: Int): Call<GetExistingSessionResponseModel>

    /**
     * Like the start call, this takes a free-form body that Gson serialises.
     */
    @POST("v1/live/sessions/{id}/end")
    fun endSession(@Path("id") classId: Int, @Body body: Map<String, @JvmSuppressWildcards Any?>): Call<EndLiveClassResponseModel>

    /**
     * Unlike the other calls, this one takes the id as a String and a body of String values only,
     * so its map needs no wildcard suppression.
     */
    @POST("v1/live/sessions/{id}/stream-url")
    fun streamUrl(@Path("id") classId: String, @Body body: Map<String, String>): Call<HmsStreamUrlResponse>

    @GET("v1/live/sessions/{id}/students")
    fun studentCount(@Path("id") classId: Int): Call<HybridSessionStudentCount>
}
