package co.valmera.app.data.remote

import android.content.Context
import android.os.Handler
import android.os.Looper
import co.valmera.app.R
import co.valmera.app.data.UserPrefs
import co.valmera.app.ui.base.ApiErrorWrapper
import co.valmera.app.ui.base.ApiException
import co.valmera.app.ui.base.ApiResource
import com.google.gson.Gson
import com.google.gson.JsonParser
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The app's one client of its backend: Retrofit with Gson, at the address of the setting
 * R.string.backend_base_url, with the logged-in user's token on every call and the answers
 * delivered on the main thread.
 */
object ApiClient {
    val gson = Gson()
    private var retrofit: Retrofit? = null

    fun <T> create(context: Context, service: Class<T>): T = retrofit(context).create(service)

    @Synchronized
    private fun retrofit(context: Context): Retrofit = retrofit ?: run {
        val prefs = UserPrefs(context)
        val http = OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request().newBuilder()
            prefs.accessToken?.let { request.header("Authorization", "Bearer $it") }
            chain.proceed(request.build())
        }.build()
        val main = Handler(Looper.getMainLooper())
        Retrofit.Builder()
            .baseUrl(context.getString(R.string.backend_base_url))
            .client(http)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .callbackExecutor { main.post(it) }
            .build().also { retrofit = it }
    }
}

/** Runs the call and hands its outcome to [result] on the main thread: SUCCESS with the body, or ERROR. */
fun <T> Call<T>.enqueue(result: (ApiResource<T>) -> Unit) = enqueue(object : Callback<T> {
    override fun onResponse(call: Call<T>, response: Response<T>) {
        if (response.isSuccessful) {
            result(ApiResource.success(response.body()))
        } else {
            val message = response.errorBody()?.string()?.let {
                runCatching { JsonParser.parseString(it).asJsonObject.get("message")?.asString }.getOrNull()
            }
            result(ApiResource.error(ApiErrorWrapper(ApiException(response.code(), message))))
        }
    }

    override fun onFailure(call: Call<T>, t: Throwable) {
        result(ApiResource.error(ApiErrorWrapper(ApiException(0, t.message), t)))
    }
})
