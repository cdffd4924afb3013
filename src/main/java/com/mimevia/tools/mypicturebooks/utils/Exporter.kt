package com.mimevia.tools.mypicturebooks.utils

import android.content.Context
import android.os.Environment
import android.util.Log
import com.mimevia.tools.mypicturebooks.HTMLBookCollectionPresenter
import com.mimevia.tools.mypicturebooks.MyApplication
import com.mimevia.tools.mypicturebooks.R
import com.mimevia.tools.mypicturebooks.events.LocalStoringStatusEvent
import com.mimevia.tools.mypicturebooks.events.SharingBookEvent
import com.mimevia.tools.mypicturebooks.events.UpdateProgressVisibilityEvent
import com.mimevia.tools.mypicturebooks.models.Book
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import java.io.File

/**
 * Zips books off the main thread, because the presenter saves to the database and shrinks images
 * with Picasso's synchronous get(). Each export uses its own presenter.
 */
object Exporter {

    private val defaultScope = CoroutineScope(Dispatchers.Default)

    fun storeSingleBook(book: Book) {
        val context = MyApplication.getContext()
        defaultScope.launch {
            storeZip { presenter -> presenter.makeBookPresentation(context, book) }
        }
    }

    /**
     * The progress bar is shown before the zip is made and hidden after the storing status is
     * posted.
     */
    fun storeAllBooks(context: Context) {
        EventBus.getDefault().post(UpdateProgressVisibilityEvent(true))
        defaultScope.launch {
            storeZip { presenter -> presenter.makeBookCollectionPresentation(context, Book.getAll()) }
            EventBus.getDefault().post(UpdateProgressVisibilityEvent(false))
        }
    }

    /**
     * The zip is handed to BookUploader, which posts the sharing status from then on. A zip that
     * could not be made ends the dialog's progress with upload_failed.
     */
    fun shareSingleBook(book: Book) {
        val context = MyApplication.getContext()
        defaultScope.launch {
            val zipFile = try {
                HTMLBookCollectionPresenter().makeBookPresentation(context, book)
            } catch (e: Exception) {
                Log.e("Exporter", "shareSingleBook", e)
                null
            }

            if (zipFile != null && zipFile.exists()) {
                BookUploader.upload(zipFile, context)
            } else {
                EventBus.getDefault().post(SharingBookEvent(false, false, context.getString(R.string.upload_failed)))
            }
        }
    }

    /**
     * Copies the zip into the public Downloads folder, overwriting a file of the same name, and
     * posts SUCCESS with the copy or FAILED. The presenter's temp and zips folders are cleared
     * afterwards either way.
     */
    private fun storeZip(makeZip: (HTMLBookCollectionPresenter) -> File) {
        val presenter = HTMLBookCollectionPresenter()
        val downloadsFolder = getDownloadsFolder()
        var storedFile = downloadsFolder
        try {
            val zipFile = makeZip(presenter)
            storedFile = File(downloadsFolder, zipFile.name)
            downloadsFolder.mkdirs()
            // copyTo throws when the zip is missing, that is when zipping failed
            zipFile.copyTo(storedFile, true)
            EventBus.getDefault().post(LocalStoringStatusEvent(LocalStoringStatusEvent.StoringStatus.SUCCESS, storedFile))
        } catch (e: Exception) {
            Log.e("Exporter", "storeZip", e)
            EventBus.getDefault().post(LocalStoringStatusEvent(LocalStoringStatusEvent.StoringStatus.FAILED, storedFile))
        }
        presenter.clearPresentationCache()
    }

    /**
     * The public Downloads folder, built the way Environment.getExternalStoragePublicDirectory
     * builds it, inside the external storage root that the FileProvider's external-path shares.
     */
    private fun getDownloadsFolder(): File {
        return File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS)
    }
}
