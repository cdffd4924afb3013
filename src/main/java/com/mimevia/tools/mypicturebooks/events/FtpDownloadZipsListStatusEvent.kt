/*
 * Wraps one FtpDownloadZipsListStatus value, fixed at construction because the property is a val.
 */
package com.mimevia.tools.mypicturebooks.events

class FtpDownloadZipsListStatusEvent (val status: FtpDownloadZipsListStatus)
