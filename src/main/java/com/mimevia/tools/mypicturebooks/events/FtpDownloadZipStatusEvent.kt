/*
 * Wraps one FtpDownloadZipStatus; the status is required and has no default.
 */
package com.mimevia.tools.mypicturebooks.events

class FtpDownloadZipStatusEvent (val status: FtpDownloadZipStatus)
