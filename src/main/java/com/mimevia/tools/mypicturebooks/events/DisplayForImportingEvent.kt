/*
 * The zip import dialog's onDismiss posts this on the default EventBus with display false.
 */
package com.mimevia.tools.mypicturebooks.events

class DisplayForImportingEvent (val display: Boolean)
