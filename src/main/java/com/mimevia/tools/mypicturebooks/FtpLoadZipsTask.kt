/*
 * Checks that the server accepts the activity's connection details over SFTP or FTP, then fetches
 * the names of the zip files in the chosen folder so the activity can offer them for download.
 * Statuses go out on EventBus in this order: the login result, then either NO_ZIPS_FOUND or
 * SUCCESS. Each failure ends the run early.
 */
package com.mimevia.tools.mypicturebooks

import com.mimevia.tools.mypicturebooks.events.FtpDownloadZipsListStatus
import com.mimevia.tools.mypicturebooks.events.FtpDownloadZipsListStatusEvent
import com.mimevia.tools.mypicturebooks.utils.NetworkUtil
import org.greenrobot.eventbus.EventBus

/**
 * Verifies access and downloads the list of zip files from an ftp server
 */
internal class FtpLoadZipsTask (private val sftp: Boolean, private val activity: ImportExportActivity,
                                private val port: Int) {

    fun execute() {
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
            EventBus.getDefault().post(FtpDownloadZipsListStatusEvent(FtpDownloadZipsListStatus.LOGIN_FAILED))
            return
        }
        EventBus.getDefault().post(FtpDownloadZipsListStatusEvent(FtpDownloadZipsListStatus.LOGIN_SUCCESS))

        val zips = if (sftp) {
            NetworkUtil.sftpListZips(activity.etFtpServer.text.toString(), activity.etFtpFolder.text.toString(),
                    port, activity.etFtpUsername.text.toString(),
                    activity.etFtpPassword.text.toString())
        } else {
            NetworkUtil.ftpListZips(activity.etFtpServer.text.toString(), activity.etFtpFolder.text.toString(),
                    port, activity.etFtpUsername.text.toString(),
                    activity.etFtpPassword.text.toString())
        }
        // An empty listing gets its own status, and the activity is not handed a list.
        if (zips.isEmpty()) {
            EventBus.getDefault().post(FtpDownloadZipsListStatusEvent(FtpDownloadZipsListStatus.NO_ZIPS_FOUND))
            return
        }

        // Hand over on UI thread
        EventBus.getDefault().post(FtpDownloadZipsListStatusEvent(FtpDownloadZipsListStatus.SUCCESS))
        // runOnUiThread queues the list for the main thread when this runs on any other thread,
        // and SUCCESS is posted before this hand-over is queued.
        activity.runOnUiThread {
            activity.onFtpDownloadZipsLoaded(zips)
        }
    }
}
