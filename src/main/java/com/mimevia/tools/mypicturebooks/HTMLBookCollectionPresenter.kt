/*
 * Exports picture books as a zip that a browser can open. For each book it gathers the image and
 * audio files used by the book and its pages. It writes README.txt, index.html, one HTML page per
 * book and mpb.json into a "temp" cache folder, then hands the deduplicated paths to Compress,
 * which writes the zip into a "zips" cache folder. Both entry points set _context first, because
 * the cache-folder helpers need it. Gathering files can rewrite and save stored URIs
 * (random-prefixed copies, downscaled images), so it must run before the HTML and JSON are built,
 * which read those URIs.
 */
package com.mimevia.tools.mypicturebooks

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.TextUtils
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mimevia.tools.mypicturebooks.models.Book
import com.mimevia.tools.mypicturebooks.models.CollectionForJson
import com.mimevia.tools.mypicturebooks.models.Page
import com.mimevia.tools.mypicturebooks.utils.Compress
import com.squareup.picasso.Picasso
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Holds the Context passed to the last export call in _context, shared by every cache-folder
 * helper below.
 */
class HTMLBookCollectionPresenter : BookCollectionPresenter {

    /**
     * Overwrites temp/index.html from any earlier export and returns its absolute path, so it can
     * be added to the zip list.
     */
    private fun createIndexHTML(allBooks: List<Book>, exportVersion: Int):String{
        val thisFile = getFile("temp", "index.html")
        thisFile.writeText(getIndexContent(allBooks, exportVersion))
        return thisFile.absolutePath
    }

    /**
     * Writes one page per book in the order of allBooks and returns the paths in that same order.
     */
    private fun createBookHTMLFiles(allBooks: List<Book>, exportVersion: Int):List<String>{
        val html: MutableList<String> = mutableListOf()
        allBooks.forEach { html.add(createBookHTMLFile(it, exportVersion)) }
        return html
    }

    private fun createBookHTMLFile(b: Book, exportVersion: Int):String{
        val bookHTMLFile = getFile("temp", getBookUrl(b))
        bookHTMLFile.writeText(getBookContent(b, exportVersion))
        return bookHTMLFile.absolutePath
    }

    /**
     * Each book is gathered with its own fresh list, so a file shared by two books is not copied;
     * it is listed twice, and the duplicate path is dropped later by distinct() in
     * makePresentation.
     */
    private fun getAllFilesFromAllBooks(allBooks: List<Book>, context: Context):MutableList<String>{
        val filesToRemove:MutableList<String> = mutableListOf()
        for (b in allBooks){
            filesToRemove.addAll(getAllFilesFromBook(b, context))
        }
        return filesToRemove
    }

    companion object {
        /**
         * Returns [number of books, total pages]; e.g. two books with 3 and 5 pages give [2, 8].
         */
        fun getAggregatesFromCollection(collection: CollectionForJson): List<Int> {
            var allPagesCount = 0
            collection.pictureBooks.forEach { allPagesCount += it.bookPages.size }
            return listOf(collection.pictureBooks.size, allPagesCount)
        }

        /**
         * Compares names case-insensitively using Locale.ROOT lowercasing, and returns true at the
         * first imported book whose name matches any stored Book; an empty collection gives false.
         * Book.getAll() is queried again for every imported book.
         */
        fun hasCollectionKnownBookNames(collection: CollectionForJson): Boolean {
            if (collection.pictureBooks.isNotEmpty()) {
                for (b in collection.pictureBooks) {
                    for (knownB in Book.getAll()) {
                        if (knownB.getName().lowercase(Locale.ROOT) == b.bookName.lowercase(Locale.ROOT)) {
                            return true
                        }
                    }
                }
            }
            return false
        }

        /**
         * Deletes depth-first, so children are removed before their folder. It returns false at
         * the first failed child and leaves the remaining entries in place. A plain file is
         * deleted directly, and null counts as success.
         */
        fun deleteDir(dir: File?): Boolean {
            if (dir != null && dir.isDirectory) {
                val children = dir.list()
                for (i in children.indices) {
                    val success = deleteDir(File(dir, children[i]))
                    if (!success) {
                        return false
                    }
                }
            }
            return dir == null || dir.delete()
        }
    }

    // GENERAL
    override fun clearPresentationCache() {
        // Each folder is looked up through getFolderInCacheFolder, which recreates it with
        // mkdirs() before it is deleted, using the Context stored by the last export.
        deleteDir(getFolderInCacheFolder("temp"))
        deleteDir(getFolderInCacheFolder("zips"))
    }

