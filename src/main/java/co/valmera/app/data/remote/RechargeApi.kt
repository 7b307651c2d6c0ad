/*
 * Declares the tutor's SMS and live-hours calls; each recharge posts a JsonObject that the caller
 * builds and answers in the same model as its details call.
 */
package co.valmera.app.data.remote

import co.valmera.app.data.model.liveClasses.LiveStreamResponseModel
import co.valmera.app.data.model.sms.SmsDetailsModel
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/** The backend's SMS and live-hours recharge endpoints. */
interface RechargeApi {
    @GET("v2/tutor/sms/details")
    fun getSmsDetails(): Call<SmsDetailsModel>

    /**
     * Gson writes the JsonObject body as it stands.
     */
    @POST("v2/tutor/sms/recharge")
    fun rechargeSms(@Body body: JsonObject): Call<SmsDetailsModel>

    @GET("v2/tutor/live/details")
    fun getLiveStreamDetails(): Call<LiveStreamResponseModel>

    @POST("v2/tutor/live/recharge")
    fun rechargeLiveStream(@Body body: JsonObject): Call<LiveStreamResponseModel>
}
