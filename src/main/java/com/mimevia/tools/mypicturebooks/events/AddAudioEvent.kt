/*
 * Carries no fields, so the event's type alone is the signal.
 */
package com.mimevia.tools.mypicturebooks.events

class AddAudioEvent
