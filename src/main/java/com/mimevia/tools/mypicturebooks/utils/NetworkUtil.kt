/*
 * Talks to a remote server over SFTP (JSch) or FTP (Apache Commons Net) to check login details,
 * upload a local file, download a named file into the app's cache directory, and list the .zip
 * files in a folder. Each public method opens its own connection, does one operation and closes
 * it. Between calls the only stored state is the known_hosts file in the app's files directory,
 * which JSch reads and writes. The SFTP methods connect through setupSftpServer, which returns the
 * session and channel so callers can close them; the FTP methods use setupFtpClient, except
 * ftpListZips, which repeats its steps inline. Most failures are logged and turned into false, an
 * empty or partial list, or a File that may not exist, rather than thrown.
 */
package com.mimevia.tools.mypicturebooks.utils

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import com.jcraft.jsch.Channel
import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.JSch
import com.jcraft.jsch.Session
import com.mimevia.tools.mypicturebooks.MyApplication
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Properties
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import org.apache.commons.net.ftp.FTPFile

class NetworkUtil {
    companion object {

        /**
         * Uses the active network only, so a network that is still connecting already counts as
         * online.
         */
        fun isOnline(): Boolean {
            val connMgr = MyApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = connMgr.activeNetworkInfo
            return networkInfo != null && networkInfo.isConnectedOrConnecting
        }

        /**
         * Returns true once setup succeeds, which includes changing into the folder, so a folder
         * that does not exist on the server also gives false.
         */
        fun sftpVerifyConnection(server: String, folder: String, port: Int, user: String, password: String): Boolean {
            var verified = false
            try {
                val (session, channel, sftp) = setupSftpServer(user, server, port, password, folder)
                verified = true

                // sftp is the same object as channel, cast, so its disconnect acts on a channel
                // that is already closed.
                channel.disconnect()
                session.disconnect()
                sftp.disconnect()
            } catch (e: IOException) {
                Log.v("NetworkUtil", "error: " + e)
            } catch (e: Throwable) {
                // any other failure counts as a failed verification
            }
            return verified
        }

        /**
         * Lets callers destructure the connection into three handles; channel and sftp refer to
         * one object.
         */
        data class SftpSetup(
            val session: Session,
            val channel: Channel,
            val sftp: ChannelSftp
        )

        /**
         * Order matters: known_hosts must be loaded before the host key lookup that decides how
         * strict the check is. Failures before the session connects propagate unchanged to the
         * caller.
         */
        private fun setupSftpServer(
            user: String,
            server: String,
            port: Int,
            password: String,
            folder: String
        ): SftpSetup {
            val jsch = JSch()
            // The server's key is remembered on the first connection; a different key later is
            // refused.
            val knownHosts = File(MyApplication.getContext().filesDir, "known_hosts")
            /**
             * Creates an empty file only when none exists, so JSch always gets a real file to read
             * and to write new keys into.
             */
            knownHosts.createNewFile()
            jsch.setKnownHosts(knownHosts.path)
            val session: Session = jsch.getSession(user, server, port)
            session.setPassword(password)

            val config = Properties()
            /**
             * Matches the form JSch uses in known_hosts, where non-default ports are stored with
             * brackets: server "nas" on port 2222 is looked up as "[nas]:2222", on port 22 as
             * "nas".
             */
            val host = if (port == 22) server else "[$server]:$port"
            /**
             * getHostKey may return null or an empty array; both mean no key is known yet, so "no"
             * lets JSch accept and store the new key. With a stored key, "yes" makes connect fail
             * when the server presents a different one.
             */
            config["StrictHostKeyChecking"] = if (jsch.hostKeyRepository.getHostKey(host, null).isNullOrEmpty()) "no" else "yes"
            session.setConfig(config)
            session.connect()

            try {
                val channel = session.openChannel("sftp")
                channel.connect()
                // The cast holds because openChannel("sftp") creates a ChannelSftp.
                val sftp = channel as ChannelSftp

                // cd to folder (if it's not empty)
                if (folder.trim().isNotEmpty()) {
                    sftp.cd(folder)
                }

                return SftpSetup(session, channel, sftp)
            } catch (e: Exception) {
                // the session is closed when its channel or folder fails
                session.disconnect()
                // Rethrown unchanged so each caller's own catch decides the result.
                throw e
            }
        }

        /**
         * Returns true only after put returns; any Exception, including a failed connection or a
         * missing local file, gives false.
         */
        fun sftpUploadFile(
            server: String,
            folder: String,
            filePath: String,
            port: Int,
            user: String,
            password: String
        ): Boolean {
            var success = false
            var setup: SftpSetup? = null
            try {
                setup = setupSftpServer(user, server, port, password, folder)
                val (session, channel, sftp) = setup

                // The remote name is the local file's last path segment: "/data/books/book.zip" is
                // stored as "book.zip".
                val file = File(filePath)
                val filename = file.name

                Log.v("NetworkUtil", "Uploading file..")
                // relative to the folder changed into, as with FTP
                sftp.put(file.path, filename)
                success = true

                session.disconnect()
                channel.disconnect()
                sftp.disconnect()

                Log.v("NetworkUtil", "upload success")
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // also when a transfer fails midway
                setup?.session?.disconnect()
            }
            return success
        }

        /**
         * The timestamp prefix keeps repeated downloads of the same remote file from overwriting
         * each other; the local name looks like yyyy-MM-dd_HH-mm-ss-SSS_book.zip.
         */
        fun sftpDownloadFile(
            context: Context,
            server: String,
            folder: String,
            filename: String,
            port: Int,
            user: String,
            password: String
        ): File {
            val cacheDir = context.cacheDir
            val timestamp = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.getDefault()).format(Date())
            val backup = File(cacheDir, "${timestamp}_${filename}")
            var setup: SftpSetup? = null
            try {
                setup = setupSftpServer(user, server, port, password, folder)
                val (session, channel, sftp) = setup

                if (!backup.exists()) {
                    backup.createNewFile()
                }

                // get writes the remote file over the empty file created above.
                sftp.get(filename, backup.path)

                // Integer division gives whole kilobytes rounded down: 1500 bytes logs 1.
                val backupSize = backup.length() / 1024
                Log.v("NetworkUtil", "SFTP download zip size: $backupSize")

                sftp.disconnect()
                channel.disconnect()
                session.disconnect()
            } catch (e: Exception) {
                Log.v("NetworkUtil", "error: " + e)
                e.printStackTrace()
                // The same File object is still returned after this delete, so callers must check
                // exists() to tell failure from success.
                backup.delete()
            } finally {
                setup?.session?.disconnect()
            }
            return backup
        }

