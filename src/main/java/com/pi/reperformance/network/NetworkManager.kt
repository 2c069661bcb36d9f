package com.pi.reperformance.network

import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.jakewharton.retrofit2.adapter.rxjava2.HttpException
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import com.pi.reperformance.R
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import org.joda.time.DateTime
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException

object NetworkManager {
    /**
     * Set by init. The base URL is the string resource api_base_url.
     */
    lateinit var API: REPerformanceAPI

    /**
     * Sends every request to the base URL's server, those that name another host (Google Places,
     * Vimeo) included.
     */
    lateinit var httpClient: OkHttpClient

    @JvmStatic
    fun init(context: Context) {
        val gson = GsonBuilder()
            .registerTypeAdapter(DateTime::class.java, TimeZoneConvertingSerializer())
            .create()
        val base = HttpUrl.get(context.getString(R.string.api_base_url))
        httpClient = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val url = chain.request().url().newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build()
                chain.proceed(chain.request().newBuilder().url(url).build())
            }
            .build()
        API = Retrofit.Builder()
            .baseUrl(base)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(REPerformanceAPI::class.java)
    }

    /**
     * The text to show for an error: a WarnUserException's own message, the "message" of an error
     * response's JSON body, a connection error, else the given default.
     */
    @JvmStatic
    fun getErrorMessage(context: Context?, error: Throwable, defaultMessage: String?): String? = when (error) {
        is WarnUserException -> error.message
        is HttpException -> try {
            Gson().fromJson(error.response().errorBody()?.string(), JsonObject::class.java)
                ?.get("message")?.asString ?: defaultMessage
        } catch (e: Exception) {
            defaultMessage
        }
        is IOException -> context?.getString(R.string.error_connection) ?: defaultMessage
        else -> defaultMessage
    }
}
