/*
 * Exercises book export and sharing end to end under Robolectric. It covers three paths: one book
 * stored as a zip in Downloads and offered through a send chooser, one book uploaded for online
 * viewing, and every book exported to one zip and then imported back. start() launches the shelf
 * through AppHost and grants storage permissions. makeBook writes real picture and audio files so
 * the zips have content to check. Activities the app starts are caught by nextStarted, zip
 * contents are read into a name-to-bytes map by entries, and every controller collected in opened
 * is destroyed in close().
 */
package com.mimevia.tools.mypicturebooks

import android.Manifest
import android.app.AlertDialog
import android.app.DownloadManager
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.preference.PreferenceManager
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.mimevia.tools.mypicturebooks.events.ImportBookFromDownloadedFileEvent
import com.mimevia.tools.mypicturebooks.models.AppStatus
import com.mimevia.tools.mypicturebooks.models.Author
import com.mimevia.tools.mypicturebooks.models.Book
import com.mimevia.tools.mypicturebooks.models.Page
import com.mimevia.tools.mypicturebooks.utils.BookUploader
import com.mimevia.tools.mypicturebooks.utils.Exporter
import okhttp3.OkHttpClient
import okhttp3.Request
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.RandomAccessFile
import java.util.zip.ZipFile

/** Jobs 11 to 13: store a book as a zip, share it online (sharing stand-in), export all books. */
@RunWith(RobolectricTestRunner::class)
class ExportShareTest {
    /**
     * A getter, so each use reads the application Robolectric holds for the current test.
     */
    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    /**
     * The public Downloads folder; stored zips are found here by the last path segment of the
     * shared URI.
     */
    private val downloads get() = File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS)
    /**
     * Controllers created through open(); close() destroys them newest first.
     */
    private val opened = mutableListOf<ActivityController<*>>()
    /**
     * The bookshelf screen from AppHost.launch, whose Import/Export button leads to
     * ImportExportActivity.
     */
    private lateinit var shelf: android.app.Activity

    @Before
    fun start() {
        shelf = AppHost.launch()
        // Granted on the application after launch, before any test step writes to Downloads or
        // reads a zip back.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    /** Stopped screens leave the EventBus, so no later test's events reach them. */
    @After
    fun close() = opened.reversed().forEach { it.pause().stop().destroy() }

    @Test
    fun storeBookFromTheShareDialog() {
        // makeBook gives the book one page: left and right pictures, left audio only, texts "A
        // lion" and "A bear".
        val book = makeBook("Zoo")
        shareDialog(book).findViewById<View>(R.id.bDownloadBookZip).performClick()
        // The started intent is a chooser; the ACTION_SEND intent the app built sits inside it as
        // EXTRA_INTENT.
        val send = nextStarted().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Read only after nextStarted has waited for the chooser, so the store step has had its
        // turn to show the toast.
        assertEquals(s(R.string.toastDownloadSuccess), ShadowToast.getTextOfLatestToast())
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The URI's last segment is taken as the file's name inside Downloads.
        val stored = File(downloads, uri.lastPathSegment!!)
        // The URI must come from the app's FileProvider authority, mapped over the external
        // Download folder.
        assertEquals("content://com.mimevia.tools.mypicturebooks.fileprovider/external/Download/" + stored.name, uri.toString())
        // Only the prefix is fixed: MPB_, the title, an underscore; the rest of the name is not
        // checked.
        assertTrue(stored.name, stored.name.startsWith("MPB_Zoo_"))
        // The stored name must also be remembered in the default preferences under
        // KEY_LAST_STORED.
        assertEquals(stored.name, PreferenceManager.getDefaultSharedPreferences(ctx).getString("KEY_LAST_STORED", ""))
        val files = entries(stored)
        val p = book.pages()[0]
        // Fixed files plus each media file by its own name, with .amr audio renamed to .mp4. The
        // right audio is "", so it adds no entry. The set has exactly 9 names, so any extra entry
        // fails.
        assertEquals(setOf("README.txt", "index.html", "Book_Zoo.html", "mpb.json", name(book.coverURIString),
            name(p.leftURIString), name(p.rightURIString), mp4(book.coverAudioURI), mp4(p.leftPageAudioUri)), files.keys)
        // Only the extension changes; the audio bytes must be copied unchanged.
        assertArrayEquals(File(p.leftPageAudioUri).readBytes(), files[mp4(p.leftPageAudioUri)])
        assertLinksResolve(files)
        val html = String(files["Book_Zoo.html"]!!)
        // The book page must carry both texts and link the renamed audio and the right picture by
        // file name.
        assertTrue(html, listOf("A lion", "A bear", mp4(p.leftPageAudioUri), name(p.rightURIString)).all { it in html })
        // The temporary zips folder in the cache must be gone once storing is done.
        assertFalse(File(ctx.cacheDir, "zips").exists())
    }

    @Test
    fun shareBookOnlineFromTheShareDialog() {
        // Same one-page book as in the store test; here it goes to the sharing service.
        val book = makeBook("Zoo")
        val dialog = shareDialog(book)
        // The recorder is attached before the click so every status text the dialog shows is
        // captured.
        val shown = texts(dialog.findViewById(R.id.tvShareBookOnline))
        dialog.findViewById<View>(R.id.bShareBookLink).performClick()
        // The progress bar hiding marks the end of the upload; the wait gives up after AppHost's
        // limit of 90.
        AppHost.waitFor(90) { dialog.findViewById<View>(R.id.pbSharing).visibility == View.GONE }
        // Statuses in order: "uploading" shows twice, around the collecting step, before
        // "success".
        assertEquals(listOf(R.string.uploading, R.string.collecting_files, R.string.uploading, R.string.success).map { s(it) }, shown)
        // A successful upload leaves a slot token stored in AppStatus.
        assertNotEquals("", AppStatus.getFreeSlotToken())
        dialog.findViewById<View>(R.id.bToBookLink).performClick()
        val view = nextStarted()
        // The view URL is built from the app's unique id and its slot id.
        val url = "https://picturebooks.example/sharing/view/${AppStatus.getUniqueAppId()}/${AppStatus.getFreeSlotId()}/"
        assertEquals(Intent.ACTION_VIEW to url, view.action to view.dataString)
        // The index page must link the book page by its relative name.
        assertTrue(String(fetch(url)).contains("href=\"Book_Zoo.html\""))
        assertTrue(String(fetch(url + "Book_Zoo.html")).contains("A lion"))
        val p = book.pages()[0]
        // The served picture must be byte-identical to the book's file.
        assertArrayEquals(File(p.rightURIString).readBytes(), fetch(url + name(p.rightURIString)))
        // Audio is served under its .mp4 name with the original .amr bytes.
        assertArrayEquals(File(book.coverAudioURI).readBytes(), fetch(url + mp4(book.coverAudioURI)))
    }

    @Test
    fun exportAllBooksAndImportThemBack() {
        makeBook("Zoo animals and keepers")   // made unique, the names still share their first 20 characters
        // A second book with the same title; the check below expects it saved as "Zoo animals and
        // keepers(2)".
        makeBook("Zoo animals and keepers")
        shelf.findViewById<View>(R.id.bToImportExportShare).performClick()
        // The import/export screen is built from the very intent the shelf button started.
        val screen = open(ImportExportActivity::class.java, nextStarted())
        val bar = screen.findViewById<View>(R.id.pbExportAllBooks)
        screen.findViewById<View>(R.id.bExportAll).performClick()
        // The bar shows at once on click, before the background export finishes.
        assertEquals(View.VISIBLE, bar.visibility)
        val send = nextStarted().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The chooser can start before the bar hides, so the wait for the bar comes after
        // nextStarted.
        AppHost.waitFor(90) { bar.visibility == View.GONE }
        val stored = File(downloads, send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.lastPathSegment!!)
        assertTrue(stored.name, stored.name.startsWith("allMyPictureBooks-"))
        val folderLine = screen.findViewById<TextView>(R.id.tvOpenDownloadsFolder)
        // The folder line reads the label, ": ", then the stored file's name.
        assertEquals(s(R.string.open_downloads_folder) + ": " + stored.name, folderLine.text.toString())
        folderLine.performClick()
        // Clicking the line opens the system Downloads view.
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, nextStarted().action)
        val books = Book.getAll()
        // The promo book plus the two made here, names compared after sorting.
        assertEquals(listOf(s(R.string.promoBookTitle), "Zoo animals and keepers", "Zoo animals and keepers(2)").sorted(), books.map { it.name }.sorted())
        val files = entries(stored)
        // One Book_ page per book: 3 books give 3 pages.
        assertEquals(3, files.keys.count { it.startsWith("Book_") })
        // The two same-titled books get distinct page names; the second carries a trailing 2.
        assertTrue(files.keys.containsAll(listOf("Book_Zoo_animals_and_keepers.html", "Book_Zoo_animals_and_keepers2.html", "README.txt", "mpb.json")))
        assertLinksResolve(files)
        // the import screen's own path for a zip file: read, "import all", add known books as new
        EventBus.getDefault().post(ImportBookFromDownloadedFileEvent(stored))
        // Item 0 of the zip dialog, then item 0 of the known-books dialog; each dialog is awaited
        // before its click.
        clickDialogItem(screen, "zipImportDialog")
        clickDialogItem(screen, "knownBooksImportDialog")
        AppHost.waitFor(90) { ShadowToast.showedToast(s(R.string.books_are_imported)) }
        // No entry a page refers to may be missing from the zip during import.
        assertFalse(ShadowToast.showedToast(s(R.string.file_not_found_in_zip)))
        val all = Book.getAll()
        // 3 books before plus 3 imported copies.
        assertEquals(6, all.size)
        // Each original is matched with the copy that has its name but a different id, and the two
        // are compared in full.
        for (b in books) assertSameBook(b, all.single { it.name == b.name && it.id != b.id })
    }

    @Test
    fun storingFailurePostsFailed() {
        downloads.parentFile!!.mkdirs()
        // A plain file where the Downloads folder should be, so no zip can be stored there.
        downloads.writeText("a file where the folder should be")
        shareDialog(makeBook("Zoo")).findViewById<View>(R.id.bDownloadBookZip).performClick()
        AppHost.waitFor(90) { ShadowToast.showedToast(s(R.string.toastDownloadFailed)) }
        // The book view was the first controller opened; destroying it now takes it off the
        // EventBus before the export runs, and close() won't see it again.
        opened.removeAt(0).pause().stop().destroy()
        shelf.findViewById<View>(R.id.bToImportExportShare).performClick()
        val screen = open(ImportExportActivity::class.java, nextStarted())
        val bar = screen.findViewById<View>(R.id.pbExportAllBooks)
        screen.findViewById<View>(R.id.bExportAll).performClick()
        AppHost.waitFor(90) { bar.visibility == View.GONE }
        // Two toasts: one for the failed single store, one for the failed export.
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals(s(R.string.toastDownloadFailed), ShadowToast.getTextOfLatestToast())
        // After a failure the folder line stays hidden.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.tvOpenDownloadsFolder).visibility)
        // No chooser or other activity may have been started by either failure.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    @Test
    fun uploadBranchesEndTheDialogProgress() {
        val book = makeBook("Zoo")
        val dialog = shareDialog(book)
        val bar = dialog.findViewById<View>(R.id.pbSharing)
        val shown = texts(dialog.findViewById(R.id.tvShareBookOnline))
        val busy = listOf(s(R.string.uploading), s(R.string.collecting_files))
        // ends clears the recorded texts, runs action, and waits until the last text is not a busy
        // one. It then requires that text and a hidden bar.
        fun ends(expected: String, action: () -> Unit) {
            shown.clear()
            action()
            AppHost.waitFor(90) { shown.isNotEmpty() && shown.last() !in busy }
            assertEquals(expected to View.GONE, shown.last() to bar.visibility)
        }
        // With no active network the share button must end on no_internet; the saved network is
        // restored afterwards.
        val connectivity = shadowOf(ctx.getSystemService(ConnectivityManager::class.java))
        val network = ctx.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        ends(s(R.string.no_internet)) { dialog.findViewById<View>(R.id.bShareBookLink).performClick() }
        connectivity.setActiveNetworkInfo(network)
        // the zip cannot be made: its folder is taken by a file
        File(ctx.cacheDir, "zips").apply { deleteRecursively(); writeText("x") }
        // Called directly, so each branch runs without going through the button.
        ends(s(R.string.upload_failed)) { Exporter.shareSingleBook(book) }
        File(ctx.cacheDir, "zips").delete()
        // a token the service does not know: 404, and the token is cleared for a new one next time
        AppStatus.setFreeSlotToken("stale")
        // The HTTP status is appended in brackets to the failure text.
        ends(s(R.string.upload_failed) + "[404]") { Exporter.shareSingleBook(book) }
        // After the 404 the token must be cleared.
        assertEquals("", AppStatus.getFreeSlotToken())
        // With the token cleared, a new slot is obtained and the upload succeeds.
        ends(s(R.string.success)) { Exporter.shareSingleBook(book) }
        val token = AppStatus.getFreeSlotToken()
        val big = File(ctx.cacheDir, "big.zip")
        // 50 × 1048576 + 1 = 52428801 bytes, one byte over 50 MiB; setLength makes the file
        // without writing its content.
        RandomAccessFile(big, "rw").use { it.setLength(50L * 1048576 + 1) }
        // Too large: the size check stops the upload.
        ends(s(R.string.file_too_large_to_upload)) { BookUploader.upload(big, ctx) }
        // The token from the last success must be unchanged by the refused upload.
        assertEquals(token, AppStatus.getFreeSlotToken())
        // new_device refuses the slot: no token, no upload
        AppStatus.setFreeSlotToken("")
        // Slot id ".." is set on AppStatus row 1; the failure text must then end in "[?]".
        AppStatus.load(AppStatus::class.java, 1).apply { freeSlotId = ".." }.save()
        ends(s(R.string.upload_failed) + "[?]") { Exporter.shareSingleBook(book) }
    }

    // ---- helpers ----

    private fun s(id: Int) = ctx.getString(id)

    /**
     * setup() runs the activity through create, start and resume; the controller is kept for
     * close().
     */
    private fun <T : android.app.Activity> open(cls: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(cls, intent).setup().also { opened += it }.get()

    /**
     * Polls Robolectric's started-activity queue; each call consumes the intent it returns.
     */
    private fun nextStarted(): Intent {
        var started: Intent? = null
        AppHost.waitFor(90) { started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity; started != null }
        return started!!
    }

    /** The book view of [book], its share button clicked: the share dialog. */
    private fun shareDialog(book: Book): Dialog {
        // The book view takes the book's id under the "BookId" extra.
        val view = open(BookViewActivity::class.java, Intent(ctx, BookViewActivity::class.java).putExtra("BookId", book.id))
        view.findViewById<View>(R.id.bBookShare).performClick()
        // Idling the main looper commits the dialog fragment so it can be found by tag.
        shadowOf(Looper.getMainLooper()).idle()
        return (view.supportFragmentManager.findFragmentByTag("shareBookDialog") as DialogFragment).requireDialog()
    }

    /**
     * The dialog may be shown from background work, so its fragment is awaited before item 0 is
     * clicked.
     */
    private fun clickDialogItem(screen: ImportExportActivity, tag: String) {
        AppHost.waitFor(90) { screen.supportFragmentManager.findFragmentByTag(tag) != null }
        val dialog = (screen.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).requireDialog()
        shadowOf(dialog as AlertDialog).clickOnItem(0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Returns a live list; afterTextChanged adds the view's full text on each change, so both
     * callers read statuses as they come.
     */
    private fun texts(view: TextView) = mutableListOf<String>().also { shown ->
        view.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) { shown += s.toString() }
        })
    }

    /** A book as the create screen stores it: files in its folder, named the app's way. */
    private fun makeBook(title: String): Book {
        // The author is saved first so the book refers to a stored row.
        val book = Book(title, "A day at the zoo", Author("Ann", "Grandma").apply { save() }, "", 6, 4)
        book.save()
        // Files go in the app-private folder that MyApplication.getBookFolder names for this book
        // id.
        val dir = ctx.getDir(MyApplication.getBookFolder(book.id), Context.MODE_PRIVATE)
        // Milliseconds followed by the book id, so two books made in the same millisecond still
        // get distinct file names.
        val stamp = "${System.currentTimeMillis()}${book.id}"
        book.coverURIString = picture(File(dir, "cover_$stamp.jpg"), Color.RED)
        book.coverAudioURI = audio(File(dir, "audio_${stamp}c.amr"))
        book.save()
        // The right picture is a PNG and the others JPEG; the right audio is "", so that page side
        // has no sound.
        Page(book, 1, picture(File(dir, "page_${stamp}l.jpg"), Color.GREEN), picture(File(dir, "page_${stamp}r.png"), Color.BLUE),
            6, 6, 4, 4, audio(File(dir, "audio_${stamp}l.amr")), "", "A lion", "A bear", "inDown", "outDown").save()
        return book
    }

    private fun picture(file: File, color: Int): String {
        // The format follows the file name: .png gives PNG, anything else JPEG.
        val format = if (file.name.endsWith(".png")) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        // A 6×4 bitmap of one colour, compressed at quality 90.
        file.outputStream().use { Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(format, 90, it) }
        return file.path
    }

    /**
     * Four bytes followed by the file's own name, so every audio file has distinct content.
     */
    private fun audio(file: File) = file.apply { writeBytes(byteArrayOf(0, 0, 0, 24) + file.name.toByteArray()) }.path

    private fun name(path: String) = File(path).name

    /**
     * Example: "audio_5l.amr" becomes "audio_5l.mp4".
     */
    private fun mp4(path: String) = name(path).removeSuffix("amr") + "mp4"

    /**
     * Reads every entry fully into memory, keyed by entry name.
     */
    private fun entries(zip: File): Map<String, ByteArray> =
        ZipFile(zip).use { z -> z.entries().toList().associate { it.name to z.getInputStream(it).readBytes() } }

    /** Every relative src and href of the zip's HTML pages names one of its entries. */
    private fun assertLinksResolve(files: Map<String, ByteArray>) {
        for ((page, bytes) in files.filterKeys { it.endsWith(".html") })
            // Captures each quoted src or href value; links containing "://" are absolute and
            // skipped.
            for (link in Regex("(?:src|href)=\"([^\"]+)\"").findAll(String(bytes)).map { it.groupValues[1] })
                assertTrue("$page links $link", "://" in link || link in files)
    }

    /**
     * Fails unless the server answers 200, and returns the whole body.
     */
    private fun fetch(url: String): ByteArray =
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use {
            assertEquals(url, 200, it.code)
            it.body!!.bytes()
        }

    private fun assertSameBook(a: Book, b: Book) {
        // Compares description, author name and author description as one list.
        assertEquals(listOf(a.description, a.author.name, a.author.description), listOf(b.description, b.author.name, b.author.description))
        assertSameFile(a.coverURIString, b.coverURIString)
        assertSameFile(a.coverAudioURI, b.coverAudioURI)
        assertEquals(a.pages().size, b.pages().size)
        // Pages are paired in list order.
        for ((p, q) in a.pages().zip(b.pages())) {
            fun fields(x: Page) = listOf(x.position, x.leftText, x.rightText, x.leftLayout, x.rightLayout,
                x.leftWidth, x.leftHeight, x.rightWidth, x.rightHeight)
            assertEquals(fields(p), fields(q))
            assertSameFile(p.leftURIString, q.leftURIString)
            assertSameFile(p.rightURIString, q.rightURIString)
            assertSameFile(p.leftPageAudioUri, q.leftPageAudioUri)
            assertSameFile(p.rightPageAudioUri, q.rightPageAudioUri)
        }
    }

    private fun assertSameFile(original: String?, copy: String?) {
        // An empty or null original allows only an empty or null copy.
        if (original.isNullOrEmpty()) return assertEquals("", copy ?: "")
        // The copy must be a new file, not the original path.
        assertNotEquals(original, copy)
        // The bytes must match, with the original path as the failure message.
        assertArrayEquals(original, File(original).readBytes(), File(copy!!).readBytes())
    }
}
