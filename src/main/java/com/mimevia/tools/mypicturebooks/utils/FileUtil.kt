package com.mimevia.tools.mypicturebooks.utils

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import java.io.File

object FileUtil {

    /**
     * Deletes everything inside the folder but keeps the folder itself. A missing folder is left
     * as it is.
     */
    fun deleteAllInFolder(folder: File) {
        folder.listFiles()?.forEach { it.deleteRecursively() }
    }

    /**
     * The first sub-folder by name, for archives whose contents sit in one top-level folder.
     * Hidden folders and "__MACOSX" are skipped; null when there is none.
     */
    fun getFirstFolder(folder: File): File? {
        return folder.listFiles()
            ?.filter { it.isDirectory && !it.name.startsWith(".") && it.name != "__MACOSX" }
            ?.minByOrNull { it.name }
    }

    /**
     * Looks in the unzipped folder first, then in its first folder, the same lookup as for
     * mpb.json. An empty name gives the unzipped folder itself.
     */
    fun getUnzippedFile(context: Context, fileName: String): File {
        val unzippedFolder = File(context.cacheDir, "unzipped")
        val file = File(unzippedFolder, fileName)
        if (file.exists()) {
            return file
        }
        val firstFolder = getFirstFolder(unzippedFolder) ?: return file
        return File(firstFolder, fileName)
    }

    /**
     * A file uri gives its path. A content uri gives its _data path when that file can be read,
     * otherwise its content is copied into a cache file whose path is returned. The cache file is
     * overwritten by the next call.
     */
    fun getSmartFilePath(context: Context, uri: Uri): String? {
        if (uri.scheme != "content") {
            return uri.path
        }

        try {
            context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use { cursor ->
                val index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                if (index >= 0 && cursor.moveToFirst()) {
                    val path = cursor.getString(index)
                    if (path != null && File(path).canRead()) {
                        return path
                    }
                }
            }
        } catch (e: Exception) {
            // Providers without a _data column are read through the stream below
        }

        val input = context.contentResolver.openInputStream(uri) ?: return null
        val cacheFile = File(context.cacheDir, "selected_file")
        input.use { inputStream ->
            cacheFile.outputStream().use { inputStream.copyTo(it) }
        }
        return cacheFile.path
    }
}
