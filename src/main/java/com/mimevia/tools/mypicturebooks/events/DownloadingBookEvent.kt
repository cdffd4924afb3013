/*
 * Carries one flag telling receivers whether to show the progress bar.
 */
package com.mimevia.tools.mypicturebooks.events

class DownloadingBookEvent (val showProgressBar: Boolean)
