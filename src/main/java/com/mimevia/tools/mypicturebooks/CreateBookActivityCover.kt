/*
 * Copies a temporary cover into the cache directory, stores its path in the UI model and in
 * CreateBookCache, then hands that file to sendCoverEditIntent on the UI thread.
 */
package com.mimevia.tools.mypicturebooks

import com.mimevia.tools.mypicturebooks.controller.CreateBookCache
import java.io.File

fun CreateBookActivity.storeCoverAndEdit(coverTempFile : File) {
    val newFileName : String = createCurrentCoverFileName()
    val file = File(myCacheDir, newFileName)
    if(!file.exists()) {
        file.createNewFile()
    }
    // Overwrite is true, so a file that already has this name is replaced.
    coverTempFile.copyTo(file, true)

    uiModel.bookCoverURI = file.path
    CreateBookCache.storeBookCoverURI(applicationContext, uiModel.bookCoverURI)

    runOnUiThread {
        sendCoverEditIntent(File(uiModel.bookCoverURI))
    }
}
