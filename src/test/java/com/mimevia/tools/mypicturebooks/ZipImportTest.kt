/*
 * Drives the Import/Export screen under Robolectric to import picture books from zip files, either
 * handed back by a faked file picker or downloaded from a link, then checks the stored books,
 * their pages and the copied files. Each test opens the screen from the shelf through openScreen
 * and feeds it a zip through pick or served. It then waits on awaitImported, awaitDialog or
 * AppHost.waitFor, since the import ends on other threads. The zips are built here: zip writes the
 * entries, and mpb, book and page make the mpb.json text. The screen's controller stays in screen
 * until close or backToShelf destroys it.
 */
package com.mimevia.tools.mypicturebooks

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.GridView
import androidx.test.platform.app.InstrumentationRegistry
import com.google.gson.Gson
import com.mimevia.tools.mypicturebooks.models.Author
import com.mimevia.tools.mypicturebooks.models.Book
import com.mimevia.tools.mypicturebooks.models.Page
import com.mimevia.tools.mypicturebooks.events.DownloadingBookEvent
import com.mimevia.tools.mypicturebooks.utils.BookDownloader
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Jobs 14 (import from a picked zip) and 15 (download from an own link), from the Import/Export screen. */
@RunWith(RobolectricTestRunner::class)
class ZipImportTest {
    /**
     * Read on each use, so it gives the application of the test now running.
     */
    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Set by openScreen; backToShelf resumes it, and a later openScreen can start from it again.
     */
    private lateinit var shelf: Activity
    /**
     * Null before openScreen and after backToShelf; pick, awaitImported and backToShelf need it
     * set.
     */
    private var screen: ActivityController<ImportExportActivity>? = null
    /**
     * The AMR header text followed by the bytes 0 to 31, 38 bytes in all, so a copied audio file
     * can be compared byte for byte.
     */
    private val audio = "#!AMR\n".toByteArray() + ByteArray(32) { it.toByte() }
    /** Seconds: imports run on background threads, slow when the machine is loaded. */
    private val LONG = 120

    /** A started screen stays registered on EventBus and would take the next test's events. */
    @After
    fun close() {
        // The chain does nothing when backToShelf has already destroyed the screen and set it to
        // null.
        screen?.pause()?.stop()?.destroy()
    }

    /**
     * Exports a made book with the app's own presenter, deletes it and imports the zip again, so
     * the round trip must bring back texts, sizes, layouts and file bytes.
     */
    @Test
    fun importsABookExportedByTheAppFromAPickedZip() {
        val s = openScreen()
        val made = makeTiger()
        var zip: File? = null
        // The export runs on its own thread and is joined at once, so zip is set before pick reads
        // it.
        Thread { zip = HTMLBookCollectionPresenter().makeBookPresentation(ctx, made) }.apply { start(); join() }
        // With the made book gone, the single lookup below finds just the imported Tiger.
        MyApplication.deleteBookDataAndFiles(ctx, made.id)

        pick(s, zip!!)
        awaitImported()

        val book = Book.getAll().single { it.name == "Tiger" }
        // A book's files live in the private folder named after its new id.
        val dir = ctx.getDir("book_${book.id}", Context.MODE_PRIVATE)
        assertEquals(listOf("Ann", "draws", "A tiger"), listOf(book.author.name, book.author.description, book.description))
        assertArrayEquals(jpeg(Color.RED), File(dir, "cover.jpg").readBytes())
        // the export stores purr.amr as purr.mp4; the import looks it up so and keeps the .amr name
        assertEquals(File(dir, "purr.amr").path, book.coverAudioURI)
        assertArrayEquals(audio, File(book.coverAudioURI).readBytes())
        val pages = book.pages().sortedBy { it.position }
        // Each page becomes one string of texts, layouts and width x height; the sizes 8, 10, 9,
        // 11 passed to Page in makeTiger come back as left 8x9 and right 10x11.
        assertEquals(listOf("left one|right one|outDown|inDown|8x9|10x11", "||inDown|outDown|0x0|12x13"),
            pages.map { "${it.leftText}|${it.rightText}|${it.leftLayout}|${it.rightLayout}|${it.leftWidth}x${it.leftHeight}|${it.rightWidth}x${it.rightHeight}" })
        assertEquals(File(dir, "l1.jpg").path, pages[0].leftURIString)
        assertArrayEquals(jpeg(Color.GREEN), File(pages[0].leftURIString).readBytes())
        assertArrayEquals(jpeg(Color.BLUE), File(pages[0].rightURIString).readBytes())
        // The left page's audio keeps its l1.amr name in the new folder.
        assertArrayEquals(audio, File(dir, "l1.amr").readBytes())
        assertEquals(File(dir, "r2.png").path, pages[1].rightURIString)
        assertTrue(File(pages[1].rightURIString).exists())
        // The empty left picture of page 2 stays an empty string.
        assertEquals("", pages[1].leftURIString)
        assertEquals(listOf("Tiger", ctx.getString(R.string.promoBookTitle)), backToShelf())
    }

