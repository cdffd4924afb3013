/*
 * Wraps one DownloadLibraryStatus value so subscribers can branch on it.
 */
package com.mimevia.tools.mypicturebooks.events

class DownloadLibraryStatusEvent (val status: DownloadLibraryStatus)
