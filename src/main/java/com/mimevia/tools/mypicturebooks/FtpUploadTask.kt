/*
 * Runs one upload of the book chosen in ImportExportActivity, over SFTP or plain FTP as the sftp
 * flag says, and reports each stage as an FtpUploadStatusEvent on the default EventBus. The
 * server, folder, user name and password are read from the activity's text fields at each network
 * call, and the book id is read from uploadSelectedBookId. A full run posts LOGIN_SUCCESS,
 * ZIP_SUCCESS and SUCCESS in that order. A failing stage posts its own status instead and stops
 * the run.
 */
package com.mimevia.tools.mypicturebooks

import com.activeandroid.Model
import com.mimevia.tools.mypicturebooks.events.FtpUploadStatus
import com.mimevia.tools.mypicturebooks.events.FtpUploadStatusEvent
import com.mimevia.tools.mypicturebooks.models.Book
import com.mimevia.tools.mypicturebooks.utils.NetworkUtil
import org.greenrobot.eventbus.EventBus

/**
 * Zips the selected book and uploads it to an ftp server
 */
internal class FtpUploadTask (private val sftp: Boolean, private val activity: ImportExportActivity,
                              private val port: Int) {

    /**
     * Login is checked before the zip is made, so bad credentials post LOGIN_FAILED without any
     * zipping. Every failure status ends this run.
     */
    fun execute() {
        // Both verify calls take the same arguments in the same order: server, folder, port, user
        // name, password.
        val loginSuccess = if (sftp) {
            NetworkUtil.sftpVerifyConnection(activity.etFtpServer.text.toString(),
                    activity.etFtpFolder.text.toString(), port,
                    activity.etFtpUsername.text.toString(),
                    activity.etFtpPassword.text.toString())
        } else {
            NetworkUtil.ftpVerifyConnection(activity.etFtpServer.text.toString(),
                    activity.etFtpFolder.text.toString(), port,
                    activity.etFtpUsername.text.toString(),
                    activity.etFtpPassword.text.toString())
        }
        if (!loginSuccess) {
            EventBus.getDefault().post(FtpUploadStatusEvent(FtpUploadStatus.LOGIN_FAILED))
            return
        }
        EventBus.getDefault().post(FtpUploadStatusEvent(FtpUploadStatus.LOGIN_SUCCESS))

        // A book deleted since the spinner was filled loads as null and fails here as well.
        val zipFile = try {
            // The book is loaded again by id at this point, so whatever is saved under that id now
            // is what goes into the zip.
            val book = Model.load(Book::class.java, activity.uploadSelectedBookId)
            HTMLBookCollectionPresenter().makeBookPresentation(activity.applicationContext, book)
        } catch (e: Exception) {
            null
        }
        if (zipFile == null || !zipFile.exists()) {
            EventBus.getDefault().post(FtpUploadStatusEvent(FtpUploadStatus.ZIP_FAILED))
            return
        }
        EventBus.getDefault().post(FtpUploadStatusEvent(FtpUploadStatus.ZIP_SUCCESS))

        // The upload calls take the local zip path right after the folder, unlike the verify
        // calls.
        val uploaded = if (sftp) {
            NetworkUtil.sftpUploadFile(activity.etFtpServer.text.toString(),
                    activity.etFtpFolder.text.toString(), zipFile.path, port,
                    activity.etFtpUsername.text.toString(),
                    activity.etFtpPassword.text.toString())
        } else {
            NetworkUtil.ftpUploadFile(activity.etFtpServer.text.toString(),
                    activity.etFtpFolder.text.toString(), zipFile.path, port,
                    activity.etFtpUsername.text.toString(),
                    activity.etFtpPassword.text.toString())
        }
        // Only a false result maps to UPLOAD_FAILED, and SUCCESS is posted only after a true one.
        if (!uploaded) {
            EventBus.getDefault().post(FtpUploadStatusEvent(FtpUploadStatus.UPLOAD_FAILED))
            return
        }
        EventBus.getDefault().post(FtpUploadStatusEvent(FtpUploadStatus.SUCCESS))
    }
}
