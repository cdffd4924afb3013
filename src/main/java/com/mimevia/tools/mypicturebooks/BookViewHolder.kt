/*
 * Binds one Page of a picture book into a list item through EasyAdapter. onSetValues runs a fixed
 * series of helpers that set visibility, text, images and click listeners on the @ViewId fields.
 * The first position shows the book cover (title, author, page count, description, cover image and
 * audio) instead of the two-sided spread, and the last position adds rewind and close buttons and
 * hides zoom. Each side of a spread exists as an "in" and an "out" variant, and images, texts,
 * zoom and audio are applied to both, so whichever variant setPageLayout reveals is already
 * filled. Listeners keep the context as the view tag and cast it to BookViewActivity when fired,
 * and the read-only, zoom and text-size preferences are read again on every bind.
 */
package com.mimevia.tools.mypicturebooks

import android.annotation.SuppressLint
import android.preference.PreferenceManager
import android.text.method.ScrollingMovementMethod
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.mimevia.tools.mypicturebooks.models.Page
import com.squareup.picasso.Picasso
import uk.co.ribot.easyadapter.ItemViewHolder
import uk.co.ribot.easyadapter.PositionInfo
import uk.co.ribot.easyadapter.annotations.LayoutId
import uk.co.ribot.easyadapter.annotations.ViewId
import java.io.File

/**
 * The LayoutId annotation names the layout EasyAdapter inflates for each item, and each ViewId
 * field below is bound to the view with that id in it.
 */
@LayoutId(R.layout.book_page_layout)
class BookViewHolder(view : View):ItemViewHolder<Page>(view) {

    /**
     * All view fields are nullable, so every access uses a safe call and a view absent from the
     * layout is skipped without error.
     */
    @ViewId(R.id.bBookShare) private var bBookShare : Button? = null
    /**
     * Bound to the bPageActions view under this name; it is hidden in read-only mode together with
     * the share and edit buttons.
     */
    @ViewId(R.id.bPageActions) private var bBookBookmarks : Button? = null
    /**
     * Exactly one of pageLayoutCover and pageLayoutNormal is made visible per bind, chosen in
     * setBookCoverAndIndex by whether the position is first.
     */
    @ViewId(R.id.pageLayoutCover) private var pageLayoutCover : LinearLayout? = null
     @ViewId(R.id.pageLayoutNormal) private var pageLayoutNormal : LinearLayout? = null
     @ViewId(R.id.ivBookViewCover) private var ivBookViewCover : ImageView? = null
     @ViewId(R.id.bCoverPlayAudio) private var bCoverPlayAudio : Button? = null
     @ViewId(R.id.tvCoverBookTitle) private var tvCoverBookTitle : TextView? = null
     @ViewId(R.id.tvCoverBookAuthor) private var tvCoverBookAuthor : TextView? = null
     @ViewId(R.id.tvCoverBookNrPages) private var tvCoverBookNrPages : TextView? = null
     /**
      * Each side has an "in" RelativeLayout and an "out" LinearLayout, and setPageLayout shows one
      * of the pair and hides the other from the page's layout string.
      */
     @ViewId(R.id.layPageInLeft) private var layPageInLeft : RelativeLayout? = null
     @ViewId(R.id.layPageOutLeft) private var layPageOutLeft : LinearLayout? = null
     @ViewId(R.id.layPageInRight) private var layPageInRight : RelativeLayout? = null
     @ViewId(R.id.layPageOutRight) private var layPageOutRight : LinearLayout? = null
     @ViewId(R.id.ivPagePictureLeft) private var ivPagePictureLeft : ImageView? = null
     @ViewId(R.id.ivPageOutImageLeft) private var ivPageOutImageLeft : ImageView? = null
     @ViewId(R.id.ivPagePictureRight) private var ivPagePictureRight : ImageView? = null
     @ViewId(R.id.ivPageOutImageRight) private var ivPageOutImageRight : ImageView? = null
     @ViewId(R.id.tvCoverBookDescription) private var tvCoverBookDescription : TextView? = null
     @ViewId(R.id.tvPageLeftText) private var tvPageLeftText : TextView? = null
     @ViewId(R.id.tvPageRightText) private var tvPageRightText : TextView? = null
     @ViewId(R.id.bPageLeftZoom) private var bPageLeftZoom : Button? = null
     @ViewId(R.id.bPageRightZoom) private var bPageRightZoom : Button? = null
     @ViewId(R.id.bPageOutLeftZoom) private var bPageOutLeftZoom : Button? = null
     @ViewId(R.id.bPageOutRightZoom) private var bPageOutRightZoom : Button? = null
     @ViewId(R.id.bPageLeftPlayAudio) private var bPageLeftPlayAudio : Button? = null
     @ViewId(R.id.bPageRightPlayAudio) private var bPageRightPlayAudio : Button? = null
     @ViewId(R.id.bPageLeftOutPlayAudio) private var bPageLeftOutPlayAudio : Button? = null
     @ViewId(R.id.bPageRightOutPlayAudio) private var bPageRightOutPlayAudio : Button? = null
     @ViewId(R.id.tvOutTextLeft) private var tvOutTextLeft : TextView? = null
     @ViewId(R.id.tvOutTextRight) private var tvOutTextRight : TextView? = null
     @ViewId(R.id.bPageLeftRewind) private var bPageLeftRewind : Button? = null
     @ViewId(R.id.bPageRightCloseBook) private var bPageRightCloseBook : Button? = null
     @ViewId(R.id.bCoverToEdit) private var bCoverToEdit : Button? = null
     @ViewId(R.id.bCoverBack) private var bCoverBack : Button? = null

