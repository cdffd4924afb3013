/*
 * Carries a single Int position naming the page row to move.
 */
package com.mimevia.tools.mypicturebooks.events

class MovePageRowDownEvent (val position: Int)
