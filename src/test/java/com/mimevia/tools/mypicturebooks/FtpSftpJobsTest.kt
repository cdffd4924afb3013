package com.mimevia.tools.mypicturebooks

import android.app.AlertDialog
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.preference.PreferenceManager
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.mimevia.tools.mypicturebooks.events.FtpDownloadZipStatusEvent
import com.mimevia.tools.mypicturebooks.events.FtpDownloadZipsListStatusEvent
import com.mimevia.tools.mypicturebooks.events.FtpUploadStatusEvent
import com.mimevia.tools.mypicturebooks.models.Book
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory
import org.apache.ftpserver.usermanager.impl.BaseUser
import org.apache.ftpserver.usermanager.impl.WritePermission
import org.apache.sshd.common.file.FileSystemFactory
import org.apache.sshd.common.file.nativefs.NativeFileSystemFactory
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.server.session.ServerSession
import org.apache.sshd.sftp.server.FileHandle
import org.apache.sshd.sftp.server.Handle
import org.apache.sshd.sftp.server.SftpEventListener
import org.apache.sshd.sftp.server.SftpSubsystemFactory
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.AccessDeniedException
import java.util.zip.ZipFile

/** Jobs 16 to 18: FTP/SFTP upload, list and download from the Import/Export screen, against loopback servers. */
@RunWith(RobolectricTestRunner::class)
class FtpSftpJobsTest {
    /**
     * A fresh folder per test, removed by JUnit afterwards; it holds the servers' home folder and
     * the SSH host key.
     */
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Stop actions of the servers started in this test, run in tearDown.
     */
    private val stops = mutableListOf<() -> Unit>()
    /**
     * The screen's controller; tests that rebuild the screen replace it.
     */
    private var screen: ActivityController<ImportExportActivity>? = null
    /**
     * Registered on the EventBus in openScreen, after the screen is set up.
     */
    private val seen = Statuses()
    /**
     * Created on first use with a books subfolder; both servers put users here.
     */
    private val home by lazy { tmp.newFolder("home").also { File(it, "books").mkdir() } }
    /**
     * Matches the form's default folder "books", so uploads land here and listed zips are read
     * from here.
     */
    private val books get() = File(home, "books")
    /**
     * Volatile because the SFTP server's threads read it in the opening listener while the test
     * thread sets it.
     */
    @Volatile private var denyFiles = false

    /** Every status event the screen is sent, in order. */
    class Statuses {
        /**
         * Guarded by its own lock because events may be posted from worker threads.
         */
        val all = mutableListOf<String>()
        @Subscribe fun up(e: FtpUploadStatusEvent) { synchronized(all) { all += "up:${e.status}" } }
        @Subscribe fun list(e: FtpDownloadZipsListStatusEvent) { synchronized(all) { all += "list:${e.status}" } }
        @Subscribe fun get(e: FtpDownloadZipStatusEvent) { synchronized(all) { all += "get:${e.status}" } }
        /**
         * Returns a copy and clears the list, so each run sees only its own events.
         */
        fun take() = synchronized(all) { all.toList().also { all.clear() } }
    }

    @After fun tearDown() {
        // The recorder is unregistered first, then the screen destroyed, then the servers stopped.
        EventBus.getDefault().unregister(seen)
        screen?.pause()?.stop()?.destroy()
        stops.forEach { it() }
    }

    // ---- servers: user "reader"/"secret" may write; FTP "guest"/"secret" may only read ----------
    private fun ftpServer(): Int {
        val factory = FtpServerFactory()
        // Port 0 lets the system choose a free port.
        val listener = ListenerFactory().apply { serverAddress = "127.0.0.1"; port = 0 }.createListener()
        factory.addListener("default", listener)
        factory.userManager = PropertiesUserManagerFactory().createUserManager().apply {
            // Only reader has WritePermission; guest logs in with the same password but cannot
            // write.
            save(BaseUser().apply { name = "reader"; password = "secret"; homeDirectory = home.path; authorities = listOf(WritePermission()) })
            save(BaseUser().apply { name = "guest"; password = "secret"; homeDirectory = home.path })
        }
        val server = factory.createServer().apply { start() }
        stops += { server.stop() }
        // Read after start() so it is the port actually bound.
        return listener.port
    }

