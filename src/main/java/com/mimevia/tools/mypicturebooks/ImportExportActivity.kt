/*
 * Screen for moving picture books in and out of the app. It exports all books to a stored file
 * that is then shared, imports a zip picked from storage or downloaded from a typed link, and
 * uploads one book or fetches zips over FTP or SFTP. Button handlers check their input and start
 * background work through Importer, Exporter, BookDownloader or the FTP task classes, and progress
 * comes back as EventBus events. The @Subscribe methods turn those events into progress bars,
 * status texts, toasts and dialogs, and they only receive events between onStart and onStop. A
 * processed zip's books are kept in collection and narrowed through the zip, selection and
 * known-books dialogs, whose listener methods are implemented here, before
 * ImportBooksCollectionTask imports what is left. FTP settings live in the default
 * SharedPreferences and are written on every keystroke.
 */
package com.mimevia.tools.mypicturebooks

import android.Manifest
import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Paint
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Editable
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.mimevia.tools.mypicturebooks.dialogs.DialogKnownBooksImport
import com.mimevia.tools.mypicturebooks.dialogs.DialogSelectBooksToImport
import com.mimevia.tools.mypicturebooks.dialogs.DialogZipImport
import com.mimevia.tools.mypicturebooks.events.DisplayForImportingEvent
import com.mimevia.tools.mypicturebooks.events.FtpDownloadZipStatus
import com.mimevia.tools.mypicturebooks.events.FtpDownloadZipStatusEvent
import com.mimevia.tools.mypicturebooks.events.FtpDownloadZipsListStatus
import com.mimevia.tools.mypicturebooks.events.FtpDownloadZipsListStatusEvent
import com.mimevia.tools.mypicturebooks.events.FtpUploadStatus
import com.mimevia.tools.mypicturebooks.events.FtpUploadStatusEvent
import com.mimevia.tools.mypicturebooks.events.ImportBookFromDownloadedFileEvent
import com.mimevia.tools.mypicturebooks.events.LocalStoringStatusEvent
import com.mimevia.tools.mypicturebooks.events.UpdateProgressVisibilityEvent
import com.mimevia.tools.mypicturebooks.events.ZipProcessedEvent
import com.mimevia.tools.mypicturebooks.models.Book
import com.mimevia.tools.mypicturebooks.models.CollectionForJson
import com.mimevia.tools.mypicturebooks.utils.BookDownloader
import com.mimevia.tools.mypicturebooks.utils.Exporter
import com.mimevia.tools.mypicturebooks.utils.Importer
import com.mimevia.tools.mypicturebooks.utils.NetworkUtil

import java.io.File
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Displays UI to import and export all books through file system or network.
 * Implements [DialogZipImport.ZipImportDialogListener] because this class
 * shows that Dialog and handles user selection result.
 */
