/*
 * Binds a Book to one bookshelf item view through an EasyAdapter ItemViewHolder, whose @ViewId
 * fields come from the @LayoutId layout. onSetValues writes the title when the book has one, and
 * shows the author field only for a non-empty name. It loads the cover file with Picasso, cropped
 * to fill the image view, or shows the dr_empty drawable when the book has no cover path. Finally
 * it keeps the book through setItem.
 */
package com.mimevia.tools.mypicturebooks

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.mimevia.tools.mypicturebooks.models.Book
import com.squareup.picasso.Picasso
import java.io.File
import uk.co.ribot.easyadapter.ItemViewHolder
import uk.co.ribot.easyadapter.PositionInfo
import uk.co.ribot.easyadapter.annotations.LayoutId
import uk.co.ribot.easyadapter.annotations.ViewId

@LayoutId(R.layout.my_bookshelf_item_layout)
class MyBookshelfViewHolder : ItemViewHolder<Book> {
    @ViewId(R.id.ivBookshelfCover) private var ivBookshelfCover : ImageView? = null
    @ViewId(R.id.tvBShelfBookTitle) private var tvTitle : TextView? = null
    @ViewId(R.id.tvBShelfBookAuthor) private var tvAuthor : TextView? = null

    private var mItem : Book? = null
    private val coverWidth = 250
    private val coverHeight = 250


    constructor(view : View) : super(view)
    constructor(view : View, item : Book) : super(view) {
        setItem(item)
    }

    override fun onSetValues(book : Book, positionInfo : PositionInfo) {
        val bookTitle = book.name
        // A null title leaves the text view as it was before.
        if (bookTitle != null) {
            if (tvTitle != null) {
                tvTitle!!.setText(bookTitle)
            }
        }

        // Make sure the author fields are initially not visible
        if(tvAuthor != null) {
            tvAuthor!!.visibility = View.GONE
        }
        val authorName = book.author.name
        // An author name of "" keeps the field GONE, as it was hidden above.
        if (authorName != null && authorName.length > 0) {
            if (tvAuthor != null) {
                tvAuthor!!.setText(book.author.name)
            }
            if (tvAuthor != null) {
                tvAuthor!!.visibility = View.VISIBLE
            }
        }

        // Display cover image
        val  coverURIString : String = book.coverURIString ?: ""
        // A null cover path is treated the same as an empty one.
        if(coverURIString == "") {
            if (ivBookshelfCover != null) {
                // a pending load for the holder's previous book must not land here later
                Picasso.get().cancelRequest(ivBookshelfCover!!)
                ivBookshelfCover!!.setImageResource(R.drawable.dr_empty)
            }
        } else {
            // fit() waits for the view's measured size and centerCrop fills it, trimming the
            // excess. into() also replaces any earlier Picasso request on this view.
            Picasso.get().load(File(book.coverURIString)).fit().centerCrop().into(ivBookshelfCover)
        }
        setItem(book)
    }

    override fun setItem(item : Book) {
        mItem = item
    }
}
