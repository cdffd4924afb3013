/*
 * Holds exported picture books with a format version and an export date, lists their names, and
 * removes books whose names match a name from Book.getAll().
 */
package com.mimevia.tools.mypicturebooks.models

import com.mimevia.tools.mypicturebooks.HTMLBookCollectionPresenter

class CollectionForJson(private val typeVersion: Int, val exportDate: Long, val pictureBooks: ArrayList<HTMLBookCollectionPresenter.BookForJson>) {

    /**
     * Builds a new list in pictureBooks order on every read.
     */
    val allBooksNames: ArrayList<String> get() {
        val result = ArrayList<String>()
        pictureBooks.forEach {
            result.add(it.bookName)
        }
        return result
    }

    fun filterKnownBooks() {
        val all = Book.getAll()
        if (pictureBooks.isNotEmpty()) {
            //loop through arraylist backwards, so if we remove an item it wont mess up indexes
            for (i in (pictureBooks.size - 1) downTo 0) {
                for (book in all) {
                    // The match ignores case, so "Cats" and "cats" count as the same book, and the
                    // break removes each entry only once.
                    if (book.name.equals(pictureBooks[i].bookName, true)) {
                        pictureBooks.removeAt(i)
                        break
                    }
                }
            }
        }
    }
}
