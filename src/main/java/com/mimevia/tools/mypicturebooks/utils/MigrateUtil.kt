/*
 * Provides a file copy that reports success, and a shared-preferences flag,
 * KEY_MIGRATION_DID_HAPPEN, that records a finished migration.
 */
package com.mimevia.tools.mypicturebooks.utils

import android.content.Context
import android.preference.PreferenceManager
import java.io.File

class MigrateUtil {

    companion object {

        /**
         * Returns true only when the source is an existing regular file and the copy, which
         * overwrites any destination, ends with the same length. A missing source gives false,
         * while exceptions from copyTo reach the caller.
         */
        fun copyFile(source: File, destination: File): Boolean {
            var result = false

            if (source.exists() && source.isFile) {
                val target = source.copyTo(destination, true)
                if (target.exists() && target.isFile && target.length() == source.length()) {
                    result = true
                }
            }

            return result
        }

        /**
         * Stays false until setMigrationHappened has stored true.
         */
        fun migrationHappened(context: Context) : Boolean {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            return prefs.getBoolean("KEY_MIGRATION_DID_HAPPEN", false)
        }

        fun setMigrationHappened(context: Context) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            prefs.edit().putBoolean("KEY_MIGRATION_DID_HAPPEN", true).apply()
        }

    }
}
