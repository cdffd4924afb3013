package com.mimevia.tools.mypicturebooks.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Resources
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.mimevia.tools.mypicturebooks.HTMLBookCollectionPresenter
import com.mimevia.tools.mypicturebooks.R
import com.mimevia.tools.mypicturebooks.events.DisplayForImportingEvent
import com.mimevia.tools.mypicturebooks.models.CollectionForJson
import com.mimevia.tools.mypicturebooks.utils.DateUtil
import org.greenrobot.eventbus.EventBus

/**
 * Offers two import choices and reports the choice to the host activity through
 * ZipImportDialogListener.
 */
class DialogZipImport : DialogFragment() {
    /*
     * The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     */
    private var mListener: ZipImportDialogListener? = null

    interface ZipImportDialogListener {
        fun onImportAll()
        fun onSelectBooksToImport()
    }

    // Override the Fragment.onAttach() method to instantiate the ZipImportDialogListener
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // Verify that the host activity implements the callback interface
        if(activity is ZipImportDialogListener)
        {
            // mListener stays null when the host does not implement the interface, so the item
            // clicks then do nothing.
            mListener = activity
        }
    }

// Get custom title
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments
        // Title is null when no arguments were set or the "dialogTitle" key is absent.
        val title = args?.getString("dialogTitle")

        // Use the Builder class for convenient dialog construction
        val items = arrayOf<CharSequence>(getString(R.string.dialogOptionImportAllBooks), getString(R.string.dialogOptionSelectBooksToImport))

        val builder = AlertDialog.Builder(activity)

        builder.setTitle(title)
                .setItems(items) { _, option ->
                    when(option){
                        // Option indexes follow the order of items: 0 is import all, 1 is select
                        // books.
                        0 -> {
                            mListener?.onImportAll()
                        }
                        1 -> {
                            mListener?.onSelectBooksToImport()
                        }
                    }
                }
                .setNegativeButton(R.string.wCancel) { _, _ ->
                    dismiss()
                }
        // Create the AlertDialog object and return it
        return builder.create()
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Posted on every dismissal, whether by cancel or after choosing an item, so subscribers
        // always get display false.
        EventBus.getDefault().post(DisplayForImportingEvent(false))
        super.onDismiss(dialog)
    }
    companion object{
        /**
         * Aggregates index 0 is the book count and index 1 the page count. The date is appended
         * with no separator, so any spacing must sit at the end of found_books.
         */
        fun titleForDialog(exportedCollection: CollectionForJson, resources: Resources): String{
            var titleText = String()
            val aggregates = HTMLBookCollectionPresenter.getAggregatesFromCollection(exportedCollection)
            val numberOfBooks = aggregates[0]
            val numberOfPages = aggregates[1]
            val foundBooksText = resources.getString(R.string.found_books)
            titleText += String.format(foundBooksText, numberOfBooks, numberOfPages)
            titleText += DateUtil.getDateStringFromMilliseconds(exportedCollection.exportDate, "d-MMM-yyyy, HH:mm")
            return titleText
        }
    }

}
