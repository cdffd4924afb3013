/*
 * Extracts a zip archive, read from a content Uri or from a file path, into the folder _location,
 * which the constructor creates when it is absent. Both methods walk the entries with one reused
 * buffer of _unzipBufferSize bytes, make folders for directory entries, write each file entry, and
 * skip any entry whose resolved path leaves _location. Entry names are appended directly to
 * _location, so _location has to end with a separator. Without one, "/a/b" plus "x.png" becomes
 * "/a/bx.png", which fails the check and is skipped.
 */
package com.mimevia.tools.mypicturebooks.utils

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

class Decompress(private val _location: String, private val _unzipBufferSize: Int) {

    init {
        dirChecker("")
    }

    fun unzipFromUri(context: Context, uri: Uri) {
        var zin: ZipInputStream? = null
        try {
            val fin = context.contentResolver.openInputStream(uri)
            zin = ZipInputStream(fin)
            var ze: ZipEntry? = null
            val buffer = ByteArray(_unzipBufferSize)
            // nextEntry returns null after the last entry, which ends the loop.
            while (zin.nextEntry.also { ze = it } != null) {
                if (ze!!.isDirectory) {
                    dirChecker(ze!!.name)
                } else {
                    // Archives need not hold entries for their folders, so a file's folder is
                    // made when missing.
                    val outFile = File(_location + ze!!.name)
                    // Skip entries that would end up outside the target directory
                    if (!outFile.canonicalPath.startsWith(File(_location).canonicalPath + File.separator)) {
                        // With _location "/data/book/", the entry "../x.png" resolves to
                        // "/data/x.png" and is skipped here. The next nextEntry call moves past
                        // its unread data.
                        continue
                    }
                    outFile.parentFile?.mkdirs()
                    FileOutputStream(outFile).use { fout ->
                        var count: Int
                        // read returns -1 at the end of the current entry. With a buffer size of
                        // zero it returns 0 at once, so the file is left empty.
                        while (zin.read(buffer).also { count = it } > 0) {
                            fout.write(buffer, 0, count)
                        }
                    }
                    zin.closeEntry()
                }
            }
        } catch (e: Exception) {
            // Any failure is logged and ends the run; files already extracted are removed, so
            // nothing is imported from a partial archive.
            Log.e("Decompress", "unzip", e)
            FileUtil.deleteAllInFolder(File(_location))
        } finally {
            zin?.close()
        }
    }

    /**
     * Same steps as unzipFromUri but reads from a file path. A missing file is caught too and also
     * clears _location.
     */
    fun unzip(zipFilePath: String) {
        var zin: ZipInputStream? = null
        try {
            val fin = FileInputStream(zipFilePath)
            zin = ZipInputStream(fin)
            var ze: ZipEntry? = null
            val buffer = ByteArray(_unzipBufferSize)
            while (zin.nextEntry.also { ze = it } != null) {
                if (ze!!.isDirectory) {
                    dirChecker(ze!!.name)
                } else {
                    val outFile = File(_location + ze!!.name)
                    // Skip entries that would end up outside the target directory
                    if (!outFile.canonicalPath.startsWith(File(_location).canonicalPath + File.separator)) {
                        continue
                    }
                    outFile.parentFile?.mkdirs()
                    FileOutputStream(outFile).use { fout ->
                        var count: Int
                        while (zin.read(buffer).also { count = it } > 0) {
                            fout.write(buffer, 0, count)
                        }
                    }
                    zin.closeEntry()
                }
            }
        } catch (e: Exception) {
            Log.e("Decompress", "unzip", e)
            FileUtil.deleteAllInFolder(File(_location))
        } finally {
            zin?.close()
        }
    }

    /**
     * Creates _location + dir along with any missing parents; an empty dir creates _location
     * itself.
     */
    private fun dirChecker(dir: String) {
        val f = File(_location + dir)
        if (!f.isDirectory) {
            f.mkdirs()
        }
    }
}
