/*
 * Carries one Int position naming the row to remove.
 */
package com.mimevia.tools.mypicturebooks.events

class RemoveRowEvent(val position: Int)
