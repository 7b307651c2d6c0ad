package core.app.main.ui.common.login

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.UserPrefs
import co.valmera.app.data.model.login_signup_otp.GenerateOtpResponse
import co.valmera.app.data.model.login_signup_otp.OtpRequest
import co.valmera.app.data.remote.ApiClient
import co.valmera.app.data.remote.LoginApi
import co.valmera.app.data.remote.enqueue
import co.valmera.app.ui.base.ApiErrorWrapper
import co.valmera.app.ui.base.ApiResource
import retrofit2.Call

/** Asks the backend for one-time codes (first and again) and tells the OTP screen how each request went. */
class OtpViewModel(application: Application, val dataManager: UserPrefs) : AndroidViewModel(application) {

    private val api = ApiClient.create(application, LoginApi::class.java)
    private val generateOtpLiveData = MutableLiveData<ApiResource<GenerateOtpResponse>>()
    private var appSignature: String? = null
    private var alternateOptionAnswers = 0

    fun getGenerateOtpLiveData(): LiveData<ApiResource<GenerateOtpResponse>> = generateOtpLiveData

    /** The app's hash that the code's SMS ends with, so that the SMS Retriever hands the message to this app. */
    fun setAppSignature(signature: String?) {
        appSignature = signature
    }

    /** True once the backend has answered 424 (send the code another way) more than once on this screen. */
    fun hasShownAlternateOption(): Boolean = alternateOptionAnswers > 1

    fun generateOtp(contact: String, orgId: Int, otpType: Int, viaCall: Boolean = false, eventType: String, country: String) =
        request(api.generateOtp(OtpRequest(contact, orgId, otpType, viaCall, eventType, country, appSignature)))

    fun retryOtp(contact: String, orgId: Int, otpType: Int, viaCall: Boolean, eventType: String?, resendCount: Int, country: String) =
        request(api.retryOtp(OtpRequest(contact, orgId, otpType, viaCall, eventType, country, appSignature, resendCount)))

    private fun request(call: Call<GenerateOtpResponse>) {
        generateOtpLiveData.value = ApiResource.loading()
        call.enqueue { result ->
            if ((result.error as? ApiErrorWrapper)?.retrofitException?.code == 424) alternateOptionAnswers++
            generateOtpLiveData.value = result
        }
    }
}
