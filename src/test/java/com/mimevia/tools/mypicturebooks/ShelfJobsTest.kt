/*
 * Runs the shelf and its start-up jobs against the ActiveAndroid database. Helpers save Book,
 * Author and Page rows with small JPEGs on disk, read the Book items in the shelf grid, and tap or
 * long-press the cell at a book's adapter position. The tests cover the status row and the repair
 * of missing columns, moving book files out of the cache folder once, sorting, search, header
 * cells, delete confirmation, the promo book intro and read-only mode. Several tests call
 * AppHost.launch more than once, and saved rows stay in place across those launches within a test.
 */
package com.mimevia.tools.mypicturebooks

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.database.DatabaseUtils
import android.graphics.Bitmap
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import com.activeandroid.ActiveAndroid
import com.activeandroid.Model
import com.mimevia.tools.mypicturebooks.library.LibraryActivity
import com.mimevia.tools.mypicturebooks.models.Author
import com.mimevia.tools.mypicturebooks.models.Book
import com.mimevia.tools.mypicturebooks.models.Page
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShelfJobsTest {
    /**
     * Getters, so each use reads the current application, preferences and database.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
    private val db get() = ActiveAndroid.getDatabase()

    /**
     * Runs a one-value query and returns that value as a long; each argument is turned into a
     * string bind value.
     */
    private fun count(sql: String, vararg args: Any) =
        DatabaseUtils.longForQuery(db, sql, args.map { it.toString() }.toTypedArray())

    /**
     * Writes an 8×8 JPEG, creating its folders first, and returns the absolute path.
     */
    private fun picture(file: File): String {
        file.parentFile!!.mkdirs()
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file.absolutePath
    }

    /**
     * getDir creates the folder if needed and prefixes "app_", giving the app_book_<id> folder
     * checked after a delete.
     */
    private fun folderOf(id: Long) = app.getDir(MyApplication.getBookFolder(id), Context.MODE_PRIVATE)

    /** A book with a cover and one page row, its files in [dir] (its own folder when null). */
    private fun book(name: String, dir: File? = null): Book {
        // The first save assigns the id that the folder is named after. The second save stores the
        // cover path.
        val b = Book(name, "", Author("", "").apply { save() })
        b.save()
        val d = dir ?: folderOf(b.id)
        b.coverURIString = picture(File(d, "cover_$name.jpg"))
        b.save()
        // One page at position 0, with left and right pictures and all four sizes set to 8.
        Page(b, 0, picture(File(d, "l_$name.jpg")), picture(File(d, "r_$name.jpg")), 8, 8, 8, 8).save()
        return b
    }

    private fun grid(a: Activity) = a.findViewById<GridView>(R.id.gridView)
    private fun titles(a: Activity) = grid(a).let { g -> (0 until g.adapter.count).mapNotNull { (g.adapter.getItem(it) as? Book)?.name } }
    /**
     * Throws NoSuchElementException when no Book in the grid has that name.
     */
    private fun positionOf(a: Activity, name: String) = grid(a).let { g -> (0 until g.adapter.count).first { (g.adapter.getItem(it) as? Book)?.name == name } }

    /** Taps the grid cell that shows [name] and returns the intent the shelf started. */
    private fun tap(a: Activity, name: String): Intent {
        val g = grid(a)
        val p = positionOf(a, name)
        // Grid children exist only for visible cells, so the child index is the position minus
        // firstVisiblePosition.
        g.performItemClick(g.getChildAt(p - g.firstVisiblePosition), p, g.adapter.getItemId(p))
        return shadowOf(a).nextStartedActivity
    }

    private fun longPress(a: Activity, name: String): AlertDialog? {
        val g = grid(a)
        val p = positionOf(a, name)
        g.onItemLongClickListener.onItemLongClick(g, g.getChildAt(p - g.firstVisiblePosition), p, g.adapter.getItemId(p))
        // Null when no dialog is showing, e.g. in read-only mode, where an older, closed dialog
        // can still be the latest one.
        return ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }
    }

    /** The user comes back to the shelf from another screen. */
    private fun backTo(a: Activity) {
        // Pausing and then resuming replays returning to the shelf; idling runs the work those
        // calls posted.
        InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(a); callActivityOnResume(a) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Null when nothing was started; each call consumes the intent it returns.
     */
    private fun started(a: Activity) = shadowOf(a).nextStartedActivity?.component?.className
    /**
     * A fresh menu counts only the items onCreateOptionsMenu adds in the current mode.
     */
    private fun menuSize(a: Activity) = RoboMenu(a).also { a.onCreateOptionsMenu(it) }.size()
    private fun shown(a: Activity, id: Int): Boolean {
        shadowOf(Looper.getMainLooper()).idle()   // a new adapter lays the header out again
        return a.findViewById<View>(id).visibility == View.VISIBLE
    }

    /**
     * One start yields exactly one AppStatus row with id 1 and well-formed ids. A later start
     * keeps that row unchanged and adds back Page layout columns that were dropped. The promo book
     * is made once, with pictures copied from the assets.
     */
    @Test
    fun startMakesStatusRowColumnsAndPromoFilesOnce() {
        val a = AppHost.launch()
        fun status() = db.rawQuery("SELECT Id, uniqueAppId, freeSlotId FROM AppStatus", null).use { c ->
            (1..c.count).map { c.moveToNext(); listOf(c.getLong(0), c.getString(1), c.getString(2)) } }
        val first = status()
        assertEquals(1, first.size)
        assertEquals(1L, first[0][0])
        // Regex.matches must cover the whole string, so uniqueAppId is exactly 8 hex digits, a
        // dash and 4 hex digits.
        assertTrue(first[0][1] as String, Regex("[0-9a-f]{8}-[0-9a-f]{4}").matches(first[0][1] as String))
        assertTrue(Regex("f_[0-9a-f]{8}").matches(first[0][2] as String))
        // an old database without the layout columns; the next start adds them again
        db.execSQL("ALTER TABLE Page DROP COLUMN leftLayout")
        // Running onCreate again is the later start; the status row must stay identical, with no
        // second row and no new ids.
        db.execSQL("ALTER TABLE Page DROP COLUMN rightLayout")
        (app as MyApplication).onCreate()
        assertEquals(first, status())
        val columns = db.rawQuery("PRAGMA table_info(Page)", null).use { c -> (1..c.count).map { c.moveToNext(); c.getString(1) } }
        assertTrue(columns.toString(), columns.containsAll(listOf("leftLayout", "rightLayout")))
        // the promo book's pictures are copies of the assets in the book's own folder
        val promo = Book.getAll().single()
        val folder = folderOf(promo.id)
        // 26 files: one cover, 13 left pictures and 12 right pictures, since the last of the 13
        // pages has no right side.
        assertEquals(26, folder.list()!!.size)
        assertEquals(folder, File(promo.coverURIString).parentFile)
        fun same(path: String, asset: String) = assertTrue(path, File(path).readBytes().contentEquals(app.assets.open(asset).readBytes()))
        same(promo.coverURIString, "promobook_cover.jpg")
        promo.pages().forEachIndexed { i, p ->
            same(p.leftURIString, "promobook_${i + 1}l.jpg")
            // Asset names count from 1, while page indexes count from 0.
            if (i < 12) same(p.rightURIString, "promobook_${i + 1}r.jpg") else assertEquals("", p.rightURIString)
        }
        assertEquals(listOf(promo.name), titles(a))
    }

    /** Its name holds no "cache": the host names the app's folders after the test. */
    @Test
    fun startMovesOldBooksFilesOnce() {
        // Files of a book under the cache folder move to the book's own folder on start. A path
        // whose file is missing becomes "". Files elsewhere stay put, and a book with no files
        // keeps empty paths.
        val cache = File(app.cacheDir, "old")
        val old = book("Old", cache)
        val page = old.pages()[0]
        page.leftPageAudioUri = File(cache, "a.amr").apply { writeBytes(ByteArray(10)) }.absolutePath
        page.rightURIString = File(cache, "missing.jpg").absolutePath
        page.save()
        // files outside a cache stay where they are; a book saved before its cover has none
        val kept = book("Kept", File(app.filesDir, "pictures"))
        // Saved without a cover and with a page that has no files, so both fields read back as "".
        val bare = Book("Bare", "", Author("", "").apply { save() }).apply { save() }
        Page(bare).save()
        val a = AppHost.launch()
        assertEquals(File(app.filesDir, "pictures/l_Kept.jpg").path, kept.pages()[0].leftURIString)
        assertEquals(File(app.filesDir, "pictures/cover_Kept.jpg").path, Model.load(Book::class.java, kept.id).coverURIString)
        assertEquals(listOf("", ""), Model.load(Book::class.java, bare.id).let { listOf(it.coverURIString, it.pages()[0].leftPageAudioUri) })
        val folder = folderOf(old.id)
        val moved = Model.load(Book::class.java, old.id)
        val movedPage = moved.pages()[0]
        assertEquals(listOf(File(folder, "cover_Old.jpg").path, File(folder, "l_Old.jpg").path, File(folder, "a.amr").path, ""),
            listOf(moved.coverURIString, movedPage.leftURIString, movedPage.leftPageAudioUri, movedPage.rightURIString))
        // The audio file keeps its 10 bytes after the move.
        assertTrue(File(moved.coverURIString).exists() && File(movedPage.leftPageAudioUri).length() == 10L)
        // The right picture was repointed to the missing file, so nothing refers to r_Old.jpg and
        // it stays behind in the cache folder.
        assertEquals(listOf("r_Old.jpg"), cache.list()!!.toList())
        assertEquals(listOf("Bare", "Kept", "Old", app.getString(R.string.promoBookTitle)), titles(a))
        // once only: a later start leaves cache files where they are
        val later = book("Later", cache)
        // A book added later in the cache folder keeps its path on this start, so the move runs
        // only once.
        AppHost.launch()
        assertEquals(cache.path, File(Model.load(Book::class.java, later.id).coverURIString).parent)
    }

    @Test
    fun bookshelfShowsSortedBooksAndOpensScreens() {
        // The books are saved in reverse order, yet the grid lists them sorted with the promo book
        // last. Each button and menu item starts its own screen.
        book("banana")
        book("Apple")
        val a = AppHost.launch()
        val promo = app.getString(R.string.promoBookTitle)
        assertEquals(listOf("Apple", "banana", promo), titles(a))
        val open = tap(a, "banana")
        assertEquals(BookViewActivity::class.java.name, open.component!!.className)
        assertEquals(Book.getAll().first { it.name == "banana" }.id, open.getLongExtra("BookId", -1))
        shadowOf(a).clickMenuItem(R.id.action_settings)
        assertEquals(SettingsActivity::class.java.name, started(a))
        shadowOf(a).clickMenuItem(R.id.action_about)
        assertEquals(AboutActivity::class.java.name, started(a))
        a.findViewById<View>(R.id.bToAppLibrary).performClick()
        assertEquals(LibraryActivity::class.java.name, started(a))
        a.findViewById<View>(R.id.bToImportExportShare).performClick()
        assertEquals(ImportExportActivity::class.java.name, started(a))
        a.findViewById<View>(R.id.bMyBookshelfCreateBook).performClick()
        assertEquals(CreateBookActivity::class.java.name, started(a))
    }

    @Test
    fun searchBarFiltersByNameAndCountsOnWideAndNarrowShelves() {
        // The Book rows saved on the first pass remain for the second, so books are added only
        // while fewer than 3 exist.
        for (q in listOf("w320dp-h600dp", "w600dp-h720dp")) {
            RuntimeEnvironment.setQualifiers(q)
            val a = AppHost.launch()
            val search = a.findViewById<EditText>(R.id.etSearch)
            val nr = a.findViewById<TextView>(R.id.tvNrSearchResults)
            if (Book.getAll().size < 3) {
                // The search bar stays hidden with only the promo book on the shelf and appears
                // once there are 3 books.
                assertFalse(shown(a, R.id.laySearch))
                book("Banana")
                book("Cherry")
                backTo(a)   // the user comes back from making books
            }
            assertTrue(shown(a, R.id.laySearch))
            assertEquals(q, "3", nr.text.toString())
            // "AN" matches "Banana", so the filter ignores case.
            search.setText("AN")
            assertEquals(q, listOf("Banana"), titles(a))
            assertEquals(q, "1", nr.text.toString())
            search.setText("e")
            assertEquals(q, listOf("Cherry", app.getString(R.string.promoBookTitle)), titles(a))
            assertEquals(q, "2", nr.text.toString())
            search.setText("")
            assertEquals(q, "3", nr.text.toString())
        }
    }

    @Test
    fun tapsLandOnTheTouchedBookWithTheHeaderRowOnEveryWidth() {
        // On each width, a tap and the long press's first option both open the touched book. Cells
        // in the first grid row, which hold the header and its fillers, open nothing.
        for (name in listOf("A1", "A2", "A3")) book(name)
        for (q in listOf("w280dp-h600dp", "w320dp-h600dp", "w600dp-h720dp", "w1000dp-h720dp")) {
            RuntimeEnvironment.setQualifiers(q)
            val a = AppHost.launch()
            shadowOf(Looper.getMainLooper()).idle()
            for (b in Book.getAll()) {
                assertEquals(q + " " + b.name, b.id, tap(a, b.name).getLongExtra("BookId", -1))
                shadowOf(longPress(a, b.name)!!).clickOnItem(0)
                assertEquals(q + " " + b.name, b.id, shadowOf(a).nextStartedActivity.getLongExtra("BookId", -1))
            }
            // the header row, the header and the fillers beside it, opens nothing
            val g = grid(a)
            for (p in 0 until g.numColumns) {
                // Positions 0 to numColumns-1 are the header row; a null view and an id of 0 must
                // still be ignored.
                g.performItemClick(null, p, 0)
                g.onItemLongClickListener.onItemLongClick(g, null, p, 0)
            }
            assertNull(q, shadowOf(a).nextStartedActivity)
            assertFalse(q, ShadowAlertDialog.getLatestAlertDialog().isShowing)
        }
    }

    @Test
    fun longPressEditsOrDeletesAfterAskingWithPagesAndFolder() {
        // The long press offers view, edit and delete; delete asks first. Cancel keeps all 3
        // books. Confirming removes the Book row, its pages and its folder, and leaves the other
        // book whole.
        val doomed = book("Doomed")
        book("Kept")
        val a = AppHost.launch()
        val options = shadowOf(longPress(a, "Doomed")!!)
        assertEquals(listOf("View book", "Edit book", "Delete book"), options.items.map { it.toString() })
        options.clickOnItem(1)
        val edit = shadowOf(a).nextStartedActivity
        assertEquals(CreateBookActivity::class.java.name, edit.component!!.className)
        assertEquals(doomed.id, edit.getLongExtra("BookId", -1))
        shadowOf(longPress(a, "Doomed")!!).clickOnItem(2)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertEquals(3, titles(a).size)
        shadowOf(longPress(a, "Doomed")!!).clickOnItem(2)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.book_is_deleted), ShadowToast.getTextOfLatestToast())
        assertFalse("Doomed" in titles(a))
        // The result count drops from 3 to 2 after the delete.
        assertEquals("2", a.findViewById<TextView>(R.id.tvNrSearchResults).text.toString())
        assertNull(Model.load(Book::class.java, doomed.id))
        assertEquals(0L, count("SELECT COUNT(*) FROM Page WHERE Book = ?", doomed.id))
        assertFalse(File(app.applicationInfo.dataDir, "app_book_${doomed.id}").exists())
        val kept = Book.getAll().first { it.name == "Kept" }
        assertTrue(File(kept.coverURIString).exists() && kept.pages().size == 1)
    }

    @Test
    fun emptyShelfOffersThePromoBookAndTheIntroClosesForGood() {
        // Marked as a returning user, so the start makes no promo book and the shelf opens empty.
        prefs.edit().putBoolean("returningUserPreference", true).commit()
        val a = AppHost.launch()
        assertEquals(emptyList<String>(), titles(a))
        assertTrue(shown(a, R.id.bCreatePromoBook) && shown(a, R.id.layIntro))
        a.findViewById<View>(R.id.bCreatePromoBook).performClick()
        assertEquals(listOf(app.getString(R.string.promoBookTitle)), titles(a))
        // The promo book has 13 pages, matching the 13 left pictures counted at start.
        assertEquals(13, Book.getAll().single().pages().size)
        assertFalse(shown(a, R.id.bCreatePromoBook))
        a.findViewById<View>(R.id.bCloseIntroText).performClick()
        assertFalse(shown(a, R.id.layIntro))
        // A new launch keeps the intro closed and, with a book present, offers no promo button.
        val again = AppHost.launch()
        assertFalse(shown(again, R.id.layIntro) || shown(again, R.id.bCreatePromoBook))
        assertEquals(1, titles(again).size)
    }

    @Test
    fun readOnlyFromSettingsHidesEditingUntilLongPressOnStop() {
        // Read-only mode, started from settings, hides the editing buttons, the menu and the
        // long-press dialog, while taps still open books. Only a long press on the stop button
        // ends it, which restores all of these and stores false.
        val a = AppHost.launch()
        shadowOf(a).clickMenuItem(R.id.action_settings)
        val settings = org.robolectric.Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        settings.findViewById<View>(R.id.bSettingStartReadOnly).performClick()
        assertTrue(settings.isFinishing)
        backTo(a)
        val editing = listOf(R.id.bToAppLibrary, R.id.bToImportExportShare, R.id.bMyBookshelfCreateBook, R.id.bCreatePromoBook)
        assertTrue(shown(a, R.id.bStopReadOnly))
        assertTrue(editing.none { shown(a, it) })
        // In read-only mode onCreateOptionsMenu adds no items; after the mode ends it adds 2.
        assertEquals(0, menuSize(a))
        assertNull(longPress(a, app.getString(R.string.promoBookTitle)))
        assertEquals(BookViewActivity::class.java.name, tap(a, app.getString(R.string.promoBookTitle)).component!!.className)
        // a short press is not enough
        a.findViewById<View>(R.id.bStopReadOnly).performClick()
        assertTrue(shown(a, R.id.bStopReadOnly))
        // performLongClick returns true only when a listener handled the long press.
        assertTrue(a.findViewById<View>(R.id.bStopReadOnly).performLongClick())
        assertFalse(shown(a, R.id.bStopReadOnly))
        // The promo button is left out here, since a book is already on the shelf.
        assertTrue(editing.take(3).all { shown(a, it) })
        assertEquals(2, menuSize(a))
        assertTrue(longPress(a, app.getString(R.string.promoBookTitle)) != null)
        assertFalse(prefs.getBoolean("KEY_READ_ONLY", true))
    }
}