    /**
     * Only the folder is created here; the returned File itself is not created until it is
     * written.
     */
    private fun getFile(folderInCacheName: String, filename: String): File{
        val folder: File = getFolderInCacheFolder(folderInCacheName)
        return File(folder, filename)
    }

    /**
     * Resolves folderName inside the cache dir of _context. mkdirs() also returns false when the
     * folder already exists, so the folder is returned whether or not that call succeeded.
     */
    private fun getFolderInCacheFolder(folderName: String): File{
        val folder = File(_context?.cacheDir, folderName)
        if (folder.isDirectory)
            Log.e("HTMLBookCollectionPres", "Directory zips exists")
        else
            Log.e("HTMLBookCollectionPres", "Directory zips does not exist. file.getAbsolutePath(): " + folder.absolutePath)

        if (!folder.mkdirs()) {
            Log.e("HTMLBookCollectionPres", "Directory not created for zips.")
        }
        return folder
    }

    /**
     * Timestamp used in zip names, so exports made in different seconds get different file names;
     * it uses the device's default time zone.
     */
    private fun getCurrentDateText():String{
        @SuppressLint("SimpleDateFormat")
        val sdf = SimpleDateFormat("yyy-MM-dd_HH-mm-ss")
        return sdf.format(Date(System.currentTimeMillis()))
    }

    // ONE BOOK PRESENTATION
    /**
     * Book presentation flow:
     *  create files:
     *   1 README.txt (tells the user to open index.html)
     *   2 index.html with all book names and cover images
     *   3 an HTML file per book
     *   4 mpb.json with the whole collection
     *  create zip with everything, including images and audio
     */
    fun makeBookPresentation(context: Context, thisBook: Book): File{
        // Must be stored before getFile is used below, since the cache folder comes from _context.
        _context = context
        // A one-element list lets makePresentation treat a single book like a collection.
        val allBooks = mutableListOf<Book>()

        allBooks.add(thisBook)
        // Runs before makePresentation, so the HTML and JSON built there see any URIs rewritten
        // here.
        val filesList = getAllFilesFromBook(thisBook, context)
        val zipFile = makePresentation(getFile("zips", createBookZipFileName(thisBook)), filesList, allBooks)

        return zipFile
    }

    /**
     * E.g. a book named "My First Book" gives "MPB_My_First_Book_<timestamp>.zip"; makeURLsafe
     * cuts names longer than 20 characters.
     */
    private fun createBookZipFileName(thisBook: Book):String{
        return "MPB_" + makeURLsafe(thisBook.name) + "_" + getCurrentDateText() + ".zip"
    }

    /**
     * Checks in this order: cover audio, cover image, then per page left audio, right audio, left
     * image, right image. A path already in filesToZip is replaced by a random-prefixed copy, and
     * images over 1 MiB are replaced by a smaller copy. The book is saved after its cover fields
     * whatever changed, while a page is saved only when one of its URIs actually changed. Empty
     * URIs are skipped and never listed.
     */
    private fun getAllFilesFromBook(book: Book, context: Context):MutableList<String>{
        val filesToZip:MutableList<String> = mutableListOf()

        if (book.getCoverAudioURI() != "") {
            val newURI = replaceUniqueFileIfRequired(book.getCoverAudioURI(), filesToZip, context)
            filesToZip.add(newURI)
            book.setCoverAudioURI(newURI)
        }
        if (book.getCoverURIString() != "") {
            val newURI = replaceSmallerImageUniqueIfRequired(book.getCoverURIString(), filesToZip, context)
            filesToZip.add(newURI)
            book.setCoverURIString(newURI)
        }
        book.save()

        for (p in book.pages()) {
            if (p.getLeftPageAudioUri() != "") {
                val newURI = replaceUniqueFileIfRequired(p.getLeftPageAudioUri(), filesToZip, context)
                filesToZip.add(newURI)
                if (p.getLeftPageAudioUri() != newURI) {
                    p.setLeftPageAudioUri(newURI)
                    p.save()
                }
            }
            if (p.getRightPageAudioUri() != "") {
                val newURI = replaceUniqueFileIfRequired(p.getRightPageAudioUri(), filesToZip, context)
                filesToZip.add(newURI)
                if (p.getRightPageAudioUri() != newURI) {
                    p.setRightPageAudioUri(newURI)
                    p.save()
                }
            }
            if (p.leftURIString != "") {
                val newURI = replaceSmallerImageUniqueIfRequired(p.leftURIString, filesToZip, context)
                filesToZip.add(newURI)
                if (p.leftURIString != newURI) {
                    p.leftURIString = newURI
                    p.save()
                }
            }
            if (p.rightURIString != "") {
                val newURI = replaceSmallerImageUniqueIfRequired(p.rightURIString, filesToZip, context)
                filesToZip.add(newURI)
                if (p.rightURIString != newURI) {
                    p.rightURIString = newURI
                    p.save()
                }
            }
        }
        return filesToZip
    }