    /**
     * Three books in a folder of the zip, two of them chosen by hand; then a zip whose names match
     * known books in another letter case, imported once with skip and once with all.
     */
    @Test
    fun severalBooksAskImportAllOrSelectAndKnownNamesAskAddNewOrSkip() {
        val s = openScreen()
        val promo = ctx.getString(R.string.promoBookTitle)
        // mpb.json and the pictures inside one folder, as a zip tool makes it
        pick(s, zip("MyBooks/ant.jpg" to jpeg(Color.RED),   // no entry of its own for the folder
            "MyBooks/mpb.json" to mpb(book("Ant", page(left = "/old/ant.jpg"), page()), book("Bee", page()), book("Cat", page()))))
        // The found_books arguments match the book count and the page count: Ant 2, Bee 1 and Cat
        // 1 make 4. Item 1 leads to the selection list, item 0 being import all.
        shadowOf(awaitDialog(ctx.getString(R.string.found_books, 3, 4))).clickOnItem(1)
        val select = awaitDialog(ctx.getString(R.string.dialogTitleSelectBooksToImport))
        assertEquals(listOf("Ant", "Bee", "Cat"), shadowOf(select).items.map { it.toString() })
        // Cat, then Ant, are checked; the positive button imports just those two, so Bee is left
        // out.
        shadowOf(select).clickOnItem(2)
        shadowOf(select).clickOnItem(0)
        select.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitImported()
        assertEquals(listOf("Ant", "Cat", promo), Book.getAll().map { it.name })
        val ant = Book.getAll()[0]
        // The JSON names /old/ant.jpg, yet the picture sits beside mpb.json in MyBooks; the
        // existing file shows it was found by its name there.
        assertTrue(File(ant.pages().single { it.leftURIString != "" }.leftURIString).exists())

        // names known in another letter case: skip them, then add them as new
        val known = zip("mpb.json" to mpb(book(promo.uppercase()), book("ant"), book("Dog")))
        for (choice in listOf(R.string.dialogOptionKnownBooksSkip, R.string.dialogOptionKnownBooksAll)) {
            pick(s, known)
            val all = awaitDialog(ctx.getString(R.string.found_books, 3, 0))
            assertEquals(ctx.getString(R.string.dialogOptionImportAllBooks), shadowOf(all).items[0].toString())
            shadowOf(all).clickOnItem(0)
            val ask = awaitDialog(ctx.getString(R.string.dialogTitleKnownBooks))
            // The option is found by its text, not by a fixed position.
            shadowOf(ask).clickOnItem(shadowOf(ask).items.map { it.toString() }.indexOf(ctx.getString(choice)))
            awaitImported()
        }
        // Skip adds only Dog; all then adds the upper-case promo title, ant and Dog again, so 3 +
        // 1 + 3 = 7 books. Sorting makes the check independent of the shelf order.
        assertEquals(listOf("Ant", "Cat", "Dog", "Dog", promo.uppercase(), promo, "ant").sorted(), Book.getAll().map { it.name }.sorted())
    }

