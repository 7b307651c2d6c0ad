package co.valmera.app.data.remote

import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.batch.list.FreeResourceItem
import co.valmera.app.data.model.batch.list.ResourceStatusResponseModel
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

/** The free resources of the backend: study material, videos and tests, their tags, and a video's status. */
interface FreeResourcesApi {
    @GET("v1/free-resources/tags")
    fun tags(): Call<ArrayList<NameId>>

    /** [tags]: ids separated by commas; items with any of them (all items without). */
    @GET("v1/free-resources/study-material")
    fun studyMaterial(@Query("tags") tags: String?): Call<List<FreeResourceItem>>

    @GET("v1/free-resources/videos")
    fun videos(@Query("tags") tags: String?): Call<List<FreeResourceItem>>

    @GET("v1/free-resources/tests")
    fun tests(): Call<List<FreeResourceItem>>

    /** [videoId]: the video's id or its YouTube key. */
    @GET("v1/free-resources/resource-status")
    fun resourceStatus(@Query("videoId") videoId: String?, @Query("orgId") orgId: Int): Call<ResourceStatusResponseModel>
}
