/*
 * Carries one Boolean telling receivers whether progress should be visible.
 */
package com.mimevia.tools.mypicturebooks.events

class UpdateProgressVisibilityEvent(val isVisible: Boolean)
