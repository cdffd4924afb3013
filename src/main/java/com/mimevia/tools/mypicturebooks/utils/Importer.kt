/*
 * Imports picture book collections from zip archives in two stages. In the first stage,
 * importFromUri or ProcessZipFileTask empties the cache folder unzipped, extracts the archive
 * there, reads mpb.json as a JSON list of CollectionForJson and posts the first collection in a
 * ZipProcessedEvent. In the second stage, ImportBooksCollectionTask takes such a collection, saves
 * its authors, books and pages, and copies their media from the unzipped folder into each book's
 * private folder. DisplayForImportingEvent true and false bracket the work so that a screen can
 * show and hide its importing state.
 */
package com.mimevia.tools.mypicturebooks.utils

import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mimevia.tools.mypicturebooks.HTMLBookCollectionPresenter
import com.mimevia.tools.mypicturebooks.MyApplication
import com.mimevia.tools.mypicturebooks.R
import com.mimevia.tools.mypicturebooks.events.DisplayForImportingEvent
import com.mimevia.tools.mypicturebooks.events.ZipProcessedEvent
import com.mimevia.tools.mypicturebooks.models.Author
import com.mimevia.tools.mypicturebooks.models.Book
import com.mimevia.tools.mypicturebooks.models.CollectionForJson
import com.mimevia.tools.mypicturebooks.models.Page
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.io.IOException
import java.util.zip.ZipFile

class Importer {
    companion object {
        /**
         * Replaces the last three characters with mp4 when they are amr, whether or not a dot
         * comes before them. For example, voice.amr becomes voice.mp4. A name of three characters
         * or fewer, such as amr itself, is returned unchanged.
         */
        internal fun changeAmrToMP4ifNeeded(fileName: String) : String {
            var name = fileName
            if (name.length > 3) {
                if (name.substring(name.length - 3) == "amr") {
                    name = name.substring(0, name.length - 3) + "mp4"
                }
            }
            return name
        }

        /**
         * The show event is posted from the caller's thread. The extraction and parsing then run
         * on Dispatchers.Default. A run that reaches the mpb.json check ends with either a
         * ZipProcessedEvent or a hide event.
         */
        suspend fun importFromUri(context: Context, uri: Uri) {
            val unzipLocation: String = MyApplication.getContext().cacheDir.toString() + "/unzipped/"
            val unzippedFolder = File(unzipLocation)

            EventBus.getDefault().post(DisplayForImportingEvent(true))

            withContext(Dispatchers.Default){
                if (!unzippedFolder.exists()) {
                    // mkdir creates only the unzipped folder itself, inside the cache directory.
                    unzippedFolder.mkdir()
                }

                // Emptied before each import so that files or an mpb.json left from an earlier
                // archive are not read as part of this one.
                FileUtil.deleteAllInFolder(File(unzipLocation))

                // 1024 is the same value that ProcessZipFileTask passes as unzipBufferSize.
                val decompress = Decompress(unzipLocation, 1024)
                decompress.unzipFromUri(context, uri)

                // An archive that wraps its content in one top-level folder, such as
                // Book/mpb.json, extracts to unzipped/Book/mpb.json. So when mpb.json is not at
                // the root, it is looked for in the folder that FileUtil.getFirstFolder returns.
                var jsonFile = File(unzipLocation + "mpb.json")
                if (! jsonFile.exists() && unzippedFolder.exists()) {
                    val firstFolder = FileUtil.getFirstFolder(unzippedFolder)
                    jsonFile = File(firstFolder, "mpb.json")
                }
                if (jsonFile.exists()) {
                    try {
                        val jsonString = jsonFile.readText()

                        // The anonymous TypeToken subclass keeps the List element type, which
                        // erasure would otherwise drop, so Gson builds CollectionForJson elements.
                        val collections: List<CollectionForJson> =
                                Gson().fromJson(jsonString, object : TypeToken<List<CollectionForJson>>() {}.type)
                        // Only the first collection is imported. An empty list throws here.
                        val collection = collections[0]

                        // No hide event is posted on this path, so the importing display stays
                        // shown while a subscriber handles the collection.
                        EventBus.getDefault().post(ZipProcessedEvent(collection))

                    } catch (e: Exception) {
                        // An unreadable, malformed or empty mpb.json ends the import as a missing
                        // one does.
                        e.printStackTrace()
                        EventBus.getDefault().post(DisplayForImportingEvent(false))
                    }

                } else {
                    EventBus.getDefault().post(DisplayForImportingEvent(false))
                }
            }
        }
    }

    /**
     * Does the same extraction as importFromUri, but for a zip File and with an AsyncTask instead
     * of a coroutine. onPreExecute shows the importing display on the main thread. doInBackground
     * then clears the folder, extracts, parses mpb.json and posts either the collection or a hide
     * event.
     */
    class ProcessZipFileTask(private val _file: File) : AsyncTask<Unit, Unit, Boolean>() {

