/*
 * Seven status values for FtpDownloadZipsListStatusEvent, with separate login and download
 * outcomes.
 */
package com.mimevia.tools.mypicturebooks.events

enum class FtpDownloadZipsListStatus {
    TASK_STARTED,
    SUCCESS,
    NO_ZIPS_FOUND,
    NO_INTERNET,
    LOGIN_FAILED,
    LOGIN_SUCCESS,
    DOWNLOAD_FAILED
}
