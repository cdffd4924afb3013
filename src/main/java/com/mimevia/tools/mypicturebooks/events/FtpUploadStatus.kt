/*
 * Nine status values for FtpUploadStatusEvent, spanning the login, zipping and upload stages.
 */
package com.mimevia.tools.mypicturebooks.events

enum class FtpUploadStatus {
    TASK_STARTED,
    SUCCESS,
    LOGIN_FAILED,
    LOGIN_SUCCESS,
    ZIP_FAILED,
    ZIP_SUCCESS,
    UPLOAD_FAILED,
    NO_INTERNET,
    NO_BOOK_TO_UPLOAD
}
