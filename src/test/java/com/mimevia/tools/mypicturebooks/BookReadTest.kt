/*
 * Robolectric tests for the reading screens, driven the way a user reaches them: the shelf from
 * AppHost.launch, a tap on the book, swipes over the FlipView, and clicks on buttons, menu items
 * and the page dialog. Before each test a book with an author, a cover and three spreads is saved,
 * with green PNG pictures and small audio files in the book's private folder. MediaPlayer runs as
 * Robolectric's shadow, and its hooks record players and sources so that playing() can name the
 * file last started.
 */
package com.mimevia.tools.mypicturebooks

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.preference.PreferenceManager
import android.view.MotionEvent
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.mimevia.tools.mypicturebooks.models.Author
import com.mimevia.tools.mypicturebooks.models.Book
import com.mimevia.tools.mypicturebooks.models.Page
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import se.emilsjolander.flipview.FlipView
import java.io.File
import java.time.Duration

/**
 * Jobs 9 (read a book) and 10 (single page), from a tap on the book on the shelf. Pictures are
 * told apart by their shape: picture k is 20k x 20 px, so what shows has width/height k.
 */
@RunWith(RobolectricTestRunner::class)
class BookReadTest {
    private val app = MyApplication.getContext()
    /**
     * dir reads book.id on every access, so it works only after book is assigned and saved once,
     * which is when picture and audio first call it.
     */
    private val dir get() = app.getDir(MyApplication.getBookFolder(book.id), Context.MODE_PRIVATE)
    private lateinit var book: Book
    /**
     * Filled by the shadow's listeners in makeBook; playing pairs the newest player with the
     * newest data source.
     */
    private val players = mutableListOf<MediaPlayer>()
    private val sources = mutableListOf<DataSource>()

    @Before
    fun makeBook() {
        // Every data source is recorded and given media info with a 1000 ms duration, so the fake
        // audio files can be set on a player.
        ShadowMediaPlayer.setMediaInfoProvider { sources += it; ShadowMediaPlayer.MediaInfo(1000, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        MyApplication.setJustReturnedSinglePage(false)   // a new process
        val author = Author("Ann Writer", "")
        author.save()
        book = Book("Aardvark tale", "A short story", author)
        // The book is saved before its cover is set because dir needs its id; the second save
        // stores the cover paths.
        book.save()
        book.coverURIString = picture("cover.png", 1)
        book.coverAudioURI = audio("cover.m4a")
        book.save()
        // Pictures 2 to 6 go to the left and right sides of the three spreads, so the shapes 2,3 /
        // 4,5 / 6 identify them; the third spread's right side has no picture.
        Page(book, 0, picture("p1l.png", 2), picture("p1r.png", 3), 40, 60, 20, 20,
            audio("p1l.m4a"), "", "Left one", "Right one", "inDown", "outDown").save()
        // This right bookmark is what the page dialog later marks on the second spread's row.
        Page(book, 1, picture("p2l.png", 4), picture("p2r.png", 5), 80, 100, 20, 20,
            "", audio("p2r.m4a"), "", "Right two", "outDown", "inDown").apply { rightBookmark = true }.save()
        Page(book, 2, picture("p3l.png", 6), "", 120, 0, 20, 0, "", "", "Left three", "", "inDown", "inDown").save()
    }

    /**
     * Picture k is a solid green PNG of 20k by 20 pixels, written under name and returned as an
     * absolute path for the models.
     */
    private fun picture(name: String, k: Int): String {
        val bmp = Bitmap.createBitmap(20 * k, 20, Bitmap.Config.ARGB_8888)
        bmp.eraseColor(Color.GREEN)
        val file = File(dir, name)
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.absolutePath
    }

    private fun audio(name: String) = File(dir, name).apply { writeBytes(ByteArray(64)) }.absolutePath

    /** waitFor, with the fake clock moving on: Picasso hands its results over after a delay. */
    private fun settle(done: () -> Boolean) =
        AppHost.waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); done() }