class ImportExportActivity : AppCompatActivity(),
    DialogZipImport.ZipImportDialogListener,
    DialogKnownBooksImport.KnownBooksImportListener,
    DialogSelectBooksToImport.SelectBooksToImportDialogListener {

    companion object

// -------------------- General --------------------
    private val uiScope = CoroutineScope(Dispatchers.Main)
    private val defaultScope = CoroutineScope(Dispatchers.Default)
    /**
     * Only read in onResume, where it decides whether the upload spinner is reloaded.
     */
    private var canUseFtp = true

    // UI
    private lateinit var etDownloadOwnLink: EditText
    private lateinit var bToImportFromZip: Button
    private lateinit var pbUnzipping: ProgressBar
    private lateinit var pbDownloading: ProgressBar
    private lateinit var bOwnDownload: Button
    private lateinit var tvExportShareIntro: TextView
    private lateinit var bExportAll: Button
    private lateinit var tvOpenDownloadFolder: TextView
    /**
     * Hidden at start by showHideViews and shown or hidden afterwards only by
     * onUpdateProgressVisibility.
     */
    private lateinit var pbExportAllBooks: ProgressBar
    private lateinit var groupFtp: LinearLayout
    private lateinit var rbgFtpType: RadioGroup
    private lateinit var rbTypeSftp: RadioButton
    private lateinit var rbTypeFtp: RadioButton
    private lateinit var bFtpUpload: Button
    private lateinit var bFtpDownloadZipsList: Button
    private lateinit var bFtpDownloadZip: Button
    private lateinit var etFtpPort: EditText
    private lateinit var spinFtpBookSelect: Spinner
    /**
     * Filled by loadFtpDownloadSpinner from downloadZips once a non-empty list of zip names
     * arrives.
     */
    lateinit var spinFtpDownloadZipSelect: Spinner
    private lateinit var pbFtpUploading: ProgressBar
    private lateinit var pbFtpDownloadingZipsList: ProgressBar
    private lateinit var pbFtpDownloadingZip: ProgressBar
    private lateinit var tvFtpUploadFeedbackTextError: TextView
    private lateinit var tvFtpUploadFeedbackText: TextView
    private lateinit var tvFtpDownloadZipsListFeedbackText: TextView
    private lateinit var tvFtpDownloadZipsListFeedbackTextError: TextView
    private lateinit var tvFtpDownloadZipFeedbackText: TextView
    private lateinit var tvFtpDownloadZipFeedbackTextError: TextView
    private lateinit var tvFtpSelectBookToDownload: TextView


// -------------------- FTP functionality --------------------
    lateinit var etFtpServer: EditText
    lateinit var etFtpUsername: EditText
    lateinit var etFtpPassword: EditText
    lateinit var etFtpFolder: EditText
    /**
     * Only used in onDestroy, where it is skipped while null.
     */
    private var bookPresenter: BookCollectionPresenter? = null
    /**
     * Loaded once in onCreate. The upload spinner does not use it and fetches its own list with
     * Book.getAll.
     */
    private lateinit var allBooks: List<Book>
    /**
     * Set only from a non-empty list in onFtpDownloadZipsLoaded. loadFtpDownloadSpinner reads it,
     * so that method must not run earlier or the lateinit read throws.
     */
    private lateinit var downloadZips: List<String>
    /**
     * -1 means no book is chosen. BookSelectedListener keeps it in step with the upload spinner,
     * and ftpUpload refuses to start while it is -1.
     */
    var uploadSelectedBookId: Long = -1

    // -------------------- Zip import functionality --------------------
    private val getContent: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
            uiScope.launch{ processContentUri(uri)}
        }
    /**
     * Books from the last processed zip. It is set in onZipProcessedEvent, trimmed by the
     * selection dialog and filterKnownBooks, and handed to ImportBooksCollectionTask. The dialog
     * callbacks read it, so they must only run after a ZipProcessedEvent, otherwise the lateinit
     * read throws.
     */
    private lateinit var collection: CollectionForJson
    /**
     * Both task references are kept only so cancelTasks can stop a task still running when the
     * activity is destroyed.
     */
    private var processZipFileTask: AsyncTask<Unit, Unit, Boolean>? = null
    private var importBooksCollectionTask : AsyncTask<Unit, Unit, Unit>? = null


    /**
     * Create necessary variables.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_import_export)

        // Connect all views that will be used
        bindViews()
        showHideViews()

        allBooks = Book.getAll()

        // Click and text listeners are attached before loadContentFromPrefs, so restoring the
        // fields fires them. Each setText writes the same value back to preferences, and checking
        // a radio button runs the protocol listener.
        setOnClickListeners()
        setOnTextChangedListeners()
        loadContentFromPrefs()

        // Shows the FTP group and fills the upload spinner in the background. onResume fills it
        // again, so on first start this happens twice.
        showOrHideFtp()
    }

    /**
     * Hides the export progress bar until an UpdateProgressVisibilityEvent shows it.
     */
    private fun showHideViews() {
        pbExportAllBooks.visibility = View.GONE
    }

    /**
     * Gets all views for their corresponding field by ID.
     */
    private fun bindViews() {
        bToImportFromZip = findViewById(R.id.bToImportFromZip)
        pbUnzipping = findViewById(R.id.pbUnzipping)
        pbDownloading = findViewById(R.id.pbDownloading)
        bOwnDownload = findViewById(R.id.bOwnDownload)
        etDownloadOwnLink = findViewById(R.id.etDownloadOwnLink)

        tvExportShareIntro = findViewById(R.id.tvExportShareIntro)
        bExportAll = findViewById(R.id.bExportAll)
        pbExportAllBooks = findViewById(R.id.pbExportAllBooks)
        tvOpenDownloadFolder = findViewById(R.id.tvOpenDownloadsFolder)
        // The last-stored label is underlined so it reads as a link. Its click handler opens the
        // system downloads list.
        tvOpenDownloadFolder.paintFlags = tvOpenDownloadFolder.paintFlags or Paint.UNDERLINE_TEXT_FLAG

        // Without a movement method, links in the intro text are drawn but do not react to taps.
        tvExportShareIntro.movementMethod = LinkMovementMethod.getInstance()
        tvExportShareIntro.setLinkTextColor(ContextCompat.getColor(this, R.color.BookCover))


        groupFtp = findViewById(R.id.groupFtp)
        rbgFtpType = findViewById(R.id.rbgFtpType)
        rbTypeFtp =  findViewById(R.id.rbTypeFtp)
        rbTypeSftp = findViewById(R.id.rbTypeSftp)
        bFtpUpload = findViewById(R.id.bFtpUpload)
        bFtpDownloadZipsList = findViewById(R.id.bFtpDownloadZipsList)
        bFtpDownloadZip = findViewById(R.id.bFtpDownloadZip)
        etFtpServer = findViewById(R.id.etFtpServer)
        etFtpPort = findViewById(R.id.etFtpPort)
        etFtpUsername = findViewById(R.id.etFtpUsername)
        etFtpPassword = findViewById(R.id.etFtpPassword)
        etFtpFolder = findViewById(R.id.etFtpFolder)
        spinFtpBookSelect = findViewById(R.id.spinFtpBookSelect)
        spinFtpDownloadZipSelect = findViewById(R.id.spinFtpDownloadZipSelect)
        pbFtpUploading = findViewById(R.id.pbFtpUploading)
        pbFtpDownloadingZipsList = findViewById(R.id.pbFtpDownloadingZipsList)
        pbFtpDownloadingZip = findViewById(R.id.pbFtpDownloadingZip)
        tvFtpUploadFeedbackTextError = findViewById(R.id.tvFtpUploadFeedbackTextError)
        tvFtpUploadFeedbackText = findViewById(R.id.tvFtpUploadFeedbackText)
        tvFtpDownloadZipsListFeedbackText = findViewById(R.id.tvFtpDownloadZipsListFeedbackText)
        tvFtpDownloadZipsListFeedbackTextError = findViewById(R.id.tvFtpDownloadZipsListFeedbackTextError)
        tvFtpDownloadZipFeedbackText = findViewById(R.id.tvFtpDownloadZipFeedbackText)
        tvFtpDownloadZipFeedbackTextError = findViewById(R.id.tvFtpDownloadZipFeedbackTextError)
        tvFtpSelectBookToDownload = findViewById(R.id.tvFtpSelectBookToDownload)
    }

    private fun setOnClickListeners() {
        bExportAll.setOnClickListener {
            exportAllBooks()
        }

        tvOpenDownloadFolder.setOnClickListener {
            // Opens the system download list. The file name shown in the label is not passed
            // along.
            startActivity(Intent(DownloadManager.ACTION_VIEW_DOWNLOADS))
        }

        // For now, can only accept .zip files
        bToImportFromZip.setOnClickListener {
            Toast.makeText(this, "zippppp", Toast.LENGTH_SHORT).show()
            // The picker is filtered to the zip MIME type. The chosen uri, or null on cancel,
            // arrives in the getContent callback.
            getContent.launch("application/zip")
        }

        bOwnDownload.setOnClickListener {
            // The text is only checked for .zip anywhere in it, ignoring case. A text ending in
            // book.ZIP passes, while one without .zip shows a toast and downloads nothing.
            val url_string = etDownloadOwnLink.text.toString()

            if (!url_string.contains(".zip", ignoreCase = true)) {
                Toast.makeText(this, getString(R.string.must_be_a_zip_file), Toast.LENGTH_SHORT).show()

            } else {
                // If its not starting with http:// or https:// it will be added to url_string
                if (!url_string.lowercase(Locale.getDefault()).startsWith("https://") &&
                    !url_string.lowercase(Locale.getDefault())
                        .startsWith("http://")) {

                    BookDownloader.download(("https://$url_string"), applicationContext)
                }
                else {
                    BookDownloader.download(url_string, applicationContext)
                }
            }
        }

        // Switching protocol writes that protocol's default port into the port field, replacing a
        // custom port, and the port watcher then saves it. The choice itself is stored as VAL_SFTP
        // or VAL_FTP under KEY_FTP_TYPE.
        rbgFtpType.setOnCheckedChangeListener { radioGroup, _ ->
            var value: String = ""
            // The checked button is looked up by its id, and any button other than rbTypeSftp
            // counts as FTP.
            if (radioGroup.findViewById<RadioButton>(radioGroup.checkedRadioButtonId).id == R.id.rbTypeSftp) {
                value = "VAL_SFTP"
                etFtpPort.setText(getString(R.string.default_sftp_port))
            } else {
                value = "VAL_FTP"
                etFtpPort.setText(getString(R.string.default_ftp_port))
            }
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("KEY_FTP_TYPE", value)
                .apply()
        }

        // Each FTP button passes rbTypeSftp's state at the moment of the click, so the task uses
        // whichever protocol is checked then.
        bFtpUpload.setOnClickListener { ftpUpload(rbTypeSftp.isChecked) }

        bFtpDownloadZipsList.setOnClickListener {
            ftpLoadZips(rbTypeSftp.isChecked)
        }

        bFtpDownloadZip.setOnClickListener {
            ftpDownloadZip(rbTypeSftp.isChecked)
        }
    }

    /**
     * Every keystroke in each FTP field saves the whole current text under that field's own key,
     * so no separate save step is needed when leaving the screen.
     */
    private fun setOnTextChangedListeners() {
        etFtpServer.addTextChangedListener(object: TextWatcher {
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                putPref("KEY_FTP_SERVER", text.toString())
            }

            override fun afterTextChanged(editable: Editable?) {
            }

            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {
            }
        })
        etFtpFolder.addTextChangedListener(object: TextWatcher {
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                putPref("KEY_FTP_FOLDER", text.toString())
            }

            override fun afterTextChanged(editable: Editable?) {
            }

            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {
            }
        })
        etFtpPort.addTextChangedListener(object: TextWatcher {
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                putPref("KEY_FTP_PORT", text.toString())
            }

            override fun afterTextChanged(editable: Editable?) {
            }

            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {
            }
        })
        etFtpUsername.addTextChangedListener(object: TextWatcher {
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                putPref("KEY_FTP_USERNAME", text.toString())
            }

            override fun afterTextChanged(editable: Editable?) {

            }

            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {
            }
        })
        etFtpPassword.addTextChangedListener(object: TextWatcher {
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                // The password is stored reversed, and loadContentFromPrefs reverses it again on
                // load. Example: typing abc stores cba. Loading cba shows abc, after which this
                // watcher saves cba once more.
                putPref("KEY_FTP_PASSWORD", text.toString().reversed())
            }

            override fun afterTextChanged(editable: Editable?) {

            }

            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {
            }
        })
    }

    // Loads last values for FTP
    private fun loadContentFromPrefs() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)

        val currentProtocol: String? = prefs.getString("KEY_FTP_TYPE", "VAL_FTP")
        // The port is read before the radio buttons are set, because their listener stores the
        // protocol default under the same key.
        val currentPort: String? = prefs.getString("KEY_FTP_PORT", getString(R.string.default_ftp_port))
        // Only checking a button fires the group listener. With no stored type, the default
        // VAL_FTP checks rbTypeFtp. Any other stored value leaves both buttons unchecked by this
        // code.
        rbTypeSftp.isChecked = (currentProtocol == "VAL_SFTP")
        rbTypeFtp.isChecked = (currentProtocol == "VAL_FTP")

        etFtpServer.setText(prefs.getString("KEY_FTP_SERVER", ""))
        etFtpFolder.setText(prefs.getString("KEY_FTP_FOLDER", ""))
        etFtpUsername.setText(prefs.getString("KEY_FTP_USERNAME", ""))
        // Puts the port read above back into the field, replacing the default the radio listener
        // may have just written there.
        etFtpPort.setText(currentPort)
        etFtpPassword.setText(prefs.getString("KEY_FTP_PASSWORD", "")?.reversed())
        // Refreshes the downloads label from KEY_LAST_STORED.
        showHideLastStored()
    }

    /**
     * An empty or missing KEY_LAST_STORED hides the label. Otherwise the label shows the
     * open_downloads_folder text, a colon and the stored file name.
     */
    private fun showHideLastStored() {
        val last : String? = PreferenceManager.getDefaultSharedPreferences(this).getString("KEY_LAST_STORED", "")
        if (last == "") {
            tvOpenDownloadFolder.visibility = View.GONE
        }
        else {
            tvOpenDownloadFolder.text = getString(R.string.open_downloads_folder) + ": " + last
            tvOpenDownloadFolder.visibility = View.VISIBLE
        }
    }

    /**
     * apply writes to disk asynchronously and returns at once. Later reads through the default
     * SharedPreferences already see the new value.
     */
    private fun putPref(key: String, value: String) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(key, value).apply()
    }

    /**
     * Shows text in at most one of the two views. clear empties and hides both. error puts the
     * text only into tvError. Otherwise only tvStatus shows it. The view that is hidden keeps its
     * old text, for example tvStatus on error.
     */
    fun showStatusText(tvStatus: TextView, tvError: TextView, text : String, error : Boolean, clear : Boolean) {
        if (clear) {
            tvStatus.text = ""
            tvError.text = ""
            tvStatus.visibility = View.GONE
            tvError.visibility = View.GONE
        }
        else {
            if (error) {
                tvError.text = text
                tvStatus.visibility = View.GONE
                tvError.visibility = View.VISIBLE
            } else {
                tvStatus.visibility = View.VISIBLE
                tvError.visibility = View.GONE
                tvStatus.text = text
            }
        }
    }

    /**
     * Entry point once books are chosen. If any book name in collection is already known,
     * DialogKnownBooksImport asks how to go on; otherwise the whole collection is imported at
     * once.
     */
    override fun onImportAll() {
        if (HTMLBookCollectionPresenter.hasCollectionKnownBookNames(collection)) {
            showKnownBooksDialog()
        }
        else {
            importBooksCollectionTask = Importer.ImportBooksCollectionTask(collection).execute()
        }
    }

    /**
     * Keeps only the books whose indexes the dialog returned. Walking from the end means removeAt
     * never shifts an index still to be checked. Example: with four books and selection [0, 2],
     * index 3 is removed, then index 1, leaving the first and third books. A null list changes
     * nothing and imports nothing.
     */
    override fun onDialogImportTheseBooksClick(selectedItemsIndexList: ArrayList<Int>?) {
        if (selectedItemsIndexList != null) {
            for (i in collection.pictureBooks.size-1 downTo 0) {
                if (!selectedItemsIndexList.contains(i)) {
                    collection.pictureBooks.removeAt(i)
                }
            }

            // The narrowed set is checked again, so known names among the chosen books still lead
            // to the known-books dialog.
            if (HTMLBookCollectionPresenter.hasCollectionKnownBookNames(collection)) {
                showKnownBooksDialog()
            }
            else {
                importBooksCollectionTask = Importer.ImportBooksCollectionTask(collection).execute()
            }
        }
    }

    /**
     * Drops the books whose names are already known, then imports the rest.
     */
    override fun onSkipKnown() {
        collection.filterKnownBooks()
        importBooksCollectionTask = Importer.ImportBooksCollectionTask(collection).execute()
    }

    /**
     * Imports the collection unchanged, known books included.
     */
    override fun onAddKnownAsNew() {
        importBooksCollectionTask = Importer.ImportBooksCollectionTask(collection).execute()
    }

    /**
     * Lets the user pick a subset of books by name. The answer arrives in
     * onDialogImportTheseBooksClick.
     */
    override fun onSelectBooksToImport() {
        showSelectBooksToImportDialog()
    }




    /**
     * A picker closed without a choice gives a null uri and nothing is imported.
     */
    private suspend fun processContentUri(uri: Uri?) {
        if (uri != null) {
            Importer.importFromUri(this, uri)
        }
    }

    /**
     * The toast uses the given context, but the string is looked up through this activity.
     */
    fun toast(context: Context, messageId : Int) {
        Toast.makeText(context, getString(messageId), Toast.LENGTH_SHORT).show()
    }

    /**
     * From API 23 on, the storage permission is checked at run time. If it is granted, export
     * starts right away. Otherwise a hint toast appears when the system asks for a rationale, the
     * permission is requested with code 350, and this method does not start the export.
     */
    private fun exportAllBooks() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permission = arrayOf<String>(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                exportAllBooksWithPermission(this)
            }
            else {
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    toast(this, R.string.permission_required)
                }
                requestPermissions(permission, 350)
            }
        }
        else {
            exportAllBooksWithPermission(this)
        }
    }

    private fun exportAllBooksWithPermission(context : Context) {
        Exporter.storeAllBooks(context)
    }

    // -------------------- FTP functionality --------------------

    private fun showOrHideFtp() {
        // This method shows the FTP group on every call and then fills the upload spinner.
        groupFtp.visibility = View.VISIBLE

        loadFtpUploadSpinner()
    }

    /**
     * Each of these three helpers ties showStatusText to one operation's pair of views. By default
     * the text is plain and nothing is cleared.
     */
    private fun showFtpUploadStatusText(message : String, isError : Boolean = false, shouldBeCleared : Boolean = false) {
        showStatusText(tvFtpUploadFeedbackText, tvFtpUploadFeedbackTextError, message, isError, shouldBeCleared)
    }

    private fun showFtpDownloadZipsListStatusText(message : String, isError : Boolean = false, shouldBeCleared : Boolean = false) {
        showStatusText(tvFtpDownloadZipsListFeedbackText, tvFtpDownloadZipsListFeedbackTextError, message, isError, shouldBeCleared)
    }

    private fun showFtpDownloadZipStatusText(message : String, isError : Boolean = false, shouldBeCleared : Boolean = false) {
        showStatusText(tvFtpDownloadZipFeedbackText, tvFtpDownloadZipFeedbackTextError, message, isError, shouldBeCleared)
    }

    /**
     * TASK_STARTED is posted first, so the progress bar shows before any check runs. Each failing
     * check then posts a status whose handler hides the bar again. The download task is started
     * from defaultScope, off the main thread.
     */
    private fun ftpDownloadZip(isSftp: Boolean) {
        EventBus.getDefault().post(FtpDownloadZipStatusEvent(FtpDownloadZipStatus.TASK_STARTED))
        // The port is parsed before the online check. A port that can't be read ends the flow as a
        // failed login, which hides the progress bar.
        val port = etFtpPort.text.toString().toIntOrNull()
            ?: return EventBus.getDefault().post(FtpDownloadZipStatusEvent(FtpDownloadZipStatus.LOGIN_FAILED))

        // check if device is online
        if (!NetworkUtil.isOnline()) {
            EventBus.getDefault().post(FtpDownloadZipStatusEvent(FtpDownloadZipStatus.NO_INTERNET))
            return
        }


        defaultScope.launch {
            ftpDownloadZipTask(isSftp, this@ImportExportActivity, port)
        }
    }

    /**
     * Same order as ftpDownloadZip: started, port parsed, online check, then the list task.
     * Example: an empty port or 21a makes toIntOrNull return null, which posts LOGIN_FAILED.
     */
    private fun ftpLoadZips(isSftp: Boolean) {
        EventBus.getDefault().post(FtpDownloadZipsListStatusEvent(FtpDownloadZipsListStatus.TASK_STARTED))
        val port = etFtpPort.text.toString().toIntOrNull()
            ?: return EventBus.getDefault().post(FtpDownloadZipsListStatusEvent(FtpDownloadZipsListStatus.LOGIN_FAILED))

        // check if device is online
        if (!NetworkUtil.isOnline()) {
            EventBus.getDefault().post(FtpDownloadZipsListStatusEvent(FtpDownloadZipsListStatus.NO_INTERNET))
            return
        }

        defaultScope.launch {
            ftpLoadZipsTask(isSftp, this@ImportExportActivity, port)
        }
    }

    /**
     * Only a non-empty list reveals the zip spinner, its download button and label and fills the
     * spinner. An empty list changes nothing here, and downloadZips stays unset.
     */
    fun onFtpDownloadZipsLoaded(zips: List<String>) {
        if (zips.isNotEmpty()) {
            downloadZips = zips
            spinFtpDownloadZipSelect.visibility = View.VISIBLE
            bFtpDownloadZip.visibility = View.VISIBLE
            tvFtpSelectBookToDownload.visibility = View.VISIBLE

            loadFtpDownloadSpinner()
        }
    }

    /**
     * Checks run in order: a chosen book, a connection, a readable port. Each failure posts its
     * status and returns. The click handler ignores the returned value, and progress reaches the
     * screen through FtpUploadStatusEvent.
     */
    private fun ftpUpload(isSftp: Boolean): Boolean {
        var isUploaded = false
        EventBus.getDefault().post(FtpUploadStatusEvent(FtpUploadStatus.TASK_STARTED))

        if (uploadSelectedBookId == -1L) {
            EventBus.getDefault().post(FtpUploadStatusEvent(FtpUploadStatus.NO_BOOK_TO_UPLOAD))
            return true
        }
        // check if device is online
        if (!NetworkUtil.isOnline()) {
            EventBus.getDefault().post(FtpUploadStatusEvent(FtpUploadStatus.NO_INTERNET))
            return true
        }

        val port = etFtpPort.text.toString().toIntOrNull()
        if (port == null) {
            EventBus.getDefault().post(FtpUploadStatusEvent(FtpUploadStatus.LOGIN_FAILED))
            return true
        }

        defaultScope.launch {
            ftpUploadTask(isSftp, this@ImportExportActivity, port, isUploaded)
        }

        return isUploaded
    }


    private fun loadFtpDownloadSpinner() {
        Log.v("SettingsActivity", "downloadZips size: ${downloadZips.size}")
        // The adapter shows the names in downloadZips order, so the spinner's selected item is the
        // zip name itself.
        spinFtpDownloadZipSelect.adapter = ArrayAdapter(
            applicationContext,
            android.R.layout.simple_spinner_dropdown_item,
            downloadZips
        )

        spinFtpDownloadZipSelect.onItemSelectedListener = FtpDownloadSpinnerListener()
    }

    /**
     * Book.getAll and countPages run in defaultScope, off the main thread. Only setting the
     * adapter and the listener is posted to the UI thread, because views must be changed there.
     */
    private fun loadFtpUploadSpinner() {
        defaultScope.launch {
            val books = Book.getAll()
            val context = this@ImportExportActivity
            // Each label is the book's name, followed in parentheses by its page count and the
            // tvCoverPages string.
            val bookNames = books.map { book -> "${book.name} (${book.countPages()} ${context.getString(R.string.tvCoverPages)})" }
            // Built from the same books list as the labels, so index i of both lists refers to the
            // same book.
            val bookIds = books.map { book -> book.id }

            runOnUiThread(Runnable {
                spinFtpBookSelect.adapter = ArrayAdapter(
                    applicationContext,
                    android.R.layout.simple_spinner_dropdown_item,
                    bookNames
                )
                spinFtpBookSelect.onItemSelectedListener = BookSelectedListener(context, bookIds)
            })
        }
    }


    // --------------------EVENT BUS EVENTS --------------------

    /*
    * Receive event when export (localstoring + zipping) process has been done
    **/
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLocalStoringStatusEvent(event : LocalStoringStatusEvent) {
        when (event.status) {
            LocalStoringStatusEvent.StoringStatus.SUCCESS -> {
                Toast.makeText(this, getString(R.string.toastDownloadSuccess), Toast.LENGTH_SHORT).show()
                // The authority is the package name plus .fileprovider. FileProvider.getUriForFile
                // throws IllegalArgumentException when the file lies outside the paths configured
                // for that authority.
                val uri = FileProvider.getUriForFile(applicationContext, packageName + ".fileprovider", event.file)
                val path = event.file.name
                // Only the file name is stored, and showHideLastStored puts it into the downloads
                // label.
                putPref("KEY_LAST_STORED", path)
                showHideLastStored()
                // Share the stored file
                val i = Intent(Intent.ACTION_SEND)
                i.type = "text/html"
                i.putExtra(Intent.EXTRA_EMAIL, arrayOf(""))
                // setDataAndType replaces the text/html type set above with the type the content
                // resolver reports for the uri.
                i.setDataAndType(uri, contentResolver.getType(uri))
                // The grant flags give the app chosen in the chooser access to the file through
                // the content uri.
                i.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                i.putExtra(Intent.EXTRA_STREAM, uri)
                i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.subjectBooksFromMPB))
                this.startActivity(Intent.createChooser(i, getString(R.string.dialogTitleSendWith)))
            }
            LocalStoringStatusEvent.StoringStatus.FAILED -> {
                Toast.makeText(this, getString(R.string.toastDownloadFailed), Toast.LENGTH_SHORT).show()
            }
            else -> {}
        }
    }

    /*
    * Show or hide the unzipping progress while importing
   **/
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDisplayForImportingEvent(event : DisplayForImportingEvent) {
        // While a zip is being processed, the import button is disabled so a second zip can't be
        // picked. INVISIBLE keeps the bar's space in the layout, unlike GONE.
        if (event.display) {
            pbUnzipping.visibility = View.VISIBLE
            bToImportFromZip.isEnabled = false
        } else {
            pbUnzipping.visibility = View.INVISIBLE
            bToImportFromZip.isEnabled = true
        }
    }


    /*
    * @param event containing BookCollection of imported & unziped Zip file
    */
    @SuppressLint("StringFormatInvalid")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onZipProcessedEvent (event: ZipProcessedEvent) {
        // The collection is stored before any dialog opens, so every dialog callback reads this
        // zip's books.
        collection = event.collection
        pbUnzipping.visibility = View.INVISIBLE
        // With no books, a toast is shown and the import button enabled again. A single book skips
        // the selection dialog and goes straight to onImportAll, and more than one opens
        // DialogZipImport.
        when (event.collection.pictureBooks.size) {
            0 -> {
                Toast.makeText(this, getString(R.string.no_book_found), Toast.LENGTH_SHORT).show()
                bToImportFromZip.isEnabled = true
            }
            1 -> onImportAll()
            else -> showZipImportDialog(DialogZipImport.titleForDialog(event.collection, this.resources))
        }
    }

    /*
* @param event containing the current FTP upload status
*/
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFtpUploadStatusEvent(event : FtpUploadStatusEvent) {
        // Each status sets a message, and the final ones hide the progress bar. LOGIN_SUCCESS and
        // ZIP_SUCCESS only change the text, and TASK_STARTED shows the bar.
        when (event.status) {
            FtpUploadStatus.TASK_STARTED -> {
                pbFtpUploading.visibility = View.VISIBLE
                showFtpUploadStatusText(getString(R.string.verifying_login_credentials))
            }
            FtpUploadStatus.NO_BOOK_TO_UPLOAD -> {
                showFtpUploadStatusText(getString(R.string.no_book_found), true)
                pbFtpUploading.visibility = View.GONE
            }
            FtpUploadStatus.ZIP_FAILED -> {
                showFtpUploadStatusText(getString(R.string.could_not_create_zip_file_to_upload), true)
                pbFtpUploading.visibility = View.GONE
            }
            FtpUploadStatus.SUCCESS -> {
                pbFtpUploading.visibility = View.GONE
                showFtpUploadStatusText(getString(R.string.success), false)
            }
            FtpUploadStatus.LOGIN_FAILED -> {
                showFtpUploadStatusText(getString(R.string.could_not_log_in), true)
                pbFtpUploading.visibility = View.GONE
            }
            FtpUploadStatus.LOGIN_SUCCESS -> {
                showFtpUploadStatusText(getString(R.string.creating_zip_file_to_download))
            }
            FtpUploadStatus.ZIP_SUCCESS -> {
                showFtpUploadStatusText(getString(R.string.uploading))
            }
            FtpUploadStatus.UPLOAD_FAILED -> {
                // This status is shown as plain status text rather than in the error view, with a
                // toast as well.
                showFtpUploadStatusText(getString(R.string.upload_failed))
                Toast.makeText(
                    applicationContext,
                    getString(R.string.upload_failed),
                    Toast.LENGTH_SHORT
                ).show()
                pbFtpUploading.visibility = View.GONE
            }
            FtpUploadStatus.NO_INTERNET -> {
                showFtpUploadStatusText(getString(R.string.no_internet), true)
                pbFtpUploading.visibility = View.GONE
            }
        }
    }

    /**
     * @param event containing the current status of loading the list of zip files over FTP
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFtpDownloadZipsListStatusEvent(event : FtpDownloadZipsListStatusEvent) {
        // Same pattern as the upload handler: TASK_STARTED shows the bar, LOGIN_SUCCESS only
        // updates the text, and every other status hides the bar.
        when (event.status) {
            FtpDownloadZipsListStatus.TASK_STARTED -> {
                pbFtpDownloadingZipsList.visibility = View.VISIBLE
                showFtpDownloadZipsListStatusText(getString(R.string.verifying_login_credentials))
            }
            FtpDownloadZipsListStatus.SUCCESS -> {
                pbFtpDownloadingZipsList.visibility = View.GONE
                showFtpDownloadZipsListStatusText(getString(R.string.list_downloaded))
            }
            FtpDownloadZipsListStatus.LOGIN_FAILED -> {
                pbFtpDownloadingZipsList.visibility = View.GONE
                showFtpDownloadZipsListStatusText(getString(R.string.could_not_log_in), true)
            }
            FtpDownloadZipsListStatus.LOGIN_SUCCESS -> {
                showFtpDownloadZipsListStatusText(getString(R.string.downloading_list))
            }
            FtpDownloadZipsListStatus.DOWNLOAD_FAILED -> {
                pbFtpDownloadingZipsList.visibility = View.GONE
                showFtpDownloadZipsListStatusText(getString(R.string.downloading_list_failed), true)
            }
            FtpDownloadZipsListStatus.NO_ZIPS_FOUND -> {
                pbFtpDownloadingZipsList.visibility = View.GONE
                showFtpDownloadZipsListStatusText(getString(R.string.no_zip_files_found), true)
            }
            FtpDownloadZipsListStatus.NO_INTERNET -> {
                pbFtpDownloadingZipsList.visibility = View.GONE
                showFtpDownloadZipsListStatusText(getString(R.string.no_internet), true)
            }
        }
    }

    /**
     * @param event containing the current status of downloading a zip file over FTP
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFtpDownloadZipStatusEvent(event : FtpDownloadZipStatusEvent) {
        // TASK_STARTED shows the bar and LOGIN_SUCCESS only changes the text. Success, failures
        // and NO_INTERNET all hide the bar.
        when (event.status) {
            FtpDownloadZipStatus.TASK_STARTED -> {
                pbFtpDownloadingZip.visibility = View.VISIBLE
                showFtpDownloadZipStatusText(getString(R.string.verifying_login_credentials))
            }
            FtpDownloadZipStatus.DOWNLOAD_SUCCESS -> {
                showFtpDownloadZipStatusText(getString(R.string.file_downloaded))
                pbFtpDownloadingZip.visibility = View.GONE
            }
            FtpDownloadZipStatus.LOGIN_FAILED -> {
                pbFtpDownloadingZip.visibility = View.GONE
                showFtpDownloadZipStatusText(getString(R.string.could_not_log_in), true)
            }
            FtpDownloadZipStatus.LOGIN_SUCCESS -> {
                showFtpDownloadZipStatusText(getString(R.string.downloading_zip_file))
            }
            FtpDownloadZipStatus.DOWNLOAD_FAILED -> {
                pbFtpDownloadingZip.visibility = View.GONE
                showFtpDownloadZipStatusText(getString(R.string.downloading_zip_failed), true)
            }
            FtpDownloadZipStatus.NO_INTERNET -> {
                pbFtpDownloadingZip.visibility = View.GONE
                showFtpDownloadZipStatusText(getString(R.string.no_internet), true)
            }
        }
    }

    /**
     * @param event containing the downloaded zip file to import
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onImportBookFromDownloadedFileEvent(event : ImportBookFromDownloadedFileEvent) {
        // The downloaded file goes straight to ProcessZipFileTask. The task is kept so cancelTasks
        // can stop it.
        Toast.makeText(this, "processing downloaded file", Toast.LENGTH_SHORT).show()
        // TODO: show progress sign
        processZipFileTask = Importer.ProcessZipFileTask(event.file).execute()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateProgressVisibility(event : UpdateProgressVisibilityEvent) {
        // Uses GONE, unlike the unzip bar, so this bar takes no space while hidden.
        pbExportAllBooks.visibility = if (event.isVisible) View.VISIBLE else View.GONE
    }

    // -------------------- DIALOGS --------------------

    private fun showSelectBooksToImportDialog() {
        // The dialog gets the collection's book names in its arguments under
        // allBookNamesInCollection. The indexes it returns are applied to collection.pictureBooks
        // in onDialogImportTheseBooksClick.
        val dsbti = DialogSelectBooksToImport()
        val args = Bundle()
        args.putStringArrayList("allBookNamesInCollection", collection.allBooksNames)
        dsbti.arguments = args
        dsbti.show(supportFragmentManager, "selectBooksToImportDialog")
    }

    /**
     * Starts dialog for deciding whether to override or not.
     */
    private fun showKnownBooksDialog() {
        // The answer comes back through the KnownBooksImportListener methods implemented above.
        DialogKnownBooksImport().show(supportFragmentManager, "knownBooksImportDialog")
    }

    /**
     * The title is built by DialogZipImport.titleForDialog in onZipProcessedEvent and passed in
     * the arguments under dialogTitle.
     */
    private fun showZipImportDialog(dialogTitle: String) {
        val dzi = DialogZipImport()
        val args = Bundle()
        args.putString("dialogTitle", dialogTitle)
        dzi.arguments = args
        dzi.show(supportFragmentManager, "zipImportDialog")
    }


    // -------------------- LIFECYCLE --------------------

    /**
     * If list of books has been edited from elsewhere (not just here)
     * tv + spinner should be updated.
     */
    override fun onResume() {
        if (canUseFtp) {
            loadFtpUploadSpinner()
        }
        showHideLastStored()
        super.onResume()
    }

    public override fun onStart() {
        super.onStart()
        // With registration tied to onStart and onStop, events posted with post() while the screen
        // is stopped are not delivered to it.
        EventBus.getDefault().register(this)
    }

    public override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }


    override fun onDestroy() {
        // Removes the unzipped folder under the application's cache directory.
        val cacheDir = MyApplication.getInstance().cacheDir.toString() + "/unzipped/"
        HTMLBookCollectionPresenter.deleteDir(File(cacheDir))
        // Running tasks and both scopes are cancelled before super.onDestroy, so work started by
        // this screen stops with it.
        cancelTasks()
        uiScope.cancel()
        defaultScope.cancel()
        bookPresenter?.clearPresentationCache()
        super.onDestroy()
    }

    /**
     * Only a task in RUNNING state is cancelled, with interruption allowed. A null, pending or
     * finished task is left as is.
     */
    private fun cancelTasks() {
        if (importBooksCollectionTask != null) {
            if (importBooksCollectionTask!!.status == AsyncTask.Status.RUNNING) {
                importBooksCollectionTask!!.cancel(true)
            }
        }

        if (processZipFileTask != null) {
            if (processZipFileTask!!.status == AsyncTask.Status.RUNNING) {
                processZipFileTask!!.cancel(true)
            }
        }
    }
}

