/*
 * Formats an epoch-millisecond time as text with SimpleDateFormat in the default time zone and
 * locale.
 */
package com.mimevia.tools.mypicturebooks.utils

import java.text.SimpleDateFormat
import java.util.Date

object DateUtil {
    fun getDateStringFromMilliseconds(milliSeconds: Long, dateFormat: String): String {
        val formattedDate: String;

        // An empty format falls back to "d-M-yyyy hh:mm", a 12-hour clock without an AM/PM marker.
        if (dateFormat == "") {
            formattedDate =  SimpleDateFormat("d-M-yyyy hh:mm")
                .format(Date(milliSeconds))
        } else {
            formattedDate =  SimpleDateFormat(dateFormat)
                .format(Date(milliSeconds))
        }

        return formattedDate
    }
}