    /** With [denyFiles] set, opening any file fails on the server (after login). */
    private fun sftpServer(files: FileSystemFactory = VirtualFileSystemFactory(home.toPath())): Int {
        val server = SshServer.setUpDefaultServer().apply {
            host = "127.0.0.1"; port = 0
            // The host key is generated on first use into the temporary folder.
            keyPairProvider = SimpleGeneratorHostKeyProvider(File(tmp.root, "hostkey.ser").toPath())
            // Only reader with secret can log in over SFTP.
            setPasswordAuthenticator { user, pass, _ -> user == "reader" && pass == "secret" }
            subsystemFactories = listOf(SftpSubsystemFactory().apply {
                addSftpEventListener(object : SftpEventListener {
                    override fun opening(session: ServerSession, remoteHandle: String, localHandle: Handle) {
                        // Only file handles are refused, so directory listings still work while
                        // opening a file fails after login.
                        if (denyFiles && localHandle is FileHandle) throw AccessDeniedException(localHandle.file.toString())
                    }
                })
            })
            fileSystemFactory = files
            start()
        }
        // stop(true) closes at once rather than waiting for open sessions.
        stops += { server.stop(true) }
        return server.port
    }

    // ---- the screen -----------------------------------------------------------------------------
    /** The app's start, then the bookshelf's Import/Export button. */
    private fun openScreen(): ImportExportActivity {
        val shelf = AppHost.launch()
        shelf.findViewById<View>(R.id.bToImportExportShare).performClick()
        // Built from the intent the shelf button started, as the app itself would open it.
        screen = Robolectric.buildActivity(ImportExportActivity::class.java, shadowOf(shelf).nextStartedActivity).setup()
        EventBus.getDefault().register(seen)
        return screen!!.get()
    }

    /**
     * The radio button is clicked first because it resets the port field to its default; setText
     * then puts the given port in.
     */
    private fun ImportExportActivity.fill(sftp: Boolean, port: Int, user: String = "reader", password: String = "secret", folder: String = "books") {
        findViewById<RadioButton>(if (sftp) R.id.rbTypeSftp else R.id.rbTypeFtp).performClick()
        listOf(R.id.etFtpServer to "127.0.0.1", R.id.etFtpPort to "$port", R.id.etFtpUsername to user,
            R.id.etFtpPassword to password, R.id.etFtpFolder to folder)
            .forEach { (id, value) -> findViewById<EditText>(id).setText(value) }
    }

    /** The upload spinner chooses its first book itself once laid out, as on a device. */
    private fun ImportExportActivity.chooseBook() {
        // Waits until the screen's chosen id equals the first stored book's id.
        AppHost.waitFor { uploadSelectedBookId == Book.getAll()[0].id }
    }

    /** Clicks [button], waits for its progress bar to go, returns the statuses sent and the text shown. */
    private fun ImportExportActivity.run(button: Int, progress: Int, text: Int, error: Int): Pair<List<String>, String> {
        findViewById<View>(button).performClick()
        // The hidden bar marks the job's end, whatever its result.
        AppHost.waitFor(60) { findViewById<View>(progress).visibility == View.GONE }
        // Only the visible one of the text and error views is reported.
        val shown = listOf(text, error).map { findViewById<TextView>(it) }.filter { it.visibility == View.VISIBLE }
        // Text from the error view is prefixed "error:"; if both are visible they are joined with
        // ", ".
        return seen.take() to shown.joinToString { (if (it.id == error) "error:" else "") + it.text }
    }

    private fun ImportExportActivity.upload() =
        run(R.id.bFtpUpload, R.id.pbFtpUploading, R.id.tvFtpUploadFeedbackText, R.id.tvFtpUploadFeedbackTextError)

    private fun ImportExportActivity.list() =
        run(R.id.bFtpDownloadZipsList, R.id.pbFtpDownloadingZipsList, R.id.tvFtpDownloadZipsListFeedbackText, R.id.tvFtpDownloadZipsListFeedbackTextError)

