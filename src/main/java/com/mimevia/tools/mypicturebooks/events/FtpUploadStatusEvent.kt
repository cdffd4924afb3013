/*
 * Wraps one FtpUploadStatus value, which is read-only after construction.
 */
package com.mimevia.tools.mypicturebooks.events

class FtpUploadStatusEvent (val status: FtpUploadStatus)