    /**
     * A page whose picture is missing from the zip, then a zip with no books, then zips with no
     * usable mpb.json.
     */
    @Test
    fun aMissingPictureIsToldAndNoBookIsTold() {
        val s = openScreen()
        // gone.jpg is not in the zip, and yip.amr is there only as yip.mp4.
        pick(s, zip("mpb.json" to mpb(book("Fox", page(left = "/a/fox.jpg", right = "/a/gone.jpg", leftAudio = "/a/yip.amr"))),
            "fox.jpg" to jpeg(Color.RED), "yip.mp4" to audio))
        awaitImported()
        assertTrue(ShadowToast.showedToast(ctx.getString(R.string.file_not_found_in_zip)))
        val fox = Book.getAll().single { it.name == "Fox" }.pages().single()
        // The left audio is found under the .mp4 name, as purr.amr is in the first test.
        assertArrayEquals(audio, File(fox.leftPageAudioUri).readBytes())
        assertTrue(File(fox.leftURIString).exists())
        // The missing picture still gets a path, but no file exists at it.
        assertFalse(File(fox.rightURIString).exists())

        // mpb() with no books gives one entry with an empty pictureBooks list; no import toast
        // comes, so the wait is on the no_book_found toast.
        pick(s, zip("mpb.json" to mpb()))
        AppHost.waitFor(LONG) { ShadowToast.showedToast(ctx.getString(R.string.no_book_found)) }
        assertTrue(s.findViewById<View>(R.id.bToImportFromZip).isEnabled)   // another zip can be picked
        assertEquals(listOf("Fox", ctx.getString(R.string.promoBookTitle)), backToShelf())

        // no mpb.json at the root nor in the first folder, or an empty one: nothing is read, another zip can be picked
        val again = openScreen(shelf)
        val button = again.findViewById<View>(R.id.bToImportFromZip)
        // Here the folder has an entry of its own, ending in a slash.
        pick(again, zip("pics/" to ByteArray(0), "pics/a.jpg" to jpeg(Color.RED), "README.txt" to ByteArray(1)))
        // The zip is still unpacked under cacheDir/unzipped though no mpb.json is found.
        AppHost.waitFor(LONG) { File(ctx.cacheDir, "unzipped/pics/a.jpg").exists() && button.isEnabled }
        pick(again, zip("mpb.json" to "[]".toByteArray()))
        AppHost.waitFor(LONG) { button.isEnabled }
        // Still only Fox and the promo book.
        assertEquals(2, Book.getAll().size)
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
    }

    /**
     * The link has no scheme; the zip is served at the host's books path only while the block
     * runs.
     */
    @Test
    fun downloadsAndImportsTheZipOfAnOwnLink() {
        val s = openScreen()
        served("own-owl.zip", zip("mpb.json" to mpb(book("Owl", page(left = "owl.jpg"))), "owl.jpg" to jpeg(Color.RED))) {
            s.findViewById<EditText>(R.id.etDownloadOwnLink).setText("books.example/books/own-owl.zip")
            s.findViewById<View>(R.id.bOwnDownload).performClick()
            awaitImported()
        }
        val owl = Book.getAll().single { it.name == "Owl" }
        assertArrayEquals(jpeg(Color.RED), File(owl.pages().single().leftURIString).readBytes())
        assertEquals(listOf("Owl", ctx.getString(R.string.promoBookTitle)), backToShelf())
    }

    /**
     * A link not ending in .zip, an unreachable host, links with a scheme, a library path and a
     * link to a missing zip, all on one screen.
     */
    @Test
    fun ownLinkChecks() {
        val s = openScreen()
        val link = s.findViewById<EditText>(R.id.etDownloadOwnLink)
        link.setText("books.example/books/own-owl")
        s.findViewById<View>(R.id.bOwnDownload).performClick()
        // Refused before any download, so no downloaded.zip is written.
        assertEquals(ctx.getString(R.string.must_be_a_zip_file), ShadowToast.getTextOfLatestToast())
        assertFalse(File(ctx.cacheDir, "downloaded.zip").exists())
        // a server that can't be reached: the downloading state ends, and the downloads below still run
        val downloading = Downloading().also { EventBus.getDefault().register(it) }
        link.setText("books.example:1/own-none.zip")
        s.findViewById<View>(R.id.bOwnDownload).performClick()
        // Waiting for false rather than non-null needs the event that ends the downloading state.
        AppHost.waitFor(LONG) { downloading.shown == false }
        EventBus.getDefault().unregister(downloading)

        // a full link is fetched as given, whatever the letter case of its scheme
        for (name in listOf("Elk", "Emu")) {
            served("own-$name.zip", zip("mpb.json" to mpb(book(name)))) {
                link.setText("${if (name == "Elk") "https" else "Https"}://books.example/books/own-$name.zip")
                s.findViewById<View>(R.id.bOwnDownload).performClick()
                awaitImported()
            }
        }
        // the library's paths still get the host put in front
        served("own-yak.zip", zip("mpb.json" to mpb(book("Yak")))) {
            // Called directly with a path starting with a slash, not through the link field.
            BookDownloader.download("/books/own-yak.zip", s.applicationContext)
            awaitImported()
        }
        // a link to no zip on the server: the zip downloaded before is not imported again
        link.setText("books.example/books/own-none.zip")
        s.findViewById<View>(R.id.bOwnDownload).performClick()
        // The earlier downloaded.zip is removed, and the list below shows Yak was not imported
        // twice.
        AppHost.waitFor(LONG) { !File(ctx.cacheDir, "downloaded.zip").exists() }
        assertEquals(listOf("Elk", "Emu", ctx.getString(R.string.promoBookTitle), "Yak"), Book.getAll().map { it.name })
    }