    @SuppressLint("SetTextI18n")
    override fun onSetValues(page: Page, positionInfo: PositionInfo) {
        hideButtonsWhenReadOnly()
        setPageLayout()

        showHideZoomButton(positionInfo)
        setOnClickForZoom()

        setLongClickListeners()

        setRewindAndCloseClickListeners()

        setRewindAndCloseVisibility(positionInfo)

        // Screen size is read once here and passed to both image loaders, so the cover and page
        // pictures are sized from the same metrics.
        val metrics: DisplayMetrics = context.resources.displayMetrics
        val widthPixels: Int = metrics.widthPixels
        val heightPixels: Int = metrics.heightPixels

        setPageImages(page, widthPixels, heightPixels)

        showHideCoverAudioButton(page)

        setPageAudioClickListeners(page)

        setPageAudioButtonVisibility()

        setTexts()

        setTextSize()

        setCoverBackAndShareClickListeners()

        setBookCoverAndIndex(positionInfo, page, heightPixels, widthPixels)
    }

    @SuppressLint("SetTextI18n")
    private fun setBookCoverAndIndex(positionInfo: PositionInfo, itemToUse: Page, heightPixels: Int, widthPixels: Int) {
        if (!positionInfo.isFirst) {
            pageLayoutCover?.visibility = View.GONE
            pageLayoutNormal?.visibility = View.VISIBLE
        } else {
            pageLayoutNormal?.visibility = View.GONE
            pageLayoutCover?.visibility = View.VISIBLE
            tvCoverBookTitle?.text = itemToUse.book.name
            val authorName = itemToUse.book.author?.name
            // A null or empty author name counts as no author.
            if (authorName != null && authorName != "") {
                tvCoverBookAuthor?.text = context.getString(R.string.by)+ " " + authorName
                tvCoverBookAuthor?.visibility = View.VISIBLE
            } else {
                // INVISIBLE rather than GONE, so the author line keeps its space and the views
                // below it do not shift up when there is no author.
                tvCoverBookAuthor?.visibility = View.INVISIBLE
            }
            // Builds the page count text, e.g. 12 pages gives "12 " followed by the tvCoverPages
            // string.
            tvCoverBookNrPages?.text = itemToUse.book.countPages().toString() + " " + MyApplication.getContext().getString(R.string.tvCoverPages)
            if (itemToUse.book.description != null && itemToUse.book.description != "") {
                tvCoverBookDescription?.text = itemToUse.book.description
                tvCoverBookDescription?.visibility = View.VISIBLE
            } else {
                // An empty or null description collapses the view entirely, unlike the author
                // line.
                tvCoverBookDescription?.visibility = View.GONE
            }
            if (itemToUse.book.coverURIString != null && itemToUse.book.coverURIString != "") {
                // The cover picture is loaded only while ivBookViewCover is already visible;
                // nothing in this class changes that visibility.
                if (ivBookViewCover?.visibility == View.VISIBLE) {
                    // scale the cover to the screen, leaving a margin around it
                    var heightToUse = heightPixels
                    var widthToUse = widthPixels
                    // Clamping keeps the subtractions below from going negative. For a 1080x1920
                    // screen the target is 880x1670; for a 150-pixel-wide screen the width is
                    // raised to 200, giving a target width of 0.
                    if (heightPixels < 250)
                        heightToUse = 250
                    if (widthPixels < 200)
                        widthToUse = 200
                    Picasso.get()
                            .load(File(item.book.coverURIString))
                            .resize(widthToUse - 200, heightToUse - 250)
                            .centerInside()
                            .into(ivBookViewCover)
                }
            }
        }
    }

