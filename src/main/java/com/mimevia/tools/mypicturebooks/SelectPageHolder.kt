/*
 * Binds one Page, a spread with a left and a right page, into a row of a page-selection list
 * driven by EasyAdapter. The layout and child views are wired through the LayoutId and ViewId
 * annotations. onSetValues fills in page numbers derived from the row position, a bookmark icon,
 * two thumbnails loaded by Picasso from local files, a text preview and a background colour.
 */
package com.mimevia.tools.mypicturebooks

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.mimevia.tools.mypicturebooks.models.Page
import com.squareup.picasso.Picasso
import java.io.File
import uk.co.ribot.easyadapter.ItemViewHolder
import uk.co.ribot.easyadapter.PositionInfo
import uk.co.ribot.easyadapter.annotations.LayoutId
import uk.co.ribot.easyadapter.annotations.ViewId

@LayoutId(R.layout.select_page_item)
class SelectPageHolder : ItemViewHolder<Page> {

    constructor(view: View) : super(view) {}
    /**
     * Assigns the item immediately when the holder is built from a known Page.
     */
    constructor(view: View, item: Page) : super(view) {
        setItem(item)
    }

    @ViewId(R.id.tvItemPageNrLeft)
    private var tvItemPageNrLeft: TextView? = null
    @ViewId(R.id.tvItemPageNrRight)
    private var tvItemPageNrRight: TextView? = null
    @ViewId(R.id.ivBookmark)
    private var ivBookmark: ImageView? = null
    @ViewId(R.id.ivLeftThumb)
    private var ivLeftThumb: ImageView? = null
    @ViewId(R.id.ivRightThumb)
    private var ivRightThumb: ImageView? = null
    @ViewId(R.id.tvTextInDialogItem)
    private var tvTextInDialogItem: TextView? = null

    @SuppressLint("SetTextI18n")
    override fun onSetValues(pageRow: Page, positionInfo: PositionInfo) {
        // The first two rows have no page numbers. From row 2 on, each row covers two pages: row 2
        // shows 1 and 2, and row 3 shows 3 and 4.
        if (positionInfo.position < 2) {
            tvItemPageNrLeft?.text = ""
            tvItemPageNrRight?.text = ""
        } else {
            tvItemPageNrLeft?.text = (positionInfo.position * 2 - 3).toString()
            tvItemPageNrRight?.text = (positionInfo.position * 2 - 2).toString()
        }
        // The right page's bookmark controls the icon. The left page's bookmark turns the whole
        // row black, as set below.
        ivBookmark?.visibility = if (pageRow.rightBookmark) View.VISIBLE else View.GONE
        Picasso.get().load(File(item.leftURIString)).fit().centerInside().into(ivLeftThumb)
        Picasso.get().load(File(item.rightURIString)).fit().centerInside().into(ivRightThumb)
        // Shows the left text when there is any, otherwise the right text, otherwise nothing.
        if (tvTextInDialogItem != null) {
            tvTextInDialogItem?.text = if (item.leftText.isNotEmpty()) item.leftText else
                if (item.rightText.isNotEmpty()) item.rightText else ""
        }
        view.setBackgroundColor(if (item.leftBookmark) Color.BLACK else Color.TRANSPARENT)
        item = pageRow
    }
}
