package com.mimevia.tools.mypicturebooks.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle

import androidx.fragment.app.DialogFragment

import com.mimevia.tools.mypicturebooks.R
import com.mimevia.tools.mypicturebooks.events.DisplayForImportingEvent

import org.greenrobot.eventbus.EventBus

/**
 * Asks what to do with books that are already known while importing. The host activity must
 * implement KnownBooksImportListener, or attaching fails.
 */
class DialogKnownBooksImport : DialogFragment() {

    private lateinit var mListener: KnownBooksImportListener

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // Verify that the host activity implements the callback interface
        try {
            // A failed cast is rethrown with a message that names the offending activity.
            mListener = activity as KnownBooksImportListener
        } catch (e: ClassCastException) {
            // The activity doesn't implement the interface, throw exception
            throw ClassCastException("$activity must implement KnownBooksImportListener")
        }

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialogTitle = getString(R.string.dialogTitleKnownBooks)
        // Use the Builder class for convenient dialog construction
        val options = arrayOf<CharSequence>(getString(R.string.dialogOptionKnownBooksAll), getString(R.string.dialogOptionKnownBooksSkip))
        // The option order defines the click index: 0 is "all", 1 is "skip". Reordering the array
        // requires updating the when branches.
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(dialogTitle)
                .setItems(options) { dialog, which ->
                    when (which) {
                    // 'All' option selected, add all as new.
                        0 -> mListener.onAddKnownAsNew()
                    // Skip everything known option selected
                        1 -> mListener.onSkipKnown()
                    }
                }
                .setNegativeButton(R.string.wCancel) { dialog, id -> dismiss() }
        // Create the AlertDialog object and return it
        return builder.create()
    }


    /**
     * Runs on every way the dialog goes away: choosing an item, Cancel or back. Each of these
     * posts DisplayForImportingEvent(false).
     */
    override fun onDismiss(dialogInterface: DialogInterface) {
        EventBus.getDefault().post(DisplayForImportingEvent(false))
        super.onDismiss(dialogInterface)
    }

    interface KnownBooksImportListener {
        fun onAddKnownAsNew()
        fun onSkipKnown()
    }

}
