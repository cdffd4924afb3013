/*
 * Shows a catalogue of free picture books fetched from a web list, and turns a processed book
 * archive into imported books. Each resume starts a background fetch whose outcome is posted as a
 * DownloadLibraryStatusEvent, and the EventBus subscribers, active only between onStart and
 * onStop, drive the progress bar, the status text and the list. An
 * ImportBookFromDownloadedFileEvent carrying a file starts an Importer zip task, and a
 * ZipProcessedEvent stores the resulting collection. From there the number of books and the user's
 * dialog answers decide what is passed to an Importer collection task. onDestroy cancels the tasks
 * and the fetch scope and deletes the unzipped cache folder.
 */
package com.mimevia.tools.mypicturebooks.library

import android.os.AsyncTask
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.mimevia.tools.mypicturebooks.HTMLBookCollectionPresenter
import com.mimevia.tools.mypicturebooks.MyApplication
import com.mimevia.tools.mypicturebooks.MyBookshelfActivity
import com.mimevia.tools.mypicturebooks.R
import com.mimevia.tools.mypicturebooks.dialogs.DialogKnownBooksImport
import com.mimevia.tools.mypicturebooks.dialogs.DialogSelectBooksToImport
import com.mimevia.tools.mypicturebooks.dialogs.DialogZipImport
import com.mimevia.tools.mypicturebooks.events.DisplayForImportingEvent
import com.mimevia.tools.mypicturebooks.events.DownloadLibraryStatus
import com.mimevia.tools.mypicturebooks.events.DownloadLibraryStatusEvent
import com.mimevia.tools.mypicturebooks.events.DownloadingBookEvent
import com.mimevia.tools.mypicturebooks.events.ImportBookFromDownloadedFileEvent
import com.mimevia.tools.mypicturebooks.events.ZipProcessedEvent
import com.mimevia.tools.mypicturebooks.models.CollectionForJson
import com.mimevia.tools.mypicturebooks.utils.BookDownloader
import com.mimevia.tools.mypicturebooks.utils.Importer
import com.mimevia.tools.mypicturebooks.utils.Meta
import com.mimevia.tools.mypicturebooks.utils.NetworkUtil

