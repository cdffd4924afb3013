/*
 * Enumerates the six status values an FtpDownloadZipStatusEvent can carry.
 */
package com.mimevia.tools.mypicturebooks.events

enum class FtpDownloadZipStatus {
    TASK_STARTED,
    DOWNLOAD_SUCCESS,
    LOGIN_FAILED,
    LOGIN_SUCCESS,
    NO_INTERNET,
    DOWNLOAD_FAILED
}
