/*
 * Shows one book as a flip-through sequence of pages and routes the reader's gestures to dialogs,
 * a zoomed single-page screen and export. onCreate fixes the orientation and loads the Book by the
 * id from the launching Intent. onResume rebuilds the adapter list as a leading cover entry, then
 * the stored pages, then a closing entry, so flip position k shows pages()[k-1]. The current
 * position is kept in three places (instance state, the CURRENT_PAGE preference and values held in
 * MyApplication after a zoom), and onResume picks among them. Export results arrive as EventBus
 * events between onStart and onStop and end in a share chooser.
 */
package com.mimevia.tools.mypicturebooks

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import com.activeandroid.Model
import com.mimevia.tools.mypicturebooks.controller.CreateBookCache
import com.mimevia.tools.mypicturebooks.dialogs.DialogPageActions
import com.mimevia.tools.mypicturebooks.dialogs.DialogShareBook
import com.mimevia.tools.mypicturebooks.events.LocalStoringStatusEvent
import com.mimevia.tools.mypicturebooks.models.AppStatus
import com.mimevia.tools.mypicturebooks.models.Book
import com.mimevia.tools.mypicturebooks.models.Page
import com.mimevia.tools.mypicturebooks.utils.Exporter

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import se.emilsjolander.flipview.FlipView
import se.emilsjolander.flipview.OverFlipMode

import uk.co.ribot.easyadapter.EasyAdapter

/**
 * Activity to display pages of a book in a FlipView, using an EasyAdapter
 */
