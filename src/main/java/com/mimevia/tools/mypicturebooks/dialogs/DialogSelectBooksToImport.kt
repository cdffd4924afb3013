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
 * Multi-choice list of book titles. The host receives the checked indices when Import is pressed.
 */
class DialogSelectBooksToImport : DialogFragment() {

    /* Reference to Dialog listener. */
    private lateinit var mListener: SelectBooksToImportDialogListener

    /**
     * Stays null until onCreateDialog runs.
     */
    private var selectedItemsIndexList: ArrayList<Int>? = null


    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the listener so we can send events to the host
            mListener = activity as SelectBooksToImportDialogListener
        } catch (e: ClassCastException) {
            // The activity doesn't implement the interface, throw exception
            throw ClassCastException("$activity must implement SelectBooksToImportDialogListener")
        }
    }

    /**
     * Returns a dialog for selecting which books to import.
     * */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Rebuilt on every dialog creation, so earlier selections are dropped. Checked state is
        // passed as null, so all rows start unchecked, matching the empty list.
        selectedItemsIndexList = ArrayList()
        // If arguments or the key is missing, no rows are shown and Import passes an empty list.
        val bookTitles = arguments?.getStringArrayList("allBookNamesInCollection")?.toTypedArray()
        // Use the Builder class for convenient dialog construction
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(activity?.getString(R.string.dialogTitleSelectBooksToImport))
                .setMultiChoiceItems(bookTitles, null) { _, which, isChecked ->
                    if (selectedItemsIndexList != null) {
                        // Indices are kept in the order they were checked, not sorted. Checking 2
                        // then 0 gives [2, 0]. Removal is by value, not by position.
                        if (isChecked) {
                            // If the user checked the item, add it to the selected items
                            selectedItemsIndexList!!.add(which)
                        } else if (selectedItemsIndexList!!.contains(which)) {
                            // Else, if the item is already in the array, remove it
                            selectedItemsIndexList!!.remove(which)
                        }
                    }
                }
                .setPositiveButton("Import")
                { _, _ ->
                    // Send the positive button event back to the host activity
                    mListener.onDialogImportTheseBooksClick(selectedItemsIndexList)
                }
                .setNegativeButton(R.string.wCancel)
                { _, _ ->
                    dismiss()
                }

        // Create the AlertDialog object and return it
        return builder.create()
    }

    /**
     * Import and Cancel both close the dialog, so this event always follows the host callback.
     */
    override fun onDismiss(dialogInterface: DialogInterface) {
        EventBus.getDefault().post(DisplayForImportingEvent(false))
        super.onDismiss(dialogInterface)
    }


    /* The activity that creates an instance of this dialog fragment must
   * implement this interface in order to receive event callbacks. */
    interface SelectBooksToImportDialogListener {
        /**
         * The list is set in onCreateDialog before any button can be pressed.
         */
        fun onDialogImportTheseBooksClick(selectedItemsIndexList: ArrayList<Int>?)
    }
}
