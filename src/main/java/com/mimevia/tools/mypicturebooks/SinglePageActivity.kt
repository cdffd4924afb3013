/*
 * Shows one side of one page of the current book full screen, or the book's cover, with that
 * side's image, text and audio button, and lets the reader step side by side through the book.
 * Where the reader is lives in three fields: position, isLeft and isCover. onCreate seeds them
 * from the intent and the page buttons change them. After every change, loadPageVars derives the
 * image, audio and text values from the Book, then loadImage, loadText and the visibility helpers
 * redraw from those values. A shared preference decides whether text, audio and page buttons show,
 * and the options menu toggles it and swaps its icon to match.
 */
package com.mimevia.tools.mypicturebooks

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider

import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.mimevia.tools.mypicturebooks.models.Book

import java.io.File

class SinglePageActivity : AppCompatActivity() {


    private lateinit var tvSinglePageText: TextView
    private lateinit var bSinglePageAudio: Button
    private lateinit var bPreviousPage: Button
    private lateinit var bNextPage: Button
    private lateinit var singlePageToolbar: Toolbar

    /**
     * Taken from MyApplication in onCreate; every page lookup indexes its pages() list by
     * position.
     */
    private var book: Book? = null
    /**
     * Index into pages(); isLeft picks the side, and while isCover is true the cover is shown
     * instead and position is left unchanged.
     */
    private var position = 0
    /**
     * These three hold values derived by loadPageVars for the side currently shown, and an empty
     * string means there is nothing to show or play.
     */
    private var photoUri = ""
    private var text = ""
    private var audioUri = ""
    private var isCover = false
    private var isLeft = true


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Read before setContentView because the chosen side's layout type decides which layout
        // gets inflated.
        isLeft = intent.getBooleanExtra("INTENT_IS_LEFT", true)

        position = intent.getIntExtra("INTENT_BOOK", 0)
        isCover = intent.getBooleanExtra("INTENT_IS_COVER", false)

        book = MyApplication.getCurrentBook()
        if (isLeft) {
            // Only the value "outDown" picks activity_single_page_out, and any other value picks
            // the default layout; the layout is chosen once here, since later page turns do not
            // inflate again.
            val type = book?.pages()?.get(position)?.leftLayout.toString()
            if (type == "outDown") {
                setContentView(R.layout.activity_single_page_out)
            } else {
                setContentView(R.layout.activity_single_page)
            }

        } else {
            val type = book?.pages()?.get(position)?.rightLayout.toString()
            if (type == "outDown") {
                setContentView(R.layout.activity_single_page_out)
            } else {
                setContentView(R.layout.activity_single_page)
            }
        }

        // Binding must come before setSupportActionBar and before any helper below touches the
        // lateinit views.
        bindViews()
        setSupportActionBar(singlePageToolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Full sensor rotation is allowed only when the preference holds VALUE_ROTATION_ALLOWED,
        // so a missing key locks the screen to landscape.
        requestedOrientation = if (sharedPreferences.getString("KEY_ALLOW_ROTATION", "VALUE_ROTATION_NOT_ALLOWED") == "VALUE_ROTATION_ALLOWED") {
            ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        } else {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }

        // The position and cover flag are published to MyApplication here and again after every
        // page turn, so they stay in step with the page shown.
        MyApplication.setJustReturnedSinglePage(true)
        MyApplication.setCurrentBookPosition(position)
        MyApplication.setIsCover(isCover)

        // loadPageVars must run first because the image, text and visibility helpers read the
        // fields it sets; showOrHidePageButtons runs last because hiding media also hides the page
        // buttons, and it then sets them again by position.
        loadPageVars()
        loadImage()
        loadText()
        setOnClickListeners()
        invalidateOptionsMenu()
        showMediaBySharedPrefs(sharedPreferences.getString("KEY_SHOW_MEDIA", "VALUE_SHOW_MEDIA_TRUE"))
        showOrHidePageButtons()

    }

    private fun bindViews() {
        tvSinglePageText = findViewById(R.id.tvSinglePageText)
        bSinglePageAudio = findViewById(R.id.bSinglePageAudio)
        bPreviousPage = findViewById(R.id.bPreviousPage)
        bNextPage = findViewById(R.id.bNextPage)
        singlePageToolbar = findViewById(R.id.singlePageToolbar)
    }

    private fun loadText() {
        tvSinglePageText.text = text
    }

    private fun setOnClickListeners() {
        // Audio plays only when the current side has an audio URI.
        bSinglePageAudio.setOnClickListener {
            if (audioUri != "") {
                MyApplication.playSound(audioUri)
            }
        }

        bPreviousPage.setOnClickListener {
            toPreviousPage()
        }

        bNextPage.setOnClickListener {
            toNextPage()
        }
    }