    /**
     * The duplicate check looks at the URI as stored, before any downscaling, and each step may
     * return its input unchanged.
     */
    private fun replaceSmallerImageUniqueIfRequired(URI: String, _masterList: MutableList<String>, context: Context): String { // unique name first, then a smaller copy if over 1MB
        var newUri = replaceUniqueFileIfRequired(URI, _masterList, context)
        newUri = replaceSmallerImageIfRequired(newUri, context)
        return newUri
    }

    /**
     * If decoding or writing throws, the failure is logged and the original path is kept, so the
     * export goes on with the full-size image.
     */
    private fun replaceSmallerImageIfRequired(URI: String, context: Context): String { // swaps in a smaller copy if over 1MB
        var newUri:String = URI
        if (imageTooBig(URI)){
            try {
                newUri = makeSmallerInCache(File(URI), context)
            } catch (e: Exception){
                Log.v("HTMLBookCollPresenter", "makeSmallerInCache failed: ", e)
            }
        }
        return newUri
    }

    /**
     * Only exact string matches count as duplicates, so two different paths to the same file are
     * not detected.
     */
    private fun replaceUniqueFileIfRequired(originalURI: String, _masterList: MutableList<String>, context: Context): String { // swaps in a randomly prefixed copy if already listed
        Log.v("CollectionPresenter", "replaceUniqueFileIfRequired called")
        var newUri = originalURI
        if (_masterList.contains(originalURI)) {
            newUri = copyWithRandomToName(File(originalURI), context)
            Log.v("CollectionPresenter", "replaceUniqueFileIfRequired renamed to: " + newUri)
        }
        return newUri
    }

    /**
     * The copy goes into the app-private "unique" dir. Kotlin's copyTo throws if the target
     * already exists, which the random prefix makes unlikely.
     */
    private fun copyWithRandomToName(originalFile: File, context: Context): String{
        val folder: File = context.getDir("unique", Context.MODE_PRIVATE)
        val outputFile: File = File(folder, randomChars() + "_" + originalFile.name)
        originalFile.copyTo(outputFile)
        return outputFile.absolutePath
    }

    /**
     * Takes the first four characters of a random UUID string, i.e. four hex digits such as
     * "3f9a".
     */
    private fun randomChars(): String{
        val id = UUID.randomUUID().toString()
        return id.substring(0, 4)
    }

    /**
     * 1048576 bytes is 1 MiB. File.length() returns 0 for a missing file, so a missing file never
     * counts as too big.
     */
    private fun imageTooBig(URI:String):Boolean{
        return File(URI).length() > 1048576L
    }

