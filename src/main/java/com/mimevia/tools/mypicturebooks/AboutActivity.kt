/*
 * Shows the about screen: onCreate inflates the layout, binds the views, attaches click handlers
 * and fills in the version line. Each button builds an implicit Intent (compose mail, open an
 * app-store listing or open a web page) and hands it to the system, so the activity keeps no state
 * beyond its view references.
 */
package com.mimevia.tools.mypicturebooks

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.mimevia.tools.mypicturebooks.models.AppStatus

/**
 * Activity showing some information about this app and its author
 * Currently only text, and a few buttons linking to other apps and sites you might find interesting :)
 */
class AboutActivity : AppCompatActivity() {

    /**
     * All lateinit view fields are set only in bindViews; reading any of them before it runs
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var tvVersion: TextView
    private lateinit var bAboutSendFeedback: Button
    private lateinit var bAboutViewIdeaGorwr: Button
    private lateinit var bAboutViewSillyFace: Button
    private lateinit var bAboutViewUX: Button
    private lateinit var bAboutToTelegram: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        // bindViews must run before setOnClickListeners and the text assignment below, because
        // both read the lateinit fields.
        bindViews()
        setOnClickListeners()
        // On a device at API level 30 this reads as the app name, then "  / Android SDK 30 / ",
        // then the id from AppStatus.
        tvVersion .text = getString(R.string.app_name) +
                "  / Android SDK " + Build.VERSION.SDK_INT +
                " / " + AppStatus.getUniqueAppId()
    }

    /**
     * Function to bind the views
     */
    private fun bindViews() {
        tvVersion = findViewById(R.id.tvVersion)
        bAboutSendFeedback = findViewById(R.id.bAboutSendFeedback)
        bAboutViewIdeaGorwr = findViewById(R.id.bAboutViewIdeaGorwr)
        bAboutViewSillyFace = findViewById(R.id.bAboutViewSillyFace)
        bAboutViewUX = findViewById(R.id.bAboutViewUX)
        bAboutToTelegram = findViewById(R.id.bAboutToTwitter)
    }

    /**
     * Function for on-click action on each button
     */
    private fun setOnClickListeners() {
        bAboutSendFeedback.setOnClickListener {
            // ACTION_SENDTO with a mailto: URI limits the match to apps that handle mail, and the
            // subject arrives prefilled.
            val sendFeedbackIntent = Intent(Intent.ACTION_SENDTO)
            sendFeedbackIntent.data = Uri.parse("mailto:feedback@picturebooks.example")
            sendFeedbackIntent.putExtra(Intent.EXTRA_SUBJECT,
                    "Feedback My Picture Books")
            startActivity(sendFeedbackIntent)
        }
        bAboutViewIdeaGorwr.setOnClickListener {
            // A market: URI is resolved only by an installed app-store client, which opens the
            // listing for the given package id.
            val googlePlayIntent = Intent(Intent.ACTION_VIEW)
            googlePlayIntent.data = Uri.parse(
                    "market://details?id=com.example.tools.ideagrowr")
            // Without an app-store client the tap does nothing.
            try { startActivity(googlePlayIntent) } catch (e: ActivityNotFoundException) { }
        }
        bAboutViewSillyFace.setOnClickListener {
            val googlePlayIntent = Intent(Intent.ACTION_VIEW)
            googlePlayIntent.data = Uri.parse(
                    "market://details?id=com.example.games.toy")
            try { startActivity(googlePlayIntent) } catch (e: ActivityNotFoundException) { }
        }
        bAboutViewUX.setOnClickListener {
            val viewUXIntent = Intent(Intent.ACTION_VIEW)
            // CATEGORY_BROWSABLE restricts the match to activities that accept links opened from a
            // browser, such as a web browser for this https URI.
            viewUXIntent.addCategory(Intent.CATEGORY_BROWSABLE)
            viewUXIntent.data = Uri.parse("https://ux.example")
            startActivity(viewUXIntent)
        }
        bAboutToTelegram.setOnClickListener {
            val toTelegramIntent = Intent(Intent.ACTION_VIEW)
            toTelegramIntent.addCategory(Intent.CATEGORY_BROWSABLE)
            toTelegramIntent.data = Uri.parse("https://t.me/")
            startActivity(toTelegramIntent)
        }
    }

    /**
     * Default function to create overflow menu's
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returning true makes the inflated menu visible.
        menuInflater.inflate(R.menu.about, menu)
        return true
    }

    /**
     * Default function with an option to add actions to the menu options
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The settings item is reported as handled but does nothing; any other item gets the
            // default handling, such as Up navigation.
            R.id.action_settings -> true
            else -> super.onOptionsItemSelected(item)
        }
    }
}