    /**
     * Waits until a BitmapDrawable is set, then rounds width over height; for p1r.png, 60 by 20
     * pixels, that gives 3.
     */
    private fun shape(iv: ImageView): Int {
        settle { iv.drawable is BitmapDrawable }
        val bmp = (iv.drawable as BitmapDrawable).bitmap
        return Math.round(bmp.width.toFloat() / bmp.height)
    }

    /**
     * Uses the view's source size; the integer division is exact because every picture is 20
     * pixels high, so p2r.png at 100 by 20 gives 5.
     */
    private fun shape(sp: SinglePageActivity): Int {
        val pv = sp.findViewById<SubsamplingScaleImageView>(R.id.photo_view)
        settle { pv.sWidth > 0 }
        return pv.sWidth / pv.sHeight
    }

    /** The name of the file the last MediaPlayer plays, if it was started. */
    private fun playing() = players.last().takeIf { shadowOf(it).state == ShadowMediaPlayer.State.STARTED }
        ?.let { dir.listFiles()!!.first { f -> DataSource.toDataSource(f.absolutePath) == sources.last() }.name }

    /**
     * pos - firstVisiblePosition turns the adapter position into the grid's child index, and setup
     * runs create, start and resume on the book view built from the captured intent.
     */
    private fun openFromShelf(): ActivityController<BookViewActivity> {
        val shelf = AppHost.launch()
        val grid = shelf.findViewById<GridView>(R.id.gridView)
        val pos = (0 until grid.adapter.count).first { (grid.adapter.getItem(it) as? Book)?.id == book.id }
        grid.performItemClick(grid.getChildAt(pos - grid.firstVisiblePosition), pos, grid.adapter.getItemId(pos))
        val intent = shadowOf(shelf).nextStartedActivity
        assertEquals(BookViewActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(BookViewActivity::class.java, intent).setup()
    }

    /** A horizontal drag over the flip view: dx < 0 turns to the next page. */
    private fun swipe(a: BookViewActivity, dx: Float = -150f) {
        // With the default dx of -150 the touch goes down at x 160, moves to 85 and then 10, and
        // lifts at 10, one event every 40 ms of event time.
        val v = a.findViewById<FlipView>(R.id.flip_view)
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to dx / 2, MotionEvent.ACTION_MOVE to dx,
            MotionEvent.ACTION_UP to dx).forEachIndexed { i, (action, x) ->
            val e = MotionEvent.obtain(t, t + 40L * i, action, 160f + x, 300f, 0)
            v.dispatchTouchEvent(e)
            e.recycle()
        }
    }