class BookViewActivity : AppCompatActivity(),
        View.OnClickListener, FlipView.OnOverFlipListener,
        DialogShareBook.ShareBookListener,
        DialogPageActions.GoToBookmarkListener {

    /**
     * Taken from the BookId extra, defaulting to 1 when the extra is absent; it is also passed on
     * to the edit screen.
     */
    private var bookId: Long? = null
    private lateinit var flipView: FlipView
    /**
     * Page restored from instance state in onCreate; onResume uses it only when the CURRENT_PAGE
     * preference holds -1.
     */
    private var flipperPosition = 0
    /**
     * Loaded once in onCreate; the zoom, share, store and page-action paths all do nothing while
     * it is null.
     */
    private var thisBook: Book? = null
    private var bookPresenter: BookCollectionPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Rotation follows the sensor only when the preference holds VALUE_ROTATION_ALLOWED; a
        // missing or different value locks the screen to landscape.
        val allowRotation = PreferenceManager.getDefaultSharedPreferences(this).getString("KEY_ALLOW_ROTATION",
                "VALUE_ROTATION_NOT_ALLOWED") == "VALUE_ROTATION_ALLOWED"
        requestedOrientation = if (allowRotation) {
            ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        } else {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        // A non-null bundle means the activity is being recreated, for example after rotation, so
        // the page saved in onSaveInstanceState is restored.
        if (savedInstanceState != null) {
            flipperPosition = savedInstanceState.getInt("CURRENT_PAGE")
        }
        setContentView(R.layout.activity_flip)
        bookId = intent.getLongExtra("BookId", 1)
        flipView = findViewById(R.id.flip_view)
        bookId?.let { thisBook = Model.load(Book::class.java, it) }
        hideSystemUI()
    }

    /**
     * Immersive sticky mode hides the status and navigation bars, which reappear only briefly on
     * an edge swipe; the LAYOUT flags keep the content laid out as if the bars were absent, so the
     * pages do not shift when the bars show.
     */
    private fun hideSystemUI() {
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    fun toast(context: Context, messageId: Int) {
        Toast.makeText(context, getString(messageId), Toast.LENGTH_SHORT).show()
    }

    /**
     * Overrides from the dialog listener interfaces; both do nothing while no book is loaded.
     */
    override fun downloadBookZip() {
        thisBook?.let { storeBook() }
    }

    override fun shareBookLink() {
        thisBook?.let { shareBook() }
    }

    /**
     * Lets a dialog ask for immersive mode to be reapplied.
     */
    override fun keepHidingSystemUI() {
        hideSystemUI()
    }

    /**
     * Regaining focus, for example after a dialog or the chooser closes, is the point where the
     * system bars must be hidden again.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            hideSystemUI()
        }
    }

    override fun onToPageSelected(position: Int) {
        flipView.flipTo(position)
    }

    /**
     * Flip position 0 is the leading cover entry, so the stored page at flip position p is
     * pages()[p - 1]; at position 3 this zooms pages()[2].
     */
    override fun onZoomLeft() {
        zoomImage(flipView.currentPage - 1, true)
    }

    override fun onZoomRight() {
        zoomImage(flipView.currentPage - 1, false)
    }

    /**
     * The cover has no index in pages(); 0 is passed, and isCover makes zoomImage use the book's
     * cover fields instead.
     */
    override fun onZoomCover() {
        zoomImage(0, false, true)
    }

    override fun onCloseBook() {
        finish()
    }

    fun longPressCover() = thisBook?.let {
        toPageActions(isCover = true)
    }

    fun longPressPage(isLeft: Boolean) = toPageActions(isLeft)

    override fun onClick(view: View) {
    }

    /**
     * Function to call the activity which handles a zoomed in page.
     */
    private fun zoomImage(position: Int, isLeft: Boolean, isCover: Boolean = false) {
        // Image, audio and text are all picked by the same rule: the cover fields when isCover is
        // set, otherwise the left or right side of pages()[position]. Unless isCover is set,
        // position must be a valid index into pages().
        thisBook?.let {
            val imageUri = if (isCover) {
                it.coverURIString
            } else {
                if (isLeft) {
                    it.pages()[position].leftURIString
                } else {
                    it.pages()[position].rightURIString
                }
            }
            val audioUri = if (isCover) {
                it.coverAudioURI
            } else {
                if (isLeft) {
                    it.pages()[position].leftPageAudioUri
                } else {
                    it.pages()[position].rightPageAudioUri
                }
            }
            // The cover carries no text, so an empty string is sent.
            val text = if (isCover) {
                ""
            } else {
                if (isLeft) {
                    it.pages()[position].leftText
                } else {
                    it.pages()[position].rightText
                }
            }
            // The book itself is handed over through MyApplication, not the Intent; only the URIs,
            // text, page index and side flags travel as extras.
            MyApplication.setCurrentBook(it)
            val goToSinglePage = Intent(this, SinglePageActivity::class.java)
            goToSinglePage.putExtra("INTENT_PHOTO_URI", imageUri)
            goToSinglePage.putExtra("INTENT_AUDIO_URI", audioUri)
            goToSinglePage.putExtra("INTENT_TEXT", text)
            // INTENT_BOOK carries the index into pages(), or 0 for the cover.
            goToSinglePage.putExtra("INTENT_BOOK", position)
            goToSinglePage.putExtra("INTENT_IS_LEFT", isLeft)
            goToSinglePage.putExtra("INTENT_IS_COVER", isCover)
            startActivity(goToSinglePage)
        }
    }

    /**
     * Function to go to the CreateBook page (edit this book), via the overflow menu
     */
    fun goToEditMethod(view: View) {
        // The edit screen receives this book's id under the same BookId key.
        val goToDetail = Intent(this, CreateBookActivity::class.java)
        goToDetail.putExtra("BookId", bookId)
        startActivity(goToDetail)
    }

    /**
     * Function to show a dialog with the option to go to a specific page
     */
    fun toPageDialog(view: View) = toPageActions(isCover = flipView.currentPage == 0)

    /**
     * Function to simply call the flipView function to go to the first page
     */
    fun toFirstPage() {
        flipView.flipTo(0)
    }

    /**
     * Dialog to offer the options to send the website link, or create a zip locally
     */
    fun toShareBookDialog() {
        // The link is built from the unique app id and a free slot id taken from AppStatus. It is
        // passed to the dialog as a fragment argument under SHARE_BOOK_URL_KEY, so it survives the
        // dialog being recreated.
        val shareBookUrl = "https://picturebooks.example/sharing/view/" +
                "${AppStatus.getUniqueAppId()}/${AppStatus.getFreeSlotId()}/"

        val downloadDialog = DialogShareBook()
        val downloadArguments = Bundle()
        downloadArguments.putString("SHARE_BOOK_URL_KEY", shareBookUrl)
        downloadDialog.arguments = downloadArguments
        downloadDialog.show(supportFragmentManager, "shareBookDialog")
    }

    /**
     * Function to allow a few actions on the selected page
     */
    private fun toPageActions(isLeft: Boolean = false, isCover: Boolean = false) {
        // In read-only mode the long press does nothing; the preference defaults to false, so the
        // dialog opens unless the preference is set.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("KEY_READ_ONLY", false)) {
            thisBook?.let {
                val pageActionsDialog = DialogPageActions()
                val pageToShow = Bundle()
                pageToShow.putLong("BOOK_ID_KEY", it.id)
                // The dialog receives the raw flip position, which counts the leading cover entry,
                // not an index into pages().
                pageToShow.putInt("CURRENT_POSITION_KEY", flipView.currentPage)
                pageToShow.putBoolean("ON_COVER_KEY", isCover)
                pageActionsDialog.arguments = pageToShow
                pageActionsDialog.show(supportFragmentManager, "selectPageDialog")
            }
        }
    }

    /**
     * Default function to create overflow menu's
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.flip, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Default function with an option to add actions to the menu options
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_settings -> {
                hideSystemUI()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Default function to keep the current page number in the instance state
     */
    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        // onCreate restores this value into flipperPosition when the activity is recreated.
        savedInstanceState.putInt("CURRENT_PAGE", flipView.currentPage)
        super.onSaveInstanceState(savedInstanceState)
    }

    /**
     * Function to share this book via the Exporter.
     * Storage permissions are requested first when needed.
     */
    private fun shareBook() {
        // From API 23 the storage permissions are granted at runtime; below that they are granted
        // at install from the manifest, so the share runs directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permissionList = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
            // Both permissions must already be granted; otherwise a request is made and this call
            // ends without sharing.
            if (this.checkSelfPermission(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED &&
                    this.checkSelfPermission(
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED) {
                shareBookWithPermission()
            } else {
                // The rationale flag is true after an earlier denial, so a toast explains why the
                // system prompt is appearing again.
                if (this.shouldShowRequestPermissionRationale(
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ) ||
                        this.shouldShowRequestPermissionRationale(
                                Manifest.permission.READ_EXTERNAL_STORAGE
                        )) {
                    toast(this, R.string.permission_required)
                }
                // Request code 350 identifies the result callback; the prompt runs asynchronously.
                this.requestPermissions(permissionList, 350)
            }
        } else {
            shareBookWithPermission()
        }
    }

    /**
     * Function to store this book locally via the Exporter.
     * Storage permissions are requested first when needed.
     */
    private fun storeBook() {
        // Same permission flow and request code as shareBook, but it ends in
        // storeBookWithPermission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permissionList = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
            if (this.checkSelfPermission(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED &&
                    this.checkSelfPermission(
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED) {
                storeBookWithPermission()
            } else {
                if (this.shouldShowRequestPermissionRationale(
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ) ||
                        this.shouldShowRequestPermissionRationale(
                                Manifest.permission.READ_EXTERNAL_STORAGE
                        )) {
                    toast(this,R.string.permission_required)

                }
                this.requestPermissions(permissionList, 350)
            }
        } else {
            storeBookWithPermission()
        }
    }

    /**
     * Function to simply call the Exporter storeSingleBook function.
     */
    private fun storeBookWithPermission() {
        thisBook?.let {
            Exporter.storeSingleBook(it)
        }
    }

    /**
     * Function to simply call the Exporter shareSingleBook function.
     */
    private fun shareBookWithPermission() {
        thisBook?.let {
            Exporter.shareSingleBook(it)
        }
    }

    /**
     * EventBus callback for the storing status of a book.
     * On SUCCESS, creates a chooser to let the user send the file somewhere, shared through
     * the file provider with read and write URI permissions granted.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLocalStoringStatusEvent(event: LocalStoringStatusEvent) {
        when (event.status) {
            LocalStoringStatusEvent.StoringStatus.SUCCESS -> {
                Toast.makeText(this, getString(R.string.toastDownloadSuccess),
                        Toast.LENGTH_SHORT).show()
                // The authority must equal the one declared for the FileProvider in the manifest,
                // or getUriForFile throws IllegalArgumentException; event.file must also lie
                // inside a path that provider exposes.
                val fileUri = FileProvider.getUriForFile(
                        applicationContext,
                        packageName + ".fileprovider",
                        event.file
                )
                PreferenceManager.getDefaultSharedPreferences(this).edit().putString("KEY_LAST_STORED", event.file.name).apply()
                val emailIntent = Intent(Intent.ACTION_SEND)
                emailIntent.type = "text/html"
                emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(""))
                emailIntent.setDataAndType(fileUri, contentResolver.getType(fileUri))
                // Assigning flags replaces any earlier ones; the grant flags let the receiving app
                // open the content URI without holding a storage permission of its own.
                emailIntent.flags = (Intent.FLAG_GRANT_READ_URI_PERMISSION
                        or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri)
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.subjectBooksFromMPB))
                // Wrapping the Intent in a chooser lets the user pick the target app each time,
                // under the given title.
                startActivity(Intent.createChooser(emailIntent,
                        getString(R.string.dialogTitleSendWith)))
            }
            LocalStoringStatusEvent.StoringStatus.FAILED ->
                Toast.makeText(this, getString(R.string.toastDownloadFailed),
                        Toast.LENGTH_SHORT).show()
            else -> {  }
        }
    }

    /**
     * Default function when the Activity is visible for the user.
     * Loads the pages of the book, and adds an extra page at the beginning and end.
     */
    override fun onResume() {
        super.onResume()
        CreateBookCache.clear(this)
        bookId?.let {
            // Example: a book with 4 stored pages yields 6 entries, with the cover entry at 0,
            // pages()[0..3] at positions 1..4 and a closing entry at 5. If pages() is null, only
            // the leading entry is added.
            val pages = ArrayList<Page>()
            pages.add(Page(thisBook))
            thisBook?.let { book ->
                book.pages()?.let {
                    pages.addAll(it)
                    pages.add(Page(book))
                }
            }
            val adapter = EasyAdapter<Page>(
                    this,
                    BookViewHolder::class.java,
                    pages
            )
            flipView.adapter = adapter
            adapter.notifyDataSetChanged()
            // Returning from the zoom screen takes priority: the cover goes to position 0, and a
            // page index goes to index + 1 to skip the leading entry, so index 2 lands on position
            // 3. The flag is then reset so that a later resume uses the saved page instead.
            if (MyApplication.getJustReturnedSinglePage()) {
                if (MyApplication.getIsCover()) {
                    flipView.flipTo(0)
                } else {
                    flipView.flipTo(MyApplication.getCurrentBookPosition() + 1)
                }
                MyApplication.setJustReturnedSinglePage(false)
            } else {
                // Otherwise the page written in onPause wins; -1, written by onDestroy or when
                // nothing was stored, falls back to the instance-state value, which is 0 on a
                // fresh start.
                val position = PreferenceManager.getDefaultSharedPreferences(this).getInt("CURRENT_PAGE", -1)
                if (position == -1) {
                    flipView.flipTo(flipperPosition)
                } else {
                    flipView.flipTo(position)
                }
                flipView.peakNext(true)
            }
        }
    }

    /**
     * Register the view for events, to receive the storing status of a book
     */
    override fun onStart() {
        super.onStart()
        // The activity is registered only while started, so storing events posted while it is
        // stopped never reach it.
        EventBus.getDefault().register(this)
    }

    /**
     * Unregister the view for events, as soon as its not visible for the user anymore
     */
    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onOverFlip(
            v: FlipView,
            mode: OverFlipMode,
            overFlippingPrevious: Boolean,
            overFlipDistance: Float,
            flipDistancePerPage: Float
    ) { }

    /**
     * Saves the current page so we can come back to this same page later
     */
    override fun onPause() {
        // Written before super on every pause, including when leaving for the zoom screen, so that
        // onResume can return to this page.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("CURRENT_PAGE", flipView.currentPage).apply()
        super.onPause()
    }

    override fun onDestroy() {
        bookPresenter?.clearPresentationCache()
        // -1 marks that no page is saved, so the next launch starts from instance state or 0
        // instead of this book's last page.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("CURRENT_PAGE", -1).apply()
        super.onDestroy()
    }
}
