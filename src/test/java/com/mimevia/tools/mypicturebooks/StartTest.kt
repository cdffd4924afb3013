/*
 * Checks under Robolectric that a fresh launch through AppHost shows only the promo book on the
 * shelf grid, and that the first stored book has 13 pages.
 */
package com.mimevia.tools.mypicturebooks

import android.widget.GridView
import com.mimevia.tools.mypicturebooks.models.Book
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startShowsThePromoBookOnTheShelf() {
        val activity = AppHost.launch()
        val grid = activity.findViewById<GridView>(R.id.gridView)
        // Items that are not a Book are dropped, so only book titles are compared.
        val titles = (0 until grid.adapter.count).mapNotNull { (grid.adapter.getItem(it) as? Book)?.name }
        assertEquals(listOf(activity.getString(R.string.promoBookTitle)), titles)
        assertEquals(13, Book.getAll()[0].pages().size)
    }
}
