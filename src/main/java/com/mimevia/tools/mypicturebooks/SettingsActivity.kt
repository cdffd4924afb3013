/*
 * Shows a settings screen whose three check boxes save string flags in the app's default shared
 * preferences, and whose button saves a read-only flag and closes the screen. onCreate binds the
 * views, attaches the listeners that write on each change, and then sets the boxes from the stored
 * values. The writers and the reader must use the same keys and strings.
 */
package com.mimevia.tools.mypicturebooks

import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import androidx.appcompat.app.AppCompatActivity

class SettingsActivity : AppCompatActivity() {

    companion object {
    }

    private lateinit var bSettingStartReadOnly: Button
    private lateinit var cbTextBig: CheckBox
    private lateinit var cbShowZoomIcon: CheckBox
    private lateinit var cbAllowRotation: CheckBox

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        bindViews()
        setOnClickListeners()
        // Runs after the listeners are attached, so a box this turns on fires its listener and
        // writes the same value back. Boxes left off fire nothing.
        loadContentFromPrefs()
    }

    private fun bindViews() {
        bSettingStartReadOnly = findViewById(R.id.bSettingStartReadOnly)
        cbTextBig = findViewById(R.id.cbTextBig)
        cbShowZoomIcon = findViewById(R.id.cbShowZoomIcon)
        cbAllowRotation = findViewById(R.id.cbAllowRotation)
    }

    private fun setOnClickListeners() {
        val settings = PreferenceManager.getDefaultSharedPreferences(this)
        // Only ever writes true, and nothing here clears the flag. apply saves in the background
        // while finish closes the screen.
        bSettingStartReadOnly.setOnClickListener { view: View ->
            settings.edit().putBoolean("KEY_READ_ONLY", true).apply()
            finish()
        }
        // Each box stores one of two strings, not a Boolean. loadContentFromPrefs compares against
        // the same strings.
        cbTextBig.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                settings.edit().putString("KEY_TEXT_SIZE", "BIG").apply()
            } else {
                settings.edit().putString("KEY_TEXT_SIZE", "NORMAL").apply()
            }
        }
        cbShowZoomIcon.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                settings.edit().putString("KEY_SHOW_ZOOM", "SHOWN").apply()
            } else {
                settings.edit().putString("KEY_SHOW_ZOOM", "HIDDEN").apply()
            }
        }
        cbAllowRotation.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                settings.edit().putString("KEY_ALLOW_ROTATION", "VALUE_ROTATION_ALLOWED").apply()
            } else {
                settings.edit().putString("KEY_ALLOW_ROTATION", "VALUE_ROTATION_NOT_ALLOWED").apply()
            }
        }
    }

    private fun loadContentFromPrefs() {
        val settings = PreferenceManager.getDefaultSharedPreferences(this)
        // A missing key or any other string leaves the box unchecked. For example, an absent
        // KEY_TEXT_SIZE reads as NORMAL, which is not BIG.
        cbTextBig.isChecked = settings.getString("KEY_TEXT_SIZE", "NORMAL") == "BIG"
        cbShowZoomIcon.isChecked = settings.getString("KEY_SHOW_ZOOM", "HIDDEN") == "SHOWN"
        cbAllowRotation.isChecked = settings.getString("KEY_ALLOW_ROTATION", "VALUE_ROTATION_NOT_ALLOWED") == "VALUE_ROTATION_ALLOWED"
    }
}