    private fun setCoverBackAndShareClickListeners() {
        // The context is stored as the tag so the listener can reach the hosting activity; the
        // cast throws ClassCastException if the host is not a BookViewActivity.
        bCoverBack?.setTag(context)
        bCoverBack?.setOnClickListener(View.OnClickListener { v ->
            (v.tag as BookViewActivity).finish()
        })

        bBookShare?.setTag(context)
        bBookShare?.setOnClickListener(View.OnClickListener { v ->
            (v.tag as BookViewActivity).toShareBookDialog()
        })
    }

    private fun setPageLayout() {
        // A null layout or "inDown" selects the "in" variant, and any other non-null string
        // selects the "out" variant. The right side is decided on its own by the same rule.
        if (item.leftLayout != "inDown" &&
                item.leftLayout != null) {
            layPageInLeft?.visibility = View.GONE
            layPageOutLeft?.visibility = View.VISIBLE

        } else {
            layPageInLeft?.visibility = View.VISIBLE
            layPageOutLeft?.visibility = View.GONE

        }
        if (item.rightLayout != "inDown" &&
                item.rightLayout != null) {
            layPageInRight?.visibility = View.GONE
            layPageOutRight?.visibility = View.VISIBLE

        } else {
            layPageInRight?.visibility = View.VISIBLE
            layPageOutRight?.visibility = View.GONE

        }
    }

