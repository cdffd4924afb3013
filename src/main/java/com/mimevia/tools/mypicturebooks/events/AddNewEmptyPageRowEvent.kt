/*
 * Carries a single Int position for the empty page row request.
 */
package com.mimevia.tools.mypicturebooks.events

class AddNewEmptyPageRowEvent(val position: Int)