    private fun makeSmallerInCache(originalFile: File, context: Context): String { // saves a downscaled JPEG copy in the "smaller" app dir
        Log.v("CollectionPresenter", "Compress - makeSmallerInCache called")
        val folder: File = context.getDir("smaller", Context.MODE_PRIVATE)

        // A bounds-only decode reads width and height without allocating the pixels.
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        FileInputStream(originalFile).use { BitmapFactory.decodeStream(it, null, options) }
        val width = options.outWidth
        val height = options.outHeight

        val outputFile: File = File(folder, randomChars() + "_" + originalFile.name)
        // centerInside keeps the aspect ratio inside a 900x900 box, e.g. 3000x2000 becomes
        // 900x600. Picasso's synchronous get() is not allowed on the main thread.
        var pictureBitmap: Bitmap = Picasso.get().load(originalFile).resize(900, 900).centerInside().get()
        // When both sides are under 900, the image is reloaded at its own size so it is not scaled
        // up; e.g. 800x600 stays 800x600.
        if (height < 900 && width < 900){
            pictureBitmap = Picasso.get().load(originalFile).resize(width, height).centerInside().get()
        }
        // The copy keeps the original file name after the random prefix, even though its content
        // is always written as JPEG.
        outputFile.createNewFile()
        try {
            FileOutputStream(outputFile).use { fOut ->
                pictureBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fOut)
                fOut.flush()
            }
        } catch (e: IOException) {
            e.printStackTrace()
            // a copy that could not be written is not used: the original is exported
            return originalFile.absolutePath
        }
        return outputFile.absolutePath
    }

    // COLLECTION PRESENTATION
    fun makeBookCollectionPresentation(context: Context, allBooks: List<Book>): File {
        _context = context

        // Runs first, so the renamed (and saved) names are used for the page file names, the HTML
        // and the JSON.
        val booksFiltered: List<Book> = makeBookNamesUnique(allBooks)

        val filesToZip = getAllFilesFromAllBooks(booksFiltered, context)
        return makePresentation(getFile("zips", createBooksZipFileName()), filesToZip, booksFiltered)
    }

    /**
     * Null until an export entry point runs; read by getFolderInCacheFolder.
     */
    private var _context: Context? = null
    private fun makePresentation(zipFile: File, filesList: MutableList<String>, allBooks: List<Book>): File {
        // Written into every HTML header comment and into mpb.json.
        val exportVersion = 4

        // The generated files are appended after the media paths, so the zip list holds the media
        // first and then README, index, book pages and JSON.
        filesList.add(createReadmeFile())
        filesList.add(createIndexHTML(allBooks, exportVersion))
        filesList.addAll(createBookHTMLFiles(allBooks, exportVersion))

        filesList.add(getBookCollectionJsonFile(allBooks, exportVersion))

        // distinct() keeps the first occurrence of each path in order, e.g. a cover shared by two
        // books is zipped once.
        val uniqueFilesList = filesList.distinct()
        Compress(uniqueFilesList.toTypedArray(), zipFile.toString()).zip()

        return zipFile
    }

    private fun getBookCollectionJsonFile(allBooks: List<Book>, exportVersion: Int): String{
        val bookCollectionForJsonFile = getFile("temp", "mpb.json")
        bookCollectionForJsonFile.writeText(getJsonContent(allBooks, exportVersion))
        return bookCollectionForJsonFile.absolutePath
    }

    /**
     * The JSON is an array holding one CollectionForJson (version, export time in milliseconds,
     * books); the TypeToken gives Gson the generic list type, which erasure would otherwise hide.
     */
    private fun getJsonContent(allBooks: List<Book>, exportVersion: Int): String {
        Log.d("HTMLBookCollectionPres", "getJsonContent() called with: allBooks = [" + allBooks + "]")

        val bookList: ArrayList<BookForJson> = makeBookForJsonObjects(allBooks)

        val mainObject: CollectionForJson = CollectionForJson(
                exportVersion,
                System.currentTimeMillis(),
                bookList
        )

        val finalList: MutableList<CollectionForJson> = mutableListOf()
        finalList.add(mainObject)

        val listType = object : TypeToken<ArrayList<CollectionForJson>>() {}.type
        return Gson().toJson(finalList, listType)
    }

    /**
     * Unlike the HTML, which uses bare file names, the JSON stores the full device paths as
     * rewritten during file gathering.
     */
    private fun makeBookForJsonObjects(allBooks: List<Book>): ArrayList<BookForJson> {
        val bookList: ArrayList<BookForJson> = ArrayList()
        for (book in allBooks) {
            val bookForJSON = BookForJson(
                    book.name,
                    book.description,
                    book.author.name,
                    book.author.description,
                    book.coverURIString,
                    book.coverAudioURI,
                    book.coverWidth,
                    book.coverHeight,
                    makePagesForJsonObject(book)
            )
            bookList.add(bookForJSON)
        }
        return bookList
    }

    /**
     * Pages keep the order returned by b.pages(). A null layout is written as "inDown", so the
     * JSON never holds a null layout.
     */
    private fun makePagesForJsonObject(b: Book): ArrayList<PagesForJson> {
        val pages: Iterable<Page> = b.pages()
        val result = ArrayList<PagesForJson>()

        for (page in pages) {
            result.add(PagesForJson(
                    page.position,
                    page.leftText,
                    page.leftHeight,
                    page.leftWidth,
                    page.getLeftPageAudioUri(),
                    page.leftURIString,
                    page.rightText,
                    page.rightHeight,
                    page.rightWidth,
                    page.rightURIString,
                    page.getRightPageAudioUri(),
                    page.leftLayout ?: "inDown",
                    page.rightLayout ?: "inDown"
            ))
        }
        return result
    }

    /**
     * Gson uses these property names as the JSON keys, so renaming a property changes the mpb.json
     * format.
     */
    inner class PagesForJson(
        val position: Int,
        val leftText: String,
        val leftHeight: Int,
        val leftWidth: Int,
        val leftPageAudioURI: String,
        val leftURIString: String,
        val rightText: String,
        val rightHeight: Int,
        val rightWidth: Int,
        val rightURIString: String,
        val rightPageAudioURI: String,
        val leftLayout: String,
        val rightLayout: String

    )

    /**
     * One book entry in mpb.json, with its pages nested under bookPages; property names are the
     * JSON keys.
     */
    inner class BookForJson(
            val bookName: String,
            val bookDescription: String,
            val authorName: String,
            val authorDescription: String,
            val coverURI: String,
            val coverAudioURI: String,
            val coverWidth: Int,
            val coverHeight: Int,
            val bookPages: ArrayList<PagesForJson>
    )

    /**
     * E.g. three books named "Cat" become "Cat", "Cat(2)" and "Cat(2)(2)"; the match is
     * case-sensitive, and each rename is saved to storage.
     */
    private fun makeBookNamesUnique(allBooks: List<Book>): List<Book>{// appends "(2)" to repeated names until every name is unique
        val filteredNames: MutableList<String> = ArrayList()
        val result = ArrayList<Book>()
        for (b in allBooks){
            while (filteredNames.contains(b.name)){
                b.name = b.name + "(2)"
                b.save()
            }
            filteredNames.add(b.name)
            result.add(b)
        }
        return result
    }

    /**
     * Written to temp/README.txt on every export and added to the zip list.
     */
    private fun createReadmeFile():String{
        val thisFile = getFile("temp", "README.txt")
        thisFile.writeText(getReadmeContent())
        return thisFile.absolutePath
    }

    /**
     * Closes the elements opened by the index header; the made_by string resource is inserted
     * without HTML encoding.
     */
    private fun getIndexFooterHTML(): String{
        return "</div>\n<hr />\n<div id=\"footer\">\n" +
                MyApplication.getInstance().getString(R.string.made_by) + "</div>\n</body>\n</html>"
    }

    /**
     * Static page head and CSS for index.html; only exportVersion varies, inside an HTML comment.
     */
    private fun getIndexHeaderHTML(exportVersion: Int): String{
        return "<html>\n<head>\n<!-- File created by My Picture Books app -->\n<!-- Export type version: " + exportVersion +
                " -->\n<!-- Looking at the source code and love to give some feedback? feedback@picturebooks.example :)-->\n    <title>My picture books</title>\n    <style type=\"text/css\"> \n        #page-container {\n            font-family: verdana;\n            padding: 20px;\n            padding-left:80px;\n        }\n        h1, h3 {\n            padding-top:0px;\n            margin-top:0px;\n        }\n        hr {\n            display: block;\n            clear: both;\n            height: 1px;\n            max-width: 940;\n            border: 0;\n            border-top: 1px solid #ccc;\n            margin: 1em 0;\n            padding: 0; \n        }\n        #content {\n           width: 980px; \n     \n        }\n\n        #cover {\n            vertical-align: top;\n            display: inline-block;\n            width: 30%;    \n            margin-bottom: 20px; \n            background-color: #f6f6f6;  \n            padding-bottom:5px;\n        }\n\n        #book_title {\n            padding: 10px;\n            font-size:0.8em;\n        }\n\n        #cover_image {\n/*            padding: 5px;*/\n            margin-bottom:5px;\n        }\n\n        #footer {\n            padding: 5px;\n            margin-bottom:0px;\n            font-size:0.8em;\n        }\n    </style>\n</head>\n<body>\n<div id=\"page-container\">\n<h1>My Picture Books</h1>\n<h3></h3> \n<div id=\"content\">\n"
    }

    /**
     * One cover block per book, in list order, between the shared header and footer.
     */
    private fun getIndexContent(allBooks: List<Book>, exportVersion: Int):String{
        val header: String = getIndexHeaderHTML(exportVersion)
        val footer: String = getIndexFooterHTML()

        var booksHTML = ""
        for (b in allBooks){
            booksHTML += createBookCoverHTML(b)
        }

        return header + booksHTML + footer
    }

    /**
     * E.g. "My Little Red Riding Hood" gives "Book_My_Little_Red_Riding_Hood.html".
     */
    private fun getBookUrl(b: Book):String{
        // Uncut, so that names made unique give pages of their own.
        return "Book_" + makeURLsafe(b.name, false) + ".html"
    }

    /**
     * NFD splits accented letters into a base letter plus a mark, and the marks are then dropped
     * as non-ASCII: "Één boek" becomes "Een_boek". Only letters, digits, '-' and '_' survive, cut
     * to 20 chars unless [cut] is false. An empty result gives "Book_.html".
     */
    private fun makeURLsafe(incoming: String, cut: Boolean = true): String{
        var result: String = Normalizer.normalize(incoming, Normalizer.Form.NFD)
        result = result.replace("[^\\p{ASCII}]".toRegex(), "")
        result = result.replace(" ", "_")
        result = result.replace("[^a-zA-Z0-9-_-]".toRegex(), "")
        return if (cut && result.length > 20) result.substring(0, 20) else result
    }

    /**
     * Image and audio sources are bare file names, so the browser resolves them relative to
     * index.html. An empty cover gets height 0 and "no image" alt text. Audio uses the base name
     * plus ".mp4" whatever the stored extension, e.g. "/x/cover_12.m4a" gives "cover_12.mp4".
     */
    private fun createBookCoverHTML(b: Book): String{
        var html: String = "<div id=\"cover\">\n        <a href=\"" + getBookUrl(b)
        html += "\">\n            <div id=\"cover_image\"> \n                <img src=\"" + TextUtils.htmlEncode(getNameFromFullPath(b.coverURIString))
        html += "\" style=\"width:100%\" " + (if (b.coverURIString == "") " height=0 alt=\"no image\" " else "") +
                ">\n            </div>\n            <div id=\"book_title\">\n            "
        html += TextUtils.htmlEncode(b.name)
        html += "</div>\n        </a>\n"
        if (b.coverAudioURI != ""){
            html += "            <audio src=\"" + TextUtils.htmlEncode(getNameBaseFromFullPath(getNameFromFullPath(b.coverAudioURI))) + ".mp4\" controls preload=\"auto\" style=\"padding-top:10px\"/>\n"
        }
        html += "    </div>\n"

        return html
    }

    /**
     * Unlike the index header, this one declares UTF-8, so non-ASCII page text displays correctly
     * in the browser.
     */
    private fun getBookHeaderHTML(exportVersion: Int):String{
        return "<html>\n<head>\n<!-- File created by My Picture Books app -->\n<!-- Export type version: " + exportVersion +
                " -->\n<!-- Looking at the source code and love to give some feedback? feedback@picturebooks.example :)-->\n<meta charset=\"UTF-8\">\n    <title>My picture books</title>\n    <style type=\"text/css\"> \n        #page-container {\n            font-family: verdana;\n            padding: 20px;\n            padding-left:80px;\n        }\n        h1, h3 {\n            padding-top:0px;\n            margin-top:0px;\n        }\n        hr {\n            display: block;\n            clear: both;\n            height: 1px;\n            max-width: 940;\n            border: 0;\n            border-top: 1px solid #ccc;\n            margin: 1em 0;\n            padding: 0; \n        }\n        #content {\n           width: 980px; \n     \n        }\n\n        #left, #right {\n            vertical-align: top;\n            display: inline-block;\n            width: 45%;    \n            margin-bottom: 20px; \n            background-color: #f6f6f6;  \n            padding-bottom:5px;    \n        }\n\n        #text-left, #text-right {\n            padding: 10px;\n            font-size:0.8em;\n        }\n\n        #image-left, #image-right {\n/*            padding: 5px;*/\n            margin-bottom:5px;\n        }\n\n        #footer {\n            padding: 5px;\n            margin-bottom:0px;\n            font-size:0.8em;\n        }\n    </style>\n</head>\n<body>\n<div id=\"page-container\">\n\n\n<div id=\"content\">"
    }

    /**
     * The closing HTML comes from the book_footer_html string resource.
     */
    private fun getBookFooterHTML(): String{
        return MyApplication.getContext().getString(R.string.book_footer_html)
    }

    private fun getBookContent(b: Book, exportVersion: Int): String{
        val header = getBookHeaderHTML(exportVersion)
        val footer = getBookFooterHTML()

        return header + getBookContentHTML(b) + footer
    }

    /**
     * Book info first, then for each page its left block followed by its right block.
     */
    private fun getBookContentHTML(b: Book): String{
        var pagesContent = getBookMainInfoHTML(b)
        for (p in b.pages()){
            pagesContent += getLeftPageHTML(p)
            pagesContent += getRightPageHTML(p)
        }

        return pagesContent
    }

    /**
     * Links back to index.html; name, author and description are HTML-encoded so user text cannot
     * break the markup.
     */
    private fun getBookMainInfoHTML(b: Book): String{
        return "<p><a href=\"index.html\"><< Back to index</a></p> <h1>" + TextUtils.htmlEncode(b.getName()) + "</h1>\n    <h3>" + TextUtils.htmlEncode(b.getAuthor().getName()) + " </h3>\n    <p>" + TextUtils.htmlEncode(b.getDescription()) + "</p>"
    }

    /**
     * With no image the img tag gets height 0, and an audio tag is added only when the audio path
     * has a file name.
     */
    private fun getLeftPageHTML(p: Page): String{
        //left
        var pageContent = "<div id=\"left\">\n"
        //image
        val imageStyle = if (p.leftURIString == "") " height=0 alt=\"no image\" " else ""
        pageContent += "        <div id=\"image-left\"> \n            <img src=\"" + TextUtils.htmlEncode(getNameFromFullPath(p.leftURIString)) +
                "\" style=\"width:100%\" " + imageStyle + ">\n        </div>\n"

        //text
        pageContent += "        <div id=\"text-left\">\n            " + TextUtils.htmlEncode(p.leftText) + "<br />\n"

        //audio
        if (getNameFromFullPath(p.getLeftPageAudioUri()) != ""){
            pageContent += "            <audio src=\"" + TextUtils.htmlEncode(getNameBaseFromFullPath(p.getLeftPageAudioUri())) + ".mp4\" controls preload=\"auto\" style=\"padding-top:10px\"/>\n"
        }

        pageContent += "        </div>\n    </div>"

        return pageContent
    }

    /**
     * Builds the right half of a page the same way as getLeftPageHTML, reusing the same element
     * ids and styles.
     */
    private fun getRightPageHTML(p: Page): String{
        //left
        var pageContent = "<div id=\"left\">\n"
        //image
        val imageStyle = if (p.rightURIString == "") " height=0 alt=\"no image\" " else ""
        pageContent += "        <div id=\"image-left\"> \n            <img src=\"" + TextUtils.htmlEncode(getNameFromFullPath(p.rightURIString)) +
                "\" style=\"width:100%\"" + imageStyle + ">\n        </div>\n"

        //text
        pageContent += "        <div id=\"text-left\">\n            " + TextUtils.htmlEncode(p.rightText) + "<br />\n"

        //audio
        if (getNameFromFullPath(p.getRightPageAudioUri()) != ""){
            pageContent += "            <audio src=\"" + TextUtils.htmlEncode(getNameBaseFromFullPath(p.getRightPageAudioUri())) + ".mp4\" controls preload=\"auto\" style=\"padding-top:10px\"/>\n"
        }

        pageContent += "        </div>\n    </div>"

        return pageContent
    }

    /**
     * File.name keeps the text after the last separator, e.g. "/a/b/pic.jpg" gives "pic.jpg"; an
     * empty input stays empty.
     */
    private fun getNameFromFullPath(input: String): String{ // with extension
        var output = ""

        if (input != ""){
            output = File(input).name
        }

        return output
    }

    /**
     * The lookahead splits only at the last dot, e.g. "a.b.m4a" gives "a.b", and a name without a
     * dot comes back unchanged.
     */
    private fun getNameBaseFromFullPath(input: String): String{ // without extension
        var output = getNameFromFullPath(input)
        if (output != "") {
            output = output.split(Regex("\\.(?=[^.]+\$)"), 0).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
        }

        return output
    }

    /**
     * Plain-text note telling the user to open index.html.
     */
    private fun getReadmeContent():String{
        return "Open index.html to view your books. Audio might not work in all browsers. Send your feedback to feedback@picturebooks.example"
    }

    /**
     * E.g. "allMyPictureBooks-<timestamp>.zip"; the timestamp keeps exports from different seconds
     * apart.
     */
    private fun createBooksZipFileName(): String {
        return "allMyPictureBooks-" + getCurrentDateText() + ".zip"
    }
}
