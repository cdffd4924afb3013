/*
 * Shows free and paid book bundles in a RecyclerView, each row built from one layout that has both
 * a free and a paid section. Binding reads isFree to pick the section, casts the entry to its
 * concrete type and fills in the text, the covers through Picasso, and the button. Every tap goes
 * to itemClickHandler with a path, a Boolean and a sku. Holders are recycled, so each bind sets
 * every visibility it touches in both directions.
 */
package com.mimevia.tools.mypicturebooks.library

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mimevia.tools.mypicturebooks.R
import com.squareup.picasso.Picasso

/**
 * itemClickHandler gets true for free and purchased entries and false for unpurchased ones, and
 * the sku is empty for free entries.
 */
class LibraryAdapter(
    val itemClickHandler: (String, Boolean, String) -> Unit,
    private val library: List<TypeOfBookItem>
) : RecyclerView.Adapter<LibraryAdapter.ViewHolder>() {

    /**
     * Looks up both the paid and the free views once, since every row carries both sections.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val layBookItemPaid: LinearLayout = view.findViewById(R.id.layBookItemPaid)
        val tvPaidTopName: TextView = view.findViewById(R.id.tvPaidTopName)
        val bPaidLibraryBook: Button = view.findViewById(R.id.bPaidLibraryBook)
        val tvPaidPurchased: TextView = view.findViewById(R.id.tvPaidPurchased)
        val tvPaidTopBook1: TextView = view.findViewById(R.id.tvPaidTopBook1)
        val tvPaidTopBook2: TextView = view.findViewById(R.id.tvPaidTopBook2)
        val tvPaidTopBook3: TextView = view.findViewById(R.id.tvPaidTopBook3)
        val tvPaidTopSize: TextView = view.findViewById(R.id.tvPaidTopSize)
        val ivLibraryBookCover1: ImageView = view.findViewById(R.id.ivLibraryBookCover1)
        val ivLibraryBookCover2: ImageView = view.findViewById(R.id.ivLibraryBookCover2)
        val ivLibraryBookCover3: ImageView = view.findViewById(R.id.ivLibraryBookCover3)

        val bFreeDownload: Button = view.findViewById(R.id.bLibraryBook)
        val image: ImageView = view.findViewById(R.id.ivLibraryBookCover)
        val text: TextView = view.findViewById(R.id.tvLibraryBookSize)
        val layBookItemFree: LinearLayout = view.findViewById(R.id.layBookItemFree)
    }

    /**
     * There is only one view type, so every row uses the same layout; attachToRoot is false
     * because RecyclerView adds the view itself.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.item_library_book, viewGroup, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {

        val itemText = viewHolder.itemView.context.getString(R.string.tvCoverPages)

        // Any entry whose isFree is false must be a PaidBookItem, or the cast below throws
        // ClassCastException.
        if (!library[position].isFree) {
            val item = library[position] as PaidBookItem
            viewHolder.layBookItemFree.visibility = View.GONE
            viewHolder.layBookItemPaid.visibility = View.VISIBLE
            viewHolder.tvPaidPurchased.visibility = if (item.purchased) View.VISIBLE else View.GONE
            // For size "12 MB" and language "en" this reads "12 MB / <language label>: en / ".
            viewHolder.tvPaidTopSize.text =
                item.size + " / " + viewHolder.itemView.context.getString(R.string.language) + ": " + item.language + " / "
            viewHolder.tvPaidTopName.text = item.name
            // The flag is read only here, so a change to it shows only after the row is rebound.
            viewHolder.bPaidLibraryBook.isEnabled = !item.downloadButtonDisabled
            // Up to three books get a title row and a cover. With two books, rows 1 and 2 show
            // while row 3 and its cover are hidden, and a fourth book is never shown.
            if (item.books.isNotEmpty()) {
                viewHolder.tvPaidTopBook1.visibility = View.VISIBLE
                viewHolder.tvPaidTopBook1.text =
                    item.books[0].title + " (" + item.books[0].nrPages + " " + itemText + ")"
                viewHolder.ivLibraryBookCover1.visibility = View.VISIBLE
                // cover is appended to the host as it is, so it must begin with its own slash.
                val url = "https://library.example" + item.books[0].cover
                Picasso.get().load(url).into(viewHolder.ivLibraryBookCover1)
            } else {
                viewHolder.ivLibraryBookCover1.visibility = View.GONE
                viewHolder.tvPaidTopBook1.visibility = View.GONE
            }
            if (item.books.size > 1) {
                viewHolder.tvPaidTopBook2.visibility = View.VISIBLE
                viewHolder.tvPaidTopBook2.text =
                    item.books[1].title + " (" + item.books[1].nrPages + " " + itemText + ")"
                viewHolder.ivLibraryBookCover2.visibility = View.VISIBLE
                val url = "https://library.example" + item.books[1].cover
                Picasso.get().load(url).into(viewHolder.ivLibraryBookCover2)
            } else {
                viewHolder.ivLibraryBookCover2.visibility = View.GONE
                viewHolder.tvPaidTopBook2.visibility = View.GONE
            }
            if (item.books.size > 2) {
                viewHolder.tvPaidTopBook3.visibility = View.VISIBLE
                viewHolder.tvPaidTopBook3.text =
                    item.books[2].title + " (" + item.books[2].nrPages + " " + itemText + ")"
                viewHolder.ivLibraryBookCover3.visibility = View.VISIBLE
                val url = "https://library.example" + item.books[2].cover
                Picasso.get().load(url).into(viewHolder.ivLibraryBookCover3)
            } else {
                viewHolder.ivLibraryBookCover3.visibility = View.GONE
                viewHolder.tvPaidTopBook3.visibility = View.GONE
            }
            // Listeners are replaced on every bind, so a recycled button never keeps the previous
            // entry's handler.
            if (item.purchased) {
                viewHolder.bPaidLibraryBook.setOnClickListener {
                    itemClickHandler(
                        formatPurchaseDownload(item.file, item.sku, item.purchaseToken),
                        true,
                        item.sku
                    )
                }
                viewHolder.bPaidLibraryBook.text = viewHolder.itemView.context.getString(R.string.download)
            } else {
                viewHolder.bPaidLibraryBook.setOnClickListener {
                    itemClickHandler(
                        item.file,
                        false,
                        item.sku
                    )
                }
                // A null price shows a loading label, and a tap still passes the plain file and
                // false.
                if (item.price == null) {
                    viewHolder.bPaidLibraryBook.text = viewHolder.itemView.context.getString(R.string.loading_price_data)
                } else {
                    viewHolder.bPaidLibraryBook.text =
                        item.price + " " + viewHolder.itemView.context.getString(R.string.pay_once_to_download_and_keep)
                }
            }
        } else {
            viewHolder.layBookItemFree.visibility = View.VISIBLE
            viewHolder.layBookItemPaid.visibility = View.GONE
            val item = library[position] as FreeBookItem
            viewHolder.bFreeDownload.isEnabled = !item.downloadButtonDisabled
            viewHolder.bFreeDownload.setOnClickListener {
                itemClickHandler(item.url, true, "")
            }
            // Only an entry with exactly one book gets size, page count, title and cover; zero or
            // several books fall to the generic branch.
            if (item.books.size == 1) {
                // For size "3 MB", 24 pages and language "en" this gives "<free label> / 3 MB / 24
                // <pages label> / <language label>: en".
                viewHolder.text.text =
                    viewHolder.itemView.context.getString(R.string.free) + " / " + item.size + " / " + item.books[0].nrPages + " " + itemText + " / " + viewHolder.itemView.context.getString(
                        R.string.language
                    ) + ": " + item.language
                viewHolder.bFreeDownload.text = item.books[0].title
                val url = "https://library.example" + item.books[0].cover
                Picasso.get().load(url).into(viewHolder.image)
            } else {
                // a holder that showed a one-book entry before is emptied
                viewHolder.text.text = ""
                viewHolder.bFreeDownload.text = viewHolder.itemView.context.getString(R.string.download)
                // Cancelling first stops a pending load from an earlier bind from filling the
                // image after it is cleared.
                Picasso.get().cancelRequest(viewHolder.image)
                viewHolder.image.setImageDrawable(null)
            }
        }
    }

    /**
     * Puts sku before file even though file is the first parameter: sku "b1", file "a.zip" and
     * token "t" give "/app/library/paid/download/b1/a.zip/t".
     */
    private fun formatPurchaseDownload(file: String, sku: String, purchaseToken: String): String {
        return "/app/library/paid/download/$sku/$file/$purchaseToken"
    }

    /**
     * Positions index straight into library, so its size is the row count.
     */
    override fun getItemCount(): Int {
        return library.size
    }
}
