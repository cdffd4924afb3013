/*
 * Every argument has a default, and success is private, so receivers can read only showProgressBar
 * and text.
 */
package com.mimevia.tools.mypicturebooks.events

class SharingBookEvent constructor(val showProgressBar: Boolean = true, private val success: Boolean = true, val text: String = "") {
}