        private val unzipBufferSize = 1024

        override fun onPostExecute(arg0: Boolean) {
            super.onPostExecute(arg0)
        }

        override fun onPreExecute() {
            super.onPreExecute()
            // The display is shown only when the file exists.
            if (_file.exists()) {
                // Opens the archive only to check that it can be read
                try {
                    ZipFile(_file).close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

                EventBus.getDefault().post(DisplayForImportingEvent(true))
            }
        }

        /**
         * Uses the same lookup as importFromUri: mpb.json at the root first, then inside the first
         * folder. When neither exists, the returned File does not exist, and doInBackground then
         * posts the hide event.
         */
        private fun getJsonFile() : File {
            var jsonFile = File(MyApplication.getContext().cacheDir.toString() + "/unzipped/mpb.json")
            if (! jsonFile.exists()) {
                val unzippedFolder = File(MyApplication.getContext().cacheDir.toString() + "/unzipped/")
                if (unzippedFolder.exists()) {
                    val firstFolder = FileUtil.getFirstFolder(unzippedFolder)
                    jsonFile = File(firstFolder, "mpb.json")
                }
            }
            return jsonFile
        }

        override fun doInBackground(vararg arg0: Unit): Boolean {
            if (_file.exists()) {
                val _zipFile = _file.absolutePath
                val unzipLocation: String = MyApplication.getContext().cacheDir.toString() + "/unzipped/"

                FileUtil.deleteAllInFolder(File(unzipLocation))

                val d = Decompress(unzipLocation,  unzipBufferSize)
                d.unzip(_zipFile)

                val jsonFile = getJsonFile()

                Log.d("Importer", "fileSelected - jsonFile.exists(): " + jsonFile.exists())

                if (jsonFile.exists()) {
                    try {
                        val jsonString = jsonFile.readText()

                        val collections: List<CollectionForJson> =
                                Gson().fromJson(jsonString, object : TypeToken<List<CollectionForJson>>() {}.type)
                        // Only the first collection is imported; an empty list throws and is
                        // handled by the catch below.
                        val collection = collections[0]

                        EventBus.getDefault().post(ZipProcessedEvent(collection))

                    } catch (e: Exception) {
                        // An unreadable, malformed or empty mpb.json ends the import as a missing
                        // one does.
                        e.printStackTrace()
                        EventBus.getDefault().post(DisplayForImportingEvent(false))
                    }

                } else {
                    EventBus.getDefault().post(DisplayForImportingEvent(false))
                }
                // Returns true whether or not mpb.json was found; without one the importing
                // display is hidden again.
                return true
            }

            // Reached only when the zip file is missing, a case in which onPreExecute posted no
            // show event; the hide event is posted anyway.
            EventBus.getDefault().post(DisplayForImportingEvent(false))
            return true
        }

    }

    /**
     * With a null collection nothing is saved, but the display is still hidden and onPostExecute
     * still shows the toast.
     */
    class ImportBooksCollectionTask(private val collection: CollectionForJson?) : AsyncTask<Unit, Unit, Unit>() {

        /**
         * Runs on the main thread after doInBackground, so this toast needs no Handler, unlike the
         * one in copyToBookFolder.
         */
        override fun onPostExecute(result: Unit) {
            super.onPostExecute(result)
            Toast.makeText(MyApplication.getContext(), R.string.books_are_imported, Toast.LENGTH_SHORT).show()
        }

        override fun onPreExecute() {
            super.onPreExecute()

            if (collection != null) {
                EventBus.getDefault().post(DisplayForImportingEvent(true))
                Log.d("Importer", "onPreExecute: display import true event sent")
            }
        }

