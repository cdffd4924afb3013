/*
 * Shows a page picker for the open book as a single-choice list with a closing row, the cover and
 * every page, plus two zoom buttons. The host activity must implement GoToBookmarkListener, and
 * every button or row tap reports to it and then dismisses. The book id, whether the cover is
 * showing and the current position come from the fragment arguments. The current position picks
 * the highlighted row and decides whether the zoom buttons stay visible.
 */
package com.mimevia.tools.mypicturebooks.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ListView

import androidx.fragment.app.DialogFragment

import com.activeandroid.Model
import com.mimevia.tools.mypicturebooks.R
import com.mimevia.tools.mypicturebooks.SelectPageHolder
import com.mimevia.tools.mypicturebooks.models.Book
import com.mimevia.tools.mypicturebooks.models.Page

import uk.co.ribot.easyadapter.EasyAdapter

class DialogPageActions : DialogFragment() {

    private lateinit var mListener: GoToBookmarkListener

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // Verify that the host activity implements the callback interface
        try {
            mListener = activity as GoToBookmarkListener
        } catch (e: ClassCastException) {
            // The activity doesn't implement the interface, throw exception
            throw ClassCastException("$activity must implement GoToBookmarkListener")
        }
        // Called again in onCreateDialog, so the host keeps the system UI hidden both when the
        // fragment attaches and when its dialog is built.
        mListener.keepHidingSystemUI()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        mListener.keepHidingSystemUI()
        // These are only null when the fragment has no arguments. A missing key yields Bundle's
        // default (0, false, 0) instead, so a book id of 0 still passes the check below.
        val bookId = arguments?.getLong(BOOK_ID_KEY)
        val onCover = arguments?.getBoolean(ON_COVER_KEY)
        val currentPosition = arguments?.getInt(CURRENT_POSITION_KEY)

        val builder = AlertDialog.Builder(activity)
        // Without arguments the dialog is built empty, with no view or buttons.
        if (bookId != null) {
            val currentBook = Model.load(Book::class.java, bookId)

            val dialogView = LayoutInflater.from(activity).inflate(R.layout.select_page_dialog, null)
            val leftButton = dialogView.findViewById<Button>(R.id.bZoomLeft)
            val rightButton = dialogView.findViewById<Button>(R.id.bZoomRight)
            val listView = dialogView.findViewById<ListView>(R.id.rvRows)
            builder.setView(dialogView)
            listView.choiceMode = ListView.CHOICE_MODE_SINGLE

            if (onCover == true) {
                leftButton.visibility = View.GONE
            }
            leftButton.setOnClickListener {
                mListener.onZoomLeft()
                dismiss()
            }
            rightButton.setOnClickListener {
                // On the cover, the right button zooms the cover instead of the right page.
                when (onCover) {
                    true -> {
                        mListener.onZoomCover()
                        dismiss()
                    }
                    else -> {
                        mListener.onZoomRight()
                        dismiss()
                    }
                }
            }
            val allPages = currentBook.pages()
            //Add cover 'page' picture holders to data table.
            allPages.add(0, Page(currentBook, 0, "", currentBook.coverURIString, 0, 0, 0, 0, "", "",
                    getString(R.string.tvCrBCreateCoverLabel), "", "inDown", "inDown"))
            // Inserted at 0 after the cover, so the rows read: closing row, cover, then the book's
            // pages. Position p of the book is row p + 1; for example, its first page (p = 1) is
            // row 2.
            allPages.add(0, Page(currentBook, 0, "", "", 0, 0, 0, 0, "", "",
                    getString(R.string.bCoverBack), "", "inDown", "inDown"))
            //Create the adapter for the list view.
            val adapter = EasyAdapter(activity, SelectPageHolder::class.java, allPages)
            listView.adapter = adapter
            //Highlight bookmarked Page in list. (offset by the cover 'pages')
            if (currentPosition != null && currentPosition + 1 < adapter.count) {
                // For example, with three pages the adapter holds 5 rows: currentPosition 3 marks
                // row 4, while 4 fails the check and hides both zoom buttons.
                adapter.getItem(currentPosition + 1).leftBookmark = true
            } else {
                // The closing page has no row and no side to zoom.
                leftButton.visibility = View.GONE
                rightButton.visibility = View.GONE
            }
            // Maps a row back to a position by undoing the offset: row 0 closes the book, row 1 is
            // the cover at position 0, and row 4 goes to position 3.
            listView.setOnItemClickListener { parent, view, position, id ->
                when(position){
                    0 -> mListener.onCloseBook()
                    1 -> mListener.onToPageSelected(0)
                    else -> mListener.onToPageSelected(position - 1)
                }
                dismiss()
            }
        }
        return builder.create()
    }

    interface GoToBookmarkListener {
        fun onZoomCover()
        fun onZoomLeft()
        fun onZoomRight()
        fun onToPageSelected(position: Int)
        fun keepHidingSystemUI()
        fun onCloseBook()
    }

    companion object {
        private val BOOK_ID_KEY = "BOOK_ID_KEY"
        private val ON_COVER_KEY = "ON_COVER_KEY"
        private val CURRENT_POSITION_KEY = "CURRENT_POSITION_KEY"
    }
}
