/*
 * Carries a row position and a side String, and both are required.
 */
package com.mimevia.tools.mypicturebooks.events

class RemovePhotoEvent (val position: Int, val side: String)
