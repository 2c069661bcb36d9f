package com.pi.reperformance.vimeo

import android.app.ProgressDialog
import android.content.Context
import com.annimon.stream.Optional
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.pi.reperformance.network.NetworkManager
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody

/**
 * Uploads to Vimeo, which answers with the new video's URI ("/videos/{id}").
 */
object Vimeo {
    private const val UPLOAD_URL = "https://api.vimeo.com/me/videos"

    /** The outcome of one upload: the video's Vimeo id, when Vimeo gave one. */
    class Upload(val video: LocalVideo, val vimeoId: Optional<String>)

    /**
     * Uploads the videos one after another, emitting each outcome; the dialog counts the videos
     * done.
     */
    @JvmStatic
    fun uploadVideos(context: Context, videos: List<LocalVideo>, progress: ProgressDialog): Observable<Upload> {
        progress.max = videos.size
        return Observable.fromIterable(videos)
            .concatMap { video -> Observable.fromCallable { upload(context, video) }.subscribeOn(Schedulers.io()) }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { progress.incrementProgressBy(1) }
    }

    private fun upload(context: Context, video: LocalVideo): Upload {
        val bytes = context.contentResolver.openInputStream(video.uri)!!.use { it.readBytes() }
        val request = Request.Builder()
            .url(UPLOAD_URL)
            .post(RequestBody.create(MediaType.get("video/mp4"), bytes))
            .build()
        NetworkManager.httpClient.newCall(request).execute().use { response ->
            check(response.isSuccessful) { "Vimeo refused the upload (${response.code()})" }
            val answer = JsonParser.parseString(response.body()!!.string()) as JsonObject
            val uri = answer.get("uri")?.asString
            return Upload(video, Optional.ofNullable(uri?.substringAfterLast('/')?.takeIf { it.isNotEmpty() }))
        }
    }
}