    /** The downloading state, as the library screen follows it. */
    class Downloading {
        /**
         * Volatile because the event may be delivered on another thread than the one polling in
         * waitFor.
         */
        @Volatile var shown: Boolean? = null
        @Subscribe fun on(e: DownloadingBookEvent) { shown = e.showProgressBar }
    }

    // -------------------- helpers --------------------

    /** From the app's start, the shelf's header button opens the Import/Export screen. */
    private fun openScreen(from: Activity = AppHost.launch()): ImportExportActivity {
        shelf = from
        // Waits until the shelf's header button can be found before clicking it.
        AppHost.waitFor { shelf.findViewById<View>(R.id.bToImportExportShare) != null }
        shelf.findViewById<View>(R.id.bToImportExportShare).performClick()
        // The click only records the started Intent; it is taken from the shelf's shadow and built
        // into the screen, which setup runs up to resumed.
        screen = Robolectric.buildActivity(ImportExportActivity::class.java, shadowOf(shelf).nextStartedActivity).setup()
        return screen!!.get()
    }

    /** The import button opens the file picker (another app, so the screen stops); it hands back the zip's uri. */
    private fun pick(s: ImportExportActivity, zip: File) {
        // Clears toasts, so the waits see only this import's toasts.
        ShadowToast.reset()
        val button = s.findViewById<View>(R.id.bToImportFromZip)
        // A running import leaves the button disabled, so picking then fails here.
        assertTrue(button.isEnabled)
        button.performClick()
        val asked = shadowOf(s).peekNextStartedActivityForResult().intent
        assertEquals(listOf(Intent.ACTION_GET_CONTENT, "application/zip"), listOf(asked.action, asked.type))
        // The uri carries the zip's file name; the registered supplier makes the content resolver
        // return the zip's bytes for it.
        val uri = Uri.parse("content://com.android.providers.downloads.documents/document/" + zip.name)
        shadowOf(ctx.contentResolver).registerInputStreamSupplier(uri) { zip.inputStream() }
        // The screen stops as when the picker app covers it and restarts afterwards; no dialog may
        // come back on restart.
        screen!!.pause().stop().restart()
        assertTrue("a closed dialog came back", ShadowDialog.getShownDialogs().none { it.isShowing })
        // The result arrives before resume, the order Android uses for onActivityResult.
        shadowOf(s).receiveResult(asked, Activity.RESULT_OK, Intent().setData(uri))
        screen!!.resume()
    }

    /**
     * pick and served reset the toasts, so an earlier import's toast does not end this wait.
     */
    private fun awaitImported() {
        // the toast comes last from the import; the import button is enabled again
        AppHost.waitFor(LONG) { ShadowToast.showedToast(ctx.getString(R.string.books_are_imported)) && screen!!.get().findViewById<View>(R.id.bToImportFromZip).isEnabled }
    }

    private fun awaitDialog(title: String): AlertDialog {
        var d: AlertDialog? = null
        // Polls the latest alert dialog; d keeps the one last seen, which is the match once the
        // wait ends.
        AppHost.waitFor(LONG) {
            val latest = ShadowAlertDialog.getLatestAlertDialog()
            d = latest
            // startsWith lets a title with more text after the given one match.
            latest != null && latest.isShowing && shadowOf(latest).title.startsWith(title)
        }
        return d!!
    }