    private fun hideButtonsWhenReadOnly() {
        // The preference defaults to false when unset, so the edit, share and page action buttons
        // show unless read-only mode is turned on.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("KEY_READ_ONLY", false)) {
            bCoverToEdit?.visibility = View.INVISIBLE
            bBookShare?.visibility = View.INVISIBLE
            bBookBookmarks?.visibility = View.INVISIBLE
        } else {
            bCoverToEdit?.visibility = View.VISIBLE
            bBookShare?.visibility = View.VISIBLE
            bBookBookmarks?.visibility = View.VISIBLE
        }

    }

    private fun setRewindAndCloseVisibility(positionInfo: PositionInfo) {
        // Only the last position shows rewind and close; showHideZoomButton hides zoom on that
        // same position.
        if (positionInfo.isLast) {
            bPageLeftRewind?.visibility = View.VISIBLE
            bPageRightCloseBook?.visibility = View.VISIBLE
        } else {
            bPageLeftRewind?.visibility = View.GONE
            bPageRightCloseBook?.visibility = View.GONE
        }
    }

    private fun setPageImages(itemToUse: Page, widthPixels: Int, heightPixels: Int) {
        // half of the longest screen side, used for both dimensions
        val resize: Int = (if (widthPixels > heightPixels) widthPixels else heightPixels) / 2
        // The left picture file is loaded into both the "in" and "out" image views, since either
        // may be the one shown; the same is done for the right side.
        Picasso.get()
                .load(File(itemToUse.leftURIString))
                .resize(resize, resize)
                .centerInside()
                .into(ivPagePictureLeft)
        Picasso.get()
                .load(File(itemToUse.leftURIString))
                .resize(resize, resize)
                .centerInside()
                .into(ivPageOutImageLeft)


        Picasso.get()
                .load(File(itemToUse.rightURIString))
                .resize(resize, resize)
                .centerInside()
                .into(ivPagePictureRight)
        Picasso.get()
                .load(File(itemToUse.rightURIString))
                .resize(resize, resize)
                .centerInside()
                .into(ivPageOutImageRight)
    }

    private fun setTexts() {
        // Each side's text goes into both its "in" and "out" text views, and a null or empty
        // string hides both of them.
        val leftText = item.leftText
        val rightText = item.rightText
        if (leftText == null || leftText == "") {
            tvPageLeftText?.visibility = View.GONE
            tvOutTextLeft?.visibility = View.GONE
        } else {
            tvPageLeftText?.visibility = View.VISIBLE
            tvOutTextLeft?.visibility = View.VISIBLE
            tvPageLeftText?.text = leftText
            tvOutTextLeft?.text = leftText
            tvPageLeftText?.movementMethod = ScrollingMovementMethod() // sets the text view to scrollable
            tvOutTextLeft?.movementMethod = ScrollingMovementMethod()
        }
        if (rightText == null || rightText == "") {
            tvPageRightText?.visibility = View.GONE
            tvOutTextRight?.visibility = View.GONE
        } else {
            tvPageRightText?.visibility = View.VISIBLE
            tvOutTextRight?.visibility = View.VISIBLE
            tvPageRightText?.text = rightText
            tvOutTextRight?.text = rightText
            tvPageRightText?.movementMethod = ScrollingMovementMethod()
            tvOutTextRight?.movementMethod = ScrollingMovementMethod()

        }
    }

    private fun setPageAudioButtonVisibility() {
        // Page audio buttons are shown whenever the URI string is non-empty, without checking that
        // the file exists, unlike the cover audio button.
        bPageLeftPlayAudio?.visibility =
                if (item.leftPageAudioUri == null || item.leftPageAudioUri == "") View.GONE else View.VISIBLE
        bPageLeftOutPlayAudio?.visibility =
                if (item.leftPageAudioUri == null || item.leftPageAudioUri == "") View.GONE else View.VISIBLE
        bPageRightPlayAudio?.visibility =
                if (item.rightPageAudioUri == null || item.rightPageAudioUri == "") View.GONE else View.VISIBLE
        bPageRightOutPlayAudio?.visibility =
                if (item.rightPageAudioUri == null || item.rightPageAudioUri == "") View.GONE else View.VISIBLE
    }

    private fun setPageAudioClickListeners(itemToUse: Page) {
        // The page listeners read item when clicked rather than capturing it here, so they play
        // the audio of whatever page the holder holds at click time. An empty URI does nothing.
        bPageRightPlayAudio?.setOnClickListener(View.OnClickListener {
            val uriString = item.rightPageAudioUri
            if (uriString != null && uriString != "")
                MyApplication.playSound(uriString)
        })
        bPageLeftPlayAudio?.setOnClickListener(View.OnClickListener {
            val uriString = item.leftPageAudioUri
            if (uriString != null && uriString != "")
                MyApplication.playSound(uriString)
        })
        bPageRightOutPlayAudio?.setOnClickListener(View.OnClickListener {
            val uriString = item.rightPageAudioUri
            if (uriString != null && uriString != "")
                MyApplication.playSound(uriString)
        })
        bPageLeftOutPlayAudio?.setOnClickListener(View.OnClickListener {
            val uriString = item.leftPageAudioUri
            if (uriString != null && uriString != "")
                MyApplication.playSound(uriString)
        })
        // The cover listener uses the page captured in itemToUse and passes book.coverAudioURI to
        // MyApplication.playSound.
        bCoverPlayAudio?.setOnClickListener(View.OnClickListener {
            val uriString = itemToUse.book.coverAudioURI
            if (uriString != null && uriString != "")
                MyApplication.playSound(uriString)
        })
    }

    private fun showHideCoverAudioButton(itemToUse: Page) {
        // The cover audio button shows only when the URI is non-empty and a file exists at that
        // path. A missing file hides it just as an empty URI does.
        if (itemToUse.book.coverAudioURI != null &&
                itemToUse.book.coverAudioURI != "") {
            val checkAudioFile = File(itemToUse.book.coverAudioURI)
            if (checkAudioFile.exists())
                bCoverPlayAudio?.visibility = View.VISIBLE
            else
                bCoverPlayAudio?.visibility = View.GONE
        } else {
            bCoverPlayAudio?.visibility = View.GONE
        }
    }

    private fun setRewindAndCloseClickListeners() {
        // Rewind calls toFirstPage on the hosting activity and close calls finish on it, both
        // through the context kept in the tag.
        bPageLeftRewind?.setTag(context)
        bPageLeftRewind?.setOnClickListener(View.OnClickListener { v ->
            (v.getTag() as BookViewActivity).toFirstPage()
        })
        bPageRightCloseBook?.setTag(context)
        bPageRightCloseBook?.setOnClickListener(View.OnClickListener { v ->
            (v.getTag() as BookViewActivity).finish()
        })
    }

    private fun setLongClickListeners() {
        ivBookViewCover?.setTag(context)
        // Returning true marks the long press as handled, so the view does not also treat it as a
        // normal click.
        ivBookViewCover?.setOnLongClickListener(View.OnLongClickListener { v ->
            (v.tag as BookViewActivity).longPressCover()
            true
        })
        ivPagePictureLeft?.setTag(context)
        ivPagePictureLeft?.setOnLongClickListener(View.OnLongClickListener { v ->
            (v.tag as BookViewActivity).longPressPage(true)
            true
        })
        ivPageOutImageLeft?.setTag(context)
        ivPageOutImageLeft?.setOnLongClickListener(View.OnLongClickListener { v ->
            (v.tag as BookViewActivity).longPressPage(true)
            true
        })

        ivPagePictureRight?.setTag(context)
        ivPagePictureRight?.setOnLongClickListener(View.OnLongClickListener { v ->
            (v.tag as BookViewActivity).longPressPage(false)
            true
        })
        ivPageOutImageRight?.setTag(context)
        ivPageOutImageRight?.setOnLongClickListener(View.OnLongClickListener { v ->
            (v.tag as BookViewActivity).longPressPage(false)
            true
        })
    }

    private fun setOnClickForZoom() {
        // Both zoom buttons of a side, the "in" and the "out" one, call the same activity method,
        // so zoom behaves the same whichever layout variant is shown.
        bPageLeftZoom?.setTag(context)
        bPageLeftZoom?.setOnClickListener(View.OnClickListener { v ->
            (v.tag as BookViewActivity).onZoomLeft()
        })
        bPageRightZoom?.setTag(context)
        bPageRightZoom?.setOnClickListener(View.OnClickListener { v ->
            (v.tag as BookViewActivity).onZoomRight()
        })
        bPageOutLeftZoom?.setTag(context)
        bPageOutLeftZoom?.setOnClickListener(View.OnClickListener { v ->
            (v.tag as BookViewActivity).onZoomLeft()
        })
        bPageOutRightZoom?.setTag(context)
        bPageOutRightZoom?.setOnClickListener(View.OnClickListener { v ->
            (v.tag as BookViewActivity).onZoomRight()
        })
    }

    private fun showHideZoomButton(positionInfo: PositionInfo) {
        // only show the zoom buttons if the preference allows it and this is not the last page
        if (PreferenceManager.getDefaultSharedPreferences(context).getString("KEY_SHOW_ZOOM","HIDDEN") == "HIDDEN") {
            bPageLeftZoom?.visibility = View.GONE
            bPageRightZoom?.visibility = View.GONE
            bPageOutLeftZoom?.visibility = View.GONE
            bPageOutRightZoom?.visibility = View.GONE
        } else {
            if (!positionInfo.isLast) {
                bPageLeftZoom?.visibility = View.VISIBLE
                bPageRightZoom?.visibility = View.VISIBLE
                bPageOutLeftZoom?.visibility = View.VISIBLE
                bPageOutRightZoom?.visibility = View.VISIBLE
            } else {
                bPageLeftZoom?.visibility = View.GONE
                bPageRightZoom?.visibility = View.GONE
                bPageOutLeftZoom?.visibility = View.GONE
                bPageOutRightZoom?.visibility = View.GONE
            }
        }
    }

    private fun setTextSize() {
        // Padding is given in dp and converted to pixels with the screen density. At density 2.0
        // the normal 10 dp becomes 20 px and the large 16 dp becomes 32 px.
        val scale = context.resources.displayMetrics.density
        // An unset preference defaults to "NORMAL" (18sp text). Any other stored value selects the
        // large setting of 26sp text with wider padding, applied to all four page text views.
        if (PreferenceManager.getDefaultSharedPreferences(context).getString("KEY_TEXT_SIZE","NORMAL") == "NORMAL") {
            val paddingDp = (10 * scale).toInt()
            tvPageLeftText?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            tvOutTextLeft?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            tvPageRightText?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            tvOutTextRight?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            tvPageRightText?.setPadding(paddingDp, paddingDp, paddingDp, paddingDp)
            tvOutTextLeft?.setPadding(paddingDp, paddingDp, paddingDp, paddingDp)
            tvPageLeftText?.setPadding(paddingDp, paddingDp, paddingDp, paddingDp)
            tvOutTextRight?.setPadding(paddingDp, paddingDp, paddingDp, paddingDp)
        } else {
            val paddingDp = (16 * scale).toInt()
            tvPageLeftText?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26f)
            tvOutTextLeft?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26f)
            tvPageRightText?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26f)
            tvOutTextRight?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26f)
            tvPageRightText?.setPadding(paddingDp, paddingDp, paddingDp, paddingDp)
            tvOutTextLeft?.setPadding(paddingDp, paddingDp, paddingDp, paddingDp)
            tvPageLeftText?.setPadding(paddingDp, paddingDp, paddingDp, paddingDp)
            tvOutTextRight?.setPadding(paddingDp, paddingDp, paddingDp, paddingDp)
        }
    }

}