    /**
     * The previous button is gone only on the cover at position 0, and the next button is gone
     * only on the right side of the last page; with a book of 3 pages that is position 2 with
     * isLeft false, and with no book the last position counts as 1.
     */
    private fun showOrHidePageButtons() {
        if (position == 0 && isCover) {
            bPreviousPage.visibility = View.GONE
        } else {
            bPreviousPage.visibility = View.VISIBLE
        }

        if (position == (book?.pages()?.size?.minus(1) ?: 1) && !isLeft) {
            bNextPage.visibility = View.GONE
        } else {
            bNextPage.visibility = View.VISIBLE
        }
    }

    /**
     * Moves one side forward: from the cover to the left side, from a left side to the right side
     * of the same page, and from a right side to the left side of position + 1.
     */
    private fun toNextPage() {
        val lastPosition = book?.pages()?.size?.minus(1) ?: 1
        // On the right side of the last page this check fails and nothing moves, though the views
        // still reload.
        if (position < lastPosition || isLeft) {
            // Leaving the cover lands on the left side of the stored position without incrementing
            // it.
            if (isCover) {
                isCover = false
                isLeft = true
            } else if (isLeft) {
                isLeft = false
            } else {
                isLeft = true
                position++
            }
        }

        loadPageVars()
        loadImage()
        loadText()
        showMediaBySharedPrefs(PreferenceManager.getDefaultSharedPreferences(this).getString("KEY_SHOW_MEDIA", "VALUE_SHOW_MEDIA_TRUE"))
        showOrHidePageButtons()

        MyApplication.setCurrentBookPosition(position)
        MyApplication.setIsCover(isCover)
    }

    /**
     * Moves one side back: from the left side of page 0 to the cover, from a left side to the
     * right side of the previous page, and from a right side to the left side of the same page;
     * for example, position 2 left becomes position 1 right.
     */
    private fun toPreviousPage() {
        if (position == 0 && isLeft) {
            isCover = true
            isLeft = false
        } else if (isLeft) {
            isLeft = false
            position--
        } else {
            isLeft = true
        }

        loadPageVars()
        loadImage()
        loadText()
        showMediaBySharedPrefs(PreferenceManager.getDefaultSharedPreferences(this).getString("KEY_SHOW_MEDIA", "VALUE_SHOW_MEDIA_TRUE"))
        showOrHidePageButtons()

        MyApplication.setCurrentBookPosition(position)
        MyApplication.setIsCover(isCover)
    }

    /**
     * Reads from the cover fields or from the current page's left or right fields; the cover has
     * no text, so text is empty there.
     */
    private fun loadPageVars() {
        photoUri = if (isCover) {
            book?.coverURIString.toString()
        } else {
            if (isLeft) {
                book?.pages()?.get(position)?.leftURIString.toString()
            } else {
                book?.pages()?.get(position)?.rightURIString.toString()
            }
        }

        audioUri = if (isCover) {
            book?.coverAudioURI.toString()
        } else {
            if (isLeft) {
                book?.pages()?.get(position)?.leftPageAudioUri.toString()
            } else {
                book?.pages()?.get(position)?.rightPageAudioUri.toString()
            }
        }

        text = if (isCover) {
            ""
        } else {
            if (isLeft) {
                book?.pages()?.get(position)?.leftText.toString()
            } else {
                book?.pages()?.get(position)?.rightText.toString()
            }
        }
    }

    private fun loadImage() {
        val photoView = findViewById<SubsamplingScaleImageView>(R.id.photo_view)
        // With no image URI the view keeps whatever image it showed last.
        if (photoUri != "") {
            // Caps zoom so the image is never enlarged below 60 dpi, and EXIF orientation shows
            // photos turned the way they were taken.
            photoView.setMinimumDpi(60)
            photoView.setImage(ImageSource.uri(photoUri))
            photoView.orientation = SubsamplingScaleImageView.ORIENTATION_USE_EXIF
            photoView.isQuickScaleEnabled
        }
    }