        /**
         * Names are returned without paths. Entries starting with a dot, including "." and "..",
         * are skipped, and the suffix test ignores case, so "Book.ZIP" is kept. If listing fails
         * partway, the names gathered so far are returned.
         */
        fun sftpListZips(server: String, folder: String, port: Int, user: String, password: String): List<String> {
            val tmpList = ArrayList<String>()
            var setup: SftpSetup? = null
            try {
                setup = setupSftpServer(user, server, port, password, folder)
                val (session, channel, sftp) = setup

                val files = sftp.ls(".")
                files.forEach {
                    if (it.filename.startsWith(".")) return@forEach

                    if (it.filename.endsWith(".zip", true)) {
                        tmpList.add(it.filename)
                        Log.v("NetworkUtil", "sftp - zips add: " + it.filename)
                    }
                }
                Log.v("NetworkUtil", "sftp - zips size: " + tmpList.size)

                sftp.disconnect()
                channel.disconnect()
                session.disconnect()
            } catch (e: Exception) {
                Log.v("NetworkUtil", "sftp error: " + e)
                e.printStackTrace()
            } finally {
                setup?.session?.disconnect()
            }
            return tmpList
        }

        /**
         * Passive mode is set after connect because Commons Net falls back to active mode on each
         * new connection. Binary type keeps zip bytes from line-ending conversion. Only the login
         * result is returned; the results of the directory change and type change are ignored, so
         * a missing folder still gives true if login worked.
         */
        private fun setupFtpClient(
            ftpClient: FTPClient,
            server: String,
            port: Int,
            folder: String,
            user: String,
            password: String
        ): Boolean {
            ftpClient.connect(server, port)
            val login = ftpClient.login(user, password)
            ftpClient.enterLocalPassiveMode()
            ftpClient.changeWorkingDirectory(folder)
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE)
            return login
        }

        fun ftpDownloadFile(
            context: Context,
            server: String,
            folder: String,
            filename: String,
            port: Int,
            user: String,
            password: String
        ): File {
            val cacheDir = context.cacheDir
            val timestamp = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.getDefault()).format(Date())
            val backup = File(cacheDir, "${timestamp}_${filename}")
            val ftp = FTPClient()
            try {
                setupFtpClient(ftp, server, port, folder, user, password)

                if (!backup.exists()) {
                    backup.createNewFile()
                }
                val writer: OutputStream = BufferedOutputStream(FileOutputStream(backup))
                // use closes and flushes the stream before the result is checked, so the file on
                // disk is complete before it is returned or deleted.
                val downloaded: Boolean = writer.use { ftp.retrieveFile(filename, it) }
                if (downloaded) {
                    Log.v("NetworkUtil", "download success")
                } else {
                    Log.v("NetworkUtil", "download failed")
                    backup.delete()
                }
            } catch (e: IOException) {
                Log.v("NetworkUtil", "error: " + e)
                e.printStackTrace()
            } finally {
                try {
                    // isConnected is false when connect itself failed, so logout is only tried on
                    // an open connection.
                    if (ftp.isConnected) {
                        ftp.logout()
                        ftp.disconnect()
                    }
                } catch (e: IOException) {
                    Log.v("NetworkUtil", "error: " + e)
                }
            }
            return backup
        }

        /**
         * The return inside try still runs finally, so the client is logged out and disconnected
         * before the login result reaches the caller.
         */
        fun ftpVerifyConnection(server: String, folder: String, port: Int, user: String, password: String): Boolean {
            val ftp = FTPClient()
            try {
                return setupFtpClient(ftp, server, port, folder, user, password)
            } catch (e: IOException) {
                Log.v("NetworkUtil", "error: " + e)
            } catch (e: Throwable) {
                // any other failure counts as a failed verification
            } finally {
                try {
                    if (ftp.isConnected) {
                        ftp.logout()
                        ftp.disconnect()
                    }
                } catch (e: IOException) {
                    Log.v("NetworkUtil", "ftpVerify error: " + e)
                }
            }
            return false
        }

        /**
         * Because finally ends in return, any exception not caught above is dropped and the
         * current success value is returned. An error while logging out gives false even after a
         * successful store.
         */
        fun ftpUploadFile(
            server: String,
            folder: String,
            filePath: String,
            port: Int,
            user: String,
            password: String
        ): Boolean {
            Log.v("NetworkUtil", "Test testFTP")

            val ftp = FTPClient()
            var success = false
            try {
                setupFtpClient(ftp, server, port, folder, user, password)

                val file = File(filePath)
                // A missing local file throws FileNotFoundException, an IOException, so it is
                // caught and the method returns false.
                val inputStream = FileInputStream(file)

                Log.v("NetworkUtil", "Uploading file..")
                // storeFile writes under the local file's name in the working directory set by
                // setupFtpClient.
                success = inputStream.use { ftp.storeFile(file.name, it) }

                if (success) {
                    Log.v("NetworkUtil", "upload success")
                } else {
                    Log.v("NetworkUtil", "upload failed")
                }

            } catch (e: IOException) {
                Log.v("NetworkUtil", "error: $e")
                e.printStackTrace()
            } finally {
                try {
                    if (ftp.isConnected) {
                        ftp.logout()
                        ftp.disconnect()
                    }
                } catch (e: IOException) {
                    Log.v("NetworkUtil", "error: $e")
                    return false
                }
                return success
            }
        }

        /**
         * The login result is ignored here, so a failed login simply leads to an empty listing.
         * Unlike sftpListZips, names starting with a dot are not skipped. The return in finally
         * hands back whatever was gathered, even if an exception of another kind occurred.
         */
        fun ftpListZips(server: String, folder: String, port: Int, user: String, password: String): List<String> {
            Log.v("NetworkUtil", "list zips")
            val tmpList = ArrayList<String>()
            val ftp = FTPClient()
            Log.v("NetworkUtil", "client created")
            try {
                ftp.connect(server, port)
                ftp.login(user, password)
                ftp.enterLocalPassiveMode()
                ftp.changeWorkingDirectory(folder)
                ftp.setFileType(FTP.BINARY_FILE_TYPE)
                Log.v("NetworkUtil", "client setup done")
                val files: Array<FTPFile> = ftp.listFiles()
                Log.v("NetworkUtil", "nr files: " + files.size)
                // The formatter uses the default locale and time zone and only feeds the log line.
                val dateFormatter: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                for (file in files) {
                    var details = file.name
                    if (file.isDirectory) {
                        // The brackets and the size and time columns appear only in the log; the
                        // returned list holds plain names.
                        details = "[$details]"
                    }
                    details += "\t\t${file.size}"
                    details += "\t\t${dateFormatter.format(file.timestamp.time)}"
                    Log.v("NetworkUtil", "details: " + details)
                    if (file.name.endsWith(".zip", true)) {
                        tmpList.add(file.name)
                    }
                }
            } catch (e: IOException) {
                Log.v("NetworkUtil", "error: " + e)
                e.printStackTrace()
            } finally {
                try {
                    if (ftp.isConnected) {
                        Log.v("NetworkUtil", "disconnecting ftp")
                        ftp.logout()
                        ftp.disconnect()
                    }
                } catch (e: IOException) {
                    Log.v("NetworkUtil", "error: " + e)
                }
                return tmpList
            }
        }
    }
}
