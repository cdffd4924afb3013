/*
 * Pairs a BUSY, SUCCESS or FAILED storing status with a non-null File.
 */
package com.mimevia.tools.mypicturebooks.events

import java.io.File

class LocalStoringStatusEvent (val status: StoringStatus, val file: File){
    enum class StoringStatus{
        BUSY,
        SUCCESS,
        FAILED
    }
}