/**
 * Thin wrapper that starts the FTP task with the protocol flag, the activity and the parsed port.
 */
private fun ftpDownloadZipTask(isSftp: Boolean, activity: ImportExportActivity, port: Int) {
    FtpDownloadZipTask(isSftp, activity, port).execute()
}

private fun ftpLoadZipsTask(isSftp: Boolean, activity: ImportExportActivity, port: Int) {
    FtpLoadZipsTask(isSftp, activity, port).execute()
}

/**
 * isUploaded is a copy of the caller's flag, so the result reaches the screen only through
 * FtpUploadStatusEvent.
 */
private fun ftpUploadTask(isSftp: Boolean, activity: ImportExportActivity, port: Int, isUploaded: Boolean) {
    FtpUploadTask(isSftp, activity, port).execute()
}

/**
 * Nothing to store: FtpDownloadZipTask reads the spinner's selected item itself.
 */
private class FtpDownloadSpinnerListener : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}

/**
 * bookIds is in the same order as the spinner's labels, so a position maps straight to a book id.
 */
private class BookSelectedListener(private val context: ImportExportActivity, private val bookIds: List<Long>) :
    AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // position indexes bookIds directly, so the spinner must be backed by the labels built
        // together with that list.
        context.uploadSelectedBookId = bookIds[position]
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        // Resetting to -1 makes the next upload attempt stop with NO_BOOK_TO_UPLOAD.
        context.uploadSelectedBookId = -1
    }
}
