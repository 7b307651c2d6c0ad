/*
 * Declares the one-time-code login calls. The sessionId in the GenerateOtpResponse from
 * generateOtp or retryOtp is what OtpVerifyRequest carries to verifyOtp, which answers with the
 * token, the user and the organisation.
 */
package co.valmera.app.data.remote

import co.valmera.app.data.model.login_signup_otp.GenerateOtpResponse
import co.valmera.app.data.model.login_signup_otp.LoginResponse
import co.valmera.app.data.model.login_signup_otp.OrgSettingsResponse
import co.valmera.app.data.model.login_signup_otp.OtpRequest
import co.valmera.app.data.model.login_signup_otp.OtpVerifyRequest
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/** The backend's login endpoints: the organisation's settings, and the one-time code. */
interface LoginApi {
    @GET("v1/organizations/{orgId}/settings")
    fun getOrgSettings(@Path("orgId") orgId: Int): Call<OrgSettingsResponse>

    @POST("v1/otp/generate")
    fun generateOtp(@Body request: OtpRequest): Call<GenerateOtpResponse>

    /**
     * Retry sends the same OtpRequest shape as generate, and resendCount in it defaults to 0.
     */
    @POST("v1/otp/retry")
    fun retryOtp(@Body request: OtpRequest): Call<GenerateOtpResponse>

    @POST("v1/otp/verify")
    fun verifyOtp(@Body request: OtpVerifyRequest): Call<LoginResponse>
}
