/*
 * Connects over SFTP or plain FTP, chosen by the sftp flag, using the given port and the server,
 * folder, user name and password typed into the activity's fields, then downloads the zip picked
 * in the activity's spinner. Progress is reported only through EventBus: first a login status,
 * then a download status, and on success a further event carrying the file so the import step can
 * take over. Each failing step posts its failure status and returns at once, so no later event
 * follows it.
 */
package com.mimevia.tools.mypicturebooks

import com.mimevia.tools.mypicturebooks.events.FtpDownloadZipStatus
import com.mimevia.tools.mypicturebooks.events.FtpDownloadZipStatusEvent
import com.mimevia.tools.mypicturebooks.events.ImportBookFromDownloadedFileEvent
import com.mimevia.tools.mypicturebooks.utils.NetworkUtil
import org.greenrobot.eventbus.EventBus

/**
 * Downloads a zip file from an ftp server
 */
internal class FtpDownloadZipTask (private val sftp: Boolean, private val activity: ImportExportActivity,
                                   private val port: Int) {

    fun execute() {
        // Login is checked before downloading so that a bad address or bad credentials yield
        // LOGIN_FAILED rather than a download failure. The text fields are read here and read
        // again for the download call below.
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
            EventBus.getDefault().post(FtpDownloadZipStatusEvent(FtpDownloadZipStatus.LOGIN_FAILED))
            return
        }
        EventBus.getDefault().post(FtpDownloadZipStatusEvent(FtpDownloadZipStatus.LOGIN_SUCCESS))

        val zipFile = if (sftp) {
            NetworkUtil.sftpDownloadFile(activity.applicationContext, activity.etFtpServer.text.toString(),
                    activity.etFtpFolder.text.toString(), activity.spinFtpDownloadZipSelect.selectedItem.toString(),
                    port, activity.etFtpUsername.text.toString(),
                    activity.etFtpPassword.text.toString())
        } else {
            NetworkUtil.ftpDownloadFile(activity.applicationContext, activity.etFtpServer.text.toString(),
                    activity.etFtpFolder.text.toString(), activity.spinFtpDownloadZipSelect.selectedItem.toString(),
                    port, activity.etFtpUsername.text.toString(),
                    activity.etFtpPassword.text.toString())
        }
        // Whether the download failed is judged only by whether the returned file exists on disk.
        if (!zipFile.exists()) {
            EventBus.getDefault().post(FtpDownloadZipStatusEvent(FtpDownloadZipStatus.DOWNLOAD_FAILED))
            return
        }

        EventBus.getDefault().post(FtpDownloadZipStatusEvent(FtpDownloadZipStatus.DOWNLOAD_SUCCESS))

        // Pass the downloaded file on to be imported as a book
        EventBus.getDefault().post(ImportBookFromDownloadedFileEvent(zipFile))
    }
}
