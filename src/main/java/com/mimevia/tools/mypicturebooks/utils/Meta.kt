/*
 * Returns an identifier kept in default shared preferences under KEY_UUID. On the first call it is
 * built from a random UUID, the text ANDROIDSDK and the SDK level.
 */
package com.mimevia.tools.mypicturebooks.utils

import android.content.Context
import android.preference.PreferenceManager
import java.util.UUID

object Meta {

    fun getMeta(context: Context) : String {
        val uuid = UUID.randomUUID().toString() + "ANDROIDSDK" + android.os.Build.VERSION.SDK_INT
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val prefUuid = prefs.getString("KEY_UUID", "1")

        // The default "1" means nothing is stored yet. A UUID is generated on every call but saved
        // only in this case.
        if (prefUuid == "1") {
            prefs.edit().putString("KEY_UUID", uuid).apply()
            return uuid
        }
        return prefUuid.toString()
    }
}
