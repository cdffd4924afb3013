/*
 * Robolectric tests that drive CreateBookActivity and RecordAudioActivity as a user would: tapping
 * views, choosing items in list dialogs and feeding back the results of picker, camera and editor
 * intents. They then check the stored Book and Page rows, the book's folder and the edit cache.
 * Helpers write small JPEG and sound files into a temp gallery folder, open activity controllers
 * and record them in opened so that @After can tear them down. Clicks post work to the paused main
 * looper, so every helper that clicks calls idle() before anything is asserted. mediaPlayers()
 * must run before playback so that created players are collected in players.
 */
package com.mimevia.tools.mypicturebooks

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import com.activeandroid.Model
import com.mimevia.tools.mypicturebooks.controller.CreateBookCache
import com.mimevia.tools.mypicturebooks.models.Author
import com.mimevia.tools.mypicturebooks.models.Book
import com.mimevia.tools.mypicturebooks.models.Page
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
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

/** Jobs 6 to 8: create a book, edit a book, record audio. */
@RunWith(RobolectricTestRunner::class)
class CreateEditBookTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Every controller built through open() is added here. rec3 in the recording test is built
     * directly, so it is not added and the test tears it down itself.
     */
    private val opened = ArrayList<ActivityController<CreateBookActivity>>()
    /**
     * Filled by the create listener that mediaPlayers() installs, in creation order, so
     * players.last() is the most recently created player.
     */
    private val players = ArrayList<ShadowMediaPlayer>()

    /** Finished screens stay on the EventBus until they stop. */
    @After
    fun closeScreens() {
        // runCatching keeps one screen that fails to pause, stop or destroy from stopping the
        // teardown of the screens after it.
        opened.forEach { runCatching { it.pause().stop().destroy() } }
    }

    @Before
    fun deviceLikeStorage() = AppHost.deviceLikeStorage()

    /**
     * Runs every task queued on the main looper without advancing the clock; timed work needs
     * idleFor instead.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Height is fixed at 20 and the width also sets the colour, so each width gives different
     * bytes. For example, w = 50 fills rgb(50, 90, 150). Tests tell files apart by comparing these
     * bytes.
     */
    private fun jpeg(f: File, w: Int): File {
        f.parentFile!!.mkdirs()
        val bmp = Bitmap.createBitmap(w, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(w, 90, 200 - w)) }
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return f
    }

    /**
     * A "gallery" folder under Robolectric's temp directory, created on first use and read again
     * on each access.
     */
    private val galleryDir get() = RuntimeEnvironment.getTempDirectory().createIfNotExists("gallery").toFile()
    private fun gallery(name: String, w: Int) = jpeg(File(galleryDir, name), w)
    /**
     * The bytes include the file name, so two sound files never have equal contents and copies can
     * be matched with readBytes.
     */
    private fun sound(name: String) = File(galleryDir, name)
        .apply { parentFile!!.mkdirs(); writeBytes("ftypM4A $name".toByteArray()) }

    /** What a file picker hands back: one file as data, several as ClipData. */
    private fun picked(vararg f: File) = Intent().apply {
        // One file goes in data. Otherwise the first URI starts the ClipData and the rest are
        // added as items in order. At least one file is required, because f[0] is read in both
        // branches.
        if (f.size == 1) data = Uri.fromFile(f[0])
        else clipData = ClipData.newRawUri("", Uri.fromFile(f[0])).apply { f.drop(1).forEach { addItem(ClipData.Item(Uri.fromFile(it))) } }
    }

    /**
     * Tests that call this late, such as the recording test, first see the app without these four
     * permissions.
     */
    private fun grant() = shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    private fun shelf(): Activity {
        val shelf = AppHost.launch()
        // the shelf resets the edit cache
        assertEquals("[]", PreferenceManager.getDefaultSharedPreferences(app).getString("KEY_BOOK_PAGES", ""))
        return shelf
    }

    /**
     * setup() runs create, start and resume, so the returned screen is already showing its list.
     */
    private fun open(i: Intent) = Robolectric.buildActivity(CreateBookActivity::class.java, i).setup().also { opened += it }

    private fun create(): ActivityController<CreateBookActivity> {
        val shelf = shelf()
        shelf.findViewById<View>(R.id.bMyBookshelfCreateBook).performClick()
        // The click only records an intent on the shelf's shadow, and that intent is then started
        // as a real CreateBookActivity.
        return open(shadowOf(shelf).nextStartedActivity)
    }

    private fun list(a: Activity) = a.findViewById<ListView>(R.id.lvCreatePageItems)
    /**
     * Only adapter items that are TempPageRow are kept, so any other item the adapter returns is
     * left out of the count.
     */
    private fun rows(a: Activity) = list(a).let { lv -> (0 until lv.adapter.count).mapNotNull { lv.adapter.getItem(it) as? TempPageRow } }
    /**
     * Adapter positions include the list's header views, so row i is adapter item i +
     * headerViewsCount; with one header, row 0 is item 1. A new view is built on every call, with
     * no convertView.
     */
    private fun row(a: Activity, i: Int): View = list(a).let { it.adapter.getView(i + it.headerViewsCount, null, it) }
    private fun tap(v: View, id: Int) { v.findViewById<View>(id).performClick(); idle() }
    private fun tap(a: Activity, id: Int) = tap(a.window.decorView, id)
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** Taps the item of the shown list dialog whose text ends with [label]. */
    private fun choose(label: Int) {
        val d = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        // Matching on the end of the item text lets an item carry leading text before the label.
        // If no item matches, indexOfFirst gives -1.
        d.clickOnItem(d.items.indexOfFirst { it.toString().endsWith(app.getString(label)) })
        idle()
    }

    private fun button(which: Int) { ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick(); idle() }
    /**
     * Each row has an edit control that opens a list dialog of row actions. This opens it and
     * picks the action named by label.
     */
    private fun rowMenu(a: Activity, i: Int, label: Int) { tap(row(a, i), R.id.tvCrBookRowEdit); choose(label) }

    /** The other app (picker, camera, editor) hands back [data]; returns the intent it was started with. */
    private fun answer(a: Activity, data: Intent?): Intent {
        // Takes the most recent startActivityForResult intent and answers it with RESULT_OK, as
        // the other app would.
        val asked = shadowOf(a).nextStartedActivityForResult.intent
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, data)
        idle()
        // When the started intent wraps another under EXTRA_INTENT, as a chooser does, the inner
        // one is returned so callers can check its action and type.
        return asked.getParcelableExtra(Intent.EXTRA_INTENT) ?: asked
    }

    /**
     * Tap a picture slot, choose the multiple-files option, then answer with the files; several
     * files fill consecutive slots.
     */
    private fun pick(a: Activity, i: Int, id: Int, vararg f: File) { tap(row(a, i), id); choose(R.string.optionSelectMultipleFiles); answer(a, picked(*f)) }
    /**
     * getDir creates the folder if it is missing, so this also serves for checking that a deleted
     * book folder is gone.
     */
    private fun folder(id: Long) = app.getDir(MyApplication.getBookFolder(id), Context.MODE_PRIVATE)
    private fun mediaPlayers() {
        // Every source reports 1000 ms of playback with no preparation delay, so idling the looper
        // 2 s lets a started player run to completion.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        ShadowMediaPlayer.setCreateListener { _, s -> players += s }
    }

    /** A stored book: cover and three pages with pictures and texts in its folder, audio on page 1. */
    private fun storedBook(): Book {
        // The author and the book are saved first so the book has an id, which names its folder.
        // The cover path is set and saved after that.
        val b = Book("Zoo", "Animals", Author("Ann", "").apply { save() })
        b.save()
        val dir = folder(b.id)
        b.coverURIString = jpeg(File(dir, "cover.jpg"), 40).path
        b.save()
        // Left pictures are widths 41 to 43 and right pictures 51 to 53, so every stored file has
        // distinct bytes. Only i == 1 gets an audio file (a1.amr); the other pages get an empty
        // string.
        for (i in 0..2) Page(b, i, jpeg(File(dir, "l$i.jpg"), 41 + i).path, jpeg(File(dir, "r$i.jpg"), 51 + i).path, 41, 51, 20, 20,
            if (i == 1) File(dir, "a1.amr").apply { writeBytes(byteArrayOf(1, 2)) }.path else "", "", "p$i", "q$i", "inDown", "inDown").save()
        return b
    }

    @Test
    fun createFromTheShelfStoresTheBookWithItsFilesAndOpensIt() {
        val a = create().get()
        grant()
        a.findViewById<EditText>(R.id.etCrBTitle).setText("Zoo")
        tap(a, R.id.tvCrBAddAuthor)
        a.findViewById<EditText>(R.id.etCrBAuthor).setText("Ann")
        tap(a, R.id.tvCrBAddDescription)
        a.findViewById<EditText>(R.id.etCrBDescription).setText("Animals")
        val cover = gallery("cover.jpg", 50)
        tap(a, R.id.layCrBCoverBlock); choose(R.string.optionSelectMultipleFiles)
        val asked = answer(a, picked(cover))
        // answer() has unwrapped any chooser, so this is the picker's own intent.
        assertEquals(listOf(Intent.ACTION_GET_CONTENT, "image/*"), listOf(asked.action, asked.type))
        val coverSong = sound("cover.m4a")
        tap(a, R.id.layCrBCoverAudio); choose(R.string.optionAddAudio)
        answer(a, picked(coverSong))
        // row 0: left from the camera (it writes the app's temp file), right from the gallery
        tap(row(a, 0), R.id.ivCrBLeftImage); choose(R.string.optionTakePhoto)
        // The camera answers with no data, so the test writes the photo into
        // externalCacheDir/temp.jpg before answering, and the screen reads it from there.
        val photo = jpeg(File(a.externalCacheDir, "temp.jpg"), 60).readBytes()
        val cam = answer(a, null)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.action)
        // The camera is told where to write through a FileProvider URI with this authority.
        assertEquals("com.mimevia.tools.mypicturebooks.fileprovider", cam.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.authority)
        val right = gallery("right.jpg", 70)
        pick(a, 0, R.id.ivCrBRightImage, right)
        val r0 = row(a, 0)
        assertEquals(View.VISIBLE, r0.findViewById<View>(R.id.ivCrBookRightEdit).visibility)
        r0.findViewById<EditText>(R.id.etCrBookLeftText).setText("A lion")
        r0.findViewById<EditText>(R.id.etCrBookRightText).setText("A bear")
        tap(r0, R.id.ivRightLayoutOutDown)
        // Toggling the bookmark here is later stored as rightBookmark on the first page.
        tap(r0, R.id.layCrPageRowBookmark)
        assertEquals(View.VISIBLE, r0.findViewById<View>(R.id.ivRightLayoutOutDownActive).visibility)
        val song = sound("bear.m4a")
        tap(r0, R.id.layCrBRightPageAudio); choose(R.string.optionAddAudio)
        answer(a, picked(song))
        assertEquals(2, rows(a).size)   // a picture on the last right page adds a free row

        // Saving stores the book, starts BookViewActivity with its id under "BookId" and finishes
        // the create screen.
        tap(a, R.id.bCrBSaveBook)
        val reading = shadowOf(a).nextStartedActivity
        assertEquals(BookViewActivity::class.java.name, reading.component!!.className)
        assertTrue(a.isFinishing)
        val book = Model.load(Book::class.java, reading.getLongExtra("BookId", -1))
        assertEquals(listOf("Zoo", "Ann", "Animals"), listOf(book.name, book.author.name, book.description))
        val dir = folder(book.id)
        val pages = book.pages()
        assertEquals(2, pages.size)
        with(pages[0]) {
            // The left layout was never tapped and is expected to stay "inDown", while the right
            // layout shows the tapped "outDown".
            assertEquals(listOf("A lion", "A bear", "inDown", "outDown", ""), listOf(LeftText, RightText, leftLayout, rightLayout, leftPageAudioUri))
            assertEquals(listOf(200, 200), listOf(LeftHeight, RightHeight))
            assertTrue(rightBookmark)
            // Every chosen file, including cover, cover audio, both pictures and the page audio,
            // must be copied into the book folder with unchanged bytes.
            for ((path, src) in listOf(book.coverURIString to cover.readBytes(), book.coverAudioURI to coverSong.readBytes(),
                    LeftURIString to photo, RightURIString to right.readBytes(), rightPageAudioUri to song.readBytes())) {
                assertEquals(dir, File(path).parentFile)
                assertArrayEquals(src, File(path).readBytes())
            }
        }
        assertEquals(listOf("", ""), listOf(pages[1].LeftURIString, pages[1].RightURIString))
        // The folder holds exactly these five copies, the mpb cache folder is emptied and the
        // cached book id is reset to -1.
        assertEquals(5, dir.list()!!.size)
        assertEquals(0, File(a.externalCacheDir, "mpb").list()!!.size)
        assertEquals(-1L, CreateBookCache.loadBookId(app))
    }

    @Test
    fun coverPhotoEditRemoveAudioPlayRemoveAndAnEmptyTitleIsSavedAsMyBook() {
        val a = create().get()
        grant()
        mediaPlayers()
        tap(a, R.id.layCrBCoverBlock); choose(R.string.optionTakePhoto)
        val temp = File(a.externalCacheDir, "temp.jpg")
        val shot = jpeg(temp, 30).readBytes()
        answer(a, null)
        // The cover path after the camera result must hold exactly the photo's bytes.
        val taken = a.uiModel.bookCoverURI
        assertArrayEquals(shot, File(taken).readBytes())
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.ivCrBookCoverEdit).visibility)
        // the editor gets the cover in the temp file and writes its result back there
        tap(a, R.id.layCrBCoverBlock); choose(R.string.optionEdit)
        // Choosing Edit copies the current cover into temp.jpg before the editor starts. The
        // editor's result is written back into temp.jpg and read from there.
        assertArrayEquals(shot, temp.readBytes())
        val edited = jpeg(temp, 45).readBytes()
        assertEquals(Intent.ACTION_EDIT, answer(a, null).action)
        // The edited result is stored under a new path instead of overwriting the taken photo.
        assertNotEquals(taken, a.uiModel.bookCoverURI)
        assertArrayEquals(edited, File(a.uiModel.bookCoverURI).readBytes())
        // Remove asks for confirmation through a second list dialog, not through a button.
        tap(a, R.id.layCrBCoverBlock); choose(R.string.optionRemove); choose(R.string.optionYesDelete)
        assertEquals("", a.uiModel.bookCoverURI)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.ivCrBookCoverPlus).visibility)

        tap(a, R.id.layCrBCoverAudio); choose(R.string.optionAddAudio)
        answer(a, picked(sound("c.m4a")))
        tap(a, R.id.layCrBCoverAudio); choose(R.string.optionPlayAudio)
        // Play hands the cover audio path to the player and starts it at once.
        assertEquals(DataSource.toDataSource(a.uiModel.bookCoverAudioURI), players.last().dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, players.last().state)
        tap(a, R.id.layCrBCoverAudio); choose(R.string.optionRemoveAudio)
        assertEquals("", a.uiModel.bookCoverAudioURI)

        tap(a, R.id.bCrBSaveBook)
        val book = Model.load(Book::class.java, shadowOf(a).nextStartedActivity.getLongExtra("BookId", -1))
        // An empty title is saved as "My book". A removed cover and removed audio are stored as
        // empty strings.
        assertEquals(listOf("My book", "", ""), listOf(book.name, book.coverURIString, book.coverAudioURI))
        assertEquals(1, book.pages().size)
    }

    @Test
    fun pictureResultsLandInSlotRowTimesTwoPlusSide() {
        // Slot n is row n / 2; even slots are left and odd slots are right. Example: three files
        // at row 1 right fill slots 3, 4 and 5, which are row 1 right, row 2 left and row 2 right.
        val a = create().get()
        grant()
        val p = (0..5).map { gallery("s$it.jpg", 30 + it) }
        pick(a, 0, R.id.ivCrBRightImage, p[0])               // slot 1; the last row got a right picture: a free row
        pick(a, 1, R.id.ivCrBRightImage, p[1], p[2], p[3])   // slots 3..5: one row inserted, then a free row
        // Slots 0 and 1 already exist, so p5 replaces p0 on row 0 right and the list keeps four
        // rows.
        pick(a, 0, R.id.ivCrBLeftImage, p[4], p[5])          // slots 0..1, no row inserted
        tap(row(a, 3), R.id.ivCrBLeftImage); choose(R.string.optionTakePhoto)   // slot 6 from the camera
        // Byte arrays compare by identity, so their contents are turned into lists to serve as map
        // keys.
        val known = p.withIndex().associate { (i, f) -> f.readBytes().toList() to "p$i" }.toMutableMap()
        known[jpeg(File(a.externalCacheDir, "temp.jpg"), 66).readBytes().toList()] = "photo"
        answer(a, null)
        tap(row(a, 2), R.id.ivCrBRightImage); choose(R.string.optionEdit)      // slot 5 through the editor
        val temp = File(a.externalCacheDir, "temp.jpg")
        // Slot 5 is row 2 right, which holds p3, the last of the three files picked at slot 3.
        assertEquals("p3", known[temp.readBytes().toList()])
        known[jpeg(temp, 77).readBytes().toList()] = "edited"
        answer(a, null)
        assertEquals(listOf("p4", "p5", "-", "p1", "p2", "edited", "photo", "-"),
            rows(a).flatMap { r -> listOf(r.uriStringLeft, r.uriStringRight).map { if (it == "") "-" else known[File(it).readBytes().toList()] } })
        // After the inserts, each row's position matches its index in the list.
        assertEquals(listOf(0, 1, 2, 3), rows(a).map { it.position })
    }

    @Test
    fun rowMenuInsertMoveSwitchRemoveKeepAdapterViewModelAndCacheInStep() {
        val c = create()
        val a = c.get()
        // Five files fill slots 0 to 4: rows 0 and 1 on both sides and row 2 on the left only, so
        // three rows.
        pick(a, 0, R.id.ivCrBLeftImage, *(1..5).map { gallery("m$it.jpg", 20 + it) }.toTypedArray())
        for (i in 0..2) row(a, i).run {
            findViewById<EditText>(R.id.etCrBookLeftText).setText("t$i")
            findViewById<EditText>(R.id.etCrBookRightText).setText("u$i")
        }
        val oldRight1 = rows(a)[1].uriStringRight
        rowMenu(a, 0, R.string.optionAddPageRow)          // 0, new, 1, 2
        rowMenu(a, 2, R.string.optionMovePageRowUp)       // 0, 1, new, 2
        rowMenu(a, 0, R.string.optionMovePageRowDown)     // 1, 0, new, 2
        rowMenu(a, 3, R.string.optionRemovePageRow); button(DialogInterface.BUTTON_POSITIVE)   // 1, 0, new
        // Switching swaps both texts and pictures of row 0 (old row 1), so its left side gets old
        // row 1's right picture, giving u1|t1.
        rowMenu(a, 0, R.string.optionSwitchPages)
        // Row 1 is old row 0. Removing its left picture asks for confirmation with the positive
        // button, and leaves isEditLeft false.
        tap(row(a, 1), R.id.ivCrBLeftImage); choose(R.string.optionRemove); button(DialogInterface.BUTTON_POSITIVE)
        fun state(r: List<TempPageRow>) = r.map { "${it.position}:${it.pageTextLeft}|${it.pageTextRight}|${it.uriStringLeft == ""}" }
        val expected = listOf("0:u1|t1|false", "1:t0|u0|true", "2:||true")
        assertEquals(expected, state(rows(a)))
        // The adapter and the activity's uiModel must hold equal row lists after every row action.
        assertEquals(rows(a), a.uiModel.bookPages)
        assertEquals(oldRight1, rows(a)[0].uriStringLeft)
        assertFalse(rows(a)[1].isEditLeft)
        row(a, 0)   // the list shows its rows again, which stores them in the edit cache
        // The cache check is repeated through AppHost.waitFor until it holds. Recreating before it
        // holds would restore older rows.
        AppHost.waitFor { state(CreateBookCache.loadBookPages(app)) == expected }
        // The recreated screen builds its rows from the edit cache, so order, texts and pictures
        // must survive.
        val b = c.recreate().get()
        assertEquals(expected, state(rows(b)))
        assertEquals(oldRight1, rows(b)[0].uriStringLeft)
    }

    @Test
    fun editFromTheShelfSurvivesRecreationAndSaveDropsSurplusPagesAndFiles() {
        val book = storedBook()
        val dir = folder(book.id)
        val shelf = shelf()
        val g = shelf.findViewById<GridView>(R.id.gridView)
        val at = (0 until g.adapter.count).first { (g.adapter.getItem(it) as? Book)?.id == book.id }
        // A long press on the book's grid item opens a list dialog, and its edit entry starts
        // CreateBookActivity for that book.
        g.onItemLongClickListener.onItemLongClick(g, null, at, 0); choose(R.string.option_edit_book)
        val c = open(shadowOf(shelf).nextStartedActivity)
        val a = c.get()
        assertEquals(app.getString(R.string.editBookTitle), a.supportActionBar!!.title)
        assertEquals(listOf("Zoo", "Ann", "Animals"), listOf(R.id.etCrBTitle, R.id.etCrBAuthor, R.id.etCrBDescription).map { text(a, it) })
        // The three stored pages are followed by one free row with empty texts.
        assertEquals(listOf("p0", "p1", "p2", ""), rows(a).map { it.pageTextLeft })
        a.findViewById<EditText>(R.id.etCrBTitle).setText("Zoo 2")
        rowMenu(a, 2, R.string.optionRemovePageRow); button(DialogInterface.BUTTON_POSITIVE)
        rowMenu(a, 1, R.string.optionRemovePageRow); button(DialogInterface.BUTTON_POSITIVE)
        tap(row(a, 0), R.id.layCrPageRowBookmark)
        val newRight = gallery("new.jpg", 77)
        pick(a, 0, R.id.ivCrBRightImage, newRight)
        fun state(r: List<TempPageRow>) = r.map { "${it.pageTextLeft}|${it.rightBookmark}|${File(it.uriStringRight).parentFile?.name}" }
        // The new picture waits in the mpb cache folder until saving. The free row's empty path
        // has no parent, which shows as "null".
        val expected = listOf("p0|true|mpb", "|false|null")
        AppHost.waitFor { state(CreateBookCache.loadBookPages(app)) == expected }
        val b = c.recreate().get()
        assertEquals("Zoo 2", text(b, R.id.etCrBTitle))
        assertEquals(expected, state(rows(b)))

        tap(b, R.id.bCrBSaveBook)
        assertTrue(b.isFinishing)
        val saved = Model.load(Book::class.java, book.id)
        assertEquals("Zoo 2", saved.name)
        val pages = saved.pages()
        assertEquals(listOf("p0|true", "|false"), pages.map { "${it.LeftText}|${it.rightBookmark}" })
        // A stored file keeps its path, while the newly picked one is copied into the book folder
        // on save.
        assertEquals(File(dir, "l0.jpg").path, pages[0].LeftURIString)   // a stored file stays where it is
        assertEquals(dir, File(pages[0].RightURIString).parentFile)
        assertArrayEquals(newRight.readBytes(), File(pages[0].RightURIString).readBytes())
        // Files of the removed pages, the replaced r0.jpg and a1.amr are gone from the folder;
        // only the cover, l0.jpg and the new copy stay.
        assertEquals(setOf("cover.jpg", "l0.jpg", File(pages[0].RightURIString).name), dir.list()!!.toSet())
        assertEquals(0, File(b.externalCacheDir, "mpb").list()!!.size)
    }

    @Test
    fun editBackAsksSaveOrNotEachAnswerDoesWhatItSaysAndTheMenuDeletesTheBook() {
        val book = storedBook()
        val dir = folder(book.id)
        shelf()
        // Opens the edit screen straight from an intent carrying "BookId", without going through
        // the shelf's dialog.
        fun edit() = open(Intent(app, CreateBookActivity::class.java).putExtra("BookId", book.id)).get()
        fun name() = Model.load(Book::class.java, book.id)?.name
        var a = edit()
        a.onBackPressed(); idle()
        assertTrue(a.isFinishing)   // nothing changed: no question
        a = edit()
        a.findViewById<EditText>(R.id.etCrBTitle).setText("Other")
        a.onBackPressed(); idle()
        // Back after a change asks "save changes". The negative button leaves the stored name at
        // "Zoo", and the positive button stores the new one.
        assertEquals(app.getString(R.string.save_changes), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        button(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(a.isFinishing)
        assertEquals("Zoo", name())
        a = edit()
        assertEquals("Zoo", text(a, R.id.etCrBTitle))
        a.findViewById<EditText>(R.id.etCrBTitle).setText("Saved")
        a.onBackPressed(); idle()
        button(DialogInterface.BUTTON_POSITIVE)
        assertTrue(a.isFinishing)
        assertEquals("Saved", name())

        a = edit()
        val menu = RoboMenu(a)
        a.onCreateOptionsMenu(menu)
        a.onOptionsItemSelected(menu.findItem(R.id.action_deletebook)); idle()
        button(DialogInterface.BUTTON_POSITIVE)
        assertNull(name())
        // Deleting also removes the book's pages and its folder, then returns to the shelf with
        // FLAG_ACTIVITY_CLEAR_TOP set.
        assertEquals(0, book.pages().size)
        assertFalse(dir.exists())
        val home = shadowOf(a).nextStartedActivity
        assertEquals(MyBookshelfActivity::class.java.name, home.component!!.className)
        assertTrue(home.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
    }

    @Test
    fun recordAudioReturnsTheRecordingOnDoneAndNothingOnCancel() {
        val a = create().get()
        mediaPlayers()
        row(a, 0).findViewById<EditText>(R.id.etCrBookLeftText).setText("Once upon a time")
        tap(row(a, 0), R.id.layCrBLeftPageAudio); choose(R.string.optionRecordAudio)
        // Without the microphone permission, choosing record only requests permissions with
        // request code 360 and starts nothing.
        assertEquals(360, shadowOf(a).lastRequestedPermission.requestCode)   // no microphone yet: it only asks
        grant()
        tap(row(a, 0), R.id.layCrBLeftPageAudio); choose(R.string.optionRecordAudio)
        val ask = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(RecordAudioActivity::class.java.name, ask.component!!.className)
        val rec = Robolectric.buildActivity(RecordAudioActivity::class.java, ask).setup().get()
        // Enabled flags in the order record, stop, play, done. Idle shows record only, recording
        // shows stop only, and after stop record, play and done are enabled.
        fun enabled() = listOf(R.id.bRecordRecord, R.id.bRecordStop, R.id.bRecordPlay, R.id.bRecordDone).map { rec.findViewById<Button>(it).isEnabled }
        assertEquals("Once upon a time", text(rec, R.id.tvTextWithAudio))
        assertEquals(listOf(true, false, false, false), enabled())
        tap(rec, R.id.bRecordRecord)
        assertEquals(listOf(false, true, false, false), enabled())
        // the microphone's bytes land where the recorder writes
        val recording = File(rec.externalCacheDir, "myrecording.mp4").apply { writeBytes("ftypM4A voice".toByteArray()) }
        tap(rec, R.id.bRecordStop)
        assertEquals(listOf(true, false, true, true), enabled())
        tap(rec, R.id.bRecordPlay)
        assertEquals(DataSource.toDataSource(recording.path), players.last().dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, players.last().state)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // With the 1000 ms duration from mediaPlayers(), 2 s of idling ends playback, and the
        // player reaches END.
        assertEquals(ShadowMediaPlayer.State.END, players.last().state)   // released once played
        tap(rec, R.id.bRecordDone)
        assertTrue(rec.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(rec).resultCode)
        // Robolectric does not carry the result across by itself, so the recorder's result code
        // and intent are handed to the create screen here.
        shadowOf(a).receiveResult(ask, shadowOf(rec).resultCode, shadowOf(rec).resultIntent); idle()
        val audio = rows(a)[0].leftPageAudioUri
        // The returned recording is copied into the mpb cache folder with unchanged bytes and set
        // as the row's left audio.
        assertEquals("mpb", File(audio).parentFile!!.name)
        assertArrayEquals(recording.readBytes(), File(audio).readBytes())

        tap(a, R.id.layCrBCoverAudio); choose(R.string.optionRecordAudio)
        val ask2 = shadowOf(a).nextStartedActivityForResult.intent
        val rec2 = Robolectric.buildActivity(RecordAudioActivity::class.java, ask2).setup().get()
        tap(rec2, R.id.bRecordRecord)
        tap(rec2, R.id.bRecordCancel)
        assertTrue(rec2.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(rec2).resultCode)
        shadowOf(a).receiveResult(ask2, shadowOf(rec2).resultCode, shadowOf(rec2).resultIntent); idle()
        // Cancel finishes with RESULT_CANCELED, and the cover audio stays empty.
        assertEquals("", a.uiModel.bookCoverAudioURI)

        // the screen goes while recording: the recording ends with it
        val rec3 = Robolectric.buildActivity(RecordAudioActivity::class.java, ask2).setup()
        tap(rec3.get(), R.id.bRecordRecord)
        rec3.pause().stop().destroy()
        val label = text(rec3.get(), R.id.bRecordRecord)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // After destroy, idling 1 s must not change the record button's label, so nothing keeps
        // updating the destroyed screen.
        assertEquals(label, text(rec3.get(), R.id.bRecordRecord))
    }

    @Test
    fun theCreateScreenOpensBeforeAnyRowIsCached() {
        // Opened with no shelf launch and no cached rows, the create screen still shows one row.
        assertEquals(1, rows(open(Intent(app, CreateBookActivity::class.java)).get()).size)
    }
}
