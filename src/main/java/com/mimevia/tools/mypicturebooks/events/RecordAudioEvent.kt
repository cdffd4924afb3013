/*
 * Carries one non-null String, textWithPage, as its only payload.
 */
package com.mimevia.tools.mypicturebooks.events

class RecordAudioEvent(val textWithPage: String)
