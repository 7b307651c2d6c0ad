package co.valmera.app.data.remote

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/** The backend's free tests: a test or folder added to a free-resources folder with its timeline, and later edits of it. */
interface FreeTestApi {
    @POST("v1/free-tests/items")
    fun saveTest(@Body body: Map<String, @JvmSuppressWildcards Any?>): Call<Any>

    @PUT("v1/free-tests/items/{id}")
    fun editTest(@Path("id") id: String, @Body body: Map<String, @JvmSuppressWildcards Any?>): Call<Any>
}
