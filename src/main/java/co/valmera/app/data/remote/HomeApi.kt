/*
 * Declares the student home's endpoints for ApiClient.create to implement; each method returns an
 * unstarted Call that the enqueue extension runs, with Gson turning the bodies and maps into JSON.
 */
package co.valmera.app.data.remote

import co.valmera.app.data.model.base.BaseResponseModel
import co.valmera.app.data.model.base.ToolbarItem
import co.valmera.app.data.model.bundlerecommendation.DataCart
import co.valmera.app.data.model.bundlerecommendation.GatewaysPayloadData
import co.valmera.app.data.model.dynamiccards.revampModels.DynamicCardCommonResponseModel
import co.valmera.app.data.model.tabs.BottomTabsResponse
import co.valmera.app.data.model.videostore.overview.CourseCouponApplyModel
import co.valmera.app.ui.common.appSharability.data.AppSharingData
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** The student home's calls: tabs, the sticky card, batches, coupons, gateways and carts. */
interface HomeApi {
    /**
     * Gson fills these fields by name from the answer of initialData; any field absent from the
     * answer stays null.
     */
    class HomeInitialData(val toolbarItems: ArrayList<ToolbarItem>?, val appSharing: AppSharingData?, val feedbackDue: Boolean?)

    @GET("v1/home/initial")
    fun initialData(): Call<HomeInitialData>

    @GET("v1/home/tabs")
    fun bottomTabs(): Call<BottomTabsResponse>

    @GET("v1/home/sticky-card")
    fun stickyCard(): Call<DynamicCardCommonResponseModel>

    @POST("v1/home/sticky-card/dismiss")
    fun dismissStickyCard(): Call<BaseResponseModel>

    @GET("v1/batches/{code}/access")
    fun batchAccess(@Path("code") code: String): Call<String>

    /**
     * String is a final class, so Kotlin emits no wildcard for this map's values and no
     * suppression is needed.
     */
    @POST("v1/batches/join")
    fun joinBatch(@Body body: Map<String, String>): Call<BaseResponseModel>

    @POST("v1/coupons/apply")
    fun applyCoupon(@Body body: Map<String, @JvmSuppressWildcards Any?>): Call<CourseCouponApplyModel>

    @POST("v1/coupons/release")
    fun releaseCoupon(@Body body: Map<String, String?>): Call<BaseResponseModel>

    /**
     * Retrofit leaves a null screen or product out of the query string.
     */
    @GET("v1/payments/gateways")
    fun paymentGateways(@Query("screen") screen: String?, @Query("product") product: String?): Call<GatewaysPayloadData>

    @POST("v1/carts")
    fun createCart(@Body body: Map<String, @JvmSuppressWildcards Any?>): Call<DataCart>

    @POST("v1/analytics/funnel")
    fun logFunnelEvent(@Body body: Map<String, String?>): Call<BaseResponseModel>
}