    override fun onBackPressed() {
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            R.id.showMedia -> toggleShowMedia()
            R.id.sharePage -> share()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * messageId is a string resource, resolved through this activity.
     */
    fun toast(context: Context, messageId: Int) {
        Toast.makeText(context, this.getString(messageId), Toast.LENGTH_SHORT).show()
    }

    /**
     * Flips KEY_SHOW_MEDIA between its true and false values and redraws with the new value; a
     * toast appears only when this side has neither text nor audio, because then the toggle
     * changes nothing visible.
     */
    private fun toggleShowMedia() {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Stays true unless the first branch turns media off.
        var mediaValue = "VALUE_SHOW_MEDIA_TRUE"

        if (sharedPreferences.getString("KEY_SHOW_MEDIA", "VALUE_SHOW_MEDIA_TRUE") == "VALUE_SHOW_MEDIA_TRUE") {
            invalidateOptionsMenu()
            sharedPreferences.edit().putString("KEY_SHOW_MEDIA", "VALUE_SHOW_MEDIA_FALSE").apply()
            mediaValue = "VALUE_SHOW_MEDIA_FALSE"
            if (text == "" && audioUri == "") {
                toast(this, R.string.toastNotShowingTextAudio)
            }
        } else {
            sharedPreferences.edit().putString("KEY_SHOW_MEDIA", "VALUE_SHOW_MEDIA_TRUE").apply()
            if (text == "" && audioUri == "") {
                toast(this, R.string.toastShowingTextAudio)
            }
        }

        showMediaBySharedPrefs(mediaValue)
        // This call restores the page buttons that showMediaBySharedPrefs hid, and
        // invalidateOptionsMenu reruns onPrepareOptionsMenu so the icon matches the stored value.
        showOrHidePageButtons()
        invalidateOptionsMenu()
    }

    /**
     * Any value other than VALUE_SHOW_MEDIA_TRUE, including null, hides the text, the audio button
     * and both page buttons.
     */
    private fun showMediaBySharedPrefs(showMedia: String?) {
        if(showMedia == "VALUE_SHOW_MEDIA_TRUE") {
            showMediaIfContent()
        } else {
            tvSinglePageText.visibility = View.GONE
            bSinglePageAudio.visibility = View.GONE
            bNextPage.visibility = View.GONE
            bPreviousPage.visibility = View.GONE
        }
    }

    /**
     * Each control shows only when the current side has content for it, and the page buttons then
     * follow position.
     */
    private fun showMediaIfContent() {
        if (text != "") {
            tvSinglePageText.visibility = View.VISIBLE
        } else {
            tvSinglePageText.visibility = View.GONE
        }
        if (audioUri != "") {
            bSinglePageAudio.visibility = View.VISIBLE
        } else {
            bSinglePageAudio.visibility = View.GONE
        }
        showOrHidePageButtons()
    }

    /**
     * Sends the current side's image through a chooser: photoUri is opened as a file path and
     * copied over any earlier page.png in the cache. The FileProvider authority must match a
     * provider declared for the app, and the flag grants the receiving app read access.
     */
    private fun share() {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "image/jpeg"
        val file = File(photoUri)
        // Copy into the cache dir so the FileProvider can expose it
        val newFile = File(cacheDir, "page.png")
        file.copyTo(newFile, true)
        val uri = FileProvider.getUriForFile(this, packageName + ".fileprovider", newFile)
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(intent, this.getString(R.string.shareImage)))
    }

    /**
     * With density 2.0, normal size gives 18sp text with 20px padding, and any other value gives
     * 26sp text with 32px padding.
     */
    private fun setTextSize() {
        val scale: Float = this.resources.displayMetrics.density
        val isNormal = PreferenceManager.getDefaultSharedPreferences(this).getString("KEY_TEXT_SIZE", "NORMAL") == "NORMAL"

        if (isNormal) {
            val padding = (10 * scale).toInt()
            tvSinglePageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            tvSinglePageText.setPadding(padding, padding, padding, padding)

        } else {
            val padding = (16 * scale).toInt()
            tvSinglePageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26f)
            tvSinglePageText.setPadding(padding, padding, padding, padding)
        }
    }

    /**
     * Sticky immersive mode hides the status and navigation bars, and they return only briefly on
     * a swipe.
     */
    private fun hideSystemUI() {
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.single_page, menu)
        return true
    }

    /**
     * The icon names the action a tap will take: ic_unsee while media shows and ic_see while it is
     * hidden.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val showMedia = menu.findItem(R.id.showMedia)
        when (PreferenceManager.getDefaultSharedPreferences(this).getString("KEY_SHOW_MEDIA", "VALUE_SHOW_MEDIA_TRUE")) {
            "VALUE_SHOW_MEDIA_TRUE" -> showMedia.setIcon(R.drawable.ic_unsee)
            else -> showMedia.setIcon(R.drawable.ic_see)
        }
        return true
    }

    /**
     * Runs on every resume, not only at creation, so the bars are hidden again and the text size
     * follows any change to KEY_TEXT_SIZE made while the activity was away.
     */
    override fun onResume() {
        hideSystemUI()
        setTextSize()
        super.onResume()
    }
}
