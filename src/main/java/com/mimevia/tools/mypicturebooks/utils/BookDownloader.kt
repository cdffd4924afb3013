package com.mimevia.tools.mypicturebooks.utils

import android.content.Context
import android.widget.Toast

import com.mimevia.tools.mypicturebooks.R
import com.mimevia.tools.mypicturebooks.events.DownloadingBookEvent
import com.mimevia.tools.mypicturebooks.events.ImportBookFromDownloadedFileEvent

import java.io.File

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.Request

import okio.buffer
import okio.sink

import org.greenrobot.eventbus.EventBus

class BookDownloader {

    companion object {

        // The supervisor job keeps the scope open after a failed download.
        private val defaultScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

        fun download(url: String, context: Context) {
            // A full url is used as given; a library path is placed right after the host, so it
            // has to start with "/".
            val urlWithMeta = if (url.startsWith("http", ignoreCase = true)) url else "https://books.example${url}/${Meta.getMeta(context)}"

            // When offline only a toast is shown and nothing is posted, so no closing
            // DownloadingBookEvent(false) is needed.
            if (NetworkUtil.isOnline()) {
                EventBus.getDefault().post(DownloadingBookEvent(true))
            } else {
                Toast.makeText(context, context.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                return
            }

            // execute() below blocks, so the request runs off the main thread. A failed connection
            // ends the downloading state too.
            val failed = CoroutineExceptionHandler { _, _ -> EventBus.getDefault().post(DownloadingBookEvent(false)) }
            defaultScope.launch(failed) {
                val client = OkHttpClient().newBuilder()
                    .connectionSpecs(listOf(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS))
                    .build()

                val request: Request = Request.Builder()
                    .url(urlWithMeta)
                    .build()

                val response = client.newCall(request)
                    .execute()

                val responseBody = response.body
                val responseCode = response.code

                // The name is fixed, so each download replaces the previous file in the cache. A
                // failed download must not leave the previous file to be imported again.
                val outputFile = File(context.cacheDir, "downloaded.zip")
                outputFile.delete()

                // Only a 2xx response with a body is written to disk.
                if(responseCode in 200..299) {
                    if(responseBody != null) {
                        val source = responseBody.source()
                        response.use { outputFile.sink().buffer().use { sink -> sink.writeAll(source) } }
                    }
                }


                response.close()

                // Both branches post DownloadingBookEvent(false) so the downloading state always
                // ends, after the import event when there is a file.
                if(outputFile.exists()) {
                    EventBus.getDefault().post(ImportBookFromDownloadedFileEvent(outputFile))
                    EventBus.getDefault().post(DownloadingBookEvent(false))
                } else {
                    EventBus.getDefault().post(DownloadingBookEvent(false))
                }
            }
        }
    }
}
