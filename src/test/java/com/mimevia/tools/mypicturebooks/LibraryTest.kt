/*
 * Drives the book library screen from the shelf under Robolectric. putZips writes book zips into
 * the host's library folder. openLibrary clicks the shelf's library button and builds the started
 * activity, hooking a TextWatcher onto the status line. The watcher records each new text with the
 * progress bar's state into `seen`. Tests then lay out the RecyclerView to read its rows, click
 * download buttons, answer the import dialogs and check the Book table and the shelf grid. Every
 * controller opened goes into `opened` and is torn down after the test. `seen` is cleared before
 * each reload, so a test compares only the texts of one load.
 */
package com.mimevia.tools.mypicturebooks

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.net.ConnectivityManager
import android.preference.PreferenceManager
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.GridView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.google.gson.Gson
import com.mimevia.tools.mypicturebooks.library.BookItem
import com.mimevia.tools.mypicturebooks.library.FreeBookItem
import com.mimevia.tools.mypicturebooks.library.LibraryActivity
import com.mimevia.tools.mypicturebooks.library.LibraryAdapter
import com.mimevia.tools.mypicturebooks.library.PaidBookItem
import com.mimevia.tools.mypicturebooks.models.Book
import com.mimevia.tools.mypicturebooks.models.CollectionForJson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    /**
     * Filled by openLibrary and emptied of live activities by closeLibraries, so no library
     * outlives its test.
     */
    private val opened = mutableListOf<ActivityController<LibraryActivity>>()
    /**
     * Each entry is the new text joined by "|" to "pb" when the bar is visible and "-" when it is
     * not, e.g. "Downloading list…|pb".
     */
    private val seen = mutableListOf<String>()   // status line texts with the progress bar's state

    /** EventBus is static: a library left registered would take the next test's events. */
    @After
    fun closeLibraries() = opened.forEach { it.pause().stop().destroy() }

    /**
     * A zip holding one two-page book gives a single row whose button carries the book's title.
     * One click imports the book, and the shelf then lists it before the promo book.
     */
    @Test
    fun libraryButtonListsFreeBooksAndDownloadOneOntoTheShelf() {
        putZips("moon.zip" to listOf("Moon Walk" to 2))
        val shelf = AppHost.launch()
        val lib = openLibrary(shelf).get()
        val row = rows(lib).single()
        assertEquals("Moon Walk", row.bFreeDownload.text)
        row.bFreeDownload.performClick()
        // Polls until both the Book row and a toast exist, so the toast check below cannot run
        // before the import ends.
        AppHost.waitFor { Book.getAll().any { it.name == "Moon Walk" } && ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Books are imported", ShadowToast.getTextOfLatestToast())
        // Resumes the shelf by hand, as coming back from the library would, so its grid is read
        // again.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(shelf)
        assertEquals(listOf("Moon Walk", shelf.getString(R.string.promoBookTitle)), shelfTitles(shelf))
        val moon = Book.getAll().first { it.name == "Moon Walk" }
        // Two pages, and the second page's position is 1, because putZips numbers pages from 0.
        assertEquals(listOf(2, 1), listOf(moon.pages().size, moon.pages()[1].position))
        assertTrue(moon.coverURIString, File(moon.coverURIString).length() > 0 && File(moon.pages()[1].rightURIString).length() > 0)
    }

    /**
     * a.zip holds one book and b.zip holds two. A one-book entry's button shows the title and gets
     * a description line; a several-book entry shows "Download" and no description. The test then
     * walks the failure cases in turn: the server answers an error, the library is empty, and the
     * device is offline.
     */
    @Test
    fun catalogueRowsStatusLineAndEachFailureMessage() {
        putZips("a.zip" to listOf("Moon Walk" to 2), "b.zip" to listOf("Sea One" to 1, "Sea Two" to 3))
        val lib = openLibrary(AppHost.launch())
        val a = lib.get()
        val rows = rows(a)
        assertEquals(listOf("Moon Walk", "Download"), rows.map { it.bFreeDownload.text.toString() })
        // The description is built from the zip's size in KB (see sizeOf), the page count and the
        // language.
        assertEquals("Free / ${sizeOf("a.zip")} / 2 pages / Language: English", rows[0].text.text.toString())
        assertEquals("", rows[1].text.text.toString())   // only one-book entries are described
        AppHost.waitFor { rows[0].image.drawable != null }  // the cover from library.example
        // the entries swap places: the row that showed "Moon Walk" shows the other entry whole
        putZips("a.zip" to listOf("Sea One" to 1, "Sea Two" to 3), "b.zip" to listOf("Moon Walk" to 2))
        // Waits for exactly two status texts: the one shown at the start of the load and the one
        // left when it ends.
        reload(lib) { seen.size == 2 }
        val swapped = rows(a)
        assertEquals(listOf("Download", "Moon Walk"), swapped.map { it.bFreeDownload.text.toString() })
        // The reused row loses both the description and the cover it showed for "Moon Walk".
        assertEquals("" to null, swapped[0].text.text.toString() to swapped[0].image.drawable)
        // A successful load ends with the status text emptied and the bar hidden, hence "|-".
        assertEquals(listOf("Downloading list…|pb", "|-"), seen)
        assertEquals(View.GONE, a.findViewById<TextView>(R.id.tvAppLibraryDownloadFeedbackText).visibility)

        // no response: the server answers an error (a list path it has no route for)
        val prefs = PreferenceManager.getDefaultSharedPreferences(a)
        // Keeps the stored value so it can be put back after this case; the replacement makes the
        // list request ask for a path the server cannot serve.
        val meta = prefs.getString("KEY_UUID", "")
        prefs.edit().putString("KEY_UUID", "../../none").commit()
        reload(lib) { seen.size == 2 }
        assertEquals(listOf("Downloading list…|pb", "No book found|-"), seen)
        // A failed load leaves the rows of the previous load in place.
        assertEquals(2, rows(a).size)   // the list shown so far stays
        assertErrorColour(a)
        prefs.edit().putString("KEY_UUID", meta).commit()

        // no books: an empty library
        AppHost.libraryFolder.listFiles()!!.forEach { it.delete() }
        // With every zip deleted, the list arrives empty and is reported with the same message as
        // a failed request.
        reload(lib) { seen.size == 2 }
        assertEquals(listOf("Downloading list…|pb", "No book found|-"), seen)
        assertEquals(0, rows(a).size)
        assertErrorColour(a)

        // offline: nothing is asked of the server
        shadowOf(connectivity()).setActiveNetworkInfo(null)
        // `done` is true at once, so both offline texts must already be in `seen` when waitFor
        // returns.
        reload(lib) { true }
        assertEquals(listOf("Downloading list…|pb", "No internet connection|-"), seen)
        assertErrorColour(a)
    }

    /**
     * Clicking the two-book entry disables every row's button and shows the progress bar until the
     * zip's dialog opens. Importing a chosen book, then importing all with a known book skipped,
     * each ends in one toast. Offline, a click only shows a toast.
     */
    @Test
    fun downloadDisablesEveryButtonUntilDoneAndSeveralBooksAskFirst() {
        putZips("a.zip" to listOf("Moon Walk" to 2), "b.zip" to listOf("Sea One" to 1, "Sea Two" to 3))
        val shelf = AppHost.launch()
        val lib = openLibrary(shelf).get()
        rows(lib)[1].bFreeDownload.performClick()
        assertEquals(listOf(false, false), rows(lib).map { it.bFreeDownload.isEnabled })
        assertEquals(View.VISIBLE, lib.findViewById<ProgressBar>(R.id.pbAppLibraryDownloading).visibility)
        val zipDialog = nextDialog(null)
        assertEquals(listOf(true, true), rows(lib).map { it.bFreeDownload.isEnabled })
        val title = shadowOf(zipDialog).title.toString()
        // 2 books and 4 pages: b.zip holds "Sea One" with 1 page and "Sea Two" with 3.
        assertTrue(title, title.startsWith("Found 2 books, 4 pages, exported "))
        // Item 1 leads to the list of single books; choosing item 1 there and confirming imports
        // only "Sea Two", as the check on the Book table shows.
        shadowOf(zipDialog).clickOnItem(1)   // select books to import
        val select = nextDialog(zipDialog)
        shadowOf(select).clickOnItem(1)
        select.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppHost.waitFor { ShadowToast.shownToastCount() == 1 }
        assertEquals(setOf(shelf.getString(R.string.promoBookTitle), "Sea Two"), Book.getAll().map { it.name }.toSet())
        assertEquals(3, Book.getAll().first { it.name == "Sea Two" }.pages().size)

        // again: import all finds a known book and skips it
        rows(lib)[1].bFreeDownload.performClick()
        // Passing the previous dialog keeps the wait from returning the one still recorded as
        // latest.
        val again = nextDialog(select)
        // Item 0 imports all. The known "Sea Two" raises a dialog, and its item 1 skips it, so the
        // shelf ends with one copy of each book.
        shadowOf(again).clickOnItem(0)
        val known = nextDialog(again)
        assertEquals("Some books already exist", shadowOf(known).title)
        shadowOf(known).clickOnItem(1)
        AppHost.waitFor { ShadowToast.shownToastCount() == 2 }
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(shelf)
        assertEquals(listOf("Sea One", "Sea Two", shelf.getString(R.string.promoBookTitle)), shelfTitles(shelf))

        // offline the button only tells so: no download starts, the buttons stay enabled
        shadowOf(connectivity()).setActiveNetworkInfo(null)
        // With no active network the click shows a toast and starts no download, so the buttons
        // never get disabled.
        rows(lib)[0].bFreeDownload.performClick()
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(true, true), rows(lib).map { it.bFreeDownload.isEnabled })
    }

    /**
     * Given one free and one paid item, the adapter shows only the free one, and in its free
     * layout.
     */
    @Test
    fun onlyFreeItemsAreListedAndAlwaysAsFreeRows() {
        putZips()
        val lib = openLibrary(AppHost.launch()).get()
        val paid = PaidBookItem(language = "English", size = "1 MB", file = "p.zip", sku = "sku1", name = "Paid", description = "",
            books = arrayOf(BookItem("Paid Tale", "A", "/covers/p.zip/0/c.jpg", "", "4")))
        // as Gson makes it from a catalogue entry without "isFree"
        val free = Gson().fromJson("""{"url":"/books/f.zip","language":"Dutch","size":"2 KB","books":[{"title":"Free Tale","nrPages":"4","cover":""}]}""", FreeBookItem::class.java)
        // A free item built by Gson from JSON without "isFree" must still be shown as a free row.
        lib.showLoadedLibraryBooks(arrayOf(free), arrayOf(paid))
        val row = rows(lib).single()
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(row.layBookItemFree.visibility, row.layBookItemPaid.visibility))
        assertEquals("Free Tale", row.bFreeDownload.text)
    }

    // ---- helpers

    /** Clicks the shelf's library button and starts the activity it asks for, watching the status line. */
    private fun openLibrary(shelf: Activity): ActivityController<LibraryActivity> {
        // The shelf starts the library through an intent; the test builds the activity from that
        // intent so its extras are kept.
        shelf.findViewById<Button>(R.id.bToAppLibrary).performClick()
        val intent = shadowOf(shelf).nextStartedActivity
        assertEquals(LibraryActivity::class.java.name, intent.component!!.className)
        val c = Robolectric.buildActivity(LibraryActivity::class.java, intent).create().start().postCreate(null)
        opened.add(c)
        // The watcher is attached before resume because the library loads on resume; attaching it
        // later would miss the first status text.
        watchStatus(c.get())
        c.resume().visible()
        // The first load sets the status line at least twice: once when it starts and once when it
        // ends.
        AppHost.waitFor { seen.size >= 2 }
        return c
    }

    /**
     * The bar's visibility is read inside afterTextChanged, so each entry shows the bar's state at
     * the moment of that text change.
     */
    private fun watchStatus(a: Activity) {
        val pb = a.findViewById<ProgressBar>(R.id.pbAppLibraryDownloading)
        a.findViewById<TextView>(R.id.tvAppLibraryDownloadFeedbackText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { seen.add("$s|" + if (pb.visibility == View.VISIBLE) "pb" else "-") }
        })
    }

    /** The library reloads on every resume. */
    private fun reload(c: ActivityController<LibraryActivity>, done: () -> Boolean) {
        // Clearing between pause and resume drops the texts of the previous load before the next
        // load writes any.
        c.pause()
        seen.clear()
        c.resume()
        AppHost.waitFor(done = done)
    }

    /**
     * An error is shown as a visible status text in R.color.darkRed, with the progress bar gone.
     */
    private fun assertErrorColour(a: Activity) {
        val tv = a.findViewById<TextView>(R.id.tvAppLibraryDownloadFeedbackText)
        assertEquals(View.VISIBLE, tv.visibility)
        assertEquals(ContextCompat.getColor(a, R.color.darkRed), tv.currentTextColor)
        assertEquals(View.GONE, a.findViewById<ProgressBar>(R.id.pbAppLibraryDownloading).visibility)
    }

    /** Waits for the next dialog after [last] to show. */
    private fun nextDialog(last: AlertDialog?): AlertDialog {
        // The identity check `!== last` keeps a previous dialog that is still showing from ending
        // the wait.
        AppHost.waitFor { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it.isShowing && it !== last } }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /**
     * Its shadow lets the tests drop the active network to simulate being offline.
     */
    private fun connectivity() =
        RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /** Lays the list out (as the next frame would) and gives its rows. */
    private fun rows(a: Activity): List<LibraryAdapter.ViewHolder> {
        // findViewHolderForAdapterPosition gives holders only for rows that have been laid out. An
        // exact 480×1600 px layout makes the few rows of these tests present before the cast.
        val rv = a.findViewById<RecyclerView>(R.id.rvBooks)
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 480, 1600)
        return (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it) as LibraryAdapter.ViewHolder }
    }

    private fun shelfTitles(shelf: Activity): List<String> {
        val grid = shelf.findViewById<GridView>(R.id.gridView)
        // Grid items that are not Book, such as header cells, are skipped by the safe cast.
        return (0 until grid.adapter.count).mapNotNull { (grid.adapter.getItem(it) as? Book)?.name }
    }

    /**
     * Rounds bytes over 1024 and shows at least 1 KB: 3500 bytes give 3.42, so "3 KB"; 300 bytes
     * give 0.29, which rounds to 0 and is raised to 1 KB.
     */
    private fun sizeOf(zip: String) = "${Math.max(1L, Math.round(File(AppHost.libraryFolder, zip).length() / 1024.0))} KB"

    /**
     * Makes a 24×16 image whose pixel value grows by 4 per column from `rgb`, then encodes it as
     * JPEG, or as PNG when asked.
     */
    private fun picture(rgb: Int, format: String = "jpg"): ByteArray {
        val img = BufferedImage(24, 16, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 24) for (y in 0 until 16) img.setRGB(x, y, rgb + x * 4)
        return ByteArrayOutputStream().also { ImageIO.write(img, format, it) }.toByteArray()
    }

    /**
     * Empties the library folder and writes book zips into it as the app's export lays them out:
     * pictures flat at the root, mpb.json holding device paths. Each book: title to page count.
     */
    private fun putZips(vararg zips: Pair<String, List<Pair<String, Int>>>) {
        // Old zips are removed so the library lists only this call's zips.
        AppHost.libraryFolder.listFiles()!!.forEach { it.delete() }
        val p = HTMLBookCollectionPresenter()
        for ((zipName, books) in zips) {
            val files = linkedMapOf<String, ByteArray>()
            // mpb.json records the pictures under this device folder, while the zip itself holds
            // them by bare name at its root.
            val dev = "/data/user/0/com.mimevia.tools.mypicturebooks/app_book_9/"
            val forJson = books.mapIndexed { b, (title, pages) ->
                val key = zipName.substringBefore('.') + b
                files["cover_$key.jpg"] = picture(0x204080 * (b + 1))
                val pageList = (0 until pages).map { n ->
                    files["p${key}_${n}l.jpg"] = picture(0x102030 + n)
                    files["p${key}_${n}r.png"] = picture(0x302010 + n, "png")
                    p.PagesForJson(n, "left $n", 16, 24, "", dev + "p${key}_${n}l.jpg", "right $n", 16, 24,
                        dev + "p${key}_${n}r.png", "", "inDown", "outUp")
                }
                p.BookForJson(title, "About $title", "Ann", "writer", dev + "cover_$key.jpg", "", 24, 16, ArrayList(pageList))
            }
            // mpb.json holds a one-element list with a single collection that carries every book
            // of this zip.
            files["mpb.json"] = Gson().toJson(listOf(CollectionForJson(4, 1700000000000L, ArrayList(forJson)))).toByteArray()
            // linkedMapOf keeps insertion order, so the entries are written as each book's cover
            // and pages, with mpb.json last.
            ZipOutputStream(File(AppHost.libraryFolder, zipName).outputStream()).use { z ->
                files.forEach { (n, bytes) -> z.putNextEntry(ZipEntry(n)); z.write(bytes); z.closeEntry() }
            }
        }
    }
}
