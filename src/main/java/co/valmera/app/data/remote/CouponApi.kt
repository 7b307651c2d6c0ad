/*
 * Declares the coupon lookups for ApiClient.create to implement; each Call runs through the
 * enqueue extension, and each path resolves against the backend base address.
 */
package co.valmera.app.data.remote

import co.valmera.app.data.model.coupon.PercentageValidationModel
import co.valmera.app.ui.tutor.couponManagement.couponModels.CouponBaseModel
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/** The backend's coupon endpoints. */
interface CouponApi {
    /**
     * The code goes into the URL path, encoded, and not into the query.
     */
    @GET("v1/coupons/code/{code}")
    fun getCoupon(@Path("code") code: String): Call<CouponBaseModel>

    @GET("v1/coupons/availability")
    fun checkCodeAvailability(@Query("code") code: String): Call<CouponBaseModel>

    @GET("v1/coupons/validate-percentage")
    fun validatePercentage(@Query("amount") amount: Int): Call<PercentageValidationModel>
}