    private fun backToShelf(): List<String> {
        // Destroying the screen and nulling screen keeps close from stopping it twice.
        screen!!.pause().stop().destroy()
        screen = null
        // The shelf is resumed through instrumentation; the Book items of its grid give the
        // titles.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(shelf)
        val grid = shelf.findViewById<GridView>(R.id.gridView)
        return (0 until grid.adapter.count).mapNotNull { (grid.adapter.getItem(it) as? Book)?.name }
    }

    /** The zip is served at https://books.example/books/<name> while [block] runs. */
    private fun served(name: String, zip: File, block: () -> Unit) {
        // Put in AppHost.libraryFolder under the given name, overwriting an earlier file of that
        // name.
        val file = File(AppHost.libraryFolder, name)
        zip.copyTo(file, true)
        ShadowToast.reset()
        // Deleted even when the block fails, so a later link to the same name finds nothing.
        try { block() } finally { file.delete() }
    }

    private fun makeTiger(): Book {
        // The author is saved first so the book can store its id; the book is saved so it has an
        // id for its folder.
        val book = Book("Tiger", "A tiger", Author("Ann", "draws").apply { save() }, "", 8, 8).apply { save() }
        val dir = ctx.getDir("book_${book.id}", Context.MODE_PRIVATE)
        fun file(name: String, bytes: ByteArray) = File(dir, name).apply { writeBytes(bytes) }.path
        book.coverURIString = file("cover.jpg", jpeg(Color.RED))
        book.coverAudioURI = file("purr.amr", audio)
        // Saved again to store the cover paths written after the first save.
        book.save()
        // Page 1 has both pictures and left audio; page 2 has only a right PNG picture and empty
        // texts.
        Page(book, 1, file("l1.jpg", jpeg(Color.GREEN)), file("r1.jpg", jpeg(Color.BLUE)), 8, 10, 9, 11,
            file("l1.amr", audio), "", "left one", "right one", "outDown", "inDown").save()
        // A 3x3 PNG, so page 2's picture is in another format than the JPEG files.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        Page(book, 2, "", file("r2.png", png.toByteArray()), 0, 12, 0, 13, "", "", "", "", "inDown", "outDown").save()
        return book
    }

    /**
     * A 4x4 picture of one color as JPEG at quality 90; the checks compare stored files with a
     * fresh jpeg(color), so they rely on equal output for the same color.
     */
    private fun jpeg(color: Int): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    /**
     * Each pair becomes one entry in the given order; a name ending in a slash with no bytes gives
     * a folder entry.
     */
    private fun zip(vararg entries: Pair<String, ByteArray>): File {
        val f = File.createTempFile("picked", ".zip", ctx.filesDir)
        ZipOutputStream(f.outputStream()).use { z -> entries.forEach { (n, b) -> z.putNextEntry(ZipEntry(n)); z.write(b); z.closeEntry() } }
        return f
    }

    /**
     * Page fields as mpb.json holds them; position is 1 and both sides are 8x8.
     */
    private fun page(left: String = "", right: String = "", leftAudio: String = "") = mapOf("position" to 1,
        "leftText" to "l", "leftHeight" to 8, "leftWidth" to 8, "leftPageAudioURI" to leftAudio, "leftURIString" to left,
        "rightText" to "r", "rightHeight" to 8, "rightWidth" to 8, "rightURIString" to right, "rightPageAudioURI" to "",
        "leftLayout" to "inDown", "rightLayout" to "outDown")

    /**
     * A book by Bo with no cover and the given pages.
     */
    private fun book(name: String, vararg pages: Map<String, Any>) = mapOf("bookName" to name, "bookDescription" to "",
        "authorName" to "Bo", "authorDescription" to "", "coverURI" to "", "coverAudioURI" to "", "coverWidth" to 0,
        "coverHeight" to 0, "bookPages" to pages.toList())

    /**
     * One export entry with typeVersion 4 whose pictureBooks are the given books.
     */
    private fun mpb(vararg books: Map<String, Any>) =
        Gson().toJson(listOf(mapOf("typeVersion" to 4, "exportDate" to 0L, "pictureBooks" to books.toList()))).toByteArray()
}
