package com.mimevia.tools.mypicturebooks.utils

import android.util.Log
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Every file is stored flat under its bare file name at the archive root, because the HTML pages
 * and the importer look files up by name only. An entry name ending in "amr" is stored with "mp4"
 * instead, the name the HTML links and the importer looks for.
 */
class Compress(private val _files: Array<String>, private val _zipFile: String) {

    private val bufferSize = 2048

    /**
     * Empty or missing paths are skipped, and of several files with the same entry name only the
     * first is stored. On any failure the error is logged and the partial zip is deleted, so
     * callers can tell failure by the zip file not existing.
     */
    fun zip() {
        try {
            ZipOutputStream(BufferedOutputStream(FileOutputStream(_zipFile))).use { zout ->
                val entryNames = HashSet<String>()
                val buffer = ByteArray(bufferSize)
                for (path in _files) {
                    val file = File(path)
                    if (!file.isFile) {
                        continue
                    }
                    val entryName = Importer.changeAmrToMP4ifNeeded(file.name)
                    if (!entryNames.add(entryName)) {
                        continue
                    }
                    FileInputStream(file).use { fin ->
                        zout.putNextEntry(ZipEntry(entryName))
                        var count: Int
                        while (fin.read(buffer).also { count = it } > 0) {
                            zout.write(buffer, 0, count)
                        }
                        zout.closeEntry()
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("Compress", "zip", e)
            File(_zipFile).delete()
        }
    }
}