    private fun ImportExportActivity.download(zip: String): Pair<List<String>, String> {
        val spinner = findViewById<Spinner>(R.id.spinFtpDownloadZipSelect)
        // Selects the spinner row showing zip; fails here if the name was not listed.
        spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it) == zip })
        return run(R.id.bFtpDownloadZip, R.id.pbFtpDownloadingZip, R.id.tvFtpDownloadZipFeedbackText, R.id.tvFtpDownloadZipFeedbackTextError)
    }

    /** The device's network as NetworkUtil.isOnline sees it. */
    private fun online(on: Boolean) {
        val cm = MyApplication.getContext().getSystemService(ConnectivityManager::class.java)
        // The current network is saved before it is cleared, so online(true) puts the same one
        // back.
        if (!on) network = cm.activeNetworkInfo
        shadowOf(cm).setActiveNetworkInfo(if (on) network else null)
    }
    /**
     * Null until online(false) has run once.
     */
    private var network: NetworkInfo? = null

    // ---- one test a job for each protocol -------------------------------------------------------
    @Test fun ftpUploadsTheChosenBook() = uploadsTheChosenBook(false)
    @Test fun sftpUploadsTheChosenBook() = uploadsTheChosenBook(true)

    private fun uploadsTheChosenBook(sftp: Boolean) {
        val a = openScreen()
        a.fill(sftp, if (sftp) sftpServer() else ftpServer())
        a.chooseBook()
        // A successful upload sends four statuses in this order, then shows "Success".
        assertEquals(listOf("up:TASK_STARTED", "up:LOGIN_SUCCESS", "up:ZIP_SUCCESS", "up:SUCCESS") to "Success", a.upload())
        // Exactly one file must be in the books folder after the upload.
        val zip = books.listFiles()!!.single()
        // The name starts with MPB_ and the first part of the promo book's title, with spaces as
        // underscores.
        assertTrue(zip.name, zip.name.startsWith("MPB_Welcome_to_My_Pictur_") && zip.name.endsWith(".zip"))
        ZipFile(zip).use { z ->
            val json = z.getInputStream(z.entries().toList().single { it.name.endsWith("mpb.json") }).reader().readText()
            assertTrue(json.contains("Welcome to My Picture Books"))
        }
    }

    @Test fun ftpListsTheFolderZips() = listsTheFolderZips(false)
    @Test fun sftpListsTheFolderZips() = listsTheFolderZips(true)

    private fun listsTheFolderZips(sftp: Boolean) {
        // Only names ending in .zip, in either case, may be listed; "notes.txt" and a bare "zip"
        // may not.
        listOf("a.zip", "B.ZIP", "notes.txt", "zip").forEach { File(books, it).writeText("x") }
        val a = openScreen()
        a.fill(sftp, if (sftp) sftpServer() else ftpServer())
        assertEquals(listOf("list:TASK_STARTED", "list:LOGIN_SUCCESS", "list:SUCCESS") to "List downloaded", a.list())
        val spinner = a.findViewById<Spinner>(R.id.spinFtpDownloadZipSelect)
        // Sorted, because the servers' listing order is not fixed.
        assertEquals(listOf("B.ZIP", "a.zip"), (0 until spinner.count).map { spinner.getItemAtPosition(it) as String }.sorted())
        // The download button appears once a list has arrived.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.bFtpDownloadZip).visibility)
    }

    @Test fun ftpDownloadsAndImportsTheChosenZip() = downloadsAndImportsTheChosenZip(false)
    @Test fun sftpDownloadsAndImportsTheChosenZip() = downloadsAndImportsTheChosenZip(true)

    private fun downloadsAndImportsTheChosenZip(sftp: Boolean) {
        val a = openScreen()
        // A real zip of the promo book; "other.zip" is listed too but cannot be read as a zip.
        HTMLBookCollectionPresenter().makeBookPresentation(a, Book.getAll()[0]).copyTo(File(books, "shelf.zip"))
        File(books, "other.zip").writeText("not a zip")
        a.fill(sftp, if (sftp) sftpServer() else ftpServer())
        a.list()
        // Listing first fills the spinner that download() selects from.
        assertEquals(listOf("get:TASK_STARTED", "get:LOGIN_SUCCESS", "get:DOWNLOAD_SUCCESS") to "File downloaded", a.download("shelf.zip"))
        // the book's name is known already: the screen asks, the user adds it as new
        val known = { (a.supportFragmentManager.findFragmentByTag("knownBooksImportDialog") as DialogFragment?)?.dialog }
        // The import asks because the book's name is already on the shelf; item 0 adds it as a new
        // book.
        AppHost.waitFor { known() != null }
        shadowOf(known() as AlertDialog).clickOnItem(0)
        AppHost.waitFor(60) { ShadowToast.getTextOfLatestToast() == a.getString(R.string.books_are_imported) }
        val imported = Book.getAll()
        // The promo book plus its imported copy.
        assertEquals(2, imported.size)
        // Both the original and the copy have 13 pages.
        assertEquals(listOf(13, 13), imported.map { it.pages().size })
        // The copy's first left picture must exist and be non-empty.
        assertTrue(File(imported[1].pages()[0].LeftURIString).length() > 0)
    }

    // ---- the rules the jobs rest on -------------------------------------------------------------
    /** A folder without a leading "/" lies in the login folder, here the server's working directory. */
    @Test fun sftpFolderIsRelativeToTheLoginFolder() {
        // A relative path, made unique by the temporary folder's name, under the working
        // directory.
        val folder = "target/" + tmp.root.name
        File(folder).mkdirs()
        // Removed in tearDown, since it lies outside the temporary folder.
        stops += { File(folder).deleteRecursively() }
        val a = openScreen()
        // The native file system resolves the relative folder against the server's working
        // directory.
        a.fill(true, sftpServer(NativeFileSystemFactory()), folder = folder)
        a.chooseBook()
        assertEquals("Success", a.upload().second)
        assertEquals("List downloaded", a.list().second)
        // The one uploaded file is listed and selected.
        assertEquals(File(folder).list()!!.single(), a.findViewById<Spinner>(R.id.spinFtpDownloadZipSelect).selectedItem)
    }

    @Test fun formSettingsDefaultPortsAndReversedPasswordAreRememberedAndReloaded() {
        val a = openScreen()
        val port = a.findViewById<EditText>(R.id.etFtpPort)
        // The form opens as FTP with port 21.
        assertEquals(true to "21", a.findViewById<RadioButton>(R.id.rbTypeFtp).isChecked to port.text.toString())
        a.findViewById<View>(R.id.rbTypeSftp).performClick()
        // Switching the protocol swaps the default port: SFTP gives 22, FTP 21 again.
        assertEquals("22", port.text.toString())
        a.findViewById<View>(R.id.rbTypeFtp).performClick()
        assertEquals("21", port.text.toString())
        a.fill(true, 2222, "anna", "secret")
        val prefs = PreferenceManager.getDefaultSharedPreferences(a)
        // The password is stored reversed under KEY_FTP_PASSWORD; the type as VAL_SFTP.
        assertEquals("terces" to "VAL_SFTP", prefs.getString("KEY_FTP_PASSWORD", null) to prefs.getString("KEY_FTP_TYPE", null))

        screen!!.pause().stop().destroy()
        // A new screen without an intent loads the saved settings.
        screen = Robolectric.buildActivity(ImportExportActivity::class.java).setup()
        val b = screen!!.get()
        assertTrue(b.findViewById<RadioButton>(R.id.rbTypeSftp).isChecked)
        // The password shows as typed, not in its stored reversed form.
        assertEquals(listOf("127.0.0.1", "2222", "anna", "secret", "books"),
            listOf(R.id.etFtpServer, R.id.etFtpPort, R.id.etFtpUsername, R.id.etFtpPassword, R.id.etFtpFolder)
                .map { b.findViewById<EditText>(it).text.toString() })
    }

    @Test fun uploadFailuresShowTheirMessages() {
        val a = openScreen()
        val ftp = ftpServer()
        a.fill(false, ftp, password = "wrong")
        a.chooseBook()
        // A wrong password ends the job at LOGIN_FAILED, shown in the error view.
        assertEquals(listOf("up:TASK_STARTED", "up:LOGIN_FAILED") to "error:Could not log in", a.upload())
        a.fill(false, ftp, user = "guest")
        // guest logs in and the zip is made, but the upload is refused.
        assertEquals(listOf("up:TASK_STARTED", "up:LOGIN_SUCCESS", "up:ZIP_SUCCESS", "up:UPLOAD_FAILED") to "Upload failed", a.upload())
        // The upload failure is also shown as a toast.
        assertEquals("Upload failed", ShadowToast.getTextOfLatestToast())
        // SFTP: JSch's own exception after login
        denyFiles = true
        val sftp = sftpServer()
        a.fill(true, sftp)
        assertEquals(listOf("up:TASK_STARTED", "up:LOGIN_SUCCESS", "up:ZIP_SUCCESS", "up:UPLOAD_FAILED") to "Upload failed", a.upload())
        online(false)
        // Offline, the job stops right after starting, before any login.
        assertEquals(listOf("up:TASK_STARTED", "up:NO_INTERNET") to "error:No internet connection", a.upload())
        online(true)
        a.findViewById<EditText>(R.id.etFtpPort).setText("")
        // An empty port ends in a login failure.
        assertEquals(listOf("up:TASK_STARTED", "up:LOGIN_FAILED") to "error:Could not log in", a.upload())
        // Filling the form again restores the port.
        a.fill(true, sftp)
        // the chosen book was deleted meanwhile
        Book.getAll()[0].delete()
        // The deleted book cannot be zipped; the job fails after login.
        assertEquals(listOf("up:TASK_STARTED", "up:LOGIN_SUCCESS", "up:ZIP_FAILED") to "error:Could not create the zip file to upload", a.upload())
        // Nothing may reach the server when the zip fails.
        assertEquals(0, books.listFiles()!!.size)
        // no book to choose
        screen!!.pause().stop().destroy()
        screen = Robolectric.buildActivity(ImportExportActivity::class.java).setup()
        // With no book left, the new screen's upload stops at NO_BOOK_TO_UPLOAD.
        assertEquals(listOf("up:TASK_STARTED", "up:NO_BOOK_TO_UPLOAD") to "error:No book found", screen!!.get().upload())
    }

    @Test fun listFailuresShowTheirMessages() {
        // A folder holding only a non-zip file.
        File(books, "notes.txt").writeText("x")
        val a = openScreen()
        val sftp = sftpServer()
        a.fill(true, sftp)
        // Login works, but no zip is found in the folder.
        assertEquals(listOf("list:TASK_STARTED", "list:LOGIN_SUCCESS", "list:NO_ZIPS_FOUND") to "error:No zip files found", a.list())
        a.fill(true, sftp, password = "wrong")
        assertEquals(listOf("list:TASK_STARTED", "list:LOGIN_FAILED") to "error:Could not log in", a.list())
        a.fill(false, ftpServer(), password = "wrong")
        assertEquals(listOf("list:TASK_STARTED", "list:LOGIN_FAILED") to "error:Could not log in", a.list())
        online(false)
        assertEquals(listOf("list:TASK_STARTED", "list:NO_INTERNET") to "error:No internet connection", a.list())
        a.findViewById<EditText>(R.id.etFtpPort).setText("")
        // Still offline here, yet an empty port gives LOGIN_FAILED, not NO_INTERNET, so the port
        // is judged before connectivity.
        assertEquals(listOf("list:TASK_STARTED", "list:LOGIN_FAILED") to "error:Could not log in", a.list())
    }

    @Test fun downloadFailuresShowTheirMessages() {
        File(books, "gone.zip").writeText("x")
        val a = openScreen()
        a.fill(false, ftpServer())
        a.list()
        // Deleted after listing, so the spinner still offers a file the server no longer has.
        File(books, "gone.zip").delete()
        val failed = listOf("get:TASK_STARTED", "get:LOGIN_SUCCESS", "get:DOWNLOAD_FAILED") to "error:Downloading the zip file failed"
        assertEquals(failed, a.download("gone.zip"))
        // SFTP: JSch's own exception after login
        File(books, "gone.zip").writeText("x")
        a.fill(true, sftpServer())
        a.list()
        // The file exists again, but the server refuses to open it.
        denyFiles = true
        assertEquals(failed, a.download("gone.zip"))
        online(false)
        assertEquals(listOf("get:TASK_STARTED", "get:NO_INTERNET") to "error:No internet connection", a.download("gone.zip"))
        // No file ending in gone.zip may be left in the cache after the failed downloads.
        assertEquals(0, a.cacheDir.listFiles { f -> f.name.endsWith("gone.zip") }!!.size)
    }
}