        /**
         * Each book's media paths depend on book.id, so the order is: save the author, save the
         * book, set its local paths and save it again, copy the cover media, then save every page
         * and copy its media.
         */
        override fun doInBackground(vararg arg0: Unit) {
            if (collection != null) {


                for (bookJson in collection.pictureBooks) {
                    val authorName = bookJson.authorName
                    val authorDescription = bookJson.authorDescription
                    // A new Author is created and saved for each book, even when several books
                    // give the same author name.
                    val author = Author(authorName, authorDescription)
                    author.save()

                    val bookName = bookJson.bookName
                    val bookDescription = bookJson.bookDescription
                    // The cover path starts empty because the real path lies in the book's folder,
                    // which is named from book.id after the first save.
                    val coverURI = ""
                    val coverWidth = bookJson.coverWidth
                    val coverHeight = bookJson.coverHeight
                    val book = Book(bookName, bookDescription, author, coverURI, coverWidth, coverHeight)
                    book.save()

                    // Only the file name of the path in the archive is kept. For example,
                    // images/cover.jpg becomes cover.jpg inside this book's folder.
                    book.coverURIString = getLocalPathForFile(MyApplication.getContext(), book.id, bookJson.coverURI)

                    book.coverAudioURI = getLocalPathForFile(MyApplication.getContext(), book.id, bookJson.coverAudioURI)

                    book.save()

                    // copyToBookFolder takes only the name part again, so passing a full local
                    // path, as the page calls below do, works the same as passing the name.
                    copyToBookFolder(MyApplication.getContext(), File(book.coverAudioURI).name, book.id)
                    copyToBookFolder(MyApplication.getContext(), File(book.coverURIString).name, book.id)

                    // Each page's number comes from pageJson.position, not from its index in
                    // bookPages.
                    for (pageJson in bookJson.bookPages) {
                        val pageNumber = pageJson.position
                        val leftPageURIString = getLocalPathForFile(MyApplication.getContext(), book.id, pageJson.leftURIString)
                        val rightPageURIString = getLocalPathForFile(MyApplication.getContext(), book.id, pageJson.rightURIString)

                        val leftWidth = pageJson.leftWidth
                        val rightWidth = pageJson.rightWidth
                        val leftHeight = pageJson.leftHeight
                        val rightHeight = pageJson.rightHeight
                        val leftPageAudioUri = getLocalPathForFile(MyApplication.getContext(), book.id, pageJson.leftPageAudioURI)
                        val rightPageAudioUri = getLocalPathForFile(MyApplication.getContext(), book.id, pageJson.rightPageAudioURI)
                        val leftText = pageJson.leftText
                        val rightText = pageJson.rightText
                        val leftLayout = pageJson.leftLayout
                        val rightLayout = pageJson.rightLayout

                        val page = Page(book, pageNumber, leftPageURIString, rightPageURIString,
                                leftWidth, rightWidth, leftHeight, rightHeight,
                                leftPageAudioUri, rightPageAudioUri,
                                leftText, rightText, leftLayout, rightLayout)
                        page.save()

                        copyToBookFolder(MyApplication.getContext(), page.leftPageAudioUri, book.id)
                        copyToBookFolder(MyApplication.getContext(), page.rightPageAudioUri, book.id)
                        copyToBookFolder(MyApplication.getContext(), page.leftURIString, book.id)
                        copyToBookFolder(MyApplication.getContext(), page.rightURIString, book.id)


                    }

                    // Posted once per finished book, so a subscriber keeps seeing the importing
                    // state while books are being written.
                    EventBus.getDefault().post(DisplayForImportingEvent(true))


                }
            }
            Log.d("Importer", "doInBackground: last part before display import")
            // Posted from this thread, after the per-book events, so the screen gets it last.
            EventBus.getDefault().post(DisplayForImportingEvent(false))
            Log.d("Importer", "doInBackground: display import false event sent")
        }

        /**
         * Builds the absolute path that a file would have in the book's private folder from the
         * name part of filePath. An empty filePath has an empty name and gives an empty string, so
         * a missing cover or audio stays empty instead of pointing at the folder itself.
         */
        private fun getLocalPathForFile(context: Context, bookId: Long?, filePath: String) : String {
            // Context.getDir returns the app-private directory with this name and creates it if
            // needed.
            val directory = context.getDir(MyApplication.getBookFolder(bookId), Context.MODE_PRIVATE)
            val fileName = File(filePath).name

            if (fileName != null && fileName != "") {
                return File(directory.path + File.separator + fileName).absolutePath
            }

            return ""
        }

        /**
         * Looks up the extracted file by name after changeAmrToMP4ifNeeded; for example, p1.amr is
         * searched for as p1.mp4. A file found this way is copied into the book's folder, and a
         * missing one only shows a toast.
         */
        private fun copyToBookFolder(context: Context, fileName: String, bookId: Long?) {

            val fileOriginName = File(fileName).name
            val copiedFileName = changeAmrToMP4ifNeeded(fileOriginName)
            val unzippedFile = FileUtil.getUnzippedFile(context, copiedFileName)

            if (unzippedFile.exists()) {
                val directory = context.getDir(MyApplication.getBookFolder(bookId), Context.MODE_PRIVATE)

                if (! directory.exists()) {
                    try {
                        directory.mkdir()
                    } catch (e: SecurityException) {
                        Log.e("Importer", "Exception: " + e)
                    }
                }

                val fileDestination = File(directory, fileOriginName)
                Log.d("Importer", "copyToBookFolder: fileDestination.exists(): " + fileDestination.exists())
                // File.copyTo without overwrite throws when the destination exists. The earlier
                // copy is then kept and the error is only logged.
                try {
                        unzippedFile.copyTo(fileDestination)
                } catch (e: IOException) {
                    Log.e("Importer", "Exception: " + e)
                }

            } else {
                // This method runs on the background thread of doInBackground, so the toast is
                // posted to the main Looper.
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(context, context.getString(R.string.file_not_found_in_zip), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

}
