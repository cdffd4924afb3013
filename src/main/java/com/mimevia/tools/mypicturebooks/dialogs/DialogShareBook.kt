/*
 * Offers three ways to share a book: open its online address in a browser, upload it for a share
 * link, or store it as a zip file. Taps are forwarded to the host activity, which must implement
 * ShareBookListener. During upload the dialog hides the other choices and shows a progress bar.
 * Progress and status text then arrive as SharingBookEvent on the EventBus, which the fragment
 * listens to from onCreateDialog until it is dismissed.
 */
package com.mimevia.tools.mypicturebooks.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.mimevia.tools.mypicturebooks.R
import com.mimevia.tools.mypicturebooks.events.SharingBookEvent

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DialogShareBook : DialogFragment() {

    private lateinit var mListener: ShareBookListener
    private lateinit var layStoreZip: LinearLayout
    private lateinit var tvShareBookOnline: TextView
    private lateinit var pbSharing: ProgressBar


    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // Verify that the host activity implements the callback interface
        try {
            mListener = activity as ShareBookListener
        } catch (e: ClassCastException) {
            // The activity doesn't implement the interface, throw exception
            throw ClassCastException("$activity must implement ShareBookListener")
        }
        mListener.keepHidingSystemUI()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        mListener.keepHidingSystemUI()
        // Registered here and unregistered in onDismiss. onSharingBookEvent writes to the views
        // assigned below, so it relies on onCreateDialog having run.
        EventBus.getDefault().register(this)
        val bookURL = arguments?.getString(SHARE_BOOK_URL_KEY)

        val builder = AlertDialog.Builder(activity)
                // Get the layout inflater
        val dialogView = LayoutInflater.from(activity).inflate(R.layout.share_book_dialog, null)
        val shareBookOnlineButton = dialogView.findViewById<Button>(R.id.bShareBookLink)
        val showBookOnlineButton = dialogView.findViewById<Button>(R.id.bToBookLink)
        val storeZipFileButton = dialogView.findViewById<Button>(R.id.bDownloadBookZip)
        layStoreZip = dialogView.findViewById(R.id.layStoreZip)
        tvShareBookOnline = dialogView.findViewById(R.id.tvShareBookOnline)
        tvShareBookOnline.text = builder.context.getString(R.string.description_online_sharing)
        pbSharing = dialogView.findViewById(R.id.pbSharing)


        // Opens the address passed under SHARE_BOOK_URL_KEY with any app that handles ACTION_VIEW,
        // leaving the dialog open.
        showBookOnlineButton.setOnClickListener {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(bookURL))
            startActivity(browserIntent)
        }
        builder.setView(dialogView)
        // The zip choice and this button are hidden for good, so the upload can be started only
        // once per dialog.
        shareBookOnlineButton.setOnClickListener {
            layStoreZip.visibility = View.GONE
            shareBookOnlineButton.visibility = View.GONE
            tvShareBookOnline.text = builder.context.getString(R.string.uploading)
            pbSharing.visibility = View.VISIBLE
            mListener.shareBookLink()
        }
        storeZipFileButton.setOnClickListener {
            mListener.downloadBookZip()
            dismiss()
        }


        // Create the AlertDialog object and return it
        return builder.create()
    }

    /**
     * Delivered on the main thread because it changes views. Each event sets whether the progress
     * bar shows and replaces the status text.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSharingBookEvent(event: SharingBookEvent) {
        pbSharing.visibility = if (event.showProgressBar) View.VISIBLE else View.GONE
        tvShareBookOnline.text = event.text
    }

    override fun onDismiss(dialog: DialogInterface) {
        EventBus.getDefault().unregister(this)
        super.onDismiss(dialog)
    }

    /**
     * Called on this dialog's taps; keepHidingSystemUI is also called on attach and on dialog
     * creation.
     */
    interface ShareBookListener {
        fun shareBookLink()
        fun downloadBookZip()
        fun keepHidingSystemUI()
    }

    companion object {

        private val SHARE_BOOK_URL_KEY = "SHARE_BOOK_URL_KEY"
    }
}
