/*
 * Carries one Int position, and the class does no bounds checking itself.
 */
package com.mimevia.tools.mypicturebooks.events

class SwitchPagesEvent (val position: Int)
