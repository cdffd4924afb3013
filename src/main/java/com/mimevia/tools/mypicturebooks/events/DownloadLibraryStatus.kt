/*
 * Enumerates the five status values a DownloadLibraryStatusEvent can carry.
 */
package com.mimevia.tools.mypicturebooks.events

enum class DownloadLibraryStatus {
    TASK_STARTED,
    SUCCESS,
    NO_RESPONSE,
    NO_BOOKS,
    NO_INTERNET
}
