/*
 * Uploads a zipped book to the sharing service in the background and reports progress as
 * SharingBookEvent posts on the default EventBus. upload checks connectivity on the caller's
 * thread and posts a first status. It then launches a coroutine that gets a token for the app's
 * free slot when none is stored, sends the zip with that token as a multipart POST, and posts a
 * final event. The token is kept in AppStatus between calls: it is fetched once, reused on later
 * uploads, and cleared when the upload endpoint answers 404. In every post the first flag is true
 * while work goes on and false on the last one, which carries successUpload as the second flag.
 */
package com.mimevia.tools.mypicturebooks.utils

import android.content.Context
import com.mimevia.tools.mypicturebooks.R
import com.mimevia.tools.mypicturebooks.events.SharingBookEvent
import com.mimevia.tools.mypicturebooks.models.AppStatus
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import java.io.File

class BookUploader {
    companion object {
        /**
         * Shared scope on Dispatchers.Default, so the blocking execute() calls below run off the
         * caller's thread. Its supervisor job keeps it open after a failed upload.
         */
        private val defaultScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

        /**
         * Returns at once, and the outcome arrives only as events. context is used only for status
         * strings, both here and inside the coroutine.
         */
        fun upload(bookZip: File, context: Context) {
            val uniqueAppId = AppStatus.getUniqueAppId()
            val freeSlotId = AppStatus.getFreeSlotId()
            val uploadZipUrl =
                "https://sharing-service.example/sharing/process/$uniqueAppId/$freeSlotId"

            // When offline, one final event with both flags false is posted and nothing is
            // launched.
            if (!NetworkUtil.isOnline()) {
                EventBus.getDefault().post(
                    SharingBookEvent(
                        false,
                        false,
                        context.getString(R.string.no_internet)
                    )
                )
                return;
            }

            // The coroutine captures and changes statusMessage and successUpload, and whatever
            // they hold when it ends becomes the last event.
            var statusMessage: String = context.getString(R.string.collecting_files)
            var successUpload = false
            EventBus.getDefault().post(
                SharingBookEvent(
                    true,
                    false,
                    statusMessage
                )
            )

            // A failed connection or a token reply that can't be read ends the sharing as well.
            val failed = CoroutineExceptionHandler { _, _ ->
                EventBus.getDefault().post(SharingBookEvent(false, false, context.getString(R.string.upload_failed) + "[?]"))
            }
            // An exception thrown inside skips the post at the end of the block, so the handler's
            // event is the last one the listener sees.
            defaultScope.launch(failed) {
                val client = OkHttpClient()
                // An empty string means no token is stored yet.
                var token = AppStatus.getFreeSlotToken()

                if (token == "") {
                    val newDeviceUrl =
                        "https://sharing-service.example/sharing/new_device/$uniqueAppId/$freeSlotId"
                    val newDeviceRequest = Request.Builder()
                        .url(newDeviceUrl)
                        .get()
                        .build()

                    val newDeviceResponse = client.newCall(newDeviceRequest).execute()
                    val newDeviceResponseBody = newDeviceResponse.body
                    // A token comes only from a 200 reply with a body. A 200 without a body, or
                    // any other code, leaves token empty, which leads to the "[?]" message below.
                    if (newDeviceResponse.code == 200) {
                        if (newDeviceResponseBody != null) {
                            val obj = JSONObject(newDeviceResponseBody.string())
                            token = obj.getString("token")
                            AppStatus.setFreeSlotToken(token)
                        }
                    } else {
                        statusMessage = context.getString(R.string.upload_failed)
                    }
                    // Closed after either branch so the connection is released before the upload.
                    newDeviceResponse.close()
                }

                if (token != "") {
                    statusMessage = context.getString(R.string.uploading)
                    EventBus.getDefault().post(
                        SharingBookEvent(
                            true,
                            false,
                            statusMessage
                        )
                    )

                    var isLargeFile = false;
                    // length() counts bytes, so dividing by 1048576 gives MiB. A file of exactly
                    // 50 MiB still uploads, while a 60 MiB file (62914560 bytes) is refused and
                    // successUpload stays false.
                    if (bookZip.length() / 1048576.0 > 50) {
                        isLargeFile = true
                        statusMessage = context.getString(R.string.file_too_large_to_upload)
                    }

                    if (!isLargeFile) {
                        // The form holds two parts: the zip under "zip" with its own file name,
                        // and the token under "token".
                        val requestBuilder = MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart(
                                "zip", bookZip.name,
                                bookZip.asRequestBody(
                                    "application/zip".toMediaTypeOrNull()
                                )
                            )
                            .addFormDataPart("token", token)


                        val requestBody = requestBuilder.build()
                        val uploadRequest =
                            Request.Builder()
                                .url(uploadZipUrl)
                                .post(requestBody)
                                .build()

                        val uploadResponse = client.newCall(uploadRequest).execute()
                        if (uploadResponse.code == 404) {
                            // Clear the token so a new one is requested next time
                            AppStatus.setFreeSlotToken("")
                        }

                        // Only 200 counts as success. Any other code goes into the message, so a
                        // 500 reply gives upload_failed followed by "[500]".
                        successUpload = uploadResponse.code == 200
                        uploadResponse.close()
                        if (successUpload) {
                            statusMessage = context.getString(R.string.success)
                        } else {
                            statusMessage =
                                context.getString(R.string.upload_failed) + "[" + uploadResponse.code + "]"
                        }
                    }
                } else {
                    statusMessage = context.getString(R.string.upload_failed) + "[?]"
                }

                // Final event for every path that doesn't throw: success, a refused large file, a
                // failed reply or a missing token.
                EventBus.getDefault().post(
                    SharingBookEvent(
                        false,
                        successUpload,
                        statusMessage
                    )
                )
            }
        }
    }
}