    private fun page(a: BookViewActivity) = a.findViewById<FlipView>(R.id.flip_view).currentPage
    /**
     * Views are looked up only inside the flip view's first child, which the assertions treat as
     * the page on screen.
     */
    private fun <T : View> BookViewActivity.v(id: Int): T = findViewById<FlipView>(R.id.flip_view).getChildAt(0).findViewById(id)
    private fun shows(a: BookViewActivity, id: Int) = a.v<View>(id).isShown
    /**
     * A view that is not VISIBLE gives null, so hidden texts appear as null in the compared lists.
     */
    private fun text(a: android.app.Activity, id: Int) = a.findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text.toString() else null }

    private fun pageActions(a: BookViewActivity): AlertDialog {
        // One pass of the looper lets the dialog fragment's transaction run before the fragment is
        // looked up by tag.
        settle { true }
        return (a.supportFragmentManager.findFragmentByTag("selectPageDialog") as DialogFragment).dialog as AlertDialog
    }

    /** The zoom the book view started, run as the user sees it: the book view pauses meanwhile. */
    private fun zoomed(book: ActivityController<BookViewActivity>): ActivityController<SinglePageActivity> {
        // The book view is paused before the single page starts and stopped after it is set up,
        // the order a device uses when one activity covers another.
        val intent = shadowOf(book.get()).nextStartedActivity
        assertEquals(SinglePageActivity::class.java.name, intent.component!!.className)
        book.pause()
        return Robolectric.buildActivity(SinglePageActivity::class.java, intent).setup().also { book.stop() }
    }

    private fun back(sp: ActivityController<SinglePageActivity>, book: ActivityController<BookViewActivity>) {
        // Back must finish the single page; then the book view restarts and resumes before the
        // single page stops and is destroyed, again in device order.
        sp.get().onBackPressed()
        assertTrue(sp.get().isFinishing)
        sp.pause()
        book.restart().resume()
        sp.stop().destroy()
    }

    @Test
    fun readABook() {
        val ctrl = openFromShelf()
        val a = ctrl.get()
        assertEquals(0, page(a))
        assertEquals(listOf("Aardvark tale", "by Ann Writer", "5 pages", "A short story"),
            listOf(R.id.tvCoverBookTitle, R.id.tvCoverBookAuthor, R.id.tvCoverBookNrPages, R.id.tvCoverBookDescription).map { text(a, it) })
        assertEquals(1, shape(a.v(R.id.ivBookViewCover)))
        a.v<View>(R.id.bCoverPlayAudio).performClick()
        assertEquals("cover.m4a", playing())
        val cover = players.last()

        swipe(a)
        assertEquals(1, page(a))
        assertFalse(shows(a, R.id.pageLayoutCover))
        // The first spread was saved with inDown and then outDown, and only the left in-layout and
        // the right out-layout show.
        assertEquals(listOf(true, false, false, true), listOf(R.id.layPageInLeft, R.id.layPageOutLeft, R.id.layPageInRight, R.id.layPageOutRight).map { shows(a, it) })
        assertEquals(listOf("Left one", "Right one"), listOf(R.id.tvPageLeftText, R.id.tvOutTextRight).map { text(a, it) })
        assertEquals(listOf(2, 3), listOf(R.id.ivPagePictureLeft, R.id.ivPageOutImageRight).map { shape(a.v(it)) })
        // Only the left side has audio on this spread, and the zoom buttons stay hidden because
        // KEY_SHOW_ZOOM is never set in this test.
        assertEquals(listOf(true, false), listOf(R.id.bPageLeftPlayAudio, R.id.bPageRightOutPlayAudio).map { shows(a, it) })
        assertEquals(listOf(false, false), listOf(R.id.bPageLeftZoom, R.id.bPageOutRightZoom).map { shows(a, it) })
        a.v<View>(R.id.bPageLeftPlayAudio).performClick()
        assertEquals("p1l.m4a", playing())
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(cover).state)   // released for the next sound

        // Three more swipes reach the closing page at position 4, whose rewind button goes back to
        // the cover.
        repeat(3) { swipe(a) }
        assertEquals(4, page(a))
        assertTrue(shows(a, R.id.bPageLeftRewind) && shows(a, R.id.bPageRightCloseBook))
        a.v<View>(R.id.bPageLeftRewind).performClick()
        assertEquals(0, page(a))
        a.v<View>(R.id.bCoverToEdit).performClick()
        val edit = shadowOf(a).nextStartedActivity
        assertEquals(CreateBookActivity::class.java.name, edit.component!!.className)
        val editor = Robolectric.buildActivity(CreateBookActivity::class.java, edit).setup().get()
        assertEquals("Aardvark tale", editor.findViewById<TextView>(R.id.etCrBTitle).text.toString())
    }

    /**
     * Collects the INTENT_BOOK int, then the left flag and the cover flag of the zoom intent;
     * below, the int is 2 on the third spread and 0 on the cover.
     */
    private fun intentOf(a: BookViewActivity) = shadowOf(a).nextStartedActivity.let {
        listOf(it.getIntExtra("INTENT_BOOK", -1), it.getBooleanExtra("INTENT_IS_LEFT", false), it.getBooleanExtra("INTENT_IS_COVER", false))
    }

    @Test
    fun pageActionsListGoToZoomAndClose() {
        val a = openFromShelf().get()
        repeat(2) { swipe(a) }
        a.v<View>(R.id.bPageActions).performClick()
        val list = pageActions(a).findViewById<ListView>(R.id.rvRows)
        settle { list.childCount == 5 }
        val rows = (0 until 5).map { list.getChildAt(it) }
        fun View.s(id: Int) = findViewById<TextView>(id).text.toString()
        // Rows are Back, Cover and one per spread, each with its page numbers and the left text,
        // or the right text where the left is empty, as the second spread shows.
        assertEquals(listOf("  Back", "  Cover", "1 2 Left one", "3 4 Right two", "5 6 Left three"),
            rows.map { "${it.s(R.id.tvItemPageNrLeft)} ${it.s(R.id.tvItemPageNrRight)} ${it.s(R.id.tvTextInDialogItem)}" })
        // Row 3 is both the bookmarked spread and the current one, and the current row is the one
        // drawn with a black background.
        assertEquals(listOf(false, false, false, true, false), rows.map { it.findViewById<View>(R.id.ivBookmark).isShown })
        assertEquals(listOf(false, false, false, true, false), rows.map { (it.background as ColorDrawable).color == Color.BLACK })
        // There are seven thumbnails: the cover's right one and both sides of each spread. The
        // last is dropped because the third spread has no right picture, which leaves shapes 1 to
        // 6.
        val thumbs = listOf(rows[1] to R.id.ivRightThumb) + (2..4).flatMap { listOf(rows[it] to R.id.ivLeftThumb, rows[it] to R.id.ivRightThumb) }
        assertEquals(listOf(1, 2, 3, 4, 5, 6), thumbs.dropLast(1).map { (r, id) -> shape(r.findViewById<ImageView>(id)) })
        // Row 4 is the third spread, so the flip view moves to position 3.
        list.performItemClick(rows[4], 4, 0)
        assertEquals(3, page(a))

        a.v<View>(R.id.bPageActions).performClick()
        pageActions(a).findViewById<View>(R.id.bZoomLeft).performClick()
        assertEquals(listOf(2, true, false), intentOf(a))
        a.v<View>(R.id.ivPagePictureRight).performLongClick()
        pageActions(a).findViewById<View>(R.id.bZoomRight).performClick()
        assertEquals(listOf(2, false, false), intentOf(a))

        swipe(a)   // the closing page: no row marked, no side to zoom, the list still goes to a page
        a.v<View>(R.id.bPageActions).performClick()
        val closing = pageActions(a)
        val all = closing.findViewById<ListView>(R.id.rvRows)
        settle { all.childCount == 5 }
        assertEquals(List(5) { false }, (0 until 5).map { (all.getChildAt(it).background as ColorDrawable).color == Color.BLACK })
        assertFalse(closing.findViewById<View>(R.id.bZoomLeft).isShown || closing.findViewById<View>(R.id.bZoomRight).isShown)
        all.performItemClick(all.getChildAt(2), 2, 0)
        assertEquals(1, page(a))

        a.v<View>(R.id.bPageActions).performClick()
        pageActions(a).findViewById<ListView>(R.id.rvRows).let { it.performItemClick(it.getChildAt(1), 1, 0) }
        assertEquals(0, page(a))
        a.v<View>(R.id.bPageActions).performClick()   // on the cover it zooms the cover only
        val d = pageActions(a)
        assertFalse(d.findViewById<View>(R.id.bZoomLeft).isShown)
        d.findViewById<View>(R.id.bZoomRight).performClick()
        assertEquals(listOf(0, false, true), intentOf(a))

        a.v<View>(R.id.ivBookViewCover).performLongClick()
        pageActions(a).findViewById<ListView>(R.id.rvRows).let { it.performItemClick(it.getChildAt(0), 0, 0) }
        assertTrue(a.isFinishing)
    }

    /**
     * commit writes the preference synchronously, before openFromShelf creates the screens that
     * show the zoom buttons.
     */
    private fun zoomOn() = PreferenceManager.getDefaultSharedPreferences(app).edit().putString("KEY_SHOW_ZOOM", "SHOWN").commit()
    private fun click(a: android.app.Activity, id: Int) = a.findViewById<View>(id).performClick()
    private fun shown(a: android.app.Activity, id: Int) = a.findViewById<View>(id).isShown

    @Test
    fun singlePage() {
        zoomOn()
        val ctrl = openFromShelf()
        val a = ctrl.get()
        swipe(a)
        assertTrue(shows(a, R.id.bPageLeftZoom) && shows(a, R.id.bPageOutRightZoom))
        // Zooming the right side of the first spread opens p1r.png, shape 3, in its outDown
        // layout.
        a.v<View>(R.id.bPageOutRightZoom).performClick()
        val spc = zoomed(ctrl)
        val sp = spc.get()
        assertTrue(sp.findViewById<View>(R.id.photo_view).parent is LinearLayout)   // the "out" layout
        assertEquals(listOf(3, "Right one", false), listOf(shape(sp), text(sp, R.id.tvSinglePageText), shown(sp, R.id.bSinglePageAudio)))
        // Next steps one side at a time across spreads: p2l.png has no text and no audio, while
        // p2r.png has both.
        click(sp, R.id.bNextPage)
        assertEquals(listOf(4, null, false), listOf(shape(sp), text(sp, R.id.tvSinglePageText), shown(sp, R.id.bSinglePageAudio)))
        click(sp, R.id.bNextPage)
        assertEquals(listOf(5, "Right two", true), listOf(shape(sp), text(sp, R.id.tvSinglePageText), shown(sp, R.id.bSinglePageAudio)))
        click(sp, R.id.bSinglePageAudio)
        assertEquals("p2r.m4a", playing())

        // text, audio, previous, next: hidden media stay hidden while paging, page buttons by position
        fun seen() = listOf(R.id.bSinglePageAudio, R.id.bPreviousPage, R.id.bNextPage).joinToString(" ", "${text(sp, R.id.tvSinglePageText)} ") { "${shown(sp, it)}" }
        // The menu item hides the text and the audio button and stores VALUE_SHOW_MEDIA_FALSE
        // under KEY_SHOW_MEDIA.
        shadowOf(sp).clickMenuItem(R.id.showMedia)
        assertEquals("null false true true", seen())
        assertEquals("VALUE_SHOW_MEDIA_FALSE", PreferenceManager.getDefaultSharedPreferences(app).getString("KEY_SHOW_MEDIA", null))
        // From p2r.png, next reaches p3l.png and then the third spread's empty right side, where
        // next is hidden; two previous steps return to p2r.png.
        assertEquals(listOf("null false true true", "null false true false", "null false true true", "null false true true"),
            listOf(R.id.bNextPage, R.id.bNextPage, R.id.bPreviousPage, R.id.bPreviousPage).map { click(sp, it); seen() })
        shadowOf(sp).clickMenuItem(R.id.showMedia)
        assertEquals("Right two true true true", seen())

        // Sharing wraps an ACTION_SEND intent in a chooser; its stream is page.png in the cache,
        // shared through the app's FileProvider with read permission and holding the same bytes as
        // p2r.png.
        shadowOf(sp).clickMenuItem(R.id.sharePage)
        val chooser = shadowOf(sp).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Uri.parse("content://com.mimevia.tools.mypicturebooks.fileprovider/cache/page.png"), send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(File(dir, "p2r.png").readBytes(), File(sp.cacheDir, "page.png").readBytes())

        back(spc, ctrl)
        // Back leaves the book view on the spread of the side last shown, the second spread.
        assertEquals(2, page(a))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun singlePageDrawsThePictureInNativeGraphics() {
        zoomOn()
        val ctrl = openFromShelf()
        swipe(ctrl.get())
        ctrl.get().v<View>(R.id.bPageLeftZoom).performClick()
        val pv = zoomed(ctrl).get().findViewById<SubsamplingScaleImageView>(R.id.photo_view)
        // Native graphics mode lets the view really draw, so the bitmap is sized to the view and
        // read at its centre.
        val bmp = Bitmap.createBitmap(pv.width, pv.height, Bitmap.Config.ARGB_8888)
        settle { pv.draw(Canvas(bmp)); pv.isImageLoaded }   // the view loads its tiles as it draws
        pv.draw(Canvas(bmp))
        assertEquals(Color.GREEN, bmp.getPixel(pv.width / 2, pv.height / 2))   // p1l.png, all green
    }

    @Test
    fun singlePageWalksBothSidesAcrossSpreadsAndStopsAtTheEnds() {
        zoomOn()
        val ctrl = openFromShelf()
        swipe(ctrl.get())
        ctrl.get().v<View>(R.id.bPageLeftZoom).performClick()
        val sp = zoomed(ctrl).get()
        // Zooming the left side of the first spread opens its inDown layout.
        assertTrue(sp.findViewById<View>(R.id.photo_view).parent !is LinearLayout)   // the "in" layout
        fun seen() = "${shape(sp)} ${text(sp, R.id.tvSinglePageText)} ${shown(sp, R.id.bSinglePageAudio)}"
        assertEquals("2 Left one true", seen())
        // Previous from the first left side reaches the cover, shape 1 with no text but with its
        // audio button, and the previous button is hidden there.
        click(sp, R.id.bPreviousPage)
        assertEquals("1 null true", seen())
        assertFalse(shown(sp, R.id.bPreviousPage))
        // Six next steps walk all six sides; the last one lands on the third spread's empty right
        // side, where next is hidden and the walk back begins.
        val forward = (1..6).map { click(sp, R.id.bNextPage); seen() }
        assertEquals(listOf("2 Left one true", "3 Right one false", "4 null false", "5 Right two true", "6 Left three false", "6 null false"), forward)
        assertFalse(shown(sp, R.id.bNextPage))
        val backward = (1..3).map { click(sp, R.id.bPreviousPage); seen() }
        assertEquals(listOf("6 Left three false", "5 Right two true", "4 null false"), backward)
        assertTrue(shown(sp, R.id.bNextPage) && shown(sp, R.id.bPreviousPage))
    }

    @Test
    fun reopensThePageLastShownAfterZoomAndAfterLeaving() {
        val ctrl = openFromShelf()
        var a = ctrl.get()
        fun zoomCover() = a.v<View>(R.id.ivBookViewCover).performLongClick().also {
            pageActions(a).findViewById<View>(R.id.bZoomRight).performClick() }
        zoomCover()
        var sp = zoomed(ctrl)
        assertEquals(1, shape(sp.get()))
        repeat(2) { click(sp.get(), R.id.bNextPage) }
        back(sp, ctrl)
        assertEquals(1, page(a))   // the spread of the side paged to
        swipe(a, 150f)
        zoomCover()
        sp = zoomed(ctrl)
        back(sp, ctrl)
        assertEquals(0, page(a))   // the zoomed cover: SinglePageActivity records isCover

        repeat(2) { swipe(a) }
        // Stopping and restarting, and recreating the activity, both keep position 2; a new
        // activity from the same intent opens on the cover.
        ctrl.pause().stop()   // another screen in front, e.g. the edit screen
        ctrl.restart().resume()
        assertEquals(2, page(a))
        ctrl.recreate()   // rotation
        a = ctrl.get()
        assertEquals(2, page(a))
        ctrl.pause().stop().destroy()
        assertEquals(0, page(Robolectric.buildActivity(BookViewActivity::class.java, ctrl.intent).setup().get()))   // opened again
    }

    @Test
    fun adapterPositionsCoverSpreadsAndClosingPage() {
        zoomOn()
        val ctrl = openFromShelf()
        val a = ctrl.get()
        assertEquals(5, a.findViewById<FlipView>(R.id.flip_view).adapter.count)
        // Each entry reads the position, whether the cover shows, whether either left zoom button
        // shows and whether the close button shows; the sixth swipe, from position 4, leaves it
        // there.
        val seen = (0..5).map { if (it > 0) swipe(a); "${page(a)} ${shows(a, R.id.pageLayoutCover)} " +
            "${shows(a, R.id.bPageLeftZoom) || shows(a, R.id.bPageOutLeftZoom)} ${shows(a, R.id.bPageRightCloseBook)}" }
        assertEquals(listOf("0 true false false", "1 false true false", "2 false true false", "3 false true false",
            "4 false false true", "4 false false true"), seen)
        // A right swipe goes back one position, and the close button on the closing page finishes
        // the activity.
        swipe(a, 150f)
        assertEquals(3, page(a))
        swipe(a)
        a.v<View>(R.id.bPageRightCloseBook).performClick()
        assertTrue(a.isFinishing)
    }
}