import java.io.File
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.Request

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class LibraryActivity : AppCompatActivity(),
    DialogZipImport.ZipImportDialogListener, DialogSelectBooksToImport.SelectBooksToImportDialogListener,
    DialogKnownBooksImport.KnownBooksImportListener {

    companion object {
        /**
         * Base address of the catalogue; loadLibraryBooks appends whatever Meta.getMeta returns to
         * it.
         */
        const val PATH_LIBRARY_LIST = "https://library-host.example/app/library/v2/public/list/"
    }

    private lateinit var pbAppLibraryDownloading: ProgressBar
    private lateinit var tvAppLibraryDownloadFeedbackText: TextView
    private lateinit var rvBooks: RecyclerView
    /**
     * Set only by onZipProcessedEvent, and every import callback reads it, so none of them may run
     * before a zip has been processed or the lateinit access throws.
     */
    private lateinit var collection: CollectionForJson
    /**
     * These two task references are kept so that cancelTasks can stop the most recent import and
     * zip tasks on destroy.
     */
    private var importBooksCollectionTask: AsyncTask<Unit, Unit, Unit>? = null
    private var processZipFileTask: AsyncTask<Unit, Unit, Boolean>? = null
    private val purchasedSkus = arrayListOf<PurchasedSku>()
    /**
     * This same list object is given to the adapter in onCreate, so it is cleared and refilled in
     * place and never reassigned, with notifyDataSetChanged after each change.
     */
    private var libraryData: ArrayList<TypeOfBookItem> = arrayListOf()
    // The supervisor job keeps the scope open after a failed load, for the next resume.
    private val defaultScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_library)
        bindViews()

        rvBooks.layoutManager = LinearLayoutManager(this)
        // Each row reports its url, whether it asks for a download, and its sku back to
        // downloadOrPurchaseBook.
        rvBooks.adapter = LibraryAdapter({url, isDownload, sku -> downloadOrPurchaseBook(url, isDownload, sku) }, libraryData)
        rvBooks.adapter?.notifyDataSetChanged()
    }

    private fun bindViews() {
        pbAppLibraryDownloading = findViewById(R.id.pbAppLibraryDownloading)
        tvAppLibraryDownloadFeedbackText = findViewById(R.id.tvAppLibraryDownloadFeedbackText)
        rvBooks = findViewById(R.id.rvBooks)
    }

    /**
     * Starts a download with the application context only when isDownload is true; otherwise this
     * method does nothing.
     */
    fun downloadOrPurchaseBook(url: String, isDownload: Boolean, sku: String) {
        if (isDownload)
            BookDownloader.download(url, applicationContext)
    }

    /**
     * Imports the whole collection, unless HTMLBookCollectionPresenter finds book names that are
     * already known, in which case the user is asked first through the known-books dialog.
     */
    override fun onImportAll() {
        if (HTMLBookCollectionPresenter.hasCollectionKnownBookNames(collection))
            showKnownBooksDialog()
        else
            importBooksCollectionTask = Importer.ImportBooksCollectionTask(collection).execute()
    }

    override fun onSelectBooksToImport() {
        showSelectBooksToImportDialog()
    }

    /**
     * Imports the collection as it stands, with known names left in.
     */
    override fun onAddKnownAsNew() {
        importBooksCollectionTask = Importer.ImportBooksCollectionTask(collection).execute()
    }

    /**
     * filterKnownBooks is called only for its effect on collection, and that same collection is
     * then imported.
     */
    override fun onSkipKnown() {
        collection.filterKnownBooks()
        importBooksCollectionTask = Importer.ImportBooksCollectionTask(collection).execute()
    }

    private fun showDownloadLibraryStatusText(text: String, error: Boolean = false, clear: Boolean = false) {
        showStatusText(tvAppLibraryDownloadFeedbackText, text, error, clear)
    }

    /**
     * clear wins over error: it empties and hides the view. Otherwise the view is shown with the
     * text in dark red for errors or gray for progress, and a null view is ignored by the safe
     * calls.
     */
    private fun showStatusText(tvStatus: TextView?, text: String, error: Boolean = false, clear: Boolean = false) {
        if (clear) {
            tvStatus?.text = ""
            tvStatus?.visibility = View.GONE
        } else {
            if (error) {
                tvStatus?.visibility = View.VISIBLE
                tvStatus?.text = text
                tvStatus?.setTextColor(ContextCompat.getColor(this, R.color.darkRed))
            } else {
                tvStatus?.visibility = View.VISIBLE
                tvStatus?.text = text
                tvStatus?.setTextColor(ContextCompat.getColor(this, R.color.gray))
            }
        }
    }

    /**
     * Runs on the main thread from onResume. The TASK_STARTED post is handled at once, because
     * EventBus delivers MAIN-mode events synchronously on the posting main thread and registration
     * in onStart comes before onResume.
     */
    private fun loadLibraryBooks() {
        val urlLibraryList = PATH_LIBRARY_LIST + Meta.getMeta(this)
        EventBus.getDefault().post(DownloadLibraryStatusEvent(DownloadLibraryStatus.TASK_STARTED))

        // When offline, no request is built and the status goes straight from TASK_STARTED to
        // NO_INTERNET.
        if (!NetworkUtil.isOnline()) {
            EventBus.getDefault().post(DownloadLibraryStatusEvent(DownloadLibraryStatus.NO_INTERNET))
            return
        }
        // A failed connection, or a reply that isn't the catalogue's JSON, counts as no response.
        val noResponse = CoroutineExceptionHandler { _, _ ->
            EventBus.getDefault().post(DownloadLibraryStatusEvent(DownloadLibraryStatus.NO_RESPONSE))
        }
        // The blocking OkHttp execute call runs on the Default dispatcher, off the main thread,
        // and a new client with ten-second connect and read timeouts is built for every load.
        defaultScope.launch(noResponse) {
            val client = OkHttpClient().newBuilder()
                .connectionSpecs(listOf(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS))
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build()
            val request = Request.Builder().url(urlLibraryList).build()
            val response = client.newCall(request).execute()
            val jsonResponse = response.body?.string()
            val responseCode = response.code

            // Only codes 200 to 299 count as success; for example, a 404 or a missing body is
            // reported as NO_RESPONSE. Events posted from this background thread still reach the
            // MAIN-mode subscriber on the main thread.
            if (responseCode < 200 || responseCode>=300 || jsonResponse == null) {
                EventBus.getDefault().post(DownloadLibraryStatusEvent(DownloadLibraryStatus.NO_RESPONSE))
                return@launch
            }

            val gson = Gson()
            // Gson returns null for an empty body, which leaves both arrays null and ends as
            // NO_BOOKS below.
            val downloadItemParts: DownloadItemParts? = gson.fromJson(jsonResponse, DownloadItemParts::class.java)
            val freeLibraryBooks: Array<FreeBookItem>? = downloadItemParts?.free
            val paidLibraryBooks: Array<PaidBookItem>? = downloadItemParts?.paid

            // The status is posted before showLoadedLibraryBooks, so the bar and text change
            // before the list is refreshed. A reply with paid books but no free ones still reports
            // NO_BOOKS.
            runOnUiThread {
                if (freeLibraryBooks != null && freeLibraryBooks.isNotEmpty())
                    EventBus.getDefault().post(DownloadLibraryStatusEvent(DownloadLibraryStatus.SUCCESS))
                else
                    EventBus.getDefault().post(DownloadLibraryStatusEvent(DownloadLibraryStatus.NO_BOOKS))
                showLoadedLibraryBooks(freeLibraryBooks, paidLibraryBooks)
            }
        }
    }

    private fun showZipImportDialog(dialogTitle: String) {
        val dzi = DialogZipImport()
        val bundleArguments = Bundle()
        bundleArguments.putString("dialogTitle", dialogTitle)
        dzi.arguments = bundleArguments
        dzi.show(supportFragmentManager, "zipImportDialog")
    }

    /**
     * onDialogImportTheseBooksClick treats the returned indexes as positions in
     * collection.pictureBooks, so the names are expected in that same order.
     */
    private fun showSelectBooksToImportDialog() {
        val dsbti = DialogSelectBooksToImport()
        val bundle = Bundle()
        bundle.putStringArrayList("allBookNamesInCollection", collection.allBooksNames)
        dsbti.arguments = bundle
        dsbti.show(supportFragmentManager, "selectBooksToImportDialog")
    }

    private fun showKnownBooksDialog() {
        val dkbi = DialogKnownBooksImport()
        dkbi.show(supportFragmentManager, "knownBooksImportDialog")
    }

    /**
     * Only the free array is put into libraryData; a null or empty free array leaves the list
     * empty after the clear.
     */
    internal fun showLoadedLibraryBooks(freeLibraryBooks: Array<FreeBookItem>?, paidLibraryBooks: Array<PaidBookItem>?) {
        libraryData.clear()
        if (paidLibraryBooks != null) {
            for (paidLibraryBook in paidLibraryBooks) {
                paidLibraryBook.isFree = true
            }
        }
        if (freeLibraryBooks != null) {
            for (freeLibraryBook in freeLibraryBooks) {
                freeLibraryBook.isFree = true
            }
            if (freeLibraryBooks.isNotEmpty())
                libraryData.addAll(freeLibraryBooks)
        }
        rvBooks.adapter?.notifyDataSetChanged()
    }

    /**
     * Sets downloadButtonDisabled on every shown item to the opposite of enable, then redraws the
     * list.
     */
    private fun setEnableDownloadButtons(enable: Boolean) {
        libraryData.forEach {
            if (it.isFree)
                (it as FreeBookItem).downloadButtonDisabled = !enable
            else
                (it as PaidBookItem).downloadButtonDisabled = !enable
        }
        rvBooks.adapter?.notifyDataSetChanged()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadingBookEvent(event: DownloadingBookEvent) {
        // The progress bar and the download buttons switch together: showing the bar disables the
        // buttons, and hiding it enables them again.
        if (event.showProgressBar) {
            pbAppLibraryDownloading.visibility = View.VISIBLE
            setEnableDownloadButtons(false)
        } else {
            pbAppLibraryDownloading.visibility = View.GONE
            setEnableDownloadButtons(true)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onImportBookFromDownloadedFileEvent(event: ImportBookFromDownloadedFileEvent) {
        // Starts a background zip task on the delivered file, keeping its reference for
        // cancelTasks.
        processZipFileTask = Importer.ProcessZipFileTask(event.file).execute()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDisplayForImportingEvent(event: DisplayForImportingEvent) {
        pbAppLibraryDownloading.visibility = if (event.display) View.VISIBLE else View.INVISIBLE
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onZipProcessedEvent(event: ZipProcessedEvent) {
        // Keeps the processed collection for the import callbacks, then branches on its size. Zero
        // books shows a toast, exactly one is imported through onImportAll with no choice dialog,
        // and two or more open the zip import dialog with a title built from the collection.
        collection = event.collection
        pbAppLibraryDownloading.visibility = View.INVISIBLE
        when (event.collection.pictureBooks.size) {
            0 -> {
                Toast.makeText(this, getString(R.string.no_book_found), Toast.LENGTH_SHORT).show()
                return
            }
            1 -> {
                onImportAll()
            }
            else -> {
                showZipImportDialog(DialogZipImport.titleForDialog(collection, resources))
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadLibraryStatusEvent(event: DownloadLibraryStatusEvent) {
        // NO_RESPONSE and NO_BOOKS show the same no_book_found message, while SUCCESS empties and
        // hides the text.
        when (event.status) {
            DownloadLibraryStatus.TASK_STARTED -> {
                pbAppLibraryDownloading.visibility = View.VISIBLE
                showDownloadLibraryStatusText(getString(R.string.downloading_list))
            }
            DownloadLibraryStatus.SUCCESS -> {
                pbAppLibraryDownloading.visibility = View.GONE
                showDownloadLibraryStatusText("", clear = true)
            }
            DownloadLibraryStatus.NO_RESPONSE -> {
                pbAppLibraryDownloading.visibility = View.GONE
                showDownloadLibraryStatusText(getString(R.string.no_book_found), error = true)
            }
            DownloadLibraryStatus.NO_BOOKS -> {
                pbAppLibraryDownloading.visibility = View.GONE
                showDownloadLibraryStatusText(getString(R.string.no_book_found), error = true)
            }
            DownloadLibraryStatus.NO_INTERNET -> {
                pbAppLibraryDownloading.visibility = View.GONE
                showDownloadLibraryStatusText(getString(R.string.no_internet), error = true)
            }
        }
    }

    /**
     * cancel(true) also interrupts a task that is already running; a null reference means that
     * task was never started.
     */
    private fun cancelTasks() {
        processZipFileTask?.cancel(true)
        importBooksCollectionTask?.cancel(true)
    }

    /**
     * Reloads the catalogue on every resume, so returning to the activity refreshes the list, and
     * records in the default preferences that the library has been checked.
     */
    override fun onResume() {
        loadLibraryBooks()
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(MyBookshelfActivity.KEY_CHECKED_LIBRARY_SINCE_NEW, true).apply()
        super.onResume()
    }

    override fun onStart() {
        super.onStart()
        // Register EventBus listener
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        // The unzipped folder in the app cache is deleted before the tasks are cancelled. After
        // defaultScope.cancel, the scope cannot start another load.
        val tempFolderToDelete = File(MyApplication.getInstance().cacheDir.toString() + "/unzipped/")
        HTMLBookCollectionPresenter.deleteDir(tempFolderToDelete)
        cancelTasks()
        defaultScope.cancel()
        super.onDestroy()
    }

    override fun onStop() {
        super.onStop()
        // Matches the register call in onStart. Events posted while the activity is stopped,
        // including a status from a load still running, are not delivered to it.
        EventBus.getDefault().unregister(this)
    }

    override fun onDialogImportTheseBooksClick(selectedItemsIndexList: ArrayList<Int>?) {
        if (selectedItemsIndexList == null)
            return
        // Walks the indexes from the end, so each removal leaves the lower indexes still to be
        // checked unchanged. For example, with 3 books and selection [0, 2], index 2 stays, 1 is
        // removed and 0 stays, leaving books 0 and 2. A null selection returns before this loop,
        // leaving the collection as it is and importing nothing.
        for (i in collection.pictureBooks.size-1 downTo 0) {
            if (!selectedItemsIndexList.contains(i))
                collection.pictureBooks.removeAt(i)
        }
        // The trimmed collection then goes through the same known-name check as onImportAll.
        if (HTMLBookCollectionPresenter.hasCollectionKnownBookNames(collection))
            showKnownBooksDialog()
        else
            importBooksCollectionTask = Importer.ImportBooksCollectionTask(collection).execute()
    }

    class PurchasedSku(val sku: String, val token: String)
}
