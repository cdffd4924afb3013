/*
 * Asks whether to save changes with a yes/no dialog and reports the answer to the host activity
 * through SaveChangesListener.
 */
package com.mimevia.tools.mypicturebooks.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle

import androidx.fragment.app.DialogFragment

import com.mimevia.tools.mypicturebooks.R

class DialogSaveChanges : DialogFragment() {

    /**
     * Stays null when the host activity does not implement SaveChangesListener, so both buttons
     * only close the dialog and nothing is reported.
     */
    private var mListenerAll: SaveChangesListener? = null

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        when (activity) {
            is SaveChangesListener -> mListenerAll = activity
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        // No cancel button is set, so dismissing by back or outside touch calls neither listener
        // method.
        builder.setTitle(getString(R.string.save_changes))
                .setNegativeButton(getString(R.string.no))
                { _, _ ->
                    mListenerAll?.onDontSaveChanges()
                }
                .setPositiveButton(getString(R.string.yes_save_changes))
                { _, _ ->
                    mListenerAll?.onSaveChanges()
                }
        // Create the AlertDialog object and return it
        return builder.create()
    }

    interface SaveChangesListener {
        fun onDontSaveChanges()
        fun onSaveChanges()
    }
}
